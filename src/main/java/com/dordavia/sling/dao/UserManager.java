/*
 * Holds a single, eagerly built cache of UtterUser objects keyed by id, backed by UserDao, and
 * loads every stored user when the class is initialised. addUser and cacheUser save to the
 * database first and add to the map only when the save succeeds; addUser also notifies
 * ConfigManager. The self user name is read lazily from Preferences, and the self and latest-other
 * user names are also sent to Crashlytics as keys.
 */
package com.dordavia.sling.dao;

import com.crashlytics.android.Crashlytics;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;

import java.util.HashMap;

public class UserManager {
    /**
     * Keyed by getId(). hasUser and getOrCreateUser query it with a username, so they find a user
     * only when its id equals that string.
     */
    private HashMap<String, UtterUser> users = new HashMap<String, UtterUser>();
    private UserDao userDao;
    private String selfUserName;
    private String latestOtherUser;
    /**
     * Created when the class initialises, so the constructor's loadAll runs once, on first use of
     * UserManager.
     */
    private static UserManager instance = new UserManager();

    private UserManager()
    {
        userDao = new UserDao();
        // load all users
        users = userDao.loadAll();
       
    }

    public static UserManager getInstance()
    {
        return instance;
    }

    /**
     * Returns false and leaves the map and ConfigManager untouched when the save fails.
     */
    public boolean addUser(UtterUser u)
    {
    	boolean result=false;
    	if(userDao.save(u)) {
    		users.put(u.getId(), u);
        	ConfigManager.getInstance().onUserAdded(u.getId());
        	result=true;
    	}
    	return result;
    }
    
    public boolean cacheUser(UtterUser u) {
    	boolean result=false;
    	if(userDao.save(u)) {
    		users.put(u.getId(), u);
        	result=true;
    	}
    	return result;
    }

    /**
     * If addUser fails, the new user is still returned but not cached, so the next call for that
     * name builds and tries to save it again.
     */
    public UtterUser getOrCreateUser(String username)
    {
        UtterUser u = users.get(username);
        if(null == u)
        {
            u = new UtterUser(username);
            UserManager.getInstance().addUser(u);
        }
        return u;
    }
    
    public boolean hasUser(String username) {
    	return null!=users.get(username);
    }
    public UtterUser getSelfUser() {
    	String userName=getSelfUserName();
    	if(StringUtils.isNotEmpty(userName)) {
    		return getOrCreateUser(userName);
    	}
    	return null;
    }
    public String getSelfUserName() {

        // Null or empty values are re-read from the preference on every call until a non-empty
        // name is stored; the default is "".
        if(StringUtils.isEmpty(selfUserName)){
            selfUserName = Preferences.getInstance().getString("CHAT_SERVER_USER_NAME", "");
        }
    	return selfUserName;
    }

    public void setSelfUserName(String self) {
    	selfUserName = self;
        Crashlytics.setString("Self User", self);
    }

    public String getLatestOtherUserName() {
        return latestOtherUser;
    }

    public void setLatestOtherUserName(String user) {
        latestOtherUser = user;
        Crashlytics.setString("Latest Other User", user);
    }
    public String getSelfDisplayName() {
    	UtterUser user = getSelfUser();
        String result = "";
    	if (user != null)
    	{
    		result = user.getDisplayName();
    	}
    	return result;
    
    }
    /**
     * The null check never fires because getOrCreateUser always returns a user, and an unknown
     * name creates and persists a new user as a side effect.
     */
    public String getDisplayNameOf(String userName) {
    	UtterUser user = getOrCreateUser(userName);
        String result = "";
    	if (user != null)
    	{
    		result = user.getDisplayName();
    	}
        
    	return result;
    }
}

/*
 * Checks that with no signed-in user the display name is empty, and that cacheUser writes the user
 * through to the table UserDao reads, keyed by the user's id, without adding a row for the empty
 * self name.
 */
package com.dordavia.sling.dao;

import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    @Test
    public void cachedUserIsStoredAndNoUserIsCreatedWhileSignedOut() {
        // Both the stored chat user name and UserManager's own copy are cleared, so the signed-out
        // state does not depend on earlier tests.
        Preferences.getInstance().putString("CHAT_SERVER_USER_NAME", "");
        UserManager.getInstance().setSelfUserName("");
        assertEquals("", UserManager.getInstance().getSelfDisplayName());

        UtterUser user = new UtterUser("learner-42", "Asha Rao", 1, "asha@example.com", "1", "", "9876543210",
                4.5f, true, null, "IN", "Asha");
        assertTrue(UserManager.getInstance().cacheUser(user));

        HashMap<String, UtterUser> stored = new UserDao().loadAll();
        assertEquals("Asha", stored.get("learner-42").getDisplayName());
        assertEquals("IN", stored.get("learner-42").getCountryISOCode());
        // An empty key here would mean caching had also stored a self entry while signed out.
        assertFalse(stored.containsKey(""));
    }
}

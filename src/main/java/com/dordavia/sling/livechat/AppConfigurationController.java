/*
 * Keeps app settings in step with a Firebase Realtime Database tree under the app id's production
 * node, copying each change into local preferences or into in-memory config objects. Each observe
 * method attaches at most one ValueEventListener per setting and keeps it in a field, so repeated
 * calls do not stack listeners. When a listener is cancelled it clears that field, so a later
 * observe call attaches a new one. Storage settings are read from a per-group node first and from
 * a default node only while the group node holds no value. A new live-chat config starts
 * ServerSync, and a new storage config starts FileUploader.
 */
package com.dordavia.sling.livechat;

import com.common.framework.logging.Logger;
import com.dordavia.sling.network.FileUploader;
import com.dordavia.sling.network.ServerSync;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StoreLinks;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.SyncUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.UtterStorageConfiguration;

public class AppConfigurationController {

    /**
     * Static, but set only by the private constructor, so it is ready once the eager singleton
     * below has been built.
     */
    private static com.google.firebase.database.FirebaseDatabase firebaseDatabase;
    private BaseUrlListener baseUrlListener;
    private FallbackListener fallbackListener;
    private AppUpgradeListener appUpgradeListener;
    private LiveChatListener liveChatListener;
    private GroupStorageListener groupStorageListener;
    private DefaultStorageListener defaultStorageListener;
    private LiveChatServerConfigurations liveChatServerConfiguration;
    private UtterStorageConfiguration storageConfiguration;

    /**
     * Created when the class loads, so the database setup in the constructor runs exactly once,
     * before any caller can reach the instance.
     */
    private static AppConfigurationController instance = new AppConfigurationController();

    public static AppConfigurationController getInstance() {
        return instance;
    }

    private AppConfigurationController() {
        // Firebase requires setPersistenceEnabled to run before the database instance is used in
        // any other way, which is why it sits right here, next to getInstance.
        firebaseDatabase = com.google.firebase.database.FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID.firebaseio.com/");
        firebaseDatabase.setPersistenceEnabled(true);
    }

    private com.google.firebase.database.DatabaseReference getConfigRef() {
        // Every listener is attached and later removed through this path, rebuilt from the value
        // of StoreLinks.getAppId() each time. A removal only finds its listener if that value is
        // unchanged since the listener was added.
        return firebaseDatabase.getReference().child(String.valueOf(StoreLinks.getAppId())).child("production");
    }

    /**
     * Called again, this does nothing once a listener exists. keepSynced is still reapplied on
     * every call.
     */
    public void observeBaseUrl() {
        SyncUtils.prepare();
        com.google.firebase.database.DatabaseReference databaseReference = getConfigRef().child("baseUrl");
        databaseReference.keepSynced(true);
        if (baseUrlListener == null) {
            baseUrlListener = new BaseUrlListener();
            databaseReference.addValueEventListener(baseUrlListener);
        }
    }

    /**
     * Unlike the other observers, this one does not call keepSynced on its node.
     */
    public void observeFallbackSwitch() {
        SyncUtils.prepare();
        com.google.firebase.database.DatabaseReference databaseReference = getConfigRef().child("isFallbackEnabled");
        if (fallbackListener == null) {
            fallbackListener = new FallbackListener();
            databaseReference.addValueEventListener(fallbackListener);
        }
    }

    public void observeAppUpgrade() {
        SyncUtils.prepare();
        com.google.firebase.database.DatabaseReference databaseReference = getConfigRef().child("appUpgrade");
        databaseReference.keepSynced(true);
        if (appUpgradeListener == null) {
            appUpgradeListener = new AppUpgradeListener();
            databaseReference.addValueEventListener(appUpgradeListener);
        }
    }

    /**
     * Starts observing if nothing has arrived yet, but returns the current field at once. The
     * value comes later through LiveChatListener, so the first call can still return null.
     */
    public LiveChatServerConfigurations getLiveChatServerConfiguration() {
        if (liveChatServerConfiguration == null) {
            observeLiveChatServerConfiguration();
        }
        return liveChatServerConfiguration;
    }

    /**
     * Called from LiveChatListener on every non-null update. Sync starts only while
     * LiveChatController reports live chat as enabled, so a config that arrives while chat is off
     * is stored but does not start ServerSync.
     */
    public void setLiveChatServerConfiguration(LiveChatServerConfigurations liveChatServerConfiguration) {
        this.liveChatServerConfiguration = liveChatServerConfiguration;
        if (LiveChatController.getInstance().isLiveChatEnabled()) {
            ServerSync.getInstance().startSync();
        }
    }

    public void observeLiveChatServerConfiguration() {
        SyncUtils.prepare();
        com.google.firebase.database.DatabaseReference databaseReference = getConfigRef().child("liveChatServerConfiguration");
        databaseReference.keepSynced(true);
        if (liveChatListener == null) {
            liveChatListener = new LiveChatListener();
            databaseReference.addValueEventListener(liveChatListener);
        }
    }

    /**
     * Same lazy pattern as getLiveChatServerConfiguration: the first call may return null while
     * the group or default listener is still waiting for data.
     */
    public UtterStorageConfiguration getStorageConfiguration() {
        if (storageConfiguration == null) {
            observeStorageConfiguration();
        }
        return storageConfiguration;
    }

    /**
     * Every accepted update, from either the group listener or the default listener, triggers a
     * FileUploader upload, even if the bucket is unchanged.
     */
    public void setStorageConfiguration(UtterStorageConfiguration storageConfiguration) {
        this.storageConfiguration = storageConfiguration;
        FileUploader.getInstance().upload();
    }

    /**
     * Chooses which group node to watch, and swaps listeners if the stored group id has changed
     * since the last call.
     */
    public void observeStorageConfiguration() {
        SyncUtils.prepare();
        // -1 means no group is stored. Example: GROUP_ID 42 gives the path
        // storageConfiguration/groupId/42, and no stored id gives
        // storageConfiguration/groupId/default.
        int groupId = Preferences.getInstance().getInt("GROUP_ID", -1);
        String groupIdStr;
        if (groupId != -1) {
            groupIdStr = String.valueOf(groupId);
        } else {
            groupIdStr = "default";
        }
        // The old listener is removed through the path built from its own group id, not the new
        // one. Otherwise the removal would target the wrong node and the old listener would keep
        // firing.
        if (groupStorageListener != null && !groupStorageListener.getGroupId().equals(groupIdStr)) {
            getConfigRef().child("storageConfiguration").child("groupId").child(groupStorageListener.getGroupId()).removeEventListener(groupStorageListener);
            groupStorageListener = null;
        }

        // Also covers the same-group case: if the ids match, the existing listener is kept and
        // nothing is added.
        if (groupStorageListener == null) {
            com.google.firebase.database.DatabaseReference databaseReference = getConfigRef().child("storageConfiguration").child("groupId").child(groupIdStr);
            groupStorageListener = new GroupStorageListener(groupIdStr);
            databaseReference.addValueEventListener(groupStorageListener);
        }
    }

    /**
     * Fallback listener on the defaultStorageConfiguration node. GroupStorageListener attaches it
     * only while the group node is empty or cannot be read into UtterStorageConfiguration.
     */
    public class DefaultStorageListener implements com.google.firebase.database.ValueEventListener {

        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            // A missing node maps to null here, so the current storage configuration stays as it
            // is and only a failure is logged.
            UtterStorageConfiguration storageConfiguration = dataSnapshot.getValue(UtterStorageConfiguration.class);
            if (storageConfiguration != null) {
                setStorageConfiguration(storageConfiguration);
                Logger.log(3, "AppConfigurationController", "DefaultStorageConfgValListener :syncStorageConfiguration default : " + storageConfiguration.getStorageBucket());
            } else {
                Logger.log(3, "AppConfigurationController", "DefaultStorageConfgValListener :syncStorageConfiguration Failed");
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            Logger.log(6, "AppConfigurationController", "DefaultStorageConfgValListener :syncStorageConfiguration : Error " + error.getMessage());
            // A cancelled default read tears down both storage listeners, so the next
            // observeStorageConfiguration call starts the two-stage lookup again.
            if (groupStorageListener != null) {
                getConfigRef().child("storageConfiguration").child("groupId").child(groupStorageListener.getGroupId()).removeEventListener(groupStorageListener);
                groupStorageListener = null;
            }
            if (defaultStorageListener != null) {
                getConfigRef().child("storageConfiguration").child("defaultStorageConfiguration").removeEventListener(defaultStorageListener);
                defaultStorageListener = null;
            }
        }
    }

    /**
     * Carries its group id so that the controller can later find and remove it under the same node
     * it was added to.
     */
    public class GroupStorageListener implements com.google.firebase.database.ValueEventListener {

        private final String groupId;

        GroupStorageListener(String groupId) {
            this.groupId = groupId;
        }

        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            // The default node reference is built on each update, because it is needed both to
            // detach the fallback listener and to attach it.
            com.google.firebase.database.DatabaseReference databaseReference = getConfigRef().child("storageConfiguration").child("defaultStorageConfiguration");
            databaseReference.keepSynced(true);
            UtterStorageConfiguration storageConfiguration = dataSnapshot.getValue(UtterStorageConfiguration.class);
            if (storageConfiguration != null) {
                setStorageConfiguration(storageConfiguration);
                // A valid group config replaces the fallback, so the default listener is detached
                // and can no longer overwrite the group's settings.
                if (defaultStorageListener != null) {
                    databaseReference.removeEventListener(defaultStorageListener);
                    defaultStorageListener = null;
                }
                Logger.log(3, "AppConfigurationController", "GroupIDStorageConfgValListener : syncStorageConfiguration on groupId : " + groupId + " - " + storageConfiguration.getStorageBucket());
            } else {
                Logger.log(3, "AppConfigurationController", "GroupIDStorageConfgValListener :syncStorageConfiguration Failed, switching to default");
                // The null check stops repeated empty group updates from adding more than one
                // default listener.
                if (defaultStorageListener == null) {
                    defaultStorageListener = new DefaultStorageListener();
                    databaseReference.addValueEventListener(defaultStorageListener);
                }
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            Logger.log(6, "AppConfigurationController", "GroupIDStorageConfgValListener :Error " + error.getMessage());
            // Uses this listener's own groupId to rebuild the path, then also drops any default
            // listener, leaving storage unobserved until the next observe call.
            if (groupStorageListener != null) {
                getConfigRef().child("storageConfiguration").child("groupId").child(groupId).removeEventListener(groupStorageListener);
                groupStorageListener = null;
            }
            if (defaultStorageListener != null) {
                getConfigRef().child("storageConfiguration").child("defaultStorageConfiguration").removeEventListener(defaultStorageListener);
                defaultStorageListener = null;
            }
        }

        public String getGroupId() {
            return groupId;
        }
    }

    /**
     * Feeds every non-null LiveChatServerConfigurations into setLiveChatServerConfiguration. A
     * null or missing value only logs and keeps the previous config.
     */
    private class LiveChatListener implements com.google.firebase.database.ValueEventListener {

        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            LiveChatServerConfigurations liveChatServerConfiguration = dataSnapshot.getValue(LiveChatServerConfigurations.class);
            if (liveChatServerConfiguration != null) {
                setLiveChatServerConfiguration(liveChatServerConfiguration);
            } else {
                Logger.log(3, "AppConfigurationController", "syncLiveChatServerConfiguration Failed");
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            // Clearing the field lets a later observeLiveChatServerConfiguration call, including
            // the lazy one in the getter, attach a new listener.
            if (liveChatListener != null) {
                getConfigRef().child("liveChatServerConfiguration").removeEventListener(liveChatListener);
                liveChatListener = null;
            }
        }
    }

    private class AppUpgradeListener implements com.google.firebase.database.ValueEventListener {

        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            // Stores the raw snapshot as a JSON string without mapping it to a model, so readers
            // of KEY_APP_UPGRADE_RESPONSE must parse it themselves.
            String appUpgradeInfoResponse = JsonUtils.toJson(dataSnapshot.getValue());
            Preferences.getInstance().putString("KEY_APP_UPGRADE_RESPONSE", appUpgradeInfoResponse);
            Logger.log(3, "AppConfigurationController", "syncAppUpgradeInfo : " + appUpgradeInfoResponse);
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            Logger.log(6, "AppConfigurationController", "syncAppUpgradeInfo : Error " + error.getMessage());
            if (appUpgradeListener != null) {
                getConfigRef().child("appUpgrade").removeEventListener(appUpgradeListener);
                appUpgradeListener = null;
            }
        }
    }

    private class FallbackListener implements com.google.firebase.database.ValueEventListener {

        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            // A missing node counts as enabled. Example: if isFallbackEnabled is absent, true is
            // saved; if it is false, false is saved.
            boolean isFallbackEnabled = true;
            if (dataSnapshot.getValue() != null) {
                isFallbackEnabled = (Boolean) dataSnapshot.getValue();
            }
            Preferences.getInstance().putBoolean("IS_FALLBACK_ENABLED", isFallbackEnabled);
            Logger.log(3, "AppConfigurationController", "syncFallbackSwitch : " + isFallbackEnabled);
        }

        /**
         * Only the field is cleared here. The listener is not removed from the reference, but the
         * next observeFallbackSwitch call will still add a new one.
         */
        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            Logger.log(6, "AppConfigurationController", "syncFallbackSwitch : Error " + error.getMessage());
            fallbackListener = null;
        }
    }

    /**
     * Writes the server's base URL into preferences so other code can read it under BASE_URL.
     */
    private class BaseUrlListener implements com.google.firebase.database.ValueEventListener {

        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            String baseUrl = dataSnapshot.getValue(String.class);
            // A null or empty value leaves the previously saved base URL in place, while the value
            // is still logged below.
            if (StringUtils.isNotEmpty(baseUrl)) {
                Preferences.getInstance().putString("BASE_URL", baseUrl);
            }
            Logger.log(3, "AppConfigurationController", "syncBaseUrl : " + baseUrl);
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            Logger.log(6, "AppConfigurationController", "syncBaseUrl : Error " + error.getMessage());
            if (baseUrlListener != null) {
                getConfigRef().child("baseUrl").removeEventListener(baseUrlListener);
                baseUrlListener = null;
            }
        }
    }
}

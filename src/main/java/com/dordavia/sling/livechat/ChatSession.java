/*
 * Holds this app instance's chat id and an active flag in one shared object. The id is a random
 * UUID created once and kept in Preferences, and getUserId creates it the first time it is needed,
 * through registerGcm. connect reads the flag set by setActive to decide whether to ask
 * ConfigManager to reconnect.
 */
package com.dordavia.sling.livechat;

import com.common.framework.logging.Logger;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.model.SlingGCMNotification;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;

import java.util.UUID;

/**
 * The chat session of this app instance: its instance id (registered once, as the push
 * registration was) and whether it keeps the chat connection up.
 */
public class ChatSession {

    private static final String TAG = "ChatSession";
    private static final ChatSession instance = new ChatSession();

    private boolean active;

    public static ChatSession getInstance() {
        return instance;
    }

    /**
     * The id of this app instance, given with the code request and the presence.
     */
    public String getUserId() {
        // The stored flag, not the id itself, decides whether to register, so registration happens
        // at most once. After that the stored id is returned as it is, or the empty string if none
        // is stored.
        if (!Preferences.getInstance().getBoolean("GCM_REGISTERED", false)) {
            registerGcm();
        }
        return Preferences.getInstance().getString("CHAT_INSTANCE_ID", "");
    }

    public void registerGcm() {
        // An existing id is kept, so calling this again never changes the id.
        if (StringUtils.isEmpty(Preferences.getInstance().getString("CHAT_INSTANCE_ID", ""))) {
            Preferences.getInstance().putString("CHAT_INSTANCE_ID", UUID.randomUUID().toString());
        }
        Preferences.getInstance().putBoolean("GCM_REGISTERED", true);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * An active session that lost the chat connection signs in again.
     */
    public void connect() {
        // An inactive session never reconnects, and an active session that is still connected does
        // nothing.
        if (active && !ConfigManager.getInstance().isConnected()) {
            ConfigManager.getInstance().reconnect();
        }
    }

    public void sync() {
        Logger.log(3, TAG, "Chat data is synced by ServerSync");
    }

    /**
     * A push message's payload, or null when it is not one.
     */
    public SlingGCMNotification.Payload parsePayload(String message) {
        // Returns whatever fromJson gives for the message text.
        return JsonUtils.fromJson(message, SlingGCMNotification.Payload.class);
    }
}

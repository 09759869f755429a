/*
 * A single shared instance whose startTutorMode only writes one log line at level 4; it keeps no
 * state.
 */
package com.dordavia.sling.livechat;

import com.common.framework.logging.Logger;

/**
 * The chat service of a tutor.
 */
public class ChatServiceManager {

    private static final ChatServiceManager instance = new ChatServiceManager();

    public static ChatServiceManager getInstance() {
        return instance;
    }

    public void startTutorMode() {
        Logger.log(4, "ChatServiceManager", "Tutor mode");
    }
}

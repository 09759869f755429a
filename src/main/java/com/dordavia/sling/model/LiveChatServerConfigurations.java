/*
 * Wraps only the live environment's settings; getLive returns that one LiveChatServerConfiguration
 * object.
 */
package com.dordavia.sling.model;

/**
 * The remote configuration node liveChatServerConfiguration: the live-chat server settings by environment.
 */
public class LiveChatServerConfigurations {

    private LiveChatServerConfiguration live;

    public LiveChatServerConfiguration getLive() {
        return live;
    }
}

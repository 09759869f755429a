/*
 * Holds read-only chat fields. The three maps are keyed by string id and returned as the live
 * HashMap instances, and each is null when absent.
 */
package com.dordavia.sling.model.livechat;

import java.util.HashMap;

/**
 * A live chat with an expert: the chat node of the chat server (also the reply to request 9187).
 */
public class LiveChat {

    private String id;
    private String title;
    /** "open" or "closed". */
    private String status;
    private HashMap<String, Boolean> typingTutors;
    private HashMap<String, Boolean> experts;
    private HashMap<String, LiveChatConversation> conversations;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only the exact lowercase string "closed" counts. A null status or any other value, including
     * "open", reads as not closed.
     */
    public boolean isClosed() {
        return "closed".equals(status);
    }

    public HashMap<String, Boolean> getTypingTutors() {
        return typingTutors;
    }

    public HashMap<String, Boolean> getExperts() {
        return experts;
    }

    public HashMap<String, LiveChatConversation> getConversations() {
        return conversations;
    }
}

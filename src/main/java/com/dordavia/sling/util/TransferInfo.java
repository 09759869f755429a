/*
 * Pairs a chat message id with the local path a transfer uses; the one-argument constructor leaves
 * the path null.
 */
package com.dordavia.sling.util;

/**
 * The chat message a media transfer belongs to (and, for a download, where the file goes).
 */
public class TransferInfo {

    private final String messageId;
    /**
     * Set only through the two-argument constructor.
     */
    private String localPath;

    public TransferInfo(String messageId) {
        this.messageId = messageId;
    }

    public TransferInfo(String messageId, String localPath) {
        this.messageId = messageId;
        this.localPath = localPath;
    }

    public String getMessageId() {
        return messageId;
    }
}

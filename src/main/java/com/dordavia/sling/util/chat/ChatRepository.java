/*
 * A single shared instance builds LiveChatConversation objects stamped with the current time. Only
 * when send is true does it hand them to LiveChatController: text goes through postConversation,
 * and media goes through sendMediaConversation.
 */
package com.dordavia.sling.util.chat;

import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.model.livechat.LiveChatConversation;

/**
 * Builds live-chat messages and, when asked, sends them through LiveChatController.
 */
public class ChatRepository {

    private static final ChatRepository INSTANCE = new ChatRepository();

    public static ChatRepository getInstance() {
        return INSTANCE;
    }

    public LiveChatConversation createTextConversation(String text, boolean send) {
        LiveChatConversation conversation = new LiveChatConversation();
        // Type 1 here; sendMediaMessage overwrites it with its media type.
        conversation.setType(1);
        conversation.setText(text);
        conversation.setTimestamp(System.currentTimeMillis());
        if (send) {
            LiveChatController.getInstance().postConversation(conversation);
        }
        return conversation;
    }

    /**
     * A media message (type 2 audio, 3 image, 4 video) of the local file, with its duration in ms
     * (-1 unknown) and an optional caption; sending uploads the file.
     */
    public void sendMediaMessage(String localPath, long durationMs, String caption, int type, boolean send) {
        // Built with send false so the text path never posts it; the caption becomes its text and
        // its timestamp.
        LiveChatConversation conversation = createTextConversation(caption, false);
        conversation.setType(type);
        conversation.setMediaPath(localPath);
        conversation.setDuration(durationMs);
        conversation.setMediaStatus(2);
        if (send) {
            // Only this call posts the media message, after type, path, duration and status are
            // all set.
            LiveChatController.getInstance().sendMediaConversation(conversation);
        }
    }
}

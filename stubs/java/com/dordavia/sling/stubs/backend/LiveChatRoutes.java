// Part of the backend stand-in: the live-chat server. POST_CREATE_LIVE_CHAT (checked against the
// x-api-key of the remote configuration) opens a learner's chat with an expert in the realtime
// database tree (the Firebase stand-in, node "livechat"); a learner without a running
// subscription gets "freeChats" chats (stubs/data/livechat.json), after which, or when blocked,
// the reply is 423 {"errorMessage"}. expertReply, expertTyping and closeChat play the expert's side.
package com.dordavia.sling.stubs.backend;

import com.dordavia.sling.network.ApiEndpoints.ApiEndpoint;
import com.dordavia.sling.util.StoreLinks;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;


public class LiveChatRoutes {

    private static final DatabaseReference tree = FirebaseDatabase.getInstance().getReference();
    private static final DatabaseReference root = tree.child("livechat");

    public static void install() {
        Backend.route(ApiEndpoint.POST_CREATE_LIVE_CHAT, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                return createChat(Backend.json(body), Backend.requestHeader("x-api-key"));
            }
        });
    }

    private static synchronized Backend.Reply createChat(JsonObject request, String apiKey) {
        String key = tree.child(StoreLinks.getAppId() + "/production/liveChatServerConfiguration/live/xApiKey").snapshot().getValue(String.class);
        if (key != null && !key.equals(apiKey)) {
            return Backend.Reply.http(401, null);
        }
        String userName = request.get("fromUser").getAsString();
        Users.User user = Users.get(userName);
        if (user == null) {
            return Backend.Reply.http(401, null);
        }
        JsonObject settings = Backend.loadJson("livechat.json").getAsJsonObject();
        DatabaseReference userRef = root.child("users").child(userName);
        Integer chats = userRef.child("chatCount").snapshot().getValue(Integer.class);
        int chatCount = chats == null ? 0 : chats;
        if (user.blocked) {
            return refuse(settings.get("blockedMessage").getAsString());
        }
        if (!PlanRoutes.hasActiveSubscription(userName) && chatCount >= settings.get("freeChats").getAsInt()) {
            return refuse(settings.get("freeChatsUsedMessage").getAsString());
        }
        DatabaseReference chatRef = root.child("chats").push();
        JsonObject chat = new JsonObject();
        chat.addProperty("id", chatRef.getKey());
        chat.add("title", request.get("topic"));
        chat.add("lessonId", request.get("lessonId"));
        chat.addProperty("fromUser", userName);
        chat.addProperty("status", "open");
        chat.addProperty("createdAt", System.currentTimeMillis());
        JsonObject message = request.getAsJsonObject("message");
        DatabaseReference messageRef = chatRef.child("conversations").push();
        message.addProperty("id", messageRef.getKey());
        JsonObject conversations = new JsonObject();
        conversations.add(messageRef.getKey(), message);
        chat.add("conversations", conversations);
        chatRef.setValue(chat);
        userRef.child("activeChat").setValue(chatRef.getKey());
        userRef.child("chatCount").setValue(chatCount + 1);
        return Backend.Reply.http(200, chat.toString());
    }

    private static Backend.Reply refuse(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorMessage", message);
        return Backend.Reply.http(423, error.toString());
    }

    /** The expert writes a text message into the chat (joining it); returns the message id. */
    public static String expertReply(String chatId, String expertId, String expertName, String text) {
        DatabaseReference chatRef = root.child("chats").child(chatId);
        chatRef.child("experts").child(expertId).setValue(true);
        DatabaseReference messageRef = chatRef.child("conversations").push();
        JsonObject message = new JsonObject();
        message.addProperty("id", messageRef.getKey());
        message.addProperty("fromUser", expertId);
        message.addProperty("fromUserName", expertName);
        message.addProperty("text", text);
        message.addProperty("type", 1);
        message.addProperty("timestamp", System.currentTimeMillis());
        messageRef.setValue(message);
        return messageRef.getKey();
    }

    public static void expertTyping(String chatId, String expertId, boolean typing) {
        root.child("chats").child(chatId).child("typingTutors").child(expertId).setValue(typing);
    }

    /** The expert closes the chat; the learner has no open chat any more. */
    public static void closeChat(String chatId) {
        DatabaseReference chatRef = root.child("chats").child(chatId);
        chatRef.child("status").setValue("closed");
        String userName = chatRef.child("fromUser").snapshot().getValue(String.class);
        root.child("users").child(userName).child("activeChat").setValue(null);
    }
}

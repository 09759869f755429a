/*
 * Two flows share this singleton. startSync and the user and presence writes store the signed-in
 * user's data under users, while stopListening reads users/<self>/activeChat once and resolves it
 * to an open chat. syncChat then keeps exactly one persistent ChatListener on chats/<chatId>, held
 * in chatRef and chatListener. Every later syncChat or stopChatListening detaches it first, so two
 * chats are never followed at once. The listener compares each snapshot with the previous one and
 * publishes only what changed.
 */
package com.dordavia.sling.network;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.data.SessionStore;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.Analytics;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Live chat through the chat server's realtime database (node "livechat": users/<userName> and
 * chats/<chatId> with its conversations). Publishes on bus channel 19: 237 registered, 238 the
 * open chat of the user (or null), 239 a fetch error, 246/247 expert joined/left, 248 the
 * conversation list, 249 chat closed, 250 chat removed, 251 typing changed. Handles 245 (chat
 * adopted): starts syncing the current chat.
 */
public class ServerSync implements EventListener {

    private static final String TAG = "ServerSync";

    private static ServerSync instance;

    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference().child("livechat");
    private DatabaseReference chatRef;
    private ChatListener chatListener;

    private ServerSync() {
        // Registering in the constructor means the first getInstance call is what starts the
        // handling of event 245.
        EventBus.getInstance().getChannel(19).register(this, 500);
    }

    public static synchronized ServerSync getInstance() {
        if (instance == null) {
            instance = new ServerSync();
        }
        return instance;
    }

    /** Registers the signed-in user with the chat server, which authorises live chat. */
    public void startSync() {
        String self = UserManager.getInstance().getSelfUserName();
        // Without a signed-in user name nothing is written and 237 is not published, so
        // IS_FIREBASE_AUTHORISED keeps its old value.
        if (StringUtils.isEmpty(self)) {
            return;
        }
        root.child("users").child(self).child("registered").setValue(true);
        Preferences.getInstance().putBoolean("IS_FIREBASE_AUTHORISED", true);
        Analytics.track(19, 237, null);
    }

    public void disconnect() {
        stopChatListening();
        // Only the chat listener is removed; the user's registered flag on the server is left as
        // it is.
        Preferences.getInstance().putBoolean("IS_FIREBASE_AUTHORISED", false);
    }

    public void updateUser(String userId, String fullName, int presenceStatus, String instanceId) {
        HashMap<String, Object> user = new HashMap<>();
        user.put("id", userId);
        user.put("fullName", fullName);
        user.put("presence", presenceStatus);
        user.put("instanceId", instanceId);
        // updateChildren merges just these four keys and leaves the user node's other children,
        // such as registered and activeChat, untouched.
        root.child("users").child(userId).updateChildren(user);
    }

    public void updatePresence(String userName, boolean online, int status) {
        if (StringUtils.isEmpty(userName)) {
            return;
        }
        HashMap<String, Object> presence = new HashMap<>();
        presence.put("online", online);
        presence.put("presence", status);
        presence.put("lastSeen", System.currentTimeMillis());
        root.child("users").child(userName).updateChildren(presence);
    }

    public void setTyping(LiveChat chat, String fromUser, boolean isTyping) {
        // Writing null deletes the child, so only users who are typing appear under typingUsers,
        // with no entries set to false.
        getChatReference(chat.getId()).child("typingUsers").child(fromUser).setValue(isTyping ? Boolean.TRUE : null);
    }

    /** Stops following the current chat and looks up the user's open chat: event 238. */
    public void stopListening() {
        stopChatListening();
        final DatabaseReference activeChatRef = root.child("users").child(UserManager.getInstance().getSelfUserName()).child("activeChat");
        activeChatRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Removing itself on the first callback makes this a one-time read; without it,
                // every later change of activeChat would publish 238 again.
                activeChatRef.removeEventListener(this);
                String chatId = dataSnapshot.getValue(String.class);
                if (StringUtils.isEmpty(chatId)) {
                    // A missing or empty activeChat means the user has no open chat, so 238 goes
                    // out with null.
                    Analytics.track(19, 238, null);
                    return;
                }
                final DatabaseReference ref = getChatReference(chatId);
                ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot chatSnapshot) {
                        ref.removeEventListener(this);
                        LiveChat chat = chatSnapshot.getValue(LiveChat.class);
                        // A missing or already closed chat also counts as no open chat, so
                        // listeners of 238 only ever receive an open LiveChat or null.
                        Analytics.track(19, 238, chat == null || chat.isClosed() ? null : chat);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        ref.removeEventListener(this);
                        Analytics.track(19, 239, error.getMessage());
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                activeChatRef.removeEventListener(this);
                Analytics.track(19, 239, error.getMessage());
            }
        });
    }

    /** Follows the given chat: its conversations, experts, typing and closing. */
    public void syncChat(LiveChat chat) {
        // Detaching first keeps a single active listener, so a null chat simply stops following.
        stopChatListening();
        if (chat == null) {
            return;
        }
        // chatRef is set before the listener is attached, so stopChatListening removes the
        // listener from the reference it is actually on.
        chatRef = getChatReference(chat.getId());
        chatListener = new ChatListener();
        chatRef.addValueEventListener(chatListener);
    }

    public void syncConversations() {
        syncChat(LiveChatController.getInstance().getCurrentChat());
    }

    public void stopChatListening() {
        if (chatListener != null) {
            chatRef.removeEventListener(chatListener);
            chatListener = null;
        }
    }

    public DatabaseReference getChatReference(String chatId) {
        return root.child("chats").child(chatId);
    }

    /** Adds the message to the chat; returns its id (null without a chat). */
    public String postConversation(LiveChatConversation conversation, LiveChat chat) {
        if (chat == null) {
            Logger.log(5, TAG, "postConversation: no current chat");
            return null;
        }
        // push() makes a new time-ordered key on the device, so the id is known before the write
        // reaches the server.
        DatabaseReference ref = getChatReference(chat.getId()).child("conversations").push();
        // The id is set on the message before setValue, so the stored conversation carries its own
        // key, which sorted() orders by.
        conversation.setId(ref.getKey());
        ref.setValue(conversation);
        return ref.getKey();
    }

    public void updateMediaStatus(String chatId, String messageId, int status, String resourceName) {
        HashMap<String, Object> update = new HashMap<>();
        update.put("mediaStatus", status);
        update.put("mediaResource", resourceName);
        // Merges only the two media fields into the existing message; its other fields stay as
        // they are.
        getChatReference(chatId).child("conversations").child(messageId).updateChildren(update);
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        // 245 is the only event acted on here; it follows the current chat again with a fresh
        // ChatListener, whose first snapshot republishes the full state.
        if (eventId == 245) {
            syncConversations();
            return 2;
        }
        return 3;
    }

    /** Turns each change of the chat node into the events of what changed. */
    private class ChatListener implements ValueEventListener {

        /**
         * Each listener starts from null, so its first snapshot publishes 248 and 251, publishes
         * 246 for every expert present and publishes 249 if the chat is already closed.
         */
        private LiveChat last;

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            LiveChat chat = dataSnapshot.getValue(LiveChat.class);
            LiveChat previous = last;
            last = chat;
            if (chat == null) {
                // 250 goes out only when the node disappears after having existed; a chat that is
                // absent from the start publishes nothing.
                if (previous != null) {
                    Analytics.track(19, 250, null);
                }
                return;
            }
            // The comparison is by JSON text, so a change to any field of any message, not only a
            // new message, republishes the whole sorted list.
            if (previous == null || !JsonUtils.toJson(previous.getConversations()).equals(JsonUtils.toJson(chat.getConversations()))) {
                Analytics.track(19, 248, sorted(chat.getConversations()));
            }
            if (previous == null || !JsonUtils.toJson(previous.getTypingTutors()).equals(JsonUtils.toJson(chat.getTypingTutors()))) {
                Analytics.track(19, 251, chat);
            }
            HashMap<String, Boolean> before = previous == null || previous.getExperts() == null ? new HashMap<String, Boolean>() : previous.getExperts();
            HashMap<String, Boolean> now = chat.getExperts() == null ? new HashMap<String, Boolean>() : chat.getExperts();
            // Example: experts {a} before and {a, b} now publishes 246 for b, and {b} after that
            // publishes 247 for a. A missing map counts as empty, so when the experts node
            // vanishes every earlier expert is reported as having left.
            for (String expert : now.keySet()) {
                if (!before.containsKey(expert)) {
                    Analytics.track(19, 246, expert);
                }
            }
            for (String expert : before.keySet()) {
                if (!now.containsKey(expert)) {
                    Analytics.track(19, 247, expert);
                }
            }
            // This fires only on the change to closed, so repeated snapshots of a closed chat do
            // not save or publish again.
            if (chat.isClosed() && (previous == null || !previous.isClosed())) {
                // The session is saved before 249 is published, so listeners of 249 can already
                // find it in SessionStore.
                recordSession(chat);
                Analytics.track(19, 249, chat);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Analytics.track(19, 239, error.getMessage());
        }
    }

    /** Keeps a closed chat once as a past session of the user, for the sessions list and its rating. */
    private static void recordSession(LiveChat chat) {
        // Masking to 31 bits keeps the id non-negative and fixed for each chat id: a hashCode of
        // -5 becomes 2147483643, so the same chat always maps to the same session and is saved
        // once.
        long sessionId = chat.getId().hashCode() & 0x7fffffffL;
        if (SessionStore.getInstance().getSession(sessionId) == null) {
            // The first key of a HashMap has no defined order when several experts took part; when
            // there are none, the expert is the empty string.
            String expert = chat.getExperts() == null || chat.getExperts().isEmpty() ? "" : chat.getExperts().keySet().iterator().next();
            SessionStore.getInstance().saveSession(new Session(sessionId, UserManager.getInstance().getSelfUserName(),
                    expert, chat.getTitle(), System.currentTimeMillis(), 0));
        }
    }

    private static ArrayList<LiveChatConversation> sorted(HashMap<String, LiveChatConversation> conversations) {
        ArrayList<LiveChatConversation> list = new ArrayList<>();
        if (conversations != null) {
            list.addAll(conversations.values());
        }
        // Pushed ids sort in the order they were added.
        Collections.sort(list, new Comparator<LiveChatConversation>() {
            @Override
            public int compare(LiveChatConversation a, LiveChatConversation b) {
                return a.getId().compareTo(b.getId());
            }
        });
        return list;
    }
}

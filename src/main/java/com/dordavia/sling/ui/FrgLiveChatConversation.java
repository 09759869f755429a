/*
 * Shows the messages of the current live chat in a list that fills from the bottom. Event 248
 * replaces the whole list, and event 26 redraws the rows after a media change. Bus events arrive
 * through eventNotify, after onCreate registers on channels 19 and 8. Screen callbacks arrive
 * through onEvent, after onAttach hands the fragment to its host. Both paths share the
 * conversations list, which the adapter reads directly, so every change to it is followed by
 * notifyDataSetChanged. Tapping a media row goes through openMedia, which plays the file, previews
 * it, or leaves it to the controller.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The messages of the live chat (ScrLiveChatConversation): the list ServerSync publishes (248),
 * media refreshes (26), and the screen's callbacks (keyboard, recording, new chat, chat results).
 */
public class FrgLiveChatConversation extends BaseFragment implements CatalogueEventListener, EventListener {

    /**
     * The only list the adapter binds from. It is always cleared and refilled as a whole, never
     * edited row by row.
     */
    private final ArrayList<LiveChatConversation> conversations = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView infoView;
    private MessageAdapter adapter;

    @Override
    public void onAttach(Context context) {
        // The host activity must be a ScrLiveChatConversation, or the cast throws
        // ClassCastException. Once set, the host forwards its keyboard, recording and chat
        // callbacks to onEvent.
        super.onAttach(context);
        ((ScrLiveChatConversation) context).setEventListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens in onCreate and removal in onDestroy, so it spans the fragment's
        // whole life rather than the life of its view.
        EventBus.getInstance().getChannel(19).register(this, 500);
        EventBus.getInstance().getChannel(8).register(this, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_live_chat_conversation, container, false);
        recyclerView = view.findViewById(R.id.rvConversation);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end puts the rows at the foot of the list, so a short conversation
        // sits at the bottom and the newest message is nearest the input.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        infoView = view.findViewById(R.id.tvChatInfo);
        // The closed-chat label of the screen says "tap to start a new chat": the lookup then
        // finds no open chat and the screen creates one.
        getActivity().findViewById(R.id.tvStartNewChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveChatController.getInstance().closeChat();
                LiveChatController.getInstance().stopListening();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().getChannel(19).unregister(this);
        EventBus.getInstance().getChannel(8).unregister(this);
    }

    @Override
    public void onEvent(int code, Object data) {
        // Codes not listed here, like code 5, change nothing.
        switch (code) {
            case 1: // keyboard shown or hidden
                scrollToEnd();
                break;
            case 4: // recording started
                ((ScrLiveChatConversation) getActivity()).stopPlaybackIfPlaying();
                break;
            case 5: // recording stopped: nothing to do in the list
                break;
            case 7: // a new chat is being started
                // Clearing the list and hiding the info line empties the screen before the new
                // chat's messages arrive through event 248.
                conversations.clear();
                adapter.notifyDataSetChanged();
                UiUtils.setVisibleOrGone(infoView, false);
                break;
            case 9: // result of creating the chat
                // Payload code 253 only hides the info line. Any other code shows the payload data
                // when it is a String that StringUtils does not report as empty. Otherwise, for
                // example when the data is an Integer, it shows the generic error text.
                ScrLiveChatConversation.EventPayload payload = (ScrLiveChatConversation.EventPayload) data;
                if (payload.getCode() == 253) {
                    UiUtils.setVisibleOrGone(infoView, false);
                } else {
                    String message = payload.getData() instanceof String ? (String) payload.getData() : null;
                    infoView.setText(StringUtils.isEmpty(message) ? getString(R.string.msg_something_went_wrong) : message);
                    UiUtils.setVisibleOrGone(infoView, true);
                }
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public int eventNotify(int eventId, Object data) {
        switch (eventId) {
            case 248: // the conversations of the current chat
                // The data is cast unchecked to the list type. addAll copies its elements into the
                // field's own list, so the adapter never binds from the publisher's list.
                conversations.clear();
                conversations.addAll((ArrayList<LiveChatConversation>) data);
                adapter.notifyDataSetChanged();
                UiUtils.setVisibleOrGone(infoView, false);
                // Scrolling comes after the notify call, so that the new last position already
                // exists in the list.
                scrollToEnd();
                return 2;
            case 26: // a media transfer changed
                // The file and its media status are read again when each row is bound, so a full
                // rebind is enough to show a finished or failed transfer. The handled ids return
                // 2, and every other id returns 3.
                adapter.notifyDataSetChanged();
                return 2;
            case 68:
                UiUtils.showToastById(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
                return 2;
        }
        return 3;
    }

    private void scrollToEnd() {
        // Without this guard, an empty list would scroll to position -1.
        if (!conversations.isEmpty()) {
            recyclerView.scrollToPosition(conversations.size() - 1);
        }
    }

    /** Plays a voice note, shows a photo, or (re)transfers media that is not here or not sent. */
    private void openMedia(LiveChatConversation conversation) {
        LiveChatController controller = LiveChatController.getInstance();
        // Own messages are looked up in the sent folder and others' messages in the received
        // folder. The media type comes from the controller's mapping of the message type.
        String path = StoragePaths.getFilePath(conversation.isMine() ? StoragePaths.Direction.SENT : StoragePaths.Direction.RECEIVED,
                controller.getMediaType(conversation.getType()), conversation.getMediaPath());
        // A missing file, or media status 1, sends the tap to the controller. Otherwise type 2 is
        // played, type 3 is previewed, and any other type, such as 4, does nothing here.
        if (!new File(path).exists() || conversation.getMediaStatus() == 1) {
            controller.handleMediaTap(conversation);
        } else if (conversation.getType() == 2) {
            ((ScrLiveChatConversation) getActivity()).playAudio(path);
        } else if (conversation.getType() == 3) {
            // The preview screen takes a list of paths, so the single file is wrapped in a
            // one-element list.
            ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            Intent intent = new Intent(getActivity(), ScrImagePreview.class);
            intent.putStringArrayListExtra("EXTRA_IMAGES_PATHS_LIST", paths);
            startActivity(intent);
        }
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_live_chat_message, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            final LiveChatConversation conversation = conversations.get(position);
            String text = conversation.getText();
            // Type 1 rows show only their text and get no click. Other types get a label before
            // the text, for example "voice-note label: hi", or just the label when the text is
            // empty. Types other than 2 and 4 get the photo label.
            if (conversation.getType() != 1) {
                String label = getString(conversation.getType() == 2 ? R.string.lbl_live_chat_voice_note
                        : conversation.getType() == 4 ? R.string.lbl_live_chat_video : R.string.lbl_live_chat_photo);
                text = StringUtils.isEmpty(text) ? label : label + ": " + text;
                // The not-sent line is added only to own messages whose media status is 1.
                if (conversation.isMine() && conversation.getMediaStatus() == 1) {
                    text += "\n" + getString(R.string.lbl_live_chat_not_sent);
                }
                holder.textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMedia(conversation);
                    }
                });
            } else {
                // Holders are recycled, so the listener must be cleared. Otherwise a text row
                // bound into a holder that last showed media would still open that media.
                holder.textView.setOnClickListener(null);
            }
            holder.textView.setText(text);
            holder.textView.setBackgroundResource(conversation.isMine() ? R.color.live_chat_bubble_mine : R.color.live_chat_bubble_other);
            String time = LiveChatController.getInstance().formatTimestamp(conversation.getTimestamp());
            // Others' messages show the sender name before the time, as "name · time", when the
            // name is set. Own messages show only the time. The row root must be a LinearLayout
            // for the gravity cast that follows.
            holder.infoView.setText(conversation.isMine() || StringUtils.isEmpty(conversation.getFromUserName())
                    ? time : conversation.getFromUserName() + " · " + time);
            ((LinearLayout) holder.itemView).setGravity(conversation.isMine() ? Gravity.END : Gravity.START);
        }

        @Override
        public int getItemCount() {
            return conversations.size();
        }
    }

    private static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final TextView infoView;

        MessageHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tvMessageText);
            infoView = itemView.findViewById(R.id.tvMessageInfo);
        }
    }
}

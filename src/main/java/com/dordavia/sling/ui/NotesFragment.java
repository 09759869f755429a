/*
 * Fills a plain text list with chat texts read from ChatConversationDao. When the host's fromChat
 * flag is set, it reads only the host's sessionId. Otherwise it reads every session SessionStore
 * holds for UserManager's own user name, joined in the order getSessions returns them. The host
 * must be a ScrCollection, and an empty result shows the no-notes message set up by setUpList.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.ChatConversationDao;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.data.SessionStore;
import com.dordavia.sling.model.Session;

import java.util.ArrayList;

/**
 * The notes of the user's sessions (the chat texts kept as notes), newest session first; only the
 * host's session when it was opened from a chat.
 */
public class NotesFragment extends BaseFragment {

    public static NotesFragment newInstance() {
        return new NotesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_list, container, false);
        ScrCollection host = (ScrCollection) getActivity();
        ArrayList<String> notes = new ArrayList<>();
        ChatConversationDao dao = new ChatConversationDao();
        if (host.fromChat) {
            notes.addAll(dao.getChatTexts(host.sessionId));
        } else {
            for (Session session : SessionStore.getInstance().getSessions(UserManager.getInstance().getSelfUserName())) {
                notes.addAll(dao.getChatTexts(session.getSessionId()));
            }
        }
        ListView list = setUpList(view, R.string.msg_no_notes);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, notes));
        return view;
    }
}

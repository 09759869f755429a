/*
 * Shows the signed-in user's live sessions from SessionStore in a two-line list. Each row names
 * the other party (the tutor for a learner, the student otherwise), using UserManager's display
 * name when one exists, followed by the topic, date and rating. Tapping an unrated session opens
 * ScrRating with that session's id.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.data.SessionStore;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * The user's past live sessions, newest first: partner, topic, time and rating. A session without
 * a rating opens ScrRating.
 */
public class ChatListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Replaced on every resume together with the adapter, so onItemClick's list position always
     * indexes the list being shown.
     */
    private ArrayList<Session> sessions = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_list, container, false);
        // The empty text appears while the store has no sessions for the user.
        listView = setUpList(view, R.string.msg_no_live_sessions);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every return, so a session just rated shows its rating.
        sessions = SessionStore.getInstance().getSessions(UserManager.getInstance().getSelfUserName());
        // android.R.id.text1 is passed so ArrayAdapter first writes the session's toString into
        // it; getView then overwrites both lines.
        listView.setAdapter(new ArrayAdapter<Session>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, sessions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Session session = getItem(position);
                // UtterApp.isLearner decides which side of the session counts as the partner.
                String partner = UtterApp.isLearner ? session.getTutorName() : session.getStudentName();
                // Keeps the stored user name when no display name is found, and a null partner
                // shows as an empty string.
                if (StringUtils.isNotEmpty(partner) && StringUtils.isNotEmpty(UserManager.getInstance().getDisplayNameOf(partner))) {
                    partner = UserManager.getInstance().getDisplayNameOf(partner);
                }
                ((TextView) row.findViewById(android.R.id.text1)).setText(
                        (partner == null ? "" : partner) + (StringUtils.isNotEmpty(session.getTrendName()) ? " · " + session.getTrendName() : ""));
                // A rating above 0 is shown; 0 or less shows the not-rated label.
                String rating = session.getRating() > 0 ? getString(R.string.lbl_session_rating, session.getRating())
                        : getString(R.string.lbl_session_not_rated);
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        DateFormat.getDateFormat(getContext()).format(new Date(session.getTimestamp())) + "  " + rating);
                return row;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Session session = sessions.get(position);
        // Only a rating of exactly 0 opens the rating screen; taps on rated sessions do nothing.
        if (session.getRating() == 0) {
            Intent intent = new Intent(getActivity(), ScrRating.class);
            intent.putExtra("session_id", session.getSessionId());
            startActivity(intent);
        }
    }
}

/*
 * Rates the session from the "session_id" argument with stars and an optional comment. The rating
 * is posted as JSON under request id 9210, and the fragment waits for the matching reply on bus
 * channel 3. onClick checks the stars, disables the button and sends. eventNotify accepts only
 * that reply, and only while the sending flag is set. On success it saves the stars with the
 * session and finishes the activity; on failure it re-enables the button and shows a toast. The
 * stars field carries the value from the click to the reply.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.data.SessionStore;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.network.ApiResponse;
import com.dordavia.sling.network.RequestSender;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.HashMap;

/**
 * Stars and an optional comment for the session in the "session_id" argument; the rating is sent
 * (request 9210), stored with the session and the screen closes.
 */
public class RatingFragment extends BaseFragment implements View.OnClickListener, EventListener {

    private static final int REQ_RATE_SESSION = 9210;

    private RatingBar ratingBar;
    private EditText commentView;
    private View errorView;
    /**
     * The session id stays -1 when there are no arguments or the key is missing.
     */
    private long sessionId = -1;
    private int stars;
    /**
     * The flag is true only while a request is pending, so replies with id 9210 that arrive at
     * other times are passed on with 3.
     */
    private boolean sending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_rating, container, false);
        if (getArguments() != null) {
            sessionId = getArguments().getLong("session_id", -1L);
        }
        ratingBar = (RatingBar) view.findViewById(R.id.rbSessionRating);
        commentView = (EditText) view.findViewById(R.id.etRatingComment);
        errorView = view.findViewById(R.id.tvRatingError);
        view.findViewById(R.id.btnSubmitRating).setOnClickListener(this);
        EventBus.getInstance().getChannel(3).register(this, 1000);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().getChannel(3).unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // getRating returns a float, and the cast truncates it, so 2.5 stars becomes 2. Anything
        // below 1 shows the error line and sends nothing.
        stars = (int) ratingBar.getRating();
        if (stars < 1) {
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        errorView.setVisibility(View.GONE);
        // Disabling the button blocks a second request while one is still pending.
        v.setEnabled(false);
        sending = true;
        HashMap<String, Object> body = new HashMap<>();
        body.put("sessionId", sessionId);
        body.put("userName", UserManager.getInstance().getSelfUserName());
        body.put("rating", stars);
        // The comment is trimmed and may be empty, since it is optional.
        body.put("comment", commentView.getText().toString().trim());
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_RATE_SESSION.getUrl(), JsonUtils.toJson(body), headers, REQ_RATE_SESSION, false);
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        if (eventId != REQ_RATE_SESSION || !sending) {
            return 3;
        }
        sending = false;
        ApiResponse response = (ApiResponse) data;
        // Success needs both status 0 and response code 200. Any other combination counts as a
        // failure.
        if (response.getStatus() == 0 && response.getResponseCode() == 200) {
            SessionStore.getInstance().saveRating(sessionId, stars);
            getActivity().finish();
        } else {
            // The clicked view is not kept, so the button is found again through getView.
            getView().findViewById(R.id.btnSubmitRating).setEnabled(true);
            UiUtils.showToastById(R.string.err_rating_not_sent, Toast.LENGTH_SHORT);
        }
        // The reply to this fragment's own request returns 1, where every other event returns 3.
        return 1;
    }
}

/*
 * Shows a dialog-styled rating screen for a finished session. It looks up the session whose id
 * arrives in the launch extras and shows the other party's display name and the topic. It also
 * hosts a RatingFragment that receives the same extras. UtterApp.isLearner decides which name
 * counts as the partner, and the window is stretched to the display width over a dimmed backdrop.
 */
package com.dordavia.sling.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.data.SessionStore;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.model.Session;

public class ScrRating extends BaseActivity implements ScreenElementClickListener {
	private TextView userNameView;
	private TextView topicNameView; 
	private ImageView recipientPicView;
	
	/**
	 * Both stay null when the extras or the session are missing, and setText(null) then shows an
	 * empty label.
	 */
	private String partnerName;
	private String topicName;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A transparent window background means only the layout's own views draw over the dimmed
		// screen behind.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setContentView(R.layout.scr_rating);
		
		initViews();
		
		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			long sessionId = intentExtras.getLong("session_id", -1L);
			
			Session session = SessionStore.getInstance().getSession(sessionId);
			if (session != null) {
				// A learner rates the tutor and a tutor rates the student, so the name of the
				// opposite role is resolved.
				if(UtterApp.isLearner) {
					partnerName = UserManager.getInstance().getDisplayNameOf(session.getTutorName());
				} else {
					partnerName = UserManager.getInstance().getDisplayNameOf(session.getStudentName());
				}
				
				topicName = session.getTrendName();
			}
		}
		userNameView.setText(partnerName);
		topicNameView.setText(topicName);
		
		RatingFragment ratingFragment = new RatingFragment();
		// The fragment gets the raw extras, which are null when the activity was started without
		// any.
		ratingFragment.setArguments(intentExtras);
		addFragment(ratingFragment, R.id.flContainer);
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();

		WindowManager.LayoutParams lp = getWindow().getAttributes();

		// The width equals the full display width, and dimAmount 0.8 darkens whatever lies behind
		// the window.
		lp.width = display.getWidth();
		lp.dimAmount = 0.8f;
		getWindow().setAttributes(lp);
	}
	
	protected void initViews() {
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.chat_ab_back);
		}
		userNameView = (TextView) findViewById(R.id.tvUserName);
		topicNameView = (TextView) findViewById(R.id.tvTopicName);
		recipientPicView = (ImageView) findViewById(R.id.ivRecipientPic);
	}
	
	public void hideActionBar() {
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.hide();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}
	
	@Override
	public void onScreenElementClicked(View anchor) {
	}	

	@Override 
    public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like Back, and super is still called for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		
		default:
			break;
		}
        return super.onOptionsItemSelected(item);
    }

}

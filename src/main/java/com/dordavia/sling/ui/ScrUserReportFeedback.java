/*
 * Hosts a UserReportFeedbackFragment in its container, titled with the detailed test report label.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.bd.R;

public class ScrUserReportFeedback extends BaseNavigationActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_user_report_feedback);
		setTitle(getString(R.string.lbl_detailed_test_report));
		addFragment(new UserReportFeedbackFragment() , R.id.flContainer);
	}
}

package com.dordavia.sling.ui;

public class UserReportFeedbackFragment extends BaseFragment {
}

package com.dordavia.sling.ui;

public class EditProfileFragment extends BaseFragment {
}

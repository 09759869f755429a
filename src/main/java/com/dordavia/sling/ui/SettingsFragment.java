package com.dordavia.sling.ui;

public class SettingsFragment extends BaseFragment {
}

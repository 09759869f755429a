/*
 * Shows either the profile editor or the settings list in one container. The EXTRA_EDIT_PROFILE
 * launch flag picks which one, and it defaults to false.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.View;

import com.dordavia.sling.bd.R;

public class ScrSettings extends BaseNavigationActivity {

	public boolean isEditProfile = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_settings);
		setToolbarTitle(getString(R.string.nav_menu_settings));
		if(getIntent().getExtras() != null) {
			isEditProfile = getIntent().getBooleanExtra("EXTRA_EDIT_PROFILE", false);
		}

		if(isEditProfile)
			addFragment(new EditProfileFragment(), R.id.flContainer);
		else
			addFragment(new SettingsFragment(), R.id.flContainer);
	}

	/**
	 * Adds nothing beyond the base class's navigation click handling.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}

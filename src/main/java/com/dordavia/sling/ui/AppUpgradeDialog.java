/*
 * Only removes the window title; everything else is set up by the caller after construction.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Dialog asking for an app upgrade; callers set R.layout.dlg_app_upgrade and its button.
 */
public class AppUpgradeDialog extends Dialog {

	public AppUpgradeDialog(Context context) {
		super(context);
		// Requesting the feature in the constructor puts it ahead of setContentView, which Android
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}

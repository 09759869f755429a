/*
 * A titleless dialog built from the dlg_loading layout, whose message text can be replaced at any
 * time through setMessage.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.dordavia.sling.bd.R;

/**
 * Progress spinner with a message.
 */
public class LoadingDialog extends Dialog {

	private TextView messageView;

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_loading);
		messageView = (TextView) findViewById(R.id.tvLoadingMessage);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}
}

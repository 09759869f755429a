/*
 * Builds a titleless dialog that cannot be cancelled, from fixed content, and wires its two
 * controls through ConfirmDialog.tagButton; the view returned for R.id.btnAction is cast to Button
 * so that its text can be set.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavia.sling.bd.R;

/**
 * Tells a blocked user the account is suspended, with an action (contact support, R.id.btnAction)
 * and a close icon (R.id.ivCancel), both tagged with the Integer tag given here.
 */
public class AccountSuspendedDialog extends Dialog {

	public AccountSuspendedDialog(Context context, int tag, String message, String actionText, int iconResId,
			View.OnClickListener actionListener, View.OnClickListener cancelListener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_account_suspended);
		// Back and outside touches are ignored, so the dialog goes away only through the two
		// listeners, which must dismiss it themselves.
		setCancelable(false);
		((ImageView) findViewById(R.id.ivSuspendedIcon)).setImageResource(iconResId);
		((TextView) findViewById(R.id.tvSuspendedMessage)).setText(message);
		((Button) ConfirmDialog.tagButton(this, R.id.btnAction, tag, actionListener)).setText(actionText);
		// Both controls get the same tag, so in a shared listener the tag tells which dialog was
		// clicked and the view id tells which control.
		ConfirmDialog.tagButton(this, R.id.ivCancel, tag, cancelListener);
	}
}

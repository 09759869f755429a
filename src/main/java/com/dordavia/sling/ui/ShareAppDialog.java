/*
 * Builds a share dialog without a title, entirely in its constructor, from resource ids and flags.
 * Both buttons are set up through ConfirmDialog.tagButton with the dialog code and their listener.
 * This way one listener can tell which dialog a click came from.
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
 * Invites the user to share the app: illustration, message, sub-message, an action button
 * (R.id.btnAction) and a close icon (R.id.ivCancel), both tagged with the Integer dialog code.
 */
public class ShareAppDialog extends Dialog {

	public ShareAppDialog(Context context, int dialogCode, int messageResId, int subMessageResId, int buttonTextResId,
			boolean cancelable, int illustrationResId, boolean canceledOnTouchOutside, boolean showCancelIcon,
			View.OnClickListener actionListener, View.OnClickListener cancelListener) {
		super(context);
		// The title feature must be requested before setContentView; Android throws otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_share_app);
		setCancelable(cancelable);
		setCanceledOnTouchOutside(canceledOnTouchOutside);
		((ImageView) findViewById(R.id.ivShareIllustration)).setImageResource(illustrationResId);
		((TextView) findViewById(R.id.tvShareMessage)).setText(messageResId);
		((TextView) findViewById(R.id.tvShareSubMessage)).setText(subMessageResId);
		((Button) ConfirmDialog.tagButton(this, R.id.btnAction, dialogCode, actionListener)).setText(buttonTextResId);
		// When showCancelIcon is false the close icon is hidden, not removed; its listener is set
		// either way.
		ConfirmDialog.tagButton(this, R.id.ivCancel, dialogCode, cancelListener).setVisibility(showCancelIcon ? View.VISIBLE : View.GONE);
	}
}

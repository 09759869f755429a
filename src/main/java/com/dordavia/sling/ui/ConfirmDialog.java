/*
 * A confirmation dialog built from dlg_confirm, with a message and one or two buttons. Both
 * buttons are wired through tagButton, so the caller's single listener receives the tapped button
 * and can read its Integer tag. The dialog closes itself after the listener returns.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dordavia.sling.bd.R;

/**
 * Message with one or two buttons (R.id.btnPositive, R.id.btnNegative). Each button carries the
 * Integer tag given here, so one listener can tell the dialogs apart. A click goes to the listener
 * and then closes the dialog.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

	private View.OnClickListener listener;

	/** One button; a null text shows "OK". */
	public ConfirmDialog(Context context, int tag, String message, String buttonText, boolean cancelable, View.OnClickListener listener) {
		// Passes a null negative text, which hides the second button.
		this(context, tag, message, buttonText, null, cancelable, listener);
	}

	/** Two buttons; a null negative text leaves only the positive one. */
	public ConfirmDialog(Context context, int tag, String message, String positiveText, String negativeText, boolean cancelable, View.OnClickListener listener) {
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_confirm);
		setCancelable(cancelable);
		((TextView) findViewById(R.id.tvConfirmMessage)).setText(message);
		((Button) tagButton(this, R.id.btnPositive, tag, this)).setText(positiveText != null ? positiveText : context.getString(R.string.dlg_btn_ok));
		Button negative = (Button) tagButton(this, R.id.btnNegative, tag, this);
		if (negativeText != null) {
			negative.setText(negativeText);
		} else {
			// The button is hidden but still tagged and wired, so it only takes clicks if it is
			// made visible again.
			negative.setVisibility(View.GONE);
		}
	}

	/** The dialog's view of that id, tagged with the Integer tag so one listener can tell the dialogs apart. */
	static View tagButton(Dialog dialog, int id, int tag, View.OnClickListener listener) {
		View button = dialog.findViewById(id);
		// The int is autoboxed to Integer, so the listener reads it back with (Integer)
		// v.getTag().
		button.setTag(tag);
		button.setOnClickListener(listener);
		return button;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onClick(v);
		}
		// The listener may already have dismissed the dialog, so dismiss is called only if it is
		// still showing.
		if (isShowing()) {
			dismiss();
		}
	}
}

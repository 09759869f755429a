/*
 * Small helpers shared by the app's fragments: showing and dismissing dialogs without touching a
 * finished activity, pointing a list at its empty-text view, and hiding the soft keyboard. Each
 * helper checks for null first, so it can be called while the fragment is detached or when the
 * dialog is absent.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavia.sling.bd.R;

/**
 * Base of the app's fragments: dialogs that are only shown while the fragment is attached, and
 * the keyboard.
 */
public class BaseFragment extends Fragment {

	public void showDialog(Dialog dialog) {
		// Showing a dialog over a finishing or detached activity fails, so the call is skipped
		// then, and an already showing dialog is left as it is.
		if (dialog != null && !dialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
			dialog.show();
		}
	}

	public void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** The list of an R.layout.frg_list view, showing the given text while it is empty. */
	ListView setUpList(View view, int emptyTextResId) {
		ListView list = (ListView) view.findViewById(R.id.lvList);
		TextView emptyView = (TextView) view.findViewById(R.id.tvEmpty);
		emptyView.setText(emptyTextResId);
		list.setEmptyView(emptyView);
		return list;
	}

	public void hideKeyboard() {
		// Only a focused view has a window token the keyboard can be hidden from; with no activity
		// or no focus nothing happens.
		View view = getActivity() != null ? getActivity().getCurrentFocus() : null;
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}

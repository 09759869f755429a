/*
 * Every screen gets two permission dialogs in onCreate, tagged with request codes 1115 and 1116,
 * whose clicks come back to this activity's onClick, which acts on the tag.
 * requestStoragePermission chooses between those dialogs and the system prompt, and the system's
 * answer is published as an event. The fragment, dialog and keyboard helpers check state before
 * making the platform call.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.util.EmailAvailability;

/**
 * Base of every screen: fragment hosting, dialogs, keyboard and the runtime permission request.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

	/** Explains why the permissions are needed before asking again (request code 1115). */
	protected ConfirmDialog permissionRequestDialog;
	/** Sends the user to the app settings once the system no longer asks (request code 1116). */
	protected ConfirmDialog permissionSettingsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity itself is the click listener, so both dialogs' buttons arrive in onClick
		// below.
		permissionRequestDialog = new ConfirmDialog(this, 1115, getString(R.string.msg_permission_rationale),
				getString(R.string.lbl_allow), getString(R.string.lbl_not_now), false, this);
		permissionSettingsDialog = new ConfirmDialog(this, 1116, getString(R.string.msg_permission_settings),
				getString(R.string.lbl_open_settings), getString(R.string.lbl_not_now), false, this);
	}

	public void addFragment(Fragment fragment, int containerId) {
		// commitAllowingStateLoss lets the change happen even after the state was saved, at the
		// cost of the change being lost if the activity is restored.
		getSupportFragmentManager().beginTransaction().add(containerId, fragment).commitAllowingStateLoss();
	}

	/** A fragment that is replaced stays on the back stack, so Back returns to it. */
	public void replaceFragment(Fragment fragment, int containerId) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction().replace(containerId, fragment);
		// The first fragment placed in an empty container is not stacked, so Back from it leaves
		// the activity instead of showing an empty container.
		if (manager.findFragmentById(containerId) != null) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
	}

	public int getBackStackCount() {
		return getSupportFragmentManager().getBackStackEntryCount();
	}

	/** Back from the code entry step to the number entry step. */
	public void editMobileNumber() {
		// Pops the latest back-stack entry, whatever screen it holds.
		getSupportFragmentManager().popBackStack();
	}

	public void openDialog(Dialog dialog) {
		// Skipped when the dialog is already showing or the activity is finishing, since showing a
		// dialog then can fail for lack of a valid window.
		if (dialog != null && !dialog.isShowing() && !isFinishing()) {
			dialog.show();
		}
	}

	public void closeDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void requestStoragePermission() {
		EmailAvailability availability = EmailAvailability.getInstance();
		// Order of checks: already granted does nothing; next, the settings dialog once the system
		// no longer asks; then the rationale dialog if any permission needs one; otherwise the
		// system prompt with request code 3.
		if (availability.hasPermissions(this)) {
			return;
		}
		if (availability.shouldOpenSettings()) {
			openDialog(permissionSettingsDialog);
			return;
		}
		for (String permission : EmailAvailability.PERMISSIONS) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				openDialog(permissionRequestDialog);
				return;
			}
		}
		ActivityCompat.requestPermissions(this, EmailAvailability.PERMISSIONS, 3);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The event carries no grant results; it goes out for every answer to request code 3,
		// whether granted or not.
		if (requestCode == 3) {
			// The permissions have been asked for once (ScrSplash records it).
			Analytics.track(20, 252, null);
		}
	}

	/**
	 * Handles the buttons of the two permission dialogs; subclasses call it first from their own
	 * onClick.
	 */
	@Override
	public void onClick(View v) {
		// Clicks from other views, or without an Integer tag, fall through and are left to
		// subclasses.
		if ((v.getId() != R.id.btnPositive && v.getId() != R.id.btnNegative) || !(v.getTag() instanceof Integer)) {
			return;
		}
		int requestCode = (Integer) v.getTag();
		// The negative button only closes the dialog; the positive one asks the system again for
		// 1115, or opens the app settings for 1116.
		if (requestCode == 1115) {
			closeDialog(permissionRequestDialog);
			if (v.getId() == R.id.btnPositive) {
				ActivityCompat.requestPermissions(this, EmailAvailability.PERMISSIONS, 3);
			}
		} else if (requestCode == 1116) {
			closeDialog(permissionSettingsDialog);
			if (v.getId() == R.id.btnPositive) {
				EmailAvailability.getInstance().openAppSettings(this);
			}
		}
	}
}

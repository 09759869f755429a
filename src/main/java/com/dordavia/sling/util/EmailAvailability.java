/*
 * Checks the storage and microphone permissions for an activity and, when one can no longer be
 * requested through the system dialog, opens the app's details page in system settings.
 * hasPermissions must run before shouldOpenSettings, because it sets the flag that
 * shouldOpenSettings reads. The flag lives in the one shared instance, so it reflects the most
 * recent check from any caller.
 */
package com.dordavia.sling.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission helper (storage for the app's files, microphone for voice clips), asked for
 * with request code 3.
 */
public class EmailAvailability {

	/**
	 * Both permissions are checked together. The start command grants this same array before
	 * launching the splash screen.
	 */
	public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

	private static EmailAvailability instance;

	/**
	 * Set by hasPermissions: a permission is missing, it was asked for at app start already, and
	 * the system will not show its dialog again, so only the app settings can grant it.
	 */
	private boolean openSettings;

	public static synchronized EmailAvailability getInstance() {
		if (instance == null) {
			instance = new EmailAvailability();
		}
		return instance;
	}

	public boolean hasPermissions(Activity activity) {
		boolean granted = true;
		openSettings = false;
		// Until this preference is true, a missing permission never leads to settings. Before a
		// first request, shouldShowRequestPermissionRationale is false too, so it cannot tell a
		// new permission from a blocked one.
		boolean asked = Preferences.getInstance().getBoolean("IS_STORAGE_PERMISSION_AT_APP_INIT_DONE", false);
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				// After a request, a false rationale answer means the system will not show the
				// dialog again, so settings is the only way left.
				if (asked && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
					openSettings = true;
				}
			}
		}
		return granted;
	}

	public boolean shouldOpenSettings() {
		return openSettings;
	}

	public void openAppSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
		// NEW_TASK opens the settings page in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}

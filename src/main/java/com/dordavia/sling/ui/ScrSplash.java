/*
 * Runs the launch sequence. Once storage permission is held, it starts the Play install referrer
 * and Branch sessions, stores any referral payloads in Preferences, and shows the splash layout.
 * Navigation is driven by navigationTask, which is posted on handler when event 212 arrives on the
 * event bus. The task sends the user to the walk-through, first detecting the country and
 * preparing launch when needed, and it reposts itself every SPLASH_DELAY_MS while offline. onPause
 * cancels the pending task and onDestroy unregisters the bus listeners.
 */
package com.dordavia.sling.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.ChatSession;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.utils.AppVersionUtils;
import com.dordavia.sling.util.EmailAvailability;
import com.dordavia.sling.util.MainThreadHandler;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.utils.PlayServicesUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrSplash extends BaseActivity implements DialogInterface.OnCancelListener, InstallReferrerStateListener, EventListener {

	/**
	 * The retry interval for navigationTask while no network is available and no country is
	 * stored.
	 */
	private static long SPLASH_DELAY_MS = 5000;

	private TextView messageView;
	private InstallReferrerClient installReferrerClient;

	private MainThreadHandler handler = new MainThreadHandler();

	/**
	 * Guards initSplashScreen so it runs once, whether it is called from onCreate or from a later
	 * onResume after permission is granted.
	 */
	private boolean referrerStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without permission nothing starts here. onResume requests the permission and starts the
		// splash once it is granted.
		if (EmailAvailability.getInstance().hasPermissions(this)) {
			initSplashScreen();
		}
	}

	private void initSplashScreen() {
		referrerStarted = true;
		installReferrerClient = InstallReferrerClient.newBuilder(this).build();
		try {
			// The listener is this activity, so the result arrives in
			// onInstallReferrerSetupFinished.
			installReferrerClient.startConnection(this);
		} catch (Exception e) {
			Logger.log(6, "ScrSplash", "Error while binding to Install Referrer client : " + e.getMessage());
		}
		LoginController.getInstance().initialize();


		Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error) {
				if (error == null && referringParams != null) {
					try {
						Logger.log(4, "ScrSplash", "InstallReferrer BRANCH : " + referringParams.toString());
						// org.json getBoolean and getString throw when the key is missing. An
						// absent key therefore ends in the parsing-error log and skips the deep
						// link.
						if (referringParams.getBoolean("+is_first_session")) {
							Preferences.getInstance().putString("BRANCH_REFERRAL_PAYLOAD", referringParams.toString());
						}

						String deepLink = referringParams.getString("utter_deep_link");
						if (StringUtils.isNotEmpty(deepLink)) {
							CatalogueManager.getInstance().handleDeepLink(deepLink);
						}
						Logger.log(4, "ScrSplash", "BRANCH SDK");
					} catch (JSONException e) {
						Logger.log(6, "ScrSplash", "BRANCH SDK parsing error : " + e.getMessage());
					}
				} else {
					Logger.log(4, "ScrSplash", "BRANCH SDK error" + (error != null ? error.getMessage() : "none"));
				}
			}
		}, getIntent().getData(), this);

		setContentView(R.layout.scr_splash_screen);
		messageView = (TextView) findViewById(R.id.tvMessageSplash);

		Analytics.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Splash", "SPLASH_SCREEN_DISLPAYED", getString(R.string.anl_splash_screen_launched)).build());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without Play Services the method stops here, so no listeners are registered and the
		// splash does not start.
		if (!PlayServicesUtils.isAvailable(this)) {
			Logger.log(6, "ScrSplash", "No Google Play Services !");
			return;
		}

		Analytics.getInstance().trackScreen(this, "ScrSplash", new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_splash_screen)).build());

		registerEventListeners();

		if (EmailAvailability.getInstance().hasPermissions(this)) {
			// Marking storage permission asked at app init.
			Preferences.getInstance().putBoolean("IS_STORAGE_PERMISSION_AT_APP_INIT_DONE", true);
			ConfigManager.getInstance().onStoragePermissionGranted();

			// Covers the case where permission was granted after onCreate ran.
			if (!referrerStarted) {
				initSplashScreen();
			}
		} else {
			requestStoragePermission();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.getInstance().endScreen(this, "ScrSplash");
		// Cancels a pending navigationTask so a paused splash does not navigate. The offline retry
		// loop stops until event 212 posts the task again.
		removeNavigationCallbacks();
	}

	private void navigateToWalkThrough() {
		// Uses its own Handler, so removeNavigationCallbacks does not cancel this 1000 ms delayed
		// launch.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(ScrSplash.this, ScrWalkThrough.class);
				startActivity(intent);
				finish();
			}
		}, 1000);
	}

	private Runnable navigationTask = new Runnable() {

		@Override
		public void run() {
			// When an upgrade is required the user goes straight to the walk-through, skipping GCM
			// registration and country detection.
			if (AppVersionUtils.isUpgradeRequired()) {
				navigateToWalkThrough();
			} else {
				if (!Preferences.getInstance().getBoolean("GCM_REGISTERED", false)) {
					ChatSession.getInstance().registerGcm();
				}

				// Country detection and the config refresh run only when no USER_COUNTRY is
				// stored. Otherwise launch is prepared directly.
				if (StringUtils.isEmpty(Preferences.getInstance().getString("USER_COUNTRY", ""))) {
					if (NetworkUtils.isNetworkConnected()) {
						// View changes go through runOnUiThread so they happen on the UI thread,
						// whichever thread runs the task.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								messageView.setVisibility(View.GONE);
							}
						});
						LoginController.getInstance().detectCountryFromSim(getApplicationContext());
						if (ConfigManager.getInstance().getServerConfiguration() == null) {
							ConfigManager.getInstance().refreshConfiguration();
						}
						Analytics.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Splash", "COUNTRY_REQUEST_SENT", getString(R.string.anl_country_detection_request_sent)).build());

						LoginController.getInstance().prepareLaunch();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								navigateToWalkThrough();
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								messageView.setVisibility(View.VISIBLE);
								messageView.setText(R.string.msg_not_connected_to_internet);
							}
						});
						// Removing first keeps at most one pending copy before the task is
						// rescheduled in SPLASH_DELAY_MS.
						handler.removeCallbacks(navigationTask);
						handler.postDelayed(navigationTask, SPLASH_DELAY_MS);
					}
				} else {
					LoginController.getInstance().prepareLaunch();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							navigateToWalkThrough();
						}
					});
				}
			}
		}
	};

	private void removeNavigationCallbacks() {
		if (handler != null) {
			handler.removeCallbacks(navigationTask);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterEventListeners();
		PlayServicesUtils.release(this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling any dialog this listener is attached to closes the splash.
		finish();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls read its data and extras.
		setIntent(intent);
	}

	@Override
	public int eventNotify(int eventId, Object data) {
		switch (eventId) {
		case 212:
			// Removing before posting keeps a single queued run even if the event repeats.
			handler.removeCallbacks(navigationTask);
			handler.post(navigationTask);
			break;

		case 252:
			Preferences.getInstance().putBoolean("IS_STORAGE_PERMISSION_AT_APP_INIT_DONE", true);
			break;
		}
		return 2;
	}

	private void registerEventListeners() {
		EventBus.getInstance().getChannel(8).register(this, 1000);
		EventBus.getInstance().getChannel(20).register(this, 1000);
	}

	private void unregisterEventListeners() {
		EventBus.getInstance().getChannel(8).unregister(this);
		EventBus.getInstance().getChannel(20).unregister(this);
	}

	@Override
	public void onInstallReferrerServiceDisconnected() {
	}

	@Override
	public void onInstallReferrerSetupFinished(int responseCode) {
		switch (responseCode) {
		// The codes follow InstallReferrerClient.InstallReferrerResponse: 0 is OK, 1 is service
		// unavailable and 2 is feature not supported.
		case 0:
			try {
				ReferrerDetails response = installReferrerClient.getInstallReferrer();
				handleGooglePlayReferrer(response);
				// A RemoteException from getInstallReferrer skips both the save and endConnection.
				installReferrerClient.endConnection();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			Logger.log(4, "ScrSplash", "InstallReferrer not supported");
			break;
		case 1:
			Logger.log(4, "ScrSplash", "InstallReferrer Unable to connect to the service");
			break;
		default :
			Logger.log(4, "ScrSplash", "InstallReferrer responseCode not to be handled for : " + responseCode);
			break;
		}
	}

	private void handleGooglePlayReferrer(ReferrerDetails response) {
		String referrer = response.getInstallReferrer();
		Logger.log(4, "ScrSplash", "InstallReferrer GP: " + referrer);
		// Only a non-empty referrer string overwrites the stored payload.
		if (StringUtils.isNotEmpty(referrer)) {
			Preferences.getInstance().putString("GOOGLE_PLAY_REFERRAL_PAYLOAD", referrer);
		}
	}
}

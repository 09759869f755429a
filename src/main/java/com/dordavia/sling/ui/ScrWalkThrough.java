/*
 * The entry screen after the splash. It first routes a logged-in user to the catalogue, or a
 * returning user to login, and finishes. Only if neither applies does it show the login button. It
 * may show a blocking app-upgrade dialog and tracks a launch title extra. On every resume it shows
 * or hides an operator logo taken from verified partner data saved in Preferences. To leave, Back
 * must be pressed a second time while the toast is still visible.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.livechat.EventTracker;
import com.dordavia.sling.model.VerifiedPartnerData;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.utils.AppVersionUtils;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.HashMap;

public class ScrWalkThrough extends BaseActivity implements View.OnClickListener {

	private Button loginButton;
	private Toast backPressToast = null;

	private AppUpgradeDialog upgradeDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 21 and above the layout draws behind a transparent, translucent status bar.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
		}
		setContentView(R.layout.scr_walkthrough);

		// routeUser returns true after it has started another screen and finished this one, so the
		// rest of the setup is skipped.
		if (routeUser(getIntent())) {
			return;
		}

		loginButton = (Button) findViewById(R.id.btnWalkthroughLogin);

		setLoginButtonVisibility(View.VISIBLE);

		loginButton.setOnClickListener(this);

		if (AppVersionUtils.isUpgradeRequired()) {
			showAppUpgradeDialog();
		}

		// Only a non-empty title extra produces the opened-with-title event.
		if (getIntent().getExtras() != null && StringUtils.isNotEmpty(getIntent().getExtras().getString("title"))) {
			HashMap<String, Object> extraData = new HashMap<String, Object>();
			extraData.put(EventTracker.KEY_TITLE, getIntent().getExtras().getString("title"));
			EventTracker.getInstance().trackEvent(EventTracker.EVENT_OPENED_WITH_TITLE, extraData);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateOperatorLogo();

		Analytics.getInstance().trackScreen(this, "ScrWalkThrough", new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_get_started)).build());
	}

	private void updateOperatorLogo() {
		String partnerDataJson = Preferences.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", "");

		// -1 means no logo, and in that case both the logo and the powered-by label are hidden.
		int partnerLogoResId = -1;
		if (StringUtils.isNotEmpty(partnerDataJson)) {
			VerifiedPartnerData data = JsonUtils.fromJson(partnerDataJson, VerifiedPartnerData.class);
			// Only partner 1 maps to logos, and only for operator code "18" or "16". Any other
			// partner or code, empty JSON, or an empty verification object leaves the logo hidden.
			if (data != null && StringUtils.isNotEmpty(data.getPartnerVerificationDataObj())) {
				switch (data.getPartnerID()) {
				case 1:
					if (data.getOperatorCode().equals("18")) {
						partnerLogoResId = R.drawable.robi_logo;
					} else if (data.getOperatorCode().equals("16")) {
						partnerLogoResId = R.drawable.airtel_logo;
					}
					break;

				default:
					break;
				}
			}
		}

		findViewById(R.id.operatorLogo).setVisibility(partnerLogoResId == -1 ? View.GONE : View.VISIBLE);
		findViewById(R.id.tvPoweredBy).setVisibility(partnerLogoResId == -1 ? View.GONE : View.VISIBLE);

		if (partnerLogoResId != -1) {
			((ImageView) findViewById(R.id.operatorLogo)).setImageResource(partnerLogoResId);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.getInstance().endScreen(this, "ScrWalkThrough");
	}

	private void showAppUpgradeDialog() {
		this.upgradeDialog = new AppUpgradeDialog(this);
		this.upgradeDialog.setContentView(R.layout.dlg_app_upgrade);

		String message = AppVersionUtils.getUpgradeMessage();
		if (StringUtils.isEmpty(message)) {
			message = getString(R.string.dlg_msg_app_upgrade_default);
		}

		((TextView) upgradeDialog.findViewById(R.id.tvAppUpgradeMessage)).setText(message);
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed on every click, before the view id is checked.
				ScrWalkThrough.this.upgradeDialog.dismiss();
				switch (v.getId()) {
				case R.id.btnAppUpgradeAction:
					String url = AppVersionUtils.getUpgradeUrl();
					// An empty upgrade URL falls back to the SLING_APP_PLAY_STORE_URL endpoint,
					// and the screen then finishes.
					if (StringUtils.isEmpty(url)) {
						url = ApiEndpoints.ApiEndpoint.SLING_APP_PLAY_STORE_URL.getUrl();
					}
					UiUtils.openUrl(ScrWalkThrough.this, url);
					finish();
					break;

				default:
					break;
				}
			}
		};

		upgradeDialog.findViewById(R.id.btnAppUpgradeAction).setOnClickListener(clickListener);

		// The dialog is not cancelable, so Back or an outside tap cannot close it. The action
		// button is the only way out, and it opens the upgrade URL.
		upgradeDialog.setCancelable(false);

		upgradeDialog.show();
	}

	/**
	 * Needs loginButton to be set, which happens only when routeUser returned false.
	 */
	public void setLoginButtonVisibility(int visibility) {
		loginButton.setVisibility(visibility);

	}

	@Override
	public void onBackPressed() {
		// The first press shows the toast. A press while the toast is still shown cancels it and
		// exits, and a press after it has vanished shows it again.
		if (backPressToast != null && backPressToast.getView().isShown()) {
			backPressToast.cancel();
			backPressToast = null;
			super.onBackPressed();
		} else {
			if (backPressToast == null) {
				backPressToast = Toast.makeText(this, R.string.msg_press_back_again_to_exit, Toast.LENGTH_LONG);
			}
			backPressToast.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnWalkthroughLogin:
			navigateToLogin();
			break;

		default:
			break;
		}
	}

	private void navigateToLogin() {
		Intent launchIntent = new Intent(this, ScrLogin.class);
		Bundle bundle = new Bundle();
		// An empty bundle is attached, so ScrLogin gets no extras from here. finish removes this
		// screen from the back stack.
		launchIntent.putExtras(bundle);
		startActivity(launchIntent);
		finish();
	}

	private boolean routeUser(Intent intent) {
		boolean continueLoading = true;
		if (Preferences.getInstance().getBoolean("USER_LOGGED_IN", false)) {
			// A stored type of 1, which is also the default, marks the user as a learner, and any
			// other value marks them as not one.
			UtterApp.isLearner = Preferences.getInstance().getInt("LOGGED_USER_TYPE", 1) == 1;
			Intent catalogueIntent = new Intent(this, ScrCatalogue.class);
			// CLEAR_TOP is set and the launch extras are forwarded, so the extras this screen was
			// opened with reach the catalogue.
			catalogueIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle extras = intent.getExtras();
			if (extras != null) {
				catalogueIntent.putExtras(extras);
			}
			startActivity(catalogueIntent);
			finish();
		} else if (!StringUtils.isEmpty(Preferences.getInstance().getString("LAST_LOGGED_USER_NAME", ""))) {
			Intent launchIntent = new Intent(this, ScrLogin.class);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			launchIntent.putExtras(bundle);
			startActivity(launchIntent);
			finish();
		} else {
			continueLoading = false;
		}
		return continueLoading;
	}

}

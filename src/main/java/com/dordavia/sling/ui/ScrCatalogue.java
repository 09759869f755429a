/*
 * Hosts the catalogue screen: it puts a CatalogueFragment in the container, routes deep links from
 * launching and new intents to other screens, and shows promotional dialogs carried in a "message"
 * extra. While resumed, it listens on two EventBus channels and turns connection events into a
 * snackbar whose text, color and retry action follow the reported ConnectionState, and it
 * dismisses that snackbar on its own once connected. Connection changes also reach an optional
 * CatalogueEventListener. Resuming with a logged-out session restarts the task at the login
 * screen, and exiting with Back takes a second press while the exit toast is visible.
 */
package com.dordavia.sling.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.dao.BotStats;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.livechat.ChatSession;
import com.dordavia.sling.manager.DeepLinkHandler;
import com.dordavia.sling.livechat.LanguageSettings;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.livechat.SessionManager;
import com.dordavia.sling.model.SlingGCMNotification;
import com.dordavia.sling.model.UtterNotificationData;
import com.dordavia.sling.utils.AppUtils;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.MainThreadHandler;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.NotificationScheduler;
import com.dordavia.sling.utils.PlayServicesUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.common.framework.events.EventBus;
import com.common.framework.logging.Logger;

/**
 * Implements both dialog callbacks so it can be passed as the last ConfirmDialog argument in
 * eventNotify; see onClick and onCancel.
 */
public class ScrCatalogue extends BaseNavigationActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Anchor for every snackbar built by showSnackbar; it is set in onCreate before onResume
     * builds the first one.
     */
    RelativeLayout rootLayout;
    /**
     * Reused across connection updates; it becomes null after the timed dismiss so that the next
     * showConnectionState builds a new one.
     */
    private Snackbar snackbar;
    /**
     * Receives event 101 with true for connected states and false for connecting or disconnected
     * ones; it may stay null, so each use is null-checked.
     */
    private CatalogueEventListener connectionListener;
    /**
     * Non-null between the first back press and the press that exits.
     */
    private Toast toast = null;
    private ConfirmDialog dialog = null;
    /**
     * Carries only the delayed snackbar dismiss, so showConnectionState can cancel it with
     * removeCallbacksAndMessages(null) without touching anything else.
     */
    private final Handler dismissHandler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_catalogue);
        setToolbarTitle(getString(R.string.nav_menu_course));
        Intent intent = getIntent();
        if (intent != null) {
            // These run before the fragment gets its arguments, so a "message" extra consumed by
            // showPromotionalDialog has already been removed from the intent when the extras are
            // copied below.
            handleDeepLink(intent.getData());
            showPromotionalDialog(intent.getExtras());
        }
        rootLayout = (RelativeLayout) findViewById(R.id.rlRootLayout);
        final Fragment fragment = new CatalogueFragment();
        // The fragment gets the launching intent's extras only when there are any.
        if (intent != null && intent.getExtras() != null) {
            fragment.setArguments(intent.getExtras());
        }
        replaceFragment(fragment, R.id.flContainer);
        showFirstTopicPrompt();
    }

    /**
     * Schedules a local notification, passing 1004, when LanguageSettings asks for it and the
     * signed-in user's topic count is below 1. Its URI ends in "first_topic", the segment that
     * handleDeepLink routes to a delayed tracking call instead of a new screen.
     */
    private void showFirstTopicPrompt() {
        if (LanguageSettings.getInstance().shouldShowFirstTopic()
                && BotStats.getInstance().getTopicCount(UserManager.getInstance().getSelfUserName(), -1) < 1) {
            final UtterNotificationData notificationData = new UtterNotificationData(getString(R.string.title_0_topic_started)
                    , getString(R.string.anl_0_topic_started)
                    , "helpshift://app.example/first_topic");
            NotificationScheduler.schedule(this, notificationData, 1004);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow acts like Back, so it also closes the drawer or goes through the
            // double-press exit check; the event still reaches the superclass.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setConnectionListener(CatalogueEventListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first because handleDeepLink and showPromotionalDialog read getIntent(),
        // and they must see this intent's flags and extras, not the original launch intent's.
        setIntent(intent);
        handleDeepLink(intent.getData());
        showPromotionalDialog(intent.getExtras());

    }

    /**
     * Shows a dialog only when the extras hold a non-blank "message" that ChatSession parses into
     * a payload keyed "PROMOTIONAL"; the payload value becomes the dialog text.
     */
    private void showPromotionalDialog(final Bundle extras) {
        String message = null;
        if (extras != null) {
            message = extras.getString("message");
        } else {
            return;
        }
        if (!StringUtils.isBlank(message)) {
            SlingGCMNotification.Payload payload = ChatSession.getInstance().parsePayload(message);
            if (payload != null && payload.getKey().equals("PROMOTIONAL")) {
                new ConfirmDialog(this,
                        101,
                        payload.getValue(),
                        null,
                        true,
                        null).show();
                // Removing the extra means later reads of this intent's extras no longer carry the
                // promotion, so it is not shown again from the same intent.
                getIntent().removeExtra("message");
            }
        }
    }

    /**
     * Routes a link in two passes: DeepLinkHandler gets the URI first, then the last path segment
     * picks a target here. Example: ".../course" maps to type 0 and starts ScrHome with CLEAR_TOP
     * and the URI as data, while ".../first_topic" maps to 6 and only posts a tracking call after
     * 800 ms.
     */
    public void handleDeepLink(Uri data) {
        // An activity relaunched from recents carries its old intent; this flag check stops a link
        // that was already handled from firing again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        // A user without the logged-in flag goes to the walkthrough even when there is no link at
        // all.
        if (!Preferences.getInstance().getBoolean("USER_LOGGED_IN", false)) {
            UiUtils.openWalkThrough(this);
            return;
        }

        if (data == null) {
            return;
        }

        Logger.log(Log.INFO, "ScrCatalogue", "DeepLink data : " + data.toString());

        DeepLinkHandler.getInstance().handle(this, data, false);
        Intent intent = new Intent();
        final String lastPathSegment = data.getLastPathSegment();
        int linkType = 0;
        // Switching on a null String throws NullPointerException, so a URI with no path segments
        // is mapped to "" and falls to the default case.
        switch (lastPathSegment == null ? "" : lastPathSegment) {
            case "bot":
                linkType = 1;
                break;
            case "first_topic":
                linkType = 6;
                break;
            case "catalogue_payment":
                Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("Payments",
                        "ACTION_OPEN_PAYMENT_OPTIONS",
                        getString(R.string.anl_payment_options_from_payment))
                        .build());
                linkType = 2;
                break;
            case "promo":
                linkType = 3;
                break;
            case "helpshift_inbox":
                linkType = 4;
                break;
            case "category":
                linkType = 5;
                break;
            case "course":
                linkType = 0;
                break;
            default:
                linkType = -1;
                break;
        }

        // Types 0, 1, 2, 3 and 5 set a target class; type 4 opens campaigns through
        // HelpShiftHelper, and type 6 returns before any launch.
        switch (linkType) {
            case 0: {
                intent.setClass(this, ScrHome.class);
                break;
            }
            case 1: {
                intent.setClass(this, ScrBotChatConversation.class);
                break;
            }
            case 2: {
                intent.setClass(this, ScrMyPlan.class);
                break;
            }
            case 3: {
                intent.setClass(this, ScrPromoCode.class);
                break;
            }
            case 4: {
                HelpShiftHelper.getInstance().showCampaigns(this);
                break;
            }
            case 5: {
                intent.setClass(this, ScrSeeAll.class);
                break;
            }
            case 6: {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        com.dordavia.sling.ui.Analytics.track(8, 208, null);
                    }
                }, 800);
                return;
            }
            default:
                break;
        }
        // resolveActivity returns null when no activity matches the intent, and then nothing is
        // started.
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(data);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without Play Services the method returns before the snackbar, the event listeners and
        // the login check are set up.
        if (!PlayServicesUtils.isAvailable(this)) {
            Logger.log(Log.ERROR, "ScrCatalogue", "No Google Play Services !");
            return;
        }
        // Each resume builds a fresh, empty snackbar; it appears only once a connection state is
        // pushed into it.
        showSnackbar();
        if (!ConfigManager.getInstance().isConnected()) {
            showConnectionState(ConfigManager.getInstance().getConnectionState());
        }

        // Registered here and removed in onPause, so bus events reach this screen only while it is
        // in the foreground.
        registerEventListeners();

        boolean isAppActive = AppUtils.isAppActive();
        boolean isLoggedIn = SessionManager.getInstance().isLoggedIn();
        // Redirects only when the session is logged out and AppUtils reports the app active.
        if (!isLoggedIn & isAppActive) {
            redirectToLogin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterEventListeners();
    }

    /**
     * Signs out before leaving; CLEAR_TASK with NEW_TASK leaves the login screen as the only
     * activity in the task, and finish closes this one too.
     */
    private void redirectToLogin() {
        LoginController.getInstance().signOut();
        Intent fallbackIntent = new Intent(this, ScrLogin.class);
        Bundle bundle = new Bundle();
        fallbackIntent.putExtras(bundle);
        fallbackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(fallbackIntent);
        finish();
    }

    /**
     * Replaces any current snackbar with a new indefinite, empty one; it stays hidden until
     * showConnectionState sets its text and calls show.
     */
    private void showSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_bg));
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            if (toast != null && toast.getView().isShown()) {
                toast.cancel();
                toast = null;
                super.onBackPressed();
            } else {
                if (toast == null) {
                    toast = Toast.makeText(this, R.string.msg_press_back_again_to_exit, Toast.LENGTH_LONG);
                }
                toast.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // Pairs the Play Services setup with a release when the screen is destroyed, after the
        // snackbar is dismissed.
        PlayServicesUtils.release(this);
    }

    private void registerEventListeners() {
        // Both channels take this activity with the value 1000; unregisterEventListeners removes
        // it from the same two.
        EventBus.getInstance().getChannel(15).register(this, 1000);
        EventBus.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterEventListeners() {
        EventBus.getInstance().getChannel(15).unregister(this);
        EventBus.getInstance().getChannel(8).unregister(this);
    }

    @Override
    public int eventNotify(int eventType, Object data) {
        int status = 3;
        switch (eventType) {
            // Events 74 and 37 report false to the listener and show CONNECTING or DISCONNECTED;
            // 70 and 36 report true and show RECONNECTED or CONNECTED.
            case 74: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionListener != null) {
                            connectionListener.onEvent(101, false);
                        }
                        showConnectionState(ConnectionState.CONNECTING);
                    }
                });
                break;
            }
            case 70: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionListener != null) {
                            connectionListener.onEvent(101, true);
                        }
                        showConnectionState(ConnectionState.RECONNECTED);
                    }
                });
                break;
            }
            case 36: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionListener != null) {
                            connectionListener.onEvent(101, true);
                        }
                        showConnectionState(ConnectionState.CONNECTED);
                    }
                });
                break;
            }
            case 37: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionListener != null) {
                            connectionListener.onEvent(101, false);
                        }
                        showConnectionState(ConnectionState.DISCONNECTED);
                    }
                });
                break;
            }
            case 13: {
                status = 2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 105 is the value onClick checks on the positive button; this
                        // activity is also passed to the dialog, so cancelling the dialog finishes
                        // the screen.
                        new ConfirmDialog(ScrCatalogue.this,
                                105,
                                getString(R.string.str_err_communication_error),
                                null, false, ScrCatalogue.this).show();
                    }
                });
                break;
            }
            case 28: {
                status = 2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ConfirmDialog(ScrCatalogue.this,
                                105,
                                getString(R.string.str_err_communication_error),
                                null, false, ScrCatalogue.this).show();
                    }
                });
                break;
            }
            case 103: {
                // Here data must be a String user id; the refresh runs only when it equals the id
                // of the signed-in user's record from UserManager.
                String userId = (String) data;
                String currentUserId = UserManager.getInstance().getOrCreateUser(UserManager.getInstance().getSelfUserName()).getId();
                if (userId.equals(currentUserId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCurrentUserChanged();
                        }
                    });
                }
                break;
            }
            case 66: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Event 66 only refreshes the content, on the main thread.
                        refreshContent();
                    }
                });
                break;
            }
        }
        return status;
    }

    /**
     * With no network, the "not connected" text and color replace whatever state was passed. A
     * retry action is attached only when the network is up and the state is DISCONNECTED; any
     * other state clears it. CONNECTED and RECONNECTED schedule a dismiss after 2500 ms that also
     * nulls the snackbar.
     */
    public void showConnectionState(final ConnectionState state) {
        // A dismiss still pending from an earlier connected state must not hide this one.
        dismissHandler.removeCallbacksAndMessages(null);
        // After the timed dismiss the field is null, so a new snackbar is built here before use.
        if (snackbar == null) {
            showSnackbar();
        }
        TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        if (!NetworkUtils.isNetworkConnected()) {
            snackbarTextView.setText(R.string.msg_not_connected_to_internet);
            snackbarTextView.setTextColor(getResources().getColor(R.color.white));
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_disconnected));
        } else {
            snackbarTextView.setText(StringUtils.getConnectionStateMessage(state));
            snackbarTextView.setTextColor(getResources().getColor(R.color.white));
            snackbar.getView().setBackgroundColor(getResources().getColor(UiUtils.getSnackbarColor(state)));
        }
        if (NetworkUtils.isNetworkConnected() && state == ConnectionState.DISCONNECTED) {
            snackbar.setAction(R.string.msg_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the network again at click time; if it is gone, a toast appears and
                    // the snackbar is rebuilt with the current state.
                    if (!NetworkUtils.isNetworkConnected()) {
                        UiUtils.showToastByIdWithGravity(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT, Gravity.CENTER);
                        showSnackbar();
                        showConnectionState(ConfigManager.getInstance().getConnectionState());
                    } else {
                        // Hands the reconnect to MainThreadHandler, then refreshes the snackbar at
                        // once with the state ConfigManager reports now.
                        MainThreadHandler mainThreadHandler = new MainThreadHandler();
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ConfigManager.getInstance().reconnect();
                            }
                        });
                        showConnectionState(ConfigManager.getInstance().getConnectionState());
                    }
                }
            });
            snackbar.setActionTextColor(getResources().getColor(R.color.white));
        } else {
            snackbar.setAction(null, null);
        }
        // A snackbar that is already visible is updated in place rather than shown again.
        if (!snackbar.isShown()) {
            snackbar.show();
        }

        if (state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTED) {
            dismissHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Setting the field to null makes the next showConnectionState build a
                            // new snackbar instead of reusing a dismissed one.
                            if (snackbar != null) {
                                snackbar.dismiss();
                                snackbar = null;
                            }
                        }
                    });
                }
            }, 2500);
        }
    }

    @Override
    public void onClick(View view) {
        // The positive button's tag holds the dialog code. Code 105, from the communication-error
        // dialog, exits through the superclass's Back handling, skipping the double-press toast.
        // The tag is cast to int, so it must be an Integer.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnPositive:
                int action = (int) view.getTag();
                switch (action) {
                    case 105:
                        super.onBackPressed();
                        break;
                }
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

}

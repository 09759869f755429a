/*
 * Shows one product screen and keeps a snackbar in step with the connection state while the screen
 * is in front. onCreate picks the product from the stored selection, or from the JSON "payload" of
 * a launching URI, and closes the screen when no product can be found; otherwise it hosts a
 * ProductFragment for that product. While resumed, the screen listens on two event bus channels,
 * and their callbacks are moved to the UI thread to update the snackbar, tell the optional
 * listener or show an error dialog. onResume also sends the user to ScrLogin when the session is
 * not logged in or the blocked flag is set.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.ChatSession;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.livechat.SessionManager;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.model.ProductNotification;
import com.dordavia.sling.model.SlingGCMNotification;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.utils.AppUtils;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

public class ScrHome extends BaseNavigationActivity implements View.OnClickListener, EventListener {
    /**
     * When set, back navigation starts this intent and finishes the screen instead of the default
     * back behaviour.
     */
    private Intent redirectIntent;
    /**
     * Rebuilt by showSnackbar on each resume and set to null by the delayed dismiss in
     * updateConnectionStatus, which then builds a new one on its next call.
     */
    private Snackbar snackbar;
    /**
     * Optional callback given onEvent(101, true) on connected or reconnected events and
     * onEvent(101, false) on connecting or disconnected events; every call is null-checked.
     */
    private CatalogueEventListener listener;
    private Product product;
    private CoordinatorLayout parentLayout;
    /**
     * Holds only the pending auto-dismiss task, so clearing all its callbacks cancels exactly that
     * task.
     */
    private final Handler dismissHandler = new Handler();
    int productId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_home);
        // -1 is the fallback when no product was stored, and the lookup result is checked further
        // down.
        productId = Preferences.getInstance().getInt("CURRENT_PRODUCT_ID", -1);

        product = CatalogueManager.getInstance().getProduct(productId);

        // A data URI overrides the stored product with the one named in its notification payload.
        Uri uri = getIntent().getData();

        if (uri != null) {
            String payload = uri.getQueryParameter("payload");

            // A payload that does not parse into a notification ends the screen before any UI is
            // set up.
            ProductNotification productNotification = JsonUtils.fromJson(payload, ProductNotification.class);

            if (productNotification == null) {
                finish();
                return;
            }
            productId = productNotification.getProductId();
            Product linkedProduct = CatalogueManager.getInstance().getProduct(productId);
            if (linkedProduct == null) {
                finish();
                return;
            }
            product = linkedProduct;

            // Records the linked product, category and catalogue as the current selection through
            // CatalogueManager.
            CatalogueManager.getInstance().saveProductSelection(productNotification.getProductId()
                    , productNotification.getCategoryId()
                    , productNotification.getCatalogueId());
        }
        // Covers the plain launch where the stored id matches no product in the catalogue.
        if (product == null) {
            finish();
            return;
        }
        setTitle(product.getProductName());

        // Launch extras are handled here; extras on later intents arrive through onNewIntent.
        handleMessage(getIntent().getExtras());

        parentLayout = (CoordinatorLayout) findViewById(R.id.cLParent);

        // The fragment receives the product id as its EXTRA_PRODUCT_ID argument.
        ProductFragment productFragment = new ProductFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("EXTRA_PRODUCT_ID", product.getProductId());
        productFragment.setArguments(arguments);

        addFragment(productFragment, R.id.flContainer);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button goes through onBackPressed, so redirectIntent applies to it as well.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_share_product) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.lbl_share_product),product.getProductName() ));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            // The share click is tracked after the chooser is started.
            Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("Home", "BTN_CLICKED", getResources().getString(R.string.anl_product_share_button_clicked)).build());
        }
        // The base class still sees every item, and its result is returned even for the items
        // handled above.
        return super.onOptionsItemSelected(item);
    }

    public void setListener(CatalogueEventListener callback) {
        listener = callback;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleMessage(intent.getExtras());
    }

    /**
     * Only a parsed payload whose key is "PROMOTIONAL" shows a dialog with the payload value;
     * afterwards the "message" extra is removed from the activity's current intent.
     */
    private void handleMessage(Bundle extras) {
        if (extras != null) {
            String message = extras.getString("message");
            if (!StringUtils.isEmpty(message)) {
                SlingGCMNotification.Payload payload = ChatSession.getInstance().parsePayload(message);
                if (payload != null && payload.getKey().equals("PROMOTIONAL")) {
                    new ConfirmDialog(ScrHome.this, 101, payload.getValue(), null, true, null).show();
                    getIntent().removeExtra("message");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Builds a fresh, hidden bar each time the screen comes back, after parentLayout was set
        // in onCreate.
        showSnackbar();

        // The bar is shown on resume only when not connected; a connected state shows nothing
        // until a connection event arrives.
        if (!ConfigManager.getInstance().isConnected()) {
            updateConnectionStatus(ConfigManager.getInstance().getConnectionState());
        }

        // Paired with the unregister call in onPause, so events are delivered only while the
        // screen is resumed.
        registerEventListeners();

        boolean isAppActive = AppUtils.isAppActive();

        // The blocked check runs only when the first branch is not taken.
        if (!SessionManager.getInstance().isLoggedIn() & isAppActive) {
            logoutAndOpenLogin();
        } else if (Preferences.getInstance().getBoolean("IS_USER_BLOCKED", false)) {
            openBlockedUserLogin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterEventListeners();
    }

    private void logoutAndOpenLogin() {
        LoginController.getInstance().signOut();

        Intent intent = new Intent(ScrHome.this, ScrLogin.class);

        // An empty extras bundle is attached, so ScrLogin has extras to forward to its fragment.
        intent.putExtras(new Bundle());
        // Clearing the task leaves the login screen as the only activity, so back cannot return
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);

        finish();
    }

    private void openBlockedUserLogin() {
        Bundle bundle = new Bundle();

        // The user name is read before sign-out and passed on as USER_ID when it is not empty.
        String userId = UserManager.getInstance().getSelfUserName();

        if(StringUtils.isNotEmpty(userId)){
            bundle.putString("USER_ID", userId);
        }

        LoginController.getInstance().signOut();

        // Reset here, so a single flag leads to a single blocked redirect.
        Preferences.getInstance().putBoolean("IS_USER_BLOCKED", false);

        Intent intent = new Intent(ScrHome.this, ScrLogin.class);
        bundle.putBoolean("IS_BLOCKED", true);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);

        finish();
    }

    /**
     * The new bar is created but not shown; updateConnectionStatus fills in its text and shows it.
     */
    private void showSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(parentLayout, "", Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_bg));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    private void registerEventListeners() {

        EventBus.getInstance().getChannel(15).register(this, 1000);
        EventBus.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterEventListeners() {

        EventBus.getInstance().getChannel(15).unregister(this);
        EventBus.getInstance().getChannel(8).unregister(this);
    }

    @Override
    public int eventNotify(int nEventId, Object event) {

        switch (nEventId) {
            case 36:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onEvent(101, true);
                        }
                        updateConnectionStatus(ConnectionState.CONNECTED);
                    }
                });
                break;

            case 74:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (listener != null) {
                            listener.onEvent(101, false);
                        }
                        updateConnectionStatus(ConnectionState.CONNECTING);
                    }
                });
                break;

            case 70:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onEvent(101, true);
                        }
                        updateConnectionStatus(ConnectionState.RECONNECTED);
                    }
                });
                break;

            case 13:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog's click listener is this activity, so its positive button
                        // reaches onClick below.
                        new ConfirmDialog(ScrHome.this, 0, getString(R.string.str_err_communication_error)
                                , null, false, ScrHome.this).show();
                    }
                });
                return 2;
            case 37:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onEvent(101, false);
                        }
                        updateConnectionStatus(ConnectionState.DISCONNECTED);
                    }
                });
                break;

            case 28:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ConfirmDialog(ScrHome.this, 0, getString(R.string.str_err_communication_error)
                                , null, false, ScrHome.this).show();
                    }
                });
                return 2;
        }

        return 3;
    }

    @Override
    public void onClick(View view) {
        // The base class sees the click first.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnPositive:
                // Calls the base class back handling directly, which skips the redirectIntent
                // check in onBackPressed.
                super.onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (redirectIntent != null) {
            startActivity(redirectIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the bar for the given state, building it again if a delayed dismiss has set it to
     * null. When the device is offline, the offline text and colour win over whatever state is
     * passed in.
     */
    public void updateConnectionStatus(ConnectionState connectionState) {
        // A dismiss still pending from an earlier connected state must not hide this one.
        dismissHandler.removeCallbacksAndMessages(null);
        if (snackbar == null) {
            showSnackbar();
        }

        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);

        if (!NetworkUtils.isNetworkConnected()) {
            textView.setText(R.string.msg_not_connected_to_internet);
            textView.setTextColor(getResources().getColor(R.color.white));
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_disconnected));
        } else {
            // The message and the background colour both depend on the state.
            textView.setText(StringUtils.getConnectionStateMessage(connectionState));
            textView.setTextColor(getResources().getColor(R.color.white));
            snackbar.getView().setBackgroundColor(getResources().getColor(UiUtils.getSnackbarColor(connectionState)));
        }

        // Retry is offered only when the network is up but the chat connection is down; for
        // example, online with DISCONNECTED gets a Retry that calls reconnect, while offline with
        // DISCONNECTED gets no action.
        if (NetworkUtils.isNetworkConnected() && connectionState == ConnectionState.DISCONNECTED) {
            snackbar.setAction(R.string.msg_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfigManager.getInstance().reconnect();
                }
            });
            snackbar.setActionTextColor(getResources().getColor(R.color.white));
        } else {
            // Removes any Retry action left over from an earlier disconnected state.
            snackbar.setAction(null, null);
        }

        // A bar that is already visible is just updated in place.
        if (!snackbar.isShown()) {
            snackbar.show();
        }

        // Hide the bar shortly after the connection is back
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED) {
            // After 2.5 seconds in a connected state the bar is dismissed and set to null. For
            // example, CONNECTED and then DISCONNECTED one second later cancels this task at the
            // top of the method, so the disconnected bar stays.
            dismissHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (snackbar != null) {
                                snackbar.dismiss();
                                snackbar = null;
                            }
                        }
                    });
                }
            }, 2500L);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the share item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.share_product_menu, menu);
        return true;
    }
}

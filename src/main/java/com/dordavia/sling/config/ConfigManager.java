/*
 * Keeps two pieces of state fed by server replies: the last ServerConfiguration and the chat
 * connection state. refreshConfiguration and login send requests tagged REQ_COUNTRY_CONFIGURATION
 * and REQ_CHAT_LOGIN. The replies come back as events on bus channel 3, where eventNotify updates
 * the state and reports the outcome. reconnect reuses login with the credentials stored in
 * Preferences and sets reconnecting, so its reply is reported as a reconnect. connectionState goes
 * to CONNECTING at login, then to CONNECTED, RECONNECTED or DISCONNECTED on the reply.
 */
package com.dordavia.sling.config;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.model.ServerConfiguration;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.network.ApiEnvelope;
import com.dordavia.sling.network.ApiResponse;
import com.dordavia.sling.network.RequestSender;
import com.dordavia.sling.ui.Analytics;
import com.dordavia.sling.util.AvailabilityStatus;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;

/**
 * The server configuration of the selected country and the chat connection. The chat connection
 * signs in to the backend with the chat credentials of the login reply and reports on bus channel
 * 15: 11 signed in, 28 refused (wrong credentials or a blocked account), 13 no answer; a reconnect raises 74 connecting, then 70
 * reconnected, 28, or 37 disconnected. A new country configuration is announced as event 222 on
 * channel 8.
 */
public class ConfigManager implements EventListener {

    private static final String TAG = "ConfigManager";
    private static final int REQ_COUNTRY_CONFIGURATION = 9180;
    private static final int REQ_CHAT_LOGIN = 9181;

    /**
     * Built eagerly when the class loads, so its channel 3 listener is registered before any
     * request can be sent.
     */
    private static final ConfigManager instance = new ConfigManager();

    private ServerConfiguration serverConfiguration;
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private AvailabilityStatus availability = AvailabilityStatus.UNAVAILABLE;
    private boolean reconnecting;

    private ConfigManager() {
        // Priority 1000, the same as CatalogueManager. Whichever registers first is asked first,
        // and each passes on ids it does not own, so request ids must differ between them.
        EventBus.getInstance().getChannel(3).register(this, 1000);
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    public void onUserAdded(String userId) {
        Logger.log(3, TAG, "User added : " + userId);
    }

    public ServerConfiguration getServerConfiguration() {
        return serverConfiguration;
    }

    /**
     * Asks the server for the configuration of the selected country; the reply replaces the
     * current one and raises event 222.
     */
    public void refreshConfiguration() {
        // The body is a JSON object whose countryISOCode is LoginController's current country.
        String data = JsonUtils.toJson(JsonUtils.toJsonObject("countryISOCode", LoginController.getInstance().getCurrentCountryIso()));
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_GET_COUNTRY_CONFIGURATION.getUrl(), data, RequestSender.jsonHeaders(), REQ_COUNTRY_CONFIGURATION, false, true);
    }

    public void fetchChatRequestConfig() {
        Logger.log(3, TAG, "No chat request configuration is served");
    }

    public void setAvailability(AvailabilityStatus status) {
        availability = status;
        Logger.log(4, TAG, "Availability : " + status);
    }

    public void clear() {
        // Leaves serverConfiguration and the reconnecting flag as they are.
        connectionState = ConnectionState.DISCONNECTED;
        availability = AvailabilityStatus.UNAVAILABLE;
    }

    /**
     * Signs in to the chat server; the answer arrives as a bus event (see the class comment).
     */
    public void login(String userName, String password) {
        // Set before sending, so isConnected stays false until the reply arrives.
        connectionState = ConnectionState.CONNECTING;
        String data = JsonUtils.toJson(JsonUtils.toJsonObject(new String[]{"userName", "password"}, new String[]{userName, password}));
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_CHAT_LOGIN.getUrl(), data, RequestSender.jsonHeaders(), REQ_CHAT_LOGIN, false, true);
    }

    /**
     * Signs in again with the stored chat credentials; nothing happens while none are stored.
     */
    public void reconnect() {
        String userName = Preferences.getInstance().getString("CHAT_SERVER_USER_NAME", "");
        String password = Preferences.getInstance().getString("CHAT_SERVER_PASSWORD", "");
        // Both values must be non-empty. SessionCleaner blanks them at sign-out, so a reconnect
        // after sign-out sends nothing and leaves reconnecting false.
        if (StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password)) {
            reconnecting = true;
            Analytics.track(15, 74, null);
            login(userName, password);
        }
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        // CONNECTING and DISCONNECTED both count as not connected.
        return connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED;
    }

    /**
     * Pull to refresh needs the connection.
     */
    public boolean isRefreshEnabled() {
        return isConnected();
    }

    public void onStoragePermissionGranted() {
        Logger.log(3, TAG, "Storage permission granted");
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        switch (eventId) {
            case REQ_COUNTRY_CONFIGURATION: {
                // Channel 3 events for these ids carry an ApiResponse; a missing envelope counts
                // as failure here.
                ApiEnvelope envelope = ((ApiResponse) data).getEnvelope();
                if (envelope != null && envelope.getCode() == 200) {
                    // The envelope data is written back to JSON text and parsed again to get a
                    // ServerConfiguration. On failure, the previous configuration stays.
                    serverConfiguration = JsonUtils.fromJson(JsonUtils.toJson(envelope.getData()), ServerConfiguration.class);
                    Analytics.track(8, 222, null);
                } else {
                    Logger.log(5, TAG, "Country configuration not loaded");
                }
                // Returning 1 consumes the reply either way, so no later channel 3 listener sees
                // it.
                return 1;
            }
            case REQ_CHAT_LOGIN: {
                ApiResponse response = (ApiResponse) data;
                ApiEnvelope envelope = response.getEnvelope();
                // Without an envelope, the HTTP response code decides, so a transport-level 401 is
                // treated like an envelope 401.
                int code = envelope != null ? envelope.getCode() : response.getResponseCode();
                // The flag is cleared before branching, so only the reply to the reconnect's own
                // login counts as a reconnect.
                boolean wasReconnecting = reconnecting;
                reconnecting = false;
                if (code == 200) {
                    connectionState = wasReconnecting ? ConnectionState.RECONNECTED : ConnectionState.CONNECTED;
                    Analytics.track(15, wasReconnecting ? 70 : 11, null);
                } else {
                    connectionState = ConnectionState.DISCONNECTED;
                    if (code == 403) {
                        // The account is blocked: ScrHome signs the user out and shows it.
                        Preferences.getInstance().putBoolean("IS_USER_BLOCKED", true);
                    }
                    // For example, 401 or 403 gives 28 whether reconnecting or not, while 500
                    // gives 37 after a reconnect and 13 after a plain login.
                    Analytics.track(15, code == 401 || code == 403 ? 28 : wasReconnecting ? 37 : 13, null);
                }
                return 1;
            }
            default:
                // 3 is EVENT_NOT_HANDLED, so delivery goes on to the next listener.
                return 3;
        }
    }
}

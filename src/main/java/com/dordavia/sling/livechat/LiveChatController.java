/*
 * Coordinates the app's live chat through one shared instance: it tracks the current chat, sends
 * presence and typing through ServerSync, posts messages, and requests a new chat over HTTP.
 * createLiveChat sends its request with code 9187, and eventNotify, registered on two event bus
 * channels, receives that response, stores the returned chat and schedules a conversation sync.
 * Media messages go through FileUploader, whose transfer map ties each transfer id to a message
 * id. The two inner listeners read that map to push media status changes back for the current
 * chat, so several calls need a chat to be set first.
 */
package com.dordavia.sling.livechat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.network.ApiResponse;
import com.dordavia.sling.network.FileUploader;
import com.dordavia.sling.network.RequestSender;
import com.dordavia.sling.network.ServerSync;
import com.dordavia.sling.util.DateUtils;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.MainThreadHandler;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TransferHelper;
import com.dordavia.sling.util.TransferInfo;
import com.dordavia.sling.model.LiveChatServerConfiguration;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.NewLiveChatRequest;
import com.dordavia.sling.model.Response;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.ScrLiveChatConversation;
import com.dordavia.sling.ui.Analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Registers itself as an event listener from its private constructor, so the single instance
 * receives bus events from the moment the class is initialised.
 */
public class LiveChatController implements EventListener {

    private static String LOG_TAG = "LiveChatController";

    private final static LiveChatController INSTANCE = new LiveChatController();

    /**
     * Set by a successful create response and cleared by closeChat; the typing, sync, chat
     * reference, posting and media status paths read it, and the methods that call getId on it
     * need it to be non-null.
     */
    private LiveChat currentChat;
    private boolean isChatOpen;
    /**
     * Cache of the stored active flag: -1 means not yet read, then 0 or 1 as loaded by
     * isLiveChatActive or written by setLiveChatActive.
     */
    private int liveChatStatus = -1;
    private MediaUploadListener uploadListener;
    private MediaDownloadListener downloadListener;

    public static boolean isEnabled = true;

    private LiveChatController() {

        // Runs once, when INSTANCE is built during class initialisation, so the singleton is
        // subscribed before any caller can obtain it.
        registerEventListeners();
        uploadListener = new MediaUploadListener();
        downloadListener = new MediaDownloadListener();
    }

    public static LiveChatController getInstance() {
        return INSTANCE;
    }

    private void registerEventListeners() {
        // Both channels use the same priority argument of 1000, and events from either arrive in
        // eventNotify.
        EventBus.getInstance().getChannel(19).register(this, 1000);
        EventBus.getInstance().getChannel(3).register(this, 1000);
    }

    /**
     * Does nothing when no self user is loaded; otherwise sends the user's id and full name with
     * the stored presence status, so a status saved earlier by setPresenceStatus is reused.
     */
    public void sendPresence(String instanceId) {
        final UtterUser user = UserManager.getInstance().getSelfUser();
        if (user != null) {
            ServerSync.getInstance().updateUser(user.getId(), user.getFullName(), getPresenceStatus(), instanceId);
        }
    }

    /**
     * Reads a stored flag that defaults to false when it was never written.
     */
    public boolean isFirebaseAuthorised() {
        if (Preferences.getInstance().getBoolean("IS_FIREBASE_AUTHORISED", false)) {
            return true;
        }
        return false;
    }


    /**
     * Stores the status before publishing it, so later getPresenceStatus and sendPresence calls
     * see the new value whatever the publish call does.
     */
    public void setPresenceStatus(int status) {
        Preferences.getInstance().putInt("LIVE_CHAT_USER_PRESENCE_STATUS", status);
        publishPresence(status);
    }

    public void publishPresence(int status) {
        ServerSync.getInstance().updatePresence(UserManager.getInstance().getSelfUserName(), true, status);
    }

    /**
     * Falls back to 3 when no status has been stored.
     */
    public int getPresenceStatus() {
        return Preferences.getInstance().getInt("LIVE_CHAT_USER_PRESENCE_STATUS", 3);
    }

    /**
     * Skipped when no chat is current, because the typing state is sent against a specific chat.
     */
    public void setTyping(String fromUser, boolean isTyping) {
        if (currentChat != null) {
            ServerSync.getInstance().setTyping(currentChat, fromUser, isTyping);
        }
    }

    public void stopListening() {
        ServerSync.getInstance().stopListening();
    }

    /**
     * Stops listening for chat updates before dropping the current chat; getInstance returns this
     * same object.
     */
    public void closeChat() {
        getInstance().stopChatListening();
        getInstance().clearCurrentChat();
    }

    /**
     * Passes currentChat as it is, including null when no chat is set.
     */
    public void refreshChat() {
        ServerSync.getInstance().syncChat(currentChat);
    }

    public void stopChatListening() {
        ServerSync.getInstance().stopChatListening();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an activity. The
     * lesson id travels as the bot file name extra, while arriving_from is used only for tracking
     * and is not passed to the screen.
     */
    public void openConversationScreen(Context context, String title, String lessonId, String arriving_from) {
        Intent intent = new Intent(context, ScrLiveChatConversation.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_BOT_FILE_NAME", lessonId);
        context.startActivity(intent);

        //Event Tracker
        HashMap<String, Object> params = new HashMap<>();
        // The topic and arrival source are always tracked; user details are added only when a self
        // user exists, and each one only when it is non-empty.
        params.put("Topic", title);
        UtterUser user = UserManager.getInstance().getSelfUser();
        if (user != null) {
            String full_name = user.getFullName();
            if (StringUtils.isNotEmpty(full_name)) {
                params.put("User Full Name", full_name);
            }

            String display_name = UserManager.getInstance().getSelfDisplayName();
            if (StringUtils.isNotEmpty(display_name)) {
                params.put("User Display Name", display_name);
            }

            String contact_no = user.getContactNo();
            if (StringUtils.isNotEmpty(contact_no)) {
                params.put("Phone number", contact_no);
            }

            // Only the first catalogue is reported, as its id and name joined by " - ".
            ArrayList<Catalogue> catalogues = CatalogueManager.getInstance().getCatalogues();
            if(!catalogues.isEmpty()) {
                Catalogue catalogue = catalogues.get(0);
                params.put("Catalogue info", catalogue.getCatalogueId() + " - " + catalogue.getCatalogueName());
            }

            if (LoginController.getInstance().hasFacebookId()) {
                String facebook_id = LoginController.getInstance().getFacebookId();
                params.put("Facebook id", facebook_id);
            }

            // Recorded for every loaded self user as either paid_subscription or
            // free_subscription.
            params.put("Subscription Type", PlanRepository.getInstance().isPaidSubscription() ? "paid_subscription" : "free_subscription");
        }
        params.put("Arriving from", arriving_from);
        EventTracker.getInstance().trackEvent(EventTracker.EVENT_LIVE_CHAT_OPENED, params);

    }

    /**
     * Stamps the sender's user name and display name onto the message before posting, and returns
     * the id ServerSync gives it, which sendMediaConversation uses to key the upload. A self user
     * must exist, since its display name is read directly.
     */
    public String postConversation(LiveChatConversation conversation) {
        conversation.setFromUser(UserManager.getInstance().getSelfUserName());

        String name = UserManager.getInstance().getSelfUser().getDisplayName();
        conversation.setFromUserName(name);

        return ServerSync.getInstance().postConversation(conversation, currentChat);
    }

    /**
     * The message is posted with the name from StoragePaths.getFileName in place of the local
     * path, while the full local path is kept as the upload source; the upload target is the
     * FileUploader base URL followed by that name.
     */
    public void sendMediaConversation(LiveChatConversation conversation) {
        final String filePath = conversation.getMediaPath();
        final String fileName = StoragePaths.getFileName(filePath, true);
        conversation.setMediaPath(fileName);
        final String messageId = postConversation(conversation);
        // Only types 2 to 5 start an upload, keyed by the posted message id; any other type is
        // posted without a transfer.
        switch (conversation.getType()) {
            // media message types
            case 2:
            case 3:
            case 4:
            case 5:
                final String resource = FileUploader.getInstance().getBaseUrl() + conversation.getMediaPath();
                startUpload(messageId, filePath, resource);
                break;
        }
    }

    /**
     * Requires a current chat, since its id is read directly.
     */
    public com.google.firebase.database.DatabaseReference getChatReference() {
        return ServerSync.getInstance().getChatReference(currentChat.getId());
    }

    /**
     * The response is not returned here: RequestSender is given request code 9187, and eventNotify
     * handles the reply tagged with that code. The API key and version headers are added only when
     * the live server configuration has a non-empty key; otherwise only the content type header is
     * sent.
     */
    public void createLiveChat(LiveChatConversation conversation, boolean isPaid, String source, ArrayList<String> tutorAges, String topic, String lessonId) {
        conversation.setFromUser(UserManager.getInstance().getSelfUserName());
        NewLiveChatRequest request = new NewLiveChatRequest(UserManager.getInstance().getSelfUserName(),
                conversation, isPaid, source, tutorAges, topic, lessonId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        LiveChatServerConfigurations configurations = AppConfigurationController.getInstance().getLiveChatServerConfiguration();
        if (configurations != null) {
            LiveChatServerConfiguration currentConfig = configurations.getLive();
            if (currentConfig != null) {
                String api_key = currentConfig.getxApiKey();
                if (StringUtils.isNotEmpty(api_key)) {
                    headers.put("x-api-key", api_key);
                    headers.put("x-api-version", "2");
                }
            }
        }
        String params = JsonUtils.toJson(request);
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_CREATE_LIVE_CHAT.getUrl(), params, headers, 9187, true);
    }

    /**
     * Dispatches bus events by code. It returns 2 for the codes it handles, and 3 for the chat
     * fetch error code and for any code not listed.
     */
    @Override
    public int eventNotify(int eventCode, Object data) {
        switch (eventCode) {
            case 237:
                Preferences.getInstance().putBoolean("IS_FIREBASE_CHAT_REGISTERED", true);
                return 2;
            case 239:
                // Logs a fallback message when the event carries no data; non-null data is cast to
                // String.
                String error = (String) (data != null ? data : "Chat fetch error");
                Logger.log(3, LOG_TAG, error);
                return 3;
            // The reply to the request that createLiveChat sent with this same code.
            case 9187:
                ApiResponse apiResponse = (ApiResponse) data;
                switch (apiResponse.getStatus()) {
                    case 0:
                        switch (apiResponse.getResponseCode()) {
                            case 200:
                                // On HTTP 200 the body is parsed into the new current chat, which
                                // is marked as not open, and its conversations are synced 1500 ms
                                // later through MainThreadHandler.
                                LiveChat chat = JsonUtils.fromJson(apiResponse.getBody().toString(), LiveChat.class);
                                getInstance().setCurrentChat(chat);
                                getInstance().setChatOpen(false);

                                //Sync conversations
                                MainThreadHandler handler = new MainThreadHandler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ServerSync.getInstance().syncConversations();
                                    }
                                }, 1500);

                                Analytics.track(8, 253, null);

                                return 2;

                            // A 423 reply carries an error message in its body, which is parsed
                            // and sent with its own analytics event; any other code, or a non-zero
                            // status, records the generic failure event.
                            case 423:
                                String error_message = JsonUtils.fromJson(apiResponse.getBody().toString(), Response.class).getErrorMessage();
                                Analytics.track(8, 255, error_message);
                                return 2;
                            default:
                                Analytics.track(8, 254, null);
                                return 2;
                        }
                    default:
                        Analytics.track(8, 254, null);
                        return 2;
                }
        }
        return 3;

    }

    /**
     * Counts tutors whose flag is true; one or more gives the typing message, while a null or
     * empty map or all-false entries give the default expert label. For example, flags {a: false,
     * b: true} give a count of 1 and the typing text.
     */
    public String getTypingText(Context context, LiveChat chat) {
        String typingText;
        HashMap<String, Boolean> typing = chat.getTypingTutors();
        if (typing != null && !typing.isEmpty()) {
            int typingTutorCount = 0;
            for (String key : typing.keySet()) {
                boolean isTyping = typing.get(key);
                if (isTyping) {
                    ++typingTutorCount;
                }
            }
            if (typingTutorCount > 0) {
                typingText = context.getString(R.string.msg_tutor_typing);
            } else {
                typingText = context.getString(R.string.utter_expert);
            }
        } else {
            typingText = context.getString(R.string.utter_expert);
        }
        return typingText;
    }

    public LiveChat getCurrentChat() {
        return currentChat;
    }

    public void setCurrentChat(LiveChat currentChat) {
        this.currentChat = currentChat;
    }

    public void setChatOpen(boolean chatOpen) {
        isChatOpen = chatOpen;
    }

    public void clearCurrentChat() {
        currentChat = null;
    }

    /**
     * Both strings are sanitized and normalized before they are split on spaces. Each word of the
     * second string that also occurs anywhere in the first is returned in second-string order,
     * once per occurrence: if normalizing leaves them unchanged, "a b" and "b b c" give [b, b],
     * and an empty string on either side gives an empty list.
     */
    public ArrayList<String> findCommonWords(String string1, String string2) {
        ArrayList<String> commonWords = new ArrayList<>();
        ArrayList<String> detectedWords = new ArrayList<>();//This will contain the common words

        // Using the class StringTokenizer
        string1 = StringUtils.normalize(StringUtils.sanitize(string1));
        string2 = StringUtils.normalize(StringUtils.sanitize(string2));

        StringTokenizer st1 = new StringTokenizer(string1, " ");
        while (st1.hasMoreTokens()) {
            commonWords.add(st1.nextToken());
        }

        StringTokenizer st2 = new StringTokenizer(string2, " ");
        while (st2.hasMoreTokens()) {
            String word = st2.nextToken();

            // Check if the words from the second string is contained
            // in the commonWords collection.
            if (commonWords.contains(word)) {
                // add the detected common word
                detectedWords.add(word);
            }
        }

        return detectedWords;
    }

    /**
     * Refuses to start a second transfer for a message that already has an entry in the shared
     * transfer map, which holds uploads and downloads alike. A started upload returns an id other
     * than -1, and that id is stored with the message id so the listener can map its callbacks
     * back to the message.
     */
    public void startUpload(String messageId, String mediaPath, String resource) {
        final HashMap<Integer, TransferInfo> uploadMap = FileUploader.getInstance().getTransfers();
        for (Integer key : uploadMap.keySet()) {
            TransferInfo data = uploadMap.get(key);
            if (data.getMessageId().equals(messageId)) {
                Logger.log(3, LOG_TAG, "Upload already in progress");
                return;//File upload in progress
            }
        }
        int transferId = FileUploader.getInstance().upload(mediaPath, resource, uploadListener, null);

        if (transferId != -1) {
            FileUploader.getInstance().getTransfers().put(transferId, new TransferInfo(messageId));
        }
    }

    /**
     * Uses the same duplicate check as startUpload against the same shared map; the stored entry
     * also keeps the local file name.
     */
    public void startDownload(String messageId, String resource, String fileName) {
        final HashMap<Integer, TransferInfo> downloadMap = FileUploader.getInstance().getTransfers();
        for (Integer key : downloadMap.keySet()) {
            TransferInfo data = downloadMap.get(key);
            if (data.getMessageId().equals(messageId)) {
                Logger.log(3, LOG_TAG, "Download already in progress");
                return;//File download in progress
            }
        }
        int transferId = FileUploader.getInstance().download(resource, fileName, downloadListener);
        if (transferId != -1) {
            downloadMap.put(transferId, new TransferInfo(messageId, fileName));
        }
    }

    /**
     * With no network, only an analytics event is recorded. Otherwise the local path is built from
     * the message direction, its media type and the stored remote name. An existing local file
     * with status 1 is uploaded again, a missing file with status 3 is downloaded, and every other
     * combination does nothing; 1 and 3 are the values written on upload failure and upload
     * completion.
     */
    public void handleMediaTap(LiveChatConversation chat) {
        final String mediaId = chat.getId();
        if (!NetworkUtils.isNetworkConnected()) {
            Analytics.track(8, 68, null);
        } else {
            final String mediaPath = chat.getMediaPath();//Amazons s3 file name
            final StoragePaths.Direction direction = (chat.isMine())
                    ? StoragePaths.Direction.SENT : StoragePaths.Direction.RECEIVED;
            final String fileName = StoragePaths.getFilePath(direction,
                    getInstance().getMediaType(chat.getType()), mediaPath);
            final File uploadFile = new File(fileName);
            final boolean isFileExists = uploadFile.exists();
            if (isFileExists) {
                if (chat.getMediaStatus() == 1) {
                    //Upload to S3
                    final String name = StoragePaths.getRemoteName(chat.getMediaPath());
                    final String resource = FileUploader.getInstance().getBaseUrl() + name;
                    startUpload(mediaId, fileName, resource);
                }
            } else if (chat.getMediaStatus() == 3) {
                //Download from S3
                final String resource = FileUploader.getInstance().getBaseUrl() + mediaPath;
                startDownload(mediaId, resource, fileName);
            }
        }
    }

    /**
     * Only the upload listener passes true, so progress on a download writes no server status and
     * records no analytics.
     */
    private void onUploadInProgress(boolean isUploadListener, String messageId) {
        if (isUploadListener) {
            ServerSync.getInstance().updateMediaStatus(currentChat.getId(), messageId, 2, null);
            Analytics.track(8, 26, messageId);
        }
    }

    /**
     * Writes status 3 with the uploaded file's name, the status handleMediaTap checks before it
     * downloads a missing file.
     */
    private void onUploadCompleted(String messageId, String resourceName) {
        ServerSync.getInstance().updateMediaStatus(currentChat.getId(), messageId, 3, resourceName);
        Analytics.track(8, 26, messageId);
    }

    private void onDownloadCompleted(String messageId) {
        Analytics.track(8, 26, messageId);
    }

    /**
     * Resets the message to status 1 only for uploads, which lets handleMediaTap retry the upload;
     * downloads only record analytics.
     */
    private void onUploadFailed(boolean isUploadListener, String messageId) {
        if (isUploadListener) {
            ServerSync.getInstance().updateMediaStatus(currentChat.getId(), messageId, 1, null);
        }
        Analytics.track(8, 26, messageId);
    }


    /**
     * Handles callbacks for uploads started by startUpload, finding each transfer's message
     * through the shared transfer map; callbacks for ids with no entry are ignored.
     */
    class MediaUploadListener implements TransferListener {

        @Override
        public void onStateChanged(final int id, final TransferState transferState) {
            final FileUploader uploader = FileUploader.getInstance();
            switch (transferState) {
                case IN_PROGRESS:
                    final TransferInfo data = uploader.getTransfers().get(id);
                    if (data != null) {
                        final String messageId = data.getMessageId();
                        Logger.log(3, LOG_TAG, "S3MediaUploadListener:onStateChanged : " + transferState.toString() + " messageId " + messageId);
                        onUploadInProgress(true, messageId);
                    }
                    break;
                case FAILED:
                case CANCELED:
                    final TransferInfo failed = uploader.getTransfers().get(id);
                    if (failed != null) {
                        final String messageId = failed.getMessageId();
                        Logger.log(3, LOG_TAG, "S3MediaUploadListener:onStateChanged : " + transferState.toString() + " messageId " + messageId);
                        onUploadFailed(true, messageId);
                        uploader.getTransfers().remove(id);
                    }
                    break;
                case COMPLETED:
                    final TransferInfo uploaded = uploader.getTransfers().get(id);
                    if (uploaded != null) {
                        final String messageId = uploaded.getMessageId();
                        // The resource name sent to the server is the file name of the transfer's
                        // local path, read from its TransferObserver.
                        final String localPath = TransferHelper.getTransferObserver(id).getAbsoluteFilePath();
                        final String resourceName = new File(localPath).getName();
                        Logger.log(3, LOG_TAG, "S3MediaUploadListener:onStateChanged : " + transferState.toString() + " mmessageId " + messageId + "resource " + resourceName);
                        onUploadCompleted(messageId, resourceName);
                        // The map entry is removed after 2000 ms rather than at once, so during
                        // that window startUpload still treats the message as in progress and
                        // later callbacks for this id still find it. The no-argument Handler needs
                        // a Looper on the thread that runs this callback.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                uploader.getTransfers().remove(id);
                            }
                        }, 2000);
                    }
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        /**
         * Marks the message as failed so it can be retried; the map entry is not removed here.
         */
        @Override
        public void onError(int id, Exception ex) {
            final TransferInfo data = FileUploader.getInstance().getTransfers().get(id);
            if (data != null) {
                final String messageId = data.getMessageId();
                Logger.log(3, LOG_TAG, "S3MediaUploadListener:onError messageId " + messageId);
                onUploadFailed(true, messageId);
            }
        }
    }

    /**
     * Follows the upload listener for transfers started by startDownload but passes false, so no
     * server status is written. Entries are removed at once on completion, failure or
     * cancellation.
     */
    class MediaDownloadListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState state) {
            String messageId = "";
            final FileUploader uploader = FileUploader.getInstance();
            switch (state) {
                case IN_PROGRESS:
                    final TransferInfo data = uploader.getTransfers().get(id);
                    if (data != null) {
                        messageId = data.getMessageId();
                        Logger.log(3, LOG_TAG, "S3MediaDownloadListener:onStateChanged : " + state.toString() + " messageId " + messageId);
                        onUploadInProgress(false, messageId);
                    }
                    break;
                case FAILED:
                case CANCELED:
                    final TransferInfo failed = uploader.getTransfers().get(id);
                    if (failed != null) {
                        messageId = failed.getMessageId();
                        Logger.log(3, LOG_TAG, "S3MediaDownloadListener:onStateChanged : " + state.toString() + " messageId " + messageId);
                        onUploadFailed(false, messageId);
                        uploader.getTransfers().remove(id);
                    }
                    break;
                case COMPLETED:
                    final TransferInfo downloaded = uploader.getTransfers().get(id);
                    if (downloaded != null) {
                        messageId = downloaded.getMessageId();
                        Logger.log(3, LOG_TAG, "S3MediaDownloadListener:onStateChanged : " + state.toString() + " messageId " + messageId);
                        onDownloadCompleted(messageId);
                        uploader.getTransfers().remove(id);
                    }
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onError(int id, Exception ex) {
            final TransferInfo data = FileUploader.getInstance().getTransfers().get(id);
            if (data != null) {
                final String messageId = data.getMessageId();
                // The observer is looked up only to log the local path of the failed transfer.
                final TransferObserver observer = TransferHelper.getTransferObserver(id);
                final String resource = observer.getAbsoluteFilePath();
                Logger.log(3, LOG_TAG, "S3MediaDownloadListener:onError media id " + messageId + "resource " + resource);
                onUploadFailed(false, messageId);
            }
        }
    }

    /**
     * Picks the pattern from the timestamp's age in milliseconds: an age below 1 (the current
     * moment or a future time) shows the full date and time, up to 86400000 (24 hours) shows only
     * the time, and anything older shows only the date. For example, a timestamp 2 hours old uses
     * h:mm aa, and one 30 hours old uses MMM dd, yyyy.
     */
    public String formatTimestamp(long timestamp) {
        long diff = (System.currentTimeMillis() - timestamp);
        if (diff < 1) {
            return DateUtils.format("MMM dd, yyyy h:mm aa", timestamp);
        } else if (diff <= 86400000L) {
            return DateUtils.format("h:mm aa", timestamp);
        } else {
            return DateUtils.format("MMM dd, yyyy", timestamp);
        }
    }

    /**
     * Maps types 2, 3 and 4 to audio, image and video; type 5, which sendMediaConversation also
     * uploads, and every other value fall back to image.
     */
    public StoragePaths.MediaType getMediaType(int type) {
        switch (type) {
            case 2:
                return StoragePaths.MediaType.AUDIO;
            case 3:
                return StoragePaths.MediaType.IMAGE;
            case 4:
                return StoragePaths.MediaType.VIDEO;
            default:
                return StoragePaths.MediaType.IMAGE;
        }
    }

    /**
     * True when the cached active flag is 1; otherwise the answer comes from LanguageSettings.
     */
    public boolean isLiveChatEnabled() {
        if (isLiveChatActive()) {
            return true;
        } else {
            return LanguageSettings.getInstance().isLiveChatAvailable();
        }
    }

    /**
     * Returns true when live chat is active. When it is not active but LanguageSettings reports it
     * available, it returns false, and only when neither holds does it return whether
     * HelpShiftHelper reports support as available.
     */
    public boolean canUseLiveChat() {
        if (isLiveChatActive()) {
            return true;
        } else if (isLiveChatEnabled()) {
            return false;
        } else {
            return HelpShiftHelper.getInstance().isSupportAvailable();
        }
    }

    /**
     * Reads preferences only on the first call and caches the value, with 0 (inactive) as the
     * default; later changes must go through setLiveChatActive to keep the cache and the stored
     * value in step.
     */
    public boolean isLiveChatActive() {
        if (liveChatStatus == -1) {
            liveChatStatus = Preferences.getInstance().getInt("IS_LIVE_CHAT_ACTIVE", 0);
        }
        return liveChatStatus == 1;
    }

    /**
     * Updates the cache and the stored value together, and turning it off also disconnects
     * ServerSync. The analytics event is recorded on every call, whichever way the flag is set.
     */
    public void setLiveChatActive(boolean liveChatActive) {
        liveChatStatus = liveChatActive ? 1 : 0;
        Preferences.getInstance().putInt("IS_LIVE_CHAT_ACTIVE", liveChatStatus);
        if (!liveChatActive) {
            ServerSync.getInstance().disconnect();
        }
        Analytics.track(8, 215, null);
    }
}

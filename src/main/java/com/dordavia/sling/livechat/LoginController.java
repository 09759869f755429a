/*
 * Drives the app's login and sign-up state: the country list and the selected country, the OTP and
 * direct login requests, storing what a login reply returns, finishing sign-in, signing out,
 * install-referrer attribution, profile edits and a one-minute retry loop for the profile picture
 * upload. Requests leave through RequestSender, each tagged with a numeric id, and their replies
 * come back into eventNotify through the EventBus registration made when the single instance is
 * built. Each reply handler parses the ApiResponse, writes Preferences or UserManager, and reports
 * the outcome through Analytics.track. Much of the state lives in Preferences keys shared between
 * methods, and the countries list, its ISO index map and selectedCountryIndex are kept in step by
 * loadCountries. completeSignIn reads the chat user name that applyLoginResponse stores from a
 * login reply, so it only makes sense after that reply has been applied.
 */
package com.dordavia.sling.livechat;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.dordavia.sling.SessionCleaner;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.UserAnalytics;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.CountryDao;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.network.ApiEnvelope;
import com.dordavia.sling.network.ApiResponse;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.network.FileUploader;
import com.dordavia.sling.network.RequestSender;
import com.dordavia.sling.network.ServerSync;
import com.dordavia.sling.util.AvailabilityStatus;
import com.dordavia.sling.util.DateUtils;
import com.dordavia.sling.util.DeviceInfo;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.MainThreadHandler;
import com.dordavia.sling.util.NotificationScheduler;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.SessionEndReason;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.AppLoginConflict;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.DeviceTutorGroupResponse;
import com.dordavia.sling.model.EditProfileDetails;
import com.dordavia.sling.model.InstallReferrerInfo;
import com.dordavia.sling.model.LoginDirectRequest;
import com.dordavia.sling.model.LoginDirectResponse;
import com.dordavia.sling.model.LoginOTPRequest;
import com.dordavia.sling.model.LoginOTPResponse;
import com.dordavia.sling.model.LoginResponse;
import com.dordavia.sling.model.OTPRequest;
import com.dordavia.sling.model.ServerConfiguration;
import com.dordavia.sling.model.SignUpConflict;
import com.dordavia.sling.model.SlingCountryConfiguration;
import com.dordavia.sling.model.SupportedCountries;
import com.dordavia.sling.model.TranslationConfigurationResponse;
import com.dordavia.sling.model.UpdateUserProfilePic;
import com.dordavia.sling.model.UserInvitesCount;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.VerifiedPartnerData;
import com.dordavia.sling.model.translate.Language;
import com.dordavia.sling.ui.Analytics;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.razorpay.Checkout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginController implements EventListener {

    private static final String TAG = "LoginController";

    /**
     * Created eagerly when the class loads. Its constructor reads Preferences, CountryDao and
     * UserManager, so those have to be usable the first time LoginController is touched.
     */
    private static final LoginController instance = new LoginController();
    /**
     * Besides naming a key, this value is the sign-up method that applyLoginResponse reports to
     * analytics for OTP logins, because LoginOTPResponse carries no method of its own.
     */
    public static String otpPhoneNumberKey = "otp_phone_number";
    public static String facebookLoginType = "facebook_login";
    public static String googleLoginType = "google_login";
    public static String telcoRobi = "telco_robi";


    /**
     * Holds the loaded countries in CountryDao's order. loadCountries replaces it together with
     * countryIndexByIso, so positions in the map always refer to this exact list.
     */
    private ArrayList<Country> countries;
    /**
     * Maps an ISO code to that country's position in countries. If two countries share a code, the
     * later position wins because the build loop overwrites entries.
     */
    private HashMap<String, Integer> countryIndexByIso;// Integer is index of the country in 'countries' ArrayList
    /**
     * A position in countries, not an ISO code. loadCountries recomputes it on every rebuild, so
     * it stays valid when the server sends a different list (reply 9156).
     */
    private int selectedCountryIndex;
    /**
     * Set to true only by the 9169 reply, when the OTP request's envelope code is 200. Apart from
     * setOtpVerified, nothing in this class sets it back to false, not even signOut.
     */
    private boolean otpVerified = false;
    /**
     * Stays -1 until a login reply succeeds. The 9170 OTP login sets it to 0 and the 9171 direct
     * login sets it to 1.
     */
    private int loginType = -1;

    /**
     * The retry methods and the upload listener share this one handler. removeCallbacks only finds
     * a runnable posted through the same handler, so a pending retry can be cancelled or replaced.
     */
    private MainThreadHandler mainHandler = new MainThreadHandler();

    /**
     * Static and holds only one pending edit. editProfile overwrites it, and the 9127 success
     * reply applies it to the self user and clears it. If two edits are sent before a reply
     * arrives, the first success reply applies the later details.
     */
    private static EditProfileDetails pendingProfileDetails;
    /**
     * Runs one minute after scheduleProfilePicRetry. Once PROFILE_PICTURE_UPLOADED is true it does
     * nothing and does not repost itself, which ends the loop. Otherwise it uploads again, and the
     * listener reschedules it on failure or cancellation.
     */
    private Runnable profilePictureRetryTask = new Runnable() {
        @Override
        public void run() {
            boolean uploaded = Preferences.getInstance().getBoolean("PROFILE_PICTURE_UPLOADED", false);
            if (!uploaded) {
                Logger.log(4, TAG, "Retrying Profile Picture Upload ");
                // The picture file is named after the chat user name. While that name is not
                // stored yet, the task only reposts itself, so it keeps checking once a minute
                // until a login stores CHAT_SERVER_USER_NAME.
                String uploadedFile = Preferences.getInstance().getString("CHAT_SERVER_USER_NAME", null);
                if (uploadedFile != null) {
                    // For the stored name u42, the local file is the profile picture directory
                    // plus separator plus u42, and the remote key is the uploader's profile folder
                    // followed directly by u42.
                    FileUploader.getInstance().upload(StoragePaths.getProfilePictureDirectory() + File.separator + uploadedFile, FileUploader.getInstance().getProfilePictureFolder() + uploadedFile, new ProfilePictureUploadListener(), null);
                } else {
                    scheduleProfilePicRetry();
                }
            }
        }
    };

    /**
     * Runs once while the static instance is built. Countries are loaded before the EventBus
     * registration, so the list exists before any reply can reach eventNotify.
     */
    private LoginController() {
        loadCountries();
        setupEventListener();
    }

    public static LoginController getInstance() {
        return instance;
    }

    /**
     * Called at app start (ScrSplash): loads the countries, which every screen reads, then lets the
     * splash go on (event 212).
     */
    public void initialize() {
        // Rebuilds the list only when it or its map is empty. Normally the constructor has already
        // built them, so this is cheap.
        ensureCountriesLoaded();
        // Posted, so that the splash, which calls this from onCreate, has registered for 212.
        new MainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                Analytics.track(8, 212, null);
            }
        });
    }

    /**
     * Called by ScrSplash before it leaves for the walkthrough: asks for the supported countries
     * (reply under 9156) and the country's configuration when none is loaded, and schedules the
     * day's engagement push.
     */
    public void prepareLaunch() {
        // The body is an empty JSON object. The 9156 reply caches the list in
        // SUPPORTED_COUNTRIES_LIST and rebuilds the countries, so the new list takes effect
        // without a restart.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_GET_SUPPORTED_COUNTRIES.getUrl(), "{}", headers, 9156, false, true);
        // Refreshes only when no server configuration is held. Until one arrives,
        // isFacebookLoginEnabled and isGoogleLoginEnabled both return false.
        if (ConfigManager.getInstance().getServerConfiguration() == null) {
            ConfigManager.getInstance().refreshConfiguration();
        }
        // Does nothing for a device with no stored sign-up date, so a new install schedules no
        // push here.
        scheduleDailyEngagement();
    }

    private void setupEventListener() {
        // Replies to every request this class sends reach eventNotify through this registration on
        // channel 3. The constructor is its only caller, so it registers once.
        EventBus.getInstance().getChannel(3).register(this, 1000);
    }

    /**
     * Undoes only four escape sequences, and every other %-escape is left as it is. Empty input is
     * returned unchanged. The patterns contain no regex metacharacters, so replaceAll matches them
     * literally.
     */
    public String decodeReferrerValue(String referrerParams) {
        if (StringUtils.isNotEmpty(referrerParams)) {
            // Example: a%3D1%26b%3Dx%2520y becomes a=1&b=x y. The %2520 replacement is independent
            // of %20, since "%20" never occurs inside "%2520".
            referrerParams = referrerParams.replaceAll("%26", "&");
            referrerParams = referrerParams.replaceAll("%3D", "=");
            referrerParams = referrerParams.replaceAll("%20", " ");
            referrerParams = referrerParams.replaceAll("%2520", " ");
        }
        return referrerParams;
    }

    /**
     * Builds campaign, source and medium from whichever payload applies. A Branch payload that
     * reports a click takes precedence. Otherwise the Google Play payload is checked in order as
     * UAC, then utm_source plus utm_campaign, then a YouTube inline pattern, and finally the raw
     * utm fields.
     */
    public InstallReferrerInfo buildReferrerInfo() {
        InstallReferrerInfo referrerInfo = new InstallReferrerInfo();
        boolean isBranchLink = false;

        String utmCampaign = null;
        String utmMedium = null;
        String utmSource = null;
        String utmFeature = null;

        // A missing key reads as empty, which skips the Branch parse and leaves isBranchLink false
        // so the Google Play path is used.
        String branchReferringParams = Preferences.getInstance().getString("BRANCH_REFERRAL_PAYLOAD", "");
        if (StringUtils.isNotEmpty(branchReferringParams)) {
            try {
                JSONObject branchObj = new JSONObject(branchReferringParams);
                // The flag is set only when the key exists and holds true. A payload from a link
                // that was not clicked is treated like no Branch payload.
                if (branchObj.has("+clicked_branch_link") &&
                        branchObj.getBoolean("+clicked_branch_link")) {
                    isBranchLink = true;
                }

                // utmSource temporarily holds the Branch ~campaign value here. The code below uses
                // it as the campaign fallback, not as the source.
                if (isBranchLink) {
                    if (branchObj.has("utter_group_id")) {
                        utmCampaign = branchObj.getString("utter_group_id");
                    }

                    if (branchObj.has("~channel")) {
                        utmMedium = branchObj.getString("~channel");
                    }

                    if (branchObj.has("~campaign")) {
                        utmSource = branchObj.getString("~campaign");
                    }

                    if (branchObj.has("~feature")) {
                        utmFeature = branchObj.getString("~feature");
                    }
                }
            } catch (Exception e) {
                // A parse error is logged and swallowed. Any fields read before the error keep
                // their values, and isBranchLink decides which path follows.
                Logger.log(6, TAG, "error in fetching branchReferringParams : " + e.getMessage());
            }
        }

        if (isBranchLink) {
            // 1. utm_campaign - group id if present, else the Branch campaign
            if (StringUtils.isNotEmpty(utmCampaign)) {
                referrerInfo.setUtmCampaign(utmCampaign);
            } else {
                // Example: no utter_group_id but ~campaign is spring gives a campaign of spring.
                // When both are missing, the campaign is set to null.
                referrerInfo.setUtmCampaign(utmSource);
            }

            // 2. utm_source - Facebook Ads [ when _feature : paid advertising ], else Branch
            if (StringUtils.isNotEmpty(utmFeature) && utmFeature.equals("paid advertising")) {
                referrerInfo.setUtmSource("Facebook Ads");
            } else {
                referrerInfo.setUtmSource("Branch");
            }

            // 3. utm_medium - Use this for type of shared message _channel
            referrerInfo.setUtmMedium(utmMedium);
        } else {
            // FOR GP and META links
            String gpReferringParams = decodeReferrerValue(Preferences.getInstance().getString("GOOGLE_PLAY_REFERRAL_PAYLOAD", ""));
            // Example: utm_source=ig&utm_campaign=c1 splits into two key=value parts, and each key
            // below is looked up among them.
            String[] paramsArray = InstallReferrerInfo.getPartsFromGPReferrerResponse(gpReferringParams, "&");

            String campaignId = InstallReferrerInfo.getValueDataFromGPReferrerResponse("campaignid", paramsArray);
            String adsPayload = InstallReferrerInfo.getValueDataFromGPReferrerResponse("adsplayload", paramsArray);
            String conversionId = InstallReferrerInfo.getValueDataFromGPReferrerResponse("conv", paramsArray);
            String campaignType = InstallReferrerInfo.getValueDataFromGPReferrerResponse("campaigntype", paramsArray);
            String campaignNetwork = InstallReferrerInfo.getValueDataFromGPReferrerResponse("network", paramsArray);
            utmSource = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_source", paramsArray);
            utmMedium = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_medium", paramsArray);
            utmCampaign = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_campaign", paramsArray);
            utmFeature = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_feature", paramsArray);

            // Either pair is enough. A payload with campaigntype and network but no utm fields is
            // still attributed to Google Ads / UAC. The campaign is null when campaignid is
            // absent.
            if ((StringUtils.isNotEmpty(adsPayload) && StringUtils.isNotEmpty(conversionId)) ||
                    (StringUtils.isNotEmpty(campaignType) && StringUtils.isNotEmpty(campaignNetwork))) {
                // [GP] UAC
                // 1. utm_campaign - value of campaignid=[..] field
                // 2. utm_source - Google Ads
                // 3. utm_medium - UAC
                referrerInfo.setUtmCampaign(StringUtils.isNotEmpty(campaignId) ? campaignId : null);
                referrerInfo.setUtmSource("Google Ads");
                referrerInfo.setUtmMedium("UAC");
            } else if (StringUtils.isNotEmpty(utmSource) && StringUtils.isNotEmpty(utmCampaign)) {
                // META ADS
                // 1. utm_campaign - value of utm_campaign=[..] field
                // 2. utm_source - Facebook Ads [ when utm_medium or _feature : paid advertising ], Branch [ when marketing ]
                // 3. utm_medium - the original utm_source in those two cases
                referrerInfo.setUtmCampaign(utmCampaign);

                // Paid advertising is checked before marketing, so a payload matching both is
                // attributed to Facebook Ads. If neither matches, source and medium pass through
                // unchanged.
                boolean isPaidAdsFB = (StringUtils.isNotEmpty(utmFeature) && utmFeature.equals("paid advertising")) ||
                        (StringUtils.isNotEmpty(utmMedium) && utmMedium.equals("paid advertising"));
                boolean isMarketingBranch = (StringUtils.isNotEmpty(utmFeature) && utmFeature.equals("marketing")) ||
                        (StringUtils.isNotEmpty(utmMedium) && utmMedium.equals("marketing"));

                // Example: utm_source=ig, utm_medium=paid advertising, utm_campaign=c1 gives
                // campaign c1, source Facebook Ads and medium ig.
                if (isPaidAdsFB) {
                    utmMedium = utmSource;
                    utmSource = "Facebook Ads";
                } else if (isMarketingBranch) {
                    utmMedium = utmSource;
                    utmSource = "Branch";
                }
                referrerInfo.setUtmSource(utmSource);
                referrerInfo.setUtmMedium(utmMedium);
            } else {
                // Organic and others
                paramsArray = InstallReferrerInfo.getPartsFromGPReferrerResponse(gpReferringParams, "\\|");
                // The payload is split again on a pipe. More than two parts are required, the
                // first must contain pcampaignid=inline and the second youtubeads. Anything else
                // falls to the plain utm mapping.
                if (paramsArray.length > 2 &&
                        paramsArray[0].contains("pcampaignid=inline") &&
                        paramsArray[1].contains("youtubeads")) {
                    // YouTube ads
                    // 1. utm_campaign - empty
                    // 2. utm_source - Google Ads
                    // 3. utm_medium - youtubeads
                    referrerInfo.setUtmCampaign(null);
                    referrerInfo.setUtmSource("Google Ads");
                    referrerInfo.setUtmMedium("youtubeads");
                } else {
                    // 1. utm_campaign - value of utm_campaign=[..] field
                    // 2. utm_source - value of utm_source=[..] field
                    // 3. utm_medium - value of utm_medium=[..] field
                    referrerInfo.setUtmCampaign(StringUtils.isNotEmpty(utmCampaign) ? utmCampaign : null);
                    // Empty values become null, so an empty Google Play payload yields a referrer
                    // object with all three fields null.
                    referrerInfo.setUtmSource(StringUtils.isNotEmpty(utmSource) ? utmSource : null);
                    referrerInfo.setUtmMedium(StringUtils.isNotEmpty(utmMedium) ? utmMedium : null);
                }
            }
        }
        return referrerInfo;
    }

    /**
     * Schedules one engagement push for users in their first four days after sign-up, at 19:00.
     * The message, image and analytics tag are picked by the day count.
     */
    public void scheduleDailyEngagement() {
        long lastSignUptTs = Preferences.getInstance().getLong("LOGGED_USER_SIGNUP_DATE", 0L);
        // Zero is the default when no login reply has stored a creation date. In that case nothing
        // is scheduled.
        if (lastSignUptTs == 0) {
            return;
        }

        // A count outside 0 to 3 schedules nothing, so users more than three days past sign-up get
        // no push from here.
        int days_passed = DateUtils.daysBetween(lastSignUptTs, System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        // Minutes and seconds are cleared so that setting the hour to 19 below lands on 19:00.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long pushTime = 0;
        if (days_passed >= 0 && days_passed <= 3) {
            // send notification that night at 7 PM if before that time
            // or at same time tomorrow, if missed
            pushTime = 0;
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Example: two days after sign-up at 15:30, the push is set for 19:00 today with the
            // day-3 message. At 20:10 it moves to 19:00 tomorrow but keeps the day-3 content,
            // because days_passed is not recomputed.
            if (hour >= 19) {
                // schedule tomorrow
                calendar.add(Calendar.DATE, 1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 19);
            pushTime = calendar.getTimeInMillis();

            int message_string = 0;
            int image_id = 0;
            int anl_res_id = 0;

            if (pushTime > 0) {
                // The pre-increment maps days_passed 0 to 3 onto cases 1 to 4. The range check
                // above guarantees one case matches, so all three resource ids are set before they
                // are used.
                switch (++days_passed) {
                    case 1:
                        message_string = R.string.msg_daily_engagement_day_1;
                        image_id = R.drawable.engagement_01;
                        anl_res_id = R.string.anl_engagement_day1;
                        break;
                    case 2:
                        message_string = R.string.msg_daily_engagement_day_2;
                        image_id = R.drawable.engagement_02;
                        anl_res_id = R.string.anl_engagement_day2;
                        break;
                    case 3:
                        message_string = R.string.msg_daily_engagement_day_3;
                        image_id = R.drawable.engagement_03;
                        anl_res_id = R.string.anl_engagement_day3;
                        break;
                    case 4:
                        message_string = R.string.msg_daily_engagement_day_4;
                        image_id = R.drawable.engagement_04;
                        anl_res_id = R.string.anl_engagement_day4;
                        break;
                }


                String message = UtterApp.appContext.getString(message_string);
                String anl_tag = UtterApp.appContext.getString(anl_res_id);
                NotificationScheduler.schedule(UtterApp.appContext, message, image_id, anl_tag, pushTime, "helpshift://slingapp.in/home");
            }
        }
    }

    /**
     * Sends no body and no user data, and the request is tagged 9164. The 9164 handler passes the
     * reply text to parseMsisdnVerification with partner 1.
     */
    public void requestRobiVerification() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_GET_ROBI_API.getUrl(), (HashMap) null, headers, 9164, true);
    }

    public boolean isOtpVerified() {
        return otpVerified;
    }

    public void setOtpVerified(boolean otpVerified) {
        this.otpVerified = otpVerified;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /**
     * completeSignIn sets this flag to true.
     */
    public boolean isUserLoggedIn() {
        return Preferences.getInstance().getBoolean("USER_LOGGED_IN", false);
    }

    /**
     * Returns an empty string when no ID is stored. saveGoogleId stores one only from a
     * direct-login reply, and signOut blanks it.
     */
    public String getGoogleId() {
        return Preferences.getInstance().getString("LOGGED_USER_GOOGLE_ID", "");
    }

    public boolean hasGoogleId() {
        return StringUtils.isNotEmpty(getGoogleId());
    }

    public String getFacebookId() {
        return Preferences.getInstance().getString("LOGGED_USER_FACEBOOK_ID", "");
    }

    public boolean hasFacebookId() {
        return StringUtils.isNotEmpty(getFacebookId());
    }

    /**
     * Stays false unless both the server configuration and its country configuration are loaded.
     * Until prepareLaunch or the IP-country reply refreshes the configuration, Facebook login
     * reads as disabled.
     */
    public boolean isFacebookLoginEnabled() {
        ServerConfiguration config = ConfigManager.getInstance().getServerConfiguration();
        boolean isFacebookEnabled = false;
        if (config != null) {
            SlingCountryConfiguration countryConfig = config.getSlingCountryConfiguration();
            if (countryConfig != null) {
                isFacebookEnabled = countryConfig.isFacebookEnabled();
            }
        }
        return isFacebookEnabled;
    }

    /**
     * Same rule as isFacebookLoginEnabled: false until both configuration levels exist.
     */
    public boolean isGoogleLoginEnabled() {
        ServerConfiguration config = ConfigManager.getInstance().getServerConfiguration();
        boolean isGoogleEnabled = false;
        if (config != null) {
            SlingCountryConfiguration countryConfig = config.getSlingCountryConfiguration();
            if (countryConfig != null) {
                isGoogleEnabled = countryConfig.isGoogleEnabled();
            }
        }
        return isGoogleEnabled;
    }

    /**
     * Wraps the value in a one-entry map under KEY_PARTNER_DATA for the partner-verification
     * event.
     */
    private void publishPartnerData(String partnerData) {
        HashMap<String, Object> extradata = new HashMap<>();
        extradata.put(EventTracker.KEY_PARTNER_DATA, partnerData);
        EventTracker.getInstance().trackEvent(EventTracker.EVENT_PARTNER_VERIFICATION, extradata);
    }

    // For Google Sign In
    public GoogleSignInClient getGoogleSignInClient(Context context) {
        // Asks for the account id, email and basic profile. signOut builds a fresh client with
        // these same options so that it signs out of the matching client.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestProfile()
                .build();
        return GoogleSignIn.getClient(context, gso);
    }
    // Add email ID fetched from the login response to user manager
    private void updateUserEmail(LoginDirectResponse response) {
        // Changes the cached user only when a self user exists and the reply carries a non-empty
        // email. Otherwise the stored email is kept.
        UtterUser loggedInUser = UserManager.getInstance().getSelfUser();
        if (loggedInUser != null) {
            String email = response.getEmail();
            if (StringUtils.isNotEmpty(email)) {
                loggedInUser.setUserEmail(email);
                UserManager.getInstance().cacheUser(loggedInUser);
            }
        }
    }
    private void saveGoogleId(String googleId) {
        // An empty or missing ID in a reply leaves the previously stored ID in place.
        if (StringUtils.isNotEmpty(googleId)) {
            Preferences.getInstance().putString("LOGGED_USER_GOOGLE_ID", googleId);
        }
    }

    private void saveFacebookId(String facebookId) {
        if (StringUtils.isNotEmpty(facebookId)) {
            Preferences.getInstance().putString("LOGGED_USER_FACEBOOK_ID", facebookId);
        }
    }


    // Starts the SMS retriever and requests an OTP for the given phone number
    public void requestOtp(Context context, String phNo) {
        // Starts the Play services SMS retriever so that an incoming OTP SMS can be picked up. The
        // listeners only log, and the OTP request below is sent without waiting for the retriever
        // to start.
        SmsRetrieverClient client = SmsRetriever.getClient(context);
        Task<Void> task = client.startSmsRetriever();
        // Add onSuccess/onFailure listeners
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.log(3, TAG, "SmsRetrieverClient : success");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logger.log(3, TAG, "SmsRetrieverClient : failure " + e.getMessage());
            }
        });
        // The phone is sent with the ISO code of the currently selected country. getCountries
        // rebuilds the list first if it is empty, and the selected index must lie within it.
        Country selectedCountry = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());
        String countryIsoCode = null;
        if (selectedCountry != null) {
            countryIsoCode = selectedCountry.getISOCode();
        }

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Content-Type", "application/json");
        // The request carries the phone, the chat session's user id, the ISO code and the device
        // id. The 9169 reply sets otpVerified only when the envelope code is 200.
        String reqStr = JsonUtils.toJson(new OTPRequest(phNo, ChatSession.getInstance().getUserId(), countryIsoCode, DeviceInfo.getDeviceId()));
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_REQUEST_OTP.getUrl(), reqStr, hashMap, 9169, false, true);
    }


    public void loginWithOtp(String phoneNo, String otp, String countryISOCode, String userKey) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Content-Type", "application/json");
        // Referrer attribution is computed at the moment of login, so it reflects whatever Branch
        // or Google Play payload is stored by then. The 9170 reply applies the login.
        String reqStr = JsonUtils.toJson(new LoginOTPRequest(phoneNo, countryISOCode, userKey, DeviceInfo.getDeviceId(), otp, LoginController.getInstance().buildReferrerInfo()));
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_LOGIN_OTP.getUrl(), reqStr, hashMap, 9170, false, true);
    }

    public void loginDirect(LoginDirectRequest loginRequest) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Content-Type", "application/json");
        String reqStr = JsonUtils.toJson(loginRequest);
        // The caller's request is serialized as given. The 9171 reply applies it as a direct login
        // and sets loginType to 1.
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_LOGIN_DIRECT.getUrl(), reqStr, hashMap, 9171, false, true);

    }

    /**
     * Finishes a login after applyLoginResponse has stored the chat user name. It marks the user
     * logged in, fixes the user country, sets the self user, starts the chat connection, and
     * identifies the user to analytics, support and crash reporting. Finally it re-reports any
     * stored install-referrer payloads.
     */
    public void completeSignIn(String contactNo) {
        String chatServerName = Preferences.getInstance().getString("CHAT_SERVER_USER_NAME", "");
        // Learners fetch the chat request configuration if none is cached and subscribe the chat
        // client. Tutors instead become available.
        if (UtterApp.isLearner) {
            String config = Preferences.getInstance().getString("CHAT_REQUEST_CONFIG", "");
            if (StringUtils.isEmpty(config)) {
                ConfigManager.getInstance().fetchChatRequestConfig();
            }
            ChatClient.getInstance().subscribe(chatServerName);
        } else {
            ConfigManager.getInstance().setAvailability(AvailabilityStatus.AVAILABLE);
        }
        // Blanks the last verified mobile number now that a login has completed.
        Preferences.getInstance().putString("LAST_VERIFIED_MOB_NO", "");
        Preferences.getInstance().putString("USER_CONTACT_NO", contactNo);
        Preferences.getInstance().putBoolean("USER_LOGGED_IN", true);
        Preferences.getInstance().putString("USERS_DIRECTORY", chatServerName);
        Preferences.getInstance().putString("LAST_LOGGED_USER_NAME", chatServerName);

        // Starts from the currently selected country. For phone logins, that is the country the
        // user picked.
        String countryISOCode = LoginController.getInstance().getCurrentCountryIso();
        // For Facebook or Google accounts, the IP-detected country replaces the selection.
        // Example: the pick was IN and the detection BD, so USER_COUNTRY becomes BD. An unknown
        // code moves the selection to IN's index, but the stored code stays as detected.
        if (LoginController.getInstance().hasFacebookId() || LoginController.getInstance().hasGoogleId()) {
            countryISOCode = Preferences.getInstance().getString("IP_DETECTED_COUNTRY", countryISOCode);
            LoginController.getInstance().setSelectedCountryIndex(LoginController.getInstance().getCountryIndex(countryISOCode));
        }
        Preferences.getInstance().putString("USER_COUNTRY", countryISOCode);
        UserManager.getInstance().setSelfUserName(chatServerName);
        // Adds a user record only when none exists, so a cached profile from an earlier session is
        // kept.
        if(!UserManager.getInstance().hasUser(chatServerName)){
            UtterUser appUser = new UtterUser(chatServerName);
            UserManager.getInstance().addUser(appUser);
        }
        Logger.log(3, TAG, "Self user set to :" + chatServerName);

        // The connection is queued on the main thread, so it starts only after the session is
        // active. When this is called from the main thread, it also runs after everything below.
        new MainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                ChatSession.getInstance().setActive(true);
                ChatSession.getInstance().connect();
                ChatSession.getInstance().sync();
            }
        });
        // The self user name was set just above. fetchTranslationConfig repeats the learner check
        // itself.
        if (UserManager.getInstance().getSelfUserName() != null) {
            if (UtterApp.isLearner) {
                fetchTranslationConfig();
            }
        }
        // Uses the chat user name as the id for analytics, the profile identity, HelpShift and the
        // Crashlytics identifier below.
        UserAnalytics.getInstance().setUserId(chatServerName);
        UserAnalytics.getInstance().startSession();
        UserAnalytics.setProfileIdentity(UtterApp.appContext, chatServerName);

        HelpShiftHelper.getInstance().identifyUser();
        HelpShiftHelper.getInstance().reportBotStats();
        UserAnalytics.pushProfile(UtterApp.appContext);
        com.crashlytics.android.Crashlytics.setUserIdentifier(UserManager.getInstance().getSelfUserName());
        LiveChatController.getInstance().sendPresence(ChatSession.getInstance().getUserId());
        // Server sync starts only when live chat is enabled, while presence is sent either way.
        if (LiveChatController.getInstance().isLiveChatEnabled()) {
            ServerSync.getInstance().startSync();
        }

        // Track install referral payloads
        String payload = Preferences.getInstance().getString("BRANCH_REFERRAL_PAYLOAD", "");
        // The payloads are not cleared here, so each completed sign-in reports them again.
        if (StringUtils.isNotEmpty(payload)) {
            EventTracker.getInstance().track(EventTracker.EVENT_BRANCH_REFERRAL, payload);
        }
        payload = Preferences.getInstance().getString("GOOGLE_PLAY_REFERRAL_PAYLOAD", "");
        if (StringUtils.isNotEmpty(payload)) {
            EventTracker.getInstance().track(EventTracker.EVENT_PLAY_REFERRAL, payload);
        }
    }

    /**
     * Undoes a login: it drops presence and sync, resets the listed Preferences keys to their
     * signed-out defaults, and ends any active chat session. It then clears configuration and logs
     * out of Branch, HelpShift, Facebook, checkout and Google.
     */
    public void signOut() {
        LiveChatController.getInstance().sendPresence(null);
        LiveChatController.getInstance().setLiveChatActive(false);
        ServerSync.getInstance().disconnect();
        // Resets the group to -1. applyLoginResponse and the 9147 reply store a real group id.
        Preferences.getInstance().putInt("GROUP_ID", -1);
        Preferences.getInstance().putBoolean("IS_OLD_USER", false);
        Preferences.getInstance().putBoolean("IS_SMS_VERIFICATION_DONE", false);
        Preferences.getInstance().putString("TUTOR_GROUPS_LIST", "");
        Preferences.getInstance().putBoolean("IS_ROBI_API_RESPONSE_RECEIVED", false);
        Preferences.getInstance().putBoolean("IS_ROBI_CUSTOMER", false);
        Preferences.getInstance().putString("ROBI_USER_PHONE_NUMBER", "");
        Preferences.getInstance().putString("PRIMARY_TRANSLATE_TARGET_DEFAULT", "");
        Preferences.getInstance().putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");

        Preferences.getInstance().putBoolean("IS_AUTO_SCROLL_DONE", false);
        // Clear walkThrough Cache
        Preferences.getInstance().putBoolean("HAS_SEEN_BOT_WALKTHROUGH", false);


        Preferences.getInstance().putBoolean("SHOULD_PLAY_CHAT_SOUND", false);
        Preferences.getInstance().putBoolean("IS_OTHER_COUNTRY", false);
        Preferences.getInstance().putString("LOGGED_USER_FACEBOOK_ID", "");
        Preferences.getInstance().putBoolean("TRENDS_UPDATED", false);
        Preferences.getInstance().putString("TRENDING_TOPICS", "");
        Preferences.getInstance().putBoolean("PAYMENT_DIALOG_DISMISSED", false);


        // Reset to Default
        Preferences.getInstance().putBoolean("IS_TRANSLATION_ENABLED", true);
        Preferences.getInstance().putBoolean("IS_MEANING_TRANSLATION_ENABLED", true);

        Preferences.getInstance().putInt("CARRIER_SUBSCRIPTION_TYPE", -1);

        Preferences.getInstance().putInt("HELPSHIFT_MESSAGE_COUNT", 0);

        Preferences.getInstance().putBoolean("HAS_SEEN_WALKTHROUGH_ANIMATION", false);

        // Clears whatever SessionCleaner owns. The explicit resets around it cover the keys
        // handled in this method.
        SessionCleaner.getInstance(UtterApp.appContext).clear();

        if (SessionManager.getInstance().hasActiveSession()) {
            // The id is read before endSession so the end report still carries it after the
            // session is closed.
            long sessionId = SessionManager.getInstance().getActiveSession().getSessionId();
            SessionManager.getInstance().endSession();
            SessionManager.getInstance().reportSessionEnd(SessionEndReason.CLIENT_TERMINATED, sessionId);
            Logger.log(3, TAG, "Closed active session with sessionId while signing out : " + sessionId);
        }

        // Clears configuration, so the login-enabled checks return false until the configuration
        // is loaded again.
        ConfigManager.getInstance().clear();
        io.branch.referral.Branch.getInstance().logout();
        HelpShiftHelper.getInstance().logout();
        Preferences.getInstance().putString("LOGGED_USER_FACEBOOK_ID", "");
        com.facebook.login.LoginManager.getInstance().logOut();
        // Event tracker
        EventTracker.getInstance().trackEvent(EventTracker.EVENT_SIGN_OUT, null);

        UserAnalytics.setProfileIdentity(UtterApp.appContext, null);

        // Clear checkout user details on logout
        Checkout.clearUserData(UtterApp.appContext);
        Preferences.getInstance().putString("LOGGED_USER_GOOGLE_ID", "");
        // The returned Task is not awaited, so Google sign-out finishes asynchronously after this
        // method logs.
        getGoogleSignInClient(UtterApp.appContext).signOut();
        Logger.log(4, TAG, "Signed out");
    }

    /**
     * Stores the chat credentials and flags from a login reply and sets the role. Only
     * direct-login replies also record social IDs and email. It then logs sign-up or login to
     * analytics, and stores the creation date, user name and group.
     */
    private void applyLoginResponse(LoginResponse response) {
        Preferences.getInstance().putString("CHAT_SERVER_USER_NAME", response.getUserName());
        Preferences.getInstance().putString("CHAT_SERVER_PASSWORD", response.getPassword());
        Preferences.getInstance().putBoolean("IS_PROFILE_UPDATE_MANDATORY", response.isProfileMandatory());
        Preferences.getInstance().putBoolean("IS_OTHER_COUNTRY", response.isOtherCountry());
        // Role 1 makes this device a tutor: isLearner false, LOGGED_USER_TYPE 2 and tutor mode
        // started. Any other role is handled as a learner with type 1.
        if (response.getRole() == 1) {
            UtterApp.isLearner = false;
            Preferences.getInstance().putInt("LOGGED_USER_TYPE", 2);
            ChatServiceManager.getInstance().startTutorMode();
        } else {
            UtterApp.isLearner = true;
            Preferences.getInstance().putInt("LOGGED_USER_TYPE", 1);
            Preferences.getInstance().putBoolean("IS_OLD_USER", response.isUserOld());
            // Set to true for every learner login, including direct logins that never checked an
            // SMS.
            Preferences.getInstance().putBoolean("IS_SMS_VERIFICATION_DONE", true);
            // Only a direct-login reply carries Facebook and Google IDs and an email. OTP replies
            // skip this block.
            if (response instanceof LoginDirectResponse) {
                saveFacebookId(((LoginDirectResponse) response).getFacebookId());
                saveGoogleId(((LoginDirectResponse) response).getGoogleId());
                updateUserEmail((LoginDirectResponse) response);
            }
        }

        Bundle bundle = new Bundle();
        // Reads whatever self user name UserManager holds at this point. completeSignIn sets it
        // from CHAT_SERVER_USER_NAME afterwards, and an empty name is left out of the bundle.
        String user = UserManager.getInstance().getSelfUserName();
        if (!StringUtils.isEmpty(user)) {
            bundle.putString("utter_user_id", user);
        }

        // OTP logins report otp_phone_number. A direct login reports the method named in the
        // server's reply.
        String signupMethod = otpPhoneNumberKey;

        if(response  instanceof LoginDirectResponse){
            signupMethod =((LoginDirectResponse)response).getSignupMethod();
        }

        // The server's first-login flag decides whether analytics records a sign-up or a login.
        if (response.isFirstLogin()) {
            UserAnalytics.logSignUp(UtterApp.appContext, signupMethod, bundle);
        } else {
            UserAnalytics.logLogin(UtterApp.appContext, signupMethod, bundle);
        }
        // The creation date stored here is what scheduleDailyEngagement counts days from.
        Preferences.getInstance().putLong("LOGGED_USER_SIGNUP_DATE", response.getCreationDate());
        Preferences.getInstance().putString("LAST_LOGGED_USER_NAME", response.getUserName());
        EventTracker.getInstance().setUserName(response.getUserName());
        Preferences.getInstance().putInt("GROUP_ID", response.getGroupId());
        AppConfigurationController.getInstance().observeStorageConfiguration();
    }

    //For Profile Editing/Creation
    public void editProfile(EditProfileDetails details) {
        // Kept before sending so the 9127 success reply can copy these details into the cached
        // self user.
        pendingProfileDetails = details;
        String data = JsonUtils.toJson(details);
        Logger.log(4, TAG, "EditProfile Payload = " + details);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_EDIT_PROFILE_DETAILS.getUrl(), data, headers, 9127, false);
    }

    //For Profile Picture Upload Confirmation
    public void updateProfilePic(UpdateUserProfilePic profilePic) {
        // eventNotify has no case for 9133, so this reply falls through to its final return 3.
        String data = JsonUtils.toJson(profilePic);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_UPDATE_PROFILE_PIC.getUrl(), data, headers, 9133, false);
    }

    public void scheduleProfilePicRetry() {
        // Removing first keeps at most one retry pending. The delay is 1 × 60000 ms, which is one
        // minute.
        mainHandler.removeCallbacks(profilePictureRetryTask);
        mainHandler.postDelayed(profilePictureRetryTask, 1 * 60000);
    }

    public void cancelProfilePicRetry() {
        mainHandler.removeCallbacks(profilePictureRetryTask);
    }

    public void verifyInstitutionCode(String promoCode) {
        // The code is lowercased before sending, so ABC12 and abc12 are sent the same. promoCode
        // must not be null. The reply comes back as 9146.
        String data = JsonUtils.toJson(JsonUtils.toJsonObject("promoCode", promoCode.toLowerCase()));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_VERIFY_INSTITUTION_CODE.getUrl(), data, headers, 9146, false, true);
    }

    public void applyInstitutionCode(String userName, String promoCode) {
        // Sends the user name with the lowercased code. The 9147 success reply stores the returned
        // group and refreshes the caches that depend on it.
        String data = JsonUtils.toJson(JsonUtils.toJsonObject(new String[]{"userName", "promoCode"}, new String[]{userName, promoCode.toLowerCase()}));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        RequestSender.send(ApiEndpoints.ApiEndpoint.POST_APPLY_INSTITUTION_CODE.getUrl(), data, headers, 9147, false, true);
    }


    /**
     * Rebuilds when either the list or the map is null or empty, since getCountryIndex needs the
     * map and other callers need the list.
     */
    public void ensureCountriesLoaded() {
        if (countries == null || countries.isEmpty() || countryIndexByIso == null || countryIndexByIso.isEmpty())
            loadCountries();
    }

    /**
     * Builds the country list from the cached server list, or passes null to CountryDao when none
     * is cached. It then indexes the list by ISO code and picks the selected country.
     */
    private void loadCountries() {
        String serverList = Preferences.getInstance().getString("SUPPORTED_COUNTRIES_LIST", "");
        ArrayList supportedCountries = null;
        // The cached string was written by the 9156 reply as the re-serialized SupportedCountries
        // object.
        if (!StringUtils.isEmpty(serverList)) {
            SupportedCountries slist = JsonUtils.fromJson(serverList, SupportedCountries.class);
            supportedCountries = slist.getSupportedCountryList();
        }
        countries = CountryDao.getInstance().getCountries(supportedCountries);

        int len = countries.size();
        countryIndexByIso = new HashMap<>();
        // Example: [IN, BD, US] gives {IN:0, BD:1, US:2}.
        for (int i = 0; i < len; i++) {
            Country country = countries.get(i);
            countryIndexByIso.put(country.getISOCode(), i);
        }

        // A logged-in user's own country wins. Without a self user the stored USER_COUNTRY is
        // used, or IN when none is stored. Detected or picked countries survive a rebuild because
        // they are written to USER_COUNTRY.
        if (!StringUtils.isEmpty(UserManager.getInstance().getSelfUserName())) {
            UtterUser me = UserManager.getInstance().getOrCreateUser(UserManager.getInstance().getSelfUserName());
            if (me != null) {
                selectedCountryIndex = getCountryIndex(me.getCountryISOCode());
            } else {
                selectedCountryIndex = getCountryIndex("IN");
            }
        } else {
            selectedCountryIndex = getCountryIndex(Preferences.getInstance().getString("USER_COUNTRY", "IN"));
        }
    }

    /**
     * A code that is not in the map, including null, is logged and mapped to IN's index. Example:
     * XX returns the position of IN.
     */
    public int getCountryIndex(String isoCode) {
        Integer index = countryIndexByIso.get(isoCode);
        if (index == null) {
            Logger.log(4, TAG, "FATAL! SETTING DEFAULT CODE AS INDIA" + isoCode);
            return countryIndexByIso.get("IN");
        } else {
            return index;
        }
    }

    /**
     * Checks only the list, not the map, before reloading.
     */
    public ArrayList<Country> getCountries() {
        if (countries == null || countries.isEmpty()) {
            loadCountries();
        }
        return countries;
    }

    public int getSelectedCountryIndex() {
        return selectedCountryIndex;
    }

    public void setSelectedCountryIndex(int index) {
        selectedCountryIndex = index;
    }

    /**
     * The SIM country comes first, upper-cased (bd becomes BD). Without a TelephonyManager or a
     * SIM country, the IP lookup is sent, and its 9140 reply applies the same detection and
     * refreshes configuration.
     */
    public void detectCountryFromSim(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue;
        if (tm != null) {
            countryCodeValue = tm.getSimCountryIso();
            if (StringUtils.isNotEmpty(countryCodeValue)) {
                String countryISOCode = countryCodeValue.toUpperCase();
                setCountryFromDetection(countryISOCode);
                Logger.log(4, TAG, "Detected countryISOCode from SIM = " + countryISOCode);
                return;
            }
        }
        RequestSender.send(ApiEndpoints.ApiEndpoint.GET_LOCATION_FROM_IP_API_URL.getUrl(), (HashMap) null, (HashMap) null, 9140, false, true);

    }

    /**
     * Only tutors send this request. The 9157 reply caches the groups in TUTOR_GROUPS_LIST, which
     * signOut blanks.
     */
    public void fetchTutorGroups() {
        if (!UtterApp.isLearner) {
            String data = JsonUtils.toJson(JsonUtils.toJsonObject("userName", UserManager.getInstance().getSelfUserName()));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            RequestSender.send(ApiEndpoints.ApiEndpoint.POST_GET_GROUPS_FOR_TUTOR.getUrl(), data, headers, 9157, false);
        }
    }


    /**
     * Learners only, sent in the background. The 9166 reply stores the primary translation code
     * and the language list, then applies a default language.
     */
    public void fetchTranslationConfig() {
        if (UtterApp.isLearner) {
            String data = JsonUtils.toJson(JsonUtils.toJsonObject("userName", UserManager.getInstance().getSelfUserName()));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            RequestSender.sendInBackground(ApiEndpoints.ApiEndpoint.POST_GET_TRANSLATION_CONFIG_FOR_LEARNER.getUrl(), data, headers, 9166, false);
        }
    }

    /**
     * Looks the code up in CountryDao directly, so it is not limited to the supported list held in
     * countries.
     */
    public Country getCountry(String ISOCode){
        return CountryDao.getInstance().getCountryByCode(ISOCode);
    }

    /**
     * Returns an empty string when the code is unknown.
     */
    public String getCurrencySymbolForCountry(String ISOCode){
        Country country = getCountry(ISOCode);
        return  (country == null?"":country.getCurrencySymbol());
    }


    /**
     * Pulls a phone number from a partner reply. Partner 1 is the only one supported, and any
     * other partner gives null. The number is kept only when it starts with 880 followed by
     * operator 18 or 16, and that prefix is stored stripped.
     */
    public VerifiedPartnerData parseMsisdnVerification(String msisdnJson, int partner){
        VerifiedPartnerData msisdnData;
        switch(partner){
            case 1:
                msisdnData = new VerifiedPartnerData(1);
                break;
            default:
                msisdnData = null;
                break;
        }
        String msisdnValue = null;

        if (msisdnData != null) {
            // Splits on colons, >> and newlines. Example: msisdn:Value:8801812345678 gives
            // [msisdn, Value, 8801812345678].
            String[] subParts = msisdnJson.split("(:|>>|\n)");
            // The last part is never tested as the label, because a value must follow it.
            for (int i = 0; i < subParts.length - 1; i++) {
                if (subParts[i].contains("msisdn")) {
                    //msisdn found
                    if ((i + 1 < subParts.length - 1) && subParts[i + 1].contains("Value")) {
                        // check next part
                        if (i + 2 < subParts.length) {
                            // The check above ensures a part two steps ahead exists. In the
                            // example, i is 0 and the value is taken from index 2.
                            msisdnValue = subParts[i + 2];
                            try {
                                msisdnValue = msisdnValue.replaceAll("\\s+","") ;//remove \n and spaces
                                // Whitespace is removed before parsing. A value shorter than three
                                // characters or not numeric throws, is logged, and leaves the
                                // object without data.
                                int countryCode =Integer.parseInt(msisdnValue.substring(0,3));

                                // Example: 8801812345678 is stripped to 1812345678. Its operator
                                // prefix 18 is accepted, so the data becomes 1812345678 and the
                                // operator 18.
                                if(countryCode==880){//if countrycode is 880
                                    msisdnValue = msisdnValue.substring(3); //strip 880
                                    String sCode = msisdnValue.substring(0,2);
                                    if(sCode.equals("18") || sCode.equals("16")){
                                        // supported operator codes
                                        msisdnData.setPartnerVerificationDataObj(msisdnValue);
                                        msisdnData.setOperatorCode(sCode.equals("18")?"18":"16");
                                    }
                                }
                            }
                            catch(Exception nx){
                                Logger.log(6,TAG,"MSISDN Casting Exception" + nx.getLocalizedMessage());
                            }
                        }
                    }
                    // Stops at the first part mentioning msisdn whether or not a value was taken.
                    // A reply that fails the checks returns the object with no data set.
                    break;
                }
            }
        }
        return msisdnData;
    }

    /**
     * Picks a translation language only when the user has not chosen one. It tries the server's
     * primary code, then hi, then the first language in the list.
     */
    public void applyDefaultTranslationLanguage() {
        if(!LanguageSettings.getInstance().isLanguageSelected()) {
            //Check primary_language from server
            boolean supported = false;
            boolean hindiSupported = false;

            // Reads the raw body cached by the 9166 reply. Without it, nothing is set.
            String supportedLanguages = Preferences.getInstance().getString("SUPPORTED_LANGUAGES", "");
            if (!StringUtils.isEmpty(supportedLanguages)) {
                TranslationConfigurationResponse languageResponse = JsonUtils.fromJson(supportedLanguages, TranslationConfigurationResponse.class);
                if (languageResponse != null) {
                    ArrayList<Language> langList = languageResponse.getLanguages();
                    // An empty language list returns without setting anything.
                    if(langList==null || langList.isEmpty()) return;

                    // Example: the primary is bn and the list is [en, hi]. bn is missing, so hi is
                    // chosen, and hi is stored as the new primary default.
                    String lang = Preferences.getInstance().getString("PRIMARY_TRANSLATE_TARGET_DEFAULT", "hi");
                    supported = languageResponse.isLanguageCodePresent(lang);
                    if (supported) {
                        LanguageSettings.getInstance().setLanguage(lang);
                        Logger.log(4, TAG, "setDefaultLanguage : primary language from server " + lang);
                    } else {
                        hindiSupported = languageResponse.isLanguageCodePresent("hi");
                        if (hindiSupported) {
                            LanguageSettings.getInstance().setLanguage("hi");
                            Logger.log(4, TAG, "setDefaultLanguage : set to hindi hi");
                        } else {
                            //use 1st available in supported list
                            LanguageSettings.getInstance().setLanguage(langList.get(0).getLanguage());
                            Logger.log(4, TAG, "setDefaultLanguage : setting first language from list " + langList.get(0).getLanguage());
                        }
                        // Only the fallback branches write this, so a supported primary code stays
                        // as stored.
                        Preferences.getInstance().putString("PRIMARY_TRANSLATE_TARGET_DEFAULT", LanguageSettings.getInstance().getLanguage());
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string instead of null when the selected country or its code is missing.
     * The selected index must lie within the list.
     */
    public String getCurrentCountryIso() {
        Country country = getCountries().get(getSelectedCountryIndex());
        String isoCode = null;
        if (country != null) {
            isoCode = country.getISOCode();
        }
        return isoCode == null ? "" : isoCode;
    }

    /**
     * Passes whenever the profile is not marked mandatory. When it is mandatory, it passes only
     * with the required fields present.
     */
    public boolean isProfileValid(UtterUser utterUser) {
        return !Preferences.getInstance().getBoolean("IS_PROFILE_UPDATE_MANDATORY", false) || hasRequiredProfileFields(utterUser);
    }

    /**
     * Needs both a full name and a display name. A null user fails.
     */
    public boolean hasRequiredProfileFields(UtterUser utterUser) {
        if (utterUser != null) {
            String name = utterUser.getFullName();
            String displayName = utterUser.getDisplayName();


            return (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(displayName));
        }
        return false;
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        // Dispatches a reply by the id it was sent with. Most cases return 1 for status 0 or 1 and
        // fall through to 3 otherwise. 9169, 9170 and 9171 always return 2, 9164 returns 2 for
        // status 0 or 1, and 9121 and 9122 always return 3.
        switch (eventId) {
            case 9119: {
                ApiResponse apiResponse = (ApiResponse) data;
                switch (apiResponse.getStatus()) {
                    case 0:
                        switch (apiResponse.getResponseCode()) {
                            case 201:
                                Analytics.track(8, 84, null);
                                Logger.log(4, TAG, "Account Created");
                                break;
                            case 400:
                                Analytics.track(8, 86, null);
                                Logger.log(4, TAG, "Bad Request");
                                break;
                            case 409: {
                                // On 409 the nested reason decides which outcome is reported. A
                                // contactNo reason gets its own analytics id, separate from other
                                // conflicts.
                                SignUpConflict signUpConflict = JsonUtils.fromJson((String) apiResponse.getBody(), SignUpConflict.class);
                                if (signUpConflict.getResponse().getResponse().getReasonValue().equals("contactNo")) {
                                    Analytics.track(8, 94, null);
                                } else {
                                    Analytics.track(8, 85, null);
                                }
                                Logger.log(4, TAG, "Same Username Exists");
                            }
                            break;
                            case 500:
                                Analytics.track(8, 86, null);
                                Logger.log(4, TAG, "Internal Server Error code:500");
                                break;
                            default:
                                break;
                        }
                        return 1;
                    case 1:
                        Analytics.track(8, 86, null);
                        Logger.log(4, TAG, "Request Failure");
                        return 1;
                    default:
                        return 3;
                }
            }
            // Applies the country returned by the IP lookup sent from detectCountryFromSim.
            case 9140: {
                ApiResponse response = (ApiResponse) data;
                switch (response.getStatus()) {
                    case 0:
                        switch (response.getResponseCode()) {
                            case 200: {
                                String content = (String) response.getBody();
                                String responseCountryCode;
                                try {
                                    // A reply without a country field, or one that fails to parse,
                                    // is logged and returns 1 without changing the selection.
                                    responseCountryCode = JsonUtils.getStringField(content, "country", null);
                                    if (responseCountryCode == null){
                                        Logger.log(4, TAG, "GET_LOCATION_FROM_IP Request Failure");
                                        return 1;
                                    }
                                } catch (Exception e) {
                                    Logger.log(4, TAG, "GET_LOCATION_FROM_IP Request Failure");
                                    return 1;
                                }

                                // Stores the code as the user and detected country, then refreshes
                                // configuration for that country.
                                setCountryFromDetection(responseCountryCode);
                                ConfigManager.getInstance().refreshConfiguration();
                                Logger.log(4, TAG, "Detected countryISOCode from IP API = " + responseCountryCode);
                                return 1;
                            }
                            default:
                                return 1;
                        }
                    case 1:
                        Logger.log(4, TAG, "Request Failure");
                        return 1;
                    default:
                        break;
                }
                break;
            }

            // Reports whether the OTP request was accepted. The HTTP code must be 200, and then
            // the envelope code inside the body must also be 200.
            case 9169: {
                ApiResponse response = (ApiResponse) data;
                switch (response.getStatus()) {
                    case 0:
                        switch (response.getResponseCode()) {
                            case 200:
                                ApiEnvelope responseEnvelope = JsonUtils.fromJson((String) response.getBody(), ApiEnvelope.class);
                                if (responseEnvelope != null) {
                                    switch (responseEnvelope.getCode()) {
                                        case 200:
                                            // This sets the flag when the request is accepted.
                                            // Whether the OTP matched is decided later by the 9170
                                            // reply.
                                            setOtpVerified(true);
                                            Analytics.track(8, 194, null);
                                            break;
                                        default:
                                            Analytics.track(8, 195, null);
                                            break;
                                    }
                                } else {
                                    Analytics.track(8, 195, null);
                                }
                                break;
                            default:
                                Analytics.track(8, 195, null);
                                break;
                        }
                        break;
                    case 1:
                        Analytics.track(8, 195, null);
                        break;
                }
                return 2;
            }
            // Starts at 3 and becomes 2 only for status 0 or 1, so any other status returns 3.
            case 9164: {

                int eventConsumed = 3;
                ApiResponse response = (ApiResponse) data;
                switch (response.getStatus()) {
                    case 0:
                        switch (response.getResponseCode()) {
                            case 200:
                                VerifiedPartnerData partnerData;
                                // Partner 1 is passed, so the parse returns an object here even
                                // when no number is found.
                                partnerData = parseMsisdnVerification(response.getBody().toString(),1);
                                String sData = partnerData.getPartnerVerificationDataObj();

                                HashMap<String, Object> extraData = new HashMap<>();
                                extraData.put(EventTracker.KEY_PARTNER_DATA, sData);
                                EventTracker.getInstance().trackEvent(EventTracker.EVENT_PARTNER_VERIFICATION,extraData);

                                // An empty result reports the unverified outcome and stores
                                // nothing. A number is stored as VERIFIED_PARTNER_DATA_JSON, which
                                // getCarrierKey reads.
                                if(!StringUtils.isEmpty(sData)) {
                                    Logger.log(6, TAG, "ROBI CUSTOMER SUCCESS :: " + sData);

                                    publishPartnerData(sData);
                                    Preferences.getInstance().putString("VERIFIED_PARTNER_DATA_JSON",
                                            JsonUtils.toJson(partnerData));
                                    Analytics.track(8, 182, null);
                                }else{
                                    Analytics.track(8, 183, null);
                                }
                                break;
                            case 400:
                                Logger.log(4, TAG, "POST_GET_ROBI_API: Bad Request");
                                Analytics.track(8, 183, null);
                                break;
                            default:
                                Logger.log(4, TAG, "POST_GET_ROBI_API: Failure");
                                Analytics.track(8, 183, null);

                                break;
                        }
                        eventConsumed = 2;
                        break;
                    case 1:
                        Logger.log(4, TAG, "POST_GET_ROBI_API: Failure");
                        Analytics.track(8, 183, null);
                        eventConsumed = 2;
                        break;
                }
                return eventConsumed;
            }
            // Completes an OTP login. The HTTP code must be 200, and the envelope code then
            // decides between success, conflict, unauthorized and failure.
            case 9170: {
                ApiResponse response = (ApiResponse) data;
                switch (response.getStatus()) {
                    case 0:
                        switch (response.getResponseCode()) {
                            case 200:
                                ApiEnvelope responseEnvelope = JsonUtils.fromJson((String) response.getBody(), ApiEnvelope.class);
                                if (responseEnvelope == null) {
                                    Analytics.track(8, 197, R.string.error_verifying_verification_code_failed);
                                } else {
                                    switch (responseEnvelope.getCode()) {
                                        case 200:
                                        case 201:
                                            // The envelope's data is re-serialized and parsed
                                            // again as the typed reply. The login is applied only
                                            // when the reply says the OTP was valid.
                                            LoginOTPResponse loginResponse = JsonUtils.fromJson(JsonUtils.toJson(responseEnvelope.getData()), LoginOTPResponse.class);
                                            if (loginResponse != null && loginResponse.isValidOTP()) {
                                                applyLoginResponse(loginResponse);
                                                setLoginType(0);
                                                Analytics.track(8, 196, null);
                                            } else {
                                                Analytics.track(8, 197, R.string.error_verification_code_not_matching);
                                            }
                                            break;
                                        // A 422 passes the parsed conflict to analytics, and
                                        // nothing is stored.
                                        case 422: {
                                            AppLoginConflict appLoginConflict = JsonUtils.fromJson(JsonUtils.toJson(responseEnvelope.getData()), AppLoginConflict.class);

                                            Analytics.track(8, 198, appLoginConflict);
                                        }
                                        break;
                                        case 401: {
                                            // A 401 pulls userName from the data's string form and
                                            // passes it on. It is null when the field is missing.
                                            String userName = JsonUtils.getStringField(responseEnvelope.getData().toString(), "userName", null);
                                            Analytics.track(8, 234, userName);
                                        }
                                        break;
                                        default:
                                            Analytics.track(8, 197, R.string.error_verifying_verification_code_failed);
                                            break;
                                    }
                                }
                                break;
                            // Any HTTP code other than 200 is reported with the not-connected
                            // message.
                            default:
                                Analytics.track(8, 197, R.string.msg_not_connected_to_internet_and_retry);
                                break;
                        }
                        break;
                    case 1:
                        Analytics.track(8, 197, null);
                        break;
                }
                return 2;
            }
            // Mirrors the OTP login handling for direct logins. A reply that parses is applied,
            // and the analytics event receives the whole typed reply.
            case 9171: {
                ApiResponse response = (ApiResponse) data;
                switch (response.getStatus()) {
                    case 0:
                        switch (response.getResponseCode()) {
                            case 200:
                                ApiEnvelope responseEnvelope = JsonUtils.fromJson((String) response.getBody(), ApiEnvelope.class);
                                if (responseEnvelope != null) {
                                    switch (responseEnvelope.getCode()) {
                                        case 200:
                                        case 201:
                                            // The direct-login type carries the social IDs, email
                                            // and sign-up method that applyLoginResponse reads.
                                            LoginDirectResponse loginResponse = JsonUtils.fromJson(JsonUtils.toJson(responseEnvelope.getData()), LoginDirectResponse.class);
                                            if (loginResponse==null) {
                                                Analytics.track(8, 200, null);
                                            } else {
                                                applyLoginResponse(loginResponse);
                                                setLoginType(1);
                                                Analytics.track(8, 199, loginResponse);
                                            }
                                            break;
                                        case 422: {
                                            AppLoginConflict appLoginConflict = JsonUtils.fromJson(JsonUtils.toJson(responseEnvelope.getData()), AppLoginConflict.class);

                                            Analytics.track(8, 198, appLoginConflict);
                                        }
                                        break;
                                        case 401: {
                                            String userName = JsonUtils.getStringField(responseEnvelope.getData().toString(), "userName", null);
                                            Analytics.track(8, 234, userName);
                                        }
                                        break;
                                        default:
                                            Analytics.track(8, 200, null);
                                            break;
                                    }
                                } else {
                                    Analytics.track(8, 200, null);
                                }
                                break;
                            default:
                                Analytics.track(8, 200, null);
                                break;
                        }
                        break;
                    case 1:
                        Analytics.track(8, 200, null);
                        break;
                }
                return 2;
            }
            // Passes the invites count to analytics on 200. Every path returns 3.
            case 9121: {
                ApiResponse apiResponse = (ApiResponse) data;
                switch (apiResponse.getStatus()) {
                    case 0:
                        switch (apiResponse.getResponseCode()) {
                            case 200:
                                Logger.log(4, TAG, "Invites count Received");
                                UserInvitesCount userInvitesCount = JsonUtils.fromJson((String) apiResponse.getBody(), UserInvitesCount.class);
                                Analytics.track(8, 89, userInvitesCount.getUserInvitesCount());
                                break;
                            default:
                                Logger.log(4, TAG, "Failed to get User invites count ");
                                Analytics.track(8, 90, null);
                                break;
                        }
                        break;
                    case 1:
                        Logger.log(4, TAG, "Failed to get User invites count ");
                        Analytics.track(8, 90, null);
                        break;

                }
                return 3;
            }
            // Registration for invites: both outcomes are reported, and every path returns 3.
            case 9122: {
                ApiResponse apiResponse = (ApiResponse) data;
                switch (apiResponse.getStatus()) {
                    case 0:
                        switch (apiResponse.getResponseCode()) {
                            case 200:
                                Logger.log(4, TAG, "Registered for invites");
                                Analytics.track(8, 91, null);
                                break;
                            default:
                                Logger.log(4, TAG, "Failed to register for invites ");
                                Analytics.track(8, 92, null);
                                break;
                        }
                        break;
                    case 1:
                        Logger.log(4, TAG, "Failed to register for invites ");
                        Analytics.track(8, 92, null);
                        break;
                }
                return 3;
            }

            // The profile edit reply. On success the pending details sent by editProfile are
            // copied into the self user.
            case 9127: {
                ApiResponse apiResponse = (ApiResponse) data;
                switch (apiResponse.getStatus()) {
                    case 0:
                        switch (apiResponse.getResponseCode()) {
                            case 200: {
                                // Uses getOrCreateUser, so a self user record exists to update and
                                // cache.
                                UtterUser self = UserManager.getInstance().getOrCreateUser(UserManager.getInstance().getSelfUserName());
                                // Without pending details, the self user is cached unchanged but
                                // the edit is still reported as successful.
                                if (pendingProfileDetails != null) {
                                    self.setFullName(pendingProfileDetails.getFullName());
                                    self.setContactNo(pendingProfileDetails.getContactNo());
                                    self.setCountryISOCode(pendingProfileDetails.getCountryISOCode());
                                    self.setDisplayName(pendingProfileDetails.getDisplayName());
                                    self.setUserEmail(pendingProfileDetails.getEmail());


                                    LiveChatController.getInstance().sendPresence(ChatSession.getInstance().getUserId());
                                    Analytics.track(8, 66, self.getId());
                                    pendingProfileDetails = null;
                                }
                                // Caches the self user, changed or not, before reporting success.
                                UserManager.getInstance().cacheUser(self);
                                Analytics.track(8, 105, null);
                                Logger.log(4, TAG, "Edit Profile success");
                                break;
                            }
                            case 400:
                                Analytics.track(8, 106, null);
                                Logger.log(4, TAG, "Bad Request");
                                break;
                            case 401:
                                Analytics.track(8, 107, null);
                                Logger.log(4, TAG, "Unauthorized");
                                break;
                            case 409:
                                Analytics.track(8, 94, null);
                                Logger.log(4, TAG, "Contact No. exists");
                                break;
                            case 422:
                                Analytics.track(8, 205, null);
                                Logger.log(4, TAG, "Display Name exists");
                                break;
                            default:
                                Analytics.track(8, 106, null);
                                break;

                        }
                        return 1;
                    case 1:
                        Analytics.track(8, 106, null);
                        Logger.log(4, TAG, "Request Failure");
                        return 1;
                    default:
                        break;
                }
                break;
            }

            // Change-password outcomes: 200 is success, and 422, 400 or any other code report the
            // same failure id.
            case 9126: {
                ApiResponse apiResponse = (ApiResponse) data;
                switch (apiResponse.getStatus()) {
                    case 0:
                        switch (apiResponse.getResponseCode()) {
                            case 200:
                                Analytics.track(8, 101, null);
                                Logger.log(4, TAG, "Change password success");
                                break;
                            case 422:
                                Analytics.track(8, 102, null);
                                Logger.log(4, TAG, "Unprocessable entity");
                                break;
                            case 400:
                                Analytics.track(8, 102, null);
                                Logger.log(4, TAG, "Bad Request");
                                break;
                            default:
                                Analytics.track(8, 102, null);
                                break;
                        }
                        return 1;
                    case 1:
                        Analytics.track(8, 102, null);
                        Logger.log(4, TAG, "Request Failure");
                        return 1;
                    default:
                        break;
                }
                break;
            }

            // Institution code check: 200 is success, 400 a bad request, and anything else a
            // failure.
            case 9146: {
                ApiResponse apiResponse = (ApiResponse) data;
                switch (apiResponse.getStatus()) {
                    case 0:
                        switch (apiResponse.getResponseCode()) {
                            case 200:
                                Analytics.track(8, 145, null);
                                Logger.log(4, TAG, "Verify Institution Code success");
                                break;
                            case 400:
                                Analytics.track(8, 147, null);
                                Logger.log(4, TAG, "Bad Request");
                                break;
                            default:
                                Analytics.track(8, 146, null);
                                break;
                        }
                        return 1;
                    case 1:
                        Analytics.track(8, 146, null);
                        Logger.log(4, TAG, "Request Failure");
                        return 1;
                    default:
                        break;
                }
                break;
            }

            // On success the returned group is stored. The trending topic cache is then emptied,
            // the topic catalogue cleared and fetched again, and the chat client resubscribed for
            // the new group.
            case 9147: {
                ApiResponse apiResponse = (ApiResponse) data;
                switch (apiResponse.getStatus()) {
                    case 0:
                        switch (apiResponse.getResponseCode()) {
                            case 200:
                                // The group id arrives as a string and is parsed to an int. An
                                // empty value leaves GROUP_ID and the storage configuration as
                                // they were.
                                String groupId = JsonUtils.getStringField((String) apiResponse.getBody(), "groupId", "");
                                if (StringUtils.isNotEmpty(groupId)) {
                                    Preferences.getInstance().putInt("GROUP_ID", Integer.parseInt(groupId));
                                    AppConfigurationController.getInstance().observeStorageConfiguration();
                                }
                                // Cleared trending topics cache
                                Preferences.getInstance().putString("TRENDING_TOPICS", "");
                                Preferences.getInstance().putBoolean("TRENDS_UPDATED", false);

                                //-- Cleared topic catalogue cache
                                CatalogueManager.getInstance().clearCache();
                                // The caches are cleared before the fetches start, so the fetched
                                // topics and catalogue replace the cleared data.
                                LanguageSettings.getInstance().setLastUpdatedTime(0L);
                                CatalogueManager.getInstance().fetchTopics();
                                CatalogueManager.getInstance().fetchCatalogue();

                                //Resubscribe ChatClient to update server
                                String username = UserManager.getInstance().getSelfUserName();
                                // Resubscribes only when a self user name exists.
                                if(StringUtils.isNotEmpty(username)){
                                    ChatClient.getInstance().subscribe(username);
                                }

                                Analytics.track(8, 148, null);
                                Logger.log(4, TAG, "Apply Institution Code success");
                                break;
                            case 400:
                                Analytics.track(8, 147, null);
                                Logger.log(4, TAG, "Bad Request");
                                break;
                            case 401:
                                Analytics.track(8, 107, null);
                                Logger.log(4, TAG, "User does not exist");
                                break;
                            case 403:
                                Analytics.track(8, 152, null);
                                Logger.log(4, TAG, "Institution Code already applied");
                                break;
                            default:
                                Analytics.track(8, 149, null);
                                break;
                        }
                        return 1;
                    case 1:
                        Analytics.track(8, 149, null);
                        Logger.log(4, TAG, "Request Failure");
                        return 1;
                    default:
                        break;
                }
                break;

            }

            // Caches the supported country list with the time of success, then rebuilds the
            // countries from it.
            case 9156: {
                ApiResponse apiResponse = (ApiResponse) data;
                switch (apiResponse.getStatus()) {
                    case 0:
                        switch (apiResponse.getResponseCode()) {
                            case 200:
                                SupportedCountries countryResponse = JsonUtils.fromJson(apiResponse.getBody().toString(), SupportedCountries.class);
                                // The parsed object is serialized again before caching.
                                // loadCountries reads it back as SupportedCountries.
                                Preferences.getInstance().putString("SUPPORTED_COUNTRIES_LIST", JsonUtils.toJson(countryResponse));
                                Preferences.getInstance().putLong("SUPPORTED_COUNTRIES_LAST_SUCCESS_TS", System.currentTimeMillis());
                                // The rebuild also recomputes the selected index from USER_COUNTRY
                                // or the self user's country.
                                loadCountries();
                                Analytics.track(8, 172, null);
                                Logger.log(4, TAG, "Get Supported Countries success");
                                break;
                            case 400:
                                Analytics.track(8, 173, null);
                                Logger.log(4, TAG, "Bad Request");
                                break;
                            default:
                                Analytics.track(8, 173, null);
                                break;
                        }
                        return 1;
                    case 1:
                        Analytics.track(8, 173, null);
                        Logger.log(4, TAG, "Request Failure");
                        return 1;
                    default:
                        break;
                }
                break;
            }

            // Caches the tutor groups on 200. Unlike most cases here, these analytics calls use 3
            // as the first argument.
            case 9157: {
                ApiResponse apiResponse = (ApiResponse) data;
                switch (apiResponse.getStatus()) {
                    case 0:
                        switch (apiResponse.getResponseCode()) {
                            case 200:
                                DeviceTutorGroupResponse tutorGroupResponse = JsonUtils.fromJson(apiResponse.getBody().toString(), DeviceTutorGroupResponse.class);
                                Preferences.getInstance().putString("TUTOR_GROUPS_LIST", JsonUtils.toJson(tutorGroupResponse));
                                Analytics.track(3, 174, null);
                                Logger.log(4, TAG, "Get Tutor Groups success");
                                break;
                            case 400:
                                Analytics.track(3, 175, null);
                                Logger.log(4, TAG, "Bad Request");
                                break;
                            default:
                                Analytics.track(3, 175, null);
                                break;
                        }
                        return 1;
                    case 1:
                        Analytics.track(3, 175, null);
                        Logger.log(4, TAG, "Request Failure");
                        return 1;
                    default:
                        break;
                }
                break;
            }

            // Stores the learner's translation configuration and applies a default language from
            // it.
            case 9166: {
                ApiResponse apiResponse = (ApiResponse) data;
                switch (apiResponse.getStatus()) {
                    case 0:
                        switch (apiResponse.getResponseCode()) {
                            case 200:
                                TranslationConfigurationResponse configResponse =
                                        JsonUtils.fromJson(apiResponse.getBody().toString(), TranslationConfigurationResponse.class);

                                // Both keys are written before applyDefaultTranslationLanguage,
                                // which reads them.
                                Preferences.getInstance().putString("PRIMARY_TRANSLATE_TARGET_DEFAULT", configResponse.getPrimaryTranslationCode());
                                Preferences.getInstance().putString("SUPPORTED_LANGUAGES", apiResponse.getBody().toString());

                                applyDefaultTranslationLanguage();

                                Analytics.track(8, 143, configResponse);
                                Logger.log(4, TAG, "POST_GET_TRANSLATION_CONFIG_FOR_LEARNER success");
                                break;
                            // A 400 is only logged, with no analytics event, unlike other non-200
                            // codes.
                            case 400:
                                Logger.log(4, TAG, "Bad Request");
                                break;
                            default:
                                //Not setting any translation code or Primary Translation Code
                                Analytics.track(8, 144, null);
                                Logger.log(4, TAG, "POST_GET_TRANSLATION_CONFIG_FOR_LEARNER failure. Response code = " + apiResponse.getResponseCode());
                                break;
                        }
                        return 1;
                    case 1:
                        Logger.log(4, TAG, "POST_GET_TRANSLATION_CONFIG_FOR_LEARNER Failure");
                        Analytics.track(8, 144, null);
                        return 1;
                    default:
                        break;
                }
                break;
            }
        }
        // Ids not handled above, and statuses that break out of their case, end here.
        return 3;
    }

    /**
     * Used for both SIM and IP detection, so IP_DETECTED_COUNTRY may hold a SIM-derived code.
     * completeSignIn reads it for Facebook and Google accounts.
     */
    private void setCountryFromDetection(String countryISOCode) {
        LoginController.getInstance().setSelectedCountryIndex(getCountryIndex(countryISOCode));
        Preferences.getInstance().putString("USER_COUNTRY", countryISOCode);
        // The code is stored as given even when it is not in the list and the selection fell back
        // to IN.
        Preferences.getInstance().putString("IP_DETECTED_COUNTRY", countryISOCode);
    }

    /**
     * Maps the stored partner operator code to a carrier key: 18 gives bd_robi and 16 gives
     * bd_airtel. Anything else, or no stored data, gives null.
     */
    public String getCarrierKey(){
        String pdata = Preferences.getInstance().getString("VERIFIED_PARTNER_DATA_JSON","");
        if(StringUtils.isNotEmpty(pdata)){
            VerifiedPartnerData data = JsonUtils.fromJson(pdata, VerifiedPartnerData.class);
            if(data == null || data.getOperatorCode() == null) return  null;
            switch(data.getOperatorCode()){
                case "18"://ROBI
                    return "bd_robi";
                case "16":
                    return "bd_airtel";
            }
        }
        return null;
    }

    public String getCarrierFromMsisdn(String msisdn){
        if(msisdn !=null && msisdn.length()>3){
            // Expects a number with 880 already stripped, as parseMsisdnVerification stores it.
            // Example: 1812345678 gives bd_robi, while 8801812345678 gives null. Four or more
            // characters are required.
            String opCode = msisdn.substring(0,2);
            switch(opCode){
                case "18":
                    return "bd_robi";
                case "16":
                    return "bd_airtel";
            }
        }
        return null;
    }

    /**
     * An inner class, so it reaches the enclosing instance's handler and retry task.
     */
    class ProfilePictureUploadListener implements TransferListener {

        /*
          Called when there's a state change in the object being uploaded.
         */
        @Override
        public void onStateChanged(int id, TransferState state) {
            switch (state) {
                // Completion cancels any pending retry and sets the flag, which makes a retry that
                // still runs do nothing.
                case COMPLETED:
                    Logger.log(4, "S3ProfilePictureUploadListener: Profile Picture Uploaded.");
                    mainHandler.removeCallbacks(profilePictureRetryTask);
                    Preferences.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", true);
                    break;

                // Cancelled and failed uploads both try again one minute later.
                case CANCELED:
                    Logger.log(4, "S3ProfilePictureUploadListener: Profile Picture Uploade Cancelled.");
                    scheduleProfilePicRetry();
                    break;

                case FAILED:
                    Logger.log(4, "S3ProfilePictureUploadListener: Profile Picture Uploade Failed.");
                    scheduleProfilePicRetry();
                    break;

                // Every other transfer state is ignored.
                default:
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long current, long total) {
            // no-op
        }

        /*
         * This function logs the error.
         */
        @Override
        public void onError(int id, Exception ex) {
            // Only logs. A retry happens only if the transfer also reports FAILED or CANCELED.
            Logger.log(3, "S3ProfilePictureUploadListener:onError");
        }
    }
}

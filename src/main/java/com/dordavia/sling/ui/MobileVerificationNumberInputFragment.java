/*
 * Lets a user sign in by mobile number, Facebook or Google, and reacts to sign-in progress that
 * LoginController reports through the EventBus. The number path checks the input against the
 * selected country's format, sends BD numbers through the isRobiNumber gate, requests an OTP and
 * opens OtpVerificationFragment. The social paths build a LoginDirectRequest and call loginDirect.
 * Results reach eventNotify only between onStart and onStop; it dismisses the shared progress
 * dialog and opens the catalogue, the verification screen or an error dialog. onResume replays
 * pending state kept in LoginController and Preferences, such as a sent code, a verified login or
 * stored partner data.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.config.ConfigManager;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.LanguageSettings;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.livechat.PlanRepository;
import com.dordavia.sling.model.AppLoginConflict;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.LoginDirectRequest;
import com.dordavia.sling.model.VerifiedPartnerData;
import com.dordavia.sling.types.LoginType;
import com.dordavia.sling.utils.AppVersionUtils;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StoreLinks;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.facebook.CallbackManager;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

/**
 * Acts as the click listener for its own views and for every dialog it builds. Dialog buttons
 * share the ids btnAction, btnPositive and btnNegative, so onClick tells them apart by the integer
 * view tag.
 */
public class MobileVerificationNumberInputFragment extends BaseFragment implements View.OnClickListener, EventListener {

    private View rootView;
    private ImageView countryFlagView;
    private TextView countryCodeView;
    private TextView countryHintView;
    private TextView alreadyReceivedOtpView;
    private TextView termsOfServiceView;
    private EditText mobileNumberInput;
    private TextInputLayout mobileNumberLayout;
    private Button nextButton;
    /**
     * mobileNumber is overwritten from several places: the text watcher, onNextClicked,
     * startMobileLogin and openVerificationScreen. Whatever it holds when event 11 arrives is what
     * gets passed to completeSignIn.
     */
    private String mobileNumber, institutionCode, userId;
    /**
     * canSubmit mirrors the next button's enabled state and gates the keyboard Done action.
     * isStarted is true only between onStart and onStop, and openVerificationScreen checks it
     * before replacing the fragment.
     */
    private boolean canSubmit, isStarted;
    private BaseActivity host;
    private LoadingDialog progressDialog;
    private Handler mainHandler, inputHandler;
    private LinearLayout countryCodeContainer;
    private ConfirmDialog appConflictDialog, unavailableDialog, infoDialog;
    private AccountSuspendedDialog suspendedDialog;
    /**
     * Only the first dismissal of the country picker reveals the flag and code views; later
     * dismissals just refresh them.
     */
    private boolean countryChangedOnce = false;
    /**
     * Set by event 198 and read when the conflict dialog is built and answered. It is cleared
     * after either button so a stale conflict is not reused.
     */
    private AppLoginConflict appLoginConflict = null;
    private AppUpgradeDialog upgradeDialog = null;
    GoogleSignInClient googleSignInClient;
    /**
     * Matched in onActivityResult to pick out the Google sign-in result from results that are
     * forwarded to the Facebook callback manager.
     */
    private int googleSignInRequestCode = 911;
    private RelativeLayout googleLoginButton;

    /**
     * Rechecks the next button after every edit, so clearing the field disables submission at
     * once.
     */
    private TextWatcher mobileTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateNextButtonState();
        }
    };
    private CallbackManager callbackManager;
    /**
     * Package-visible so FacebookLoginCallback can re-enable it. It is assigned only when Facebook
     * login is enabled, which is why setSocialButtonsEnabled null-checks it.
     */
    RelativeLayout facebookLoginButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity; setTitle, replaceFragment and the dialogs all go
        // through it, and any other activity fails this cast.
        host = (BaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView registers the Facebook callback against it and before
        // onActivityResult forwards results into it.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frg_enter_mobile_number_to_verify, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The institution code is only carried through and passed on to
            // OtpVerificationFragment in openVerificationScreen.
            institutionCode = bundle.getString("KEY_INSTITUTION_CODE");
        }
        host.setTitle(R.string.title_get_started);
        host.invalidateOptionsMenu();
        setHasOptionsMenu(true);
        googleSignInClient = LoginController.getInstance().getGoogleSignInClient(getContext());
        initViews();
        // The upgrade dialog cannot be cancelled, so when an upgrade is required the only way
        // forward is its action button.
        if (AppVersionUtils.isUpgradeRequired()) showUpgradeDialog();
        return rootView;
    }

    /**
     * A blank configured message falls back to a default string, and a blank upgrade URL falls
     * back to the store URL from ApiEndpoints. The action opens that URL and finishes the host, so
     * the user cannot stay on this screen with the old version.
     */
    private void showUpgradeDialog() {
        upgradeDialog = new AppUpgradeDialog(host);
        upgradeDialog.setContentView(R.layout.dlg_app_upgrade);
        String upgradeMessage = AppVersionUtils.getUpgradeMessage();
        if (StringUtils.isBlank(upgradeMessage)) upgradeMessage = getString(R.string.dlg_msg_app_upgrade_default);
        com.dordavia.sling.ui.utils.views.TextView upgradeMsgView = upgradeDialog.findViewById(R.id.tvAppUpgradeMessage);
        upgradeMsgView.setText(upgradeMessage);
        upgradeDialog.findViewById(R.id.btnAppUpgradeAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeDialog.dismiss();
                // The listener is attached to just this one button, so this switch has a single
                // case.
                switch (v.getId()) {
                    case R.id.btnAppUpgradeAction:
                        String upgradeUrl = AppVersionUtils.getUpgradeUrl();
                        if (StringUtils.isBlank(upgradeUrl)) upgradeUrl = ApiEndpoints.ApiEndpoint.SLING_APP_PLAY_STORE_URL.getUrl();
                        UiUtils.openUrl(host, upgradeUrl);
                        host.finish();
                        break;
                }
            }
        });
        upgradeDialog.setCancelable(false);
        upgradeDialog.show();
    }


    /**
     * Logs in directly with a number supplied by partner data instead of an OTP. The UI updates go
     * through runOnUiThread, so this method does not depend on the calling thread. The request
     * carries the given carrier as well as a carrier key taken from LoginController.
     */
    private void startMobileLogin(final String verificationData, String carrier) {
        mobileNumber = verificationData;
        //showing progress dialog
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mobileNumberInput.setText(mobileNumber);
                progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_verifying_mobile_number_msg));
                showDialog(progressDialog);
            }
        });
        // calling login
        String carrierKey = LoginController.getInstance().getCarrierKey();
        String ISOCode = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getISOCode();
        // Only BD gets a fallback carrier key derived from the number itself. Other countries send
        // a null key when LoginController has none.
        if(carrierKey == null && ISOCode.equals("BD")){
            carrierKey = LoginController.getInstance().getCarrierFromMsisdn(this.mobileNumber);
        }
        // The calling code loses its first character and the trimmed number is appended; for
        // example "+44" and "7700900123 " give "447700900123".
        String MSISDN = UiUtils.stripFirstChar(countryCodeView.getText().toString())+mobileNumber.trim();
        LoginController.getInstance().loginDirect(
                new LoginDirectRequest(
                        MSISDN,
                        carrierKey,
                        ISOCode,
                        StoreLinks.getAppId(),
                        LoginType.phoneNumber.ordinal(),
                        carrier,
                        LoginController.getInstance().buildReferrerInfo()
                )
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps eventNotify from touching the UI
        // while the fragment is not visible.
        registerNotifications();
        isStarted = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the screen session opened by trackScreen in onResume.
        Analytics.getInstance().endScreen(getActivity(), "FrgMobileVerificationNumberInput");
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterNotifications();
        isStarted = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Delayed posts still waiting would run on a fragment without its views.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler = null;
        inputHandler = null;
        // Resetting these flags stops a later onResume from replaying a finished verification or
        // login through handleVerificationAction or resendVerificationCode.
        LoginController.getInstance().setOtpVerified(false);
        LoginController.getInstance().setLoginType(-1);
    }


    private void registerNotifications() {
        // All three channels deliver to eventNotify with the same priority of 1000. They must stay
        // in step with unregisterNotifications.
        EventBus.getInstance().getChannel(8).register(this, 1000);
        EventBus.getInstance().getChannel(3).register(this, 1000);
        EventBus.getInstance().getChannel(15).register(this, 1000);
    }

    private void unregisterNotifications() {
        EventBus.getInstance().getChannel(8).unregister(this);
        EventBus.getInstance().getChannel(3).unregister(this);
        EventBus.getInstance().getChannel(15).unregister(this);
    }


    private boolean isValidNumber(String number) {
        String mobileNumberFormat = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getMobileNumberFormat();
        // A blank format accepts any input. Otherwise String.matches must match the whole string,
        // so with a format such as "\\d{10}" the input "12345" fails, and so does untrimmed input
        // with a trailing space.
        if (StringUtils.isBlank(mobileNumberFormat))
            return true;
        else
            return number.matches(mobileNumberFormat);
    }

    private void initViews() {
        countryFlagView = rootView.findViewById(R.id.ivCountryFlag);
        int flag = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getFlagResId();
        countryFlagView.setImageResource(flag);
        countryCodeView = rootView.findViewById(R.id.tvCountryCode);
        String callingCode = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getCallingCode();
        countryCodeView.setText(callingCode);
        countryHintView = rootView.findViewById(R.id.tvCountryHint);
        countryCodeContainer = rootView.findViewById(R.id.llCountryCode);
        alreadyReceivedOtpView = (TextView) rootView.findViewById(R.id.tvAlreadyReceivedOtp);
        alreadyReceivedOtpView.setOnClickListener(this);
        termsOfServiceView = (TextView) rootView.findViewById(R.id.tvTermsOfService);
        setupTermsOfService();
        // Until USER_COUNTRY is stored, the flag and code are hidden and the hint is shown.
        // isCountryVisible then stays false, so the next button remains disabled.
        if (StringUtils.isBlank(Preferences.getInstance().getString("USER_COUNTRY", "")))
            setCountryVisible(false);
        else
            setCountryVisible(true);

        countryCodeContainer.setOnClickListener(this);
        mobileNumberLayout = rootView.findViewById(R.id.tlMobileNo);
        mobileNumberInput = rootView.findViewById(R.id.etMobileNo);
        mobileNumberInput.clearFocus();
        mobileNumberInput.addTextChangedListener(mobileTextWatcher);
        mobileNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done submits only under the same condition that enables the next button.
                // Otherwise it returns false and the IME's default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE && canSubmit) {
                    onClick(nextButton);
                    handled = true;
                }
                return handled;
            }
        });
        nextButton = rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        // A single non-cancelable progress dialog is shared by every flow; only the event handlers
        // and error paths dismiss it.
        progressDialog = new LoadingDialog(rootView.getContext());
        progressDialog.setCancelable(false);
        //taking the focus out
        ((LinearLayout) rootView.findViewById(R.id.parentEnterNumber)).requestFocus();
        // Both handlers bind to the main looper because onCreateView runs on the main thread. They
        // are cleared in onDestroyView.
        mainHandler = new Handler();
        inputHandler = new Handler();
        setupSocialLogin();
    }

    private void setupSocialLogin() {
        boolean isFacebookEnabled = LoginController.getInstance().isFacebookLoginEnabled();
        boolean isGoogleEnabled = LoginController.getInstance().isGoogleLoginEnabled();
        View containerView = rootView.findViewById(R.id.llSocialLoginContainer);
        // The whole social block is hidden only when both providers are disabled. This method runs
        // again on event 222 to apply changed flags.
        UiUtils.setVisibleOrGone(containerView, isFacebookEnabled || isGoogleEnabled);
        setupFacebookLogin(isFacebookEnabled);
        setupGoogleLogin(isGoogleEnabled);
    }

    private void setupGoogleLogin(boolean isGoogleEnabled) {
        googleLoginButton = (RelativeLayout) rootView.findViewById(R.id.rlGoogleLogin);
        if (isGoogleEnabled) {
            googleLoginButton.setVisibility(View.VISIBLE);
            googleLoginButton.setOnClickListener(this);
        } else {
            googleLoginButton.setVisibility(View.GONE);
        }
    }

    private void setupTermsOfService() {
        String termsText = getString(R.string.lbl_terms_of_service);
        SpannableString termsSpanString = new SpannableString(termsText);
        // The two links use fixed character ranges of lbl_terms_of_service, 63–79 and 84–98. Any
        // translation must be at least 98 characters long and keep its link words at those
        // offsets, or setSpan throws or highlights the wrong text.
        termsSpanString.setSpan(new TermsClickableSpan(getActivity()), 63, 79, 0);
        termsSpanString.setSpan(new TermsClickableSpan(getActivity()), 84, 98, 0);
        termsOfServiceView.setText(termsSpanString, TextView.BufferType.SPANNABLE);
        termsOfServiceView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupFacebookLogin(boolean isFacebookEnabled) {
        if (isFacebookEnabled) {
            rootView.findViewById(R.id.llFbLoginContainer).setVisibility(View.VISIBLE);
            facebookLoginButton = (RelativeLayout) rootView.findViewById(R.id.rlFacebookLogin);
            facebookLoginButton.setOnClickListener(this);

            // LoginManager reports results only through callbackManager, which is fed from
            // onActivityResult; the callback receives this fragment so it can call
            // loginWithFacebook.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this));
        } else {
            rootView.findViewById(R.id.llFbLoginContainer).setVisibility(View.GONE);
        }
    }
    /**
     * Both link spans open the same terms URL. The styling draws the links in the primary color
     * with no underline.
     */
    public class TermsClickableSpan extends ClickableSpan {
        Context context;

        TermsClickableSpan(Context activityHost) {
            context = activityHost;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            // The typeface is loaded from assets each time the span is drawn.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
            textPaint.setColor(
                    context.getResources().getColor(R.color.primary));
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(typeface);
            textPaint.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            UiUtils.openExternalLink(getString(R.string.utter_tos_url));
        }
    }

    /**
     * Package-visible so FacebookLoginCallback and FacebookProfileTracker can call it once a
     * profile exists. It sends the request first and then shows the progress dialog, which an
     * event handler later dismisses.
     */
    void loginWithFacebook(Profile profile) {
        Logger.log(Log.INFO, "FrgMobileVerificationNumberInput", "Facebook Login success");
        String ISOCode = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getISOCode();
        // A country detected from the IP address takes precedence, and the selected country's ISO
        // code is used only when none is stored.
        String countryCode = Preferences.getInstance().getString("IP_DETECTED_COUNTRY", ISOCode);
        String carrier = LoginController.getInstance().getCarrierKey();
        LoginController.getInstance().loginDirect(
                new LoginDirectRequest(
                        carrier,
                        countryCode,
                        StoreLinks.getAppId(),
                        LoginType.facebook.ordinal(),
                        profile.getId(),
                        profile.getName(),
                        profile.getProfilePictureUri(250,250).toString(),
                        LoginController.facebookLoginType,
                        LoginController.getInstance().buildReferrerInfo()
                )
        );
        progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_signin_msg));
        showDialog(progressDialog);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Facebook callback manager. Only the Google request code
        // is handled further here.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == googleSignInRequestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    /**
     * The tag cases match the numbers used when each dialog is built: 1 unavailableDialog, 2
     * appConflictDialog, 3 infoDialog, 4 suspendedDialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAction:
                // Views with id btnAction must carry an Integer tag; a missing tag fails when it
                // is unboxed.
                int tag = (int) view.getTag();
                switch (tag) {
                    case 1:
                        dismissDialog(unavailableDialog);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_verifying_verification_code_msg));
                                showDialog(progressDialog);
                            }
                        });

                        LoginController.getInstance().requestRobiVerification();
                        break;

                    case 4:
                        if (suspendedDialog != null)
                            suspendedDialog.dismiss();
                        String emailBody = getString(R.string.contact_support_mail_body);
                        // userId comes from event 234 or from the IS_BLOCKED arguments. When
                        // present it is formatted into the support mail body.
                        if (StringUtils.isNotBlank(userId)) {
                            emailBody = String.format(getString(R.string.payment_help_mail_body), userId);
                        }
                        UiUtils.sendEmail(getActivity().getString(R.string.support_email), getString(R.string.suspended_account_mail_subject), emailBody);
                        // Clearing the arguments stops onResume from seeing IS_BLOCKED again and
                        // reopening the suspended dialog.
                        if (getArguments() != null)
                            getArguments().clear();
                        userId = "";
                        break;
                }
                break;
            case R.id.btnNegative:
                switch ((int) view.getTag()) {
                    case 2:
                        dismissDialog(appConflictDialog);
                        // The social buttons were disabled when their login started, so declining
                        // the conflict must re-enable them.
                        setSocialButtonsEnabled(true);
                        appLoginConflict = null;
                        break;
                }
                break;
            case R.id.btnNext:
                onNextClicked();
                break;
            case R.id.btnPositive:
                switch ((int) view.getTag()) {
                    case 1:
                        // The one-button dialog answers through btnPositive: check the number with Robi.
                        dismissDialog(unavailableDialog);
                        progressDialog.setMessage(getString(R.string.str_progress_verifying_verification_code_msg));
                        showDialog(progressDialog);
                        LoginController.getInstance().requestRobiVerification();
                        break;
                    case 2:
                        dismissDialog(appConflictDialog);
                        // Only an existing conflict opens its download URL and re-enables the
                        // social buttons.
                        if (appLoginConflict != null) {
                            UiUtils.openUrl(getActivity(), appLoginConflict.getAppDownloadURL());
                            appLoginConflict = null;
                            setSocialButtonsEnabled(true);
                        }
                        break;
                    case 3:
                        dismissDialog(infoDialog);
                        // The info dialog built by showErrorDialog leaves the screen through the
                        // activity's back handling when acknowledged.
                        getActivity().onBackPressed();
                        break;
                }
                break;
            case R.id.ivCancel:
                // Applies the same cleanup as tag 4 but sends no email.
                if (suspendedDialog != null)
                    suspendedDialog.dismiss();
                if (getArguments() != null)
                    getArguments().clear();
                userId = "";
                break;
            case R.id.llCountryCode:
                final CountryPickerDialog dialog = new CountryPickerDialog(getActivity());
                // The listener runs on every dismissal, changed or not, and reads the selected
                // country index back from LoginController.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Country country = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());
                        // show country view if it was hidden previously
                        if (!countryChangedOnce) {
                            setCountryVisible(true);
                            countryChangedOnce = true;
                        }
                        // The flag, code and refreshed configuration follow whichever country is
                        // selected once the picker closes.
                        countryFlagView.setImageResource(country.getFlagResId());
                        countryCodeView.setText(country.getCallingCode());
                        ConfigManager.getInstance().refreshConfiguration();
                    }
                });
                dialog.show();
                break;
            case R.id.rlFacebookLogin:
                // The button stays disabled until FacebookLoginCallback or a later event
                // re-enables it, which blocks a second concurrent login.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
                facebookLoginButton.setEnabled(false);
                break;
            case R.id.rlGoogleLogin:
                Intent signInIntent = googleSignInClient.getSignInIntent();
                // Re-enabled by handleGoogleSignInResult on failure, or by the event handlers
                // after the login request.
                startActivityForResult(signInIntent, googleSignInRequestCode);
                googleLoginButton.setEnabled(false);
                break;
            case R.id.tvAlreadyReceivedOtp:
                // Skips sending a new code and goes straight to the OTP screen, with the same BD
                // gate as onNextClicked. openVerificationScreen then uses the stored
                // LAST_MOB_NO_ENTERED_FOR_VERIFICATION value, not the text typed here.
                String number = mobileNumberInput == null ? "" : mobileNumberInput.getText().toString().trim();
                if (!StringUtils.isBlank(number) && isValidNumber(number)) {
                    if (getCountryIsoCode().equals("BD") && !isRobiNumber(number)) {
                        showRobiUnavailableDialog();
                    } else {
                        openVerificationScreen();
                    }
                }
                break;
        }
    }

    /**
     * Shows the progress dialog, tracks the click, stores the number and requests an OTP from
     * LoginController. A later event then opens the verification screen or reports the failure.
     */
    private void sendVerificationCode() {
        dismissDialog(appConflictDialog);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_sending_verification_code_msg));
                showDialog(progressDialog);
            }
        });


        // track button click
        AnalyticsEvent event = new AnalyticsEvent.AnalyticsEventBuilder("SignUp", "BTN_CLICKED", getString(R.string.anl_send_verification_code_btn_click)).build();
        Analytics.getInstance().trackEvent(event);

        // Stores mobileNumber as onNextClicked set it, untrimmed, before the field is read again.
        // openVerificationScreen and onResume read this value back.
        Preferences.getInstance().putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", mobileNumber);
        mobileNumber = mobileNumberInput.getText().toString();
        String countryCallingCode = UiUtils.stripFirstChar(countryCodeView.getText().toString());
        LoginController.getInstance().requestOtp(getContext(), countryCallingCode + mobileNumber.trim());
    }


    /**
     * Disables the next button if the mobile number entered is empty or no country is shown, and enables
     * the button if user has entered something on the mobile number box
     */
    private void updateNextButtonState() {
        // A number that is blank after trimming, or a hidden country, disables the button and dims
        // it to half opacity.
        mobileNumber = mobileNumberInput.getText().toString().trim();
        if (StringUtils.isBlank(mobileNumber) || !isCountryVisible()) { // number or country selected is blank
            canSubmit = false;
            nextButton.setAlpha(0.5f);
            // The input error is cleared through inputHandler 50 ms later rather than at once.
            inputHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mobileNumberLayout.setError(null);
                }
            }, 50);
        } else { // both input and country code are selected
            canSubmit = true;
            nextButton.setAlpha(1f);
        }
        nextButton.setEnabled(canSubmit);
    }

    /**
     * Method is called after the user has entered a mobile number and selected a country
     */
    private void onNextClicked() {
        mobileNumber = mobileNumberInput.getText().toString();
        // Validation runs on the untrimmed text. A valid BD number that fails isRobiNumber gets
        // the unavailable dialog; any other valid number clears the error and requests an OTP.
        if (!isValidNumber(mobileNumber))
            mobileNumberLayout.setError(getString(R.string.error_invalid_mobile_no));
        else {
            // check whether robi and BD are selected
            if (LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getISOCode().equals("BD")
                    && !isRobiNumber(mobileNumber)) {
                showRobiUnavailableDialog();
            } else {
                mobileNumberLayout.setError(null);
                sendVerificationCode();
            }
        }

    }

    /**
     * Checks only the first two characters of the number as typed, without the country code:
     * "1812345678" passes and "1712345678" does not. The input must be at least two characters
     * long, or substring throws.
     */
    private boolean isRobiNumber(String number) {
        return (number.substring(0, 2).equals("16") || number.substring(0, 2).equals("18"));
    }

    /**
     * Returns "" when there is no country or no ISO code, so callers can compare with equals
     * without a null check.
     */
    private String getCountryIsoCode() {
        Country country = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());
        String isoCode = country != null ? country.getISOCode() : null;
        return isoCode == null ? "" : isoCode;
    }

    /**
     * This will open the ScrCatalogue activity after login successfull.
     */
    private void openCatalogue() {
        // The extra tells the catalogue that it was reached from login. Finishing the activity
        // keeps back navigation from returning to this screen.
        Intent i = new Intent(getActivity(), ScrCatalogue.class);
        i.putExtra("EXTRA_ARRIVING_FROM_LOGIN", true);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * The conflict is checked again inside the runnable because the negative or positive button
     * may clear it before the runnable runs. A new dialog is built each time from the conflict's
     * message.
     */
    private void showAppConflictDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appLoginConflict != null) {
                    appConflictDialog = new ConfirmDialog(getActivity(), 2,
                            appLoginConflict.getErrorMessage(), getString(R.string.open_app_cap),
                            getString(R.string.dlg_btn_ok), false, MobileVerificationNumberInputFragment.this
                    );
                    showDialog(appConflictDialog);
                }
            }
        });
    }

    @Override
    public int eventNotify(int id, final Object data) {
        int result;
        switch (id) {
            case 11: // signed in
                // The sign-in is completed with whatever number mobileNumber last held, before the
                // UI moves on.
                LoginController.getInstance().completeSignIn(mobileNumber);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        // The social buttons stay disabled while the catalogue opens, so no second
                        // login can start.
                        setSocialButtonsEnabled(false);
                        openCatalogue();
                    }
                });
                result = 2;
                break;
            case 12:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });
                showErrorDialog(R.string.str_err_client_disconnected);
                result = 2;
                break;
            case 13:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });
                showErrorDialog(R.string.str_err_communication_error);
                result = 2;
                break;
            case 28: // chat server authentication failed, clear the stored credentials
                Preferences.getInstance().putString("CHAT_SERVER_USER_NAME", "");
                Preferences.getInstance().putString("CHAT_SERVER_PASSWORD", "");
                Preferences.getInstance().putBoolean("USER_LOGGED_IN", false);
                Preferences.getInstance().putString("USERS_DIRECTORY", "");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });
                showErrorDialog(R.string.str_err_xmpp_auth_failure);
                result = 2;
                break;
            // For these two events the only reaction is dismissing the progress dialog.
            case 172:
            case 173:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });
                result = 3;
                break;
            // After dismissing the progress dialog, stored partner data is checked again and may
            // start startMobileLogin.
            case 182:
            case 183:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });
                checkPartnerData();
                result = 3;
                break;
            case 194: { // verification code sent
                // The delays depend on data. With non-null data, as from resendVerificationCode,
                // the dialog closes after 100 ms and the screen opens 100 ms later (200 ms in
                // total). With null data the times are 1000 ms and 500 ms (1500 ms).
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openVerificationScreen();
                            }
                        }, data == null ? 500 : 100);
                    }
                }, data != null ? 100 : 1000);
                result = 1;
                break;
            }
            case 195: {
                // The error is delayed by the same 1000 ms as the other delayed paths.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_sending_verification_code_failed);
                    }
                }, 1000);
                result = 1;
                break;
            }
            case 197:
                dismissDialog(progressDialog);
                if (data != null) {
                    // Non-null data must be an Integer string resource id, because it is passed
                    // straight to getString.
                    showErrorDialog((Integer) data);
                } else {
                    showErrorDialog(R.string.error_occurred);
                }
                // Records a failed OTP sign-up with Crashlytics Answers.
                Answers.getInstance().logSignUp(new SignUpEvent().putMethod(getString(R.string.otp)).putSuccess(false));
                result = 2;
                break;
            case 198: {
                // Stored before the delay so the posted runnable and showAppConflictDialog can
                // read it.
                appLoginConflict = (AppLoginConflict) data;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showAppConflictDialog();
                    }
                }, 1000);
                result = 3;
                break;
            }
            case 199: {
                // Marks this number as verified, so onResume's freshLogin check hides the
                // already-received-code link for it.
                Preferences.getInstance().putString("LAST_VERIFIED_MOB_NO", mobileNumber);
                // Moves the credential login and catalogue fetch off the main thread; see
                // ConnectChatTask.
                new ConnectChatTask().execute();
                result = 3;
                break;
            }
            case 200: {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_something_went_wrong);
                    }
                }, 1000);
                // The buttons are re-enabled at once, while the error dialog appears 1000 ms
                // later.
                setSocialButtonsEnabled(true);
                result = 3;
                break;
            }
            case 222:
                // Rebuilds the social login area so changed Facebook and Google flags take effect.
                setupSocialLogin();
                result = 2;
                break;
            case 234: // account suspended
                if (data != null) {
                    // Kept for the support email built on tag 4 in onClick.
                    userId = (String) data;
                }
                dismissDialog(progressDialog);
                setSocialButtonsEnabled(true);
                showAccountSuspended();
                result = 2;
                break;
            default:
                result = 3;
                break;
        }
        return result;
    }


    private void openVerificationScreen() {
        // Delayed runnables from event 194 can fire after onStop. This guard keeps them from
        // replacing fragments while the fragment is stopped.
        if (isStarted) {
            LoginController.getInstance().setOtpVerified(false);
            // The number shown on the OTP screen always comes from preferences, so it matches what
            // sendVerificationCode stored.
            mobileNumber = Preferences.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
            Fragment fragment = new OtpVerificationFragment();
            Bundle bundle = new Bundle();
            bundle.putString("mobileNumber", mobileNumber);
            bundle.putString("KEY_INSTITUTION_CODE", institutionCode);
            fragment.setArguments(bundle);
            ((BaseActivity) getActivity()).replaceFragment(fragment, R.id.flContainer);
        }
    }

    /**
     * Each call builds a new infoDialog and overwrites the field, so tag 3 dismisses only the most
     * recent one.
     */
    private void showErrorDialog(final int errorMessage) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built with tag 3, so acknowledging it triggers the back navigation in onClick.
                infoDialog = new ConfirmDialog(getActivity(), 3,
                        getString(errorMessage), getString(R.string.dlg_btn_ok), false,
                        MobileVerificationNumberInputFragment.this
                );
                infoDialog.show();
            }
        });
    }

    /**
     * The dialog is built once and reused. Showing it only when it is not already visible keeps
     * repeated events or resumes from stacking copies.
     */
    private void showAccountSuspended() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (suspendedDialog == null) {
                    suspendedDialog = new AccountSuspendedDialog(getActivity(), 4,
                            getString(R.string.msg_account_suspended), getString(R.string.lbl_contact_support),
                            R.drawable.ic_caution_alert, MobileVerificationNumberInputFragment.this, MobileVerificationNumberInputFragment.this
                    );
                }
                if (!suspendedDialog.isShowing())
                    suspendedDialog.show();
            }
        });
    }

    /**
     * Hides or shows the flag and country code
     *
     * @param isVisible to show country code and flag
     */
    private void setCountryVisible(boolean isVisible) {
        // The hint is shown exactly when the flag and code are hidden.
        countryFlagView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        countryCodeView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        countryHintView.setVisibility(!isVisible ? View.VISIBLE : View.GONE);
    }

    private boolean isCountryVisible() {
        // Both views must be visible. updateNextButtonState uses this as its country check.
        return countryFlagView.getVisibility() == View.VISIBLE && countryCodeView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().trackScreen(getActivity(), "FrgMobileVerificationNumberInput",
                new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_login_mobile_number)).build());
        // onResume can run before the input exists, so the prefill is skipped in that case.
        if (mobileNumberInput != null) {
            String number = Preferences.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
            // A code counts as pending only if the last entered number differs from the last
            // verified one: entered "123" and verified "123" hide the link, while verified "456"
            // shows it and prefills "123".
            boolean freshLogin = !Preferences.getInstance().getString("LAST_VERIFIED_MOB_NO", "").equals(number);
            if (StringUtils.isNotBlank(number) && freshLogin) {
                mobileNumberInput.setText(number);
                alreadyReceivedOtpView.setVisibility(View.VISIBLE);
            } else {
                alreadyReceivedOtpView.setVisibility(View.GONE);
            }
        }

        // Arguments with IS_BLOCKED show the suspended dialog and skip the replay of verification
        // state below. The dialog's actions clear the arguments afterwards.
        if (getArguments() != null && getArguments().getBoolean("IS_BLOCKED", false)) {
            userId = getArguments().getString("USER_ID", "");
            showAccountSuspended();
        } else {
            userId = "";
            int loginType = LoginController.getInstance().getLoginType();
            // Replays the stored login type first. Only when it is neither 0 nor 1 is a code
            // resend considered, and that happens only if LoginController reports the OTP as
            // verified.
            if (!handleVerificationAction(loginType)) {
                resendVerificationCode(LoginController.getInstance().isOtpVerified());
            }
            // In the unblocked branch, stored partner data is checked on every resume, after the
            // replay above.
            checkPartnerData();
        }
    }

    /**
     * Reads partner data saved as JSON in preferences. Nothing happens if the JSON is blank, fails
     * to parse, has blank verification data or has an unhandled partner ID.
     */
    private void checkPartnerData() {
        String json = Preferences.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", "");
        if (StringUtils.isNotBlank(json)) {
            VerifiedPartnerData partnerData = JsonUtils.fromJson(json, VerifiedPartnerData.class);
            if (partnerData != null) {
                String verificationDataObj = partnerData.getPartnerVerificationDataObj();
                if (StringUtils.isNotBlank(verificationDataObj)) {
                    // Only partner ID 1 is handled; its verification data is used as the mobile
                    // number for startMobileLogin.
                    switch (partnerData.getPartnerID()) {
                        case 1:
                            startMobileLogin(verificationDataObj, LoginController.telcoRobi);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Passes false to skip the resend.
     */
    public void resendVerificationCode(boolean canSend) {
        if (canSend) {
            // The stored string is never null, even when empty, so event 194 takes its short 200
            // ms path.
            eventNotify(194, Preferences.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", ""));
        }
    }

    /**
     * Returns true for 0 and 1, which tells onResume to skip the resend check.
     */
    public boolean handleVerificationAction(int verificationAction) {
        boolean performed = true;
        switch (verificationAction) {
            case 0:
                // eventNotify has no case for 196, so this call ends in its default branch.
                eventNotify(196, null);
                break;
            case 1:
                eventNotify(199, null);
                break;
            default:
                performed = false;
                break;
        }
        return performed;
    }

    /**
     * The dialog is built once and reused. Its single button answers through btnPositive with tag
     * 1, which requests verification through requestRobiVerification.
     */
    private void showRobiUnavailableDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (unavailableDialog == null) {
                    unavailableDialog = new ConfirmDialog(getActivity(), 1,
                            getString(R.string.msg_utter_availability_for_robi), getString(R.string.dlg_btn_ok),
                            true, MobileVerificationNumberInputFragment.this);
                }
                showDialog(unavailableDialog);
            }
        });
    }

    /**
     * Mirrors loginWithFacebook, adding email. It also takes the IP-detected country first and
     * shows the progress dialog after sending the request.
     */
    private void loginWithGoogle(GoogleSignInAccount googleSignInAccount) {
        Logger.log(Log.INFO, "FrgMobileVerificationNumberInput", "Google Login success");
        String ISOCode = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getISOCode();
        String countryCode = Preferences.getInstance().getString("IP_DETECTED_COUNTRY", ISOCode);
        String carrier = LoginController.getInstance().getCarrierKey();
        // A blank name, email or photo URL becomes "", so the request never carries null for these
        // fields.
        String fullName = StringUtils.isNotBlank(googleSignInAccount.getDisplayName()) ? googleSignInAccount.getDisplayName() : "";
        String email = StringUtils.isNotBlank(googleSignInAccount.getEmail()) ? googleSignInAccount.getEmail() : "";
        String profilePic = googleSignInAccount.getPhotoUrl() != null && StringUtils.isNotBlank(googleSignInAccount.getPhotoUrl().toString()) ? googleSignInAccount.getPhotoUrl().toString() : "";
        LoginController.getInstance().loginDirect(
                new LoginDirectRequest(
                        carrier,
                        countryCode,
                        StoreLinks.getAppId(),
                        LoginType.google.ordinal(),
                        googleSignInAccount.getId(),
                        fullName,
                        email,
                        profilePic,
                        LoginController.googleLoginType,
                        LoginController.getInstance().buildReferrerInfo()
                )
        );
        progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_signin_msg));
        showDialog(progressDialog);
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in fails or is cancelled, which sends
            // control to the catch block.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            loginWithGoogle(account);
            Logger.log(Log.DEBUG,"handleSignInResult", "signInResult:success ");

        } catch (ApiException e) {
            // Re-enables the button and shows the same cancellation toast as the Facebook path.
            googleLoginButton.setEnabled(true);
            Toast.makeText(getContext(), R.string.msg_login_cancelled, Toast.LENGTH_SHORT).show();
            Logger.log(Log.DEBUG,"handleSignInResult", "signInResult:failed code= " + e.getStatusCode() + " signInResult:failed message= " + e.getMessage());
        }
    }

    /**
     * Null checks cover a disabled Facebook login, where facebookLoginButton is never assigned.
     */
    private void setSocialButtonsEnabled(boolean isEnabled){
        if (facebookLoginButton != null)
            facebookLoginButton.setEnabled(isEnabled);
        if (googleLoginButton != null)
            googleLoginButton.setEnabled(isEnabled);
    }

    /**
     * Finishes a verified login: onPreExecute runs on the UI thread, doInBackground runs the
     * network work on a background thread, and onPostExecute reports only the no-network case.
     */
    class ConnectChatTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_signin_msg));
            showDialog(progressDialog);
            // Clearing these flags stops a later onResume from replaying event 199 and starting
            // the task again.
            LoginController.getInstance().setLoginType(-1);
            LoginController.getInstance().setOtpVerified(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a network it returns false before any login work, and onPostExecute then
            // shows the not-connected error.
            if (!NetworkUtils.isNetworkConnected()) {
                return false;
            }

            String password = Preferences.getInstance().getString("CHAT_SERVER_PASSWORD", "");
            String userName = Preferences.getInstance().getString("CHAT_SERVER_USER_NAME", "");

            // The chat server login uses stored credentials and is skipped when no password is
            // stored.
            if (!password.isEmpty()) {
                ConfigManager.getInstance().login(userName, password);
            }

            if (UtterApp.isChatEnabled) {
                // Plans are synced only when chat is enabled and language settings have been
                // updated at least once, meaning getLastUpdated is not 0.
                if (LanguageSettings.getInstance().getLastUpdated() != 0L) {
                    PlanRepository.getInstance().syncPlans(true);
                }
            }
            CatalogueManager.getInstance().fetchCatalogue();

            // Returns true whether or not the chat login succeeded; the task checks only the
            // network.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            super.onPostExecute(isConnected);
            // On true nothing happens here, so the progress dialog stays up until an event handler
            // dismisses it.
            if (!isConnected) {
                dismissDialog(progressDialog);
                showErrorDialog(R.string.msg_not_connected_to_internet);
            }
        }
    }


}

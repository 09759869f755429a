/*
 * Drives the one-time-code step of mobile sign-in. It shows the selected country's flag and
 * calling code next to the number passed in the arguments, accepts a four-character code, and
 * sends it with the number, carrier key and country ISO to LoginController. Results come back as
 * integer event ids through eventNotify, which the fragment receives on bus channels 8, 3 and 15
 * while started and also calls itself from onResume. Each id closes the progress dialog and then
 * shows an error, conflict or suspension dialog, restarts the 60-second resend timer, or runs
 * ChatLoginTask, after which event 11 opens the catalogue. LoginController's login type and
 * OTP-verified flag are shared state: onResume reads them, and ChatLoginTask and onDestroyView
 * reset them.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.LanguageSettings;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.livechat.PlanRepository;
import com.dordavia.sling.model.AppLoginConflict;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.DateUtils;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.config.ConfigManager;

public class OtpVerificationFragment extends BaseFragment implements View.OnClickListener, EventListener {

    /**
     * Counts down the resend wait and writes the remaining time to otpTimerView on each tick.
     * onFinish runs only if the timer was not cancelled; it shows a zero duration and re-enables
     * resend and back navigation through onTimerFinished.
     */
    public class OtpCountDownTimer extends CountDownTimer {

        public OtpCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            String formattedTime = DateUtils.formatDuration(0L);

            otpTimerView.setText(formattedTime);

            onTimerFinished();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The remaining time is at most the 60000 ms set in startOtpTimer, so the int cast
            // cannot overflow.
            String formattedTime = DateUtils.formatDuration((int) millisUntilFinished);

            otpTimerView.setText(formattedTime);
        }
    }

    private View rootView;
    private ImageView countryFlagView;
    private TextView countryCodeView;
    private EditText mobileNoInput;
    private EditText verificationCodeInput;
    private Button nextButton;

    private Handler handler;
    private Handler delayHandler;
    /**
     * Mirrors the next button's enabled state; the keyboard Done action submits only while this is
     * true.
     */
    private boolean nextEnabled;
    /**
     * Reassigned by updateNextButtonState (trimmed), isCodeValid (untrimmed) and the btnNext
     * branch of onClick, so its value depends on which of them ran last.
     */
    private String enteredCode;
    private AccountSuspendedDialog suspendedDialog;
    /**
     * Text delivered with event 234 and inserted into the support mail body; either
     * suspended-dialog button resets it to empty.
     */
    private String suspensionMessage;
    private String mobileNumber;
    private TextView resendCodeView;
    private ImageView editMobileButton;
    private TextInputLayout mobileNoLayout;
    private TextInputLayout verificationCodeLayout;
    private LoadingDialog progressDialog;
    private ConfirmDialog infoDialog;

    private BaseActivity host;

    private CountDownTimer otpTimer;
    private TextView otpTimerView;
    /**
     * Guards registerEventListeners because both onStart and the next button call it; without the
     * flag the fragment would register on each channel again.
     */
    private boolean listenersRegistered = false;

    /**
     * Set by event 198 and cleared by either button of the conflict dialog, which has id 888.
     */
    private AppLoginConflict loginConflict = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The same host is later cast to BaseNavigationActivity in onCreateView and to ScrLogin
        // whenever the timer starts or stops, so the activity must be all three types or a
        // ClassCastException follows.
        host = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frg_enter_verification_code, null);

        Bundle args = getArguments();
        setHasOptionsMenu(true);
        // Without arguments mobileNumber stays null, and resendCode's trim() would then throw.
        if (args != null)
            mobileNumber = args.getString("mobileNumber");

        ((BaseNavigationActivity) host).setTitle(R.string.title_get_started);
        host.invalidateOptionsMenu();

        initViews();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        registerEventListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        String analyticsScreenName = getString(R.string.anl_scr_login_otp);

        Analytics.getInstance().trackScreen(getActivity(), "FrgMobileVerificationVerificationCodeInput",
            new AnalyticsEventBuilder().setScreenName(analyticsScreenName).build());

        // Login type 0 sends event 196 and type 1 sends event 199; any other value, such as the -1
        // left by onDestroyView or ChatLoginTask, falls through to requestCode.
        if (!handleAuthState(LoginController.getInstance().getLoginType()))
            requestCode(LoginController.getInstance().isOtpVerified());
    }

    /**
     * Only a true argument does anything. It feeds event 194 into this fragment's own handler,
     * which stores the number, closes the progress dialog and restarts the resend timer.
     */
    public void requestCode(boolean requestCode) {
        if (requestCode) {
            eventNotify(194, null);
        }
    }

    /**
     * Returns true only when the state matched case 0 or case 1 and an event was sent.
     */
    public boolean handleAuthState(int authState) {
        boolean handled = true;
        switch (authState) {
            case 0:
                eventNotify(196, null);
                break;
            case 1:
                eventNotify(199, null);
                break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.getInstance().endScreen(getActivity(), "FrgMobileVerificationVerificationCodeInput");

    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterEventListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler = null;
        delayHandler = null;
        // Resets the shared login state so a later instance's onResume sees login type -1 and does
        // not repeat the sign-in step.
        LoginController.getInstance().setOtpVerified(false);
        LoginController.getInstance().setLoginType(-1);

        cancelOtpTimer();
    }

    private void registerEventListeners() {
        if (!listenersRegistered) {
            // The same second argument, 1000, is passed for each of the three channels.
            EventBus.getInstance().getChannel(8).register(this, 1000);
            EventBus.getInstance().getChannel(3).register(this, 1000);
            EventBus.getInstance().getChannel(15).register(this, 1000);
            listenersRegistered = true;
        }
    }

    /**
     * Unregisters unconditionally and clears the flag so the next onStart registers again.
     */
    private void unregisterEventListeners() {
        EventBus.getInstance().getChannel(8).unregister(this);
        EventBus.getInstance().getChannel(3).unregister(this);
        EventBus.getInstance().getChannel(15).unregister(this);
        listenersRegistered = false;
    }

    private void initViews() {
        // Init Progress Dialog
        progressDialog = new LoadingDialog(rootView.getContext());
        progressDialog.setCancelable(false);

        handler = new Handler();
        nextButton = rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);

        countryFlagView = rootView.findViewById(R.id.ivCountryFlag);
        // Assumes the selected country index is valid for the getCountries list; the same entry
        // supplies the flag and the calling code.
        countryFlagView.setImageResource(LoginController.getInstance()
            .getCountries()
            .get(LoginController.getInstance().getSelectedCountryIndex())
            .getFlagResId());
        countryCodeView = rootView.findViewById(R.id.tvCountryCode);
        countryCodeView.setText(LoginController.getInstance()
            .getCountries()
            .get(LoginController.getInstance().getSelectedCountryIndex())
            .getCallingCode());

        verificationCodeLayout = rootView.findViewById(R.id.tlVerificationCode);
        mobileNoLayout = rootView.findViewById(R.id.tlMobileNo);

        mobileNoInput = rootView.findViewById(R.id.etMobileNo);
        mobileNoInput.setText(mobileNumber);

        verificationCodeInput = rootView.findViewById(R.id.etVerificationCode);
        // A code stored earlier under this key is consumed here so it is submitted only once.
        String code = Preferences.getInstance().getString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");

        // The watcher is attached before the stored code is set, so setText runs
        // updateNextButtonState and enables the button before performClick.
        verificationCodeInput.addTextChangedListener(codeWatcher);

        // A code already received by SMS is submitted right away
        if (!StringUtils.isEmpty(code)) {
            verificationCodeInput.setText(code);
            Preferences.getInstance().putString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
            // This click runs during onCreateView, before onStart; the btnNext branch registers
            // the listeners itself so the login result is still delivered.
            nextButton.performClick();
        }

        resendCodeView = rootView.findViewById(R.id.tvResendVerificationCode);
        resendCodeView.setOnClickListener(this);

        verificationCodeInput.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // When the button is disabled, the method returns false and the editor's
                    // default Done handling applies.
                    if (nextEnabled) {
                        onClick(nextButton);
                        return true;
                    }
                }
                return false;
            }

        });

        editMobileButton = rootView.findViewById(R.id.ivEditMobileNumber);
        editMobileButton.setOnClickListener(this);

        otpTimerView = rootView.findViewById(R.id.tvOTPTimer);
        delayHandler = new Handler();
        // Every view creation starts a fresh 60-second wait, which disables resend and back
        // navigation until it ends.
        startOtpTimer();
    }

    private void showVerifyingProgress() {
        // Posted through runOnUiThread so it can be called from any thread. It clears errors on
        // both fields before showing the verifying message.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mobileNoLayout.setError(null);
                verificationCodeLayout.setError(null);
                hideKeyboard();
                progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_verifying_verification_code_msg));
                showDialog(progressDialog);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                // An invalid code only sets the field error; the break skips the network check and
                // the login call.
                if (!isCodeValid()) {
                    verificationCodeLayout.setError(getString(R.string.err_invalid_verification_code));
                    break;
                } else {
                    registerEventListeners();
                }

                if (NetworkUtils.isNetworkConnected()) {
                    // Reads the untrimmed text, the same value isCodeValid just accepted.
                    enteredCode = verificationCodeInput.getText().toString();
                    showVerifyingProgress();

                    String carrierKey = LoginController.getInstance().getCarrierKey();
                    String countryIso = LoginController.getInstance().getCurrentCountryIso();

                    String prefix = UiUtils.stripFirstChar(countryCodeView.getText().toString());

                    // The carrier is derived from the number only when no carrier key is known and
                    // the country ISO is BD.
                    if(carrierKey==null && countryIso.equals("BD")) {
                        carrierKey = LoginController.getInstance().getCarrierFromMsisdn(mobileNumber);
                    }

                    // The number sent is the prefix joined directly to mobileNumber; for example,
                    // prefix 880 and number 1712345678 give 8801712345678.
                    LoginController.getInstance().loginWithOtp(prefix + mobileNumber, enteredCode, carrierKey, countryIso);
                } else
                    UiUtils.showToast(getString(R.string.msg_not_connected_to_internet), Toast.LENGTH_SHORT);
                break;

            case R.id.tvResendVerificationCode:
                resendCode();
                break;

            // ivCancel and btnAction are the suspended dialog's buttons, which call back into this
            // listener.
            case R.id.ivCancel:
                if (suspendedDialog != null)
                    suspendedDialog.dismiss();
                suspensionMessage = "";
                break;

            case R.id.btnAction:
                if (suspendedDialog != null)
                    suspendedDialog.dismiss();

                String mailBody = getString(R.string.contact_support_mail_body);
                if (StringUtils.isNotEmpty(suspensionMessage)) {
                    // When a suspension message exists, it is formatted into the payment help body
                    // in place of the default contact body.
                    mailBody = String.format(getString(R.string.payment_help_mail_body), suspensionMessage);
                }

                UiUtils.sendEmail(getActivity().getString(R.string.support_email),
                        getString(R.string.suspended_account_mail_subject), mailBody);
                suspensionMessage = "";
                break;

            case R.id.ivEditMobileNumber:
                host.editMobileNumber();
                break;

            case R.id.btnPositive:
                // The tag is cast to int, and only 888, the id given to the conflict
                // ConfirmDialog, is handled.
                switch ((int) v.getTag()) {
                    case 888:
                        infoDialog.dismiss();
                        loginConflict = null;
                        break;

                    default:

                }
                break;

            case R.id.btnNegative:
                switch ((int) v.getTag()) {
                    case 888:
                        infoDialog.dismiss();
                        // The conflict may already be cleared, so the download URL is opened only
                        // while one is held.
                        if(loginConflict!=null) {
                            UiUtils.openUrl(getActivity(), loginConflict.getAppDownloadURL());
                            loginConflict = null;
                        }
                        break;

                    default:

                }
                break;

            default:
        }
    }

    /**
     * Closes any conflict dialog, shows the sending message and asks LoginController for a new
     * code. The resend timer is restarted later by event 194, not here.
     */
    private void resendCode() {
        dismissDialog(infoDialog);
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_sending_verification_code_msg));
                showDialog(progressDialog);
            }
        });

        String prefix = UiUtils.stripFirstChar(countryCodeView.getText().toString());

        // The number is trimmed here, unlike in the login call in onClick.
        LoginController.getInstance().requestOtp(getContext(), prefix + mobileNumber.trim());

        Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("SignUp", "BTN_CLICKED",
            getString(R.string.anl_resend_verification_code_btn_click)).build());
    }

    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            updateNextButtonState();
        }
    };

    /**
     * Runs on every edit. Empty or blank input makes the button half transparent and disabled and
     * clears the field error 50 ms later; any other text fully enables it.
     */
    private void updateNextButtonState() {
        enteredCode = verificationCodeInput.getText().toString().trim();

        if (StringUtils.isEmpty(enteredCode)) {
            nextEnabled = false;
            nextButton.setAlpha(0.5f);
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    verificationCodeLayout.setError(null);
                }
            }, 50);
        } else {
            nextEnabled = true;
            nextButton.setAlpha(1.0f);
        }

        nextButton.setEnabled(nextEnabled);
    }

    private boolean isCodeValid() {
        enteredCode = verificationCodeInput.getText().toString();
        // Accepts exactly four ASCII letters or digits: 12a4 passes, while 123, 12345 or a code
        // with a leading space fail.
        return enteredCode.matches("^[a-zA-Z0-9]{4}$");
    }

    private void openCatalogue() {
        Intent i = new Intent(getActivity(), ScrCatalogue.class);
        i.putExtra("EXTRA_ARRIVING_FROM_LOGIN", true);
        startActivity(i);
        // Finishing the host activity keeps back navigation from returning to this screen after
        // login.
        getActivity().finish();
    }

    private void showLoginConflictDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, because either conflict button may have cleared
                // the value in the meantime.
                if (loginConflict != null) {
                    infoDialog = new ConfirmDialog(getActivity(), 888, loginConflict.getErrorMessage(),
                        getString(R.string.dlg_btn_ok), getString(R.string.open_app_cap), false, OtpVerificationFragment.this);
                    infoDialog.show();
                }
            }
        });
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        // Only case 94 keeps this initial 1; every other case sets 2 or 3.
        int result = 1;

        switch (eventId) {
            case 11:
                // Sign-in is completed first; the success sign-up event is logged only if a self
                // user then exists.
                LoginController.getInstance().completeSignIn(mobileNumber);
                if (UserManager.getInstance().getSelfUser() != null) {
                    Answers.getInstance().logSignUp(new SignUpEvent().putMethod(getString(R.string.otp)).putSuccess(true));
                }

                // Closing the dialog and starting the catalogue activity are done on the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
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

            case 28:
                // Clears the stored chat credentials, the logged-in flag and the users directory
                // before reporting the failure.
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

            case 94:
                // After 1 second, closes the progress dialog and puts the error on the mobile
                // number field rather than in a dialog.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        mobileNoLayout.setError(getString(R.string.error_mobile_no_already_exists_try_login));
                    }
                }, 1000);

                break;

            case 129:
                Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("SignUp", "ACTION_AUTO_SMS_VERIFICATION",
                    getString(R.string.anl_sms_verification_code_received)).build());

                // This local variable shadows the enteredCode field.
                String enteredCode = Preferences.getInstance().getString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");

                if (!StringUtils.isEmpty(enteredCode)) {
                    // Cancelling the timer also runs onTimerFinished, re-enabling resend and back
                    // navigation, before the received code is submitted.
                    cancelOtpTimer();
                    verificationCodeInput.setText(enteredCode);
                    Preferences.getInstance().putString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
                    nextButton.performClick();
                    result = 3;
                    break;
                }
                // falls through when no code was stored

            default:
                result = 3;
                break;

            case 194:
                // The number stored here is compared by case 196 after verification.
                Preferences.getInstance().putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", mobileNumber);
                dismissDialog(progressDialog);
                startOtpTimer();
                result = 2;
                break;

            case 195:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_sending_verification_code_failed);
                    }
                }, 1000);
                result = 2;
                break;

            case 196:
                // If the last number sent for verification equals the last verified one, the
                // pending entry is cleared; the current number is then always recorded as
                // verified.
                String lastRegisteredMobileNumber = Preferences.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");

                if(lastRegisteredMobileNumber.equals(Preferences.getInstance().getString("LAST_VERIFIED_MOB_NO", ""))) {
                    Preferences.getInstance().putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
                }

                Preferences.getInstance().putString("LAST_VERIFIED_MOB_NO", mobileNumber);

                new ChatLoginTask().execute();
                result = 2;
                break;

            case 197:
                dismissDialog(progressDialog);

                if (data != null)
                    showErrorDialog((int) data);
                else
                    showErrorDialog(R.string.error_occurred);

                Answers.getInstance().logSignUp(new SignUpEvent().putMethod(getString(R.string.otp)).putSuccess(false));

                result = 2;
                break;

            case 198:
                dismissDialog(progressDialog);
                // data must be an AppLoginConflict; the dialog is built from it on the UI thread.
                loginConflict = (AppLoginConflict) data;
                showLoginConflictDialog();
                result = 3;
                break;

            case 199:
                // Unlike case 196, this case records the verified number without comparing it to
                // the pending entry.
                Preferences.getInstance().putString("LAST_VERIFIED_MOB_NO", mobileNumber);

                new ChatLoginTask().execute();
                result = 3;
                break;

            case 200:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_something_went_wrong);
                    }
                }, 1000);
                result = 3;
                break;

            case 234:
                if (data != null)
                    suspensionMessage = (String) data;

                dismissDialog(progressDialog);
                showSuspendedDialog();
                result = 2;
                break;
        }

        return result;
    }

    private void showSuspendedDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One dialog is reused, and it is shown only if not already visible, so repeated
                // 234 events do not stack dialogs.
                if (suspendedDialog == null) {
                    suspendedDialog = new AccountSuspendedDialog(getActivity(), 999, getString(R.string.msg_account_suspended),
                        getString(R.string.lbl_contact_support), R.drawable.ic_caution_alert, OtpVerificationFragment.this, OtpVerificationFragment.this);
                }

                if (!suspendedDialog.isShowing())
                    suspendedDialog.show();
            }
        });
    }

    private void showErrorDialog(final int errorMsgResId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new dialog with id 0 and no click listener.
                ConfirmDialog dialog = new ConfirmDialog(getActivity(), 0, getString(errorMsgResId),
                    getString(R.string.dlg_btn_ok), true, null);
                dialog.show();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.help_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                Analytics.getInstance().trackEvent(new AnalyticsEventBuilder("SignUp", "BTN_CLICKED",
                    getString(R.string.anl_contact_us_btn_clicked_options_menu)).build());
                HelpShiftHelper.getInstance().openHelp(getActivity(), "Help from OTP sign up");
                break;

            default:
        }

        // Returns true for any item, including those not handled here.
        return true;
    }

    private void setBackNavigationEnabled(boolean enabled) {
        ((ScrLogin) host).setBackNavigationAllowed(enabled);
    }

    private void setResendEnabled(boolean enabled) {
        resendCodeView.setEnabled(enabled);
    }

    private void setTimerVisible(boolean visible) {
        otpTimerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onTimerStarted() {
        setBackNavigationEnabled(false);
        setResendEnabled(false);
        setTimerVisible(true);
    }

    private void onTimerFinished() {
        setBackNavigationEnabled(true);
        setResendEnabled(true);
        setTimerVisible(false);
    }

    private void startOtpTimer() {
        Logger.log(3, "FrgMobileVerificationVerificationCodeInput", "initOTPTimer(): in init recording timer");
        // Cancelling first keeps at most one timer running. Its onTimerFinished call is then
        // reversed by onTimerStarted.
        cancelOtpTimer();
        otpTimer = new OtpCountDownTimer(60000L, 1000L);
        otpTimer.start();
        onTimerStarted();
        Logger.log(3, "FrgMobileVerificationVerificationCodeInput", "initOTPTimer(): recording timer started");
    }

    private void cancelOtpTimer() {
        Logger.log(3, "FrgMobileVerificationVerificationCodeInput", "cancelOTPTimer(): in cancel recording timer");
        // onTimerFinished runs only when a timer existed, so cancelling twice is harmless.
        if (otpTimer != null) {
            otpTimer.cancel();
            otpTimer = null;
            onTimerFinished();
            Logger.log(3, "FrgMobileVerificationVerificationCodeInput",
                    "cancelOTPTimer(): recording timer cancelled");
        }
    }

    /**
     * Finishes sign-in after verification. It logs in with the stored chat credentials, syncs
     * plans, fetches the catalogue off the UI thread, and shows an error only when offline.
     */
    class ChatLoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showDialog(progressDialog);

            // Resets the shared login state so a later onResume does not send event 196 or 199
            // again and start a second task.
            LoginController.getInstance().setOtpVerified(false);
            LoginController.getInstance().setLoginType(-1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!NetworkUtils.isNetworkConnected()) {
                return false;
            }

            String password = Preferences.getInstance().getString("CHAT_SERVER_PASSWORD", "");
            String userName = Preferences.getInstance().getString("CHAT_SERVER_USER_NAME", "");

            // Login is attempted only when a password is stored; the user name is passed as found,
            // even if empty.
            if (!password.isEmpty())
                ConfigManager.getInstance().login(userName, password);

            // Plans are synced only when database content is available and a language has been
            // selected (id other than 0).
            if (UtterApp.DB_CONTENT_AVAILABLE && LanguageSettings.getInstance().getSelectedLanguageId() != 0L)
                PlanRepository.getInstance().syncPlans(true);

            CatalogueManager.getInstance().fetchCatalogue();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On success the progress dialog stays open; event 11 is where it is closed and the
            // catalogue is opened.
            if (!result) {
                dismissDialog(progressDialog);
                showErrorDialog(R.string.msg_not_connected_to_internet);

            }
        }
    }
}

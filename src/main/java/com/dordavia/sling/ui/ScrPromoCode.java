/*
 * Runs the institution code flow as two server steps driven by events on channel 8. onClick checks
 * the input, disables the button and asks LoginController to verify the code. A verified event
 * starts the apply step with the same code, and each final event enables the button again and
 * shows its message. The listener is registered only between onStart and onStop.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.livechat.LoginController;

/**
 * Institution code: verifies the code (145 valid, 146/147 not), then applies it to the user, who
 * gets the institution's catalogue (148; 149 failed, 152 already applied).
 */
public class ScrPromoCode extends BaseActivity implements EventListener {

    private EditText codeView;
    private TextView messageView;
    private View applyButton;
    /**
     * The code last submitted, kept so that the apply step uses exactly the code that was
     * verified.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_promo_code);
        setTitle(R.string.title_promo_code);
        codeView = (EditText) findViewById(R.id.etPromoCode);
        messageView = (TextView) findViewById(R.id.tvPromoCodeMessage);
        applyButton = findViewById(R.id.btnApplyPromoCode);
        applyButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getInstance().getChannel(8).register(this, 1000);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, so no event reaches a stopped screen.
        EventBus.getInstance().getChannel(8).unregister(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() != R.id.btnApplyPromoCode) {
            return;
        }
        code = codeView.getText().toString().trim();
        // Empty or spaces-only input is flagged on the field and never sent.
        if (code.isEmpty()) {
            codeView.setError(getString(R.string.err_enter_code));
            return;
        }
        hideKeyboard();
        // The button stays disabled until a final result, so a double tap cannot start a second
        // check.
        applyButton.setEnabled(false);
        messageView.setText("");
        LoginController.getInstance().verifyInstitutionCode(code);
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        switch (eventId) {
            case 145:
                // Verification passed; the button stays disabled while the code is applied for the
                // signed-in user.
                LoginController.getInstance().applyInstitutionCode(UserManager.getInstance().getSelfUserName(), code);
                // Handled ids return 2; any other id falls through to 3.
                return 2;
            case 148:
                showMessage(R.string.msg_promo_code_applied);
                return 2;
            case 147:
                showMessage(R.string.msg_promo_code_invalid);
                return 2;
            case 152:
                showMessage(R.string.msg_promo_code_already_applied);
                return 2;
            case 146:
            // A failed verification and a failed apply share one message.
            case 149:
                showMessage(R.string.msg_promo_code_failed);
                return 2;
            default:
                return 3;
        }
    }

    private void showMessage(int messageId) {
        applyButton.setEnabled(true);
        messageView.setText(messageId);
    }
}

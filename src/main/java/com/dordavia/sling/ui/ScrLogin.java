/*
 * Login screen that hosts the mobile number input fragment and passes it the launching intent's
 * extras, such as USER_ID and IS_BLOCKED, unchanged. Back navigation can be switched off, which
 * shows a toast instead. When back is allowed and no user has logged in before, pressing back with
 * an empty fragment back stack opens the walkthrough instead of closing the screen.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;

public class ScrLogin extends BaseNavigationActivity {
    /**
     * Starts as true and changes only through setBackNavigationAllowed.
     */
    private boolean allowBackNavigation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scr_login);

        setScreenTitle();

        Fragment fragment = new MobileVerificationNumberInputFragment();

        Intent intent = getIntent();

        if (intent != null) {
            Bundle args = intent.getExtras();
            if (args != null) {
                fragment.setArguments(args);
            }
        }

        addFragment(fragment, R.id.flContainer);
    }

    /**
     * Called from onCreate before the fragment is added.
     */
    protected void setScreenTitle() {
        setTitle(R.string.title_get_started);
    }

    @Override
    public void onBackPressed() {
        if (!allowBackNavigation) {
            Toast.makeText(this, R.string.msg_back_navigation_disabled_on_otp, Toast.LENGTH_LONG).show();
        } else {
            String lastUserName = Preferences.getInstance().getString("LAST_LOGGED_USER_NAME", "");

            // Example: a first-time user with no stored name and an empty back stack goes to the
            // walkthrough; once a fragment is on the stack, back pops it as usual.
            if (StringUtils.isEmpty(lastUserName)) {
                if (getBackStackCount() == 0) {
                    openWalkThrough();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The login screen finishes, so back from the walkthrough does not return here.
     */
    private void openWalkThrough() {
        Intent intent = new Intent(ScrLogin.this, ScrWalkThrough.class);

        startActivity(intent);

        finish();
    }

    public void setBackNavigationAllowed(boolean allowed){
        allowBackNavigation = allowed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

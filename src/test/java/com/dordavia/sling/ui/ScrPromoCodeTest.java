/*
 * Tests the institution code screen against a local backend. open signs a user in and builds
 * ScrPromoCode. apply types a code, clicks apply and waits for a message. Each test compares the
 * returned text with string resources and destroys its own controller.
 */
package com.dordavia.sling.ui;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.stubs.backend.Backend;
import com.dordavia.sling.stubs.backend.Users;
import com.dordavia.sling.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrPromoCodeTest {

    @Test
    public void validInstitutionCodeIsAppliedAndUnknownOneIsRefused() throws Exception {
        ActivityController<ScrPromoCode> controller = open("8801812345678");
        ScrPromoCode screen = controller.get();

        // The same screen first refuses an unknown code and then accepts DCC2026 for this user.
        assertEquals(screen.getString(R.string.msg_promo_code_invalid), apply(screen, "NOSUCHCODE"));
        assertEquals(screen.getString(R.string.msg_promo_code_applied), apply(screen, "DCC2026"));
        controller.pause().stop().destroy();
    }

    @Test
    public void institutionCodeIsAppliedOnceAndChangesTheGroup() throws Exception {
        ActivityController<ScrPromoCode> controller = open("8801812345690");
        ScrPromoCode screen = controller.get();
        // GROUP_ID is set to -1 first, so the check for 7 can only pass if applying the code wrote
        // that value.
        Preferences.getInstance().putInt("GROUP_ID", -1);

        assertEquals(screen.getString(R.string.msg_promo_code_applied), apply(screen, "DCC2026"));
        assertEquals(7, Preferences.getInstance().getInt("GROUP_ID", -1));
        // Applying the same code a second time for the same user must give the already-applied
        // message, not a second success.
        assertEquals(screen.getString(R.string.msg_promo_code_already_applied), apply(screen, "DCC2026"));
        controller.pause().stop().destroy();
    }

    /** Signs the user of this phone number in and opens the institution code screen. */
    private static ActivityController<ScrPromoCode> open(String phone) {
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        Preferences.getInstance().putString("BASE_URL", Backend.getBaseUrl());
        UserManager.getInstance().setSelfUserName(Users.loginByPhone(phone).userName);
        // Built without an intent; the user is already signed in through UserManager before the
        // screen is created.
        return Robolectric.buildActivity(ScrPromoCode.class).setup();
    }

    private static String apply(ScrPromoCode screen, String code) throws Exception {
        ((EditText) screen.findViewById(R.id.etPromoCode)).setText(code);
        screen.findViewById(R.id.btnApplyPromoCode).performClick();
        TextView message = (TextView) screen.findViewById(R.id.tvPromoCodeMessage);
        // Polls while the message text is empty, at most 100 times with 50 ms sleeps and the main
        // looper idled on each pass, then returns whatever text is shown.
        for (int i = 0; i < 100 && message.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return message.getText().toString();
    }
}

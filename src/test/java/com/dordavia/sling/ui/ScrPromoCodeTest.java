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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrPromoCodeTest {

    @Test
    public void validInstitutionCodeIsAppliedAndUnknownOneIsRefused() throws Exception {
        System.setProperty("sling.backend.port", "0");
        Backend.start();
        Preferences.getInstance().putString("BASE_URL", Backend.getBaseUrl());
        UserManager.getInstance().setSelfUserName(Users.loginByPhone("8801812345678").userName);
        ScrPromoCode screen = Robolectric.buildActivity(ScrPromoCode.class).setup().get();

        assertEquals(screen.getString(R.string.msg_promo_code_invalid), apply(screen, "NOSUCHCODE"));
        assertEquals(screen.getString(R.string.msg_promo_code_applied), apply(screen, "DCC2026"));
    }

    private static String apply(ScrPromoCode screen, String code) throws Exception {
        ((EditText) screen.findViewById(R.id.etPromoCode)).setText(code);
        screen.findViewById(R.id.btnApplyPromoCode).performClick();
        TextView message = (TextView) screen.findViewById(R.id.tvPromoCodeMessage);
        for (int i = 0; i < 100 && message.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return message.getText().toString();
    }
}

package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dordavia.sling.bd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrCertificateTest {

    @Test
    public void lockedCertificateSaysSoAndOffersNoSave() {
        Intent intent = new Intent().putExtra(ScrCertificate.LOCKED_EXTRA_KEY, false);
        ScrCertificate screen = Robolectric.buildActivity(ScrCertificate.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvCertificateLocked).getVisibility());
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_save_certificate));
    }
}

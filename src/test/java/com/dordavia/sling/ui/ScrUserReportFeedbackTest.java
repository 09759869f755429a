package com.dordavia.sling.ui;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dordavia.sling.bd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrUserReportFeedbackTest {

    @Test
    public void withoutReportsShowsTheEmptyMessage() {
        ScrUserReportFeedback screen = Robolectric.buildActivity(ScrUserReportFeedback.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView empty = (TextView) screen.findViewById(R.id.tvEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.getString(R.string.msg_no_reports), empty.getText().toString());
    }
}

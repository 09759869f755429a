package com.dordavia.sling.ui;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.dao.UserReportsDao;
import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrUserReportFeedbackTest {

    @Test
    public void withoutReportsShowsTheEmptyMessage() {
        ActivityController<ScrUserReportFeedback> controller = Robolectric.buildActivity(ScrUserReportFeedback.class).setup();
        ScrUserReportFeedback screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView empty = (TextView) screen.findViewById(R.id.tvEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.getString(R.string.msg_no_reports), empty.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void listsTheUsersOwnReportsOfTheCurrentProduct() {
        UserManager.getInstance().setSelfUserName("learner1");
        Preferences.getInstance().putInt("CURRENT_PRODUCT_ID", 7);
        ContentValues chapter = new ContentValues();
        chapter.put("chapterId", 70);
        chapter.put("productId", 7);
        MasterDatabase.getInstance().replace2("chapter", null, chapter);
        ContentValues topic = new ContentValues();
        topic.put("trendId", 700);
        topic.put("chapterId", 70);
        topic.put("topic", "Greetings");
        MasterDatabase.getInstance().replace2("topic", null, topic);
        new UserReportsDao().saveReport(new UserReports("learner1", 700, 1L, 0, 3, 1, 0.75f, 1000L));
        new UserReportsDao().saveReport(new UserReports("someoneElse", 700, 2L, 0, 5, 0, 1f, 1000L));

        ActivityController<ScrUserReportFeedback> controller = Robolectric.buildActivity(ScrUserReportFeedback.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) controller.get().findViewById(R.id.lvList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Greetings", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(controller.get().getString(R.string.lbl_report_counts, 3, 1), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        controller.pause().stop().destroy();
    }
}

/*
 * Seeds one chapter of product 501 with topics 901 to 903, saves four reports and checks that
 * getAllReports keeps only the current user's scored reports for the current product, keyed by
 * topic id. The self user name is swapped for the test and restored in finally, because
 * UserManager is a shared singleton that later tests read.
 */
package com.dordavia.sling.dao;

import android.content.ContentValues;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserReportsDaoTest {

    @Test
    public void onlyScoredTestReportsOfTheCurrentProductAreListed() {
        MasterDatabase db = MasterDatabase.getInstance();
        ContentValues chapter = new ContentValues();
        chapter.put("chapterId", 77);
        chapter.put("productId", 501);
        db.replace("chapter", null, chapter);
        for (int topicId = 901; topicId <= 903; topicId++) {
            ContentValues topic = new ContentValues();
            topic.put("trendId", topicId);
            topic.put("chapterId", 77);
            db.replace("topic", null, topic);
        }
        // getAllReports filters on this preference, so it must match the seeded chapter's
        // productId.
        Preferences.getInstance().putInt("CURRENT_PRODUCT_ID", 501);
        String previousUser = UserManager.getInstance().getSelfUserName();
        UserManager.getInstance().setSelfUserName("reporter-1");
        try {
            UserReportsDao dao = new UserReportsDao();
            assertTrue(dao.saveReport(new UserReports("reporter-1", 901, 1L, 1, 3, 1, 0.75f, 1000L)));
            assertTrue(dao.saveReport(new UserReports("reporter-1", 902, 2L, 2, 5, 0, 1f, 1000L)));
            // Of these four rows only 901 from reporter-1 is expected back: 903 carries a -1
            // score, 902 differs in the fourth argument, and the last row belongs to another user.
            assertTrue(dao.saveReport(new UserReports("reporter-1", 903, 3L, 1, 0, 0, -1f, 1000L)));
            assertTrue(dao.saveReport(new UserReports("someone-else", 901, 4L, 1, 1, 3, 0.25f, 1000L)));

            HashMap<Integer, UserReports> reports = dao.getAllReports();

            assertEquals(1, reports.size());
            // 3 is the fifth constructor argument of the first report, so the entry is
            // reporter-1's row and not the other user's row for the same topic.
            assertEquals(3, reports.get(901).getRightCount());
        } finally {
            UserManager.getInstance().setSelfUserName(previousUser);
        }
    }
}

/*
 * Builds the course list with one grouped query over the signed-in user's started scripts, joined
 * through topic, chapter, product and category. It then computes each product's progress with a
 * second query per row. Only scripts with a completion timestamp count toward progress.
 */
package com.dordavia.sling.livechat;

import android.content.Context;
import android.database.Cursor;

import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.viewmodel.CourseViewModel;

import java.util.ArrayList;

/**
 * The user's courses: the products in which the user has started a topic (user_bot_script).
 */
public class CourseManager {

    private static CourseManager instance;

    public static synchronized CourseManager getInstance() {
        if (instance == null) {
            instance = new CourseManager();
        }
        return instance;
    }

    /** Latest started first. */
    public ArrayList<CourseViewModel> getCourseViewModels(Context context) {
        ArrayList<CourseViewModel> courses = new ArrayList<CourseViewModel>();
        String userName = UserManager.getInstance().getSelfUserName();
        // Scripts with botStartedTimeStamp 0 are left out. Grouping by product and sorting on the
        // latest start puts the most recently resumed course first, and the started column serves
        // only that ordering.
        Cursor cursor = MasterDatabase.getInstance().rawQuery("SELECT p.productId, p.categoryId, c.catalogueId, p.productName, MAX(s.botStartedTimeStamp) AS started, p.productTopicCount"
                + " FROM user_bot_script s JOIN topic t ON s.topicId=t.trendId JOIN chapter h ON t.chapterId=h.chapterId"
                + " JOIN product p ON h.productId=p.productId JOIN category c ON p.categoryId=c.categoryId"
                + " WHERE s.userName=? AND s.botStartedTimeStamp>0 GROUP BY p.productId ORDER BY started DESC", new String[]{userName});
        while (cursor.moveToNext()) {
            // Columns by index: 0 is the product id, 1 the category id, 2 the catalogue id, 3 the
            // name, and 5 the product's topic count, which is passed on for progress.
            courses.add(new CourseViewModel(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3),
                    getProgress(userName, cursor.getInt(0), cursor.getInt(5))));
        }
        cursor.close();
        return courses;
    }

    public int getProgress(String userName, Product product) {
        return getProgress(userName, product.getProductId(), product.getProductTopicCount());
    }

    /** Finished topics of the product in percent of its topic count (the stored topics if unknown). */
    private int getProgress(String userName, int productId, int topicCount) {
        // The placeholders are bound in order: the subquery's product id, then the user name, then
        // the product id again. DISTINCT keeps a topic that was finished twice from counting
        // twice.
        Cursor cursor = MasterDatabase.getInstance().rawQuery("SELECT COUNT(DISTINCT t.trendId), (SELECT COUNT(*) FROM topic t2 JOIN chapter h2 ON t2.chapterId=h2.chapterId WHERE h2.productId=?)"
                + " FROM user_bot_script s JOIN topic t ON s.topicId=t.trendId JOIN chapter h ON t.chapterId=h.chapterId"
                + " WHERE s.userName=? AND h.productId=? AND s.botCompletionTimeStamp>0", new String[]{String.valueOf(productId), userName, String.valueOf(productId)});
        cursor.moveToFirst();
        int done = cursor.getInt(0);
        // A topic count of 0 or less falls back to counting the product's stored topic rows.
        int total = topicCount > 0 ? topicCount : cursor.getInt(1);
        cursor.close();
        // The percentage is an integer rounded down: 3 finished of 8 gives 300/8 = 37. It is
        // capped at 100 when more topics are finished than counted, and it is 0 when there are no
        // topics.
        return total > 0 ? Math.min(100, done * 100 / total) : 0;
    }
}

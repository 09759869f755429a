/*
 * Robolectric tests of the report screen. The first opens it with nothing finished and expects the
 * empty message to be shown. The second signs in, picks a product from the catalogue and finishes
 * topics on the home screen through ScrCatalogueTest's helpers. After each round it opens Reports
 * from the drawer and checks every row's topic and counts. Each activity is built from the intent
 * its predecessor started, taken from that activity's shadow. The main looper is idled before
 * views are read.
 */
package com.dordavia.sling.ui;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavia.sling.bd.R;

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
        // Runs the work posted to the main thread, so the screen has settled before the empty view
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        TextView empty = (TextView) screen.findViewById(R.id.tvEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.getString(R.string.msg_no_reports), empty.getText().toString());
        // Takes the activity through the rest of its lifecycle so nothing is left running for the
        // next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void listsTheTopicsFinishedInTheCurrentProductWithTheirCountsAndAReplayReplacesItsReport() throws Exception {
        ScrCatalogueTest.signIn("8801711000021");
        ActivityController<ScrCatalogue> catalogue = Robolectric.buildActivity(ScrCatalogue.class).setup();
        ScrCatalogueTest.waitFor(catalogue.get().findViewById(R.id.rvCatalogue), "Greetings").performClick();
        catalogue.pause().stop();
        // Home is built from the intent the catalogue started on the click, so it opens on the
        // chosen product.
        ActivityController<ScrHome> home = Robolectric.buildActivity(ScrHome.class, shadowOf(catalogue.get()).getNextStartedActivity()).setup();
        ScrCatalogueTest.finishTopic(home, "Saying hello", "Good night", "I'm fine, thanks");
        ScrCatalogueTest.finishTopic(home, "Introducing yourself", "My name is Sam", "Nice to meet you too");
        // Rows come in triples of topic, right count and wrong count: after this round, "Saying
        // hello" has 1 right and 1 wrong, and "Introducing yourself" has 2 right and 0 wrong.
        assertReports(home, "Saying hello", 1, 1, "Introducing yourself", 2, 0);

        ScrCatalogueTest.finishTopic(home, "Saying hello", "Good morning", "I'm fine, thanks");
        // The replay replaces the earlier result: "Saying hello" goes from 1 and 1 to 2 and 0, not
        // to 3 and 1, and the list still has two rows.
        assertReports(home, "Saying hello", 2, 0, "Introducing yourself", 2, 0);
        home.pause().stop().destroy();
        // The catalogue was only paused and stopped when home opened, so it is destroyed here.
        catalogue.destroy();
    }

    /** Opens Reports from the drawer and checks its rows: topic, right count, wrong count, in order. */
    private static void assertReports(ActivityController<ScrHome> home, Object... rows) {
        ((ListView) home.get().findViewById(R.id.lvDrawerMenu)).performItemClick(null, 3, 3); // "Reports"
        // Home moves to the background, as it would when the Reports screen opens over it.
        home.pause().stop();
        ActivityController<ScrUserReportFeedback> reports = Robolectric.buildActivity(ScrUserReportFeedback.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) reports.get().findViewById(R.id.lvList);
        // Six values in rows mean two expected list rows.
        assertEquals(rows.length / 3, list.getAdapter().getCount());
        for (int i = 0; i < rows.length / 3; i++) {
            // With no view to reuse, the adapter builds a fresh row.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[3 * i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            // The expected counts line is the lbl_report_counts string formatted with that row's
            // right and wrong numbers.
            assertEquals(reports.get().getString(R.string.lbl_report_counts, rows[3 * i + 1], rows[3 * i + 2]),
                    ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        }
        reports.pause().stop().destroy();
        // Brings home back to the foreground so the test can finish more topics on it and open
        // Reports again.
        home.restart().resume();
    }
}

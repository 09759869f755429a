/*
 * Turns a plan's JSON summary text into a list of points for display, doing so once in the
 * constructor.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.model.Plan;
import com.dordavia.sling.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A plan as the plans screen shows it: its summary points.
 */
public class PlanItemViewModel {

    /**
     * The list is final and filled only in the constructor, so later changes to the plan's summary
     * are not seen.
     */
    private final ArrayList<SummaryPoint> summaryPoints = new ArrayList<>();

    public PlanItemViewModel(Plan plan) {
        // A null plan skips parsing. A null plan or a null result from JsonUtils.fromJson leaves
        // the list empty, so getSummaryPoints never returns null.
        SummaryPoint[] points = plan == null ? null : JsonUtils.fromJson(plan.getSummary(), SummaryPoint[].class);
        if (points != null) {
            summaryPoints.addAll(Arrays.asList(points));
        }
    }

    public ArrayList<SummaryPoint> getSummaryPoints() {
        return summaryPoints;
    }

    /** One point of a plan's summary, with the colour ("#rrggbb") of its bullet. */
    public static class SummaryPoint {

        private String point;
        private String highlightColor;

        public String getPoint() {
            return point;
        }

        public String getHighlightColor() {
            return highlightColor;
        }
    }
}

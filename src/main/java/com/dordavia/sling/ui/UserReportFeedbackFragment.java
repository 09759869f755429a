/*
 * Lists the stored test reports for the current product's topics. All reports are loaded, keyed by
 * topic id. The walk then goes through the product's chapters and each chapter's topics in order,
 * keeping the topics that have a report. topics and rows are parallel lists that share indexes for
 * the adapter.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserReportsDao;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.ChapterManager;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.util.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's test results for the current product: each tested topic, in course order, with its
 * right and wrong answer counts.
 */
public class UserReportFeedbackFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_list, container, false);
        HashMap<Integer, UserReports> reports = new UserReportsDao().getAllReports();
        final ArrayList<Trend> topics = new ArrayList<>();
        final ArrayList<UserReports> rows = new ArrayList<>();
        // With no reports the chapter walk is skipped, and the list shows its empty message.
        if (!reports.isEmpty()) {
            int productId = Preferences.getInstance().getInt("CURRENT_PRODUCT_ID", -1);
            for (Chapter chapter : ChapterManager.getInstance().getChapters(productId)) {
                for (Trend trend : CatalogueManager.getInstance().getTrends(chapter.getChapterId())) {
                    // Reports for topics outside the current product are never matched, so they
                    // are left out.
                    if (reports.containsKey(trend.getTrendId())) {
                        topics.add(trend);
                        rows.add(reports.get(trend.getTrendId()));
                    }
                }
            }
        }
        ListView list = setUpList(view, R.string.msg_no_reports);
        // Because text1 is given as the field id, the adapter first writes toString there; getView
        // then replaces it with the topic name.
        list.setAdapter(new ArrayAdapter<UserReports>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(topics.get(position).getTopic());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getString(R.string.lbl_report_counts,
                        getItem(position).getRightCount(), getItem(position).getWrongCount()));
                return row;
            }
        });
        return view;
    }
}

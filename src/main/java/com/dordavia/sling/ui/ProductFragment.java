/*
 * Builds the chapters of one product by hand inside a LinearLayout. Each chapter gets a title row
 * followed by one row per topic from CatalogueManager, and a certificate row is added at the end
 * when any chapter exists. showChapters rebuilds everything from what ChapterManager returns for
 * productId, so it runs when the view is created and again on event 155. Event 156 only changes
 * the empty text. Registration on channel 8 lasts from onCreateView to onDestroyView.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.ChapterManager;
import com.dordavia.sling.livechat.PlanRepository;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.util.Preferences;

import java.util.ArrayList;

/**
 * The chapters of one product (argument EXTRA_PRODUCT_ID) with their topics; a topic opens its
 * chat, or the plans when it is locked; a last row opens the product's certificate. Fetched
 * chapters arrive as event 155 (156 on failure).
 */
public class ProductFragment extends Fragment implements EventListener {

    private LinearLayout chapterList;
    private TextView emptyView;
    private int productId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_product, container, false);
        chapterList = (LinearLayout) rootView.findViewById(R.id.llItems);
        emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
        // The product id is -1 when the argument is missing.
        productId = getArguments().getInt("EXTRA_PRODUCT_ID", -1);
        EventBus.getInstance().getChannel(8).register(this, 1000);
        showChapters();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().getChannel(8).unregister(this);
    }

    private void showChapters() {
        ArrayList<Chapter> chapters = ChapterManager.getInstance().getChapters(productId);
        // removeAllViews also detaches the empty view, so it is added back first. It stays at the
        // top and is visible only when there are no chapters.
        chapterList.removeAllViews();
        chapterList.addView(emptyView);
        emptyView.setVisibility(chapters.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (Chapter chapter : chapters) {
            TextView title = (TextView) inflater.inflate(R.layout.row_catalogue_text, chapterList, false);
            title.setText(chapter.getChapterName());
            chapterList.addView(title);
            for (final Trend trend : CatalogueManager.getInstance().getTrends(chapter.getChapterId())) {
                CatalogueAdapter.addItem(chapterList, trend.getTopic(), "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTopic(trend);
                    }
                });
            }
        }
        // The certificate row needs at least one chapter. Its locked state is computed when it is
        // tapped, not when it is built.
        if (!chapters.isEmpty()) {
            CatalogueAdapter.addItem(chapterList, getString(R.string.lbl_product_certificate), "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ScrCertificate.class);
                    intent.putExtra(ScrCertificate.LOCKED_EXTRA_KEY, CertificateFragment.isLocked(productId));
                    startActivity(intent);
                }
            });
        }
    }

    private void openTopic(Trend trend) {
        // Both ids default to -1 when they are not stored. For a subscribed user, the lock check
        // is skipped entirely.
        int categoryId = Preferences.getInstance().getInt("CURRENT_CATEGORY_ID", -1);
        int catalogueId = Preferences.getInstance().getInt("CURRENT_CATALOGUE_ID", -1);
        if (!PlanRepository.getInstance().isSubscribed() && trend.isTrendLocked(catalogueId, categoryId, productId)) {
            CatalogueAdapter.openPlans(getActivity());
            return;
        }
        // The selection is recorded before the chat activity starts, and the trend itself travels
        // as an extra.
        CatalogueManager.getInstance().selectTrend(trend.getTrendId());
        Intent intent = new Intent(getActivity(), ScrBotChatConversation.class);
        intent.putExtra("EXTRA_TREND", trend);
        startActivity(intent);
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        switch (eventId) {
            case 155:
                showChapters();
                return 2;
            case 156:
                // The current rows stay in place, and only the empty text changes. It is seen only
                // when no chapters are shown.
                emptyView.setText(R.string.lbl_topics_failed);
                return 2;
            default:
                return 3;
        }
    }
}

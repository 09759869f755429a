/*
 * Shows the user's collections as three tabs for images, audio and notes, each a fragment from
 * CollectionPagerAdapter in a CustomViewPager with swiping turned off, so tapping a tab is the
 * only way to change page. Selecting a tab sets the pager page, and TabLayoutPageListener carries
 * page changes back to the tabs. Extras can mark the screen as opened from a chat, with a session
 * id, and screen analytics start on resume and end on pause.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.ui.utils.CustomViewPager;
import com.dordavia.sling.ui.utils.views.TabLayoutPageListener;

public class ScrCollection extends BaseNavigationActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Both fields come from the extras; without extras they stay false and 0.
     */
    public boolean fromChat = false;
    public long sessionId;
    private CollectionPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_collection);
        setTitle(getString(R.string.nav_menu_collections));
        setupTabs();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromChat = extras.getBoolean("EXTRA_COLLECTION_FROM_CHAT", false);
            sessionId = extras.getLong("EXTRA_SESSION_ID", 0);
            updateTitle();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // trackScreen here and endScreen in onPause use the same "ScrCollection" key, so each
        // visible period is one paired screen session.
        Analytics.getInstance().trackScreen(this, "ScrCollection", new AnalyticsEventBuilder()
                .setScreenName(getString(R.string.anl_scr_collection))
                .build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.getInstance().endScreen(this, "ScrCollection");
    }

    private void setupTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tlTabs);
        tabLayout.setOnTabSelectedListener(this);
        pagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager());
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 covers every page of the three-page adapter, so no tab's page is torn down
        // when switching.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
        // With swiping off, onTabSelected is what moves the pager, and TabLayoutPageListener keeps
        // the tab indicator in step.
        viewPager.disableSwipe();
        viewPager.addOnPageChangeListener(new TabLayoutPageListener(tabLayout));
    }

    protected void updateTitle() {
        if (fromChat) {
            setTitle(R.string.nav_menu_collections);
        } else {
            setTitle(R.string.nav_menu_collections);
        }
    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {

    }

    /**
     * Shows a single-button dialog with code 0 and no listener.
     */
    public void showFileTooLargeDialog() {
        new ConfirmDialog(this,
                0,
                getString(R.string.dlg_msg_file_size_is_too_large),
                getString(R.string.dlg_btn_ok),
                true,
                null)
                .show();
    }

    /**
     * Positions 0 to 2 map to images, audio and notes, and getPageTitle uses the same order;
     * adding a page needs a new case in both switch statements and a higher getCount.
     */
    public class CollectionPagerAdapter extends FragmentPagerAdapter {

        public CollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = ImagesFragment.newInstance();
                    break;
                case 1:
                    fragment = AudioFragment.newInstance();
                    break;
                case 2:
                    fragment = NotesFragment.newInstance();
                    break;
            }
            // Positions outside 0 to 2 would return null; getCount keeps the pager from asking for
            // them.
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.title_images);
                    break;
                case 1:
                    title = getResources().getString(R.string.title_audio);
                    break;
                case 2:
                    title = getResources().getString(R.string.title_notes);
                    break;
            }
            return title;
        }
    }
}

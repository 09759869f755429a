/*
 * Wraps every subclass's layout in a drawer frame. setContentView inflates the base layout, puts
 * the screen's own layout into its content area, installs the toolbar and fills the drawer menu
 * from two parallel arrays. Picking an entry starts the matching screen unless it is the current
 * one. The drawer's user name is filled when the content is set and again whenever
 * onCurrentUserChanged is called.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.common.framework.events.EventListener;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.util.Preferences;

/**
 * Screen with a toolbar and a navigation drawer around its own layout. The drawer, opened by a
 * swipe from the left edge, is locked until the user has logged in.
 */
public class BaseNavigationActivity extends BaseActivity implements EventListener {

	/**
	 * Parallel to MENU_SCREENS: the entry at index i opens MENU_SCREENS[i], so both arrays must
	 * keep the same length and order.
	 */
	private static final int[] MENU_TITLES = {R.string.nav_menu_course, R.string.nav_menu_live_sessions,
			R.string.nav_menu_collections, R.string.nav_menu_reports, R.string.nav_menu_settings};
	private static final Class<?>[] MENU_SCREENS = {ScrCatalogue.class, ScrChats.class,
			ScrCollection.class, ScrUserReportFeedback.class, ScrSettings.class};

	private DrawerLayout drawerLayout;
	private TextView userNameView;

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with no parent, because the frame itself becomes the activity's root view
		// below.
		drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.base_navigation, null);
		ViewGroup content = (ViewGroup) drawerLayout.findViewById(R.id.flBaseContent);
		// The subclass layout is attached inside the frame's content area, so its views are still
		// found through findViewById as usual.
		getLayoutInflater().inflate(layoutResID, content, true);
		super.setContentView(drawerLayout);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		String[] titles = new String[MENU_TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(MENU_TITLES[i]);
		}
		ListView menu = (ListView) findViewById(R.id.lvDrawerMenu);
		menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer closes even when the entry is the current screen, so tapping that
				// entry only dismisses the drawer.
				closeDrawer();
				// Compares exact classes, so a subclass of a menu screen counts as a different
				// screen and starts a new one.
				if (MENU_SCREENS[position] != getClass()) {
					Intent intent = new Intent(BaseNavigationActivity.this, MENU_SCREENS[position]);
					// The catalogue is the landing screen: go back to it rather than stack another.
					if (MENU_SCREENS[position] == ScrCatalogue.class) {
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					}
					startActivity(intent);
				}
			}
		});
		userNameView = (TextView) findViewById(R.id.tvDrawerUserName);
		// Checked only when the content is set, and nothing in this class unlocks the drawer
		// afterwards.
		if (!Preferences.getInstance().getBoolean("USER_LOGGED_IN", false)) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		// Fills the user name straight away, now that userNameView exists.
		refreshContent();
	}

	public void setToolbarTitle(String title) {
		setTitle(title);
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	public void closeDrawer() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	/** The signed-in user's details changed (event 103). */
	public void onCurrentUserChanged() {
		refreshContent();
	}

	/** Shows the signed-in user's name at the top of the drawer. */
	public void refreshContent() {
		// Null until setContentView has run, so an earlier call does nothing.
		if (userNameView != null) {
			userNameView.setText(UserManager.getInstance().getSelfDisplayName());
		}
	}

	@Override
	public int eventNotify(int eventId, Object data) {
		// Takes no action and returns 3 for every event id.
		return 3;
	}
}

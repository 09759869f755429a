/*
 * One callback for clicks on the hosting screen's own views, passing the view that was clicked.
 */
package com.dordavia.sling.ui;

import android.view.View;

/**
 * Click on a view that belongs to the screen rather than to the fragment it hosts.
 */
public interface ScreenElementClickListener {
	void onScreenElementClicked(View view);
}

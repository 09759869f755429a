/*
 * ViewPager whose swiping can be turned off for good. Once disabled it neither intercepts nor
 * handles touches, while tabs and setCurrentItem still change pages.
 */
package com.dordavia.sling.ui.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, leaving page changes to tabs and code.
 */
public class CustomViewPager extends ViewPager {

	private boolean swipeEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * No method turns swiping back on.
	 */
	public void disableSwipe() {
		swipeEnabled = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here also lets child views keep their touches.
		return swipeEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return swipeEnabled && super.onTouchEvent(event);
	}
}

/*
 * Builds a horizontal row of a small round bullet and a text that takes the remaining width. The
 * bullet's drawable is kept as a field so setColor can recolour it after construction, and
 * setPointText fills the text.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * One point of a plan summary: a coloured bullet and its text.
 */
public class SummaryPointView extends LinearLayout {

	private GradientDrawable bullet = new GradientDrawable();
	private android.widget.TextView textView;

	public SummaryPointView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Eight density-independent pixels in device pixels, e.g. 16 on a density-2 screen. It is
		// the bullet's side and its left and right margin, with half of it above and below.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		bullet.setShape(GradientDrawable.OVAL);
		bullet.setColor(Color.DKGRAY);
		android.view.View bulletView = new android.view.View(context);
		bulletView.setBackground(bullet);
		LayoutParams params = new LayoutParams(size, size);
		params.setMargins(size, size / 2, size, size / 2);
		addView(bulletView, params);
		textView = new android.widget.TextView(context);
		// Zero width with weight 1 lets the text take whatever width the bullet and its margins
		// leave.
		addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setPointText(String text) {
		textView.setText(text);
	}

	/** Colours the bullet; color is a colour string such as "#FF5722". */
	public void setColor(String color) {
		// Color.parseColor throws IllegalArgumentException for text it cannot parse, and the
		// bullet then keeps its previous colour.
		bullet.setColor(Color.parseColor(color));
	}
}

/*
 * Gives every instance inflated from a layout one font loaded from the assets, while keeping the
 * bold or italic style its attributes already set.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text view in the app's font, assets/fonts/Roboto-Regular.ttf.
 */
public class TextView extends AppCompatTextView {

	/**
	 * Loaded on the first construction and shared by all instances after that, so the asset is
	 * read once per process.
	 */
	private static Typeface typeface;

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context);
	}

	public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyFont(context);
	}

	private void applyFont(Context context) {
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		}
		// Passing the current style keeps bold or italic from XML. With no typeface set yet, it
		// falls back to NORMAL.
		setTypeface(typeface, getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
	}
}

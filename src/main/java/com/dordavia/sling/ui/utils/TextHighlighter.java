/*
 * Rebuilds a text view's text as a spannable copy and adds one colour span for each range.
 */
package com.dordavia.sling.ui.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.dordavia.sling.model.SelectedTextIndices;

import java.util.ArrayList;

/**
 * Colours ranges of a text view's text.
 */
public class TextHighlighter {

	private Context context;

	public TextHighlighter(Context context) {
		this.context = context;
	}

	public void highlightText(TextView textView, ArrayList<SelectedTextIndices> ranges, int colorResId) {
		// SpannableString keeps any spans already on the text, so earlier highlights remain.
		SpannableString text = new SpannableString(textView.getText());
		int color = ContextCompat.getColor(context, colorResId);
		for (SelectedTextIndices range : ranges) {
			// Start is inclusive and end exclusive: range 2..5 colours characters 2, 3 and 4.
			// EXCLUSIVE_EXCLUSIVE leaves text inserted at either edge uncoloured, and a range
			// outside the text makes setSpan throw.
			text.setSpan(new ForegroundColorSpan(color), range.getStart(), range.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(text);
	}
}

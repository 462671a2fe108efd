/*
 * A horizontal LinearLayout holding one single-line TextView that scrolls its text as a marquee.
 * Callers set text and colour and start or stop the scrolling.
 */
package com.eltania.tsquare.libra.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One line of text that scrolls while the marquee runs.
 */
public class MarqueeViewSingle extends LinearLayout {

	private TextView mTextView;

	public MarqueeViewSingle(Context context) {
		super(context);
		init(context);
	}

	public MarqueeViewSingle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTextView = new TextView(context);
		mTextView.setSingleLine(true);
		mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the scroll without end.
		mTextView.setMarqueeRepeatLimit(-1);
		addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setColor(int pColor) {
		mTextView.setTextColor(pColor);
	}

	public void setText1(String pText) {
		mTextView.setText(pText);
	}

	public void startMarquee() {
		// A TextView marquee moves only while the view is selected or focused, so selection
		// switches it on and off.
		mTextView.setSelected(true);
	}

	public void stopMarquee() {
		mTextView.setSelected(false);
	}
}

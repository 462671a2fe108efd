/*
 * A SlidingDrawer that sizes itself from its children instead of filling the space it is offered.
 * The handle is measured first, and the content gets what is left along the sliding axis. Along
 * that axis the drawer's size is the sum of the two. Across it, the drawer takes the larger of the
 * two unless the parent fixed that size.
 */
package com.eltania.tsquare.libra.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer that takes the size of its handle and content (wrap_content).
 */
@SuppressWarnings("deprecation")
public class WrappingSlidingDrawer extends SlidingDrawer {

	private boolean mVertical;

	public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WrappingSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Reads android:orientation from the XML, and is vertical when the attribute is absent.
		mVertical = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		View handle = getHandle();
		View content = getContent();
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);

		if (mVertical) {
			// E.g. offered 800 px with a 60 px handle, the content may use up to 740. If the
			// content measures 300, the drawer is 360 high.
			int height = Math.max(0, heightSize - handle.getMeasuredHeight());
			measureChild(content, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, heightMode));
			heightSize = handle.getMeasuredHeight() + content.getMeasuredHeight();
			if (widthMode != MeasureSpec.EXACTLY)
				widthSize = Math.max(handle.getMeasuredWidth(), content.getMeasuredWidth());
		}
		else {
			int width = Math.max(0, widthSize - handle.getMeasuredWidth());
			content.measure(MeasureSpec.makeMeasureSpec(width, widthMode), heightMeasureSpec);
			widthSize = handle.getMeasuredWidth() + content.getMeasuredWidth();
			if (heightMode != MeasureSpec.EXACTLY)
				heightSize = Math.max(handle.getMeasuredHeight(), content.getMeasuredHeight());
		}

		// super.onMeasure is not called, so SlidingDrawer's own measuring is replaced entirely.
		setMeasuredDimension(widthSize, heightSize);
	}
}

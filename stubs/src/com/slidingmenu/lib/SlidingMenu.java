// Stand-in for the SlidingMenu library: holds the activity's window content with a menu
// panel from the left over it; toggle() shows and hides the menu and slides the content aside.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_WINDOW = 0;
	public static final int LEFT = 0;
	public static final int TOUCHMODE_NONE = 2;

	private FrameLayout mAbove;
	private FrameLayout mBehind;
	private int mBehindOffset;

	public SlidingMenu(Activity activity) {
		this((Context) activity);
	}

	public SlidingMenu(Context context) {
		super(context);
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBehind = new FrameLayout(context);
		mBehind.setClickable(true);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	// Shadow, fade and touch modes belong to the drag animation, which this stand-in lacks.
	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setMode(int mode) {
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
		((LayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
		mBehind.requestLayout();
	}

	/**
	 * slideStyle is ignored and the decor's child always moves, which the real library does only
	 * for SLIDING_WINDOW; SLIDING_CONTENT there moves just the content view.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View decorChild = decor.getChildAt(0);
		decor.removeView(decorChild);
		mAbove.addView(decorChild, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows or hides at once; the real toggle animates the slide.
	 */
	public void toggle() {
		boolean show = !isMenuShowing();
		mBehind.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		mAbove.setTranslationX(show ? Math.max(getWidth() - mBehindOffset, 0) : 0);
	}
}

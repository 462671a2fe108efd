/*
 * Preference row with a custom layout holding a left icon, a right icon read from the rightIcon
 * XML attribute, and a progress spinner. Setters store state and call notifyChanged so onBindView
 * reapplies it to the row view. Turning the spinner on also clears the right icon.
 */
package com.eltania.tsquare.libra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class IconPreferenceScreen extends Preference {

	private Drawable mIcon;
	private Drawable mRightIcon;
	private ProgressBar mPIWaitingSMS;
	private Boolean mWaitingIcon = false;

	public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.preference_icon);
		
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.IconPreferenceScreen, defStyle, 0);

		mRightIcon = a.getDrawable(R.styleable.IconPreferenceScreen_rightIcon);
		a.recycle();
	}

	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		ImageView ri = (ImageView) view.findViewById(R.id.righticon);
		

		if (imageView != null && mIcon != null) {
			imageView.setImageDrawable(mIcon);
		}

		if (ri != null) {
			// Sets the right image even when it is null, which clears any image left on the view.
			ri.setImageDrawable(mRightIcon);
		}

		if (mWaitingIcon) {
			// The spinner reference is kept only when shown; getProgressIcon returns null until
			// the row has been bound with the spinner on.
			mPIWaitingSMS = (ProgressBar) view.findViewById(R.id.progressWaiting);
			mPIWaitingSMS.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.progressWaiting).setVisibility(View.GONE);
		}
	}

	@Override
	public void setIcon(Drawable icon) {
		// Refreshes only when the icon actually changes by equals, so repeated calls with the same
		// drawable do not trigger a rebind.
		if ((icon == null && mIcon != null) || (icon != null && !icon.equals(mIcon))) {
			mIcon = icon;
			notifyChanged();
		}
	}

	public void setRightIcon(Drawable rightIcon) {
		if ((rightIcon == null && mRightIcon != null) || (rightIcon != null && !rightIcon.equals(mRightIcon))) {
			mRightIcon = rightIcon;
			notifyChanged();
		}
	}
	
	public void removeRightIcon() {

			// Does not call notifyChanged itself; the cleared icon shows on the next bind, such as
			// the one setShowProgressBar triggers.
			mRightIcon = null;
	}

	@Override
	public Drawable getIcon() {
		return mIcon;
	}

	public Drawable getRightIcon() {
		return mRightIcon;
	}

	public void setShowProgressBar(Boolean pCheck) {

		mWaitingIcon = pCheck;
		if (pCheck) 
			removeRightIcon();

		notifyChanged();

	}

	public ProgressBar getProgressIcon() {
		return mPIWaitingSMS;
	}

}

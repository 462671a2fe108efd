package com.eltania.tsquare.libra.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.eltania.tsquare.libra.R;

import org.osmdroid.DefaultResourceProxyImpl;

/**
 * Gives the map overlays the app's own taxi and person icons; other bitmaps come from the default
 * proxy.
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	private final Context mContext;

	public ResourceProxyImpl(final Context pContext) {
		super(pContext);
		mContext = pContext;
	}

	@Override
	public Bitmap getBitmap(final bitmap pResId) {
		switch (pResId) {
		case taxi:
			return getBitmapFromDrawable(R.drawable.ic_taxipoi);
		case person:
			return getBitmapFromDrawable(R.drawable.ic_location);
		default:
			return super.getBitmap(pResId);
		}
	}

	private Bitmap getBitmapFromDrawable(final int resId) {
		return BitmapFactory.decodeResource(mContext.getResources(), resId);
	}
}

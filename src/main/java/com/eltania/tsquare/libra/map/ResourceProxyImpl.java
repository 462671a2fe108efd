package com.eltania.tsquare.libra.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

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
		final Drawable drawable = mContext.getResources().getDrawable(resId);
		final float density = mContext.getResources().getDisplayMetrics().density;
		// shapes have no size of their own
		final int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : (int) (32 * density);
		final int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : (int) (48 * density);
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}
}

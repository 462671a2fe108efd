// Stand-in for osmdroid's DefaultResourceProxyImpl: a plain placeholder dot for each bitmap.
package org.osmdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DefaultResourceProxyImpl implements ResourceProxy {
	private final float mDensity;

	public DefaultResourceProxyImpl(final Context pContext) {
		mDensity = pContext.getResources().getDisplayMetrics().density;
	}

	@Override
	public Bitmap getBitmap(final bitmap pResId) {
		final int size = Math.max(1, (int) (24 * mDensity));
		final Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The real proxy loads bundled images; here person draws blue, taxi yellow, others red.
		paint.setColor(pResId == bitmap.person ? Color.BLUE : pResId == bitmap.taxi ? Color.YELLOW : Color.RED);
		new Canvas(b).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return b;
	}
}

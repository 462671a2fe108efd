// Stand-in for osmdroid's PathOverlay: a line through the added points.
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class PathOverlay extends Overlay {
	private final ArrayList<GeoPoint> mPoints = new ArrayList<GeoPoint>();
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point mPoint = new Point();

	public PathOverlay(final int color, final Context ctx) {
		super(ctx);
		mPaint.setColor(color);
		mPaint.setStrokeWidth(2.0f);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void addPoint(final GeoPoint pt) {
		mPoints.add(pt);
	}

	public void clearPath() {
		mPoints.clear();
	}

	public Paint getPaint() {
		return mPaint;
	}

	public void setAlpha(final int a) {
		mPaint.setAlpha(a);
	}

	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		if (shadow || mPoints.size() < 2)
			return;
		final Path path = new Path();
		for (int i = 0; i < mPoints.size(); i++) {
			osmv.getProjection().toMapPixels(mPoints.get(i), mPoint);
			if (i == 0)
				path.moveTo(mPoint.x, mPoint.y);
			else
				path.lineTo(mPoint.x, mPoint.y);
		}
		c.drawPath(path, mPaint);
	}
}

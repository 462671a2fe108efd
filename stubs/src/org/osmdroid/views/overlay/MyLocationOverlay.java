// Stand-in for osmdroid's MyLocationOverlay (the fork adds startSweep/stopSweep): the user's GPS/network fix, follow mode and a radar sweep.
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final Bitmap mPersonBitmap;
	private final float mSweepRadius;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point mPoint = new Point();
	private Location mLocation;
	private boolean mFollow = false;
	private boolean mSweep = false;
	private int mSweepAngle = 0;

	public MyLocationOverlay(final Context ctx, final MapView mapView, final ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		mMapView = mapView;
		mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		mPersonBitmap = mResourceProxy.getBitmap(ResourceProxy.bitmap.person);
		mSweepRadius = 100 * ctx.getResources().getDisplayMetrics().density;
	}

	/** Listens to the GPS and network providers; the newest last known fix is taken at once. */
	public boolean enableMyLocation() {
		boolean result = false;
		for (final String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!mLocationManager.getAllProviders().contains(provider))
				continue;
			mLocationManager.requestLocationUpdates(provider, 0, 0, this);
			final Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null && (mLocation == null || last.getTime() > mLocation.getTime()))
				mLocation = last;
			result = true;
		}
		return result;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	public GeoPoint getMyLocation() {
		return mLocation == null ? null : new GeoPoint(mLocation.getLatitude(), mLocation.getLongitude());
	}

	public void enableFollowLocation() {
		mFollow = true;
		if (mLocation != null)
			mMapView.getController().animateTo(getMyLocation());
	}

	public void disableFollowLocation() {
		mFollow = false;
	}

	public void startSweep() {
		mSweep = true;
		mMapView.invalidate();
	}

	public void stopSweep() {
		mSweep = false;
		mMapView.invalidate();
	}

	@Override
	public void onLocationChanged(final Location location) {
		mLocation = location;
		if (mFollow)
			mMapView.getController().animateTo(getMyLocation());
		else
			mMapView.invalidate();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		if (event.getAction() == MotionEvent.ACTION_MOVE)
			disableFollowLocation();
		return false;
	}

	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		if (shadow || mLocation == null)
			return;
		osmv.getProjection().toMapPixels(getMyLocation(), mPoint);
		if (mSweep) {
			mPaint.setColor(0x3000A000);
			mPaint.setStyle(Paint.Style.FILL);
			c.drawCircle(mPoint.x, mPoint.y, mSweepRadius, mPaint);
			mPaint.setColor(0x8000C000);
			c.drawArc(mPoint.x - mSweepRadius, mPoint.y - mSweepRadius, mPoint.x + mSweepRadius,
					mPoint.y + mSweepRadius, mSweepAngle, 30, true, mPaint);
			mSweepAngle = (mSweepAngle + 10) % 360;
			osmv.postInvalidateDelayed(50);
		}
		// Only the person bitmap is drawn here, without the accuracy circle or the direction arrow
		// that osmdroid's MyLocationOverlay can show.
		c.drawBitmap(mPersonBitmap, mPoint.x - mPersonBitmap.getWidth() / 2f,
				mPoint.y - mPersonBitmap.getHeight() / 2f, null);
	}
}

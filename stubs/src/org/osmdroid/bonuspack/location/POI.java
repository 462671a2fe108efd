// Stand-in for osmbonuspack's POI (with this app's POI(int, boolean) and fetchThumbnailOnThread): a point of interest from a service.
package org.osmdroid.bonuspack.location;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import org.osmdroid.bonuspack.utils.BonusPackHelper;
import org.osmdroid.util.GeoPoint;

public class POI {
	public static final int POI_SERVICE_GEONAMES_WIKIPEDIA = 200;

	public int mServiceId;
	public GeoPoint mLocation;
	public String mType;
	public String mDescription;
	public String mThumbnailPath;
	public String mUrl;
	/** Kilometres from GeoNames; the app stores metres in the POIs it builds. */
	public double mDistance;
	public float mRate;
	private final boolean mRefreshThumbnail;
	private Bitmap mThumbnail;

	public POI(final int serviceId) {
		this(serviceId, false);
	}

	/** refreshThumbnail: load the thumbnail again on each fetch (live images). */
	public POI(final int serviceId, final boolean refreshThumbnail) {
		mServiceId = serviceId;
		mRefreshThumbnail = refreshThumbnail;
	}

	/** Loads mThumbnailPath off the UI thread and sets it on the ImageView. */
	public void fetchThumbnailOnThread(final ImageView imageView) {
		if (mThumbnailPath == null || mThumbnailPath.length() == 0)
			return;
		if (mThumbnail != null && !mRefreshThumbnail) {
			imageView.setImageBitmap(mThumbnail);
			return;
		}
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(final String... params) {
				return BonusPackHelper.loadBitmap(params[0]);
			}

			@Override
			protected void onPostExecute(final Bitmap bitmap) {
				if (bitmap != null) {
					mThumbnail = bitmap;
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute(mThumbnailPath);
	}
}

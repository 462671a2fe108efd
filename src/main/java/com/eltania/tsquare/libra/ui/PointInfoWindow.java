package com.eltania.tsquare.libra.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.libra.R;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class PointInfoWindow extends InfoWindow {
	// resource ids:
	static int mTitleId = 0;
	static int mDescriptionId = 0;
	static int mSubDescriptionId = 0;
	static int mImageId = 0;
	private Handler mHandler;
	static GeoPoint mPoint;
	private boolean mClick;
	private TextView mTextView;

	/**
	 * @param layoutResId
	 *            layout to use to display content of the InfoWindow.
	 */
	public PointInfoWindow(int layoutResId, MapView mapView) {
		super(layoutResId, mapView);
		if (mTitleId == 0)
			setResIds(mapView.getContext());
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PointInfoWindow.this.mClick = true;
				ViewGroup parent = (ViewGroup) PointInfoWindow.this.mMapView
						.getParent().getParent();
				WrappingSlidingDrawer sliding = (WrappingSlidingDrawer) parent
						.findViewById(R.id.contentSlidingDrawer);
				if (!sliding.isOpened())
					sliding.animateOpen();
				ViewPager pager = (ViewPager) sliding.findViewById(R.id.pager);
				pager.setCurrentItem(2);
				PointInfoWindow.this.mMapView.getController().animateTo(
						mPoint);
				View v1 = (View) mView.getParent().getParent().getParent();
				if (mDirection == 1) {
					EditText editTxt = (EditText) v1
							.findViewById(R.id.editStart);
					editTxt.setTextColor(0xFF0094FF);
					editTxt.setText("FROM: "
							+ String.valueOf(mPoint.getLatitudeE6() / 1E6)
							+ ","
							+ String.valueOf(mPoint.getLongitudeE6() / 1E6));
				} else {
					EditText editTxt = (EditText) v1
							.findViewById(R.id.editDestination);
					editTxt.setTextColor(0xFF0094FF);
					editTxt.setText("TO: "
							+ String.valueOf(mPoint.getLatitudeE6() / 1E6)
							+ ","
							+ String.valueOf(mPoint.getLongitudeE6() / 1E6));
				}
				mHandler.sendEmptyMessage(0);
				PointInfoWindow.this.close();
			}
		});
	}

	int mDirection = 0;

	private static void setResIds(Context context) {
		String packageName = context.getPackageName();
		mTitleId = context.getResources().getIdentifier("id/bubble_title",
				null, packageName);
		mDescriptionId = context.getResources().getIdentifier(
				"id/bubble_description", null, packageName);
		mSubDescriptionId = context.getResources().getIdentifier(
				"id/bubble_subdescription", null, packageName);
		mImageId = context.getResources().getIdentifier("id/bubble_image",
				null, packageName);
		if (mTitleId == 0 || mDescriptionId == 0)
			Log.e("BONUSPACK",
					"DefaultInfoWindow: unable to get res ids in "
							+ packageName);
	}

	public void setDirectionteHandler(Handler handler) {
		mHandler = handler;
	}

	public BoundingBoxE6 open(GeoPoint position, int direction) {
		MapView.LayoutParams lp = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, position,
				MapView.LayoutParams.BOTTOM_CENTER, 0, 0);
		this.close();
		initSearchInfoWindow();
		mMapView.addView(mView, lp);
		mIsVisible = true;
		mPoint = position;
		mDirection = direction;
		BoundingBoxE6 box;
		try {
			Point pt = pointFromGeoPoint(position, mMapView);
			Point leftTopPoint = new Point();
			leftTopPoint.x = pt.x - mView.getWidth() / 2;
			leftTopPoint.y = pt.y - mView.getHeight();
			if (leftTopPoint.x < 0)
				leftTopPoint.x = 0;
			if (leftTopPoint.y < 0)
				leftTopPoint.y = 0;
			GeoPoint gp1 = geoPointFromScreenCoords(leftTopPoint.x,
					leftTopPoint.y, mMapView);
			Point rightBottomPoint = new Point();
			rightBottomPoint.x = pt.x + mView.getWidth() / 2;
			rightBottomPoint.y = pt.y;
			if (rightBottomPoint.x > mMapView.getWidth())
				rightBottomPoint.x = mMapView.getWidth();
			GeoPoint gp2 = geoPointFromScreenCoords(rightBottomPoint.x,
					rightBottomPoint.y, mMapView);
			box = new BoundingBoxE6(gp1.getLatitudeE6(), gp2.getLongitudeE6(),
					gp2.getLatitudeE6(), gp1.getLongitudeE6());
		} catch (Exception ex) {
			box = new BoundingBoxE6(0, 0, 0, 0);
		}
		return box;
	}

	private void initSearchInfoWindow() {
		mTextView = (TextView) mView.findViewById(mTitleId);
		mTextView.setText("Tap again to confirm");
		mView.findViewById(mDescriptionId).setVisibility(View.GONE);
		mView.findViewById(mImageId).setVisibility(View.GONE);
	}

	/**
	 * ExtendedOverlayItem can have title, description, subdescription and image
	 */
	@Override
	public void onOpen(ExtendedOverlayItem item) {
		String title = item.getTitle();
		if (title == null)
			title = "";
		((TextView) mView.findViewById(mTitleId)).setText(title);
		TextView descText = (TextView) mView.findViewById(mDescriptionId);
		String snippet = item.getDescription();
		if (snippet == null || snippet.equals("")) {
			descText.setVisibility(View.GONE);
		} else {
			descText.setText(snippet);
			descText.setVisibility(View.VISIBLE);
		}
		TextView subDescText = (TextView) mView.findViewById(mSubDescriptionId);
		String subDesc = item.getSubDescription();
		if (subDesc == null || "".equals(subDesc))
			subDescText.setVisibility(View.GONE);
		else {
			subDescText.setText(subDesc);
			subDescText.setVisibility(View.VISIBLE);
		}
		ImageView imageView = ((ImageView) mView.findViewById(mImageId));
		Drawable image = item.getImage();
		if (image == null) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageDrawable(image);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	public void close2() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!mClick)
					close();
			}
		}, 100);
	}

	@Override
	public void onClose() {
		mClick = false;
	}

}

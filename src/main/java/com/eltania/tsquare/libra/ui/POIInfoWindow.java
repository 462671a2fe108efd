package com.eltania.tsquare.libra.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.libra.R;

import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.views.MapView;

/**
 * Bubble for a POI marker: title, description, distance and thumbnail of the item's related POI,
 * with the service's icon in the header. Tapping it opens the POI's url in the browser.
 */
public class POIInfoWindow extends InfoWindow {

	protected POI mSelectedPOI;
	private int mIconId;

	/**
	 * @param iconId
	 *            header icon; 0 keeps the layout's own.
	 */
	public POIInfoWindow(int iconId, int layoutResId, MapView mapView) {
		super(layoutResId, mapView);
		mIconId = iconId;

		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedPOI != null && mSelectedPOI.mUrl != null
						&& mSelectedPOI.mUrl.length() > 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(mSelectedPOI.mUrl));
					v.getContext().startActivity(intent);
				}
			}
		});
	}

	/**
	 * The item's related object must be a POI.
	 */
	@Override
	public void onOpen(ExtendedOverlayItem item) {
		mSelectedPOI = (POI) item.getRelatedObject();

		String title = item.getTitle();
		((TextView) mView.findViewById(R.id.bubble_title))
				.setText(title == null ? "" : title);
		setOptionalText(R.id.bubble_description, item.getDescription());
		setOptionalText(R.id.bubble_subdescription, item.getSubDescription());

		if (mIconId != 0)
			((ImageView) mView.findViewById(R.id.bubble_header))
					.setImageResource(mIconId);

		ImageView imageView = (ImageView) mView.findViewById(R.id.bubble_image);
		if (mSelectedPOI.mThumbnailPath == null
				|| mSelectedPOI.mThumbnailPath.length() == 0) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageResource(mIconId);
			imageView.setVisibility(View.VISIBLE);
			mSelectedPOI.fetchThumbnailOnThread(imageView);
		}

		// mDistance is in metres
		if (mSelectedPOI.mDistance != 0)
			setOptionalText(R.id.distance,
					String.format("%.2f", mSelectedPOI.mDistance / 1000) + " km.");
		else
			setOptionalText(R.id.distance, null);
	}

	private void setOptionalText(int id, String text) {
		TextView textView = (TextView) mView.findViewById(id);
		if (text == null || text.equals("")) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClose() {
	}
}

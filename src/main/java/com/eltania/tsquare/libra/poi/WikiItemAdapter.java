/*
 * Shows osmdroid POI entries as rows of the poi_pane layout and fetches them from GeoNames.
 * getView reuses recycled rows through a ViewHolder kept in each row's tag, and fills it from the
 * POI at that position, with mType as the title. getWikis is static and blocks on the network, so
 * it must run off the main thread; its result is then wrapped in a new adapter.
 */
package com.eltania.tsquare.libra.poi;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.ui.ImageManager;

import java.util.ArrayList;

import org.osmdroid.bonuspack.location.GeoNamesPOIProvider;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class WikiItemAdapter extends ArrayAdapter<POI> {

	private Activity activity;
	private ArrayList<POI> wikis;

	public ImageManager imageManager;

	public WikiItemAdapter(Activity context, int textViewResourceId, ArrayList<POI> wikis)
	{
		super(context, textViewResourceId, wikis);
		this.wikis = wikis;
		this.activity = context;
		imageManager = new ImageManager(activity.getApplicationContext());
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups; it is stored
	 * with setTag on first inflation and read back with getTag.
	 */
	public class ViewHolder
	{
		public TextView name;
		public TextView description;
		public TextView distance;
		public ImageView thumbnail;
	}

	public View getView(int position, View convertView, ViewGroup parent){

		View v = convertView;
		WikiItemAdapter.ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.poi_pane, null);

			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.description = (TextView) v.findViewById(R.id.description);
			holder.distance = (TextView) v.findViewById(R.id.distance);
			holder.thumbnail = (ImageView) v.findViewById(R.id.avatar);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}

		// A null entry sets nothing, so a recycled row keeps showing whatever it held before.
		if (wikis != null) {

			POI wiki = wikis.get(position);
			if (wiki != null) {
				holder.name.setText(wiki.mType);
				holder.description.setText(wiki.mDescription);
				imageManager.displayImage(wiki.mThumbnailPath, R.drawable.wiki_header, activity, holder.thumbnail);

				// A distance of exactly 0 hides the label. Other values are printed as km without
				// conversion, so 1.234 shows as "1.23 km.".
				if (wiki.mDistance != 0) {
					holder.distance.setVisibility(View.VISIBLE);
					holder.distance.setText(String.format("%.2f", wiki.mDistance)+" km.");
				}
				else {
					holder.distance.setVisibility(View.GONE);
				}
			}
		}
		return v;
	}

	/**
	 * Returns an empty list, not null, when the request throws, because the exception is caught
	 * and the initial list is kept. A point of exactly 0,0 is taken as no location, so the fixed
	 * box is searched for at most 75 entries instead of up to 50 near the point.
	 */
	public static ArrayList<POI> getWikis(double userLatitude, double userLongitude){
		ArrayList<POI> mPOIWiki = new ArrayList<POI>();
		// geonames.org
		try {
			GeoNamesPOIProvider poiProvider = new GeoNamesPOIProvider("YOUR_GEONAMES_USERNAME");
			if (userLatitude == 0 && userLongitude == 0) {
				BoundingBoxE6 bbox = new BoundingBoxE6(14.030000, 100.822000, 13.569000, 100.342000);
				mPOIWiki = poiProvider.getPOIInside(bbox, 75);
			}
			else {
				mPOIWiki = poiProvider.getPOICloseTo(new GeoPoint(userLatitude, userLongitude), 50, 20.0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mPOIWiki;
	}
}

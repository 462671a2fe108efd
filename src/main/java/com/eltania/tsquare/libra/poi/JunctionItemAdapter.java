/*
 * Loads intersections from the intersections.json data read by JSONParserFile and binds them to
 * list rows. getJunctions reads the Intersections array, picks the Thai or English name by the app
 * language and works out each point's distance from the user in kilometres. getView fills one
 * poi_pane row per Junction with its name, a fixed junction image and that distance. The adapter
 * reads rows from the same list it was given, so changes to that list show in the rows.
 */
package com.eltania.tsquare.libra.poi;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.ui.ImageManager;
import com.eltania.tsquare.libra.util.JSONParserFile;
import com.eltania.tsquare.libra.util.TSUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ==================================================
// Intersections.
// ==================================================
public class JunctionItemAdapter extends ArrayAdapter<Junction> {

	private static final String TAG_INTERSECTIONS = "Intersections";
	private static final String TAG_NAME_TH = "Name_th";
	private static final String TAG_NAME_EN = "Name_en";
	private static final String TAG_LATITUDE = "Latitude";
	private static final String TAG_LONGITUDE = "Longitude";

    /**
     * The same list object passed to ArrayAdapter; getView reads from it by position.
     */
    private ArrayList<Junction> junctions;
    private Activity activity;
    public ImageManager imageManager;
    
    public JunctionItemAdapter(Activity context, int textViewResourceId, ArrayList<Junction> objects) {
        super(context, textViewResourceId, objects);
        junctions = objects;
        activity = context;
        imageManager = new ImageManager(activity.getApplicationContext());
    }

    public class ViewHolder{
        public TextView name;
        public TextView description;
        public TextView distance;
		public ImageView thumbnail;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // Inflation and the findViewById lookups happen only for a new row, and recycled rows get
        // their views back from the ViewHolder tag.
        if(v == null) {
        	LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.poi_pane, null);
            holder = new ViewHolder();
            holder.name = (TextView)v.findViewById(R.id.name);
            holder.description = (TextView)v.findViewById(R.id.description);
            // Intersections have no description, so that line is hidden once for each new row.
            holder.description.setVisibility(View.GONE);
            holder.distance = (TextView)v.findViewById(R.id.distance);
            holder.thumbnail = (ImageView)v.findViewById(R.id.avatar);
            v.setTag(holder);
        }
        else {
            holder = (ViewHolder)v.getTag();
        }

        if(junctions != null) {
            Junction junction = junctions.get(position);
            if(junction != null) {
                holder.name.setText(junction.name);
            	// Every row gets an empty URL together with the junction_header drawable.
            	imageManager.displayImage("", R.drawable.junction_header, activity, holder.thumbnail);
    			// A distance of 0 means no user position was known, so the field is not filled.
    			// Otherwise 1.2345 shows as "1.23 km.".
    			if (junction.distance != 0) {
    				holder.distance.setVisibility(View.VISIBLE);
    				holder.distance.setText(String.format("%.2f", junction.distance)+" km.");
    			}
            }
        }
        return v;
    }
    

    /**
     * Returns null while TSUtility has no app context. Ids are array positions. A JSONException
     * ends the loop but keeps the entries read before it, so a bad record at index 5 yields a list
     * of the first 5.
     */
    public static ArrayList<Junction> getJunctions(double userLatitude, double userLongitude) {

		ArrayList<Junction> mPOIJunction = new ArrayList<Junction>();
		
		if (TSUtility.getInstance().getAppContext() == null) {
			mPOIJunction = null;
		}
		else {

			JSONParserFile jsonParser = new JSONParserFile(TSUtility.getInstance().getAppContext());
			JSONObject jsonObj = jsonParser.getJSONData ("intersections.json");
			
			try {  
				// looping through All Records
				mPOIJunction.clear();
				JSONArray jsonArr = jsonObj.getJSONArray(TAG_INTERSECTIONS);
				int len = jsonArr.length();
				for (int i=0; i<len; i++) {
					JSONObject c = jsonArr.getJSONObject(i);  

					String name = TSUtility.getInstance().getLanguage().equals("th") ? c.getString(TAG_NAME_TH) : c.getString(TAG_NAME_EN);
					double latitude = c.getDouble(TAG_LATITUDE);
					double longitude = c.getDouble(TAG_LONGITUDE);
					// A user position of exactly 0,0 is what the list tasks pass when no location
					// is known, and it sets the distance to 0.
					double distance = (userLatitude==0 && userLongitude==0) ? 0 : distance(userLatitude, userLongitude, latitude, longitude);
					
					mPOIJunction.add(new Junction(i, latitude, longitude, distance, name));
				}
		    } catch (JSONException e) { e.printStackTrace(); }
		}
		
		return mPOIJunction;
	}
	
    /**
     * Location.distanceBetween writes metres into results[0], and dividing by 1000 gives
     * kilometres, so 2500 m returns 2.5.
     */
    public static double distance(double lat_a, double lng_a, double lat_b, double lng_b ) {
        float[] results = new float[1];
        Location.distanceBetween(lat_a, lng_a, lat_b, lng_b, results);
        return results[0]/1000;
    }
}

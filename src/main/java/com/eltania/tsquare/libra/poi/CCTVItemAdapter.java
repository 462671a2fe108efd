/*
 * Fetches the traffic camera list and shows each camera as a list row. The static getCCTVs makes a
 * blocking HTTP GET, turns the JSON reply into CCTV objects and sets each one's distance from the
 * user through distance. Because it does network work, CCTVListView calls it from a background
 * task. The adapter then binds those objects into poi_pane rows, reusing recycled rows through a
 * ViewHolder kept in the view tag.
 */
package com.eltania.tsquare.libra.poi;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.ui.ImageManager;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CCTVItemAdapter extends ArrayAdapter<CCTV> {
    /**
     * The same list handed to the superclass; getView reads items from it by position.
     */
    private ArrayList<CCTV> cctvs;
	private Activity activity;
	public ImageManager imageManager;
	
	public CCTVItemAdapter(Activity context, int textViewResourceId, ArrayList<CCTV> cctvs) {
		super(context, textViewResourceId, cctvs);
		this.cctvs = cctvs;
		activity = context;
		imageManager = new ImageManager(activity.getApplicationContext(), true);
	}

	@SuppressWarnings("static-access")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
        ViewHolder holder;
        
        // With no row to recycle, one is inflated and its child views are cached in a holder on
        // the tag, so recycled rows skip the findViewById lookups.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.poi_pane, null);
            
            holder = new ViewHolder();
            holder.name = (TextView)v.findViewById(R.id.name);
            holder.thumbnail = (ImageView)v.findViewById(R.id.avatar);
            holder.distance = (TextView)v.findViewById(R.id.distance);
            
            v.setTag(holder);
        } else{
            holder = (ViewHolder)v.getTag();
        }
        
        if(cctvs != null){
	        CCTV poi = cctvs.get(position);
	        if(poi != null){
	            holder.name.setText(poi.name);
		        imageManager.displayImage(poi.thumbnail, R.drawable.cctv_header, activity, holder.thumbnail);
	            // The distance is already in kilometres here, so 1.534 shows as "1.53 km.". A
	            // distance of 0 leaves the view's visibility as it was.
	            if (poi.distance != 0){
		            holder.distance.setVisibility(View.VISIBLE);
		            holder.distance.setText(String.format("%.2f", poi.distance)+" km.");
	            }
	        }
        }
		
		return v;
	}
	
	public class ViewHolder{
		public TextView name;
	    public TextView distance;
		public ImageView thumbnail;
    }
	
	@SuppressWarnings("resource")
	public static ArrayList<CCTV> getCCTVs(double userLatitude, double userLongitude, String lang){
		String url = "https://app.traffic-service.example/tsquare-traffic-app/getCCTV.php";
	
		ArrayList<CCTV> cctvs = new ArrayList<CCTV>();
        
		HttpClient client = new DefaultHttpClient();
	    HttpGet get = new HttpGet(url);

	    // Create a response handler
	    ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    String responseBody = null;
	    JSONArray jsonArray;
	    JSONArray allName;
	    JSONObject jsonObject;
	    JSONObject jsonCCTV;
	    JSONObject JSONPoint;
	    String[] cameraID;
	    String name = "";
		
	    // A failed request is only logged, and responseBody stays null. The connection manager is
	    // shut down in both cases before parsing starts.
	    try {
	        responseBody = client.execute(get, responseHandler);
	    } catch(Exception e) {
	    	e.printStackTrace();	    	
	    }
	    client.getConnectionManager().shutdown();
		
	    try{
		    // The reply is a JSON array whose first element is parsed again as an object keyed by
		    // camera id. Each value holds the names, url, list and a point with lat and lng.
		    jsonArray = new JSONArray(responseBody);
		    jsonObject = new JSONObject(jsonArray.getString(0));
		    allName = jsonObject.names();
			
		    cameraID = new String[allName.length()];
				
			for(int i=0;i<allName.length();i++){
				cameraID[i] = allName.getString(i);
				    
				jsonCCTV = jsonObject.getJSONObject(cameraID[i]);
	
				if("th".equals(lang)){
					try{
						// The Thai name is re-read as UTF-8 from its ISO-8859-1 bytes. If that
						// throws, the camera's own English name is used, or "" when it has none.
						name = new String(jsonCCTV.getString("name_th").getBytes("ISO-8859-1"), "UTF-8");
					}catch(Exception e){
						e.printStackTrace();
						name = jsonCCTV.optString("name");
					}
				}else{
					name = jsonCCTV.getString("name");
				}
				String thumbnail = jsonCCTV.getString("url");
				String list = jsonCCTV.getString("list");
				JSONPoint = jsonCCTV.getJSONObject("point");
				double latitude = JSONPoint.getDouble("lat");
				double longitude = JSONPoint.getDouble("lng");
					
				double distance;
				// 0,0 stands for no known user location, so every camera gets distance 0 and the
				// row hides nothing new.
				if(userLatitude == 0 && userLongitude == 0){
					distance = 0;
				}else{
					distance = distance(userLatitude, userLongitude, latitude, longitude);
				}
					
				cctvs.add(new CCTV(cameraID[i], name, thumbnail, list, latitude, longitude, distance));
			}
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	cctvs = null;
	    }        
	    return cctvs;
	}
	
	/**
	 * Straight-line distance in kilometres. Location.distanceBetween fills results[0] in metres,
	 * so 1534.0 m returns 1.534.
	 */
	public static double distance(double lat_a, double lng_a, double lat_b, double lng_b )
	{
		float[] results = new float[1];
		
		Location.distanceBetween(lat_a, lng_a, lat_b, lng_b, results);
		
		return results[0]/1000;
	}
}

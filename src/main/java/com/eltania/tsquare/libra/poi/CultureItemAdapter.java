/*
 * Fetches cultural articles near the user from a public articles API and shows each one as a list
 * row. The static getCultures makes a blocking HTTP GET and reads the articles array of the JSON
 * reply into Culture objects. It returns null when the request fails or the reply does not match.
 * The adapter binds each Culture into a poi_pane row with name, description, thumbnail and
 * distance, reusing recycled rows through a ViewHolder in the view tag.
 */
package com.eltania.tsquare.libra.poi;

import android.app.Activity;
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
import org.json.JSONException;
import org.json.JSONObject;

public class CultureItemAdapter extends ArrayAdapter<Culture> {
    /**
     * The list handed to the superclass; getView reads it directly by position.
     */
    private ArrayList<Culture> cultures;
	private Activity activity;
	public ImageManager imageManager;
	
	public CultureItemAdapter(Activity context, int textViewResourceId, ArrayList<Culture> cultures) {
		super(context, textViewResourceId, cultures);
		this.cultures = cultures;
		activity = context;
		imageManager = new ImageManager(activity.getApplicationContext());
	}

	@SuppressWarnings("static-access")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
        ViewHolder holder;
        
        // Inflates only when there is no recycled row. The holder cached in the tag saves the
        // findViewById lookups on reuse.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.poi_pane, null);
            
            holder = new ViewHolder();
            holder.name = (TextView)v.findViewById(R.id.name);
            holder.description = (TextView)v.findViewById(R.id.description);
            holder.distance = (TextView)v.findViewById(R.id.distance);
            holder.thumbnail = (ImageView)v.findViewById(R.id.avatar);
            
            v.setTag(holder);
        } else{
            holder = (ViewHolder)v.getTag();
        }
        
        if(cultures != null){
	        Culture poi = cultures.get(position);
	        if(poi != null){
	            holder.name.setText(poi.name);
	            holder.description.setText(poi.description);
		        imageManager.displayImage(poi.thumbnail, R.drawable.m_culture_header, activity, holder.thumbnail);
	            // A distance of 0 means the service sent none, and the distance view is then
	            // hidden, also in a recycled row.
	            if (poi.distance != 0){
		            holder.distance.setVisibility(View.VISIBLE);
		            // The service's distance is in metres, so 12340 becomes 12.34 and shows as
		            // "12.34 km.".
		            holder.distance.setText(String.format("%.2f", poi.distance/1000)+" km.");
	            } else{
	            	holder.distance.setVisibility(View.GONE);
	            }
	        }
        }
		
		return v;
	}
	
	public class ViewHolder{
		public TextView name;
	    public TextView distance;
	    public TextView description;	
		public ImageView thumbnail;
    }
	
	@SuppressWarnings("resource")
	public static ArrayList<Culture> getCultures(double userLatitude, double userLongitude){
		String url;
		// Without a position the lat and lng parameters are left out. The same radius and a limit
		// of 50 are sent either way.
		if(userLatitude == 0 && userLongitude == 0){
			url = "http://m-culture.in.th/services/api/articles?key=API_KEY&radius=20000&limit=50";
		}else{
			url = "http://m-culture.in.th/services/api/articles?key=API_KEY&lat="+userLatitude+"&lng="+userLongitude+"&radius=20000&limit=50";
		}
		
		ArrayList<Culture> mPOICulture = new ArrayList<Culture>();
        
		HttpClient client = new DefaultHttpClient();
	    HttpGet get = new HttpGet(url);

	    // Create a response handler
	    ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    String responseBody = null;
	    
	    // A failed request returns null at once. The finally block still shuts the connection
	    // manager down before that return, and after a success as well.
	    try {
	       	responseBody = client.execute(get, responseHandler);
	        
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	return null;
	    } finally {
	    	client.getConnectionManager().shutdown();
	    }
        
	    try{
            // The reply must be an object with an articles array. A missing field in any article
            // throws, and the whole result becomes null instead of a partial list.
            JSONObject jsonObject = new JSONObject(responseBody);
            JSONArray  articles = jsonObject.getJSONArray("articles");
            for(int i = 0; i < articles.length(); i++)
            {
            	int id = articles.getJSONObject(i).getInt("id");
            	double latitude = articles.getJSONObject(i).getDouble("lat");
            	double longitude = articles.getJSONObject(i).getDouble("lng");
            	String name = articles.getJSONObject(i).getString("title");
            	String catagory = articles.getJSONObject(i).getString("type");
            	String description = articles.getJSONObject(i).getString("description");
            	String thumbnail = articles.getJSONObject(i).getString("thumbnail");
            	String link = articles.getJSONObject(i).getString("url");
            	
            	double distance = 0;
            	// isNull is true both for a missing key and for a JSON null. Either case leaves
            	// distance at 0, which getView hides.
            	if(articles.getJSONObject(i).isNull("distance") == false){
            		distance = articles.getJSONObject(i).getDouble("distance");
            	}
            	Culture culture = new Culture(id,latitude,longitude,distance,name,catagory,description,thumbnail,link);
            	mPOICulture.add(culture);
            }
            return mPOICulture;
	    	
	    } catch(JSONException e) {
	    	e.printStackTrace();
	    	mPOICulture = null;
	    }
       	// Reached only after the catch, so this always returns null.
       	return mPOICulture;
	}
}

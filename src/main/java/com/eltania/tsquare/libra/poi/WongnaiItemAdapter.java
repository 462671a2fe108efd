/*
 * Shows restaurant entries from the Wongnai web API as rows of the poi_pane_rate layout and builds
 * those entries from the API's JSON. getWongnais sends one blocking HTTP GET, then walks
 * page.entities and turns each into a Wongnai object; because of the network call it must run off
 * the main thread. getView reuses recycled rows through a ViewHolder in each row's tag and fills
 * in the name, categories, a half-step star rating, a thumbnail and the distance in km.
 */
package com.eltania.tsquare.libra.poi;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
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

public class WongnaiItemAdapter extends ArrayAdapter<Wongnai> {

	private Activity activity;
	private ArrayList<Wongnai> wongnais;

	public ImageManager imageManager;

	public WongnaiItemAdapter(Activity context, int textViewResourceId, ArrayList<Wongnai> wongnais)
	{
		super(context, textViewResourceId, wongnais);
		this.wongnais = wongnais;
		this.activity = context;
		imageManager = new ImageManager(activity.getApplicationContext());
	}

	/**
	 * Caches the row's child views; it is set as the tag on first inflation and read back when a
	 * row is recycled.
	 */
	public class ViewHolder
	{
		public TextView name;
		public TextView catagory;
		public TextView distance;
		public RatingBar rating;
		public ImageView thumbnail;
	}

	public View getView(int position, View convertView, ViewGroup parent){

		View v = convertView;
		WongnaiItemAdapter.ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.poi_pane_rate, null);

			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.catagory = (TextView) v.findViewById(R.id.catagory);
			holder.thumbnail = (ImageView) v.findViewById(R.id.avatar);
			holder.rating = (RatingBar) v.findViewById(R.id.rating);
			holder.distance = (TextView) v.findViewById(R.id.distance);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}

		// A null entry sets nothing, so a recycled row keeps showing whatever it held before.
		if (wongnais != null) {

			Wongnai wongnai = wongnais.get(position);
			if (wongnai != null) {
				holder.name.setText(wongnai.name);
				holder.catagory.setText(wongnai.catagory);
				holder.rating.setRating(wongnai.rate);
				imageManager.displayImage(wongnai.thumbnail, R.drawable.wongnai_header, activity, holder.thumbnail);

				// distance is treated as metres, so 1234.0 shows as "1.23 km.". A value of 0 hides
				// the label.
				if (wongnai.distance != 0) {
					holder.distance.setVisibility(View.VISIBLE);
					holder.distance.setText(String.format("%.2f", wongnai.distance/1000)+" km.");
				}
				else {
					holder.distance.setVisibility(View.GONE);
				}
			}
		}
		return v;
	}

	/**
	 * Returns null when the request fails or the JSON lacks a required field, and an empty list
	 * when the page has no entities; lang must not be null.
	 */
	public static ArrayList<Wongnai> getWongnais(double userLatitude, double userLongitude, String lang){
		String tmp_lang = lang;
		// The jp locale is requested as en; any other code is passed through unchanged.
		if (lang.equals("jp")) tmp_lang = "en";

		String GET_URL;
		// A position of exactly 0,0 means no fix, so the query is sent without lat and lng.
		if (userLatitude == 0 && userLongitude == 0) {
			GET_URL = "https://www.wongnai.com/api/v1/restaurants?apiKey=YOUR_WONGNAI_API_KEY&page.size=50&locale="+tmp_lang;
		}
		else {
			GET_URL = "https://www.wongnai.com/api/v1/restaurants?apiKey=YOUR_WONGNAI_API_KEY&lat="+userLatitude+"&lng="+userLongitude+"&page.size=50&locale="+tmp_lang;
		}
		ArrayList<Wongnai> wongnais = new ArrayList<Wongnai>();

		// Create a new HttpClient and GET request
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(GET_URL);
		get.setHeader("User-Agent", "MapApp/Android (contact@app.example; https://app.example)");

		// Create a response handler
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String responseBody;
		// BasicResponseHandler returns the body as a string and throws for a status of 300 or
		// above, so error statuses end in the same null return as network failures.
		try {
			responseBody = client.execute(get, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on both paths, including the early return, so the client's connections are
			// released before any parsing starts.
			client.getConnectionManager().shutdown();
		}

		JSONObject jsonObject;
		JSONObject pageList;

		JSONArray entityList;
		JSONArray categoryList;
		JSONObject entity;
		JSONObject category;
		JSONObject logoList;
		JSONObject coordinateList;
		JSONObject statisticList;
		JSONObject appsList;
		JSONObject androidList;

		double distance = 0.0;
		double rating_tmp = 0.0;
		float rating = 0.0f;
		String name,id,catagory,address,thumbnailUrl,restaurantUrl;
		int categoryListLength;
		int count;

		double latitude;
		double longitude;

		// Any JSONException, such as an entity without displayName, streetAddress or coordinate,
		// discards every entry parsed so far and returns null.
		try {
			jsonObject = new JSONObject(responseBody);
			pageList = jsonObject.getJSONObject("page");

			entityList = pageList.getJSONArray("entities");
			count = entityList.length();
			for(int i=0; i<count; i++){

				// Optional fields are only assigned when present, so they are reset for each
				// entity; otherwise one restaurant would inherit the previous one's distance,
				// logo, categories or rating.
				rating = 0.0f;
				distance = 0.0;
				id = "";
				catagory = "";
				thumbnailUrl = "";
				restaurantUrl = "";

				entity = entityList.getJSONObject(i);

				name = entity.getString("displayName");
				address = entity.getString("streetAddress");
				if (!entity.isNull("distance")) distance = entity.getDouble("distance");
				if (!entity.isNull("logo")) {
					logoList = entity.getJSONObject("logo");
					thumbnailUrl = logoList.get("thumbnailUrl").toString();					
				}
				if (!entity.isNull("categories")) {
					categoryList = entity.getJSONArray("categories");
					categoryListLength = categoryList.length();
					// Category names are joined with a comma and a space, so Thai and Noodles give
					// "Thai, Noodles"; an empty array leaves the text empty.
					for(int j=0;j<categoryListLength;j++){
						category = categoryList.getJSONObject(j);
						if (j==0)
							catagory += category.get("name").toString();
						else
							catagory += ", " + category.get("name").toString();
					}
				}

				coordinateList = entity.getJSONObject("coordinate");
				latitude = coordinateList.getDouble("latitude");
				longitude = coordinateList.getDouble("longitude");

				if (!entity.isNull("statistic")) {
					statisticList = entity.getJSONObject("statistic");
					if (!statisticList.isNull("rating")){
						// For example, 3.7 gives 3.5 and 3.2 gives 3.0; a missing statistic or
						// rating keeps 0.
						rating_tmp = statisticList.getDouble("rating");
						// round down to the nearest half star
						if ((rating_tmp - Math.floor(rating_tmp)) >= 0.5) 
							rating = (float) (((float)Math.floor(rating_tmp))+0.5);
						else 
							rating = (float)Math.floor(rating_tmp);
					}
				}

				// restaurantUrl is taken only from apps.android.url and stays empty otherwise.
				if (!entity.isNull("apps")) {
					appsList = entity.getJSONObject("apps");
					if (!appsList.isNull("android")) {
						androidList = appsList.getJSONObject("android");
						restaurantUrl = androidList.getString("url");
					}
				}

				Wongnai wongnai = new Wongnai(id, name, address, catagory, thumbnailUrl, restaurantUrl, latitude, longitude, distance, rating);
				wongnais.add(wongnai);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return wongnais;
	}
}

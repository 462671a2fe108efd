/*
 * Builds a list of emergency phone numbers read from emergency.json and opens the phone dialer
 * when a row is tapped. Each row shows the entry's Thai name when the app language is "th",
 * otherwise its English name. The name and telephone are copied into one map per entry, and a
 * SimpleAdapter binds those maps to the two text views of each row.
 */
package com.eltania.tsquare.libra.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.util.JSONParserFile;
import com.eltania.tsquare.libra.util.TSUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyListView extends Fragment{
		private static final String TAG_EMERGENCY = "Emergency";
		private static final String TAG_NAME_TH = "Name_th";
		private static final String TAG_NAME_EN = "Name_en";
		private static final String TAG_TELEPHONE = "Telephone";
		/**
		 * Each map holds one entry keyed by the JSON tag names. The list is cleared before each
		 * build so a recreated view does not repeat rows.
		 */
		ArrayList<HashMap<String, String>> emergencyList = new ArrayList<HashMap<String,String>>();
		public static EmergencyListView newInstance() {
			EmergencyListView fragment = new EmergencyListView();
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.pane_emergency,
					container, false);
			CreateEmergencyView(view);
			return view;
		}
		private void CreateEmergencyView(View v){
			JSONParserFile jsonParser = new JSONParserFile(this.getActivity().getApplicationContext());
			JSONObject jsonObj = jsonParser.getJSONData("emergency.json");
			try {
                    emergencyList.clear();
                    // If the array or a field is missing, the JSONException ends the loop, and
                    // only the entries parsed before it stay in the list.
                    JSONArray emergencies = jsonObj.getJSONArray(TAG_EMERGENCY);

                    // looping through all emergency entries
                    int len = emergencies.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject c = emergencies.getJSONObject(i);

                        String name ;
                        // Only the exact value "th" picks the Thai name; any other language falls
                        // back to English.
                        if(TSUtility.getInstance().getLanguage().equals("th"))
                        	name = c.getString(TAG_NAME_TH);
						else
                        	name = c.getString(TAG_NAME_EN);
						String telphone = c.getString(TAG_TELEPHONE);

                        // tmp hashmap for single entry
                        HashMap<String, String> map = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
						if(TSUtility.getInstance().getLanguage().equals("th"))
							map.put(TAG_NAME_TH, name);
						else
							map.put(TAG_NAME_EN, name);
                        map.put(TAG_TELEPHONE, telphone);

                        // adding entry to emergency list
                        emergencyList.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

			// This key must match the one used when filling the maps, or the name column would be
			// blank.
			String tagName;
			if(TSUtility.getInstance().getLanguage().equals("th"))
				tagName = TAG_NAME_TH;
			else
				tagName = TAG_NAME_EN;

			// The name key is bound to rowTextView and the telephone to rowDetailView.
			ListAdapter adapter = new SimpleAdapter(getActivity(), emergencyList,
	                R.layout.simple2row, new String[] { tagName,
	                        TAG_TELEPHONE }, new int[] {
	                       R.id.rowTextView, R.id.rowDetailView });
	        final ListView animatedList = (ListView)v.findViewById(R.id.emergencyListView);
	        animatedList.setAdapter(adapter);  
			animatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> o = (HashMap<String, String>) animatedList.getItemAtPosition(position);
					
					// The number is trimmed before it forms the tel: URI. ACTION_DIAL opens the
					// dialer with the number filled in but does not place the call.
					String uri = "tel:" +  o.get("Telephone").trim();
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
					
				}
			});
			
		}
	}

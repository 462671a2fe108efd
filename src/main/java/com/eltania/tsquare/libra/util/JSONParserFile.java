/*
 * Reads a UTF-8 JSON asset line by line into a string and parses it into a JSONObject. Any
 * failure, such as a missing asset or invalid JSON, is printed and null is returned.
 */
package com.eltania.tsquare.libra.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Reads a JSON asset into a JSONObject; null when it cannot be read or parsed.
 */
public class JSONParserFile {

	private Context mContext;

	public JSONParserFile(Context context) {
		mContext = context;
	}

	public JSONObject getJSONData(String pAssetName) {
		JSONObject jObj = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(pAssetName), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Newlines are put back, since readLine drops them.
				sb.append(line).append('\n');
			}
			reader.close();
			jObj = new JSONObject(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jObj;
	}
}

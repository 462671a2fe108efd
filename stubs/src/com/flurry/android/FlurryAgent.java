// Stand-in for Flurry Analytics' FlurryAgent: an analytics service, so the calls do nothing here.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}

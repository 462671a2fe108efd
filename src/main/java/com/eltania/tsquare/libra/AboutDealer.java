/*
 * Shows a dealer contact screen from a preference resource: two address rows, a call-center row
 * and a website row, each given an icon by initPreference. Only the call-center row, which opens
 * the dialer, and the website row, which opens the browser, react to clicks. The app-context check
 * sits in onResume after initPreference, so the rows are set up before the activity may finish.
 * onStart and onStop bracket a Flurry analytics session.
 */
package com.eltania.tsquare.libra;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.libra.util.TSUtility;

public class AboutDealer extends PreferenceActivity {
	private IconPreferenceScreen mAddress;
	private IconPreferenceScreen mAddress2;
	private IconPreferenceScreen mCallCenterContact;
	private IconPreferenceScreen mWebsite;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.activity_about_dealer);

		initPreference();

		// -- Contact --/
		mCallCenterContact
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						String phone = getResources().getString(
								R.string.dealer_callcenter).trim();
						// This local is named Uri and shadows the android.net.Uri class, which is
						// why the next line spells the class out in full.
						String Uri = "tel:" + phone;
						// ACTION_DIAL fills in the trimmed number without placing the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(android.net.Uri.parse(Uri));
						startActivity(intent);
						return false;
					}
				});

		mWebsite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getApplicationContext().getString(
								R.string.toyota_libra_website)));
				startActivity(browserIntent);
				return false;
			}
		});

	}

	/**
	 * Keys address, address2, telephone and website must exist as IconPreferenceScreen rows, or
	 * setIcon throws on null; runs on each resume as well as in onCreate.
	 */
	private void initPreference() {
		Resources resource = getResources();
		mAddress = (IconPreferenceScreen) findPreference("address");
		mAddress.setIcon(resource.getDrawable(R.drawable.ic_location));

		mAddress2 = (IconPreferenceScreen) findPreference("address2");
		mAddress2.setIcon(resource
				.getDrawable(R.drawable.ic_location));

		mCallCenterContact = (IconPreferenceScreen) findPreference("telephone");
		mCallCenterContact.setIcon(resource.getDrawable(R.drawable.ic_call));

		mWebsite = (IconPreferenceScreen) findPreference("website");
		mWebsite.setIcon(resource.getDrawable(R.drawable.ic_web));
	}

	protected void onResume() {
		initPreference();
		super.onResume();

		// With no app context in TSUtility the screen closes; this check repeats on every return
		// to the foreground.
		if (TSUtility.getInstance().getAppContext() == null) {

			finish();
		}
	}

	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

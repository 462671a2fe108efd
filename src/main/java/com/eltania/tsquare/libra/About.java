/*
 * Shows a preference screen of contact rows loaded from a resource, gives each row an icon, and
 * sends clicks on the phone, email and website rows to the dialer, to a mail intent built by
 * TSUtility, or to the browser. initPreference looks up the rows and sets their icons, in onCreate
 * and again on every onResume. It also finishes the activity when TSUtility has no app context,
 * and otherwise shows the package version name. onStart and onStop open and close a Flurry
 * analytics session.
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

public class About extends PreferenceActivity {
	private IconPreferenceScreen mTelContact;
	private IconPreferenceScreen mEmail;
	private IconPreferenceScreen mWebsite;
	private IconPreferenceScreen mVersion;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference hierarchy must be inflated before initPreference, since findPreference
		// searches it by key.
		addPreferencesFromResource(R.layout.activity_about);
		// finish() inside initPreference does not stop onCreate, so the click listeners below are
		// still attached.
		initPreference();

		mTelContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// trim drops surrounding whitespace so the URI holds only the number, e.g. " 123 "
				// gives "tel:123".
				String contact = getResources().getString(
						R.string.ui_contact_phone_summary).trim();
				String uri = "tel:" + contact;
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
				return false;
			}
		});

		mEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				TSUtility.getInstance().emailIntent(About.this);
				return false;
			}
		});

		mWebsite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getApplicationContext().getString(
								R.string.tsquare_website)));
				startActivity(browserIntent);
				return false;
			}
		});

	}

	/**
	 * Each key (telephone, email, website, version) must exist in the resource as an
	 * IconPreferenceScreen; a missing key yields null and setIcon then throws.
	 */
	private void initPreference() {
		Resources resource = getResources();
		mTelContact = (IconPreferenceScreen) findPreference("telephone");
		mTelContact.setIcon(resource.getDrawable(R.drawable.ic_call));

		mEmail = (IconPreferenceScreen) findPreference("email");
		mEmail.setIcon(resource.getDrawable(R.drawable.ic_email));

		mWebsite = (IconPreferenceScreen) findPreference("website");
		mWebsite.setIcon(resource.getDrawable(R.drawable.ic_web));

		mVersion = (IconPreferenceScreen) findPreference("version");
		mVersion.setIcon(resource.getDrawable(R.drawable.ic_version));
		if (TSUtility.getInstance().getAppContext() == null) {
			finish();
		} else {

			mVersion.setSummary(TSUtility.getInstance().getPackageInfo().versionName);

		}
	}

	protected void onResume() {
		initPreference();
		super.onResume();
	}

	public void onBackPressed() {
		finish();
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
}

/*
 * Settings screen for language, map theme, Twitter account and the Twitter account to follow. Each
 * group of checkboxes is kept mutually exclusive by its click listeners. A language choice is also
 * stored in TSUtility, applied to the locale, and the screen is restarted so its strings reload.
 * Clicking the Twitter account opens a confirm dialog built by DialogAciton to sign in through
 * TweetOAuth or to sign out. initPreference binds the fields and reflects the login state, and it
 * runs in onCreate and again in each onResume.
 */
package com.eltania.tsquare.libra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.libra.twitter.TweetOAuth;
import com.eltania.tsquare.libra.util.TSUtility;

public class Setting extends PreferenceActivity {

	/**
	 * Chooses which confirm dialog DialogAciton builds.
	 */
	enum packageActionState {

		TWITTER_SIGN_IN, TWITTER_SIGN_OUT
	}

	/**
	 * All preference fields stay null until initPreference binds them by key.
	 */
	private CheckBoxPreference mEnglishCheckbox;
	private CheckBoxPreference mThaiCheckbox;
	private CheckBoxPreference mJapanCheckbox;
	private CheckBoxPreference mMapDayCheckbox;
	private CheckBoxPreference mMapNightCheckbox;
	private CheckBoxPreference mMapAutoCheckbox;
	private IconPreferenceScreen mTwitterAccount;
	private EditTextPreference mTwitterFollower;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.activity_setting);

		// Must run before the listeners below are attached, because they are set on these fields.
		initPreference();

		// LANGUAGE
		// Call prepared function when English language click
		mEnglishCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The three language boxes act as a radio group: the clicked box is forced on and
				// the other two off.
				mEnglishCheckbox.setChecked(true);
				mThaiCheckbox.setChecked(false);
				mJapanCheckbox.setChecked(false);

				TSUtility.getInstance().setLanguage("en");
				// The locale is updated before the restart, so the recreated screen loads its
				// strings in the new language.
				TSUtility.getInstance().updateLocale("en", Setting.this);

				// refresh page
				Intent intent = getIntent();
				// Finishing and restarting with the same intent rebuilds the whole preference
				// screen.
				finish();
				startActivity(intent);

				return false;
			}

		});

		// Call prepared function when Thai language click
		mThaiCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				mEnglishCheckbox.setChecked(false);
				mThaiCheckbox.setChecked(true);
				mJapanCheckbox.setChecked(false);

				TSUtility.getInstance().setLanguage("th");
				TSUtility.getInstance().updateLocale("th", Setting.this);

				// refresh page
				Intent intent = getIntent();
				finish();
				startActivity(intent);
				return false;
			}

		});

		// Call prepared function when Japan language click
		mJapanCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				mEnglishCheckbox.setChecked(false);
				mThaiCheckbox.setChecked(false);
				mJapanCheckbox.setChecked(true);

				TSUtility.getInstance().setLanguage("jp");
				TSUtility.getInstance().updateLocale("jp", Setting.this);

				// refresh page
				Intent intent = getIntent();
				finish();
				startActivity(intent);
				return false;
			}

		});

		// MAP
		// Map day
		mMapDayCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {

				// The map boxes are only switched among themselves here; nothing is written to
				// TSUtility.
				mMapDayCheckbox.setChecked(true);
				mMapNightCheckbox.setChecked(false);
				mMapAutoCheckbox.setChecked(false);

				return false;
			}

		});

		// Map night
		mMapNightCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {

				mMapDayCheckbox.setChecked(false);
				mMapNightCheckbox.setChecked(true);
				mMapAutoCheckbox.setChecked(false);

				return false;
			}

		});

		// Map auto
		mMapAutoCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {

				mMapDayCheckbox.setChecked(false);
				mMapNightCheckbox.setChecked(false);
				mMapAutoCheckbox.setChecked(true);

				return false;
			}

		});

		// Twitter account.
		mTwitterAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The login state decides whether the dialog offers sign-out or sign-in.
				if (TSUtility.getInstance().isTwitterLogin()) {
					AlertDialog alert = DialogAciton(packageActionState.TWITTER_SIGN_OUT);
					alert.show();
				} else {
					AlertDialog alert = DialogAciton(packageActionState.TWITTER_SIGN_IN);
					alert.show();
				}

				return false;
			}

		});

		// Twitter follower.
		mTwitterFollower.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// An empty entry falls back to a fixed default account name. Returning false stops
				// the framework from saving newValue itself, so setText here is what stores the
				// value.
				if (newValue.toString().length() == 0) {
					mTwitterFollower.setSummary("js100radio");
					mTwitterFollower.setText("js100radio");
					TSUtility.getInstance().setTwitterFollower("js100radio");
				} else {
					mTwitterFollower.setSummary(newValue.toString());
					mTwitterFollower.setText(newValue.toString());
					TSUtility.getInstance().setTwitterFollower(newValue.toString());
				}

				return false;
			}

		});
	}

	/**
	 * Also sets each summary. The Twitter account summary and whether the follower field is
	 * enabled follow the current login state, so rerunning this on resume shows login changes made
	 * elsewhere.
	 */
	@SuppressWarnings("deprecation")
	private void initPreference() {

		final Resources res = getResources();

		// LANGUAGE
		// Find
		mEnglishCheckbox = (CheckBoxPreference) findPreference("language_english");
		mEnglishCheckbox.setSummary(getResources().getString(R.string.ui_language_english_summary));
		mThaiCheckbox = (CheckBoxPreference) findPreference("language_thai");
		mThaiCheckbox.setSummary(getResources().getString(R.string.ui_language_thai_summary));
		mJapanCheckbox = (CheckBoxPreference) findPreference("language_japan");
		mJapanCheckbox.setSummary(getResources().getString(R.string.ui_language_japan_summary));

		// MAP
		// Find
		mMapDayCheckbox = (CheckBoxPreference) findPreference("map_day");
		mMapDayCheckbox.setSummary(getResources().getString(R.string.ui_map_day_summary));
		mMapNightCheckbox = (CheckBoxPreference) findPreference("map_night");
		mMapNightCheckbox.setSummary(getResources().getString(R.string.ui_map_night_summary));
		mMapAutoCheckbox = (CheckBoxPreference) findPreference("map_auto");
		mMapAutoCheckbox.setSummary(getResources().getString(R.string.ui_map_auto_summary));

		// Twitter follower preference.
		mTwitterFollower = (EditTextPreference) findPreference("TSQ_TWITTER_FOLLOWER");
		// Shows the stored follower name as the summary.
		mTwitterFollower.setSummary(mTwitterFollower.getText());

		// Initial Twitter account.
		mTwitterAccount = (IconPreferenceScreen) findPreference("TSQ_TWITTER_USERNAME");
		if (TSUtility.getInstance().isTwitterLogin()) {
			mTwitterAccount.setSummary(TSUtility.getInstance().getTwitterUsername());
			mTwitterFollower.setEnabled(true);
		} else {
			mTwitterAccount.setSummary(res.getString(R.string.ui_twitter_account_no_login));
			mTwitterFollower.setEnabled(false);
		}
	}

	/**
	 * Builds, but does not show, a two-button confirm dialog. Because it is non-cancelable, it
	 * closes only through its buttons.
	 */
	@SuppressWarnings("static-access")
	private AlertDialog DialogAciton(packageActionState Options) {

		// Create the dialog.
		AlertDialog alert = new AlertDialog.Builder(this).create();

		// Title dialog.
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(getResources().getString(R.string.infodialog_title));

		switch (Options) {
			case TWITTER_SIGN_IN:
				// Message dialog.
				alert.setMessage(getResources().getString(R.string.twitter_signin_confirm));

				// Set not cancel.
				alert.setCancelable(false);

				// Add event to dialog.
				alert.setButton(alert.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// After sign-in is confirmed, the OAuth screen opens and this screen
						// finishes, so it is rebuilt from fresh state when reopened.
						Intent tweetOAuthIntent = new Intent(getApplicationContext(), TweetOAuth.class);
						startActivity(tweetOAuthIntent);

						finish();
					}

				});

				alert.setButton(alert.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}

				});

				break;

			case TWITTER_SIGN_OUT:
				// Message dialog.
				alert.setMessage(getResources().getString(R.string.twitter_signout_confirm));

				// Set not cancel.
				alert.setCancelable(false);

				// Add event to dialog.
				alert.setButton(alert.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						// Logout.
						TSUtility.getInstance().setTwitterLogout();

						// Update summary.
						mTwitterAccount.setSummary(getResources().getString(R.string.ui_twitter_account_no_login));

						// Disable follower feature.
						mTwitterFollower.setEnabled(false);
					}

				});

				alert.setButton(alert.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}

				});

				break;
		}

		return alert;
	}

	@Override
	protected void onResume() {

		// Close this screen when the application context has been lost.
		if (TSUtility.getInstance().getAppContext() == null) {
			finish();
		}

		initPreference();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back only closes this screen.
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Flurry analytics.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Flurry analytics.
		FlurryAgent.onEndSession(this);
	}
}

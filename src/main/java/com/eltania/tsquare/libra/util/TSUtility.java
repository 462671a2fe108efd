/*
 * A single shared instance holds session state, feature toggles and Twitter credentials, and
 * offers helpers for GCM registration, geocoding, device and network checks, contacts and a
 * support email. Callers must call setAppContext before the helpers that use m_AppContext, and
 * setPreference before the persisted settings work. Each persisted getter reads SharedPreferences
 * and uses the matching in-memory field (or a fixed value) as the default. Each persisted setter
 * commits to SharedPreferences and then copies the value into the field. While SP is null, getters
 * return the fields and setters change nothing. Other values, such as package, expiry, key and
 * request data, live only in memory.
 */
package com.eltania.tsquare.libra.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gcm.GCMRegistrar;
import com.eltania.tsquare.libra.R;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.osmdroid.bonuspack.location.GeocoderNominatim;

// Singleton
@SuppressWarnings("deprecation")
public class TSUtility{
	/**
	 * Stays null until setAppContext; most helpers call methods on it directly, and only isTablet
	 * checks it for null first.
	 */
	private Context m_AppContext = null;
	/**
	 * Holds the platform default density until initDeviceScreen replaces it with the real
	 * display's value.
	 */
	private int mDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
	private boolean mQuitApp;
	/**
	 * Each constant carries an explicit code from getCode, so reordering the constants leaves the
	 * codes unchanged; ONE_WEEK is 1 while its ordinal is 0.
	 */
	public enum packageList {
		ONE_WEEK(1), ONE_MONTH(2), THREE_MONTHS(3), ONE_YEAR(4), FREE(5), NONE(
				6);

		private int code;

		private packageList(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
	}// packageList

	public enum packageTelCode {
		ONE_WEEK("4150001"), ONE_MONTH("4150002"), ONE_YEAR("4150003"), NONE(
				"0");

		private String code;

		private packageTelCode(String c) {
			code = c;
		}

		public String getCode() {
			return code;
		}
	}

	public enum Status {
		EXPIRE(0), NOT_EXPIRE(1);

		private int code;

		private Status(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
	}

	public enum SMSRequest {
		START(0), STOP(1);

		private int code;

		private SMSRequest(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
	}

	public enum EULAStatus {
		FALSE(0), OK(1);

		private int code;

		private EULAStatus(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
	}
	
	// Member variable
	private String mLang = "th";
	/**
	 * Registration id cache, filled by setTokenId or lazily by getTokenId; it may hold an empty
	 * string when the device is not yet registered.
	 */
	private String mTokenId = null;
	private int mStatus;
	/**
	 * Placeholder text returned until setCurrentPackage stores a real value.
	 */
	private String mCurrentPackage = "No current package";
	private String mExpireDate = null;
	private String mKey = null;
	private String mConfirmDetail = null;
	private boolean mConfirmStatus;
	private boolean mCultureEnable = false;
	private boolean mWongnaiEnable = false;
	private boolean mWikiEnable = false;
	private boolean mJunctionEnable = true;
	private boolean mCCTVEnable = true;
	private boolean mTwitterLogin = false;
	private String mTwitterOauthToken = null;
	private String mTwitterOauthSecret = null;
	private String mTwitterUsername = null;
	private String mTwitterFollower = "exampletraffic";
	private boolean mPrefTrafficRefresh = true;
	private boolean mNewMessage;
	private String mTaxiIDRequest = null;
	private String mTelephoneRequest = null;
	private boolean mPrefFirstOpen;
	private boolean mPrefDisablePopupTrafficRefresh;

	// Preference
	private SharedPreferences SP;
	/**
	 * Shared editor field, replaced by a new SP.edit() in each setter before use.
	 */
	private SharedPreferences.Editor editor;

	private boolean mPurchaseStatus;

	/**
	 * Created on the first getInstance call and then returned for the rest of the process.
	 */
	private static TSUtility m_TSUtility = null;
	private boolean mSMSRequest;
	/**
	 * Last geocoding result, overwritten on every getSearchLocation call and set to null when a
	 * search throws.
	 */
	private List<Address> foundAddress = null;
	private String mInformation = null;

	// Singleton -----------------------------------
	public static TSUtility getInstance(){
		if(m_TSUtility == null){
			m_TSUtility = new TSUtility();
		}
		
		return m_TSUtility;
	}//getInstance

	public Context getAppContext(){
		return m_AppContext;
	}//getAppContext

	public void setAppContext(Context appContext){
		m_AppContext = appContext;
	}//setAppContext

	public int getDisplayDensity(){
		return mDensityDpi;
	}//getDisplayDensity()

	/**
	 * Reads metrics from the activity's default display, so getDisplayDensity gives the real dpi
	 * only after this has run once.
	 */
	public void initDeviceScreen(Activity activity){
		Display display = activity.getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);
	    
	    this.mDensityDpi = outMetrics.densityDpi;	    
	}//initDeviceScreen
	
	public String getLanguage(){
		return mLang;		
	}//getLanguage

	public void setLanguage(String lang){
		mLang = lang;
	}//setLanguage

	public String getTokenId(){
		// GCMRegistrar returns an empty string when no id is stored, so an empty cache triggers a
		// new lookup on each call until registration completes.
		if(mTokenId == null || mTokenId.equals("")) {
			mTokenId = GCMRegistrar.getRegistrationId(m_AppContext);
		}
		
		return mTokenId;
	} // getTokenId

	public void setTokenId(){
		// checkDevice and checkManifest run first and throw if the device or the manifest cannot
		// use GCM, so a failed check stops before registration begins.
		GCMRegistrar.checkDevice(m_AppContext);
		GCMRegistrar.checkManifest(m_AppContext);
		String pTokenId = GCMRegistrar.getRegistrationId(m_AppContext);
		// register only starts registration, so mTokenId can still be "" here; getTokenId looks
		// the id up again later.
		if(pTokenId.equals("")){
			GCMRegistrar.register(m_AppContext, "YOUR_GCM_SENDER_ID");
		}
		mTokenId = pTokenId;
	}// setTokenId()

	// Preference
	public void setPreference(){
		// Must follow setAppContext; until it runs, persisted getters return in-memory defaults
		// and persisted setters discard their values.
		SP=PreferenceManager.getDefaultSharedPreferences(m_AppContext);
	}

	public int getIDStatus(){
		return mStatus;
	}//getIDStatus()

	public void setIDStatus(int pStatus){
		this.mStatus = pStatus;
	}//setIDStatus()

	public String getCurrentPackage(){
		return mCurrentPackage;
	}// getCurrentPackage

	public void setCurrentPackage(String pCurrentPackage){
		this.mCurrentPackage = pCurrentPackage;
	}// setCurrentPackage

	public String getExpireDate(){
		return mExpireDate;
	}// getExpireDate

	public void setExpireDate(String pExpireDate){
		this.mExpireDate = pExpireDate;
	}// setExpireDate
	
	public String getConfirmDetail(){
		return mConfirmDetail;
	}//getConfirmDetail
	
	public void setConfirmDetail(String pConfirm){
		this.mConfirmDetail = pConfirm;
	}// setConfirmDetail
	
	public boolean getConfirmStatus(){
		return mConfirmStatus;
	}//getConfirmStatus
	
	public void setConfirmStatus(boolean pConfirmStatus){
		this.mConfirmStatus = pConfirmStatus;
	}//setConfirmStatus
	
	public boolean getPurchaseStatus(){
		return mPurchaseStatus;
	}//getPurchaseStatus

	public void setPurchaseStatus(boolean pPurchaseStatus){
		this.mPurchaseStatus = pPurchaseStatus;
	}// setPurchaseStatus

	
	public boolean getCultureEnable(){
		// A stored value always wins; the field is used only when the key was never written, e.g.
		// a fresh install returns false.
		if(SP != null) return SP.getBoolean("TSQ_CULTURE_ENABLE", mCultureEnable);

		return mCultureEnable;
	}//getCultureEnable

	public void setCultureEnable(boolean pCultureEnable){
		// commit writes synchronously, and the field is updated only inside this branch, so with
		// SP null the call has no effect.
		if(SP != null) {
			editor=SP.edit();
			editor.putBoolean("TSQ_CULTURE_ENABLE", pCultureEnable);
			editor.commit();
			mCultureEnable = pCultureEnable;
		}
	}//setCultureEnable

	public boolean getWongnaiEnable(){
		if(SP != null) return SP.getBoolean("TSQ_WONGNAI_ENABLE", mWongnaiEnable);

		return mWongnaiEnable;
	}//getWongnaiEnable

	public void setWongnaiEnable(boolean pWongnaiEnable){
		if(SP != null) {
			editor=SP.edit();
			editor.putBoolean("TSQ_WONGNAI_ENABLE", pWongnaiEnable);
			editor.commit();
			mWongnaiEnable = pWongnaiEnable;
		}
	}//setWongnaiEnable

	public boolean getWikiEnable(){
		if(SP != null) return SP.getBoolean("TSQ_WIKI_ENABLE", mWikiEnable);

		return mWikiEnable;
	}//getWikiEnable

	public void setWikiEnable(boolean pWikiEnable){
		if(SP != null) {
			editor=SP.edit();
			editor.putBoolean("TSQ_WIKI_ENABLE", pWikiEnable);
			editor.commit();
			mWikiEnable = pWikiEnable;
		}
	}//setWikiEnable

	/**
	 * Unlike the culture, wiki and restaurant toggles, junction and CCTV default to true when
	 * nothing is stored.
	 */
	public boolean getJunctionEnable(){
		if(SP != null) return SP.getBoolean("TSQ_JUNCTION_ENABLE", mJunctionEnable);

		return mJunctionEnable;
	}//getJunctionEnable
	
	public void setJunctionEnable(boolean pJunctionEnable){
		if(SP != null) {
			editor=SP.edit();
			editor.putBoolean("TSQ_JUNCTION_ENABLE", pJunctionEnable);
			editor.commit();
			mJunctionEnable = pJunctionEnable;
		}
	}//setJunctionEnable
	
	public boolean getCCTVEnable(){
		if(SP != null) return SP.getBoolean("TSQ_CCTV_ENABLE", mCCTVEnable);

		return mCCTVEnable;
	}//getCCTVEnable
	
	public void setCCTVEnable(boolean pCCTVEnable){
		if(SP != null) {
			editor=SP.edit();
			editor.putBoolean("TSQ_CCTV_ENABLE", pCCTVEnable);
			editor.commit();
			mCCTVEnable = pCCTVEnable;
		}
	}//setCCTVEnable
	
	public boolean isTwitterLogin(){
		// Uses a fixed false default instead of mTwitterLogin, so an absent key reads as logged
		// out.
		if(SP != null) return SP.getBoolean("TSQ_TWITTER_IS_LOGIN", false);

		return mTwitterLogin;
	}//isTwitterLogin
	
	public void setTwitterLogin(boolean pTwitterLogin){
		if(SP != null) {
			editor=SP.edit();
			editor.putBoolean("TSQ_TWITTER_IS_LOGIN", pTwitterLogin);
			editor.commit();
			mTwitterLogin = pTwitterLogin;
		}
	}//setTwitterLogin
	
	/**
	 * Removes the token, secret, login flag and username in one commit but keeps
	 * TSQ_TWITTER_FOLLOWER, so isTwitterLogin returns false afterwards while the follower setting
	 * stays.
	 */
	public void setTwitterLogout() {
		if(SP != null) {
			editor=SP.edit();
			editor.remove("TSQ_TWITTER_OAUTH_TOKEN");
			editor.remove("TSQ_TWITTER_OAUTH_TOKEN_SECRET");
			editor.remove("TSQ_TWITTER_IS_LOGIN");
			editor.remove("TSQ_TWITTER_USERNAME");
			editor.commit();
		}
	}//setTwitterLogout
	
	public void setTwitterOauthToken(String pTwitterOauthToken) {
		if(SP != null) {
			editor=SP.edit();
			editor.putString("TSQ_TWITTER_OAUTH_TOKEN", pTwitterOauthToken);
			editor.commit();
			mTwitterOauthToken = pTwitterOauthToken;
		}
	}//setTwitterOauthToken
	
	public String getTwitterOauthToken() {
		if(SP != null) return SP.getString("TSQ_TWITTER_OAUTH_TOKEN", mTwitterOauthToken);
		
		return mTwitterOauthToken;
	}//getTwitterOauthToken
	
	public void setTwitterOauthSecret(String pTwitterOauthSecret) {
		if(SP != null) {
			editor=SP.edit();
			editor.putString("TSQ_TWITTER_OAUTH_TOKEN_SECRET", pTwitterOauthSecret);
			editor.commit();
			mTwitterOauthSecret = pTwitterOauthSecret;
		}
	}//setTwitterOauthSecret
	
	public String getTwitterOauthSecret() {
		if(SP != null) return SP.getString("TSQ_TWITTER_OAUTH_TOKEN_SECRET", mTwitterOauthSecret);
		
		return mTwitterOauthSecret;
	}//getTwitterOauthSecret
	
	public String getTwitterUsername() {
		if(SP != null) return SP.getString("TSQ_TWITTER_USERNAME", mTwitterUsername);
		
		return mTwitterUsername;
	}//getTwitterUsername
	
	public void setTwitterUsername(String pTwitterUsername) {
		if(SP != null) {
			editor=SP.edit();
			editor.putString("TSQ_TWITTER_USERNAME", pTwitterUsername);
			editor.commit();
			mTwitterUsername = pTwitterUsername;
		}
	}//setTwitterUsername
	
	public String getTwitterFollower() {
		// Without a stored value this returns the field's initial account name.
		if(SP != null) return SP.getString("TSQ_TWITTER_FOLLOWER", mTwitterFollower);
		
		return mTwitterFollower;
	}//getTwitterFollower
	
	public void setTwitterFollower(String pTwitterFollower) {
		if(SP != null) {
			editor=SP.edit();
			editor.putString("TSQ_TWITTER_FOLLOWER", pTwitterFollower);
			editor.commit();
			mTwitterFollower = pTwitterFollower;
		}
	}//setTwitterFollower
	
	/**
	 * Kept only in memory, so it resets to false when the process restarts.
	 */
	public boolean getSMSRequest() {
		return mSMSRequest;
	}//getSMSRequest
	
	public void setSMSRequest(boolean pItem) {
		mSMSRequest = pItem;
	}//setSMSRequest
	
	public boolean getNewMessage(){
		return mNewMessage;
	}//getNewMessage
	
	public void setNewMessage(boolean pNewMessage){
		mNewMessage = pNewMessage;
	}//setNewMessage
	
	public void setTrafficRefreshMode(boolean pTrafficRefresh) {
		if(SP != null){
			editor=SP.edit();
			editor.putBoolean("TSQ_TRAFFIC_REFRESH", pTrafficRefresh);
			editor.commit();
			mPrefTrafficRefresh = pTrafficRefresh;
		}
	}//setTrafficRefreshMode
	
	public boolean getTrafficRefreshMode() {
		// Defaults to true when never stored, independent of mPrefTrafficRefresh.
		if(SP != null) return SP.getBoolean("TSQ_TRAFFIC_REFRESH", true);
		
		return mPrefTrafficRefresh;
	}//getTrafficRefreshMode
	
	public void setDisablePopupTrafficRefresh(boolean pPopupTrafficRefresh) {
		if(SP != null){
			editor=SP.edit();
			editor.putBoolean("TSQ_POPUP_TRAFFIC_REFRESH", pPopupTrafficRefresh);
			editor.commit();
			mPrefDisablePopupTrafficRefresh = pPopupTrafficRefresh;
		}
	}//setDisablePopupTrafficRefresh
	
	public boolean getDisablePopupTrafficRefresh() {
		// Defaults to false, so the refresh popup is shown until the user disables it.
		if(SP != null) return SP.getBoolean("TSQ_POPUP_TRAFFIC_REFRESH", false);
		
		return mPrefDisablePopupTrafficRefresh;
	}//getDisablePopupTrafficRefresh
	
	public void setFirstOpen(boolean pFirstOpen) {
		if(SP != null){
			editor=SP.edit();
			editor.putBoolean("TSQ_FIRST_OPEN", pFirstOpen);
			editor.commit();
			mPrefFirstOpen = pFirstOpen;
		}
	}//setFirstOpen
	
	public boolean getFirstOpen() {
		// Defaults to true, so a fresh install reads as a first open until setFirstOpen(false) is
		// committed.
		if(SP != null) return SP.getBoolean("TSQ_FIRST_OPEN", true);
		
		return mPrefFirstOpen;
	}//getFirstOpen
	
	public String getTaxiIDRequest() {
		return mTaxiIDRequest;
	}//getTaxiIDRequest
	
	public void setTaxiIDRequest(String pTaxiIDRequest) {
		mTaxiIDRequest = pTaxiIDRequest;
	}//setTaxiIDRequest
	
	public String getTelephoneRequest() {
		return mTelephoneRequest;
	}//getTelephoneRequest
	
	public void setTelephoneRequest(String pTelephoneRequest) {
		mTelephoneRequest = pTelephoneRequest;
	}//setTelephoneRequest

	/**
	 * Queries the Nominatim geocoder for at most 10 matches on the calling thread; any exception
	 * is printed and yields null rather than an empty list.
	 */
	public List<Address> getSearchLocation(String destinationAddress) {
		//query location address from Nominatim
		GeocoderNominatim geocoder = new GeocoderNominatim(m_AppContext.getApplicationContext());
		
		try {
			foundAddress=geocoder.getFromLocationName(destinationAddress, 10);
		} catch (Exception e1) {
			e1.printStackTrace();
			foundAddress = null;
		}	
		
		return foundAddress;
	}//getSearchLocation
	
	public long calculateTimeRemaining(String expDate) {
		long remainEpoch = 0;
		// A null date returns 0 directly.
		if(expDate != null) {
			long expireEpoch = 0;
			long todayEpoch = 0;
			try {
				// The date is parsed in the default time zone, and both epochs are truncated to
				// whole seconds before subtraction.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd KK:mm:ss");
				Date dateExpire = dateFormat.parse(expDate);
			    expireEpoch = dateExpire.getTime() / 1000;

			    todayEpoch = System.currentTimeMillis() / 1000;
			    
			    // Example: an expiry one hour after now gives 3600.
			    remainEpoch = expireEpoch - todayEpoch;
			} catch (ParseException e) {
				e.printStackTrace();
			}  
			
			// Past dates clamp to 0, and a parse failure leaves remainEpoch at 0, so callers
			// cannot tell expired from unparsable.
			if(remainEpoch < 0)	remainEpoch = 0;
		}			
		
		return remainEpoch;
	}//calculateTimeRemaining
	
	// Check internet connection
	public boolean checkInternetConnection() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) m_AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);		
		// getActiveNetworkInfo returns null with no default network, which counts as offline; a
		// connection still being set up counts as online.
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

		if(mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting()) {
			return true;
		}

		return false;
	}//checkInternetConnection

	// Delete entire folder and files
	public void deleteFiles(String path) {

		File file = new File(path);

		if (file.exists()) {
			// The argument array runs rm directly with no shell, so the path is passed as one
			// argument even if it contains spaces.
			String[] deleteCmd = {"rm", "-r", path};
			Runtime runtime = Runtime.getRuntime();
			try{
				// waitFor blocks until rm exits; its exit code and both exceptions are ignored, so
				// the caller gets no failure signal.
				runtime.exec(deleteCmd).waitFor();
			}catch (IOException e) {
			}catch (InterruptedException e) {}
		}
	}//deleteFiles
	
	public void emailIntent(Activity actvitiy) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
		// The recipient array holds the support address plus an empty second entry.
		String[] recipients = new String[]{actvitiy.getString(R.string.tsquare_email), ""};
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, actvitiy.getResources().getString(R.string.tsquare_email_contact_subject));
		// The leading blank lines leave room for the user's message above the diagnostics; the
		// IMEI, IMSI and location come from the singleton's own context, so setAppContext is still
		// required.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" +
				"\n"+"IMEI: "+"" + TSUtility.getInstance().getDeviceID()+
				"\n"+"IMSI: "+"" + TSUtility.getInstance().getIMSI()+
				"\n"+"Location: "+"" + TSUtility.getInstance().getLocation()+
				"\n"+"Brand: "+"" + android.os.Build.BRAND+
				"\n"+"Model: "+"" + android.os.Build.MODEL+
				"\n"+"OS: "+"" + "Android"+
				"\n"+"App version: "+"" + TSUtility.getInstance().getPackageInfo().versionName+
				"\n"+"SDK version: "+"" + android.os.Build.VERSION.SDK_INT);
		emailIntent.setType("text/plain");
		
		/* Customised Chooser */
		actvitiy.startActivity(Intent.createChooser(emailIntent, actvitiy.getResources().getString(R.string.email_sending_chooser_title)));		
	}//emailIntent
	
	public String getContactName(String pTelephone) {
		String name = "";
		
		// Scans every phone row in the contacts provider; the cursor is closed after the loop on
		// both the match and no-match paths.
		Cursor phones = m_AppContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		while (phones.moveToNext())
		{
		  String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		  // Exact string comparison, so the same number stored in another format (spaces, country
		  // prefix) does not match; no match returns "".
		  if(number.equals(pTelephone)) {
			  name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			  break;
		  }
		}
		
		phones.close();
		
		return name;
	}//getContactName
	
	// Get Device ID
	public String getDeviceID() {
		TelephonyManager mTeleManager = (TelephonyManager) m_AppContext.getSystemService(Context.TELEPHONY_SERVICE);		
		// On Android this call needs the READ_PHONE_STATE permission.
		return mTeleManager.getDeviceId();
	}// DeviceID

	public String getLocation(){
		String pLocation;
		LocationManager lm = (LocationManager)m_AppContext.getSystemService(Context.LOCATION_SERVICE);
		Location locationGPS = lm.getLastKnownLocation( LocationManager.GPS_PROVIDER );
		Location locationNetwork = lm.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );

		// A last-known GPS fix takes priority over the network fix; output looks like "1.5, 2.25",
		// and a fixed message replaces it when neither provider has a fix.
		if(locationGPS != null) {
			pLocation = ""+locationGPS.getLatitude() + ", "+ locationGPS.getLongitude();
		}else if(locationNetwork != null) {
			pLocation = ""+locationNetwork.getLatitude() + ", "+ locationNetwork.getLongitude();
		}else{
			pLocation  = "Cannot detect user's location";
		}
		return pLocation;


	}// getLocation

	//get Sim Serial
	public String getSimSerial(){
		TelephonyManager mTeleManager = (TelephonyManager) m_AppContext.getSystemService(Context.TELEPHONY_SERVICE);
		return mTeleManager.getSimSerialNumber();
	}
	//get IMSI
	public String getIMSI() {
		TelephonyManager mTeleManager = (TelephonyManager) m_AppContext.getSystemService(Context.TELEPHONY_SERVICE);
		return mTeleManager.getSubscriberId();
	}//getIMSI

	//check GPS Enable
	public boolean isGPSEnable(Activity activity) {

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			return false;
		}
		else{
			return true;
		}
	}

	//check app running
	public boolean isRunning(){
		 ActivityManager mngr = (ActivityManager) m_AppContext.getSystemService ( Context.ACTIVITY_SERVICE );
		 // Looks for any task whose base activity belongs to this app's package, compared
		 // case-insensitively.
		 List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);
		 for(ActivityManager.RunningTaskInfo task : taskList) {
		     if(m_AppContext.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
		         return true;
		 }
		 return false;
	}

	// Check Sim card available
	public boolean isSimAvailable(){
		TelephonyManager tm = (TelephonyManager) m_AppContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_ABSENT returns false; unknown, locked and not-ready states all count as
		// available.
		switch (tm.getSimState()) {
		case TelephonyManager.SIM_STATE_ABSENT:
			return false;
		}
		return true;
	}

	public boolean isTablet() {
		// The masked size is compared as an ordered value, so both LARGE and XLARGE count as
		// tablet; a null context returns false.
		if ( m_AppContext != null 
				&& (m_AppContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
		    return true;
		}

		return false;
	}

	public PackageInfo getPackageInfo(){
		  PackageInfo pi = null;
		  try {
		   // If the package lookup throws NameNotFoundException, the trace is printed and null is
		   // returned.
		   pi = m_AppContext.getPackageManager().getPackageInfo(m_AppContext.getPackageName(), PackageManager.GET_ACTIVITIES);
		  } catch (PackageManager.NameNotFoundException e) {
		   e.printStackTrace();
		  }
		  return pi;
	}

	public void setForceScreenOn(Activity activity, Boolean flag){
		// flag is a boxed Boolean and is unboxed here, so a null argument throws
		// NullPointerException.
		if(flag)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void updateLocale(String locale, Activity activity) {
	    Locale myLocale = new Locale(locale);
	    Resources res = activity.getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    // Updates the activity's resource configuration in place; only resources loaded after this
	    // call use the new locale.
	    conf.locale = myLocale;
	    res.updateConfiguration(conf, dm);
	}
	
	public boolean validateDeviceBrand( String brand ){
		// brand is inserted into the pattern as a regex fragment with case-insensitive matching;
		// e.g. "sam" matches a brand of "Samsung", and characters such as '.' keep their regex
		// meaning.
		if(android.os.Build.BRAND.matches("(?i:.*"+ brand +".*)")){
			return true;
		}
		return false;
	}

	public boolean validateDeviceID(){

		String pDeviceID = this.getDeviceID();
		// Rejects null, three spellings of the word null, ids shorter than 15 characters and an
		// all-zero 15-digit id; e.g. "12345" returns false.
		if(pDeviceID != null &&
				!pDeviceID.equals("NULL") &&
				!pDeviceID.equals("Null") &&
				!pDeviceID.equals("null") &&
				(pDeviceID.length() >= 15) &&
				!pDeviceID.equals("000000000000000") ) {

			return true;
		}

		return false;
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String pKey) {
		this.mKey = pKey;
	}
	
	public String loadUsername(){
		// Returns "" both when preferences are not set up and when nothing was saved.
		if(SP != null) return SP.getString("username","");
		
		return "";
	}
	
	public String loadPassword(){
		if(SP != null) return SP.getString("password","");

		return "";
	}
	
	/**
	 * Both values go into one commit, so they are stored together; with SP null neither is saved.
	 */
	public void saveUsernamePassword(String pUsername, String pPassword){
		if(SP != null) {
			editor=SP.edit();
			editor.putString("username", pUsername);
			editor.putString("password", pPassword);
			editor.commit();
		}
	}
	
	public String convertStringToMD5(String pMsg){	    
	    char[] hexDigits = {
	      '0', '1', '2', '3', '4', '5', '6', '7',
	      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	    try {
	      MessageDigest md = MessageDigest.getInstance("MD5");
	      md.reset();
	      // getBytes uses the platform default charset, and a null pMsg throws
	      // NullPointerException before the try's catch can apply.
	      md.update(pMsg.getBytes());
	      byte[] digest = md.digest();
	      int len = digest.length;
	      // Two hex characters per digest byte, so 16 MD5 bytes give a capacity and result length
	      // of 32.
	      StringBuilder sb = new StringBuilder(len << 1);
	      for (int i = 0; i < len; i++) {
	        // The high nibble comes before the low one; e.g. byte 0x3c appends '3' then 'c', in
	        // lowercase.
	        sb.append(hexDigits[(digest[i] & 0xf0) >> 4]);
	        sb.append(hexDigits[digest[i] & 0x0f]);
	      }
	      return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	      e.printStackTrace();
	    }
	    // Reached only if the MD5 algorithm is unavailable.
	    return null;
	  }

	public void setInformation(String pInformation) {
		// Kept only in memory, like the quit flag below.
		mInformation = pInformation;
	}

	public String getInformation(){
		return mInformation;
	}
	
	public void setQuitApp(boolean pQuitApp) {
		mQuitApp = pQuitApp;
	}
	
	public boolean getQuitApp() {
		return mQuitApp;
	}
}// end Utility class

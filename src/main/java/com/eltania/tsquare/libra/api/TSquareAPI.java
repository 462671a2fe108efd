/*
 * Wraps the app's HTTPS calls to one remote service. Each public method builds a URL, with query
 * values escaped by encodeParam, and gets a fresh client from getNewHttpClient. It sends a GET or
 * POST, reads the body with convertStreamToString, parses it as a JSON array and picks named
 * fields out of it. Methods that carry a password put it in the form body through passwordPost.
 * Device ID, token, language and package version come from TSUtility. Most failures are printed
 * and turned into a null or default return rather than thrown, so callers must check what comes
 * back.
 */
package com.eltania.tsquare.libra.api;

import android.content.pm.PackageInfo;

import com.eltania.tsquare.libra.message.Message;
import com.eltania.tsquare.libra.util.TSUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSquareAPI {
	
	/**
	 * Single shared instance, created lazily by getInstance; the class holds no other mutable
	 * state.
	 */
	private static TSquareAPI mTSquareAPI = null;
	
	private static final String TAG_TIMESTAMP = "timestamp";
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call; the
	 * check and the assignment are not guarded by any lock.
	 */
	public static TSquareAPI getInstance(){
		
		if(mTSquareAPI == null){
			mTSquareAPI = new TSquareAPI();
		}
		
		return mTSquareAPI;
		
	}
	
	/*
	 * get timestamp
	 */
	public String getTimestamp(){
		// Stays null when the response has no entity, so the loop below then throws a
		// NullPointerException, which the catch turns into a null return.
		JSONArray jsonArrayTemp = null;
		String timeStamp = null;
		try {     
			HttpClient mHttpClient = getNewHttpClient();  
			HttpGet mHttpGet = new HttpGet("https://app.service.example/apis?api=timestamp&format=json");
			mHttpGet.addHeader("Username", "YOUR_API_USERNAME");
			mHttpGet.addHeader("Password", "YOUR_API_PASSWORD");
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);     
		    HttpEntity mHttpEntity = mHttpResponse.getEntity();
		    InputStream mInStream = null;
		    if (mHttpEntity != null) {
		        mInStream = mHttpEntity.getContent();
		        jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
		        mInStream.close();
		    }
		    // If the array holds several objects, each pass overwrites timeStamp, so the last
		    // object's "timestamp" wins; an empty array leaves it null.
		    for (int i = 0; i < jsonArrayTemp.length(); i++) {
		    	timeStamp = jsonArrayTemp.getJSONObject(i).getString(TAG_TIMESTAMP);
		    }
		} catch(Exception e) {
		    e.printStackTrace();
		}
		return timeStamp;
	}
	
	/*
	 * update access log
	 */
	public void updateAccessLog(String pIMEI,String newLogFlag){
		// The package version name is appended to "atf_libra_" to form the code field, so a
		// version "2.1" is sent as "atf_libra_2.1".
		PackageInfo versionInfo = TSUtility.getInstance().getPackageInfo();
		
		try {
			HttpClient mHttpClient = getNewHttpClient();
			HttpPost mHttpPost = new HttpPost("https://app.service.example/libra/api/update_log.php");
	    	mHttpPost.addHeader("Username","YOUR_API_USERNAME");
	    	mHttpPost.addHeader("Password","YOUR_API_PASSWORD");
	    	
			List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>(2);
			mNameValuePairs.add(new BasicNameValuePair("imei", pIMEI));
			mNameValuePairs.add(new BasicNameValuePair("code", "atf_libra_" + versionInfo.versionName));
			mNameValuePairs.add(new BasicNameValuePair("e_ver", "1.0"));
			mNameValuePairs.add(new BasicNameValuePair("new", newLogFlag));
			mHttpPost.setEntity(new UrlEncodedFormEntity(mNameValuePairs));
			// The response is not read; the call only reports the access and then shuts the
			// connection manager down, the only method here that does so.
			mHttpClient.execute(mHttpPost);
			mHttpClient.getConnectionManager().shutdown();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * set Agreement
	 */
	public String setAgreement(String pIMEI, String pFlag, String pVersion){
		String result = null;
		JSONArray jsonArrayTemp = null;
		PackageInfo versionInfo = TSUtility.getInstance().getPackageInfo();
		
		try 
		{
			HttpClient mHttpClient = getNewHttpClient();
			HttpPost mHttpPost = new HttpPost("https://app.service.example/libra/api/eula_acceptance.php");
	    	mHttpPost.addHeader("Username","YOUR_API_USERNAME");
	    	mHttpPost.addHeader("Password","YOUR_API_PASSWORD");
	    	
			List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>();
			mNameValuePairs.add(new BasicNameValuePair("imei", pIMEI));
			mNameValuePairs.add(new BasicNameValuePair("flag", pFlag));
			mNameValuePairs.add(new BasicNameValuePair("version", pVersion));
			mNameValuePairs.add(new BasicNameValuePair("code", "atf_libra_" + versionInfo.versionName));
			mHttpPost.setEntity(new UrlEncodedFormEntity(mNameValuePairs));
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
			
			 HttpEntity mHttpEntity = mHttpResponse.getEntity();
			    InputStream mInStream = null;
			    if (mHttpEntity != null) {
			        mInStream = mHttpEntity.getContent();
			        jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
			        mInStream.close();
			    }
			    // Only the first object's "eula_accept" is read; an empty array or a missing key
			    // throws JSONException, and the catch leaves result null.
			    result = jsonArrayTemp.getJSONObject(0).getString("eula_accept");
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		return result;
	}
	
	/*
	 * get taxi data
	 */
	public String[] getTaxiData(String taxiID, double latitude, double longitude) {
		
		// Slot 0 is a flag ("1" once a row is parsed, "0" on a JSON error); slots 1 to 5 hold
		// "lat,lng", meter, timeout, distance and online.
		String[] mTaxiData = new String[6];		// status flag followed by 5 columns
		String url = null;
		JSONArray jsonArrayTemp = null;
		// The search radius is fixed at 0.5, and coordinates are appended as Java prints doubles,
		// e.g. 13.75 and 100.5 give "&lat=13.75&lng=100.5".
		url = "https://app.service.example/tsquare-traffic-app/track2.php?taxi_id=" + encodeParam(taxiID) + "&udid=" + TSUtility.getInstance().getDeviceID() + "&lat=" + latitude + "&lng=" + longitude + "&distance=0.5";
		
        try {     
                HttpClient mHttpClient = getNewHttpClient();  
                HttpGet mHttpGet = new HttpGet(url);  
                mHttpGet.addHeader("Username", "YOUR_API_USERNAME");
                mHttpGet.addHeader("Password", "YOUR_API_PASSWORD");
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                    mInStream = mHttpEntity.getContent();
                    jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                    mInStream.close();
                }
                // Each row overwrites all six slots, so with several rows the last one is
                // returned; an empty array leaves every slot, including the flag, null.
                for(int i = 0; i < jsonArrayTemp.length(); i++) {
                	JSONObject mJObject = jsonArrayTemp.getJSONObject(i);
                	mTaxiData[0] = "1";
                	mTaxiData[1] = mJObject.getString("lat") + "," + mJObject.getString("lng");
                	mTaxiData[2] = mJObject.getString("meter");
                	mTaxiData[3] = mJObject.getString("timeout");
                	mTaxiData[4] = mJObject.getString("distance");
                	mTaxiData[5] = mJObject.getString("online");
                }
        } 
        catch(JSONException e) {
        	mTaxiData[0] = "0";
            e.printStackTrace();
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return mTaxiData;
	}
	
	
	/**
	 * Unlike the other calls, returns the raw response body rather than parsed fields, leaving
	 * JSON handling to the caller.
	 */
	public String findTaxi(double latitude, double longitude, int range) {
		
		String url = null;
		
		url = "https://app.service.example/apis/?api=find_taxi&format=json&lat=" + latitude + "&lng=" + longitude + "&range=" + range + "&hwid=" + TSUtility.getInstance().getDeviceID();
		
		HttpGet httpget = new HttpGet(url);
		
    	httpget.addHeader("Username", "YOUR_API_USERNAME");
        httpget.addHeader("Password", "YOUR_API_PASSWORD");
        
        HttpResponse response = null;
        
		// Only ClientProtocolException and IOException are caught here; any other runtime
		// exception from execute leaves this method.
		try {
			HttpClient mHttpClient = getNewHttpClient();
			response = mHttpClient.execute(httpget);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        if (response == null) {
        	return null;
        }
        
        StatusLine line = response.getStatusLine();
        String msg = null;
        // Any status other than 200 gives null, the same result as a failed request, so callers
        // cannot tell the two apart.
        if (line.getStatusCode() == 200){
        	
        	HttpEntity httpEntity = response.getEntity();
		    
		    if (httpEntity != null) {
		        try {
					msg = EntityUtils.toString(httpEntity);
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
        	
        }
        return msg;
        
    }
	
	
	public List<String> getListTaxi(String keyword) {
		
		String url = null;
		// Keywords shorter than two characters skip the request: "A" returns null, while "AB" is
		// searched.
		if (keyword.length() < 2) {
			return null;
		}
		
		JSONArray jsonArrayTemp = null;
		List<String> myArr = new ArrayList<String>();
		
		url = "https://app.service.example/tsquare-traffic-app/search.php?word=" + encodeParam(keyword);
		
        try {     
                HttpClient mHttpClient = getNewHttpClient();  
                HttpGet mHttpGet = new HttpGet(url);
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                    mInStream = mHttpEntity.getContent();
                    jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                    mInStream.close();
                }
                // Collects the "plate" field of every row in order, so three rows give a list of
                // three plates.
                for(int i = 0; i < jsonArrayTemp.length(); i++) {
                	myArr.add(jsonArrayTemp.getJSONObject(i).getString("plate"));
                }
        } 
        catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a missing entity, returns null rather than a partly
                // filled list.
                return null;
        }
		return myArr;
	}
	
	
	/** Gets an HttpClient that uses TSSSLSocketFactory for https. */
    private static HttpClient getNewHttpClient() {
        DefaultHttpClient client = null;

        try {
            // An empty keystore of the platform's default type; load(null, null) initialises it
            // with no entries so the superclass constructor accepts it.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new TSSSLSocketFactory(trustStore);
            // The verifier set here is the one TSSSLSocketFactory.createSocket calls after each
            // handshake.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            // Plain http goes to port 80 and https to port 443 through the factory above.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // Each call builds its own thread-safe connection manager, so connections are never
            // shared between calls to this method.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // If any setup step throws, the client falls back to a DefaultHttpClient with its
            // built-in scheme registry and parameters.
            client = new DefaultHttpClient();
        }
        return client;
    }
    
    /** Creates sockets from a TLS context that uses the platform's default certificate checks. */
    public static class TSSSLSocketFactory extends SSLSocketFactory {

        /**
         * Field initialisers run after the super call, so the context exists before the
         * constructor body calls init on it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");
        
        public TSSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
          
            // Null key managers, trust managers and random source make JSSE use the default
            // provider's implementations for each.
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, then checks the host name against the
            // certificate; a mismatch makes verify throw, so no socket is returned.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Gives an unconnected TLS socket that the connection manager connects later.
            return sslContext.getSocketFactory().createSocket();
        }
    }
    
    /**
     * Encodes as application/x-www-form-urlencoded in UTF-8, so "a b&c" becomes "a+b%26c". A null
     * input returns null, which string concatenation writes into the URL as the text "null".
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Only reached if the runtime lacks UTF-8; the value is then used unescaped.
            return value;
        }
    }
    
    /** A POST to url that carries the password hash as the form field pword, out of the query string. */
    private static HttpPost passwordPost(String url, String pPassword) throws UnsupportedEncodingException {
        HttpPost mHttpPost = new HttpPost(url);
        // The body holds the single field pword, while any query parameters in url stay in the
        // request line.
        mHttpPost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("pword", pPassword))));
        return mHttpPost;
    }
    
    public static String convertStreamToString(InputStream mInStream) {

        // The reader decodes with the platform's default charset, not the response's declared one.
        final BufferedReader mBufferReader = new BufferedReader(new InputStreamReader(mInStream));
        final StringBuilder mBuilder = new StringBuilder();

        String mLine = null;

        try {
           
            // readLine strips each line ending and a "\n" is added back, so "a\r\nb" becomes
            // "a\nb\n".
            while ((mLine = mBufferReader.readLine()) != null)
                mBuilder.append(mLine + "\n");
            // The stream is closed here as well as by callers, who close it again after parsing.
            mInStream.close();

        } catch (IOException e) {
            // On a read error the text gathered so far is returned, and the JSON parse that
            // follows in callers may then fail.
            e.printStackTrace();
        }

        return mBuilder.toString();
    }
    
    public String[] signIn(String pUsername, String pPassword) {
    	
    	String[] sResult = null;
    	JSONArray jsonArrayTemp = null;
    	
    	String url = null;
    	// The token comes from TSUtility and is escaped, while the device ID is appended
    	// unescaped.
    	url = "https://app.service.example/libra/api/sign_in3.php?udid=" + TSUtility.getInstance().getDeviceID() + "&uname=" + encodeParam(pUsername)
		    	+ "&token=" + encodeParam(TSUtility.getInstance().getTokenId()) + "&type=Android";
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpResponse mHttpResponse = mHttpClient.execute(passwordPost(url, pPassword));      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                    mInStream = mHttpEntity.getContent();
                    jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                    mInStream.close();
                }
                // A fresh four-slot array is built per row, so the last row wins; an empty array
                // leaves sResult null. The slots are key, status, expiredate and error in that
                // order.
                for (int i = 0; i < jsonArrayTemp.length(); i++) {
                	JSONObject mJObject = jsonArrayTemp.getJSONObject(i);
                	sResult = new String[4];
                	sResult[0] = mJObject.getString("key");
                	sResult[1] = mJObject.getString("status");
                	sResult[2] = mJObject.getString("expiredate");
                	sResult[3] = mJObject.getString("error");
                }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return sResult;

    }
    
    public String signOut(String pUsername) {
    	
    	String sResult = null;
    	JSONArray jsonArrayTemp = null;
    	
    	String url = null;
    	url = "https://app.service.example/libra/api/sign_out2.php?udid=" + TSUtility.getInstance().getDeviceID() + "&uname=" + encodeParam(pUsername);
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpGet mHttpGet = new HttpGet(url);  
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                    mInStream = mHttpEntity.getContent();
                    jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                    mInStream.close();
                }
                // Returns the "error" field of the last row, or null when the array is empty or
                // the request fails.
                for (int i = 0; i < jsonArrayTemp.length(); i++) {
                	sResult = jsonArrayTemp.getJSONObject(i).getString("error");
                }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return sResult;
    	
    }
    
    public int checkKey(String pKey) {
    	
    	// 0 is returned when the request fails, the array is empty or "key" is missing, so it
    	// matches a server reply of 0.
    	int iResult = 0;
    	JSONArray jsonArrayTemp = null;
    	
    	String url = null;
    	url = "https://app.service.example/libra/api/check_key.php?keyID=" + encodeParam(pKey);
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpGet mHttpGet = new HttpGet(url);  
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                    mInStream = mHttpEntity.getContent();
                    jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                    mInStream.close();
                }
                // getInt accepts a number or a numeric string, e.g. "1" yields 1; anything else
                // throws and leaves the last value set.
                for (int i = 0; i < jsonArrayTemp.length(); i++) {
                	iResult = jsonArrayTemp.getJSONObject(i).getInt("key");
                }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
    	
    	return iResult;
    	
    }
    
    public int checkDublicate(String pMode, String pWord) {
    	
    	JSONArray jsonArrayTemp = null;
    	// Starts at 1, so a failed request reports the word as already taken.
    	int iResult = 1;
    	
    	String url = null;
    	
    	// Any mode other than "username", including a misspelled one, is treated as an email
    	// check.
    	if (pMode.equals("username")) {
    		url = "https://app.service.example/libra/api/check_duplicate.php?mode=username&uname=" + encodeParam(pWord);
    	} else {
    		url = "https://app.service.example/libra/api/check_duplicate.php?mode=email&mailadr=" + encodeParam(pWord);
    	}
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpGet mHttpGet = new HttpGet(url);  
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                    mInStream = mHttpEntity.getContent();
                    jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                    mInStream.close();
                }
                for (int i = 0; i < jsonArrayTemp.length(); i++) {
                	JSONObject mJObject = jsonArrayTemp.getJSONObject(i);
                	// The JSON field read matches the mode chosen above: "username" or "email".
                	if (pMode.equals("username")) {
                		iResult = mJObject.getInt("username");
                	} else {
                		iResult = mJObject.getInt("email");
                	}
                }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
    	
    	return iResult;
    	
    }
    
    public String[] signUp(String pUsername, String pPassword, String pEmail, String pKey) {
    	
    	String[] sResult = null;
    	JSONArray jsonArrayTemp = null;
    	
    	String url = null;
    	url = "https://app.service.example/libra/api/register_key.php?udid=" + TSUtility.getInstance().getDeviceID() + "&keyID=" + encodeParam(pKey)
		    	+ "&uname=" + encodeParam(pUsername) + "&mailadr=" + encodeParam(pEmail);
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpResponse mHttpResponse = mHttpClient.execute(passwordPost(url, pPassword));      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                    mInStream = mHttpEntity.getContent();
                    jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                    mInStream.close();
                }
                // Same four-slot layout as signIn: key, status, expiredate, error, taken from the
                // last row.
                for (int i = 0; i < jsonArrayTemp.length(); i++) {
                	JSONObject mJObject = jsonArrayTemp.getJSONObject(i);
                	sResult = new String[4];
                	sResult[0] = mJObject.getString("key");
                	sResult[1] = mJObject.getString("status");
                	sResult[2] = mJObject.getString("expiredate");
                	sResult[3] = mJObject.getString("error");
                }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return sResult;
    	
    }
    
    public String forgetPassword(String pWord) {
    	
    	String sResult = null;
    	JSONArray jsonArrayTemp = null;
    	
    	String url = null;
    	// The single parameter w carries whatever the caller supplies; the reply's "error" field
    	// is the only result.
    	url = "https://app.service.example/libra/api/forget.php?w=" + encodeParam(pWord);
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpGet mHttpGet = new HttpGet(url);  
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                    mInStream = mHttpEntity.getContent();
                    jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                    mInStream.close();
                }
                for (int i = 0; i < jsonArrayTemp.length(); i++) {
                	sResult = jsonArrayTemp.getJSONObject(i).getString("error");
                }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return sResult;
    	
    }
    
    public String[] getAdvertiseImage(String pKey) {
    	
    	JSONArray imgArr = null;
    	// Starts as an empty array, so a missing entity makes getJSONObject(0) throw JSONException
    	// and the method returns null.
    	JSONArray mJTemp = new JSONArray();
    	String mReturnMessage[] = null;
    	
    	String url = null;
    	url = "https://app.service.example/libra/api/get_ads.php?k=" + encodeParam(pKey) + "&l=" + TSUtility.getInstance().getLanguage();
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpGet mHttpGet = new HttpGet(url);  
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                	mInStream = mHttpEntity.getContent();
                	mJTemp = new JSONArray(convertStreamToString(mInStream));
                	mInStream.close();
                }
                // Expects the first object to hold an "img" array; each entry must have both
                // img_src and img_link, or the whole result is lost.
                imgArr = mJTemp.getJSONObject(0).getJSONArray("img");
                mReturnMessage = new String[imgArr.length()];
                for (int i = 0; i < imgArr.length(); i++) {
                	// Joins source and link with a comma, e.g. "a.png" and "b" give "a.png,b", so
                	// a comma inside either value makes the split ambiguous for callers.
                	mReturnMessage[i] = imgArr.getJSONObject(i).getString("img_src") + "," + imgArr.getJSONObject(i).getString("img_link");
                }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return mReturnMessage;
    }
    
    /**
     * Hits the same endpoint as getAdvertiseImage but reads the "text" array instead of "img".
     */
    public String getAdvertiseText(String pKey) {
    	
    	JSONArray textArr = null;
    	JSONArray mJTemp = new JSONArray();
    	String mReturnMessage = null;
    	
    	String url = null;
    	url = "https://app.service.example/libra/api/get_ads.php?k=" + encodeParam(pKey) + "&l=" + TSUtility.getInstance().getLanguage();
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpGet mHttpGet = new HttpGet(url);  
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                	mInStream = mHttpEntity.getContent();
                	mJTemp = new JSONArray(convertStreamToString(mInStream));
                	mInStream.close();
                }
                textArr = mJTemp.getJSONObject(0).getJSONArray("text");
                // Only the last entry's "text" survives the loop; an empty array returns null.
                for (int i = 0; i < textArr.length(); i++) {
                	mReturnMessage = textArr.getJSONObject(i).getString("text");
                }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return mReturnMessage;
    }
    
    public String[] getCatalog() {
    	
    	JSONArray jsonArrayTemp = null;
    	String mReturnMessage[] = null;
    	
    	String url = null;
    	url = "https://app.service.example/libra/api/get_catalog.php";
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpGet mHttpGet = new HttpGet(url);  
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                	mInStream = mHttpEntity.getContent();
                	jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                	mInStream.close();
                }
                // The result has one slot per row, holding each row's "catalog" value in order.
                mReturnMessage = new String[jsonArrayTemp.length()];
                for (int i = 0; i < jsonArrayTemp.length(); i++) {
                	mReturnMessage[i] = jsonArrayTemp.getJSONObject(i).getString("catalog");
                }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return mReturnMessage;
    }
    
    public String getUnreadMessageNumber(String pUsername, String pPassword) {
    	
    	JSONArray jsonArrayTemp = null;
    	String mReturnMessage = null;
    	
    	String url = null;
    	url = "https://app.service.example/libra/api/get_user_inbox.php?uname=" + encodeParam(pUsername);
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpResponse mHttpResponse = mHttpClient.execute(passwordPost(url, pPassword));      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                	mInStream = mHttpEntity.getContent();
                	jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                	mInStream.close();
                }
                // Reads "unread" from the first object as a string; getString also converts a
                // numeric value, so 3 becomes "3".
                mReturnMessage = jsonArrayTemp.getJSONObject(0).getString("unread");
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return mReturnMessage;
    }
    
    public ArrayList<Message> getInboxMessages(String pUsername, String pPassword) {
    	
    	JSONArray jsonArrayTemp = null;
    	ArrayList<Message> mInboxMessage = null;
    	
    	String url = null;
    	url = "https://app.service.example/libra/api/get_user_inbox.php?uname=" + encodeParam(pUsername);
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpResponse mHttpResponse = mHttpClient.execute(passwordPost(url, pPassword));      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                	mInStream = mHttpEntity.getContent();
                	jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                	mInStream.close();
                }
                // The list exists before the message array is read, so a later failure other than
                // JSONException returns an empty list; a failure before this line returns null.
                mInboxMessage = new ArrayList<Message>();
                JSONArray messageArr = jsonArrayTemp.getJSONObject(0).getJSONArray("message");
                for (int i = 0; i < messageArr.length(); i++) {
                	// Each message needs date, payload and an integer read flag; one bad entry
                	// throws and discards every message.
                	mInboxMessage.add(new Message(messageArr.getJSONObject(i).getString("date"),messageArr.getJSONObject(i).getString("payload"),messageArr.getJSONObject(i).getInt("read")));
                }
        }
        catch(JSONException e) {
        	// A JSON error always yields an empty list, never one holding the messages parsed
        	// before the error.
        	mInboxMessage = new ArrayList<Message>();
            e.printStackTrace();
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return mInboxMessage;
    }
    
    public String updateReadFlag(String pUsername, String pPassword, String pDate) {
    	
    	// Only spaces are escaped, e.g. "a b" becomes "a%20b"; other characters go into the URL as
    	// they stand, and a null pDate throws before the try block.
    	pDate = pDate.replace(" ", "%20");
    	JSONArray jsonArrayTemp = null;
    	String mReturnStatus = null;
    	
    	String url = null;
    	url = "https://app.service.example/libra/api/update_read_flag.php?uname=" + encodeParam(pUsername) + "&ntime=" + pDate;
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpResponse mHttpResponse = mHttpClient.execute(passwordPost(url, pPassword));      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                	mInStream = mHttpEntity.getContent();
                	jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                	mInStream.close();
                }
                // Returns the "status" field of the last row, or null on an empty array or
                // failure.
                for (int i = 0; i < jsonArrayTemp.length(); i++) {
                	mReturnStatus = jsonArrayTemp.getJSONObject(i).getString("status");
                }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return mReturnStatus;
    }
    
    public String deleteMessage(String pUsername, String pPassword, String pDate) {
    	
    	// Escapes spaces the same way as updateReadFlag, so both send a matching ntime for the
    	// same message.
    	pDate = pDate.replace(" ", "%20");
    	JSONArray jsonArrayTemp = null;
    	String mReturnStatus = null;
    	
    	String url = null;
    	url = "https://app.service.example/libra/api/delete_notification.php?uname=" + encodeParam(pUsername) + "&ntime=" + pDate;
		
        try {   
                HttpClient mHttpClient = getNewHttpClient();  
                HttpResponse mHttpResponse = mHttpClient.execute(passwordPost(url, pPassword));      
                HttpEntity mHttpEntity = mHttpResponse.getEntity();
                InputStream mInStream = null;            
                if (mHttpEntity != null) {
                	mInStream = mHttpEntity.getContent();
                	jsonArrayTemp = new JSONArray(convertStreamToString(mInStream));
                	mInStream.close();
                }
                // The last row's "status" is returned; deletion success is whatever that string
                // reports.
                for (int i = 0; i < jsonArrayTemp.length(); i++) {
                	mReturnStatus = jsonArrayTemp.getJSONObject(i).getString("status");
                }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
		return mReturnStatus;
    }
}

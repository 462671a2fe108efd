/*
 * Fragment that lists the cameras nearest the user and reports to the map screen through a
 * Handler. newInstance stores the map view, location overlay and handler in static fields, so
 * every instance, including one made through the empty constructor, uses the values last passed.
 * Each fetch runs in CCTVTask: it reads the overlay's position, calls CCTVItemAdapter.getCCTVs off
 * the main thread, sorts by distance, sends the list to the handler and, while views exist,
 * installs a new adapter. The enable flag in TSUtility decides through updateStatus whether the
 * list or the enable button shows, and mCreateView guards view access once the views are gone.
 */
package com.eltania.tsquare.libra.poi;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.markupartist.android.widget.PullToRefreshListView;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.map.TSMapView;
import com.eltania.tsquare.libra.util.TSUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MyLocationOverlay;

public class CCTVListView extends Fragment{
	private PullToRefreshListView cctvListView;
	private ProgressBar cctvProgressbar;
	private static MyLocationOverlay mMyloc = null;
	private static TSMapView mMapView = null;
	private Activity mActivity;
	private View mView;
	/**
	 * The latest fetch started. refresh, pull-to-refresh, updateStatus when disabling and
	 * onDestroyView cancel it and clear it.
	 */
	private CCTVTask mCCTVTask = null;
	/**
	 * True only between onCreateView and onDestroyView; refresh, updateStatus and onPostExecute
	 * check it before touching any view field.
	 */
	private boolean mCreateView = false;
	private Button enableButton;
	private static Handler mHandler;

	public static CCTVListView newInstance(TSMapView mapview, MyLocationOverlay myloc, Handler handler){
		CCTVListView fragment = new CCTVListView();
		
		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		
		return fragment; 
	}
		
	public CCTVListView(){
	}
		    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mCreateView = true;
		mActivity = getActivity();
		mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);

		cctvListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
		cctvProgressbar = (ProgressBar) mView.findViewById(R.id.progressbar);
		cctvProgressbar.setVisibility(View.GONE);
		enableButton = (Button) mView.findViewById(R.id.enablebutton);
		enableButton.setVisibility(View.VISIBLE);
		
		enableButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Enabling is stored in the shared TSUtility flag first, then the fetch starts and
				// the handler gets message 2.
				TSUtility.getInstance().setCCTVEnable(true);
				enableButton.setVisibility(View.GONE);
				cctvProgressbar.setVisibility(View.VISIBLE);
				getCCTVTask();
				sendUpdateStatus();
			}
		});
		
		cctvListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Cancelling first lets only the newest fetch reach onPostExecute, since AsyncTask
				// does not call onPostExecute for a cancelled task.
				if(mCCTVTask != null){
					mCCTVTask.cancel(true);
					mCCTVTask = null;
				}
				getCCTVTask();
			}
		});
       	
		cctvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long id) {
				CCTV temp = (CCTV)adapterView.getItemAtPosition(itemPosition);
		        // Tapping a row centres the map on that camera and turns off following the user's
		        // location. The row position then goes to the handler as message 1.
		        mMapView.getController().animateTo(temp.latitude, temp.longitude);
		        mMyloc.disableFollowLocation();
		        sendPOIInformation(itemPosition);
			}
		});
		
		// Applies the saved enable flag to the new views at once, starting a fetch when the
		// feature is on.
		updateStatus();
		
		return mView;
	}
	
	public void refresh(){
		if(mCCTVTask != null){
			mCCTVTask.cancel(true);
			mCCTVTask = null;
		}
		
		// Views are used only while they exist. Otherwise the fetch starts directly.
		if(mCreateView){
			cctvProgressbar.setVisibility(View.VISIBLE);
			cctvListView.onRefresh();
		}else{
			getCCTVTask();
		}
	}
	
	public void updateStatus(){
		if(TSUtility.getInstance().getCCTVEnable()){
			if(mCreateView){
				// Clears the old rows so stale cameras do not show while the new fetch loads.
				cctvListView.removeAllViewsInLayout();
				cctvProgressbar.setVisibility(View.VISIBLE);
				enableButton.setVisibility(View.GONE);
				cctvListView.onRefresh();
			}else{
				getCCTVTask();
			}
		}else{
			// Disabling stops any fetch in flight so that its result is never shown.
			if(mCCTVTask != null){
				mCCTVTask.cancel(true);
				mCCTVTask = null;
			}
			
			if(mCreateView){
				if(cctvListView.getAdapter() != null){
					cctvListView.postInvalidate();
					cctvListView.removeAllViewsInLayout();
					cctvListView.setVisibility(View.GONE);
				}
				cctvProgressbar.setVisibility(View.GONE);
				enableButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	
	public void getCCTVTask(){
		mCCTVTask = new CCTVTask();
		// From Honeycomb on, execute runs tasks one at a time on a shared serial executor. The
		// thread pool lets this fetch run beside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mCCTVTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    } else {
	    	mCCTVTask.execute();
	    }
	}
	
	private class CCTVTask extends AsyncTask<Object, Void, ArrayList<CCTV>> {
		
		@Override
		protected ArrayList<CCTV> doInBackground(Object... params) {
			ArrayList<CCTV> cctv = null;
			// Without an overlay the task returns null, and onPostExecute then only ends the loading.
			if(mMyloc != null){
				if(mMyloc.getMyLocation() == null){
					// A null position sends 0,0, which getCCTVs reads as no position and answers
					// with distance 0 for every camera.
					cctv = CCTVItemAdapter.getCCTVs(0, 0,TSUtility.getInstance().getLanguage());
				}else{
					GeoPoint p = mMyloc.getMyLocation();
					// GeoPoint keeps microdegrees, so a latitude of 13756331 becomes 13.756331.
					cctv = CCTVItemAdapter.getCCTVs(p.getLatitudeE6()/1000000.0, p.getLongitudeE6()/1000000.0,TSUtility.getInstance().getLanguage());
				}
			}
			return cctv;
		}
		
		@Override
		protected void onPostExecute(ArrayList<CCTV> cctvs) {
			if(cctvs != null){
				// A null result from a failed fetch only ends the loading. An empty list switches the
				// feature off and brings back the enable button.
				if(cctvs.size() == 0){
					TSUtility.getInstance().setCCTVEnable(false);
					sendCCTVInActiveWarning();
					if(mCreateView){
						enableButton.setVisibility(View.VISIBLE);
						cctvProgressbar.setVisibility(View.GONE);
					}
				}else{
					// Nearest first, also for the handler's markers, whose order tapped rows index.
					// When there is no position all distances are 0, and Collections.sort keeps
					// the original order because it is stable.
					Collections.sort(cctvs, new ChairWeightComparator());
					// Message 0 carries this sorted list object itself, so the handler holds the
					// same objects the new adapter shows.
					sendObject(cctvs);
					
					if(mCreateView){
					    // A fresh adapter is built for each result instead of updating the
					    // previous one.
					    PullToRefreshListView cctvListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
						cctvListView.setAdapter(new CCTVItemAdapter(mActivity, R.layout.poi_pane, cctvs));
						cctvListView.onRefreshComplete();
						cctvListView.setVisibility(View.VISIBLE);
						cctvProgressbar.setVisibility(View.GONE);
					}
				}
			}else if(mCreateView){
				cctvListView.onRefreshComplete();
				cctvProgressbar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Orders by ascending distance, returning -1, 1 or 0 by comparison rather than by subtracting
	 * doubles.
	 */
	class ChairWeightComparator implements Comparator<CCTV>{
	    @Override
	    public int compare(CCTV cctv1, CCTV cctv2) {
	       return (cctv1.distance < cctv2.distance ? -1 : (cctv1.distance > cctv2.distance ? 1 : 0));
	    }
	}
	
	/**
	 * Message codes for the handler: 0 carries the list in obj, 1 a tapped row position in arg1, 2
	 * a status update and 3 the warning sent when no cameras came back. Each send needs mHandler
	 * set by newInstance.
	 */
	public void sendObject(ArrayList<CCTV> cctv) {
	    Message msg = Message.obtain();
	    msg.what = 0;
	    msg.obj = cctv;
	    mHandler.sendMessage(msg);
	}
	
	public void sendPOIInformation(int index) {
	    Message msg = Message.obtain();
	    msg.what = 1;
	    msg.arg1 = index;
	    mHandler.sendMessage(msg);
	}
	
	public void sendUpdateStatus() {
	    Message msg = Message.obtain();
	    msg.what = 2;
	    mHandler.sendMessage(msg);
	}
	
	public void sendCCTVInActiveWarning() {
	    Message msg = Message.obtain();
	    msg.what = 3;
	    mHandler.sendMessage(msg);
	}
	
	@Override
	public void onDestroyView() {
	    // Cancelling here keeps a late result from reaching onPostExecute on a fragment without
	    // views. Clearing mCreateView sends later refresh and updateStatus calls down the paths
	    // that skip the views.
	    if(mCCTVTask != null){
	    	mCCTVTask.cancel(true);
	    	mCCTVTask = null;
	    }
	    mCreateView = false;
	    super.onDestroyView();
	}
}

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

import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MyLocationOverlay;

/**
 * Fragment that lists wiki POIs in a pull-to-refresh list. Nothing is fetched until the wiki flag
 * in TSUtility is enabled through the button. Every fetched list is also sent to the shared
 * handler.
 */
public class WikiListView extends Fragment {

	private WikiTask mWikiTask = null;

	private View mView;
	private static MyLocationOverlay mMyloc = null; 	// user location overlay
	private static TSMapView mMapView = null;			// Open Street Map View
	private Activity mActivity;
	private boolean mCreateView = false;

	private static Handler mHandler;

	private PullToRefreshListView wikiListView;
	private Button enableButton;
	private ProgressBar wikiProgressbar;


	/**
	 * The map view, overlay and handler go into static fields, so every instance shares them and
	 * the last call wins.
	 */
	public static WikiListView newInstance(TSMapView mapview, 
			MyLocationOverlay myloc,
			Handler handler) {
		WikiListView fragment = new WikiListView();

		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		// refresh, updateStatus and the task check this flag before touching views. Until
		// onCreateView runs, and again after onDestroyView, they only start the fetch.
		mCreateView = true;

		mActivity = getActivity();
		mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);
		wikiListView = (PullToRefreshListView) mView.findViewById(R.id.listView);

		wikiProgressbar = (ProgressBar) mView.findViewById(R.id.progressbar);
		wikiProgressbar.setVisibility(View.GONE);
		enableButton = (Button) mView.findViewById(R.id.enablebutton);
		enableButton.setVisibility(View.VISIBLE);

		enableButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				TSUtility.getInstance().setWikiEnable(true);
				enableButton.setVisibility(View.GONE);
				wikiProgressbar.setVisibility(View.VISIBLE);
				// The fetch starts first, then the handler is told with code 2 that the enable
				// state changed.
				getWikiTask();
				sendUpdateStatus();
			}
		});

		wikiListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Do work to refresh the list here.
				if (mWikiTask != null) {
					mWikiTask.cancel(true);
					mWikiTask = null;
				}
				getWikiTask();
			}
		});

		wikiListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				// Centres the map on the tapped POI and stops follow mode so the map stays there.
				// The position is then reported with code 1.
				POI temp = (POI) parent.getItemAtPosition(position);
				mMapView.getController().animateTo(temp.mLocation);
				mMyloc.disableFollowLocation();
				sendPOIInformation(position);
			}
		});

		updateStatus();

		return mView;
	}

	public void refresh(){
		if (mWikiTask != null) {
			mWikiTask.cancel(true);
			mWikiTask = null;
		}
		// With views present, the list's onRefresh calls the listener set in onCreateView, and
		// that listener starts the task. Without views the task is started directly.
		if (mCreateView) {
			wikiProgressbar.setVisibility(View.VISIBLE);
			wikiListView.onRefresh();
		}
		else {
			getWikiTask();				
		}
	}

	public void updateStatus(){
		// When disabled, any fetch is cancelled and only the enable button is shown again. The
		// list is hidden only if it already has an adapter.
		if(TSUtility.getInstance().getWikiEnable()) {
			if (mCreateView) {
				wikiListView.removeAllViewsInLayout();
				wikiProgressbar.setVisibility(View.VISIBLE);
				enableButton.setVisibility(View.GONE);
				wikiListView.onRefresh();
			}
			else {
				getWikiTask();				
			}
		}
		else {
			if (mWikiTask != null) {
				mWikiTask.cancel(true);
				mWikiTask = null;
			}
			if (mCreateView) {
				if (wikiListView.getAdapter() != null) {
					wikiListView.postInvalidate();
					wikiListView.removeAllViewsInLayout();
					wikiListView.setVisibility(View.GONE);
				}
				wikiProgressbar.setVisibility(View.GONE);
				enableButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public void getWikiTask(){
		mWikiTask = new WikiTask();
		// From Honeycomb on, execute() runs tasks one at a time, so the pool executor is requested
		// explicitly. Older versions only have execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// From Honeycomb on, run on the thread pool executor.
			mWikiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else{
			mWikiTask.execute();
		}
	}

	/**
	 * This is to send the wiki information to show as listview.
	 * @param wiki list of wiki POIs
	 */
	public void sendObject(ArrayList<POI> wiki) {
		// Code 0 carries in obj the same list instance the adapter is given.
		Message msg = Message.obtain();
		msg.what = 0;
		msg.obj = wiki;
		mHandler.sendMessage(msg);
	}
	
	public void sendPOIInformation(int index){
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = index;
		mHandler.sendMessage(msg);
	}
	
	public void sendUpdateStatus(){
		Message msg = Message.obtain();
		msg.what = 2;
		mHandler.sendMessage(msg);
	}


	/**
	 * Fetches POIs off the UI thread. A missing location fix is passed on as 0,0, so getWikis
	 * searches its fixed box. Without an overlay the result is null and only the loading ends.
	 */
	private class WikiTask extends AsyncTask<Object, Void, ArrayList<POI>>{

		@Override
		protected ArrayList<POI> doInBackground(Object... params) {
			ArrayList<POI> wiki = null;
			if (mMyloc != null ){
				if (mMyloc.getMyLocation() == null) {
					wiki = WikiItemAdapter.getWikis(0,0);
				}
				else {
					GeoPoint p = mMyloc.getMyLocation();
					// E6 values are millionths of a degree, so 13750000 becomes 13.75.
					wiki = WikiItemAdapter.getWikis(p.getLatitudeE6()/1E6, p.getLongitudeE6()/1E6);
				}
			}
			return wiki;
		}

		@Override
		protected void onPostExecute(ArrayList<POI> wikis) {
			// The list is sent to the handler even when no views exist; the list view is filled
			// only while the views of onCreateView exist.
			if (wikis != null) {
				sendObject(wikis);
				if (mCreateView) {
					wikiListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
					wikiListView.setAdapter(new WikiItemAdapter(mActivity,R.layout.poi_pane, wikis));
					wikiListView.onRefreshComplete();
					wikiListView.setVisibility(View.VISIBLE);
					wikiProgressbar.setVisibility(View.GONE);
				}
			}
			else if (mCreateView) {
				wikiListView.onRefreshComplete();
				wikiProgressbar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroyView(){
		// Cancelling keeps a fetch that finishes after the view is gone from running
		// onPostExecute.
		if (mWikiTask != null) {
			mWikiTask.cancel(true);
			mWikiTask = null;
		}
		mCreateView = false;
		super.onDestroyView();
	}
}

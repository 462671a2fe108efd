/*
 * Fetches restaurants near the current location on a background task and shows them in a
 * pull-to-refresh list. Each result list, tapped position and enable change goes to the host as a
 * handler message. Map view, location overlay and handler are static fields set by newInstance, so
 * every instance shares the last ones given. Loading runs only while the feature is enabled in
 * TSUtility. mCreateView says whether views exist, and refresh and updateStatus either drive the
 * list's own refresh or start the task directly. One task at a time is tracked in mWongnaiTask;
 * refresh and onDestroyView cancel it.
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

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MyLocationOverlay;

/**
 * Lists Wongnai restaurants near the user in a pull-to-refresh list, the twin of WikiListView.
 * Message codes to the handler: 0 list, 1 clicked position, 2 enable status changed.
 */
public class WongnaiListView extends Fragment {

	/**
	 * The load in flight, or null when none is tracked.
	 */
	private WongnaiTask mWongnaiTask = null;

	private View mView;
	/**
	 * Static and shared by all instances, set only through newInstance. It must be set before a
	 * view or task uses it.
	 */
	private static MyLocationOverlay mMyloc = null;
	private static TSMapView mMapView = null;
	private Activity mActivity;
	/**
	 * True between onCreateView and onDestroyView. It guards every access to the view fields.
	 */
	private boolean mCreateView = false;

	private static Handler mHandler;

	private PullToRefreshListView wongnaiListView;
	private Button enableButton;
	private ProgressBar wongnaiProgressbar;

	/**
	 * Sets the static collaborators, not fields of the returned fragment, so a later call replaces
	 * them for earlier instances too.
	 */
	public static WongnaiListView newInstance(TSMapView mapview,
			MyLocationOverlay myloc,
			Handler handler) {
		WongnaiListView fragment = new WongnaiListView();

		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		mCreateView = true;

		mActivity = getActivity();
		mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);
		wongnaiListView = (PullToRefreshListView) mView.findViewById(R.id.listView);

		wongnaiProgressbar = (ProgressBar) mView.findViewById(R.id.progressbar);
		wongnaiProgressbar.setVisibility(View.GONE);
		enableButton = (Button) mView.findViewById(R.id.enablebutton);
		// Shown by default; updateStatus below hides it again if the feature is already enabled.
		enableButton.setVisibility(View.VISIBLE);

		// Turns the feature on, starts a load and tells the host with message 2.
		enableButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				TSUtility.getInstance().setWongnaiEnable(true);
				enableButton.setVisibility(View.GONE);
				wongnaiProgressbar.setVisibility(View.VISIBLE);
				getWongnaiTask();
				sendUpdateStatus();
			}
		});

		// Each pull cancels any load in flight, so only the newest result reaches the list.
		wongnaiListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				if (mWongnaiTask != null) {
					mWongnaiTask.cancel(true);
					mWongnaiTask = null;
				}
				getWongnaiTask();
			}
		});

		wongnaiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Wongnai temp = (Wongnai) parent.getItemAtPosition(position);
				// Centres the map on the restaurant and stops following the user so the map stays
				// there.
				mMapView.getController().animateTo(new GeoPoint(temp.latitude, temp.longitude));
				mMyloc.disableFollowLocation();
				sendPOIInformation(position);
			}
		});

		// Brings the new views in line with the stored enable setting.
		updateStatus();

		return mView;
	}

	/**
	 * With views, the list's onRefresh runs the refresh listener set above, which starts the task.
	 * Without views the task starts directly, and its result still reaches the handler.
	 */
	public void refresh(){
		if (mWongnaiTask != null) {
			mWongnaiTask.cancel(true);
			mWongnaiTask = null;
		}
		if (mCreateView) {
			wongnaiProgressbar.setVisibility(View.VISIBLE);
			wongnaiListView.onRefresh();
		}
		else {
			getWongnaiTask();
		}
	}

	public void updateStatus(){
		if(TSUtility.getInstance().getWongnaiEnable()) {
			if (mCreateView) {
				wongnaiListView.removeAllViewsInLayout();
				wongnaiProgressbar.setVisibility(View.VISIBLE);
				enableButton.setVisibility(View.GONE);
				wongnaiListView.onRefresh();
			}
			else {
				getWongnaiTask();
			}
		}
		else {
			// Disabled: stops any load and hides the list, leaving only the enable button.
			if (mWongnaiTask != null) {
				mWongnaiTask.cancel(true);
				mWongnaiTask = null;
			}
			if (mCreateView) {
				if (wongnaiListView.getAdapter() != null) {
					wongnaiListView.postInvalidate();
					wongnaiListView.removeAllViewsInLayout();
					wongnaiListView.setVisibility(View.GONE);
				}
				wongnaiProgressbar.setVisibility(View.GONE);
				enableButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public void getWongnaiTask(){
		mWongnaiTask = new WongnaiTask();
		// From Honeycomb, execute runs AsyncTasks one at a time on a single thread, so the pool
		// lets this load run beside other tasks. Earlier versions already run them in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mWongnaiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else{
			mWongnaiTask.execute();
		}
	}

	public void sendObject(ArrayList<Wongnai> wongnai) {
		Message msg = Message.obtain();
		msg.what = 0;
		msg.obj = wongnai;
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

	private class WongnaiTask extends AsyncTask<Object, Void, ArrayList<Wongnai>>{

		@Override
		protected ArrayList<Wongnai> doInBackground(Object... params) {
			ArrayList<Wongnai> wongnai = null;
			// Without a location overlay nothing is fetched and null is returned.
			if (mMyloc != null ){
				if (mMyloc.getMyLocation() == null) {
					// No fix yet, so it asks with coordinates 0, 0.
					wongnai = WongnaiItemAdapter.getWongnais(0, 0, TSUtility.getInstance().getLanguage());
				}
				else {
					GeoPoint p = mMyloc.getMyLocation();
					// Converts microdegrees to degrees, e.g. 13756331 / 1E6 = 13.756331.
					wongnai = WongnaiItemAdapter.getWongnais(p.getLatitudeE6()/1E6, p.getLongitudeE6()/1E6, TSUtility.getInstance().getLanguage());
				}
			}
			return wongnai;
		}

		@Override
		protected void onPostExecute(ArrayList<Wongnai> wongnais) {
			// The list goes to the host even when this fragment has no views.
			if (wongnais != null) {
				sendObject(wongnais);
				if (mCreateView) {
					// Looked up again from mView, the view inflated in the latest onCreateView.
					wongnaiListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
					wongnaiListView.setAdapter(new WongnaiItemAdapter(mActivity, R.layout.poi_pane_rate, wongnais));
					wongnaiListView.onRefreshComplete();
					wongnaiListView.setVisibility(View.VISIBLE);
					wongnaiProgressbar.setVisibility(View.GONE);
				}
			}
			else if (mCreateView) {
				// On failure the refresh header and spinner still have to be cleared.
				wongnaiListView.onRefreshComplete();
				wongnaiProgressbar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroyView(){
		if (mWongnaiTask != null) {
			mWongnaiTask.cancel(true);
			mWongnaiTask = null;
		}
		// Later task results and refresh calls then leave the destroyed views alone.
		mCreateView = false;
		super.onDestroyView();
	}
}

/*
 * Lists intersections nearest first in a pull-to-refresh list, shown only while the TSUtility
 * junction flag is on. JunctionTask loads them off the main thread through
 * JunctionItemAdapter.getJunctions. onPostExecute hands each result to the shared Handler as
 * message 0, then sorts it and fills the list if the view exists. A row tap centres the map on
 * that point and sends message 1, and the enable button sets the flag and sends message 2. refresh
 * and updateStatus also work when there is no view: they start a load whose result still reaches
 * the handler, and no widget is touched.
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

public class JunctionListView extends Fragment {

	private Activity mActivity;
	private View mView;
	/**
	 * Static, like the map and overlay below, so the values from the latest newInstance call are
	 * shared by every instance.
	 */
	private static Handler mHandler;
	private static TSMapView mMapView = null;
	private static MyLocationOverlay mMyloc = null;

	private ProgressBar junctionProgressbar;
	private Button enableButton;
	private PullToRefreshListView junctionListView;
	/**
	 * Holds the latest load. refresh, pull-down, disable and onDestroyView cancel it before it is
	 * replaced or dropped.
	 */
	private JunctionTask mJunctionTask = null;
	/**
	 * True from onCreateView to onDestroyView. Otherwise, refresh and updateStatus only start a
	 * task, and onPostExecute skips all view work.
	 */
	private boolean mCreateView = false;

	
    public static JunctionListView newInstance(TSMapView mapview, MyLocationOverlay myloc, Handler handler) {
    	JunctionListView fragment = new JunctionListView();
    	mMapView = mapview;
    	mMyloc = myloc;
    	mHandler = handler;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mCreateView = true;
    	mActivity = getActivity();
        mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);

        junctionListView = (PullToRefreshListView)mView.findViewById(R.id.listView);
        junctionProgressbar = (ProgressBar)mView.findViewById(R.id.progressbar);
        junctionProgressbar.setVisibility(View.GONE);
        enableButton = (Button)mView.findViewById(R.id.enablebutton);
        enableButton.setVisibility(View.VISIBLE);
        enableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TSUtility.getInstance().setJunctionEnable(true);
				enableButton.setVisibility(View.GONE);
				junctionProgressbar.setVisibility(View.VISIBLE);
				getJunctionTask();
				// Message 2 reports that the junction flag was just switched on.
				sendUpdateStatus();
			}
		});
        
        junctionListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (mJunctionTask != null) {
					mJunctionTask.cancel(true);
					mJunctionTask = null;
		        }
				getJunctionTask();
			}
		});
        
        junctionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Junction temp = (Junction)parent.getItemAtPosition(position);
				mMapView.getController().animateTo(new GeoPoint(temp.latitude, temp.longitude));
				// Following is switched off so the overlay does not pull the map back to the user
				// right after the jump.
				mMyloc.disableFollowLocation();
				sendPOIInformation(position);
			}
		});
        
        updateStatus();
        return mView;
    }

    /**
     * With a view, it shows the spinner and goes through the list's refresh path, whose listener
     * starts the task. Without a view, it starts the task directly so the handler still gets fresh
     * data.
     */
    public void refresh() {
    	if (mJunctionTask != null) {
            mJunctionTask.cancel(true);
            mJunctionTask = null;
        }
    	
    	if (mCreateView) {
            junctionProgressbar.setVisibility(View.VISIBLE);
        	junctionListView.onRefresh();
    	}
    	else {
    		getJunctionTask();
    	}
    }
    
    public void updateStatus() {
    	if (TSUtility.getInstance().getJunctionEnable()) {
    		if (mCreateView) {
                junctionListView.removeAllViewsInLayout();
                junctionProgressbar.setVisibility(View.VISIBLE);
                enableButton.setVisibility(View.GONE);
        		junctionListView.onRefresh();
    		}
    		else {
    			getJunctionTask();
    		}
    	}
    	else {
    		if (mJunctionTask != null) {
	            mJunctionTask.cancel(true);
	            mJunctionTask = null;
        	}
    		if (mCreateView) {
    			// Only a list that was filled before needs clearing; with no adapter it was never
    			// shown.
    			if (junctionListView.getAdapter() != null) {
    				junctionListView.postInvalidate();
    				junctionListView.removeAllViewsInLayout();
    				junctionListView.setVisibility(View.GONE);
    			}
    			junctionProgressbar.setVisibility(View.GONE);
    			enableButton.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    /**
     * From Honeycomb on, the thread pool lets this load run beside other AsyncTasks instead of
     * queueing behind them on the default serial executor.
     */
    public void getJunctionTask() {
		mJunctionTask = new JunctionTask();
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	mJunctionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
        	mJunctionTask.execute();
        }
    }
    
    /**
     * Message 0 carries this list object itself in obj.
     */
    public void sendObject(ArrayList<Junction> junction) {
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = junction;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Message 1 carries the tapped row position in arg1.
     */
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
    
    @Override
    public void onDestroyView() {
        if (mJunctionTask != null) {
            mJunctionTask.cancel(true);
            mJunctionTask = null;
        }
        // Cleared so that later refresh, updateStatus or task results leave the released widgets
        // alone.
        mCreateView = false;
        super.onDestroyView();
    }

    private class JunctionTask extends AsyncTask<Object, Void, ArrayList<Junction>> {
        @Override
        protected ArrayList<Junction> doInBackground(Object... params) {

        	ArrayList<Junction> junction = null;
        	
        	if (mMyloc != null) {
        		if (mMyloc.getMyLocation() == null) {
        			// 0.0, 0.0 tells getJunctions that no position is known, which leaves every
        			// distance at 0.
        			junction = JunctionItemAdapter.getJunctions(0.0, 0.0);
        		}
        		else {
        			junction = JunctionItemAdapter.getJunctions(mMyloc.getMyLocation().getLatitudeE6()/1E6, mMyloc.getMyLocation().getLongitudeE6()/1E6);
        		}
        	}
            return junction;
        }

        @Override
        protected void onPostExecute(final ArrayList<Junction> junctions) {
            if (junctions != null) {
				
            	// The handler receives the same list object that the sort below then reorders in
            	// place.
            	sendObject(junctions);
            	if (mCreateView) {
            		// Sorting happens only when rows will be shown; without a view, the list keeps
            		// file order.
            		Collections.sort(junctions, new ChairWeightComparator());
            		junctionListView = (PullToRefreshListView)mView.findViewById(R.id.listView);
			        junctionListView.setAdapter(new JunctionItemAdapter(mActivity, R.layout.poi_pane, junctions));
		        	junctionListView.onRefreshComplete();
		        	junctionListView.setVisibility(View.VISIBLE);
			        junctionProgressbar.setVisibility(View.GONE);
            	}
            }
        }
		
	}

	/**
	 * Orders by ascending distance, so 0.8, 2.1, 0.3 becomes 0.3, 0.8, 2.1. With no location every
	 * distance is 0, and the stable Collections.sort keeps file order.
	 */
	class ChairWeightComparator implements Comparator<Junction> {
		@Override
		public int compare(Junction p1, Junction p2) {
			return p1.distance < p2.distance ? -1 : p1.distance > p2.distance ? 1 : 0;
		}
	}
}

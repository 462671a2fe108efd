/*
 * Shows nearby culture points in a pull-to-refresh list, loaded off the main thread by
 * CultureTask. While the TSUtility culture flag is off, only an enable button shows; pressing it
 * sets the flag, shows a spinner and starts a load. Each finished load sends the list to the
 * shared Handler as message 0 and fills the rows with a CultureItemAdapter, and tapping a row
 * moves the map there and sends message 1. The map view, location overlay and handler are static,
 * so newInstance must run before any view work, and its latest call applies to every instance.
 */
package com.eltania.tsquare.libra.poi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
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

public class CultureListView extends Fragment {

	private Activity mActivity;
	private View mView;
	/**
	 * Receives what 0 with the loaded list in obj, what 1 with the tapped row position in arg1,
	 * and what 2 when culture is just enabled.
	 */
	private static Handler mHandler;
	private static TSMapView mMapView = null;
	private static MyLocationOverlay mMyloc = null;

	private ProgressBar cultureProgressbar;
	private Button enableButton;
	private PullToRefreshListView cultureListView;
	/**
	 * Holds the latest load. Pull-down, disable and onDestroyView cancel it before it is replaced
	 * or dropped.
	 */
	private CultureTask mCultureTask = null;


    public static CultureListView newInstance(TSMapView mapview, MyLocationOverlay myloc, Handler handler) {
    	CultureListView fragment = new CultureListView();
    	mMapView = mapview;
    	mMyloc = myloc;
    	mHandler = handler;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mActivity = getActivity();
        mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);

        cultureListView = (PullToRefreshListView)mView.findViewById(R.id.listView);
        cultureProgressbar = (ProgressBar)mView.findViewById(R.id.progressbar);
        cultureProgressbar.setVisibility(View.GONE);
        enableButton = (Button)mView.findViewById(R.id.enablebutton);
        enableButton.setVisibility(View.VISIBLE);
        enableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TSUtility.getInstance().setCultureEnable(true);
				enableButton.setVisibility(View.GONE);
				cultureProgressbar.setVisibility(View.VISIBLE);
				// A new task is built on each click because an AsyncTask instance can be executed
				// only once.
				mCultureTask = new CultureTask();
				mCultureTask.execute();
				
				Message msg = Message.obtain();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		});
        
        cultureListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Cancelling the old load first stops a slow earlier result from overwriting the
				// newer one, since a cancelled AsyncTask skips onPostExecute.
				if (mCultureTask != null) {
					mCultureTask.cancel(true);
					mCultureTask = null;
		        }
				mCultureTask = new CultureTask();
				mCultureTask.execute();
			}
		});
        
        
        cultureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Culture temp = (Culture)parent.getItemAtPosition(position);
				mMapView.getController().animateTo(temp.latitude, temp.longitude);
				// Following is switched off so the overlay does not pull the map straight back to
				// the user's position.
				mMyloc.disableFollowLocation();
				Message msg = Message.obtain();
				msg.what = 1;
				msg.arg1 = position; 
				mHandler.sendMessage(msg);
			}
		});
        
        // Applies the stored flag at creation, so a view rebuilt after culture was enabled starts
        // loading instead of showing the button.
        updateStatus();
        return mView;
    }
    
    public void refresh() {
    	cultureListView.onRefresh();
    }

    /**
     * When the flag is on, it clears the old rows, shows the spinner and goes through the list's
     * refresh path, whose listener starts a new task. When the flag is off, it cancels any load
     * and hides the list only if it was filled before.
     */
    public void updateStatus() {
    	if (TSUtility.getInstance().getCultureEnable()) {
            cultureListView.removeAllViewsInLayout();
            cultureProgressbar.setVisibility(View.VISIBLE);
            enableButton.setVisibility(View.GONE);
    		cultureListView.onRefresh();
    	}
    	else {
    		if (mCultureTask != null) {
	            mCultureTask.cancel(true);
	            mCultureTask = null;
        	}
    		if (cultureListView.getAdapter() != null) {
    			cultureListView.postInvalidate();
    			cultureListView.removeAllViewsInLayout();
    			cultureListView.setVisibility(View.GONE);
    		}
            cultureProgressbar.setVisibility(View.GONE);
    		enableButton.setVisibility(View.VISIBLE);
    	}
    }
    
    @Override
    public void onDestroyView() {
        // Cancelling here keeps onPostExecute from running against views that are being torn down.
        if (mCultureTask != null) {
            mCultureTask.cancel(true);
            mCultureTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	private class CultureTask extends AsyncTask<Object, Void, ArrayList<Culture>> {
        @Override
        protected ArrayList<Culture> doInBackground(Object... params) {

        	ArrayList<Culture> culture = null;
        	
        	// Without an overlay the result stays null, and onPostExecute only ends the
        	// loading.
        	if (mMyloc != null) {
        		if (mMyloc.getMyLocation() == null) {
        			// With no fix yet, the lookup gets 0.0, 0.0 in place of a position.
        			culture = CultureItemAdapter.getCultures(0.0, 0.0);
        		}
        		else {
        			GeoPoint point = mMyloc.getMyLocation();
        			// Overlay points hold micro-degrees, so 13756331 / 1E6 gives 13.756331
        			// degrees.
        			culture = CultureItemAdapter.getCultures(point.getLatitudeE6()/1E6, point.getLongitudeE6()/1E6);
        		}
        	}
            return culture;
        }

        @Override
        protected void onPostExecute(final ArrayList<Culture> cultures) {
            // A null result means no list, so the adapter is not touched and only the spinner
            // and refresh state end.
            if (cultures != null) {
				
		        Message msg = Message.obtain();
		        msg.what = 0;
		        msg.obj = cultures;
		        mHandler.sendMessage(msg);
		        
		        cultureListView = (PullToRefreshListView)mView.findViewById(R.id.listView);
		        // The list is made visible again here because disabling hides it.
		        cultureListView.setAdapter(new CultureItemAdapter(mActivity, R.layout.poi_pane, cultures));
	        	cultureListView.onRefreshComplete();
	        	cultureProgressbar.setVisibility(View.GONE);
	        	cultureListView.setVisibility(View.VISIBLE);
            }
            else {
            	cultureListView.onRefreshComplete();
            	cultureProgressbar.setVisibility(View.GONE);
            }
        }
		
	}
}

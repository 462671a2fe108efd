/*
 * Shows four toggles that switch the Wongnai, wiki, junction and CCTV flags in TSUtility. Each
 * click stores that toggle's checked state and sends an empty message to the shared Handler, with
 * what 0, 1, 2 or 3 naming the toggle in that order. On each resume the toggles are reset from
 * TSUtility, so flags changed elsewhere show up here. One example is the enable buttons in the
 * list fragments.
 */
package com.eltania.tsquare.libra.poi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.map.TSMapView;
import com.eltania.tsquare.libra.util.TSUtility;

public class POIOption extends Fragment {

	private Activity mActivity;
	private View mView;

	/**
	 * Static, so the handler from the latest newInstance call is used by every instance.
	 */
	private static Handler mHandler;
	private static TSMapView mMapView = null;

	private ToggleButton mWongnaiButton;
	private ToggleButton mWikiButton;
	private ToggleButton mJunctionButton;
	private ToggleButton mCCTVButton;

	
    public static POIOption newInstance(TSMapView mapview, Handler handler) {
    	POIOption fragment = new POIOption();
    	mMapView = mapview;
    	mHandler = handler;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.poi_pane_option, container, false);

        mWongnaiButton = (ToggleButton)mView.findViewById(R.id.wongnaiButton);
        mWikiButton = (ToggleButton)mView.findViewById(R.id.wikiButton);
        mJunctionButton = (ToggleButton)mView.findViewById(R.id.junctionButton);
        mCCTVButton = (ToggleButton)mView.findViewById(R.id.cctvButton);
        mWongnaiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TSUtility.getInstance().setWongnaiEnable(mWongnaiButton.isChecked());
				mHandler.sendEmptyMessage(0);
			}
		});
        mWikiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TSUtility.getInstance().setWikiEnable(mWikiButton.isChecked());
				mHandler.sendEmptyMessage(1);
			}
		});
        mJunctionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TSUtility.getInstance().setJunctionEnable(mJunctionButton.isChecked());
				mHandler.sendEmptyMessage(2);
			}
		});
        mCCTVButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TSUtility.getInstance().setCCTVEnable(mCCTVButton.isChecked());
				mHandler.sendEmptyMessage(3);
			}
		});

        
        return mView;
    }


    /**
     * Touches the buttons, so onCreateView must already have run; onResume meets this because it
     * comes after the view exists.
     */
    public void updateStatus() {
    	mWongnaiButton.setChecked(TSUtility.getInstance().getWongnaiEnable());
    	mWikiButton.setChecked(TSUtility.getInstance().getWikiEnable());
    	mJunctionButton.setChecked(TSUtility.getInstance().getJunctionEnable());
    	mCCTVButton.setChecked(TSUtility.getInstance().getCCTVEnable());
    }
    
    @Override
    public void onResume() {
    	// Runs before super.onResume, so the toggles already match TSUtility when the fragment
    	// resumes.
    	updateStatus();
    	super.onResume();
    }
}

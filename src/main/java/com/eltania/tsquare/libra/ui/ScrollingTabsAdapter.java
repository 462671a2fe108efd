/*
 * Makes the tab views for Map's POI pager, one centred TextView per position.
 */
package com.eltania.tsquare.libra.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.TabsAdapter;
import com.eltania.tsquare.libra.R;

/**
 * Tab views of Map's POI pager: Wongnai, Wiki, Junction, CCTV and the options page.
 */
public class ScrollingTabsAdapter implements TabsAdapter {

	private Activity mContext;

	public ScrollingTabsAdapter(Activity ctx) {
		mContext = ctx;
	}

	@Override
	public View getView(int position) {
		// Positions 0 to 4 only; any other position throws ArrayIndexOutOfBoundsException. The
		// last title is read from resources on each call, so it follows the current locale.
		String[] titles = { "Wongnai", "Wiki", "Junction", "CCTV",
				mContext.getResources().getString(R.string.setting_menu_option) };

		TextView tab = new TextView(mContext);
		tab.setText(titles[position]);
		tab.setGravity(Gravity.CENTER);
		tab.setPadding(20, 10, 20, 10);
		return tab;
	}
}

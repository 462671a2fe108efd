package com.eltania.tsquare.libra.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.eltania.tsquare.libra.AboutDealer;
import com.eltania.tsquare.libra.Catalog;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.map.Map;
import com.eltania.tsquare.libra.message.MessageListView;
import com.eltania.tsquare.libra.twitter.TweetListView;

import java.util.ArrayList;
import java.util.TreeSet;

import org.osmdroid.util.GeoPoint;

public class SlidingListFragment extends ListFragment {

	private BadgeView badge;
	private int mUnreadCount;
	private MyCustomAdapter adapter;
	private ListView mListView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.slidinglist, null);

		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new MyCustomAdapter();
		TextView tv = new TextView(getActivity());
		tv.setTextAppearance(this.getActivity(), R.style.HeaderText);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			tv.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_black));
		else
			tv.setBackground(getResources().getDrawable(R.drawable.bg_black));
		tv.setText(getResources().getString(R.string.app_name));
		mListView = getListView();
		mListView.addHeaderView(tv);
		setupListAdapter();

		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent;
						switch (position) {
						case 1:
							((Map) SlidingListFragment.this.getActivity())
									.getSlidingMenu().toggle();
							((Map) SlidingListFragment.this.getActivity())
									.getMapView()
									.getController()
									.animateTo(new GeoPoint(13828642, 100624014));
							break;
						case 2:
							intent = new Intent(
									SlidingListFragment.this.getActivity(),
									Catalog.class);
							SlidingListFragment.this.startActivity(intent);
							break;
						case 3:
							intent = new Intent(
									SlidingListFragment.this.getActivity(),
									MessageListView.class);
							SlidingListFragment.this.startActivity(intent);
							break;
						case 4:
							intent = new Intent(
									SlidingListFragment.this.getActivity(),
									TweetListView.class);
							SlidingListFragment.this.startActivity(intent);
							break;
						case 5:
							intent = new Intent(
									SlidingListFragment.this.getActivity(),
									AboutDealer.class);
							SlidingListFragment.this.startActivity(intent);
							break;
						default:
							break;
						}
					}
				});
	}

	private class ListViewItem {
		public String tag;
		public int iconRes;

		public ListViewItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	private void setupListAdapter() {
		if (adapter != null) {
			adapter.clear();
			adapter.addItem(new ListViewItem(getResources().getString(
					R.string.dealer_sliding_menu_map), R.drawable.map_menu));
			adapter.addItem(new ListViewItem(getResources().getString(
					R.string.dealer_sliding_menu_news), R.drawable.catalog_menu));
			adapter.addItem(new ListViewItem(getResources().getString(
					R.string.dealer_sliding_menu_messages),
					R.drawable.news_menu));
			adapter.addItem(new ListViewItem(getResources().getString(
					R.string.dealer_sliding_menu_twitter),
					R.drawable.twitter_menu));
			adapter.addItem(new ListViewItem(getResources().getString(
					R.string.dealer_sliding_menu_contact), R.drawable.info_menu));
			setListAdapter(adapter);
		}
	}

	public class SampleAdapter extends ArrayAdapter<SampleItem> {
		private int droidGreen = Color.parseColor("#A4C639");
		private Context mContext;

		public SampleAdapter(Context context) {
			super(context, 0);
			this.mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.slidemenu_custom_row, null);
			}

			ImageView icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);

			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);

			if (position == 2) {
				TextView titleNotification = (TextView) convertView
						.findViewById(R.id.row_notification);
				SlidingListFragment.this.badge = new BadgeView(mContext,
						titleNotification);
				SlidingListFragment.this.badge.setTextSize(16);
				SlidingListFragment.this.badge
						.setBackgroundResource(R.drawable.badge_ifaux);
				SlidingListFragment.this.badge.setTextColor(Color.WHITE);
			}
			return convertView;
		}
	}

	private class SampleItem {
		public String tag;
		public int iconRes;
		public BadgeView badge;

		public SampleItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	private class MyCustomAdapter extends BaseAdapter {

		private ArrayList<ListViewItem> mData = new ArrayList<ListViewItem>();
		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

		private LayoutInflater mInflater;

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		public MyCustomAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(ListViewItem item) {
			mData.add(item);
			notifyDataSetChanged();
		}

		public void clear() {
			mData.clear();
		}

		public void addSeparatorItem(ListViewItem item) {
			mData.add(item);
			// save separator position
			mSeparatorsSet.add(mData.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR
					: TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public ListViewItem getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			if (convertView == null || convertView.getTag() != getItem(position)) {
				switch (type) {
				case TYPE_ITEM:
					convertView = mInflater.inflate(
							R.layout.slidemenu_custom_row, null);

					ImageView icon = (ImageView) convertView
							.findViewById(R.id.row_icon);
					icon.setImageResource(getItem(position).iconRes);

					TextView title = (TextView) convertView
							.findViewById(R.id.row_title);
					title.setText(getItem(position).tag);

					if (position == 2) {
						TextView titleNotification = (TextView) convertView
								.findViewById(R.id.row_notification);
						badge = new BadgeView(SlidingListFragment.this
								.getActivity(), titleNotification);
						badge.setTextSize(16);
						badge.setBackgroundResource(R.drawable.badge_ifaux);
						badge.setTextColor(Color.WHITE);
						setUnreadMessage(mUnreadCount);
					}
					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.list_header, null);
					TextView textSeparator = (TextView) convertView
							.findViewById(R.id.textSeparator);
					textSeparator.setText(getItem(position).tag);
					break;
				}
			}
			convertView.setTag(getItem(position));
			return convertView;
		}
	}

	public void setUnreadMessage(int pCount) {

		mUnreadCount = pCount;
		if (badge != null) {
			if (pCount > 0) {
				badge.setText("0");
				badge.increment(pCount);
				badge.show();
			} else {
				badge.hide();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setupListAdapter();
	}

}

/*
 * Renders inbox Message objects into list rows inflated from listitem_msg, filling in the date and
 * payload text and handing the avatar to an ImageManager together with each message's read value.
 * Rows are recycled through a ViewHolder stored as the row's tag.
 */
package com.eltania.tsquare.libra.message;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.ui.ImageManager;

import java.util.ArrayList;

/**
 * A simple ArrayAdapter that contains a list of Messages.
 * 
 */
public class MessageItemAdapter extends ArrayAdapter<Message> {

	/**
	 * The same list is passed to the superclass, so indexes here match the adapter's positions.
	 */
	private ArrayList<Message> messages;
	private ImageManager imageManager;
	private Activity activity;

	public MessageItemAdapter(Activity activity, int textViewResourceId,
			ArrayList<Message> pMessages) {
		super(activity, textViewResourceId, pMessages);
		this.messages = pMessages;
		this.activity = activity;
		this.imageManager = new ImageManager(activity.getApplicationContext());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		// A null convertView means there is no row to recycle, so a new one is inflated and its
		// child views are cached in a ViewHolder; otherwise the cached holder is read back from
		// the tag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.listitem_msg, null);
			holder = new ViewHolder();
			holder.date = (TextView) v.findViewById(R.id.date);
			holder.payload = (TextView) v.findViewById(R.id.payload);
			holder.avatar = (ImageView) v.findViewById(R.id.avatar);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// A null list or null entry leaves the row showing whatever a recycled view last held.
		if (messages != null) {
			Message message = messages.get(position);
			if (message != null) {
				holder.date.setText(message.date);
				holder.payload.setText(message.payload);
				holder.avatar = (ImageView) v.findViewById(R.id.avatar);
				// ImageManager receives the avatar view and this message's read value.
				imageManager
						.displayImageMsg(activity, holder.avatar, message.read);
			}
		}

		return v;
	}

	public class ViewHolder {
		public TextView date;
		public TextView payload;
		public ImageView avatar;
	}

}

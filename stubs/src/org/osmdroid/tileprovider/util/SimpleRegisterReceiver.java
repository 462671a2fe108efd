// Stand-in for osmdroid's SimpleRegisterReceiver: registers receivers on a Context.
package org.osmdroid.tileprovider.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.osmdroid.tileprovider.IRegisterReceiver;

public class SimpleRegisterReceiver implements IRegisterReceiver {
	private final Context mContext;

	public SimpleRegisterReceiver(final Context pContext) {
		mContext = pContext;
	}

	@Override
	public Intent registerReceiver(final BroadcastReceiver aReceiver, final IntentFilter aFilter) {
		return mContext.registerReceiver(aReceiver, aFilter);
	}

	@Override
	public void unregisterReceiver(final BroadcastReceiver aReceiver) {
		mContext.unregisterReceiver(aReceiver);
	}
}

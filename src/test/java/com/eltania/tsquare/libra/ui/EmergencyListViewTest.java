/*
 * Attaches the emergency-number fragment to a bare activity and checks that its list has seven
 * rows, that the second row shows its name and number, and that tapping that row starts a dial
 * intent carrying the same number as a tel: URI.
 */
package com.eltania.tsquare.libra.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class EmergencyListViewTest extends AppTest {
	@Test
	public void numbersAndTapDials() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		EmergencyListView f = EmergencyListView.newInstance();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		// commit() only schedules the add, so the looper is idled here to run it; before that,
		// getView() below would still be null.
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) f.getView().findViewById(R.id.emergencyListView);
		assertEquals(7, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("ศูนย์เอราวัณ (รถพยาบาล)", ((TextView) row.findViewById(R.id.rowTextView)).getText().toString());
		assertEquals("02-555-1669", ((TextView) row.findViewById(R.id.rowDetailView)).getText().toString());
		list.performItemClick(row, 1, 1);
		Intent dial = nextStarted(a);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02-555-1669", dial.getDataString());
	}
}

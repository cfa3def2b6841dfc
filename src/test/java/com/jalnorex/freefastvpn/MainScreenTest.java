/*
 * Launches MainActivity and checks the server list's rows, the signal icon chosen from each
 * server's saved round-trip time, and the label AdHelper logs for each ad error code. Rows come
 * from getView with no recycled view, so each reflects the preferences at that moment. The other
 * test classes rely on the server order and labels fixed here.
 */
package com.jalnorex.freefastvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The main screen, and the rules its rows and ad logs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void launchListsTheThirteenServersWithTheProgressBarHidden() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.server_list);

		// Row 7 being Tokyo is the index ConnectionTest's TOKYO uses.
		assertEquals(13, list.getAdapter().getCount());
		for (int i = 0; i < 13; i++) {
			View row = list.getAdapter().getView(i, null, list);
			ServerInfo server = VpnManager.instance.getServers().get(i);
			assertEquals(server.getFlag(), ((TextView) row.findViewById(R.id.flag)).getText().toString());
			assertEquals(server.getLocation(), ((TextView) row.findViewById(R.id.server)).getText().toString());
			// Every row's speed view holds an image created from a drawable resource.
			assertTrue(VpnHost.imageOf(row.findViewById(R.id.speed)) != 0);
		}
		assertEquals("Japan(Tokyo)", VpnManager.instance.getServers().get(7).getLocation());
		// INVISIBLE at launch; AdAndDialogTest expects GONE once an ad load has shown and hidden
		// it.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		assertTrue(activity.findViewById(R.id.floatingActionButton).isShown());
	}

	@Test
	public void signalIconFollowsTheSavedRoundTripInHundredMillisecondBands() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.server_list);
		// Traced: -1 gives the off icon; 0 and 99 four bars, 100 three, 250 two, 399 one, 400
		// none, so each band is 100 ms wide; only -1 gets the off icon, while -5 falls with 400
		// and above to zero bars.
		long[] times = {-1, 0, 99, 100, 250, 399, 400, -5};
		int[] icons = {R.drawable.ic_signal_cellular_off_black_24dp, R.drawable.ic_signal_cellular_4_bar_black_24dp,
			R.drawable.ic_signal_cellular_4_bar_black_24dp, R.drawable.ic_signal_cellular_3_bar_black_24dp,
			R.drawable.ic_signal_cellular_2_bar_black_24dp, R.drawable.ic_signal_cellular_1_bar_black_24dp,
			R.drawable.ic_signal_cellular_0_bar_black_24dp, R.drawable.ic_signal_cellular_0_bar_black_24dp};
		for (int i = 0; i < times.length; i++) {
			// Each time is saved for the first server under its location, the key the pings write.
			activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putLong(VpnManager.instance.getServers().get(0).getLocation(), times[i]).commit();
			// A null convert view makes the adapter build a new row that reads the time just
			// saved.
			assertEquals("rtt " + times[i], icons[i], VpnHost.imageOf(list.getAdapter().getView(0, null, list).findViewById(R.id.speed)));
		}
	}

	@Test
	public void adErrorsAreLoggedWithTheirLabels() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Codes 0 to 4 in order; AdAndDialogTest relies on 0 giving Internal Error and 3 giving No
		// Fill.
		String[] labels = {"Internal Error", "Invalid Request", "Network Error", "No Fill", "Invalid Error Code"};
		for (int code = 0; code < labels.length; code++) {
			// Cleared each time so get(0) is this code's line.
			ShadowLog.clear();
			AdHelper.reportAdError(activity, "RewardAd", code);
			assertEquals("RewardAd ErrorCode=" + labels[code], ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
		}
	}
}

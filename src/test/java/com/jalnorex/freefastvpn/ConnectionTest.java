/*
 * Exercises the connect, traffic and disconnect paths over real loopback sockets, using a
 * vpnserver.VpnServer listening on port 8000. QuickVpnService is started by hand from the intent
 * MainActivity queued. The tun is the UDP pair from VpnHost, and the test writes to and reads from
 * its peer end. State changes come from the app's other threads, so tests wait with
 * VpnHost.awaitState, or sleep, before asserting. Each test starts disconnected with no ad due,
 * and tearDown closes the server the test started.
 */
package com.jalnorex.freefastvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Checkable;
import android.widget.ListView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import vpnserver.VpnServer;

/** Ping, server choice, connect, traffic, disconnect, cancel, failure and revoke against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnHost.ProtectingVpnService.class, VpnHost.TunBuilder.class})
public class ConnectionTest {

	// Index of Japan(Tokyo) in VpnManager's list, as MainScreenTest checks; the expected texts and
	// hostname below depend on it.
	private static final int TOKYO = 7;
	private VpnServer server;
	// The activity from the latest connect or launch, whose snackbars and button icons are read.
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		VpnHost.reset();
		Context context = RuntimeEnvironment.getApplication();
		// Installed just now, so no ad is due before connecting.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime = System.currentTimeMillis();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) server.close();
	}

	/** Taps the button with Tokyo chosen; a null secret leaves no server listening. */
	private ServiceController<QuickVpnService> connect(String secret, String parameters) throws Exception {
		// Started before launch so it is already listening when the app pings and connects.
		if (secret != null) server = new VpnServer(8000, secret, parameters).start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Resume restores the index from this preference (see
		// aChosenServerIsSavedAndCheckedOnResume), so both the preference and the live index are
		// set, and Tokyo stays chosen either way.
		activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putInt("lastSelectedServer", TOKYO).commit();
		VpnManager.instance.setSelectedIndex(TOKYO);
		// No ad is due after setUp's install time, so the tap goes straight to connecting.
		activity.findViewById(R.id.floatingActionButton).performClick();
		assertEquals(ConnectionState.CONNECTING, VpnManager.instance.getState());
		// Robolectric runs no service on its own, so the queued CONNECT intent is delivered here;
		// the controller is returned for later requests.
		return VpnHost.startRequestedService();
	}

	@Test
	public void connectBuildsTheTunFromTheServersParameters() throws Exception {
		ServiceController<QuickVpnService> service = connect("test", VpnServer.PARAMETERS);
		VpnHost.awaitState(ConnectionState.CONNECTED);

		// TunBuilder records the builder calls in order, so this also fixes the order: address,
		// route, DNS server, then the app's own package kept out of the tunnel.
		assertEquals(Arrays.asList("a 10.0.0.2/32", "r 0.0.0.0/0", "d 10.0.0.1", "x com.jalnorex.freefastvpn"), VpnHost.built);
		assertEquals(R.drawable.ic_close_white_24dp, VpnHost.imageOf(activity.findViewById(R.id.floatingActionButton)));
		assertEquals("Connected to Japan(Tokyo)", VpnHost.snackbarText(activity));
		// The foreground notification carries the same text as the snackbar.
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Connected to Japan(Tokyo)", notification.extras.getString(Notification.EXTRA_TEXT));
		// A single session shows the handshake was made once.
		assertEquals(1, server.sessions.size());
	}

	// The fixed 28-byte packet this test writes into the tun; only the bytes set here are
	// non-zero.
	private static byte[] echoRequest() {
		byte[] packet = new byte[28];
		packet[0] = 0x45;
		packet[3] = 28;
		packet[9] = 1;
		packet[12] = 10;
		packet[15] = 2;
		packet[16] = 10;
		packet[19] = 9;
		packet[20] = 8;
		return packet;
	}

	private static byte[] receiveFromTun() throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
		// After 5 s without a reply, receive throws SocketTimeoutException instead of blocking the
		// test.
		VpnHost.tunPeer.socket().setSoTimeout(5000);
		VpnHost.tunPeer.socket().receive(packet);
		// Trims the 2000-byte buffer to the bytes actually received.
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	@Test
	public void packetsCrossTheTunnelBothWaysAndALoopErrorEndsTheSession() throws Exception {
		connect("test", VpnServer.PARAMETERS);
		VpnHost.awaitState(ConnectionState.CONNECTED);

		// The secret sent again makes the server answer with a control packet, which must not reach the tun.
		VpnHost.tunPeer.write(ByteBuffer.wrap("\0test".getBytes(StandardCharsets.UTF_8)));
		VpnHost.tunPeer.write(ByteBuffer.wrap(echoRequest()));
		// Only one datagram is read, so a control packet passed on to the tun would arrive here
		// first and fail the checks.
		byte[] reply = receiveFromTun();
		assertEquals(28, reply.length);
		assertEquals(0x45, reply[0]);
		// Byte 20 back at 0 from the request's 8, and byte 15 holding the request's byte 19, show
		// that an answer came back rather than the same bytes.
		assertEquals(0, reply[20]);
		assertEquals(9, reply[15]);

		// With the server gone, forwarding the next packet fails inside the app's loop, which ends
		// the session.
		server.close();
		VpnHost.tunPeer.write(ByteBuffer.wrap(echoRequest()));
		VpnHost.awaitState(ConnectionState.DISCONNECTED);
		assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());
		assertEquals("Disconnected from Japan(Tokyo)", VpnHost.snackbarText(activity));
	}

	@Test
	public void disconnectSendsTheStopByteAndCleansUp() throws Exception {
		ServiceController<QuickVpnService> service = connect("test", VpnServer.PARAMETERS);
		VpnHost.awaitState(ConnectionState.CONNECTED);

		activity.findViewById(R.id.floatingActionButton).performClick();
		// The tap moves the state on at once, before the service has acted.
		assertEquals(ConnectionState.DISCONNECTING, VpnManager.instance.getState());
		// Hands the running service the stop request the tap queued.
		VpnHost.deliverRequest(service);
		VpnHost.awaitState(ConnectionState.DISCONNECTED);

		// The server dropping the session shows the stop byte reached it.
		assertTrue(server.sessions.isEmpty());
		assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());
		assertEquals(R.drawable.ic_arrow_upward_white_24dp, VpnHost.imageOf(activity.findViewById(R.id.floatingActionButton)));
		assertEquals("Disconnected from Japan(Tokyo)", VpnHost.snackbarText(activity));
		// Null shows the notification was removed when the service left the foreground.
		assertEquals(null, shadowOf(service.get()).getLastForegroundNotification());
	}

	@Test
	public void cancelWhileConnectingEndsDisconnected() throws Exception {
		// The server knows another secret, so the handshake gets no answer and the connect stays in progress.
		ServiceController<QuickVpnService> service = connect("other", VpnServer.PARAMETERS);
		// Gives the service time to begin the handshake before the cancel.
		Thread.sleep(300);

		activity.findViewById(R.id.floatingActionButton).performClick();
		// A cancel while connecting goes straight to DISCONNECTED, with no DISCONNECTING step as
		// in a normal disconnect.
		assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());
		VpnHost.deliverRequest(service);
		// The handshake's resend, due within 700 ms, finds the tunnel closed and reports a failure too.
		Thread.sleep(1000);
		VpnHost.awaitState(ConnectionState.DISCONNECTED);

		assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());
		// No builder call was made, so no tun was ever set up.
		assertTrue(VpnHost.built.isEmpty());
		assertEquals(R.drawable.ic_arrow_upward_white_24dp, VpnHost.imageOf(activity.findViewById(R.id.floatingActionButton)));
	}

	@Test
	public void noServerOrBadParametersFailTheConnectionAndAreLogged() throws Exception {
		// null means no server at all; the second string is a parameter set the app rejects, and
		// both must end in the same failure.
		for (String parameters : new String[] {null, "m,fast a,10.0.0.2,32"}) {
			// Cleared each round so get(0) below is this round's first analytics line.
			ShadowLog.clear();
			connect(parameters == null ? null : "test", parameters);
			VpnHost.awaitState(ConnectionState.DISCONNECTED);
			// Closed inside the loop so one round's server never serves the next; the first round
			// starts none.
			if (server != null) server.close();

			assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());
			assertEquals("Connection failed", VpnHost.snackbarText(activity));
			assertEquals(R.drawable.ic_arrow_upward_white_24dp, VpnHost.imageOf(activity.findViewById(R.id.floatingActionButton)));
			assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("connection_error hostname=tokyo.jp.servers.example"));
		}
	}

	@Test
	public void revokeEndsTheSession() throws Exception {
		ServiceController<QuickVpnService> service = connect("test", VpnServer.PARAMETERS);
		VpnHost.awaitState(ConnectionState.CONNECTED);

		// Called directly, as the system does when it withdraws the app's VPN.
		service.get().onRevoke();
		VpnHost.awaitState(ConnectionState.DISCONNECTED);
		assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());
		assertEquals("Disconnected from Japan(Tokyo)", VpnHost.snackbarText(activity));
	}

	// Polls at most 100 × 50 ms = 5 s until every server's location is a preference key, then
	// returns quietly either way, so callers assert afterwards; extra keys such as
	// lastSelectedServer do not affect containsAll.
	private static void awaitPings(SharedPreferences profile) throws InterruptedException {
		for (int i = 0; i < 100 && !profile.getAll().keySet().containsAll(locations()); i++) Thread.sleep(50);
	}

	// One location per server, each the key its ping time is saved under.
	private static List<String> locations() {
		List<String> locations = new ArrayList<>();
		for (ServerInfo server : VpnManager.instance.getServers()) locations.add(server.getLocation());
		return locations;
	}

	@Test
	public void pingsStoreEachRoundTripAndTheListShowsIt() throws Exception {
		// Listening before launch so the pings started there get answers.
		server = new VpnServer(8000, "test", VpnServer.PARAMETERS).start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SharedPreferences profile = activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
		awaitPings(profile);
		assertTrue(profile.getAll().keySet().containsAll(locations()));
		ListView list = activity.findViewById(R.id.server_list);
		// A new Tokyo row shows four bars, so its saved time is under 100 ms, per MainScreenTest's
		// bands.
		assertEquals(R.drawable.ic_signal_cellular_4_bar_black_24dp, VpnHost.imageOf(list.getAdapter().getView(TOKYO, null, list).findViewById(R.id.speed)));

		// The service's PROTECT action pings every server again.
		profile.edit().clear().commit();
		// A service built with only this intent, separate from any connection.
		Robolectric.buildService(QuickVpnService.class, new Intent("com.jalnorex.freefastvpn.PROTECT")).create().startCommand(0, 1);
		awaitPings(profile);
		assertTrue(profile.getAll().keySet().containsAll(locations()));

		// A server with no answer keeps its old time.
		server.close();
		ServerInfo tokyo = VpnManager.instance.getServers().get(TOKYO);
		profile.edit().putLong(tokyo.getLocation(), 350L).commit();
		// run() on the test thread returns only when the ping is over, so the check below sees its
		// outcome.
		new PingTask(activity, tokyo).run();
		assertEquals(350L, profile.getLong(tokyo.getLocation(), 0L));
		// Nor does one that drops the probe, and its ping ends.
		try (DatagramSocket silent = new DatagramSocket(8000, InetAddress.getLoopbackAddress())) {
			Thread ping = new Thread(new PingTask(activity, tokyo));
			ping.start();
			// A ping still alive after 5 s fails the assertion below instead of hanging the test.
			ping.join(5000);
			assertFalse(ping.isAlive());
		}
		assertEquals(350L, profile.getLong(tokyo.getLocation(), 0L));
	}

	@Test
	public void aChosenServerIsSavedAndCheckedOnResume() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		activity = first.get();
		ListView list = activity.findViewById(R.id.server_list);
		shadowOf(list).performItemClick(2);
		assertEquals(2, activity.getSharedPreferences("profile", Context.MODE_PRIVATE).getInt("lastSelectedServer", 0));
		assertEquals(2, VpnManager.instance.getSelectedIndex());

		// The live index is moved away so the restarted screen must restore 2 from the preference.
		VpnManager.instance.setSelectedIndex(0);
		first.pause().stop().destroy();
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView restartedList = restarted.findViewById(R.id.server_list);
		assertEquals(2, VpnManager.instance.getSelectedIndex());
		assertEquals(2, restartedList.getCheckedItemPosition());
		// A ListView has no child views until laid out; 2000 px of height leaves room for rows 0
		// to 2.
		restartedList.layout(0, 0, 480, 2000);
		assertTrue(((Checkable) restartedList.getChildAt(2)).isChecked());
		assertFalse(((Checkable) restartedList.getChildAt(1)).isChecked());

		// Only the live screen hears the connection's status.
		VpnManager.instance.onConnected(Robolectric.buildService(QuickVpnService.class).get());
		VpnHost.awaitState(ConnectionState.CONNECTED);
		assertEquals(R.drawable.ic_close_white_24dp, VpnHost.imageOf(restarted.findViewById(R.id.floatingActionButton)));
		// The first activity, destroyed before the change, still shows the disconnected arrow.
		assertEquals(R.drawable.ic_arrow_upward_white_24dp, VpnHost.imageOf(activity.findViewById(R.id.floatingActionButton)));
	}
}

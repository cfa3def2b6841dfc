/*
 * Support shared by the connection and ad tests: two Robolectric shadows that ConnectionTest
 * registers with @Config, and helpers that start and feed QuickVpnService, wait for the state its
 * threads set and read the screen. The shadows and tests share two static fields: built collects a
 * connect's builder calls, and tunPeer holds the test's end of the newest tun. reset must run
 * before each test, or the app's connection state, built and the prepare result carry over.
 */
package com.jalnorex.freefastvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/**
 * What the OS gives a VPN app and Robolectric lacks: protect() of a DatagramSocket, the Builder's String and package
 * calls, and a tun from establish(). The tun is one end of a connected loopback UDP pair, so reads block and packets
 * keep their bounds as on a real tun; the test holds the other end.
 */
final class VpnHost {

	static final List<String> built = new ArrayList<>();
	/**
	 * Replaced by each establish(); reset leaves it as is.
	 */
	static DatagramChannel tunPeer;

	@Implements(VpnService.class)
	public static class ProtectingVpnService extends ShadowVpnService {
		/**
		 * Reports success and leaves the socket as it is.
		 */
		@Implementation
		protected boolean protect(DatagramSocket socket) { return true; }
	}

	@Implements(VpnService.Builder.class)
	public static class TunBuilder {
		/**
		 * The Builder being shadowed, returned by each method so the app's chained calls keep
		 * working.
		 */
		@RealObject VpnService.Builder builder;

		@Implementation
		protected VpnService.Builder addAddress(String address, int prefix) { built.add("a " + address + "/" + prefix); return builder; }

		@Implementation
		protected VpnService.Builder addRoute(String address, int prefix) { built.add("r " + address + "/" + prefix); return builder; }

		@Implementation
		protected VpnService.Builder addDnsServer(String address) { built.add("d " + address); return builder; }

		@Implementation
		protected VpnService.Builder addDisallowedApplication(String packageName) { built.add("x " + packageName); return builder; }

		@Implementation
		protected ParcelFileDescriptor establish() throws IOException {
			// Port 0 lets the system pick a free port for each end.
			InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
			DatagramChannel appSide = DatagramChannel.open().bind(loopback);
			tunPeer = DatagramChannel.open().bind(loopback);
			// Connecting each end to the other means each only sends to and receives from its
			// partner.
			appSide.connect(tunPeer.getLocalAddress());
			tunPeer.connect(appSide.getLocalAddress());
			FileDescriptor fd;
			try {
				// The channel's private fd field holds its descriptor, which the app then reads
				// and writes as a tun.
				Field field = appSide.getClass().getDeclaredField("fd");
				field.setAccessible(true);
				fd = (FileDescriptor) field.get(appSide);
			} catch (ReflectiveOperationException e) {
				// A failed lookup surfaces as the IOException establish() declares, so it reaches
				// the app as a failed establish.
				throw new IOException(e);
			}
			// The app only takes the descriptor and closes it, as it would a tun.
			return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
				@Override
				public FileDescriptor getFileDescriptor() { return fd; }

				@Override
				public void close() throws IOException { appSide.close(); }
			};
		}
	}

	/** Resets the process-wide state the app keeps between sessions. */
	static void reset() throws ReflectiveOperationException {
		// state is static, so it is set with no instance.
		Field state = VpnManager.class.getDeclaredField("state");
		state.setAccessible(true);
		state.set(null, ConnectionState.DISCONNECTED);
		built.clear();
		// A null prepare result makes VpnService.prepare return null, so connect taps skip the
		// system prompt.
		ShadowVpnService.setPrepareResult(null);
	}

	/** Starts the service the app asked for, as the OS would. */
	static ServiceController<QuickVpnService> startRequestedService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedService();
		// create runs first and startId 1 marks this as the first request, as for a newly started
		// service.
		return Robolectric.buildService(QuickVpnService.class, intent).create().startCommand(0, 1);
	}

	/** Delivers the next service request to the running service. */
	static void deliverRequest(ServiceController<QuickVpnService> service) {
		Application app = RuntimeEnvironment.getApplication();
		// startId 2 marks this as a later request to the same running service.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
	}

	static void awaitState(ConnectionState expected) throws InterruptedException {
		// Polls at most 100 × 50 ms = 5 s and returns even if the state never comes, so callers
		// assert it afterwards.
		for (int i = 0; i < 100 && VpnManager.instance.getState() != expected; i++) Thread.sleep(50);
		// The extra 100 ms gives the app's threads time to post their follow-up UI work before the
		// main looper runs everything queued.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int imageOf(View view) {
		// The resource the drawable was created from, for comparing with R.drawable values.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/** The text of the snackbar shown last. */
	static String snackbarText(MainActivity activity) {
		ViewGroup layout = activity.findViewById(R.id.coordinateLayout);
		String text = null;
		for (int i = 0; i < layout.getChildCount(); i++) {
			// A later child's text replaces an earlier one's; null is returned when no child has a
			// snackbar text.
			TextView message = layout.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
			if (message != null) text = message.getText().toString();
		}
		return text;
	}
}

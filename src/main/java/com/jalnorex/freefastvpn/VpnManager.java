/*
 * Tracks one VPN connection and the server list for the whole app through static state behind a
 * single instance. Calls to toggleConnection move the state and send QuickVpnService a CONNECT,
 * DISCONNECT or CANCEL intent. The service then calls onConnected, onConnectFailed,
 * onConnectCanceled or onDisconnected, which settle the state and broadcast the matching
 * ConnectionStatus code locally under the BROADCAST action with a STATUS extra.
 */
package com.jalnorex.freefastvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class VpnManager {

	/**
	 * Shared by all callers because it is static; only this class writes it.
	 */
	private static ConnectionState state = ConnectionState.DISCONNECTED;

	public static final @NonNull VpnManager instance = new VpnManager();

	private static int selectedIndex = 0;
	/**
	 * Server index captured at connect time, so changing the selection while connected leaves it
	 * unchanged; it starts at 0.
	 */
	private static int activeIndex;

	private static final @NonNull List<ServerInfo> servers = CollectionsKt.listOf(new ServerInfo[] {
		ServerCatalog.getVirginia(),
		ServerCatalog.getOhio(),
		ServerCatalog.getOregon(),
		ServerCatalog.getMumbai(),
		ServerCatalog.getSeoul(),
		ServerCatalog.getSingapore(),
		ServerCatalog.getSydney(),
		ServerCatalog.getTokyo(),
		ServerCatalog.getCentralCanada(),
		ServerCatalog.getFrankfurt(),
		ServerCatalog.getIreland(),
		ServerCatalog.getLondon(),
		ServerCatalog.getParis()
	});

	private VpnManager() {}

	private @NonNull Intent createIntent(@NonNull Context context, @NonNull String action) {
		Intent intent = new Intent(context, QuickVpnService.class);
		intent.setAction(action);
		return intent;
	}

	/**
	 * State drops to DISCONNECTED at once, before the service handles CANCEL, so a second toggle
	 * starts a new connect.
	 */
	private void cancelConnect(@NonNull Context context) {
		state = ConnectionState.DISCONNECTED;
		context.startService(createIntent(context, "com.jalnorex.freefastvpn.CANCEL"));
	}

	private void startServiceCompat(@NonNull Context context, @NonNull String action) {
		int apiLevel = Build.VERSION.SDK_INT;
		Intent intent = createIntent(context, action);

		// startForegroundService exists only from API 26, so older versions fall back to
		// startService.
		if (apiLevel >= Build.VERSION_CODES.O) context.startForegroundService(intent);
		else context.startService(intent);
	}

	private void startConnect(@NonNull Context context) {
		activeIndex = selectedIndex;
		state = ConnectionState.CONNECTING;
		startServiceCompat(context, "com.jalnorex.freefastvpn.CONNECT");
	}

	private void startDisconnect(@NonNull Context context) {
		state = ConnectionState.DISCONNECTING;
		context.startService(createIntent(context, "com.jalnorex.freefastvpn.DISCONNECT"));
	}

	/**
	 * Refreshes the shared entry's milliSec from the private "profile" preferences, keyed by
	 * location and defaulting to 0 when nothing is stored; the list entry itself is changed, not a
	 * copy. An index outside 0 to 12 throws from List.get.
	 */
	public final @NonNull ServerInfo loadServer(@NonNull MainActivity activity, int index) {
		SharedPreferences preferences = activity.getSharedPreferences("profile", Context.MODE_PRIVATE);

		ServerInfo server = servers.get(index);
		server.setMilliSec(preferences.getLong(server.getLocation(), 0L));

		return server;
	}

	public final @NonNull List<ServerInfo> getServers() { return servers; }

	public final void setSelectedIndex(int index) { selectedIndex = index; }

	/**
	 * DISCONNECTING has no case, so a toggle while a disconnect is pending does nothing: from
	 * CONNECTED one toggle moves to DISCONNECTING, and a second is ignored until onDisconnected
	 * runs.
	 */
	public final void toggleConnection(@NonNull Context context) {
		switch (state) {
			case CONNECTED: startDisconnect(context); break;
			case DISCONNECTED: startConnect(context); break;
			case CONNECTING: cancelConnect(context); break;
		}
	}

	public final void onConnectCanceled(@NonNull QuickVpnService quickVpnService) {
		state = ConnectionState.DISCONNECTED;
		Intent intent = new Intent("com.jalnorex.freefastvpn.BROADCAST").putExtra("com.jalnorex.freefastvpn.STATUS", ConnectionStatus.CONNECT_CANCELED.getCode());
		LocalBroadcastManager.getInstance(quickVpnService).sendBroadcast(intent);
	}

	public final int getSelectedIndex() { return selectedIndex; }

	public final void onConnectFailed(@NonNull QuickVpnService quickVpnService) {
		state = ConnectionState.DISCONNECTED;
		Intent intent = new Intent("com.jalnorex.freefastvpn.BROADCAST").putExtra("com.jalnorex.freefastvpn.STATUS", ConnectionStatus.CONNECT_FAIL.getCode());
		LocalBroadcastManager.getInstance(quickVpnService).sendBroadcast(intent);
	}

	public final int getServerCount() { return servers.size(); }

	public final void onConnected(@NonNull QuickVpnService quickVpnService) {
		state = ConnectionState.CONNECTED;
		Intent intent = new Intent("com.jalnorex.freefastvpn.BROADCAST").putExtra("com.jalnorex.freefastvpn.STATUS", ConnectionStatus.CONNECTED.getCode());
		LocalBroadcastManager.getInstance(quickVpnService).sendBroadcast(intent);
	}

	public final @NonNull ConnectionState getState() { return state; }

	public final void onDisconnected(@NonNull QuickVpnService quickVpnService) {
		state = ConnectionState.DISCONNECTED;
		Intent intent = new Intent("com.jalnorex.freefastvpn.BROADCAST").putExtra("com.jalnorex.freefastvpn.STATUS", ConnectionStatus.DISCONNECTED.getCode());
		LocalBroadcastManager.getInstance(quickVpnService).sendBroadcast(intent);
	}

	public final int getActiveIndex() { return activeIndex; }
}

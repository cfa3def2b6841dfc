package com.jalnorex.freefastvpn;

/**
 * The state held by VpnManager; toggleConnection ignores DISCONNECTING.
 */
public enum ConnectionState {
	CONNECTING, // Trying to connect
	CONNECTED, // Connected
	DISCONNECTING, // Trying to disconnect
	DISCONNECTED // Disconnected
}

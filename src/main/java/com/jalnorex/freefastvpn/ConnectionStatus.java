/*
 * Connection outcomes, each tied to the integer that VpnManager broadcasts as its status extra.
 */
package com.jalnorex.freefastvpn;

public enum ConnectionStatus {
	CONNECTED(0),
	CONNECT_FAIL(1),
	DISCONNECTED(2),
	CONNECT_CANCELED(3);

	private final int code;

	ConnectionStatus(int code) { this.code = code; }

	public final int getCode() { return code; }
}

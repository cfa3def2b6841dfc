/*
 * Value holder for one server: flag text, location label and host name fixed at construction, plus
 * a round-trip time in milliseconds that can be changed later. Equality, hashing and the text form
 * all cover these four fields.
 */
package com.jalnorex.freefastvpn;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class ServerInfo {

	private final @NonNull String flag;
	private final @NonNull String location;
	private final @NonNull String serverName;
	private long milliSec;

	public ServerInfo(@NonNull String flag, @NonNull String location, @NonNull String serverName, long milliSec) {
		super();

		Intrinsics.checkNotNullParameter(flag, "flag");
		Intrinsics.checkNotNullParameter(location, "location");
		Intrinsics.checkNotNullParameter(serverName, "serverName");

		this.flag = flag;
		this.location = location;
		this.serverName = serverName;
		this.milliSec = milliSec;
	}

	/**
	 * The same object short-circuits to true; otherwise the other ServerInfo must match on all
	 * three strings and on milliSec, so the same server with times 0 and 150 compares unequal.
	 */
	public final boolean equals(@Nullable Object obj) {
		if (this != obj) {
			boolean equal;

			if (obj instanceof ServerInfo) {
				ServerInfo info = (ServerInfo) obj;

				if (Intrinsics.areEqual(this.flag, info.flag) && Intrinsics.areEqual(this.location, info.location) && Intrinsics.areEqual(this.serverName, info.serverName) && this.milliSec == info.milliSec) equal = true;
				else equal = false;
			} else equal = false;

			return equal;
		}

		return true;
	}

	public final @NonNull String getFlag() { return flag; }

	public final @NonNull String getLocation() { return location; }

	public final long getMilliSec() { return milliSec; }

	public final @NonNull String getServerName() { return serverName; }

	/**
	 * Folds flag, location, serverName and milliSec together with the factor 31, reducing the
	 * 64-bit time to an int by XORing its upper half onto its lower half.
	 */
	public int hashCode() {
		String flag = this.flag;
		int result = 0;
		int flagHash = flag != null ? flag.hashCode() : 0;
		result = (flagHash * 31 + (location != null ? location.hashCode() : 0)) * 31;
		result = (result + (serverName != null ? serverName.hashCode() : 0)) * 31;

		long milliSec = this.milliSec;

		return result + (int) (milliSec ^ milliSec >>> 32);
	}

	public final void setMilliSec(long milliseconds) { milliSec = milliseconds; }

	public @NonNull String toString() {
		return "ServerRoundTripTime(flag=" + flag + ", location=" + location + ", serverName=" + serverName + ", milliSec=" + milliSec + ")";
	}
}

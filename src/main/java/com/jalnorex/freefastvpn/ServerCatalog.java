/*
 * Defines the fixed set of thirteen server entries as static objects, each exposed through its own
 * getter, and VpnManager gathers them into its server list in a set order. Because the getters
 * return the same objects every time, a time written into one entry through setMilliSec is seen by
 * every holder of that entry.
 */
package com.jalnorex.freefastvpn;

import androidx.annotation.NonNull;

public final class ServerCatalog {

	/**
	 * The arguments are the flag text shown in a row, the location label, the server host name and
	 * a starting time of 0 ms, which loadServer overwrites from stored preferences.
	 */
	private static final @NonNull ServerInfo virginia = new ServerInfo("\uD83C\uDDFA\uD83C\uDDF8", "US East(North Virginia)", "virginia.us.servers.example", 0L);

	private static final @NonNull ServerInfo ohio = new ServerInfo("\uD83C\uDDFA\uD83C\uDDF8", "US East(Ohio)", "ohio.us.servers.example", 0L);
	private static final @NonNull ServerInfo oregon = new ServerInfo("\uD83C\uDDFA\uD83C\uDDF8", "US West(Oregon)","oregon.us.servers.example", 0L);
	private static final @NonNull ServerInfo mumbai = new ServerInfo("\uD83C\uDDEE\uD83C\uDDF3", "India(Mumbai)", "mumbai.india.servers.example", 0L);

	private static final @NonNull ServerInfo seoul = new ServerInfo("\uD83C\uDDF0\uD83C\uDDF7", "South Korea(Seoul)", "seoul.kr.servers.example", 0L);

	private static final @NonNull ServerInfo singapore = new ServerInfo("\uD83C\uDDF8\uD83C\uDDEC", "Singapore", "singapore.servers.example", 0L);
	private static final @NonNull ServerInfo sydney = new ServerInfo("\uD83C\uDDE6\uD83C\uDDFA", "Australia(Sydney)", "sydney.au.servers.example", 0L);
	private static final @NonNull ServerInfo tokyo = new ServerInfo("\uD83C\uDDEF\uD83C\uDDF5", "Japan(Tokyo)", "tokyo.jp.servers.example", 0L);
	/**
	 * The location string also serves as the SharedPreferences key, so renaming a label here
	 * leaves any previously stored time unread, and the time falls back to 0.
	 */
	private static final @NonNull ServerInfo centralCanada = new ServerInfo("\uD83C\uDDE8\uD83C\uDDE6", "Canada(Central)", "central.ca.servers.example", 0L);
	private static final @NonNull ServerInfo frankfurt = new ServerInfo("\uD83C\uDDE9\uD83C\uDDEA", "Germany(Frankfurt)", "frankfurt.de.servers.example", 0L);
	private static final @NonNull ServerInfo ireland = new ServerInfo("\uD83C\uDDEE\uD83C\uDDEA", "Ireland", "ireland.servers.example", 0L);
	private static final @NonNull ServerInfo london = new ServerInfo("\uD83C\uDDEC\uD83C\uDDE7", "UK(London)", "london.uk.servers.example", 0L);
	private static final @NonNull ServerInfo paris = new ServerInfo("\uD83C\uDDEB\uD83C\uDDF7", "France(Paris)", "paris.fr.servers.example", 0L);

	public static final @NonNull ServerInfo getCentralCanada() { return centralCanada; }

	public static final @NonNull ServerInfo getFrankfurt() { return frankfurt; }

	public static final @NonNull ServerInfo getIreland() { return ireland; }

	public static final @NonNull ServerInfo getLondon() { return london; }

	public static final @NonNull ServerInfo getMumbai() { return mumbai; }

	public static final @NonNull ServerInfo getOhio() { return ohio; }

	public static final @NonNull ServerInfo getOregon() { return oregon; }

	public static final @NonNull ServerInfo getParis() { return paris; }

	public static final @NonNull ServerInfo getSeoul() { return seoul; }

	public static final @NonNull ServerInfo getSingapore() { return singapore; }

	public static final @NonNull ServerInfo getSydney() { return sydney; }

	public static final @NonNull ServerInfo getTokyo() { return tokyo; }

	public static final @NonNull ServerInfo getVirginia() { return virginia; }
}

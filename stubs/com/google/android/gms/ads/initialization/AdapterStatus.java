// Stand-in for the Google Mobile Ads SDK's adapter status (not served by any registry here).
package com.google.android.gms.ads.initialization;

public final class AdapterStatus {

	private final String description;

	public AdapterStatus(String description) { this.description = description; }

	public String getDescription() { return description; }
}

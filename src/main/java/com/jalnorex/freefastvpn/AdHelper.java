/*
 * Holds one ad request, built once in the static initializer and handed to every ad load, and
 * turns numeric ad load error codes into text that MainActivity.logAdError records along with the
 * ad type.
 */
package com.jalnorex.freefastvpn;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;

import kotlin.collections.CollectionsKt;

public final class AdHelper {

	private static final @NonNull AdRequest adRequest;

	static {
		// The resulting list is not used.
		CollectionsKt.listOf(new String[] {
			"F6B3D7398C7946BED1EDBA9D7C793386",
			"F64DC9A69AF68E5D84F2AC196FE49482",
			"8BFE32638FB78F7FDFD346927F958CCC",
			"1B8F20810E77489113A176F430C4FC80",
			"BAD9EC637A2377AB7E44A2F1AB0005DE",
			"E7CD4CBCBDF1F3A47D48EE45871D3038"
		});

		adRequest = new AdRequest.Builder().build();
	}

	public static final @NonNull AdRequest getAdRequest() { return adRequest; }

	/**
	 * Codes 0 to 3 get their own labels; any other code, negatives included, is reported as an
	 * invalid code.
	 */
	public static final void reportAdError(@NonNull MainActivity activity, @NonNull String adType, int errorCode) {
		String detail;

		switch (errorCode) {
			case 1: detail = "Invalid Request"; break;
			case 0: detail = "Internal Error"; break;
			case 2: detail = "Network Error"; break;
			case 3: detail = "No Fill"; break;
			default: detail = "Invalid Error Code";
		}

		activity.logAdError(adType, detail);
	}
}

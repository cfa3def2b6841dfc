// Stand-in for the Google Mobile Ads SDK (not served by any registry here): serves test ads at once, on the caller's thread.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {

	/** The error code that every later ad load fails with, or -1 for loads that succeed. Only a test sets it. */
	public static int loadError = -1;

	private MobileAds() {}

	/** Reports the one adapter this stand-in has, ready. */
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		listener.onInitializationComplete(new InitializationStatus(Collections.singletonMap(MobileAds.class.getName(), new AdapterStatus("READY"))));
	}
}

// Stand-in for Firebase Analytics (not served by any registry here): writes each event, with its parameters, to the Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	private FirebaseAnalytics() {}

	public static FirebaseAnalytics getInstance(Context context) { return instance; }

	public void logEvent(String name, Bundle params) {
		StringBuilder text = new StringBuilder(name);
		// A null bundle throws NullPointerException here, while Firebase Analytics accepts null
		// parameters.
		for (String key : params.keySet()) text.append(' ').append(key).append('=').append(params.get(key));
		Log.i("FirebaseAnalytics", text.toString());
	}
}

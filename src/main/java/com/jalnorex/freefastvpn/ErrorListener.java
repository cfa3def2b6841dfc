/*
 * Callback through which the tunnel copy loops report an unexpected failure.
 */
package com.jalnorex.freefastvpn;

import androidx.annotation.NonNull;

public interface ErrorListener {

	void onError(@NonNull Exception exception);
}

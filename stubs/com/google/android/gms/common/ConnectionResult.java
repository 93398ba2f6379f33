// A stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), because Google
// Play services is not served by Maven Central. Only the members the app calls. The GoogleApiClient
// stand-in always connects, so no failure result is ever made.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		return false;
	}

	public PendingIntent getResolution() {
		return null;
	}
}

// A stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services), because
// Google Play services is not served by Maven Central. Only the members the app calls; it reports the
// services as available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}

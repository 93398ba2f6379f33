// A stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services sign-in), because
// Google Play services is not served by Maven Central. Only the members the app calls. The token comes
// from the system property flightchat.google.token, so a run can log in as a given user.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		return System.getProperty("flightchat.google.token", "google-token");
	}

	/**
	 * Does nothing here. The library removes the token from its cache.
	 */
	public static void clearToken(Context context, String token)
			throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
	}
}

// A stand-in for com.google.android.gms.plus.Plus (Google Play services sign-in), because Google Play
// services is not served by Maven Central. Only the members the app calls. The account name comes
// from the system property flightchat.google.account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {

	public static final Object API = new Object();

	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

	public static final String SCOPE_PLUS_PROFILE = "https://www.googleapis.com/auth/plus.me";

	public static final Account AccountApi = new Account();

	public static class Account {

		public String getAccountName(GoogleApiClient client) {
			return System.getProperty("flightchat.google.account", "user@example.com");
		}
	}
}

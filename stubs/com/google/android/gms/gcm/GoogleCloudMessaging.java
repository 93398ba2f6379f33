// A stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services push), because
// Google Play services is not served by Maven Central. Only the members the app calls. Nothing is
// sent; register() hands back a fixed registration id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

	private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(Context context) {
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		return "gcm-registration-id";
	}
}

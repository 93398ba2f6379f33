// A stand-in for com.google.android.gms.ads.AdListener (Google Play services ads), because Google Play
// services is not served by Maven Central. Only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdOpened() {
	}
}

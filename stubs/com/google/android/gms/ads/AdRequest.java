// A stand-in for com.google.android.gms.ads.AdRequest (Google Play services ads), because Google Play
// services is not served by Maven Central. Only the members the app calls.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}

// A stand-in for com.google.android.gms.ads.InterstitialAd (Google Play services ads), because Google
// Play services is not served by Maven Central. Only the members the app calls. A loaded ad "shows"
// once: show() tells the listener onAdOpened and then onAdClosed, both posted on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		// Loads at once and makes no network request, unlike the SDK.
		loaded = true;
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		final AdListener shown = listener;
		if (shown == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				shown.onAdOpened();
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				shown.onAdClosed();
			}
		});
	}
}

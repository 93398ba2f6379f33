/*
 * Holds one interstitial ad shared app-wide. setup must run first: it creates the ad for the
 * activity and starts a load. showAds then attaches the listener and shows the ad, and
 * requestNewInterstitial loads the next one.
 */
package com.dalvirel.util;

import android.app.Activity;

import com.quamedor.flightchat.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobUtils {
	static AdmobUtils instance = new AdmobUtils();
	InterstitialAd mInterstitialAd;

	private AdmobUtils() {
	}

	public static AdmobUtils getInstance() {
		return instance;
	}

	public void setup(Activity act) {
		
		mInterstitialAd = new InterstitialAd(act);
		mInterstitialAd.setAdUnitId(act.getString(R.string.admob_ad_unit_id));
		requestNewInterstitial();
	}

	public void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Replaces any earlier listener. It relies on setup having created the ad.
	 */
	public void showAds(AdListener listener) {
		mInterstitialAd.setAdListener(listener);
		mInterstitialAd.show();
	}
	public boolean isLoad(){
		return true;
	}

}

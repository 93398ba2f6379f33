package com.dalvirel.ping2buzz;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalvirel.model.User;
import com.google.gson.Gson;
import com.quamedor.flightchat.R;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.herepeer.HerePeer;

/**
 * The program's start (README): launches SplashScreenActivity as the phone's launcher would, with the
 * backend stand-in (started by the application, where the settings point), and lets the app's own
 * code move through its screens, printing which activity and fragments show and saving a PNG of
 * each screen in target/run/. -Dflightchat.run.login=facebook|google signs in on the intro's last page;
 * -Dflightchat.run.here=true then turns airplane mode on and starts the app again, in Here mode, with
 * the stand-in phone on the Wi-Fi (its address: flightchat.here.broadcast) and one group chat in range.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	/**
	 * Walks the app from a cold start and shoots every screen and pager page it reaches. The
	 * numbered names keep the PNGs in the order they were shown.
	 */
	@Test
	public void run() {
		Activity screen = AppDriver.launch();
		show(screen, "1-splash");
		AppDriver.idle(2500);
		// Shot 1 is the splash, so the screens that follow are numbered from 2.
		int n = 2;
		// A null from follow ends the walk, as does a screen with neither pager, a missing login
		// property or a missing sign-in button.
		while ((screen = AppDriver.follow(5000)) != null) {
			AppDriver.idle(1000);
			show(screen, n++ + "-" + screen.getClass().getSimpleName());
			ViewPager pager = (ViewPager) screen.findViewById(R.id.pagerIntro);
			if (pager == null)
				pager = (ViewPager) screen.findViewById(R.id.pagerMain);
			if (pager == null)
				break;
			// Pages are set without smooth scrolling, so each one is in place before its shot.
			for (int page = 0; page < pager.getAdapter().getCount(); page++) {
				pager.setCurrentItem(page, false);
				AppDriver.idle(500);
				show(screen, n++ + "-" + screen.getClass().getSimpleName() + "-page" + page);
			}
			// The empty default means no sign-in. Any value other than "google" picks the Facebook
			// button.
			String login = System.getProperty("flightchat.run.login", "");
			View button = screen.findViewById(login.equals("google") ? R.id.btnGoogleLogin : R.id.btnLoginFb);
			if (login.isEmpty() || button == null)
				break;
			System.out.println("[run] tap " + login + " sign-in");
			button.performClick();
		}
		// Boolean.getBoolean is true only for the property text "true", in any case.
		if (Boolean.getBoolean("flightchat.run.here"))
			runHere();
	}

	/** A returning user on a plane: no network, Wi-Fi on, another phone and a group chat near. */
	private void runHere() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowChoreographer.setPaused(true); // animation frames follow the clock, as on a phone
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app reads as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Wi-Fi is reported as available but disconnected, as on a plane with the radio on and no
		// access point joined.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		ScanResult group = new ScanResult();
		group.SSID = "F2CGsky";
		// A single scan result stands for the group chat in range.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(group));
		HerePeer peer = new HerePeer(context, System.getProperty("flightchat.here.broadcast"),
				System.getProperty("flightchat.here.bind"), new Gson().fromJson("{\"id\":\"peer\",\"first_name\":\"Bea\"}", User.class));
		peer.start();
		System.out.println("[run] airplane mode on; start again");
		Activity screen = AppDriver.launch();
		show(screen, "here-1-splash");
		// There is no null check here, so the splash must lead to a screen that has pagerMain.
		screen = AppDriver.follow(5000);
		AppDriver.idle(8000);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pagerMain);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			AppDriver.idle(500);
			// Names start at here-2 because the splash is here-1.
			show(screen, "here-" + (page + 2) + "-page" + page);
		}
		// The peer runs only while the Here-mode pages are shot.
		peer.stop();
	}

	static void show(Activity activity, String name) {
		System.out.println("[run] " + AppDriver.describe(activity) + " -> " + AppDriver.screenshot(activity, name));
	}
}

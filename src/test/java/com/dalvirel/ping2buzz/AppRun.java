package com.dalvirel.ping2buzz;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quamedor.flightchat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): launches SplashScreenActivity as the phone's launcher would, with the
 * backend stand-in (started by the application, where the settings point), and lets the app's own
 * code move through its screens, printing which activity and fragments show and saving a PNG of
 * each screen in target/run/. -Dflightchat.run.login=facebook|google signs in on the intro's last page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void run() {
		Activity screen = AppDriver.launch();
		show(screen, "1-splash");
		AppDriver.idle(2500);
		int n = 2;
		while ((screen = AppDriver.follow(5000)) != null) {
			AppDriver.idle(1000);
			show(screen, n++ + "-" + screen.getClass().getSimpleName());
			ViewPager pager = (ViewPager) screen.findViewById(R.id.pagerIntro);
			if (pager == null)
				pager = (ViewPager) screen.findViewById(R.id.pagerMain);
			if (pager == null)
				break;
			for (int page = 0; page < pager.getAdapter().getCount(); page++) {
				pager.setCurrentItem(page, false);
				AppDriver.idle(500);
				show(screen, n++ + "-" + screen.getClass().getSimpleName() + "-page" + page);
			}
			String login = System.getProperty("flightchat.run.login", "");
			View button = screen.findViewById(login.equals("google") ? R.id.btnGoogleLogin : R.id.btnLoginFb);
			if (login.isEmpty() || button == null)
				break;
			System.out.println("[run] tap " + login + " sign-in");
			button.performClick();
		}
	}

	static void show(Activity activity, String name) {
		System.out.println("[run] " + AppDriver.describe(activity) + " -> " + AppDriver.screenshot(activity, name));
	}
}

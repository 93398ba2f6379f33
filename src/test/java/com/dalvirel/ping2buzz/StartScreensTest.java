/*
 * Starts the app through AppDriver under Robolectric and checks what the first screens hold. On a
 * first start that is the intro; on a start without network after an earlier sign-in, it is the
 * main screen in Here mode with its fragments.
 */
package com.dalvirel.ping2buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;

import com.dalvirel.service.P2BService;
import com.quamedor.flightchat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program's start: the first run's intro with its login page, and a later start with no network. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	@Test
	public void firstStartShowsIntroWithItsLoginPage() {
		Activity intro = AppDriver.toLogin();
		assertTrue(intro instanceof IntroActivity);
		// The intro has four pages, and both sign-in buttons are visible.
		assertEquals(4, ((ViewPager) intro.findViewById(R.id.pagerIntro)).getAdapter().getCount());
		assertTrue(intro.findViewById(R.id.btnLoginFb).isShown());
		assertTrue(intro.findViewById(R.id.btnGoogleLogin).isShown());
	}

	@Test
	public void laterStartWithoutNetworkOpensMainInHereMode() {
		AppDriver.toLogin().findViewById(R.id.btnLoginFb).performClick();
		assertTrue(AppDriver.follow(10000) instanceof MainActivity); // the past login, which leaves is_logged_in

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the second start skips the intro and goes straight to
		// MainActivity, not in nearby mode.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity main = AppDriver.toLogin();
		AppDriver.idle(500);

		assertTrue(main instanceof MainActivity);
		assertFalse(P2BService.getInstance().isNearbyMode());
		// The main pager has three pages, and every listed fragment must be among those shown; on
		// failure the message is the whole description.
		assertEquals(3, ((ViewPager) main.findViewById(R.id.pagerMain)).getAdapter().getCount());
		String shown = AppDriver.describe(main);
		for (String page : new String[] { "ProfileFragment", "MainListUsersFragment", "MainFragment", "HereModeFragment", "HereUsersFragment" })
			assertTrue(shown, shown.contains(page));
		assertNotNull(main.findViewById(R.id.layoutPopup));
	}
}

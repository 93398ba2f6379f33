package com.dalvirel.ping2buzz;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.dalvirel.service.HereChatService;
import com.dalvirel.social.GoogleHelper;
import com.parse.ParseInstallation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.robolectric.TestLifecycleApplication;

import standin.backend.BackendServer;

/**
 * The app's own MainApplication on the Robolectric host (robolectric.properties names it), with
 * what a phone gives and the JVM doesn't: a signed package (FacebookHelper logs its key hash), a
 * fresh Parse per test (Robolectric makes a new Application per test in one JVM, Parse keeps static
 * state), HttpURLConnection's PATCH (Android's has it; Volley sends the profile PATCH through it),
 * and the backend stand-in listening where the settings point (surefire's system properties).
 */
public class TestMainApplication extends MainApplication implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		// Set before super.onCreate() so the app's startup already finds a signed package.
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
				new Signature[] { new Signature("0102030405060708") };
		try {
			// Robolectric builds a new Application per test in one JVM; clearing Parse's static
			// plugins lets super.onCreate() initialize Parse again instead of meeting the previous
			// test's state.
			Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
			reset.setAccessible(true);
			reset.invoke(null);
			// HttpURLConnection checks a request method against this static array. PATCH
			// overwrites the last entry in place, keeping the array's length. The contains check
			// leaves the array alone for every later test in the JVM.
			Field methods = HttpURLConnection.class.getDeclaredField("methods");
			methods.setAccessible(true);
			String[] names = (String[]) methods.get(null);
			if (!java.util.Arrays.asList(names).contains("PATCH"))
				names[names.length - 1] = "PATCH"; // in place of TRACE, which the app never sends
			// Runs before super.onCreate() so the app's first requests find the backend listening.
			startBackend();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
		// A phone's push registration gives Parse's installation its device token; none runs on this host.
		try {
			Method setDeviceToken = ParseInstallation.class.getDeclaredMethod("setDeviceToken", String.class);
			setDeviceToken.setAccessible(true);
			setDeviceToken.invoke(ParseInstallation.getCurrentInstallation(), "host-device-token");
			// A new process per test, as on a phone: no sign-in left open by an earlier test's app.
			com.facebook.Session.setActiveSession(null);
			// GoogleHelper's instance outlives each Application, so its token is cleared here for
			// every test.
			Field googleToken = GoogleHelper.class.getDeclaredField("accessToken");
			googleToken.setAccessible(true);
			googleToken.set(GoogleHelper.getInstance(), null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	/** The process ends after each test, as a phone's would: Here mode's sockets close with it. */
	@Override
	public void afterTest(Method method) {
		try {
			// The field is cleared before the stops, so the next test's getInstance() starts fresh
			// even if a stop throws.
			Field instance = HereChatService.class.getDeclaredField("instance");
			instance.setAccessible(true);
			HereChatService here = (HereChatService) instance.get(null);
			instance.set(null, null);
			if (here == null)
				return;
			here.stopSendingMyInfo();
			// Either socket is null when that part of Here mode never started.
			for (String socket : new String[] { "sendMessage", "revealSocket" }) {
				Field field = HereChatService.class.getDeclaredField(socket);
				field.setAccessible(true);
				Object running = field.get(here);
				if (running != null)
					running.getClass().getMethod("stop").invoke(running);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the backend stand-in once per JVM, on the ports that the settings name. */
	static void startBackend() throws Exception {
		// A missing property makes URI.create throw, which onCreate wraps. Only a loopback API
		// host gets a local server; any other host is used as configured.
		URI api = URI.create(System.getProperty("flightchat.api_host"));
		if (!"127.0.0.1".equals(api.getHost()))
			return;
		// A connection within 500 ms means an earlier test in this JVM already started the server;
		// a refused one means it starts now.
		try (Socket probe = new Socket()) {
			probe.connect(new InetSocketAddress("127.0.0.1", api.getPort()), 500);
			return; // already listening
		} catch (java.io.IOException notYet) {
		}
		BackendServer.start(api.getPort(), URI.create(System.getProperty("flightchat.ws_url")).getPort());
	}
}

package com.dalvirel.ping2buzz;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalvirel.service.WebService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quamedor.flightchat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Drives the app on the Robolectric host as a phone would: starts activities from the intents the
 * app itself fires, lets time pass on the main looper while the app's own threads run, and shows
 * what is on screen (class names and a PNG).
 */
public class AppDriver {

	/** Starts an activity as the system would for this intent, up to resumed and visible. */
	public static Activity start(Intent intent) {
		try {
			// Only explicit intents work here, because the component's class name picks the
			// activity to build.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			// setup() ends at resumed; visible() also attaches the window, so views get laid out
			// and can be drawn.
			controller.visible();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The system's hand on an activity's lifecycle (pause, stop, destroy) as the phone calls it. */
	public static android.app.Instrumentation instrumentation() {
		return ((android.app.ActivityThread) org.robolectric.RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	/** The launcher's tap on the app icon. */
	public static Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.quamedor.flightchat", SplashScreenActivity.class.getName());
		return start(intent);
	}

	/** Lets ms of app time pass, in small steps, while the app's threads (network, sockets) work. */
	public static void idle(long ms) {
		// Looper time moves in 50 ms steps with 5 ms of real sleep between them, so network and
		// socket threads can post results before later timers fire. For example, idle(2500) makes
		// 50 steps and about 250 ms of real waiting.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(5);
		}
		// Runs whatever became due during the last step.
		shadowOf(getMainLooper()).idle();
	}

	/** Waits (bounded) until the condition holds, letting app time pass; returns whether it held. */
	public static boolean waitFor(BooleanSupplier condition, long ms) {
		// The deadline is wall-clock time, while each pass also moves looper time 100 ms. Looper
		// time therefore runs well ahead of real time.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean())
				return true;
			sleep(20);
		}
		// One last check after the deadline, so a result posted during the final sleep still
		// counts.
		return condition.getAsBoolean();
	}

	/** Waits for the app to start its next activity, and starts it; null if none within ms. */
	public static Activity follow(long ms) {
		ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
		// A one-slot array lets the lambda keep the intent it took. getNextStartedActivity removes
		// it from the queue, so it cannot be asked for twice.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = app.getNextStartedActivity()) != null, ms);
		return next[0] == null ? null : start(next[0]);
	}

	/** Launches the app and follows the splash to the next screen, turned to its login page if it is the intro. */
	public static Activity toLogin() {
		launch();
		idle(2500);
		Activity next = follow(5000);
		return next instanceof IntroActivity ? loginPage(next) : next;
	}

	/** Turns the intro (or the login screen, which is one) to its login page, the last. */
	public static Activity loginPage(Activity intro) {
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pagerIntro);
		// Passing false jumps straight to the last page with no scroll animation left running.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		idle(300);
		return intro;
	}

	/** From the launcher's tap to MainActivity: a first start signs in with the button on the intro's login page, a later one by itself. */
	public static MainActivity signIn(int button) {
		Activity next = toLogin();
		if (next instanceof IntroActivity) {
			next.findViewById(button).performClick();
			next = follow(10000);
		}
		// If nothing started within 10 s, this is null.
		return (MainActivity) next;
	}

	/** The backend stand-in's REST API, as another phone would use it. */
	public static JsonObject api(String method, String path, String token, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(WebService.API_HOST + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		if (token != null)
			c.setRequestProperty("Authorization", "Token " + token);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The response body must be a JSON object. An error status makes getInputStream throw
		// instead of returning.
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Runs the services the app has started since the last call, as the system would (an IntentService works on its own thread). */
	public static void services() {
		ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
		// Polls until the queue is empty, so services started by the ones run here are run too.
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			try {
				// Runs on the test thread with flags 0 and start id 1.
				Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent)
						.create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The activity and the fragments on it, as shown. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
		if (activity instanceof FragmentActivity && ((FragmentActivity) activity).getSupportFragmentManager().getFragments() != null) {
			for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
				if (f != null && f.isAdded())
					sb.append(" | ").append(f.getClass().getSimpleName()).append(f.isVisible() ? "" : " (hidden)");
		}
		return sb.toString();
	}

	/** Draws the activity's window into target/run/NAME.png (real pixels with @GraphicsMode NATIVE). */
	public static File screenshot(Activity activity, String name) {
		View root = activity.getWindow().getDecorView();
		// Before layout the decor view has no size, so 480x800 is used instead.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The system property flightchat.run.dir overrides the target/run folder.
		File file = new File(System.getProperty("flightchat.run.dir", "target/run"), name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller; the waiting loops still go on.
			Thread.currentThread().interrupt();
		}
	}
}

package com.dalvirel.ping2buzz;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalvirel.service.P2BService;
import com.dalvirel.service.WebService;
import com.dalvirel.util.ImageUtils;
import com.parse.Parse;
import com.parse.ParsePush;

/**
 * The application object: runs the one-time set-up of the services and libraries, and tells
 * whether any of the app's screens is in front.
 */
public class MainApplication extends Application {
	/**
	 * Set in onCreate, so it is null for anything that runs before the application object is
	 * created.
	 */
	private static MainApplication instance;
	// Activities between onStart and onStop; when one screen opens another, the new one starts
	// before the old one stops, so the count is 0 only when no screen is visible.
	private int startedActivities = 0;

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		P2BService.getInstance().init(this);
		WebService.init(this);
		ImageUtils.init(this);
		// Reads com.parse.APPLICATION_ID and com.parse.CLIENT_KEY from the manifest.
		Parse.initialize(this);

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				// Lifecycle callbacks come on the main thread, so the count is kept without a
				// lock.
				startedActivities++;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivities--;
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * Shows the count on the launcher icon through the badge broadcast that launchers with
	 * badges listen to; other launchers ignore it.
	 */
	public void setBadge(Context context, int count) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		// Launchers that read this broadcast match the icon by package and class name, so this
		// must name the activity the icon opens.
		intent.putExtra("badge_count_class_name", SplashScreenActivity.class.getName());
		context.sendBroadcast(intent);
	}

	/**
	 * Also true before any screen has started.
	 */
	public boolean isApplicationBroughtToBackground() {
		return startedActivities == 0;
	}

	public void unSubcribeChanel(Context context, String channel) {
		// Returns at once; the unsubscribe finishes later in the background.
		ParsePush.unsubscribeInBackground(channel);
	}
}

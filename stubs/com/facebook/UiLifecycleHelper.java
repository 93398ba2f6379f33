// A stand-in for com.facebook.UiLifecycleHelper (Facebook SDK 3.x), because the Facebook SDK is not
// served by Maven Central. Only the members the app calls; the Session stand-in keeps nothing across
// activities, so there is nothing to do here.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}

// A stand-in for com.facebook.Session (Facebook SDK 3.x), because the Facebook SDK is not served by
// Maven Central. Only the members the app calls. The Facebook sign-in service cannot be reached here:
// opening a session ends OPENED at once, with the access token from the system property
// flightchat.facebook.token, and the status callback is told on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<String> permissions = new ArrayList<String>();

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Nothing is saved across activities, so there is never a session to restore. */
	public static Session restoreSession(Context context, Object tokenCachingStrategy,
			StatusCallback callback, Bundle bundle) {
		return null;
	}

	/**
	 * Unlike the SDK, this opens even when allowLoginUI is false and no token is cached.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			List<String> permissions, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.permissions.addAll(permissions);
		session.open(callback);
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	private void open(final StatusCallback callback) {
		state = SessionState.OPENED;
		accessToken = System.getProperty("flightchat.facebook.token", "facebook-token");
		if (callback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.call(Session.this, state, null);
			}
		});
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isPermissionGranted(String permission) {
		return permissions.contains(permission);
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/**
	 * Grants at once, without the dialog the SDK shows the user.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
	}

	public static class OpenRequest {

		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}
	}

	public static class NewPermissionsRequest {

		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}
}

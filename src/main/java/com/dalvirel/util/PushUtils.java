/*
 * Registers the device for Google Cloud Messaging and caches the registration ID. onCreate keeps
 * the application context and listener, checks Play Services, then reads the cached ID. Only when
 * none is usable does registerInBackground ask GCM for a new one on a worker thread, report it to
 * the listener and store it with the current version code. The ID is cached in preferences named
 * after the passed activity's class, so onCreate and the store step must see the same activity
 * class to share it. removeToken sends the held regid, whereas sendRegistrationIdToBackend sends
 * whatever token it is given.
 */
package com.dalvirel.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.VolleyError;
import com.dalvirel.model.AppSession;
import com.dalvirel.service.WebService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class PushUtils {
	static PushUtils instance = new PushUtils();
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String EXTRA_MESSAGE = "message";
	private static final String TAG = "Push Notification Utils";
	AtomicInteger msgId = new AtomicInteger();
	Context context;
	String regid;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	GoogleCloudMessaging gcm;
	SharedPreferences prefs;

	protected PushUtils() {
	}

	public static PushUtils getInstance() {
		return instance;
	}

	public String getRegid() {
		return regid;
	}

	public void setRegid(String regid) {
		this.regid = regid;
	}

	/**
	 * The listener fires only after a fresh registration, not when a cached ID is found. context
	 * must be set before getRegistrationId, which reads it for the version check.
	 */
	public void onCreate(Activity activity, OnPushNotificationFinished _onInitListener) {
		onInitListener = _onInitListener;
		context = activity.getApplicationContext();
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices(activity)) {
			gcm = GoogleCloudMessaging.getInstance(activity
					.getApplicationContext());
			regid = getRegistrationId(activity);
			if (regid != null && regid.length() > 0) {
				Log.d("regid", regid);
			}

			// getRegistrationId returns "" rather than null, so isEmpty cannot throw here.
			if (regid.isEmpty()) {
				registerInBackground(activity);
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}

	}

	private String getRegistrationId(Activity activity) {
		final SharedPreferences prefs = getGCMPreferences(activity);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		// The MIN_VALUE default means an ID stored without a version never matches the current
		// versionCode, which forces a new registration.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * The preference file is named by the activity's simple class name, so different activity
	 * classes see separate stores.
	 */
	private SharedPreferences getGCMPreferences(Activity context) {
		return context.getSharedPreferences(context.getClass().getSimpleName(),
				Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A lookup failure for the app's own package becomes an unchecked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		// Returns false for both recoverable and unrecoverable errors, but logs only the
		// unrecoverable case.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	private void registerInBackground(final Activity activity) {

		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// register is a blocking network call, hence the worker thread; regid is
					// written from that thread.
					regid = gcm.register(SENDER_ID);

					msg = "Device registered, registration ID=" + regid;
					if (regid != null && regid.length() > 0) {
						Log.d("regid", msg);
					}
					// The listener runs on the worker thread and before the ID is stored, so it
					// must not touch views directly.
					if (onInitListener != null)
						onInitListener.onInitFinished(regid);
					storeRegistrationId(activity, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
		}.execute(null, null, null);

	}

	/**
	 * Stores the ID together with the current versionCode so that getRegistrationId can reject it
	 * after an app update.
	 */
	private void storeRegistrationId(Activity activity, String regId) {
		final SharedPreferences prefs = getGCMPreferences(activity);
		int appVersion = getAppVersion(activity);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	/**
	 * The result is only logged.
	 */
	public void sendRegistrationIdToBackend(String token) {
		
		WebService.sendToken(AppSession.getInstance().getUser(), token, new WebService.CallBack() {

			@Override
			public void onResponse(boolean isSuccess, JSONObject response,
					VolleyError error) {
				if (isSuccess) {
					MyLog.d("sendRegistrationIdToBackend", response.toString());
				} else {
					MyLog.d("sendRegistrationIdToBackend", "Error");
				}
			}
		});
	}
	
	public void removeToken() {
		
		// Uses the held regid, so it needs onCreate or a registration to have set it first; the
		// response is ignored.
		WebService.removeToken(AppSession.getInstance().getUser(), regid, new WebService.CallBack() {
			
			  
			@Override
			public void onResponse(boolean isSuccess, JSONObject response,
					VolleyError error) {
			}	
		});
	}

	OnPushNotificationFinished onInitListener;

	public interface OnPushNotificationFinished {
		void onInitFinished(String regId);
	}

}

/*
 * Wraps the Facebook SDK's process-wide active Session in one shared instance so an Activity can
 * log in, ask for publish permissions and run Graph requests. The host Activity must call onCreate
 * before openSession, the lifecycle forwarders or any request, because onCreate builds uiHelper
 * and makes sure an active session exists. Session state changes come back through call, which
 * passes them to whichever callback was set last. loginFacebookSuccessful reuses that path for a
 * session that is already open. The login and permission dialogs only finish once onActivityResult
 * is forwarded here.
 */
package com.dalvirel.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FacebookHelper implements Session.StatusCallback {

	/**
	 * Created eagerly; the private constructor leaves getInstance as the only public way to reach
	 * it.
	 */
	static FacebookHelper instance = new FacebookHelper();

	private UiLifecycleHelper uiHelper;
	Activity activity;

	/**
	 * Receives every state change relayed by call and loginFacebookSuccessful; while null, those
	 * changes are dropped.
	 */
	Session.StatusCallback statusCallBack;

	private FacebookHelper() {
	}

	public void setStatusCallBack(Session.StatusCallback _statusCallBack) {
		statusCallBack = _statusCallBack;
	}

	public static FacebookHelper getInstance() {
		return instance;
	}

	/**
	 * Logs the Base64 SHA digest of each signing certificate under the tag "KeyHash:"; both lookup
	 * exceptions are swallowed, so setup never throws them.
	 */
	public void setup(Activity _activity) {
		activity = _activity;
		try {
			PackageInfo info = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}

	public void onCreate(Activity _activity, Bundle savedInstanceState) {
		activity = _activity;
		// The helper gets a null callback, so only sessions opened with this class as callback
		// report to statusCallBack.
		uiHelper = new UiLifecycleHelper(activity, null);
		uiHelper.onCreate(savedInstanceState);
		Session session = Session.getActiveSession();
		Log.i("GCM", "SEssion " + session);
		// On a fresh launch with no saved bundle, a new Session becomes active; after recreation
		// with a bundle, the saved session is restored with this as callback.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session(activity);
			}
			Session.setActiveSession(session);
		}
	}

	public void openSession(List<String> permissionsArray) {
		Session session = Session.getActiveSession();

		// Not opened and no cached token: show the login UI with the given permissions. Cached
		// token: open it without UI and without the list. Already open: report success at once.
		if (!session.getState().isOpened() && (session.getState() != SessionState.CREATED_TOKEN_LOADED)) {
			Session.openActiveSession(activity, true, permissionsArray, this);
		} else {
			if (session.isOpened()) {
				loginFacebookSuccessful();
			} else {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}

		}
	}

	/**
	 * Replaces the callback, then always opens with the login UI allowed, whatever the current
	 * state.
	 */
	public void openSession(List<String> permissionsArray, Session.StatusCallback _statusCallBack) {
		statusCallBack = _statusCallBack;
		Session.openActiveSession(activity, true, permissionsArray, this);
	}

	public void openSession() {
		Session session = Session.getActiveSession();

		// Acts only on an open session or a cached token, so this variant never shows the login
		// UI.
		if (session.getState().isOpened() || (session.getState() == SessionState.CREATED_TOKEN_LOADED)) {
			if (session.isOpened()) {
				loginFacebookSuccessful();
			} else {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}

		}
	}

	public void loginFacebookSuccessful() {

		if (statusCallBack != null) {
			// Passes a null exception, so a listener sees this the same as a real open-state
			// callback.
			statusCallBack.call(Session.getActiveSession(), Session.getActiveSession().getState(), null);
		}
	}

	public void onResume() {
		uiHelper.onResume();
	}

	public void onSaveInstanceState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
	}

	public void onPause() {
		uiHelper.onPause();
	}

	public void onDestroy() {
		uiHelper.onDestroy();
	}

	public void onStart(Activity _activity) {
		activity = _activity;
	}

	public void requestPermission(String action) {
		List<String> per = new ArrayList<String>();
		per.add(action);
		// The permission dialog's outcome arrives through onActivityResult and then call.
		Session.getActiveSession().requestNewPublishPermissions(
				new Session.NewPermissionsRequest(activity, per));
	}

	public void requestPermission(List<String> per) {

		Session.getActiveSession().requestNewPublishPermissions(
				new Session.NewPermissionsRequest(activity, per));
	}

	public boolean checkPermission(String action) {

		boolean haveAction = false;
		// Exact string match; an empty permission list returns false.
		List<String> permission = Session.getActiveSession().getPermissions();

		for (String per : permission) {

			if (per.equals(action)) {

				haveAction = true;
				break;

			}
		}

		return haveAction;
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			// The activity parameter shadows the field and is the one passed on.
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (statusCallBack != null) {
			statusCallBack.call(session, state, exception);
		}

	}

	public void requestUserInfo(Request.GraphUserCallback callBack) {
		Request request = Request.newMeRequest(Session.getActiveSession(), callBack);
		request.executeAsync();
	}

	public void logout() {
		Session session = Session.getActiveSession();

		if (!session.isClosed()) {
			// Clearing the token means the next openSession(list) takes the login-UI branch, not
			// the cached-token one.
			session.closeAndClearTokenInformation();
		}

	}

	public void requestListAlbums(Request.Callback callback) {

		Bundle params = new Bundle();
		params.putString("fields", "id,name,cover_photo,count");

		// Make the request
		Request request = new Request(Session.getActiveSession(),
				"/me/albums", params, HttpMethod.GET, callback
				);
		request.executeAsync();

	}

	public void requestListPhotos(String albumId, Request.Callback callback) {

		Bundle params = new Bundle();
		params.putString("fields", "id,source");
		// At most 100 photos come back in this response.
		params.putString("limit", "100");

		// Make the request
		Request request = new Request(Session.getActiveSession(),
				"/" + albumId + "/photos", params, HttpMethod.GET, callback
				);
		request.executeAsync();
		
	}
	
	public String buildImageUrl(String imageId){
		// The active session's access token rides in the query string, e.g. imageId 123 gives
		// .../123/picture?access_token=<token>.
		String url = "https://graph.facebook.com/v2.1/"+imageId+"/picture"+"?access_token="+Session.getActiveSession().getAccessToken();
		return url;
	}

}

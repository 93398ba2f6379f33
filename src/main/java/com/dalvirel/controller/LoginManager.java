package com.dalvirel.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.User;
import com.dalvirel.service.BackendService;
import com.dalvirel.service.WebService;
import com.dalvirel.social.FacebookHelper;
import com.dalvirel.social.GoogleHelper;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.PushUtils;
import com.dalvirel.util.Utils;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.Gson;
import com.parse.ParseInstallation;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Process-wide singleton holding the current activity and the callback of the latest login
 * request. Each login call overwrites the callback, so only the most recent caller hears the
 * result.
 */
public class LoginManager {
	static LoginManager manager = new LoginManager();

	protected LoginManager() {
	}

	public static LoginManager getManager() {
		return manager;
	}

	public interface LoginCallBack {
		void onLoginFinished(boolean succeed);
	}

	Activity activity;
	LoginCallBack callback;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * Must run before any login call. It stores the activity later used for preferences, services
	 * and Google sign-in, and registers the Facebook status callback before the Facebook session
	 * is created.
	 */
	public void onCreate(Activity _activity, Bundle savedInstanceState) {
		this.activity = _activity;
		FacebookHelper.getInstance().setup(_activity);
		FacebookHelper.getInstance().setStatusCallBack(statusCallback);
		FacebookHelper.getInstance().onCreate(_activity, savedInstanceState);

		GoogleHelper.getInstance().onCreate(activity);

	}

	public void onStart() {
		GoogleHelper.getInstance().onStart();
	}

	public void onStop() {
		GoogleHelper.getInstance().onStop();
	}

	public void onResume() {
		FacebookHelper.getInstance().onResume();
	}

	/**
	 * Both helpers receive every activity result, whichever sign-in flow started it.
	 */
	public void onActivityResult(Activity _activity, int requestCode,
			int resultCode, Intent data) {
		FacebookHelper.getInstance().onActivityResult(_activity, requestCode,
				resultCode, data);

		GoogleHelper.getInstance().onActivityResult(_activity, requestCode,
				resultCode, data);
	}

	public void onPause() {
		FacebookHelper.getInstance().onPause();
	}

	public void onDestroy() {
		FacebookHelper.getInstance().onDestroy();
	}

	public void onSaveInstanceState(Bundle outState) {
		FacebookHelper.getInstance().onSaveInstanceState(outState);
	}

	/**
	 * The outcome is not returned here; it arrives through SessionStatusCallback when the session
	 * state changes.
	 */
	public void loginFacebook(final LoginCallBack _callBack) {
		this.callback = _callBack;
		FacebookHelper.getInstance().openSession(
				Arrays.asList("public_profile", "email", "user_friends",
						"user_about_me", "user_birthday"));
	}

	/**
	 * Every state change where the session is not open reports failure, so a closed or failed
	 * session ends the login with false.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, SessionState state,
				Exception exception) {
			MyLog.e("permission", session.isOpened() + "");
			MyLog.e("permission",
					session.isPermissionGranted("public_profile") + "");
			MyLog.e("permission", session.isPermissionGranted("email") + "");
			if (session.isOpened()) {
				onSocialSigninSuccess(AppSession.SOCIAL.FACEBOOK, session.getAccessToken());
			} else {
				if (callback != null) {
					callback.onLoginFinished(false);
				}
			}
		}
	}

	WebService.CustomJsonRequest request;

	/**
	 * A null or empty token returns without calling the callback, so the caller gets no result in
	 * that case.
	 */
	private void onSocialSigninSuccess(AppSession.SOCIAL type, String token) {
		if (token == null || token.length() == 0) {
			return;
		}
		final Utils util = Utils.getInstance();
		AppSession.getInstance().setSocial(type);
		AppSession.getInstance().setSocialToken(token);
		// The request key follows the stored social type: "gp_token" for Google, "fb_token" for
		// anything else.
		String typeToken = "fb_token";
		if (AppSession.getInstance().getSocial() == AppSession.SOCIAL.GOOGLE) {
			typeToken = "gp_token";
		}

		MyLog.d(typeToken, token);
		// The response handler reads the cookie from this field, so it must hold the request
		// issued here.
		request = WebService.login(typeToken, token, new WebService.CallBack() {

			@Override
			public void onResponse(boolean succeed, JSONObject data,
					VolleyError error) {
				if (succeed) {
					MyLog.d("Login Response", "Login Response:"
							+ data.toString());

					String strCookie = request.getCookie();
					String[] strArr = strCookie.split(";");
					for (String str : strArr) {
						if (str.contains("sessionid")) {
							String sessionId = str.split("=")[1].trim();
						}
					}

					// The whole cookie string is stored as the session id.
					String sessionId = request.getCookie();

					MyLog.d("Login Response sessionid", "Login Response:"
							+ sessionId);

					AppSession.getInstance().setSessionId(sessionId);
					util.savePreferenceBoolean("is_logged_in", activity, true);
					try {

						Gson gson = new Gson();
						User mUser = gson.fromJson(data.toString(), User.class);

						// A missing or null target_gender falls back to 2.
						if (data.isNull("target_gender")) {
							mUser.setTargetGender(2);
						}

						// The parsed user is stored only when no user exists yet. Otherwise a
						// pending profile edit is pushed through service type 3 instead.
						if (AppSession.getInstance().getUser() == null) {
							AppSession.getInstance().setUser(mUser);
							AppSession.getInstance().saveSession(activity);
						} else {

							// Detect pending update information
							if (util.getPreferenceBoolean(
									"pending_edit_profile", activity, false)) {
								Intent intent = new Intent(
										activity.getApplicationContext(),
										BackendService.class);
								intent.putExtra("service_type", BackendService.SERVICE_EDIT_PROFILE);
								activity.startService(intent);
							}
						}

						String token = ParseInstallation.getCurrentInstallation().getString("deviceToken");
						MyLog.d("Token Parse:", (token)
								+ "data with Parse");

						PushUtils.getInstance().sendRegistrationIdToBackend(token);

						// True is reported only after the push token is sent. An exception
						// anywhere in this block reports false instead.
						if (callback != null) {
							MyLog.d("Login Manager", "Login Finished");
							callback.onLoginFinished(true);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						if (callback != null) {
							callback.onLoginFinished(false);
						}
					}

				} else {
					if (callback != null) {
						callback.onLoginFinished(false);
					}
				}
			}
		});

	}

	public void loginGoogle(final LoginCallBack _callBack) {
		this.callback = _callBack;
		GoogleHelper.getInstance().openSession(activity,
				new GoogleHelper.ConnectCallBack() {

					@Override
					public void onConnectChanged(GoogleHelper gg,
							String access_token) {
						if (access_token != null && access_token.length() > 0) {
							onSocialSigninSuccess(AppSession.SOCIAL.GOOGLE, access_token);
						} else {
							if (callback != null) {
								callback.onLoginFinished(false);
							}
						}
					}
				});
	}

	/**
	 * Reuses the stored social type. Anything other than GOOGLE, including no type at all, goes to
	 * Facebook.
	 */
	public void login(final LoginCallBack _callBack) {
		this.callback = _callBack;
		if (AppSession.getInstance().getSocial() == AppSession.SOCIAL.GOOGLE) {
			loginGoogle(callback);
		} else {
			loginFacebook(callback);
		}
	}
}

package com.dalvirel.social;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;

import com.dalvirel.util.MyLog;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

/**
 * Process-wide singleton that signs in through Google Play services and then fetches an OAuth
 * token, delivering it to the ConnectCallBack on the main thread.
 */
public class GoogleHelper implements GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks {

	/*
	 * Define a request code to send to Google Play services This code is
	 * returned in Activity.onActivityResult
	 */
	private static final int RC_SIGN_IN = 0;

	/*
	 * A flag indicating that a PendingIntent is in progress and prevents us
	 * from starting further intents.
	 */
	private volatile boolean mIntentInProgress;

	/*
	 * A flag indicating that the user has clicked the sign-in button
	 * indicating that the user is trying to sign in or resolve an issue.
	 */
	private boolean mSignInClicked;

	/* Store the connection result from onConnectionFailed callbacks so that we
	 * can resolve them when the user clicks sign-in.
	 */
	private ConnectionResult mConnectionResult;

	/* Client used to interact with Google APIs */
	private GoogleApiClient mGoogleApiClient;
	static GoogleHelper instance = new GoogleHelper();

	volatile String accessToken = null;
	Activity activity;
	ConnectCallBack _callBack;

	/**
	 * Request code for the consent screen from UserRecoverableAuthException; it must differ from
	 * RC_SIGN_IN so onActivityResult can tell the two flows apart.
	 */
	protected static final int MY_ACTIVITYS_AUTH_REQUEST_CODE = 1010;

	public static GoogleHelper getInstance() {
		return instance;
	}

	protected GoogleHelper() {

	}

	public void onCreate(Activity _activity) {

		activity = _activity;
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(Plus.SCOPE_PLUS_PROFILE).build();
	}

	public void onStart() {
	}

	public void onStop() {

		if (mGoogleApiClient != null) {

			if (mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}
		}
	}

	public interface ConnectCallBack {
		public void onConnectChanged(GoogleHelper helper, String token);
	}

	/**
	 * A token already cached from an earlier sign-in is returned right away; otherwise a client
	 * already connected fetches one, or the connect or resolve flow starts, unless a connection is
	 * already in progress.
	 */
	public void openSession(Activity _activity, ConnectCallBack callBack) {
		activity = _activity;
		_callBack = callBack;

		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(Plus.API)
					.addScope(Plus.SCOPE_PLUS_LOGIN).build();
		}
		
		// The callback fires synchronously here, but from a handler post when the token is
		// fetched, so callers must handle both cases.
		if (accessToken != null && accessToken.length() > 0) {
			if (_callBack != null) {
				_callBack.onConnectChanged(this, accessToken);
			}
		} else {

			if (mGoogleApiClient.isConnected()) {
				getToken();
			} else if (!mGoogleApiClient.isConnecting()) {
				mSignInClicked = true;
				resolveSignInError();
			}
		}
	}

	/* A helper method to resolve the current ConnectionResult error. */
	private void resolveSignInError() {
		// Without a stored failure that has a resolution, this just connects, and
		// onConnectionFailed will call back here once a ConnectionResult exists.
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				activity.startIntentSenderForResult(
						mConnectionResult.getResolution().getIntentSender(),
						RC_SIGN_IN, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Return to the
				// default
				// state and attempt to connect to get an updated
				// ConnectionResult.
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		} else {
			mIntentInProgress = false;
			mGoogleApiClient.connect();
		}
	}

	/**
	 * Created when the singleton class loads, so posted callbacks run on whichever thread first
	 * touched GoogleHelper, which is expected to be the main thread.
	 */
	Handler handler = new Handler();

	@Override
	public void onConnected(Bundle connectionHint) {
		// We've resolved any connection errors. mGoogleApiClient can be used
		// to access Google APIs on behalf of the user.

		MyLog.d("Google Helper", "Connected Success");

		// While a resolution or consent screen is showing, the token fetch waits for
		// onActivityResult instead.
		if (!mIntentInProgress) {

			getToken();

		}

	}

	// Fetches an access token on a background thread and passes it to the
	// callback on the handler's thread.
	public void getToken() {

		// GoogleAuthUtil.getToken blocks on network I/O and must not run on the main thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {

				try {

					String accountName = Plus.AccountApi
							.getAccountName(mGoogleApiClient);

					String scope = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me profile https://www.googleapis.com/auth/plus.profile.emails.read";

					accessToken = GoogleAuthUtil.getToken(activity,
							accountName, scope);

				} catch (IOException e) {

					e.printStackTrace();

					// A network failure reaches the callback on the handler's thread as no token,
					// so the caller ends this sign-in; a later openSession fetches again.
					accessToken = null;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (_callBack != null) {
								_callBack.onConnectChanged(GoogleHelper.this, null);
							}
						}
					});

					return;
				} catch (UserRecoverableAuthException e) {
					// It is common, (especially in the case of first time app
					// usage) that a user will need to grant your app
					// permissions. The following triggers a one-time dialog
					// that will walkthem through the sign in process.

					e.printStackTrace();
					accessToken = null;
					// Marks the consent screen as pending so onConnected does not start a second
					// fetch; onActivityResult clears the flag and retries.
					mIntentInProgress = true;
					activity.startActivityForResult(e.getIntent(),
							MY_ACTIVITYS_AUTH_REQUEST_CODE);

				} catch (GoogleAuthException e) {

					e.printStackTrace();
					accessToken = null;
					return;
				} catch (Exception e) {

					e.printStackTrace();
					accessToken = null;
				}

				if (accessToken != null && accessToken.length() > 0) {

					handler.post(new Runnable() {
						@Override
						public void run() {

							if (_callBack != null) {
								_callBack.onConnectChanged(GoogleHelper.this,
										accessToken);
							}
						}
					});

				}

			}
		});

		thread.start();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		MyLog.d("Google Helper", "Connected Fail");

		// Failures that arrive while a resolution is pending are ignored, so the result being
		// resolved is not overwritten.
		if (!mIntentInProgress) {
			// Store the ConnectionResult so that we can use it later when the
			// user clicks
			// 'sign-in'.
			mConnectionResult = result;

			if (mSignInClicked) {
				// The user has already clicked 'sign-in' so we attempt to
				// resolve all
				// errors until the user is signed in, or they cancel.
				resolveSignInError();
			}
		}
	}

	public void onActivityResult(Activity activity, int requestCode,
			int responseCode, Intent intent) {

		// A cancelled sign-in clears mSignInClicked so later connection failures do not reopen the
		// resolution screen.
		if (requestCode == RC_SIGN_IN) {

			if (responseCode != activity.RESULT_OK) {
				mSignInClicked = false;
			}

			mIntentInProgress = false;

			if (!mGoogleApiClient.isConnecting()) {

				if (mGoogleApiClient.isConnected()) {
					getToken();
				} else {
					mGoogleApiClient.connect();
				}

			} else {

				getToken();

			}
		}

		if (requestCode == MY_ACTIVITYS_AUTH_REQUEST_CODE) {

			if (responseCode != activity.RESULT_OK) {
				mSignInClicked = false;
			}

			mIntentInProgress = false;

			MyLog.d("Connect", "Finished");

			if (!mGoogleApiClient.isConnecting()) {

				if (mGoogleApiClient.isConnected()) {
					getToken();
				} else {
					mGoogleApiClient.connect();
				}

			} else {
				MyLog.d("Connect", "Finished - Get Token");
				getToken();

			}

		}
	}

	/**
	 * Removes only the cached token from Google's token store; the accessToken field keeps its
	 * value, so openSession will still return it.
	 */
	public void clear() {

		try {

			if (accessToken != null && accessToken.length() > 0
					&& activity != null) {

				GoogleAuthUtil.clearToken(activity, accessToken);
			}

		} catch (GooglePlayServicesAvailabilityException e) {
			e.printStackTrace();
		} catch (GoogleAuthException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}

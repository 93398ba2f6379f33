// A stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services sign-in),
// because Google Play services is not served by Maven Central. Only the members the app calls.
// connect() always succeeds: onConnected is posted on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ConnectionCallbacks callbacks;
	private boolean connecting;
	private boolean connected;

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				connected = true;
				if (callbacks != null) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public static class Builder {

		private final GoogleApiClient client = new GoogleApiClient();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			client.callbacks = listener;
			return this;
		}

		/**
		 * The listener is dropped, so no failure is ever reported, and the api and scope below are
		 * ignored too; the library keeps the listener and calls it when connecting fails.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}
}

// A stand-in for com.facebook.Request (Facebook SDK 3.x), because the Facebook SDK is not served by
// Maven Central. Only the members the app calls. The Graph API cannot be reached here and no caller in
// the app reads an answer, so executeAsync sends nothing and calls nothing back.
package com.facebook;

import android.os.Bundle;

public class Request {

	public interface Callback {
	}

	public interface GraphUserCallback {
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, null);
	}

	public void executeAsync() {
	}
}

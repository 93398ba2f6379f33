// A stand-in for com.facebook.SessionState (Facebook SDK 3.x), because the Facebook SDK is not served
// by Maven Central. Only the members the app calls, and the states the Session stand-in uses.
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}

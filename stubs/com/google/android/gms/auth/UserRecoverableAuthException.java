// A stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services
// sign-in), because Google Play services is not served by Maven Central. Only the members the app
// calls. The GoogleAuthUtil stand-in never throws it; the app only catches it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	/**
	 * Always null here. The library returns the Intent that lets the user resolve the error.
	 */
	public Intent getIntent() {
		return null;
	}
}

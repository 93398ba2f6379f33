// A stand-in for com.torrovo.inappurchase.utils.IabResult (the store's link to Google Play billing),
// because Google Play billing is not served by Maven Central. Only the members the app calls.
package com.torrovo.inappurchase.utils;

public class IabResult {

	int response;
	String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}

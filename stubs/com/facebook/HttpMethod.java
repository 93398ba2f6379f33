// A stand-in for com.facebook.HttpMethod (Facebook SDK 3.x), because the Facebook SDK is not served by
// Maven Central. Only the members the app calls.
package com.facebook;

public enum HttpMethod {
	GET
}

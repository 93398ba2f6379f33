// A stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services sign-in),
// because Google Play services is not served by Maven Central. The GoogleAuthUtil stand-in never
// throws it; the app only catches it.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
}

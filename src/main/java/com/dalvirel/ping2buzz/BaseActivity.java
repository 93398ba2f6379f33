package com.dalvirel.ping2buzz;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the app's activities. It sets no content view, so subclasses can still request
 * window features after super.onCreate.
 */
public class BaseActivity extends FragmentActivity {
}

package com.dalvirel.ping2buzz;

import android.os.Bundle;

/**
 * Sign-in screen after logout: the intro opened on its login page.
 */
public class LoginActivity extends IntroActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Index 3, the last of IntroActivity's four pages, is the login page.
		pager.setCurrentItem(3);
	}
}

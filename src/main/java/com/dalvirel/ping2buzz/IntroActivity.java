package com.dalvirel.ping2buzz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dalvirel.controller.LoginManager;
import com.dalvirel.fragment.IntroFragment;
import com.quamedor.flightchat.R;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * First-run screen: three intro slides, then the login page (IntroFragment positions 0 to 3).
 * Each page forwards create, resume, pause, destroy and saved state to LoginManager itself; this
 * activity forwards the rest, above all the Facebook and Google sign-in results, which come back
 * to the activity.
 */
public class IntroActivity extends BaseActivity {
	/**
	 * Package-visible so LoginActivity can turn to the login page.
	 */
	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		pager = (ViewPager) findViewById(R.id.pagerIntro);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// A new page per position; the pager keeps pages it already made.
				return IntroFragment.newInstance(position);
			}

			@Override
			public int getCount() {
				// Three slides plus the login page at index 3, which LoginActivity opens directly.
				return 4;
			}
		});
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicatorIntro);
		indicator.setViewPager(pager);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Started and stopped with the activity, apart from the per-page calls.
		LoginManager.getManager().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LoginManager.getManager().onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LoginManager.getManager().onActivityResult(this, requestCode,
				resultCode, data);
	}
}

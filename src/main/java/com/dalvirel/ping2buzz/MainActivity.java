package com.dalvirel.ping2buzz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.dalvirel.adapter.MainFragmentAdapter;
import com.dalvirel.fragment.BaseFragment;
import com.dalvirel.fragment.HereUsersFragment;
import com.dalvirel.fragment.MainFragment;
import com.dalvirel.fragment.MainListUsersFragment;
import com.dalvirel.fragment.ProfileFragment;
import com.dalvirel.util.AdmobUtils;
import com.quamedor.flightchat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: a pager with the profile (0), the conversations list (1) and the mode screen (2).
 * Screens and popups that fragments show through BaseFragmentListener are stacked over the pager.
 */
public class MainActivity extends BaseActivity implements
		BaseFragment.BaseFragmentListener, OnChangeViewListener {
	/**
	 * The latest created MainActivity; set in onCreate and never cleared.
	 */
	private static MainActivity instance;
	private ViewPager viewPager;
	private ProfileFragment profileFragment;
	private MainListUsersFragment listUsersFragment;
	// Fragments shown over the pager, the top-most last.
	private List<BaseFragment> shownFragments = new ArrayList<BaseFragment>();
	private boolean isPause = false;

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		AdmobUtils.getInstance().setup(this);

		profileFragment = new ProfileFragment();
		listUsersFragment = new MainListUsersFragment(this, this);
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(profileFragment);
		fragments.add(listUsersFragment);
		fragments.add(new MainFragment(this, this));

		viewPager = (ViewPager) findViewById(R.id.pagerMain);
		// All three pages stay created, so swichMode can reach the profile and list views.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(new MainFragmentAdapter(getSupportFragmentManager(), fragments));
		// Opens on the mode screen; a notification tap handled next moves to the list.
		viewPager.setCurrentItem(2);
		onPushNotification(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current for later readers.
		setIntent(intent);
		onPushNotification(intent);
	}

	/**
	 * A tap on a buzz or message notification opens the conversations list.
	 */
	private void onPushNotification(Intent intent) {
		// The flag key is PARSE_PACKAGE, a dot and ONPUSH; without the flag nothing happens.
		if (intent.getBooleanExtra(NotificationReceiver.PARSE_PACKAGE + "."
				+ NotificationReceiver.ONPUSH, false)) {
			setCurrentViewItem(1);
			NotificationReceiver.clearAllNotification(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
	}

	/**
	 * True between onPause and onResume.
	 */
	public boolean isPause() {
		return isPause;
	}

	@Override
	public void setCurrentViewItem(int pos) {
		viewPager.setCurrentItem(pos, true);
	}

	public void swichMode(boolean isNearby) {
		// 1 is nearby and 0 is here, as in User.mode.
		listUsersFragment.onChangedMode(isNearby ? 1 : 0);
		profileFragment.onShowView();
	}

	@Override
	public void onShow(BaseFragment baseFragment) {
		// Added to the list before the commit, so Back sees it at once; commitAllowingStateLoss
		// avoids an exception after state is saved, at the cost of losing the change on restore.
		shownFragments.add(baseFragment);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.layoutPopup, baseFragment).commitAllowingStateLoss();
	}

	@Override
	public void onExit(BaseFragment baseFragment) {
		shownFragments.remove(baseFragment);
		getSupportFragmentManager().beginTransaction().remove(baseFragment)
				.commitAllowingStateLoss();
	}

	/**
	 * Back closes the top-most shown fragment first, then ends contact creation in the here-mode
	 * list, and only then leaves the app.
	 */
	@Override
	public void onBackPressed() {
		if (!shownFragments.isEmpty()) {
			shownFragments.get(shownFragments.size() - 1).finish();
			return;
		}
		// Null when the here-mode list is not added under the "herelistuser" tag.
		HereUsersFragment hereUsers = (HereUsersFragment) getSupportFragmentManager()
				.findFragmentByTag("herelistuser");
		if (hereUsers != null && hereUsers.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}

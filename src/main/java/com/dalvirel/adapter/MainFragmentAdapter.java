/*
 * Feeds a caller-supplied list of fragments to a view pager that also reports icon resources to an
 * indicator.
 */
package com.dalvirel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class MainFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
	
	/**
	 * The page count is fixed at 3 whatever the list size, so the list needs at least three
	 * fragments, since getItem indexes it directly.
	 */
	private int mCount = 3;
	List<Fragment> fragments;
	
	public MainFragmentAdapter(FragmentManager fm, List<Fragment> _fragments) {
		super(fm);
		fragments = _fragments;
	}
	
	@Override
	public Fragment getItem(int pos)
	{
		return fragments.get(pos);
	}
	
	@Override
	public int getCount()
	{
		return mCount;
	}

	@Override
	public int getIconResId(int index) {
		// Returns 0 for every page, so no icon resource is supplied.
		return 0;
	}

}

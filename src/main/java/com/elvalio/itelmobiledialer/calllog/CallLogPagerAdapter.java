/*
 * Supplies the call log ViewPager with fragments from a list that the caller builds and owns.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Serves the call log pages in the order they were added to the list.
 */
final class CallLogPagerAdapter extends FragmentPagerAdapter
{
	private final ArrayList<Fragment> pages;

	CallLogPagerAdapter(FragmentManager fm, ArrayList<Fragment> pages)
	{
		super(fm);
		// The list is kept by reference, so getCount follows later changes and each position must
		// stay below its size.
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position)
	{
		return pages.get(position);
	}

	@Override
	public int getCount()
	{
		return pages.size();
	}
}

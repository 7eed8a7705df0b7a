package com.zaldefen.video.slow.fast.motion;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The two home pages of MainActivity's ViewPager: Fragment_Main1 at page 0 and Fragment_Main2 at
 * page 1, matching the tab buttons.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return new Fragment_Main1();
		}
		return new Fragment_Main2();
	}

	@Override
	public int getCount() {
		return 2;
	}
}

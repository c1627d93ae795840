/*
 * Keeps CallLogActivity's three tab labels in step with its ViewPager and makes the fragments
 * leave selection mode while the pager moves. onPageSelected gives the selected tab its
 * highlighted background and white text, and gives the other two plain backgrounds and black text.
 * Both callbacks read the activity's fields directly, so the tabs and fragments must be assigned
 * before pager events arrive.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.view.ViewPager;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class TabPageChangeListener implements
ViewPager.OnPageChangeListener {
	final CallLogActivity activity;

	TabPageChangeListener(CallLogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// The values are ViewPager's scroll states: 0 idle, 1 dragging, 2 settling.
		switch (state) {
		case 0:
			// allFragment may be null here, in which case voipFragment leaves selection mode
			// instead.
			if (activity.allFragment != null)
				activity.allFragment.exitSelectionMode();
			else
				activity.voipFragment.exitSelectionMode();

			break;
		case 1:
			activity.voipFragment.exitSelectionMode();
			break;
		case 2:
			// Falls through into default, which only breaks.
			activity.accessNumberFragment.exitSelectionMode();
		default:
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
		// Position 0 is the left tab, 1 the middle and 2 the right, each with its own selected
		// background drawable.
		case 0:
			activity.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			activity.voipCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			activity.accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			activity.allTab.setTextColor(activity.getResources().getColor(R.color.white));
			activity.voipCallTab.setTextColor(activity.getResources().getColor(R.color.black));
			activity.accessNumberTab.setTextColor(activity.getResources().getColor(R.color.black));
			break;
		case 1:
			activity.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			activity.voipCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
			activity.accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			activity.allTab.setTextColor(activity.getResources().getColor(R.color.black));
			activity.voipCallTab.setTextColor(activity.getResources().getColor(R.color.white));
			activity.accessNumberTab.setTextColor(activity.getResources().getColor(R.color.black));

			break;
		case 2:
			activity.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			activity.voipCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			activity.accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
			activity.allTab.setTextColor(activity.getResources().getColor(R.color.black));
			activity.voipCallTab.setTextColor(activity.getResources().getColor(R.color.black));
			activity.accessNumberTab.setTextColor(activity.getResources().getColor(R.color.white));

		default:
			break;
		}

	}
}

/*
 * Keeps the phonebook tab labels in step with the ViewPager: the selected page's tab gets its
 * selected background and white text, the other two get plain backgrounds and black text. When
 * paging stops, the floating index letter is hidden if it is showing. Page 1 highlights the
 * subscribed tab only when the IM feature is on; otherwise it gets the favourites look, the same
 * as page 2.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.apollo.max_tone.R;

final class TabPageChangeListener implements ViewPager.OnPageChangeListener
{
	final PhoneBookPagerFragment fragment;
	TabPageChangeListener(PhoneBookPagerFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public final void onPageScrollStateChanged(int state) {
		// Once the pager is idle, the floating index letter is hidden if still visible.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			// Looked up in the pager fragment's root on each call; the null check covers a layout
			// without that view.
			View view = fragment.rootView.findViewById(R.id.scroll_text);
			if (view != null && view.getVisibility() == View.VISIBLE) {
				view.setVisibility(View.INVISIBLE);
			}
		}		
	}

	@Override
	public final void onPageSelected(final int page)
	{
		// Page numbers other than 0, 1 and 2 leave all tabs unchanged.
		switch(page)
		{
		case 0:
			fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			fragment.allTab.setTextColor(fragment.getResources().getColor(R.color.white));
			fragment.subscribedTab.setTextColor(fragment.getResources().getColor(R.color.black));
			fragment.favouritesTab.setTextColor(fragment.getResources().getColor(R.color.black));
			break;
		case 1:
			// With IM off, swiping to page 1 turns the favourites tab white and the other two
			// black.
			if(SIPProvider.getFeatures().IM)
			{
				fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
				fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
				fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
				fragment.allTab.setTextColor(fragment.getResources().getColor(R.color.black));
				fragment.subscribedTab.setTextColor(fragment.getResources().getColor(R.color.white));
				fragment.favouritesTab.setTextColor(fragment.getResources().getColor(R.color.black));
			}
			else
			{
				fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
				fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
				fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
				fragment.allTab.setTextColor(fragment.getResources().getColor(R.color.black));
				fragment.subscribedTab.setTextColor(fragment.getResources().getColor(R.color.black));
				fragment.favouritesTab.setTextColor(fragment.getResources().getColor(R.color.white));
			}
			break;
		case 2:
			fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
			fragment.allTab.setTextColor(fragment.getResources().getColor(R.color.black));
			fragment.subscribedTab.setTextColor(fragment.getResources().getColor(R.color.black));
			fragment.favouritesTab.setTextColor(fragment.getResources().getColor(R.color.white));
			break;
		}
	}

	@Override
	public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
		
	}
}

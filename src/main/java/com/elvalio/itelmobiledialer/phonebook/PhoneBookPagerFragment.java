/*
 * Builds the phone book screen: a ViewPager of the contact list, an optional subscribed list and
 * the favourites list, with three text tabs above it. Tab clicks move the pager, and a
 * TabPageChangeListener is attached for page changes. As ContactClickedListener, it is told which
 * list a row was clicked in. When a details pane is present, it clears the row left checked in the
 * other list.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.ArrayList;

/**
 * Hosts the all, subscribed and favourites lists as pages of a ViewPager.
 */
public class PhoneBookPagerFragment extends Fragment implements View.OnClickListener,
		ContactClickedListener {

	View rootView;
	private PhoneBookFragment contactListFragment;
	private ShowFavoriteFragment favouritesFragment;
	/**
	 * All three are built again on each onCreateView; subscribedFragment stays null when IM is
	 * off.
	 */
	private ImsFriendsFragment subscribedFragment;
	TextView subscribedTab;
	TextView allTab;
	TextView favouritesTab;
	/**
	 * Kept so that onTabSelected can look pages up through instantiateItem.
	 */
	private FragmentListPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.phonebook_main, container, false);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

		ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		contactListFragment = new PhoneBookFragment();
		favouritesFragment = new ShowFavoriteFragment();

		allTab = (TextView) rootView.findViewById(R.id.all_tab);
		subscribedTab = (TextView) rootView.findViewById(R.id.subscribed_numbers_tab);
		favouritesTab = (TextView) rootView.findViewById(R.id.favourites_tab);

		// Page order is all, then subscribed only when SIPProvider.getFeatures().IM is set, then favourites.
		// With IM off there are two pages and favourites is at index 1.
		fragments.add(contactListFragment);
		if (SIPProvider.getFeatures().IM) {
			subscribedFragment = new ImsFriendsFragment();
			fragments.add(subscribedFragment);
		} else {
			subscribedTab.setVisibility(View.GONE);
		}
		fragments.add(favouritesFragment);

		// The list is fixed from here on, so getCount never changes for this adapter.
		pagerAdapter = new FragmentListPagerAdapter(fragments);
		viewPager.setAdapter(pagerAdapter);
		// Every page stays built, so that a click in one list can clear the other's selection.
		viewPager.setOffscreenPageLimit(fragments.size() - 1);

		// Page 0 opens first. The page-change listener is added only afterwards, so the all tab's
		// selected look is set by hand below.
		viewPager.setCurrentItem(0);
		allTab.setOnClickListener(this);
		subscribedTab.setOnClickListener(this);
		favouritesTab.setOnClickListener(this);

		// Clearing first makes the TabPageChangeListener added below the only listener on this
		// pager.
		viewPager.clearOnPageChangeListeners();
		allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
		allTab.setTextColor(getResources().getColor(R.color.white));

		viewPager.addOnPageChangeListener(new TabPageChangeListener(this));

		return rootView;
	}

	@Override
	public void onClick(View view) {
		Log.v("Tab id", "" + view.getId());

		// These page indices match the three-page order built in onCreateView.
		switch (view.getId()) {
		case R.id.all_tab:
			viewPager.setCurrentItem(0);
			break;

		case R.id.subscribed_numbers_tab:
			viewPager.setCurrentItem(1);
			break;

		case R.id.favourites_tab:
			viewPager.setCurrentItem(2);
			break;
		}
	}

	/**
	 * Serves a fixed page list; the page count always equals the list size.
	 */
	private final class FragmentListPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> fragments;

		public FragmentListPagerAdapter(ArrayList<Fragment> fragments) {
			// Uses the child fragment manager, so the pages belong to this fragment and follow its
			// lifecycle rather than the activity's.
			super(PhoneBookPagerFragment.this.getChildFragmentManager());
			this.fragments = fragments;
		}

		@Override
		public final Fragment getItem(int position) {
			// Returns the prebuilt instance; FragmentPagerAdapter calls this only when the page is
			// not already in the fragment manager.
			return fragments.get(position);
		}

		@Override
		public final int getCount() {
			return fragments.size();
		}

	}

	/**
	 * Acts only while a details pane is present. Switching tabs clears the selection left in the
	 * other list: id 1 clears the favourites (the last page), id 2 clears page 0.
	 */
	@Override
	public final void onTabSelected(final int id) {
		if (((ShowDetailsFragment) getActivity().getSupportFragmentManager()
				.findFragmentById(R.id.showdetails_fragment)) != null) {
			// instantiateItem returns the page the fragment manager already holds, and the
			// offscreen limit keeps every page built, so clearSelection acts on the live list.
			// getCount() - 1 is the favourites page in both the two-page and the three-page order.
			if (id == 1) {
				Log.d("Jdoe", "From Contact View");
				((ShowFavoriteFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCount() - 1))
						.clearSelection();
			} else if (id == 2) {
				Log.d("Jdoe", "From Show Fav");
				((PhoneBookFragment) pagerAdapter.instantiateItem(viewPager, 0))
						.clearSelection();
			}
		}
	}

}

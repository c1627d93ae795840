package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.aa;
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
public class PhoneBookFrargment extends Fragment implements View.OnClickListener,
		ContactClickedListener {

	View rootView;
	private PhoneBookFragment contactListFragment;
	private ShowFavoriteFragment favouritesFragment;
	private ImsFriendsFragment subscribedFragment;
	TextView subscribedTab;
	TextView allTab;
	TextView favouritesTab;
	private FragmentListPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	@Override
	public final void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.phonebook_main, container, false);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

		ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		contactListFragment = new PhoneBookFragment();
		favouritesFragment = new ShowFavoriteFragment();

		allTab = (TextView) rootView.findViewById(R.id.all_tab);
		subscribedTab = (TextView) rootView.findViewById(R.id.subscribed_numbers_tab);
		favouritesTab = (TextView) rootView.findViewById(R.id.favourites_tab);

		// Page order is all, then subscribed only when SIPProvider.c().IM is set, then favourites.
		// With IM off there are two pages and favourites is at index 1.
		fragments.add(contactListFragment);
		if (SIPProvider.c().IM) {
			subscribedFragment = new ImsFriendsFragment();
			fragments.add(subscribedFragment);
		} else {
			subscribedTab.setVisibility(View.GONE);
		}
		fragments.add(favouritesFragment);

		pagerAdapter = new FragmentListPagerAdapter(fragments);
		viewPager.setAdapter(pagerAdapter);

		viewPager.b(0);
		allTab.setOnClickListener(this);
		subscribedTab.setOnClickListener(this);
		favouritesTab.setOnClickListener(this);

		viewPager.c();
		allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
		allTab.setTextColor(o().getColor(R.color.white));

		viewPager.a(new TabPageChangeListener(this));

		return rootView;
	}

	@Override
	public void onClick(View view) {
		Log.v("Tab id", "" + view.getId());

		// These page indices match the three-page order built in onCreateView.
		switch (view.getId()) {
		case R.id.all_tab:
			viewPager.b(0);
			break;

		case R.id.subscribed_numbers_tab:
			viewPager.b(1);
			break;

		case R.id.favourites_tab:
			viewPager.b(2);
			break;
		}
	}

	/**
	 * Serves a fixed page list; the page count always equals the list size.
	 */
	private final class FragmentListPagerAdapter extends aa {
		private ArrayList<Fragment> fragments;

		public FragmentListPagerAdapter(ArrayList<Fragment> fragments) {
			super(PhoneBookFrargment.this.q());
			this.fragments = fragments;
		}

		@Override
		public final Fragment a(int i) {
			return fragments.get(i);
		}

		@Override
		public final int a() {
			return fragments.size();
		}

	}

	/**
	 * Acts only while a details pane is present. Switching tabs clears the selection left in the
	 * other list: id 1 clears page 1, id 2 clears page 0.
	 */
	@Override
	public final void onTabSelected(final int id) {
		if (((ShowDetailsFragment) n().getSupportFragmentManager()
				.a(R.id.showdetails_fragment)) != null) {
			if (id == 1) {
				Log.d("Jdoe", "From Contact View");
				((ShowFavoriteFragment) pagerAdapter.a(viewPager, 1))
						.clearSelection();
			} else if (id == 2) {
				Log.d("Jdoe", "From Show Fav");
				((PhoneBookFragment) pagerAdapter.a(viewPager, 0))
						.clearSelection();
			}
		}
	}

}

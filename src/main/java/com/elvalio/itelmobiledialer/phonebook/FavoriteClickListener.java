/*
 * Each favourites row captures its contact's name, id and position. A click hands them, with the
 * favourites list and the fragment's listeners, to ContactRowClickListener.showDetails.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

/**
 * Shows the details of the contact of a row of the favourites list, as ContactRowClickListener does.
 */
final class FavoriteClickListener implements View.OnClickListener
{
	final ShowFavoriteFragment.FavoriteAdapter adapter;
	final String name;
	final long id;
	final int position;

	FavoriteClickListener(ShowFavoriteFragment.FavoriteAdapter adapter, String name, long id, int position)
	{
		this.adapter = adapter;
		this.name = name;
		this.id = id;
		this.position = position;
	}

	@Override
	public void onClick(View view)
	{
		ShowFavoriteFragment fragment = adapter.fragment;
		// Tab 2 makes PhoneBookPagerFragment clear the selection on the all-contacts page rather
		// than on this one.
		ContactRowClickListener.showDetails(fragment, fragment.favoriteList, fragment.contactSelectedListener,
				fragment.contactClickedListener, 2, name, id, position);
	}
}

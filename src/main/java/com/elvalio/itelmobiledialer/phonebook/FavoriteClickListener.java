package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * Shows the details of the contact of a row of the favourites list; beside a details pane the row
 * stays checked.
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
		if (fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
		{
			fragment.favoriteList.setItemChecked(position, true);
		}
		Bundle details = new Bundle();
		details.putString("name", name);
		details.putLong(ContactsContract.Contacts._ID, id);
		fragment.contactSelectedListener.showDetails(details);
		fragment.contactClickedListener.onTabSelected(2);
	}
}

/*
 * Each row's listener captures its contact's name, id and position. A click passes them, with the
 * fragment's list and listeners, to the shared showDetails, which FavoriteClickListener also calls
 * with tab 2.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * Shows the details of the contact of a row of the all-contacts list; beside a details pane the row
 * stays checked.
 */
final class ContactRowClickListener implements View.OnClickListener
{
	final PhoneBookFragment.ContactCursorAdapter adapter;
	final String name;
	final long id;
	final int position;

	ContactRowClickListener(PhoneBookFragment.ContactCursorAdapter adapter, String name, long id, int position)
	{
		this.adapter = adapter;
		this.name = name;
		this.id = id;
		this.position = position;
	}

	@Override
	public void onClick(View view)
	{
		PhoneBookFragment fragment = adapter.fragment;
		showDetails(fragment, fragment.contactList, fragment.selectionListener, fragment.clickListener, 1, name, id, position);
	}

	/** Shows this contact's details and turns to this tab; beside a details pane the row at this position stays checked. */
	static void showDetails(Fragment fragment, ListView list, ContactSelectedListener selectionListener,
			ContactClickedListener clickListener, int tab, String name, long id, int position)
	{
		// Only when the showdetails fragment is present is the row checked, which marks it beside
		// the pane; without the pane no row is checked.
		if (fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
		{
			list.setItemChecked(position, true);
		}
		// The keys match what ContactSelectedListener expects: "name", and the contact's _ID as a
		// long.
		Bundle details = new Bundle();
		details.putString("name", name);
		details.putLong(ContactsContract.Contacts._ID, id);
		selectionListener.showDetails(details);
		// The tab is reported last, so PhoneBookPagerFragment clears the other list only after
		// this row is checked.
		clickListener.onTabSelected(tab);
	}
}

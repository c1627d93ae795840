package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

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
		if (fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
		{
			fragment.contactList.setItemChecked(position, true);
		}
		Bundle details = new Bundle();
		details.putString("name", name);
		details.putLong(ContactsContract.Contacts._ID, id);
		fragment.selectionListener.showDetails(details);
		fragment.clickListener.onTabSelected(1);
	}
}

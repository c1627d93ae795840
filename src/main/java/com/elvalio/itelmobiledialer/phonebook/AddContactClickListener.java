/*
 * Starts an ACTION_INSERT intent on the contacts URI from the phone book fragment, so the system
 * editor creates the contact and no result comes back.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Opens the system's editor for a new contact.
 */
final class AddContactClickListener implements View.OnClickListener
{
	final PhoneBookFragment fragment;

	AddContactClickListener(PhoneBookFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view)
	{
		fragment.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
	}
}

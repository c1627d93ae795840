/*
 * Replaces CursorLoader's query with ContactManager.getImsContacts, run on the loader's background
 * thread; delivery, closing and reset stay with the base class.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.data.ContactManager;

/**
 * The app users with their presence; loads again when a user or a presence changes.
 */
final class FriendsCursorLoader extends CursorLoader
{
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	FriendsCursorLoader(ImsFriendsFragment fragment, Context context)
	{
		super(context);
	}

	@Override
	public Cursor loadInBackground()
	{
		Cursor cursor = ContactManager.getInstance(getContext()).getImsContacts();
		// getCount fills the cursor here, and the registered observer reloads the loader when this
		// cursor is notified of a change.
		cursor.getCount();
		cursor.registerContentObserver(observer);
		return cursor;
	}
}

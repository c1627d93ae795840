/*
 * Builds the member rows off the main thread. It first reads all app-user contacts into a map by
 * number. It then walks the fragment's members and adds one row each, with the phonebook name and
 * the mapped presence. The result is an in-memory cursor that watches the app-user contacts URI,
 * so a presence change reloads it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.util.ContactUtils;

import java.util.HashMap;

/**
 * The member dialog's rows: each member's number, phonebook name and presence (offline and no note
 * for a number that is no app user's); loads again when a presence changes.
 */
final class GroupMembersLoader extends CursorLoader
{
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private final ImsGroupMembersFragment fragment;

	GroupMembersLoader(ImsGroupMembersFragment fragment, Context context)
	{
		super(context);
		this.fragment = fragment;
	}

	@Override
	public Cursor loadInBackground()
	{
		// Maps each number to its presence state and note; if a number appears twice, the last row
		// read wins.
		HashMap<String, Object[]> presence = new HashMap<String, Object[]>();
		Cursor contacts = ContactManager.getInstance(getContext()).getImsContacts();
		while (contacts.moveToNext())
		{
			presence.put(contacts.getString(contacts.getColumnIndex("number")), new Object[] {
					contacts.getInt(contacts.getColumnIndex("presencestate")),
					contacts.getString(contacts.getColumnIndex("presencenote")) });
		}
		contacts.close();
		MatrixCursor rows = new MatrixCursor(new String[] { "_id", "number", "name", "presencestate", "presencenote" });
		for (String number : fragment.members)
		{
			// A member missing from the map gets the fixed pair of state 4 and an empty note.
			Object[] state = presence.containsKey(number) ? presence.get(number) : new Object[] { 4, "" };
			// The row count before each add serves as _id, giving 0, 1, 2 for three members.
			rows.addRow(new Object[] { rows.getCount(), number, ContactUtils.getContactName(getContext(), number),
					state[0], state[1] });
		}
		rows.setNotificationUri(getContext().getContentResolver(), ContactManager.IMS_CONTACTS_URI);
		rows.registerContentObserver(observer);
		return rows;
	}
}

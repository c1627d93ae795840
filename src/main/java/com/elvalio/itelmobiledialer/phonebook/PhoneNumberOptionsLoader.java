/*
 * Joins two sources in memory. App users from ContactManager.getImsContacts go into a map keyed by
 * number. Then every Android phone number whose digits equal a key becomes a row of a MatrixCursor
 * that reloads when IMS_CONTACTS_URI is notified.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.data.ContactManager;

import java.util.HashMap;

/**
 * A row (_id = Android contact id, number, presencestate, presencenote) for each Android number
 * that is an app user's, by the test of ContactManager.isAppUser (its digits are a number of the
 * contacts table), made here for all numbers at once; loads again when the app users change.
 */
final class PhoneNumberOptionsLoader extends CursorLoader
{
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	PhoneNumberOptionsLoader(PhoneBookFragment fragment, Context context)
	{
		super(context);
	}

	@Override
	public Cursor loadInBackground()
	{
		HashMap<String, Object[]> users = new HashMap<String, Object[]>();
		Cursor table = ContactManager.getInstance(getContext()).getImsContacts();
		while (table.moveToNext())
		{
			// A later row with the same number replaces an earlier one in the map.
			users.put(table.getString(table.getColumnIndex("number")), new Object[] {
					table.getInt(table.getColumnIndex("presencestate")), table.getString(table.getColumnIndex("presencenote")) });
		}
		table.close();
		MatrixCursor result = new MatrixCursor(new String[] { "_id", "number", "presencestate", "presencenote" });
		Cursor phones = getContext().getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.NUMBER },
				null, null, null);
		// A null result from the query gives an empty cursor rather than an error.
		while (phones != null && phones.moveToNext())
		{
			// Stripping non-digits turns "+1 555-0100" into "15550100". A key must equal this
			// exactly, so a stored number with a plus or spaces never matches.
			Object[] user = users.get(phones.getString(1).replaceAll("\\D", ""));
			if (user != null)
			{
				// The row keeps the number as Android stores it, not the stripped form.
				result.addRow(new Object[] { phones.getLong(0), phones.getString(1), user[0], user[1] });
			}
		}
		if (phones != null)
		{
			phones.close();
		}
		result.setNotificationUri(getContext().getContentResolver(), ContactManager.IMS_CONTACTS_URI);
		result.registerContentObserver(observer);
		return result;
	}
}

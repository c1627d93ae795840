package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Reads the number of a phone row that a contact picker handed back.
 */
public final class ContactNumberReader
{
	private static final ContactNumberReader instance = new ContactNumberReader();

	public static ContactNumberReader getInstance()
	{
		return instance;
	}

	/** The number of the row at this uri, or null. */
	public String readNumber(Context context, Uri uri)
	{
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}
}

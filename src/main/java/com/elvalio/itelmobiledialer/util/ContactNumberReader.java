/*
 * One shared, stateless instance picks the query by the uri's first path segment and runs it
 * through ContactUtils.queryFirst.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Reads the number of a phone row or contact that a contact picker handed back.
 */
public final class ContactNumberReader
{
	private static final ContactNumberReader instance = new ContactNumberReader();

	public static ContactNumberReader getInstance()
	{
		return instance;
	}

	/** The number of the phone row at this uri, or the first number of the contact at this uri; or null. */
	public String readNumber(Context context, Uri uri)
	{
		// A uri with path contacts/42 queries every phone row with contact id 42 and takes the
		// first; any other uri, such as data/7, is queried directly for its number.
		boolean contact = "contacts".equals(uri.getPathSegments().get(0));
		return ContactUtils.queryFirst(context, contact ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI : uri,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				contact ? ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?" : null,
				contact ? new String[] { uri.getLastPathSegment() } : null);
	}
}

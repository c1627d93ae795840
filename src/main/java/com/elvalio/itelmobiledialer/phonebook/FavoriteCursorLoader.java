/*
 * A CursorLoader over the contacts provider with a fixed projection of id, name and lookup key;
 * the base class's observer reloads it when the provider reports changes.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.CursorLoader;

/**
 * The starred contacts that have a phone number, by name; loads again when the contacts change.
 */
final class FavoriteCursorLoader extends CursorLoader
{
	FavoriteCursorLoader(ShowFavoriteFragment fragment, Context context)
	{
		super(context, Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY },
				Contacts.STARRED + " = 1 AND " + Contacts.HAS_PHONE_NUMBER + " = 1", null,
				Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}
}

package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Looks phone numbers up in the device's contacts (ContactsContract).
 */
public final class ContactUtils
{
	private ContactUtils()
	{
	}

	/** The id of the contact that holds this number, or -1. */
	private static long getContactId(Context context, String number)
	{
		if (number == null || number.length() == 0)
		{
			return -1;
		}
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
		if (cursor == null)
		{
			return -1;
		}
		try
		{
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		}
		finally
		{
			cursor.close();
		}
	}

	/** The display name of the contact that holds this number, or null. */
	public static String getContactName(Context context, String number)
	{
		if (number == null || number.length() == 0)
		{
			return null;
		}
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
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

	/** The photo uri of the contact that holds this number, or null. */
	public static Uri getContactPhotoUri(Context context, String number)
	{
		if (number == null || number.length() == 0)
		{
			return null;
		}
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup.PHOTO_URI }, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			String photo = cursor.moveToFirst() ? cursor.getString(0) : null;
			return photo == null ? null : Uri.parse(photo);
		}
		finally
		{
			cursor.close();
		}
	}

	/** The photo of the contact that holds this number, or null. */
	public static Bitmap getContactPhoto(Context context, String number)
	{
		long id = getContactId(context, number);
		if (id < 0)
		{
			return null;
		}
		InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
		return in == null ? null : BitmapFactory.decodeStream(in);
	}
}

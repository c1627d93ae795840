package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.elvalio.itelmobiledialer.model.ContactNumber;

import java.io.InputStream;
import java.util.ArrayList;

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

	/** The numbers of the contact with this id, each with its type and the label shown for it. */
	public static ArrayList<ContactNumber> getContactNumbers(Context context, String id)
	{
		ArrayList<ContactNumber> numbers = new ArrayList<ContactNumber>();
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL }, Phone.CONTACT_ID + " = ?", new String[] { id }, null);
		if (cursor == null)
		{
			return numbers;
		}
		while (cursor.moveToNext())
		{
			ContactNumber number = new ContactNumber();
			number.number = cursor.getString(0);
			number.type = cursor.getInt(1);
			number.typeLabel = Phone.getTypeLabel(context.getResources(), number.type, cursor.getString(2)).toString();
			numbers.add(number);
		}
		cursor.close();
		return numbers;
	}

	/** The photo of the contact with this id, the large one where there is one; null without a photo. */
	public static Bitmap loadContactPhoto(Context context, long id)
	{
		InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(),
				ContentUris.withAppendedId(Contacts.CONTENT_URI, id), true);
		return in == null ? null : BitmapFactory.decodeStream(in);
	}

	/** The photo of the contact with this lookup key, or null. */
	public static Bitmap getContactPhotoByLookupKey(Context context, String lookupKey)
	{
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts._ID },
				Contacts.LOOKUP_KEY + " = ?", new String[] { lookupKey }, null);
		if (cursor == null)
		{
			return null;
		}
		long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();
		return id < 0 ? null : loadContactPhoto(context, id);
	}

	/** The Uri of the photo of the contact with this id, or null. */
	public static Uri getPhotoUri(Context context, Long id)
	{
		Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
				new String[] { Contacts.PHOTO_URI }, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		String uri = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return uri == null ? null : Uri.parse(uri);
	}

	/** Whether the contact with this id is starred. */
	public static boolean isFavourite(Context context, String id)
	{
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(Contacts.CONTENT_URI, id),
				new String[] { Contacts.STARRED }, null, null, null);
		if (cursor == null)
		{
			return false;
		}
		boolean starred = cursor.moveToFirst() && cursor.getInt(0) == 1;
		cursor.close();
		return starred;
	}

	/** Stars the contact with this id, or unstars it when it is starred. Callers pass 0 last. */
	public static void toggleFavourite(Context context, String id, int unused)
	{
		ContentValues values = new ContentValues();
		values.put(Contacts.STARRED, isFavourite(context, id) ? 0 : 1);
		context.getContentResolver().update(Uri.withAppendedPath(Contacts.CONTENT_URI, id), values, null, null);
	}

	/** The photo uri of the user's own profile, or null. */
	public static Uri getOwnPhotoUri(Context context)
	{
		Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
				new String[] { ContactsContract.Profile.PHOTO_URI }, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		String uri = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return uri == null ? null : Uri.parse(uri);
	}
}

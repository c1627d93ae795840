/*
 * Every helper comes down to one content-resolver query. queryFirst fetches a single column of the
 * first row, lookUp feeds it the PhoneLookup filter uri for a number, and the photo helpers turn a
 * contact id into a decoded bitmap through openContactPhotoInputStream. A lookup that finds
 * nothing answers null, -1 or false.
 */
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

import java.io.IOException;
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

	/** The first column of the first row that this query finds, or null. */
	static String queryFirst(Context context, Uri uri, String column, String selection, String[] selectionArgs)
	{
		// Projecting only the wanted column makes it index 0 below; a null cursor from the
		// resolver counts as not found.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			// moveToFirst is false on an empty result, so no rows gives null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	/** This column of the contact that holds this number, or null. */
	private static String lookUp(Context context, String number, String column)
	{
		// Null or empty numbers never reach the query, so every public lookup by number gives its
		// not-found value for them.
		if (number == null || number.length() == 0)
		{
			return null;
		}
		// Uri.encode keeps characters such as '+', '#' or spaces inside the one path segment of
		// the filter uri.
		return queryFirst(context, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				column, null, null);
	}

	/** The id of the contact that holds this number, or -1. */
	private static long getContactId(Context context, String number)
	{
		String id = lookUp(context, number, ContactsContract.PhoneLookup._ID);
		// The id comes back as text and is parsed; no match becomes -1, which getContactPhoto
		// tests for.
		return id == null ? -1 : Long.parseLong(id);
	}

	/** The display name of the contact that holds this number, or null. */
	public static String getContactName(Context context, String number)
	{
		return lookUp(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
	}

	/** The photo uri of the contact that holds this number, or null. */
	public static Uri getContactPhotoUri(Context context, String number)
	{
		String photo = lookUp(context, number, ContactsContract.PhoneLookup.PHOTO_URI);
		return photo == null ? null : Uri.parse(photo);
	}

	/** The photo of the contact that holds this number, or null. */
	public static Bitmap getContactPhoto(Context context, String number)
	{
		// Resolves the number to a contact id first, then reads the thumbnail, since large is
		// false here.
		long id = getContactId(context, number);
		if (id < 0)
		{
			return null;
		}
		return loadContactPhoto(context, id, false);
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
			// getTypeLabel gives the standard name for a known type and the stored LABEL text for
			// a custom one.
			number.typeLabel = Phone.getTypeLabel(context.getResources(), number.type, cursor.getString(2)).toString();
			numbers.add(number);
		}
		cursor.close();
		return numbers;
	}

	/** The photo of the contact with this id, the large one where there is one; null without a photo. */
	public static Bitmap loadContactPhoto(Context context, long id)
	{
		// Asks for the large photo; openContactPhotoInputStream falls back to the thumbnail when
		// there is no large one.
		return loadContactPhoto(context, id, true);
	}

	/** The photo of the contact with this id, the large one only when asked and there is one; null without a photo. */
	public static Bitmap loadContactPhoto(Context context, long id, boolean large)
	{
		// try-with-resources closes the stream; the stream is null when the contact has no photo,
		// and a failed read also gives null.
		try (InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(),
				ContentUris.withAppendedId(Contacts.CONTENT_URI, id), large))
		{
			return in == null ? null : BitmapFactory.decodeStream(in);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** The photo of the contact with this lookup key, or null. */
	public static Bitmap getContactPhotoByLookupKey(Context context, String lookupKey)
	{
		// The lookup key is turned into a row id first, then the large photo is loaded for that
		// id.
		String id = queryFirst(context, Contacts.CONTENT_URI, Contacts._ID, Contacts.LOOKUP_KEY + " = ?", new String[] { lookupKey });
		return id == null ? null : loadContactPhoto(context, Long.parseLong(id));
	}

	/** The Uri of the photo of the contact with this id, or null. */
	public static Uri getPhotoUri(Context context, Long id)
	{
		String uri = queryFirst(context, ContentUris.withAppendedId(Contacts.CONTENT_URI, id), Contacts.PHOTO_URI, null, null);
		return uri == null ? null : Uri.parse(uri);
	}

	/** Whether the contact with this id is starred. */
	public static boolean isFavourite(Context context, String id)
	{
		// STARRED is read through getString, so a starred contact reads "1"; a missing contact
		// gives null, which counts as not starred.
		return "1".equals(queryFirst(context, Uri.withAppendedPath(Contacts.CONTENT_URI, id), Contacts.STARRED, null, null));
	}

	/** Stars the contact with this id, or unstars it when it is starred. Callers pass 0 last. */
	public static void toggleFavourite(Context context, String id, int unused)
	{
		ContentValues values = new ContentValues();
		// Reads the current star and writes the opposite, so two quick calls cancel each other
		// out.
		values.put(Contacts.STARRED, isFavourite(context, id) ? 0 : 1);
		context.getContentResolver().update(Uri.withAppendedPath(Contacts.CONTENT_URI, id), values, null, null);
	}

	/** The photo uri of the user's own profile, or null. */
	public static Uri getOwnPhotoUri(Context context)
	{
		// Profile.CONTENT_URI holds the device owner's own contact entry, queried like any other.
		String uri = queryFirst(context, ContactsContract.Profile.CONTENT_URI, ContactsContract.Profile.PHOTO_URI, null, null);
		return uri == null ? null : Uri.parse(uri);
	}
}

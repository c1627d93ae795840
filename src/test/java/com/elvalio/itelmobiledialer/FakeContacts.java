/*
 * Serves the contacts provider's queries from an in-memory SQLite database made in onCreate. The
 * first segment of the URI path picks a table or view, with data mapped to phones, and later
 * segments add a filter clause that is ANDed with the caller's selection. add() writes a contact
 * and its numbers and notifies observers, and update writes contacts rows by id. Every cursor it
 * serves is kept, so openCursors can check that callers close them.
 */
package com.elvalio.itelmobiledialer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the device's contacts provider, which Robolectric lacks: the ContactsContract
 * queries the app makes (contacts, name filter, one contact, its photo, phone numbers, phone lookup,
 * the user's own profile, empty)
 * and STARRED updates, served from an in-memory database that a test fills with add().
 */
public final class FakeContacts extends ContentProvider
{
	private SQLiteDatabase db;
	/**
	 * Cursors are kept even after they close, so openCursors can count those left open.
	 */
	private final List<Cursor> served = new ArrayList<>();

	public static FakeContacts install()
	{
		// Registers under the contacts authority, so the app's ContentResolver calls reach this
		// provider.
		return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT, photo_id INTEGER, "
				+ "has_phone_number INTEGER, starred INTEGER DEFAULT 0, photo_uri TEXT, data15 BLOB)");
		db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY, photo_uri TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, data3 TEXT, digits TEXT)");
		// phones joins each number to its contact's name, lookup key and photo URI; phone_lookup
		// exposes contact_id as _id and matches on digits.
		db.execSQL("CREATE VIEW phones AS SELECT data.*, lookup, display_name, photo_uri FROM data JOIN contacts ON contact_id = contacts._id");
		db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name, photo_uri, digits FROM phones");
		return true;
	}

	/** Adds a contact with its numbers and their Phone.TYPE ("5550101", "2", ...); photo may be null. */
	public long add(String name, byte[] photo, String... numbers)
	{
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		// The lookup key comes from the name, so two contacts of the same name share one key.
		contact.put("lookup", "key-" + name);
		contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
		// Android's BitmapFactory takes the null stream of a contact without a photo, Robolectric's
		// throws: such a contact serves an empty photo, and no photo_id says it has none.
		contact.put("data15", photo == null ? new byte[0] : photo);
		contact.put("photo_id", photo == null ? null : 1);
		long id = db.insert("contacts", null, contact);
		// numbers alternates number and type, so ("5550101", "2") is one number of type 2; an odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < numbers.length; i += 2)
		{
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("data1", numbers[i]);
			phone.put("data2", Integer.parseInt(numbers[i + 1]));
			// Keeps digits only: "555-0101" is stored as "5550101", which is what phone_lookup
			// compares against.
			phone.put("digits", numbers[i].replaceAll("\\D", ""));
			db.insert("data", null, phone);
		}
		// Notifying the authority reaches every cursor registered in query, so open lists reload.
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return id;
	}

	/** How many of the cursors it served are still open. */
	public long openCursors()
	{
		return served.stream().filter(cursor -> !cursor.isClosed()).count();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
	{
		List<String> path = uri.getPathSegments();
		// Path "contacts/filter/Al" gives display_name LIKE 'Al%', "contacts/7" gives _id = 7, and
		// "data/..." reads the phones view.
		String table = path.get(0).equals("data") ? "phones" : path.get(0);
		// "1" is true in SQL, so with no path filter every row matches.
		String where = "1";
		if (table.equals("phone_lookup"))
		{
			where = "digits = '" + path.get(1).replaceAll("\\D", "") + "'";
		}
		else if (table.equals("contacts") && path.size() > 2 && path.get(1).equals("filter"))
		{
			where = "display_name LIKE '" + path.get(2).replace("'", "''") + "%'";
		}
		else if (table.equals("contacts") && path.size() > 1)
		{
			where = "_id = " + Long.parseLong(path.get(1));
		}
		// The caller's selection is bracketed, so an OR inside it cannot escape the AND with the
		// path filter.
		Cursor cursor = db.query(table, projection, selection == null ? where : "(" + selection + ") AND " + where, args,
				null, null, sort);
		// Every cursor watches the whole authority, so any add or update notifies all of them.
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		served.add(cursor);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		// Always updates contacts, taking the URI's last segment as the id; the caller's selection
		// and args are ignored.
		int count = db.update("contacts", values, "_id = ?", new String[] { uri.getLastPathSegment() });
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		throw new UnsupportedOperationException();
	}
}

/*
 * SQLite store behind the dialer, all in one database reached through the process-wide instance
 * from getInstance. It holds the call log, app-user contacts with presence, chat messages and
 * groups, money transfers and money country codes. Readers return cursors tagged with a per-table
 * uri, and writers call changed with the same uri, so a cursor's observers refresh after every
 * write made through this class. Callers own the cursors returned by the public query methods and
 * must close them; the internal single-value queries close their own.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.Collections;

/**
 * The app's one database. A cursor it returns is tied to a notification uri per table, and every
 * write notifies that uri, so a loader that watches its cursor sees the change.
 */
public final class ContactManager extends SQLiteOpenHelper
{
	/**
	 * Used here only as keys for notifyChange and setNotificationUri.
	 */
	public static final Uri CALL_LOG_URI = Uri.parse("content://com.elvalio.mobiledialer.apollo.max_tone/calllog");
	public static final Uri TRANSACTIONS_URI = Uri.parse("content://com.elvalio.mobiledialer.apollo.max_tone/transactions");
	public static final Uri MESSAGES_URI = Uri.parse("content://com.elvalio.mobiledialer.apollo.max_tone/messages");
	public static final Uri GROUPS_URI = Uri.parse("content://com.elvalio.mobiledialer.apollo.max_tone/groups");
	public static final Uri IMS_CONTACTS_URI = Uri.parse("content://com.elvalio.mobiledialer.apollo.max_tone/contacts");

	private static ContactManager instance;
	private final Context context;

	private ContactManager(Context context)
	{
		// Database file mobiledialer.db at schema version 1; onCreate runs only when the file does
		// not exist yet.
		super(context, "mobiledialer.db", null, 1);
		this.context = context;
	}

	public static synchronized ContactManager getInstance(Context context)
	{
		Context app = context.getApplicationContext();
		// The application context is kept rather than the caller's, so no Activity is held. A
		// different application context replaces the instance after the old one is closed.
		if (instance == null || instance.context != app)
		{
			if (instance != null)
			{
				instance.close();
			}
			instance = new ContactManager(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, duration TEXT, "
				+ "mininsec INTEGER, type INTEGER, date INTEGER)");
		// number is UNIQUE, so there is one row per app user; updateImsContact's update-or-insert
		// works against it.
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT UNIQUE, name TEXT, "
				+ "presencestate INTEGER, presencenote TEXT, subscriberimagehash TEXT)");
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, groupid TEXT, "
				+ "messagecontent TEXT, messagetype INTEGER, date INTEGER, deliverystatus INTEGER, unread INTEGER DEFAULT 0)");
		// groupid is the key, so saveGroup's replace overwrites an existing group's row.
		db.execSQL("CREATE TABLE groups (groupid TEXT PRIMARY KEY, groupname TEXT, members TEXT, admin INTEGER, "
				+ "active INTEGER)");
		db.execSQL("CREATE TABLE transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid INTEGER, "
				+ "number TEXT, amount TEXT, status INTEGER, date INTEGER)");
		db.execSQL("CREATE TABLE moneycountries (code TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	private void changed(Uri uri)
	{
		// A null observer excludes no one, so every registered observer of the uri is told,
		// including the cursors returned below.
		context.getContentResolver().notifyChange(uri, null);
	}

	/** Type 0 outgoing, 1 incoming, 2 missed, 3 callthrough; duration in seconds. */
	public long addCallLog(String number, int type, long date, long durationInSec, int minInSec)
	{
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("type", type);
		values.put("date", date);
		// duration is a TEXT column, so the seconds are stored as their decimal string.
		values.put("duration", String.valueOf(durationInSec));
		values.put("mininsec", minInSec);
		long id = getWritableDatabase().insert("calllog", null, values);
		// Notifies even when insert failed and returned -1.
		changed(CALL_LOG_URI);
		return id;
	}

	/** The newest rows first, at most limit of them; types null means every type. */
	public Cursor getCallLogs(int limit, int[] types)
	{
		String selection = null;
		String[] args = null;
		if (types != null)
		{
			args = new String[types.length];
			for (int i = 0; i < types.length; i++)
			{
				args[i] = String.valueOf(types[i]);
			}
			// types {1, 2} becomes "type IN (?,?)" with args "1" and "2", so the values are bound,
			// never pasted into the SQL.
			selection = "type IN (" + TextUtils.join(",", Collections.nCopies(types.length, "?")) + ")";
		}
		// A negative limit means no upper bound in SQLite.
		Cursor cursor = getReadableDatabase().query("calllog", null, selection, args, null, null, "date DESC",
				String.valueOf(limit));
		cursor.setNotificationUri(context.getContentResolver(), CALL_LOG_URI);
		return cursor;
	}

	/** ids is a comma list such as "4,9,12"; an empty list deletes nothing. */
	public void deleteCallLogs(String ids)
	{
		if (TextUtils.isEmpty(ids))
		{
			return;
		}
		// "4,9,12" gives three args and "_id IN (?,?,?)".
		String[] args = ids.split(",");
		getWritableDatabase().delete("calllog",
				"_id IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")", args);
		changed(CALL_LOG_URI);
	}

	public void deleteAllCallLogs()
	{
		getWritableDatabase().delete("calllog", null, null);
		changed(CALL_LOG_URI);
	}

	/**
	 * Adds the app user with this number (as the server names it, digits only) or updates it; a null
	 * name keeps the stored one. Presence state 1 online, 2 busy, 3 away, else offline.
	 */
	public void updateImsContact(String number, String name, int presenceState, String presenceNote)
	{
		ContentValues values = new ContentValues();
		values.put("number", number);
		if (name != null)
		{
			values.put("name", name);
		}
		values.put("presencestate", presenceState);
		values.put("presencenote", presenceNote);
		SQLiteDatabase db = getWritableDatabase();
		// update returns the count of rows changed, and 0 means this number has no row yet. The
		// same values are then inserted, leaving name null when none was given.
		if (db.update("contacts", values, "number = ?", new String[] { number }) == 0)
		{
			db.insert("contacts", null, values);
		}
		changed(IMS_CONTACTS_URI);
	}

	/** The hash of the profile picture last fetched for this app user. */
	public void setImageHash(String number, String hash)
	{
		ContentValues values = new ContentValues();
		values.put("subscriberimagehash", hash);
		// Changes nothing when the number has no row; no row is created here.
		getWritableDatabase().update("contacts", values, "number = ?", new String[] { number });
		changed(IMS_CONTACTS_URI);
	}

	/** The app users with their presence, by name then number. */
	public Cursor getImsContacts()
	{
		// NOCASE sorts names regardless of case, rows with a null name sort before all others, and
		// number orders equal names.
		Cursor cursor = getReadableDatabase().query("contacts", null, null, null, null, null, "name COLLATE NOCASE, number");
		cursor.setNotificationUri(context.getContentResolver(), IMS_CONTACTS_URI);
		return cursor;
	}

	/**
	 * Whether a number is an app user's: its digits-only form is a number of the contacts table.
	 * Every app-user mark rests on this test.
	 */
	public boolean isAppUser(String digits)
	{
		// Exact text match, so the caller must pass digits only: "+1 555-0100" matches only as
		// "15550100".
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "contacts", "number = ?", new String[] { digits }) > 0;
	}

	/** Whether one of the numbers of the Android contact with this lookup key is an app user's. */
	public boolean isCallFreeContact(String lookupKey)
	{
		// Reads the platform contacts provider, not this database, then tests each of the
		// contact's numbers here.
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				Phone.LOOKUP_KEY + " = ?", new String[] { lookupKey }, null);
		if (cursor == null)
		{
			return false;
		}
		try
		{
			while (cursor.moveToNext())
			{
				// Stops at the first number that belongs to an app user.
				if (isAppUser(cursor.getString(0).replaceAll("\\D", "")))
				{
					return true;
				}
			}
			return false;
		}
		finally
		{
			// Also runs on the early true return, so the cursor is always closed.
			cursor.close();
		}
	}

	/**
	 * Stores a chat message: type 0 sent, 1 received, 2 a system line; groupId null for a one-to-one
	 * chat. Delivery status -1 trying, 100 pending, 200 delivered, 404 failed, 1000 file in transfer.
	 */
	public long addMessage(String number, String groupId, String content, int type, int deliveryStatus, boolean unread)
	{
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("groupid", groupId);
		values.put("messagecontent", content);
		values.put("messagetype", type);
		// The timestamp is taken here, in milliseconds; callers cannot set it.
		values.put("date", System.currentTimeMillis());
		values.put("deliverystatus", deliveryStatus);
		values.put("unread", unread ? 1 : 0);
		long id = getWritableDatabase().insert("messages", null, values);
		changed(MESSAGES_URI);
		return id;
	}

	public void updateDeliveryStatus(long id, int deliveryStatus)
	{
		ContentValues values = new ContentValues();
		values.put("deliverystatus", deliveryStatus);
		getWritableDatabase().update("messages", values, "_id = ?", new String[] { String.valueOf(id) });
		changed(MESSAGES_URI);
	}

	/** Adds a group chat or replaces it; members are the numbers joined with ";". */
	public void saveGroup(String groupId, String name, String members, boolean admin, boolean active)
	{
		ContentValues values = new ContentValues();
		values.put("groupid", groupId);
		values.put("groupname", name);
		values.put("members", members);
		values.put("admin", admin ? 1 : 0);
		values.put("active", active ? 1 : 0);
		// Messages are notified too, because getHistory joins group names, which this call may
		// change.
		getWritableDatabase().insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		changed(GROUPS_URI);
		changed(MESSAGES_URI);
	}

	/** The unread messages of the one-to-one chat with this number. */
	public int getNotificationCount(String number)
	{
		// Only one-to-one rows count; a group message from the same number is excluded.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "messages",
				"number = ? AND groupid IS NULL AND unread = 1", new String[] { number });
	}

	/** The unread messages of this group chat. */
	public int getUnreadCountForGroup(String groupId)
	{
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "messages", "groupid = ? AND unread = 1",
				new String[] { groupId });
	}

	/** Marks the chat (the group's when groupId is set, else the number's) read; the count of rows changed. */
	public int markRead(String number, String groupId)
	{
		ContentValues values = new ContentValues();
		values.put("unread", 0);
		// groupId takes precedence: when both are given, only the group is marked.
		int rows = groupId != null
				? getWritableDatabase().update("messages", values, "groupid = ? AND unread = 1", new String[] { groupId })
				: getWritableDatabase().update("messages", values, "number = ? AND groupid IS NULL AND unread = 1",
						new String[] { String.valueOf(number) });
		// Skipping the notification when nothing changed keeps observing cursors from requerying
		// after a call that marked nothing.
		if (rows > 0)
		{
			changed(MESSAGES_URI);
		}
		return rows;
	}

	/** A number as the chat stores it: its digits (null stays null). */
	public String formatNumber(String number)
	{
		return number == null ? null : number.replaceAll("\\D", "");
	}

	/** 1 online, 2 busy, 3 away, 4 offline (also for a number that is no app user's, or null). */
	public int getPresence(String number)
	{
		Cursor cursor = getReadableDatabase().rawQuery("SELECT presencestate FROM contacts WHERE number = ?",
				new String[] { String.valueOf(number) });
		try
		{
			// A missing row gives 4, and stored values outside 1 to 3, such as 0, are also
			// reported as 4.
			int state = cursor.moveToFirst() ? cursor.getInt(0) : 4;
			return state >= 1 && state <= 3 ? state : 4;
		}
		finally
		{
			cursor.close();
		}
	}

	/** 1 when the number's user is online, else 0. */
	public int getOnlineState(String number)
	{
		return getPresence(number) == 1 ? 1 : 0;
	}

	/** One column of the group's row, or null without that group. */
	private String groupField(String groupId, String column)
	{
		// column is pasted into the SQL; every caller here passes a constant column name.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT " + column + " FROM groups WHERE groupid = ?",
				new String[] { String.valueOf(groupId) });
		try
		{
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	public String getGroupName(String groupId)
	{
		return groupField(groupId, "groupname");
	}

	/** The group's member numbers; none without that group. */
	public String[] getGroupMembers(String groupId)
	{
		String members = groupField(groupId, "members");
		// "111;222" gives {"111", "222"}; a missing group or empty members gives an empty array.
		return TextUtils.isEmpty(members) ? new String[0] : members.split(";");
	}

	/** 1 when the user is the group's admin, else 0. */
	public int getGroupAdminFlag(String groupId)
	{
		// The INTEGER column is read as text, so 1 compares as "1"; a missing group gives 0.
		return "1".equals(groupField(groupId, "admin")) ? 1 : 0;
	}

	/** 1 while the user is a member of the group, else 0. */
	public int getGroupActiveFlag(String groupId)
	{
		return "1".equals(groupField(groupId, "active")) ? 1 : 0;
	}

	/**
	 * A chat's messages, the last limit of them, oldest first: the group's when groupId is set, else
	 * the one-to-one chat's with this number.
	 */
	public Cursor getMessages(String number, String groupId, int limit)
	{
		String where = groupId != null ? "groupid = ?" : "number = ? AND groupid IS NULL";
		// The inner query takes the newest limit rows by _id, and the outer one puts them back in
		// ascending order. With ids 1 to 50 and limit 20, rows 31 to 50 come back oldest first.
		// Order follows insert order, not date. The two bound values are the group id or number
		// for the where clause, then the limit.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM (SELECT _id, number, groupid, messagecontent, "
				+ "messagetype, date, deliverystatus FROM messages WHERE " + where + " ORDER BY _id DESC LIMIT ?) "
				+ "ORDER BY _id", new String[] { String.valueOf(groupId != null ? groupId : number), String.valueOf(limit) });
		cursor.setNotificationUri(context.getContentResolver(), MESSAGES_URI);
		return cursor;
	}

	/**
	 * One row per chat, its last message, the newest chat first, at most limit of them; a filter
	 * keeps the chats whose number, last message or group name holds it.
	 */
	public Cursor getHistory(String filter, int limit)
	{
		// A null filter gives "%%", which matches any non-null text; a % or _ inside filter acts
		// as a LIKE wildcard.
		String like = "%" + (filter == null ? "" : filter) + "%";
		// The subquery groups rows by groupid plus number-or-null. All messages of a group share
		// (groupid, NULL), while one-to-one messages share (NULL, number), and MAX(_id) picks each
		// chat's last message. _id breaks ties between chats whose last messages share a date.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT m._id, m.number, m.messagecontent, m.messagetype, "
				+ "m.date, m.groupid, m.deliverystatus FROM messages m LEFT JOIN groups g ON g.groupid = m.groupid "
				+ "WHERE m._id IN (SELECT MAX(_id) FROM messages GROUP BY groupid, CASE WHEN groupid IS NULL THEN number END) "
				+ "AND (m.number LIKE ? OR m.messagecontent LIKE ? OR g.groupname LIKE ?) "
				+ "ORDER BY m.date DESC, m._id DESC LIMIT ?", new String[] { like, like, like, String.valueOf(limit) });
		cursor.setNotificationUri(context.getContentResolver(), MESSAGES_URI);
		return cursor;
	}

	/** Deletes the one-to-one chats with these numbers (a comma list). */
	public void deleteMessagesByNumbers(String numbers)
	{
		// The column text is prefixed to " IN (...)", giving "groupid IS NULL AND number IN
		// (?,?)", so group messages from these numbers stay.
		deleteMessagesIn("groupid IS NULL AND number", numbers);
	}

	/** Deletes the group chats with these ids (a comma list). */
	public void deleteMessagesByGroupIds(String groupIds)
	{
		deleteMessagesIn("groupid", groupIds);
	}

	private void deleteMessagesIn(String column, String list)
	{
		if (TextUtils.isEmpty(list))
		{
			return;
		}
		// Each comma-separated piece becomes one bound argument.
		String[] args = list.split(",");
		getWritableDatabase().delete("messages",
				column + " IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")", args);
		changed(MESSAGES_URI);
	}

	/** Deletes every one-to-one message. */
	public void deleteAllMessages()
	{
		getWritableDatabase().delete("messages", "groupid IS NULL", null);
		changed(MESSAGES_URI);
	}

	/** Deletes every group message. */
	public void deleteAllGroupMessages()
	{
		getWritableDatabase().delete("messages", "groupid IS NOT NULL", null);
		changed(MESSAGES_URI);
	}

	/** Deletes one message of the one-to-one chat with this number. */
	public void deleteMessage(String number, long id)
	{
		// Matching on number as well means an id belonging to another number's message deletes
		// nothing.
		getWritableDatabase().delete("messages", "_id = ? AND number = ?", new String[] { String.valueOf(id), number });
		changed(MESSAGES_URI);
	}

	/** Deletes one message of this group chat. */
	public void deleteGroupMessage(String groupId, long id)
	{
		getWritableDatabase().delete("messages", "_id = ? AND groupid = ?", new String[] { String.valueOf(id), groupId });
		changed(MESSAGES_URI);
	}

	/** A mobile money transfer. */
	public void addTransaction(TransactionRecord record)
	{
		ContentValues values = new ContentValues();
		values.put("transactionid", record.transactionId);
		values.put("number", record.number);
		values.put("amount", record.amount);
		values.put("status", record.status);
		values.put("date", record.date);
		getWritableDatabase().insert("transactions", null, values);
		changed(TRANSACTIONS_URI);
	}

	/** False when no transfer has this id. */
	public boolean updateTransactionStatus(int transactionId, int status)
	{
		ContentValues values = new ContentValues();
		values.put("status", status);
		int rows = getWritableDatabase().update("transactions", values, "transactionid = ?",
				new String[] { String.valueOf(transactionId) });
		// Notifies even when no row matched; only the return value tells the caller.
		changed(TRANSACTIONS_URI);
		return rows > 0;
	}

	/** Every transfer, the newest first. */
	public Cursor getTransactions()
	{
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT _id, transactionid, number, amount, status, date FROM transactions ORDER BY date DESC", null);
		cursor.setNotificationUri(context.getContentResolver(), TRANSACTIONS_URI);
		return cursor;
	}

	/** The codes of the countries that the mobile money operator serves, as its last login gave them. */
	public String[] getCountryCodes()
	{
		Cursor cursor = getReadableDatabase().rawQuery("SELECT code FROM moneycountries", null);
		try
		{
			// Sized from getCount before the loop, which fills the array in cursor order.
			String[] codes = new String[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++)
			{
				codes[i] = cursor.getString(0);
			}
			return codes;
		}
		finally
		{
			cursor.close();
		}
	}

	public void setCountryCodes(String[] codes)
	{
		SQLiteDatabase db = getWritableDatabase();
		// Runs as one transaction: the old list is deleted and the new one inserted together. If
		// an insert throws, endTransaction rolls back to the old list. No uri is notified for this
		// table.
		db.beginTransaction();
		try
		{
			db.delete("moneycountries", null, null);
			for (String code : codes)
			{
				ContentValues values = new ContentValues();
				values.put("code", code);
				db.insert("moneycountries", null, values);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
}

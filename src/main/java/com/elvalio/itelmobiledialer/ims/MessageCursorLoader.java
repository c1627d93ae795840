/*
 * Runs on the loader's background thread and reads which chat to load from SendMessageActivity's
 * static number, groupId and isGroup, and the page size and page count from the activity. The
 * limit grows with loadGeneration: with pageSize 20 and loadGeneration 3, getMessages is asked for
 * 60 rows. The cursor's count is written back to activity.loadedCount, and the observer registered
 * on the cursor forces a new load whenever its content changes.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.data.ContactManager;

/**
 * The open chat's messages, the last pageSize of them for each page the chat has reached, oldest
 * first; a group that the server has not yet created has none. Loading marks the chat read, and it
 * loads again when a message changes.
 */
final class MessageCursorLoader extends CursorLoader
{
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private final SendMessageActivity activity;

	MessageCursorLoader(SendMessageActivity activity, Context context)
	{
		super(context);
		this.activity = activity;
	}

	@Override
	public Cursor loadInBackground()
	{
		ContactManager db = ContactManager.getInstance(getContext());
		String number = SendMessageActivity.number;
		String groupId = SendMessageActivity.groupId;
		// Only a group chat's missing id is replaced; a one-to-one chat keeps a null groupId.
		if (SendMessageActivity.isGroup && groupId == null)
		{
			groupId = "";
		}
		// Happens before the query on every load, including the reloads that the observer
		// triggers.
		db.markRead(number, groupId);
		Cursor cursor = db.getMessages(number, groupId, activity.pageSize * activity.loadGeneration);
		activity.loadedCount = cursor.getCount();
		cursor.registerContentObserver(observer);
		return cursor;
	}
}

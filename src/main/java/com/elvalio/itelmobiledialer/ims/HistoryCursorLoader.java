/*
 * Queries the history for as many rows as the pages reached allow, records the row count on the
 * fragment, and registers the loader's observer so a data change reloads it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.data.ContactManager;

/**
 * The chat history: one row per chat, its last message, the newest first, as many pages as the
 * fragment has reached, filtered by its search text; loads again when a message changes.
 */
final class HistoryCursorLoader extends CursorLoader
{
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private final ImsHistoryFragment fragment;

	HistoryCursorLoader(ImsHistoryFragment fragment, Context context)
	{
		super(context);
		this.fragment = fragment;
	}

	@Override
	public Cursor loadInBackground()
	{
		// The limit is pages times page size; for example, page 3 with 20 rows a page asks for 60
		// rows.
		Cursor cursor = ContactManager.getInstance(getContext()).getHistory(fragment.searchQuery,
				fragment.loaderPage * fragment.pageSize);
		// Written from the loader's background thread.
		fragment.cursorCount = cursor.getCount();
		cursor.registerContentObserver(observer);
		return cursor;
	}
}

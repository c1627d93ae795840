/*
 * Runs one call log page's query off the main thread and owns the lifetime of the resulting
 * cursor. Each package constructor serves one fragment type: it fixes the call types, reads that
 * fragment's page count once, and builds a Target that writes the cursor and its row count into
 * the fragment just before delivery. A content observer on every cursor makes the loader reload
 * when the data changes. Replaced or cancelled cursors are closed here.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.elvalio.itelmobiledialer.data.ContactManager;

/**
 * Loads the newest 50 rows per page of one call log page's types, hands the cursor and its row
 * count to the fragment, and loads again when the table changes.
 */
final class CallLogCursorLoader extends AsyncTaskLoader<Cursor>
{
	/**
	 * The query limit is PAGE_SIZE times the page count, so a page count of 3 asks for 150 rows.
	 */
	private static final int PAGE_SIZE = 50;

	/** Receives each delivered cursor on the main thread. */
	private interface Target
	{
		void set(Cursor cursor);
	}

	private final int[] types;
	private final int pages;
	private final Target target;
	/**
	 * One observer serves every cursor this loader returns. On a change it reloads while the
	 * loader is started, or marks the content changed so that onStartLoading reloads later.
	 */
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private Cursor cursor;

	/** The access number page: callthrough calls only. */
	CallLogCursorLoader(final AccessNumberCallLogFragment fragment, Context context)
	{
		this(context, new int[] { 3 }, fragment.loadCount, new Target()
		{
			public void set(Cursor c)
			{
				fragment.cursor = c;
				fragment.currentCount = c.getCount();
			}
		});
	}

	/** The page of every call. */
	CallLogCursorLoader(final AllCallLogFragment fragment, Context context)
	{
		this(context, null, fragment.pageNumber, new Target()
		{
			public void set(Cursor c)
			{
				fragment.cursor = c;
				fragment.loadedCount = c.getCount();
			}
		});
	}

	/** The VoIP page: outgoing, incoming and missed calls. */
	CallLogCursorLoader(final VoipCallLogFragment fragment, Context context)
	{
		this(context, new int[] { 0, 1, 2 }, fragment.pageIndex, new Target()
		{
			public void set(Cursor c)
			{
				fragment.cursor = c;
				fragment.itemCount = c.getCount();
			}
		});
	}

	private CallLogCursorLoader(Context context, int[] types, int pages, Target target)
	{
		super(context);
		this.types = types;
		this.pages = pages;
		this.target = target;
	}

	@Override
	public Cursor loadInBackground()
	{
		Cursor result = ContactManager.getInstance(getContext()).getCallLogs(PAGE_SIZE * pages, types);
		// Counting here makes a lazily filled cursor run its query on the background thread rather
		// than on first use on the main thread.
		result.getCount();
		result.registerContentObserver(observer);
		return result;
	}

	@Override
	public void deliverResult(Cursor result)
	{
		if (isReset())
		{
			result.close();
			return;
		}
		Cursor old = cursor;
		cursor = result;
		if (isStarted())
		{
			// The fragment's fields are set before super.deliverResult, so onLoadFinished already
			// sees the new cursor and row count.
			target.set(result);
			super.deliverResult(result);
		}
		// The old cursor is closed only after the new one has been delivered, so the adapter never
		// holds a closed cursor while it swaps.
		if (old != null && old != result && !old.isClosed())
		{
			old.close();
		}
	}

	@Override
	protected void onStartLoading()
	{
		if (cursor != null)
		{
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null)
		{
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading()
	{
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor result)
	{
		if (result != null && !result.isClosed())
		{
			result.close();
		}
	}

	@Override
	protected void onReset()
	{
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		cursor = null;
	}
}

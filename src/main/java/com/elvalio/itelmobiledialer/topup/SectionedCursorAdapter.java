/*
 * Builds the header and row lists once, in the constructor, and never changes them, so later
 * changes to the cursor do not show. Subclasses draw the views and map a list position back to a
 * cursor row through headerOffsets.
 */
package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists a cursor's rows with a header before the first row of each day. The cursor is sorted by
 * its date column (ms), so each day's rows stand together. A list position counts the headers:
 * headerOffsets holds, for each position, the headers up to it (a row's cursor position is its
 * list position less that), and sectionHeaders a header's text (null at a row).
 */
public abstract class SectionedCursorAdapter extends BaseAdapter
{
	protected final Cursor cursor;
	protected final ArrayList<Integer> headerOffsets = new ArrayList<Integer>();
	protected final ArrayList<String> sectionHeaders = new ArrayList<String>();

	protected SectionedCursorAdapter(Cursor cursor, String dateColumn)
	{
		this.cursor = cursor;
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
		int column = cursor.getColumnIndex(dateColumn);
		int headers = 0;
		String day = null;
		// moveToPosition returns false past the last row, which ends the loop; an empty cursor
		// gives no entries and a count of 0.
		for (int row = 0; cursor.moveToPosition(row); row++)
		{
			String rowDay = format.format(new Date(cursor.getLong(column)));
			if (!rowDay.equals(day))
			{
				day = rowDay;
				headers++;
				// A header stores its own count too: days A, A, B give headerOffsets [1,1,1,2,2],
				// so the row at list position 4 is cursor row 4 - 2 = 2.
				headerOffsets.add(headers);
				sectionHeaders.add(day);
			}
			headerOffsets.add(headers);
			sectionHeaders.add(null);
		}
	}

	@Override
	public int getCount()
	{
		return headerOffsets.size();
	}

	/** 1 for a header, 0 for a row. */
	@Override
	public int getItemViewType(int position)
	{
		return sectionHeaders.get(position) != null ? 1 : 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public Object getItem(int position)
	{
		return sectionHeaders.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}

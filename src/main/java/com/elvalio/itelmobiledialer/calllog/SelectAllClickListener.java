/*
 * Handles clicks on a page's select-all box for any of the three call log pages. Each constructor
 * wraps its fragment in a Page that reads the fragment's fields on every call. onClick then
 * refills selectedIds from the current cursor's _id column and redraws the list so the row boxes
 * match.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;

/**
 * The select-all box of a call log page: ticked, it selects every loaded row; unticked, none.
 */
final class SelectAllClickListener implements View.OnClickListener
{
	/** Reads the page's fields when the box is clicked, since the loader replaces them. */
	private interface Page
	{
		Cursor cursor();

		ArrayList<Long> selectedIds();

		CursorAdapter adapter();
	}

	private final Page page;

	SelectAllClickListener(final AccessNumberCallLogFragment fragment)
	{
		this(new Page()
		{
			public Cursor cursor() { return fragment.cursor; }
			public ArrayList<Long> selectedIds() { return fragment.selectedIds; }
			public CursorAdapter adapter() { return fragment.adapter; }
		});
	}

	SelectAllClickListener(final AllCallLogFragment fragment)
	{
		this(new Page()
		{
			public Cursor cursor() { return fragment.cursor; }
			public ArrayList<Long> selectedIds() { return fragment.selectedIds; }
			public CursorAdapter adapter() { return fragment.adapter; }
		});
	}

	SelectAllClickListener(final VoipCallLogFragment fragment)
	{
		this(new Page()
		{
			public Cursor cursor() { return fragment.cursor; }
			public ArrayList<Long> selectedIds() { return fragment.selectedIds; }
			public CursorAdapter adapter() { return fragment.adapter; }
		});
	}

	private SelectAllClickListener(Page page)
	{
		this.page = page;
	}

	@Override
	public void onClick(View v)
	{
		ArrayList<Long> ids = page.selectedIds();
		// The list is emptied first, so unticking leaves no selection and ticking never adds an id
		// twice.
		ids.clear();
		Cursor cursor = page.cursor();
		if (((CheckBox) v).isChecked() && cursor != null && cursor.moveToFirst())
		{
			int column = cursor.getColumnIndex("_id");
			// moveToFirst has already placed the cursor on a row, so the do-while reads that row
			// before stepping on. An empty cursor adds nothing.
			do
			{
				ids.add(cursor.getLong(column));
			}
			while (cursor.moveToNext());
		}
		// Redrawing makes each bound row set its checkbox again from selectedIds.
		page.adapter().notifyDataSetChanged();
	}
}

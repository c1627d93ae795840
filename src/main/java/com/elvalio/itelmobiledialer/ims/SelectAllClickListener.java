/*
 * Each click rebuilds both selection sets from scratch out of the fragment's historyCursor. Rows
 * with a groupid go to selectedGroupIds, and the rest go to selectedNumbers by number. Because the
 * sets are cleared first, an unticked box or a null cursor selects nothing; notifyDataSetChanged
 * then redraws the rows' ticks.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.view.View;

/**
 * The select-all box of the history: ticked, it selects every chat shown; cleared, none.
 */
final class SelectAllClickListener implements View.OnClickListener
{
	final ImsHistoryFragment fragment;

	SelectAllClickListener(ImsHistoryFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view)
	{
		fragment.selectedNumbers.clear();
		fragment.selectedGroupIds.clear();
		Cursor cursor = fragment.historyCursor;
		if (fragment.selectAllBox.isChecked() && cursor != null)
		{
			// Moving to -1 first makes moveToNext start at the first row, whatever position the
			// cursor was left at.
			for (cursor.moveToPosition(-1); cursor.moveToNext();)
			{
				String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
				if (groupId != null)
				{
					fragment.selectedGroupIds.add(groupId);
				}
				else
				{
					fragment.selectedNumbers.add(cursor.getString(cursor.getColumnIndex("number")));
				}
			}
		}
		fragment.historyAdapter.notifyDataSetChanged();
	}
}

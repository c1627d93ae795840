/*
 * Reports every long press as unhandled and keeps nothing from the adapter it is given.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.widget.CursorAdapter;
import android.view.View;

/**
 * A long press on a call log row. It leaves the press unhandled, so the row's list opens its
 * context menu (delete) for that row.
 */
final class CallLogItemLongClickListener implements View.OnLongClickListener
{
	CallLogItemLongClickListener(CursorAdapter adapter)
	{
	}

	@Override
	public boolean onLongClick(View v)
	{
		return false;
	}
}

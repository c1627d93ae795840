/*
 * The list reports state changes here, and other code reads the last one through getScrollState;
 * the adapter is redrawn once each time scrolling stops.
 */
package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Remembers a list's scroll state, so that rows skip their photos while the list flings, and binds
 * the rows again when the list comes to rest.
 */
public final class AdapterScrollListener implements AbsListView.OnScrollListener
{
	private final BaseAdapter adapter;
	private int scrollState = SCROLL_STATE_IDLE;

	public AdapterScrollListener(BaseAdapter adapter)
	{
		this.adapter = adapter;
	}

	public int getScrollState()
	{
		return scrollState;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state)
	{
		// Only a move into idle from another state counts as coming to rest, so repeated idle
		// reports rebind nothing.
		boolean rested = state == SCROLL_STATE_IDLE && scrollState != SCROLL_STATE_IDLE;
		scrollState = state;
		if (rested)
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
}

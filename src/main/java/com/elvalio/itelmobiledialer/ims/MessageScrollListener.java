/*
 * Pauses the chat activity's image loader while the list flings; every other state passes false
 * and resumes it, and onScroll does nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.AbsListView;

/** While the message list flings, pictures wait. */
final class MessageScrollListener implements AbsListView.OnScrollListener
{
	final SendMessageActivity activity;

	MessageScrollListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state)
	{
		activity.imageLoader.setPauseWork(state == SCROLL_STATE_FLING);
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total)
	{
	}
}

/*
 * Pauses the members fragment's image loader during a fling; every other scroll state, idle or
 * touch scrolling, passes false and resumes it, and onScroll does nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.AbsListView;

/** While the member list flings, pictures wait. */
final class MembersScrollListener implements AbsListView.OnScrollListener
{
	final ImsGroupMembersFragment fragment;

	MembersScrollListener(ImsGroupMembersFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state)
	{
		fragment.imageLoader.setPauseWork(state == SCROLL_STATE_FLING);
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total)
	{
	}
}

/*
 * Hands the tap to ImsHistoryFragment's static openGroupCreation, passing the fragment this
 * listener was built with.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The history's + button: picks the people and the name of a new group. */
final class CreateGroupClickListener implements View.OnClickListener
{
	final ImsHistoryFragment fragment;

	CreateGroupClickListener(ImsHistoryFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view)
	{
		ImsHistoryFragment.openGroupCreation(fragment);
	}
}

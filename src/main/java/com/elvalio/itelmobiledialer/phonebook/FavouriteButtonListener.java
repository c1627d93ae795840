/*
 * Passes the contact id as a string to ContactUtils.toggleFavourite, then has the activity redraw
 * its star.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactUtils;

/**
 * The star of the details screen: stars or unstars the contact and shows the new state.
 */
final class FavouriteButtonListener implements View.OnClickListener
{
	final ShowDetailsActivity activity;

	FavouriteButtonListener(ShowDetailsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		ContactUtils.toggleFavourite(activity, activity.contactId + "", 0);
		// The icon is redrawn only after the toggle call returns.
		activity.updateFavouriteIcon();
	}
}

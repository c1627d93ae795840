/*
 * Opens the members dialog with the group's numbers, or with a one-element array holding the
 * chat's number, as chosen by the static isGroup flag.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** A tap on the header shows the group's members, or the one-to-one chat's contact. */
final class ContactInfoClickListener implements View.OnClickListener
{
	final SendMessageActivity activity;

	ContactInfoClickListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		activity.showMembersDialog(SendMessageActivity.isGroup ? activity.groupNumbers
				: new String[] { SendMessageActivity.number });
	}
}

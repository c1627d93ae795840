/*
 * Opens IMSPeopleSelectionActivity with the activity's groupNumbers as its numbers extra, so only
 * members are offered; the answer comes back to the chat under request code 1002.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/** "Remove people" (the group's admin): picks among the group's members. */
final class RemoveMembersClickListener implements View.OnClickListener
{
	final SendMessageActivity activity;

	RemoveMembersClickListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		Intent intent = new Intent(activity, IMSPeopleSelectionActivity.class);
		intent.putExtra("numbers", activity.groupNumbers);
		activity.startActivityForResult(intent, 1002);
	}
}

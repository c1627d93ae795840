/*
 * Builds a new name dialog on each tap and wires OK to read the typed name and rename the group.
 * Cancel only dismisses. The dialog is then shown under the tag changegroupname.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** "Change group name": asks for the name; OK renames the group. */
final class ChangeGroupNameClickListener implements View.OnClickListener
{
	final SendMessageActivity activity;

	ChangeGroupNameClickListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		final SendMessageActivity.ChangeGroupNameDialog dialog = new SendMessageActivity.ChangeGroupNameDialog();
		dialog.setOkListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The name is read before dismiss is called.
				activity.changeGroupName(dialog.getGroupName());
				dialog.dismiss();
			}
		}).setCancelListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		}).show(activity.getSupportFragmentManager(), "changegroupname");
	}
}

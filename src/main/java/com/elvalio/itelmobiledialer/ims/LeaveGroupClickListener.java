/*
 * Sends the engine's leavegroup command for the group in SendMessageActivity's static groupId,
 * then finishes the chat activity it was built with.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** "Leave chat": the engine takes the user out of the group, and the chat closes. */
final class LeaveGroupClickListener implements View.OnClickListener
{
	final SendMessageActivity activity;

	LeaveGroupClickListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		activity.sendDialerCommand("leavegroup", SendMessageActivity.groupId);
		activity.finish();
	}
}

/*
 * Reads the activity's groupNumbers and groupName when it runs, not when it is built, so any
 * change made to them before then is used.
 */
package com.elvalio.itelmobiledialer.ims;

/** Asks the engine to create the new chat's group with its members and name. */
final class CreateGroupRunnable implements Runnable
{
	final SendMessageActivity activity;

	CreateGroupRunnable(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	public void run()
	{
		activity.createGroup(activity.groupNumbers, activity.groupName);
	}
}

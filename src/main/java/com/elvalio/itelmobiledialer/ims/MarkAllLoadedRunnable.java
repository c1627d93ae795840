/*
 * Holds the chat activity, but its run does nothing, so posting it leaves the message list
 * untouched.
 */
package com.elvalio.itelmobiledialer.ims;

/** Runs when no older messages came in: the list stays where it is. */
final class MarkAllLoadedRunnable implements Runnable
{
	final SendMessageActivity activity;

	MarkAllLoadedRunnable(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	public void run()
	{
	}
}

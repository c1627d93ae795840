/*
 * Selects the row in the activity's currentPosition as it stands when run executes, not when the
 * runnable was built.
 */
package com.elvalio.itelmobiledialer.ims;

/** After an older page came in above, keeps the message that was at the top in sight. */
final class ScrollToPositionRunnable implements Runnable
{
	final SendMessageActivity activity;

	ScrollToPositionRunnable(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	public void run()
	{
		activity.messageList.setSelection(activity.currentPosition);
	}
}

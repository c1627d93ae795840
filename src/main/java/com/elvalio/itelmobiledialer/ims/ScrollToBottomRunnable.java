/*
 * Selects the adapter's last row, at count minus one; for example, a list of 12 messages selects
 * row 11.
 */
package com.elvalio.itelmobiledialer.ims;

/** Shows the last message, the one just sent. */
final class ScrollToBottomRunnable implements Runnable
{
	final SendMessageActivity activity;

	ScrollToBottomRunnable(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	public void run()
	{
		activity.messageList.setSelection(activity.messageAdapter.getCount() - 1);
	}
}

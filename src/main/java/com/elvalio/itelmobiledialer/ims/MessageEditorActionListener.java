/*
 * Any editor action sends, whatever actionId or key event arrives, and returning true tells the
 * TextView that the action was handled.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.widget.TextView;

/** The keyboard's send (or done) key sends the message. */
final class MessageEditorActionListener implements TextView.OnEditorActionListener
{
	final SendMessageActivity activity;

	MessageEditorActionListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		activity.sendMessage();
		return true;
	}
}

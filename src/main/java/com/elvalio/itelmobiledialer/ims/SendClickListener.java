/*
 * Each click calls sendMessage on the chat activity, the same path that the keyboard's action key
 * takes through MessageEditorActionListener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The send button sends the message. */
final class SendClickListener implements View.OnClickListener
{
	final SendMessageActivity activity;

	SendClickListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		activity.sendMessage();
	}
}

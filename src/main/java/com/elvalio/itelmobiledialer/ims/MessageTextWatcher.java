/*
 * Only afterTextChanged acts: each edit sets the three buttons from whether the field is empty.
 * Typing one character swaps in the send button, and deleting the last one brings back the file
 * and sound buttons. The buttons are read from the activity's fields on every call, and the other
 * two callbacks are empty.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * In a one-to-one chat with file transfer, the send button shows while there is text, the file and
 * sound buttons while there is none.
 */
final class MessageTextWatcher implements TextWatcher
{
	final SendMessageActivity activity;

	MessageTextWatcher(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable text)
	{
		boolean typed = text.length() > 0;
		activity.sendButton.setVisibility(typed ? View.VISIBLE : View.GONE);
		activity.fileTransferButton.setVisibility(typed ? View.GONE : View.VISIBLE);
		activity.soundButton.setVisibility(typed ? View.GONE : View.VISIBLE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}

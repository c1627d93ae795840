/*
 * Puts the text given at construction into the activity's R.id.info view; being a Runnable, it can
 * be posted to the UI thread, where view changes belong.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.TextView;

import com.elvalio.mobiledialer.apollo.max_tone.R;

/** Shows the engine's info line (the balance) in the chat's header. */
final class UpdateStatusRunnable implements Runnable
{
	final SendMessageActivity activity;
	final String text;

	UpdateStatusRunnable(SendMessageActivity activity, String text)
	{
		this.activity = activity;
		this.text = text;
	}

	public void run()
	{
		((TextView) activity.findViewById(R.id.info)).setText(text);
	}
}

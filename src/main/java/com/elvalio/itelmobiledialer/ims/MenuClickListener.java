/*
 * Each click calls toggleOptions on the chat activity it was built with; the listener keeps no
 * state of its own.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The header's menu button shows or hides the chat's options. */
final class MenuClickListener implements View.OnClickListener
{
	final SendMessageActivity activity;

	MenuClickListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		activity.toggleOptions();
	}
}

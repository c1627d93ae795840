/*
 * One listener serves all three buttons; the tapped view is passed on, so the activity decides
 * which panel to toggle.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The emoticon, file and sound buttons open (or close) their panel under the input. */
final class AttachmentClickListener implements View.OnClickListener
{
	final SendMessageActivity activity;

	AttachmentClickListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		activity.toggleAttachmentPanel(view);
	}
}

/*
 * Sets the static pickContactPending flag before dismissing the popup, so the flag is in place by
 * the time the popup is gone; the message to forward stays in selectedMessage.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The popup's Forward: once the popup is gone, the chat picks a contact to send the message to. */
final class MessageForwardListener implements View.OnClickListener
{
	final ImsOptionsPopup popup;

	MessageForwardListener(ImsOptionsPopup popup)
	{
		this.popup = popup;
	}

	@Override
	public void onClick(View view)
	{
		SendMessageActivity.pickContactPending = true;
		popup.dismiss();
	}
}

/*
 * Copies the message in SendMessageActivity's static selectedMessage, which the long press on a
 * bubble sets, so it copies whichever message was pressed last. The text goes onto the clipboard
 * under the label "message", the copied toast shows, and the popup is dismissed.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.apollo.max_tone.R;

/** The popup's Copy: the message goes to the clipboard. */
final class MessageCopyListener implements View.OnClickListener
{
	final ImsOptionsPopup popup;

	MessageCopyListener(ImsOptionsPopup popup)
	{
		this.popup = popup;
	}

	@Override
	public void onClick(View view)
	{
		ClipboardManager clipboard = (ClipboardManager) popup.context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("message", SendMessageActivity.selectedMessage));
		Toast.makeText(popup.context, R.string.copied, Toast.LENGTH_SHORT).show();
		popup.dismiss();
	}
}

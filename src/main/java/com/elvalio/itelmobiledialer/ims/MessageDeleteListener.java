package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class MessageDeleteListener implements View.OnClickListener {
    final ImsOptionsPopup popup;

    MessageDeleteListener(ImsOptionsPopup popup) {
        super();
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {

        // Which message is deleted comes from static SendMessageActivity state: groupId in group
        // mode, otherwise selectedNumber, with selectedMessageId as the message id.
        if (SendMessageActivity.isGroup) {
            popup.contacts.deleteGroupMessage(SendMessageActivity.groupId, SendMessageActivity.selectedMessageId.longValue());
        } else {
            popup.contacts.deleteMessage(SendMessageActivity.selectedNumber, SendMessageActivity.selectedMessageId.longValue());
        }
        Toast.makeText(popup.context, R.string.deleted, Toast.LENGTH_SHORT).show();
        popup.dismiss();
    }
}

/*
 * Turns broadcasts into updates of the SendMessageActivity it holds. The intent's extras are
 * tested key by key in a fixed order, and only the first key found is acted on, so a bundle
 * carrying both status_changed and a balance update changes just the presence icon. It reads and
 * writes the activity's static number, groupId and isGroup, and it calls the activity's fields and
 * methods directly for presence, balance, registration state, group name, members, membership and
 * image updates.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class SendMessageReceiver extends BroadcastReceiver {
    final SendMessageActivity activity;

    SendMessageReceiver(SendMessageActivity activity) {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Intents with no extras are ignored.
        if (bundle != null) {
            // -1 means no status key. 1 is online, 2 busy, 3 away and 4 offline; any other value,
            // or another user's presence ("number"), leaves the icon unchanged.
            int statusChanged = bundle.getInt("status_changed", -1);
            if (statusChanged != -1) {
                // String.valueOf turns a missing "number" into the text "null", so this never
                // throws. A mismatch returns before any icon is touched.
                if (!String.valueOf(bundle.getString("number")).equals(SendMessageActivity.number)) {
                    return;
                } else if (statusChanged == 1) {
                    this.activity.presenceIcon.setImageResource(android.R.drawable.presence_online);
                } else if (statusChanged == 4) {
                    this.activity.presenceIcon.setImageResource(android.R.drawable.presence_offline);
                } else if (statusChanged == 2) {
                    this.activity.presenceIcon.setImageResource(android.R.drawable.presence_busy);
                } else if (statusChanged == 3) {
                    this.activity.presenceIcon.setImageResource(android.R.drawable.presence_away);
                }
            } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                this.activity.updateStatusText(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
            } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                this.activity.setActiveState(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            } else if (!bundle.containsKey("com.elvalio.itelmobiledialer.message.group_created")) {
                if (bundle.containsKey("update_group_name")) {
                    // Each group key carries a group id, and an event for any other group is
                    // ignored. While the current groupId is null nothing matches, since
                    // equals(null) is false.
                    if (bundle.getString("update_group_name").equals(SendMessageActivity.groupId)) {
                        // The name is re-read from contacts rather than taken from the intent,
                        // then shown in the header text.
                        this.activity.groupName = this.activity.contacts.getGroupName(SendMessageActivity.groupId);
                        this.activity.nameText.setText(this.activity.groupName);
                    }
                } else if (bundle.containsKey("update_group_members")) {
                    if (bundle.getString("update_group_members").equals(SendMessageActivity.groupId)) {
                        this.activity.groupNumbers = this.activity.contacts.getGroupMembers(SendMessageActivity.groupId);
                        this.activity.updateParticipants();
                    }
                } else if (bundle.containsKey("update_group_info")) {
                    // update_group_info refreshes both members and name, doing the work of the two
                    // branches above together.
                    if (bundle.getString("update_group_info").equals(SendMessageActivity.groupId)) {
                        this.activity.groupNumbers = this.activity.contacts.getGroupMembers(SendMessageActivity.groupId);
                        this.activity.updateParticipants();
                        this.activity.groupName = this.activity.contacts.getGroupName(SendMessageActivity.groupId);
                        this.activity.nameText.setText(this.activity.groupName);
                    }
                } else if (bundle.containsKey("group_left")) {
                    if (bundle.getString("group_left").equals(SendMessageActivity.groupId)) {
                        // The screen is closed first, then a long toast with the activity as its
                        // context reports the removal.
                        this.activity.finish();
                        Toast.makeText(this.activity, R.string.you_have_been_kicked, Toast.LENGTH_LONG).show();
                    }
                } else if (bundle.containsKey("group_joined")) {
                    if (bundle.getString("group_joined").equals(SendMessageActivity.groupId)) {
                        SendMessageActivity.onGroupJoined(this.activity);
                    }
                } else if (bundle.containsKey("image_updated")) {
                    // Not filtered by group: the message id is added to the activity's
                    // updatedImageMessageIds, then the message adapter is told its data changed so
                    // the list redraws.
                    String messageId = bundle.getString("image_updated");
                    this.activity.updatedImageMessageIds.add(messageId);
                    this.activity.messageAdapter.notifyDataSetChanged();
                }
            } else if (SendMessageActivity.isGroup && SendMessageActivity.groupId == null) {
                SendMessageActivity.groupId = bundle.getString("com.elvalio.itelmobiledialer.message.group_created");
                // Text input is switched on only after the group id is known.
                this.activity.messageInput.setEnabled(true);
                this.activity.messageInput.setHint("Enter your text");
            }
        }
    }
}

/*
 * Reads the adapter's fragment on each tap. In selection mode it toggles the row's checkbox;
 * otherwise it starts the chat screen with extras chosen by whether the row has a group id.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * A tap on a history row: in selection mode it ticks the row, else it opens the chat, a group's by
 * its id, name and members, a one-to-one chat by its number.
 */
final class HistoryItemClickListener implements View.OnClickListener
{
	final ImsHistoryFragment.HistoryAdapter adapter;
	final long id;
	final String groupId;
	final String number;

	HistoryItemClickListener(ImsHistoryFragment.HistoryAdapter adapter, long id, String groupId, String number)
	{
		this.adapter = adapter;
		this.id = id;
		this.groupId = groupId;
		this.number = number;
	}

	@Override
	public void onClick(View view)
	{
		ImsHistoryFragment fragment = adapter.fragment;
		if (fragment.selectionMode)
		{
			((CheckBox) view.findViewById(R.id.item_select)).toggle();
			// Returns after toggling the box, so nothing is opened in selection mode.
			return;
		}
		Intent intent = new Intent(fragment.getActivity(), SendMessageActivity.class);
		if (groupId != null)
		{
			// A group's name and members are read from the database at tap time, not taken from
			// the row.
			ContactManager db = ContactManager.getInstance(fragment.getActivity());
			intent.putExtra("groupid", groupId);
			intent.putExtra("groupname", db.getGroupName(groupId));
			intent.putExtra("selectednumbers", db.getGroupMembers(groupId));
		}
		else
		{
			// A one-to-one chat needs only the number.
			intent.putExtra("number", number);
		}
		fragment.startActivity(intent);
	}
}

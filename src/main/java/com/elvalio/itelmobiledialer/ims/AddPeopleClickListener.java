/*
 * Starts the people picker for a result. The activity's static isGroup flag decides both which
 * numbers the picker leaves out and whether it asks for a group name.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/**
 * "Add people": picks app users who are not in the chat yet; a one-to-one chat becomes a new
 * group, so its picker asks for a name too.
 */
final class AddPeopleClickListener implements View.OnClickListener
{
	final SendMessageActivity activity;

	AddPeopleClickListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		Intent intent = new Intent(activity, IMSPeopleSelectionActivity.class);
		intent.putExtra("showgroupname", !SendMessageActivity.isGroup);
		intent.putExtra("excludenumbers", SendMessageActivity.isGroup ? activity.groupNumbers
				: new String[] { SendMessageActivity.number });
		// The picker's answer comes back to the activity's onActivityResult under request code
		// 1001.
		activity.startActivityForResult(intent, 1001);
	}
}

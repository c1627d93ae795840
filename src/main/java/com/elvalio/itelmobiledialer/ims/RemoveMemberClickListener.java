/*
 * Sends removegroupmember with the group id and this row's number, then drops the number from the
 * fragment's local members collection at once. Restarting loader 0 shows the change without
 * waiting for the engine.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The admin's remove button on a member: the engine takes the member out of the group. */
final class RemoveMemberClickListener implements View.OnClickListener
{
	final ImsGroupMembersFragment.MemberAdapter adapter;
	final String number;

	RemoveMemberClickListener(ImsGroupMembersFragment.MemberAdapter adapter, String number)
	{
		this.adapter = adapter;
		this.number = number;
	}

	@Override
	public void onClick(View view)
	{
		ImsGroupMembersFragment fragment = adapter.fragment;
		fragment.sendIntentMessageToDialer("removegroupmember", fragment.groupId, number);
		fragment.members.remove(number);
		fragment.getLoaderManager().restartLoader(0, null, fragment);
	}
}

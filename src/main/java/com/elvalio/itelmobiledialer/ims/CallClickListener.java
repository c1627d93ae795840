/*
 * Sends the member's number to the dialer as a startcall message through the fragment, then
 * dismisses the member dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** A member's call button: the engine calls the member. */
final class CallClickListener implements View.OnClickListener
{
	final ImsGroupMembersFragment.MemberAdapter adapter;
	final String number;

	CallClickListener(ImsGroupMembersFragment.MemberAdapter adapter, String number)
	{
		this.adapter = adapter;
		this.number = number;
	}

	@Override
	public void onClick(View view)
	{
		adapter.fragment.sendIntentMessageToDialer("startcall", number);
		adapter.fragment.dismiss();
	}
}

/*
 * Sends startvideo with this row's number to the engine through the fragment, then dismisses the
 * fragment so the member list closes as the call starts.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** A member's video button: the engine makes a video call to the member. */
final class VideoCallClickListener implements View.OnClickListener
{
	final ImsGroupMembersFragment.MemberAdapter adapter;
	final String number;

	VideoCallClickListener(ImsGroupMembersFragment.MemberAdapter adapter, String number)
	{
		this.adapter = adapter;
		this.number = number;
	}

	@Override
	public void onClick(View view)
	{
		adapter.fragment.sendIntentMessageToDialer("startvideo", number);
		adapter.fragment.dismiss();
	}
}

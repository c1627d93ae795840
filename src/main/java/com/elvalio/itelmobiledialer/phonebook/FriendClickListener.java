/*
 * Sends a local broadcast with the dialer GUI action and the user's number under the "startims"
 * extra; only receivers registered with LocalBroadcastManager in this process get it.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

/**
 * Asks the engine to open the chat with an app user.
 */
final class FriendClickListener implements View.OnClickListener
{
	final ImsFriendsFragment.ImsFriendsAdapter adapter;
	/**
	 * The number is captured when the row is bound, so a click sends that row's number.
	 */
	final String number;

	FriendClickListener(ImsFriendsFragment.ImsFriendsAdapter adapter, String number)
	{
		this.adapter = adapter;
		this.number = number;
	}

	@Override
	public void onClick(View view)
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("startims", number);
		LocalBroadcastManager.getInstance(adapter.fragment.getActivity()).sendBroadcast(intent);
	}
}

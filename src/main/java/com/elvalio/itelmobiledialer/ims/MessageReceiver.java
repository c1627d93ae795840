/*
 * Restarts the fragment's loader 0 on every broadcast, whatever its action or extras, and skips
 * broadcasts that arrive while the fragment is not added to an activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Loads the history again on any news from the engine (names, groups, presence). */
final class MessageReceiver extends BroadcastReceiver
{
	final ImsHistoryFragment fragment;

	MessageReceiver(ImsHistoryFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (fragment.isAdded())
		{
			fragment.getLoaderManager().restartLoader(0, null, fragment);
		}
	}
}

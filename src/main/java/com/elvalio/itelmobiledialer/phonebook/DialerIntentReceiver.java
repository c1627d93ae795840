/*
 * On any broadcast, posts a step to the UI thread that hides the details screen's options panel
 * and makes its number list clickable again.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * The dialpad showed: the details screen closes its options panel and takes number clicks again.
 */
final class DialerIntentReceiver extends BroadcastReceiver
{
	final ShowDetailsActivity activity;

	DialerIntentReceiver(ShowDetailsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The views are changed through runOnUiThread because they may be touched only on the main
		// thread.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.optionsLayout.setVisibility(View.GONE);
				activity.numberList.setClickable(true);
			}
		});
	}
}

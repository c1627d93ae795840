/*
 * Any broadcast this receiver gets finishes the MoneyTransferActivity it was built with; the
 * intent's contents are never read.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SplashReceiver extends BroadcastReceiver {

	final MoneyTransferActivity activity;

	SplashReceiver(final MoneyTransferActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		activity.finish();
	}
}

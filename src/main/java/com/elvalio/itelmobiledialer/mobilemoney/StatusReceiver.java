/*
 * On any broadcast, dismisses the shared progress dialog and has the report fragment refresh its
 * history.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The transfers' status came: the report shows it. */
final class StatusReceiver extends BroadcastReceiver {

	final MoneyTransferReportFragment fragment;

	StatusReceiver(final MoneyTransferReportFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// The static dialog must already be set, by create or ReloadClickListener, or this call
		// throws.
		MoneyTransferSession.progressDialog.dismiss();
		fragment.refreshHistory();
	}
}

/*
 * When run, shows the short connection-closed toast through the activity of the owning report
 * task.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class ReportConnectionClosedToast implements Runnable {

	final MoneyTransferActivity.ReportDataTask owner;

	ReportConnectionClosedToast(final MoneyTransferActivity.ReportDataTask owner) {
		this.owner = owner;

	}

	@Override
	public final void run() {

		Toast.makeText(owner.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
	}

}

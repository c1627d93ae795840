/*
 * Shows the connection-closed alert through MoneyTransferActivity.showAlert on the owning
 * ProgressLoadTask's activity, packaged as a Runnable so it can be queued to run later.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class ConnectionClosedAlertRunnable implements Runnable {

	final MoneyTransferActivity.ProgressLoadTask owner;

	ConnectionClosedAlertRunnable(final MoneyTransferActivity.ProgressLoadTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		MoneyTransferActivity.showAlert(owner.activity, owner.activity.getString(R.string.connection_closed_alert));
	}
}

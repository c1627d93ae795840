/*
 * Shows a short connection-closed toast on the activity of the task's fragment.
 * SendTransactionTask posts it when the session is disconnected.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class SendFailedToast implements Runnable {

	final MoneyTransferConfirmationFragment.SendTransactionTask task;

	SendFailedToast(final MoneyTransferConfirmationFragment.SendTransactionTask task) {
		this.task = task;
	}

	@Override
	public final void run() {

		Toast.makeText(task.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
	}
}

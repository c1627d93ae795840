/*
 * Shows a long update-failed toast on the task's activity; TransactionSubmitTask posts it when the
 * session cannot connect.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class UpdateFailedToast implements Runnable {

	final TransactionSubmitTask task;

	UpdateFailedToast(final TransactionSubmitTask task) {
		this.task = task;
	}

	@Override
	public final void run() {

		Toast.makeText(task.activity, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
	}
}

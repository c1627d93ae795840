/*
 * Shows a cancelable progress dialog in the shared session field, then starts the activity's
 * report data task.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.view.View;

import com.elvalio.mobiledialer.apollo.max_tone.R;

/** Fetches the transfers' status from the server; StatusReceiver shows the answer. */
final class ReloadClickListener implements View.OnClickListener {

	final MoneyTransferReportFragment fragment;

	ReloadClickListener(final MoneyTransferReportFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		MoneyTransferActivity activity = (MoneyTransferActivity) fragment.getActivity();
		// Keeping the dialog in the static field lets StatusReceiver dismiss it when the status
		// arrives.
		MoneyTransferSession.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.getting_data),
				activity.getString(R.string.please_wait));
		MoneyTransferSession.progressDialog.setCancelable(true);
		// ReportDataTask is an inner class, so it is built through the activity instance.
		activity.new ReportDataTask().execute();
	}
}

/*
 * Ends the wait for a submitted transfer once the delay armed by PasswordOkClickListener runs out.
 * If the processing dialog is still showing, it dismisses it and shows a non-cancelable
 * check-status-later alert. It then clears the busy flag and closes the session.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class PasswordTimeoutRunnable implements Runnable {

	private final PasswordOkClickListener listener;

	PasswordTimeoutRunnable(final PasswordOkClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		// A null or hidden dialog means the receiver already handled the result, so nothing
		// happens.
		if (MoneyTransferConfirmationFragment.progressDialog != null && MoneyTransferConfirmationFragment.progressDialog.isShowing()) {
			MoneyTransferConfirmationFragment.progressDialog.dismiss();
			listener.fragment.alertBuilder = new AlertDialog.Builder(listener.fragment.getActivity()).setMessage(listener.fragment.getString(R.string.your_transaction_is_processing_check_status_later)).setPositiveButton(android.R.string.yes, new AlertPositiveClickListener(listener.fragment, false));
			listener.fragment.alertBuilder.setCancelable(false);
			listener.fragment.alertBuilder.show();
			MoneyTransferActivity.isBusy = false;
			MoneyTransferSession.getInstance(listener.fragment.getActivity()).close();
		}
	}
}

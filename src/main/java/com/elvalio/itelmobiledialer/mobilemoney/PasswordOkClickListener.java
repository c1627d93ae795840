/*
 * Handles OK in the password dialog by comparing the typed text with the password saved in the
 * MobileDialer shared preferences. A match closes the dialog, shows the processing dialog, marks
 * the activity busy, arms PasswordTimeoutRunnable and starts SendTransactionTask. A mismatch keeps
 * the dialog open with an error message and error background. A lost connection closes the dialog
 * and shows the same not-connected alert as the confirm button.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class PasswordOkClickListener implements View.OnClickListener {

	final MoneyTransferConfirmationFragment fragment;

	PasswordOkClickListener(final MoneyTransferConfirmationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		if (MoneyTransferActivity.session.isConnected()) {
			final String password = fragment.passwordField.getText().toString();
			final String savedPassword = fragment.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", "");
			if (password.equals(savedPassword)) {
				fragment.passwordDialog.dismiss();
				// The dialog is assigned before the timeout is armed and the task started, because
				// the receiver and PasswordTimeoutRunnable both find it only through this static
				// field.
				MoneyTransferConfirmationFragment.progressDialog = ProgressDialog.show(fragment.getActivity(), "", "", true);
				MoneyTransferConfirmationFragment.progressDialog.setMessage(fragment.getString(R.string.your_transaction_is_processing));
				MoneyTransferActivity.isBusy = true;
				// stop waiting for the server's answer after one minute
				fragment.handler.postDelayed(new PasswordTimeoutRunnable(this), 60000);
				fragment.new SendTransactionTask().execute(new Void[0]);
			} else {
				fragment.errorMessageView.setText(R.string.password_is_not_correct);
				fragment.passwordField.setBackgroundResource(R.drawable.edit_text_background_error);
			}

		} else {
			fragment.passwordDialog.dismiss();
			fragment.alertBuilder = new AlertDialog.Builder(fragment.getActivity()).setMessage(fragment.getString(R.string.not_connected_to_server)).setPositiveButton(android.R.string.yes, new AlertPositiveClickListener(fragment, true));
			fragment.alertBuilder.setCancelable(false);
			fragment.alertBuilder.show();
		}
	}
}

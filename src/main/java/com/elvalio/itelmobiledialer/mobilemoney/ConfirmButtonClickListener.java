/*
 * Handles the confirm button: with a connected session it shows the password dialog and clears its
 * field, error text and error styling. Without a connection it shows a non-cancelable
 * not-connected alert instead.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.view.View;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class ConfirmButtonClickListener implements View.OnClickListener {

	private final MoneyTransferConfirmationFragment fragment;

	ConfirmButtonClickListener(final MoneyTransferConfirmationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		if (MoneyTransferActivity.session.isConnected()) {
			fragment.passwordDialog.show();
			// Clearing on every show means a reopened dialog never keeps an earlier wrong entry or
			// its red background.
			fragment.passwordField.setText("");
			fragment.errorMessageView.setText("");
			fragment.passwordField.setBackgroundResource(R.drawable.edit_text_background);
		} else {
			fragment.alertBuilder = new AlertDialog.Builder(fragment.getActivity()).setMessage(fragment.getString(R.string.not_connected_to_server)).setPositiveButton(android.R.string.yes, new AlertPositiveClickListener(fragment, true));
			fragment.alertBuilder.setCancelable(false);
			fragment.alertBuilder.show();
		}
	}
}

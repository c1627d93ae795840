/*
 * A click asks the report fragment's activity, cast to MoneyTransferActivity, to run
 * requestDialerLogin; the cast throws if another activity hosts the fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class NewTransferClickListener implements View.OnClickListener {

	final MoneyTransferReportFragment fragment;

	NewTransferClickListener(final MoneyTransferReportFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		((MoneyTransferActivity) fragment.getActivity()).requestDialerLogin();
	}
}

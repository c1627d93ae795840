/*
 * Whatever the flag, the click dismisses the dialog and has the fragment's host, cast to
 * MoneyTransferActivity, show the report.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

/** After "not connected" (true) or a transfer that is still processing (false): back to the report. */
final class AlertPositiveClickListener implements DialogInterface.OnClickListener {

	final MoneyTransferConfirmationFragment fragment;

	AlertPositiveClickListener(final MoneyTransferConfirmationFragment fragment, final boolean notConnected) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		((MoneyTransferActivity) fragment.getActivity()).showReportFragment();
	}
}

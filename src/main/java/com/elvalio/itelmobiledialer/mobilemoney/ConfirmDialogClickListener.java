/*
 * The dialog is always dismissed first; finishOnConfirm, fixed when the dialog is built, decides
 * whether the activity then switches to the report fragment or stays on the current screen.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

/** Closes the dialog; after a transfer's result, goes back to the report. */
final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

	final MoneyTransferActivity activity;
	final boolean finishOnConfirm;

	ConfirmDialogClickListener(final MoneyTransferActivity activity, final boolean finishOnConfirm) {
		this.activity = activity;
		this.finishOnConfirm = finishOnConfirm;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		if (finishOnConfirm) {
			activity.showReportFragment();
		}
	}
}

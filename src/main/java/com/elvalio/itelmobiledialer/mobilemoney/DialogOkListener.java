/*
 * Any button dismisses the dialog, then the form's host, cast to MoneyTransferActivity, shows the
 * report fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

/** After a lost connection on the form: back to the report. */
final class DialogOkListener implements DialogInterface.OnClickListener {

	final MoneyTransferFragment fragment;

	DialogOkListener(final MoneyTransferFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		((MoneyTransferActivity) fragment.getActivity()).showReportFragment();
	}
}

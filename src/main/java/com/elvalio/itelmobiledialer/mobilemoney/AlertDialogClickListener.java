/*
 * Any button only dismisses the dialog; the activity passed to the constructor is not kept.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class AlertDialogClickListener implements DialogInterface.OnClickListener {

	AlertDialogClickListener(final MoneyTransferActivity activity) {
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}

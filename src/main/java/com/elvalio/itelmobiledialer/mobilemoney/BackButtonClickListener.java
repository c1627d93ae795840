/*
 * Returns to the transfer form: the confirmation fragment's host, cast to MoneyTransferActivity,
 * shows its input fragment, so the fragment must sit in that activity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class BackButtonClickListener implements View.OnClickListener {

	final MoneyTransferConfirmationFragment fragment;

	BackButtonClickListener(final MoneyTransferConfirmationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		((MoneyTransferActivity) fragment.getActivity()).showInputFragment();
	}
}

/*
 * Maps the spinner position to a name in the fragment's transactionTypeNames list and asks the
 * fragment to load that name's account types.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/** A chosen service: its account types fill the account spinner. */
final class TransactionTypeSelectedListener implements AdapterView.OnItemSelectedListener {

	final MoneyTransferFragment fragment;

	TransactionTypeSelectedListener(final MoneyTransferFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The position must index transactionTypeNames, so that list has to stay in the same order
		// as the spinner's items.
		fragment.populateAccountTypes(fragment.transactionTypeNames.get(position));
	}

	@Override
	public final void onNothingSelected(final AdapterView<?> parent) {
	}
}

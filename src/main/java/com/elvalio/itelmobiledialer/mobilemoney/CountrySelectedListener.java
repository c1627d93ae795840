/*
 * Stores the chosen position in pendingCountryIndex before calling onCountrySelected with it, so
 * code run from that call already sees the new index. An empty selection does nothing and leaves
 * the last index in place.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/** A chosen country: its services and currency are asked for. */
final class CountrySelectedListener implements AdapterView.OnItemSelectedListener {

	final MoneyTransferFragment fragment;

	CountrySelectedListener(final MoneyTransferFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		fragment.pendingCountryIndex = position;
		fragment.onCountrySelected(position);
	}

	@Override
	public final void onNothingSelected(final AdapterView<?> parent) {
	}
}

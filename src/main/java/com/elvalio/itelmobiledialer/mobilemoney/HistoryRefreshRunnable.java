/*
 * Restarts loader 0 of the report fragment only while it is added, so a run posted after the
 * fragment left its activity does nothing.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class HistoryRefreshRunnable implements Runnable {

	final MoneyTransferReportFragment fragment;

	HistoryRefreshRunnable(final MoneyTransferReportFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		if (fragment.isAdded()) {
			fragment.getLoaderManager().restartLoader(0, null, fragment);
		}
	}
}

/*
 * Fetches the transactions cursor from ContactManager off the main thread, keeps the last one
 * delivered, and closes every cursor it replaces, cancels or drops on reset. The observer on each
 * cursor triggers a reload when that cursor's data changes.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.elvalio.itelmobiledialer.data.ContactManager;

/**
 * Loads every transfer, the newest first, and loads again when the table changes.
 */
final class ReportCursorLoader extends AsyncTaskLoader<Cursor> {

	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private Cursor cursor;

	ReportCursorLoader(final MoneyTransferReportFragment fragment, final Context context) {
		super(context);
	}

	@Override
	public final Cursor loadInBackground() {
		Cursor result = ContactManager.getInstance(getContext()).getTransactions();
		// Calling getCount fills the cursor here, off the main thread.
		result.getCount();
		result.registerContentObserver(observer);
		return result;
	}

	@Override
	public final void deliverResult(final Cursor result) {
		if (isReset()) {
			result.close();
			return;
		}
		Cursor old = cursor;
		cursor = result;
		if (isStarted()) {
			super.deliverResult(result);
		}
		// The old cursor is closed after the new one is delivered, and is left open when
		// onStartLoading redelivers the same cursor.
		if (old != null && old != result && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected final void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		// Reloads when there is no cursor yet or when the observer flagged a change while the
		// loader was stopped.
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected final void onStopLoading() {
		cancelLoad();
	}

	@Override
	public final void onCanceled(final Cursor result) {
		if (result != null && !result.isClosed()) {
			result.close();
		}
	}

	@Override
	protected final void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}

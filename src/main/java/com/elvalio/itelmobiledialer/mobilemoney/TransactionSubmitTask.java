/*
 * Loads the country list for the given country codes. onPreExecute makes sure a cancelable session
 * progress dialog is showing. doInBackground connects the session if needed and requests the list
 * with the stored credentials. If connecting fails, it dismisses the dialog and posts
 * UpdateFailedToast through the activity's handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class TransactionSubmitTask extends AsyncTask {

	final MoneyTransferActivity activity;
	final String[] countryCodes;

	TransactionSubmitTask(MoneyTransferActivity activity, String[] countryCodes) {
		this.activity = activity;
		this.countryCodes = countryCodes;
	}

	@Override
	protected final void onPreExecute() {
		// A dialog that is not showing is dismissed and replaced by a fresh getting-data dialog.
		// MoneyTransferSession.progressDialog must not be null here.
		if (!MoneyTransferSession.progressDialog.isShowing()) {
			MoneyTransferSession.progressDialog.dismiss();
			MoneyTransferSession.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.getting_data), activity.getString(R.string.please_wait));
		}
		MoneyTransferSession.progressDialog.setCancelable(true);
	}

	@Override
	protected final Object doInBackground(final Object[] params) {

		if (!MoneyTransferActivity.session.isConnected()) {
			MoneyTransferActivity.session.connect();
		}

		if (MoneyTransferActivity.session.isConnected()) {

			// With no codes nothing is requested, so the dialog is dismissed straight away.
			if (countryCodes.length > 0) {
				MobileMoneyApi.requestCountryList(MoneyTransferActivity.session.getToken(), countryCodes, MoneyTransferSession.username, MoneyTransferSession.password);

			} else {
				MoneyTransferSession.progressDialog.dismiss();
			}

		} else {
			MoneyTransferSession.progressDialog.dismiss();
			activity.handler.post(new UpdateFailedToast(this));

		}
		return null;
	}
}

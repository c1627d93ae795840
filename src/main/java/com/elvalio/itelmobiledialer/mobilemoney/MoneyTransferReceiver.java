/*
 * Advances the transfer flow for MoneyTransferActivity according to each broadcast's action
 * string. After login it fetches data for the contact country codes. After the country list it
 * refills itemList and opens the input form. After an amount quote it opens the confirmation page
 * or explains the error. After a transfer it records the transaction and resets the shared state.
 * Every branch reads the static session fields, so the matching response must be stored there
 * before its broadcast arrives.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.data.TransactionRecord;
import com.elvalio.mobiledialer.apollo.max_tone.R;

final class MoneyTransferReceiver extends BroadcastReceiver {

	final MoneyTransferActivity activity;

	MoneyTransferReceiver(final MoneyTransferActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		Log.d("LogMobileMoney", "Activity BroadcastReceived for action  : " + intent.getAction());
		if (intent.getAction().equals("login_success_action")) {
			// The contact country codes go to activity.fetchData. With none, there is nothing to
			// wait for, so the waiting dialog is dismissed here.
			final String[] countryCodes = ContactManager.getInstance(activity).getCountryCodes();
			if (countryCodes.length > 0) {
				activity.fetchData(countryCodes);
			} else {
				MoneyTransferSession.progressDialog.dismiss();
			}
			// Countries the session already holds are appended at once; the country list branch
			// later clears and refills the list.
			if (MoneyTransferActivity.session.countries != null) {
				activity.itemList.addAll(MoneyTransferActivity.session.countries);
			}

		} else if (intent.getAction().equals("counrty_list_action")) {
			MoneyTransferSession.progressDialog.dismiss();
			// An existing list instance is refilled in place so holders of that reference see the
			// new countries; otherwise the session's list itself is adopted.
			if (activity.itemList != null) {
				activity.itemList.clear();
				activity.itemList.addAll(MoneyTransferActivity.session.countries);
			} else {
				activity.itemList = MoneyTransferActivity.session.countries;
			}
			// The report's own fetch on first entry only fills the list; New transfer opens the form.
			if (MoneyTransferReportFragment.hasPendingLoad) {
				MoneyTransferReportFragment.hasPendingLoad = false;
			} else {
				activity.showInputFragment();
			}

		} else if (intent.getAction().equals("amount_action")) {
			MoneyTransferSession.progressDialog.dismiss();
			MoneyTransferFragment.loading = false;
			// The quote becomes transferStore. A status of "0" means success: the form's own
			// progress dialog is closed and set to null before the confirmation page opens.
			MoneyTransferActivity.transferStore = MoneyTransferActivity.session.amountResponse;
			if ("0".equals(MoneyTransferActivity.transferStore.status)) {
				if (MoneyTransferFragment.progressDialog != null) {
					MoneyTransferFragment.progressDialog.dismiss();
					MoneyTransferFragment.progressDialog = null;
				}
				activity.showConfirmFragment();

			} else if (MoneyTransferActivity.transferStore.message.length() > 0) {
				MoneyTransferActivity.showAlert(activity, MoneyTransferActivity.transferStore.message, false);
			} else {
				// map the server's error code to a message
				int errorCode = -1;
				// Two steps: the status string picks an index, then the index picks a string
				// resource. For example "-2" gives 3, which shows the low-balance message. Any
				// status not listed, such as "-3", leaves -1 and falls through to unknown_error.
				switch (MoneyTransferActivity.transferStore.status) {
					case "-1":
						errorCode = 6;
						break;
					case "-2":
						errorCode = 3;
						break;
					case "-4":
						errorCode = 4;
						break;
					case "-5":
						errorCode = 5;
						break;
					case "-8":
						errorCode = 0;
						break;
					case "-9":
						errorCode = 1;
						break;
					case "-10":
						errorCode = 2;
						break;
				}
				String alertMessage;
				switch (errorCode) {
					case 0:
						alertMessage = activity.getString(R.string.amount_is_too_low);
						break;
					case 1:
						alertMessage = activity.getString(R.string.amount_is_too_high);
						break;
					case 2:
						alertMessage = activity.getString(R.string.invalid_amount);
						break;
					case 3:
						alertMessage = activity.getString(R.string.low_balance);
						break;
					case 4:
						alertMessage = activity.getString(R.string.agent_low_balance);
						break;
					case 5:
						alertMessage = activity.getString(R.string.agent_rate_not_found);
						break;
					default:
						alertMessage = activity.getString(R.string.unknown_error);
						break;
				}
				MoneyTransferActivity.showAlert(activity, alertMessage, false);
			}

		} else if (intent.getAction().equals("money_transfer_action")) {
			MoneyTransferSession.progressDialog.dismiss();
			// Both the response and transferData must exist; otherwise the session is only closed.
			if (MoneyTransferActivity.session.transferResponse != null && MoneyTransferActivity.transferData != null) {
				// An empty transactionId stores nothing locally. A non-empty transactionNumber
				// adds a new record, and an empty one only updates the status of the existing id.
				// transactionId and status must parse as integers.
				if (!MoneyTransferActivity.session.transferResponse.transactionId.equals("")) {
					final TransactionRecord transactionRecord = new TransactionRecord(Integer.parseInt(MoneyTransferActivity.session.transferResponse.transactionId), MoneyTransferActivity.transferData.transactionNumber, MoneyTransferActivity.transferData.amount, Integer.parseInt(MoneyTransferActivity.session.transferResponse.status), System.currentTimeMillis());
					if (!MoneyTransferActivity.transferData.transactionNumber.equals("")) {
						ContactManager.getInstance(activity).addTransaction(transactionRecord);
					} else {
						ContactManager.getInstance(activity).updateTransactionStatus(Integer.parseInt(MoneyTransferActivity.session.transferResponse.transactionId), Integer.parseInt(MoneyTransferActivity.session.transferResponse.status));
					}
				}
				Log.d("debug_money", "" + MoneyTransferActivity.session.transferResponse.transactionId + " : " + MoneyTransferActivity.session.transferResponse.status);
				// Status 2 leaves the processing dialog open for PasswordTimeoutRunnable. Any
				// other status, with the dialog still set, ends the wait and shows the server
				// message. If the timeout already set the dialog to null, no alert is shown here.
				if (Integer.parseInt(MoneyTransferActivity.session.transferResponse.status) != 2) {
					if (MoneyTransferConfirmationFragment.progressDialog != null) {
						MoneyTransferConfirmationFragment.progressDialog.dismiss();
						MoneyTransferConfirmationFragment.progressDialog = null;
						MoneyTransferActivity.isBusy = false;

						MoneyTransferActivity.session.close();
						MoneyTransferActivity.showAlert(activity, MoneyTransferActivity.session.transferResponse.message, true);
					}
				}
				// Per-transfer state is cleared whatever the status, so the next transfer must
				// obtain a fresh country list, currency and quote before the confirmation page can
				// show them.
				MoneyTransferActivity.transferStore.clear();
				MoneyTransferActivity.session.countries = null;
				MoneyTransferActivity.session.currencyInfo = null;
				MoneyTransferActivity.session.amountResponse = null;
				MoneyTransferActivity.session.transferResponse = null;
				MoneyTransferActivity.transferData.clear();
			} else {
				MoneyTransferActivity.session.close();
			}
		}
	}
}

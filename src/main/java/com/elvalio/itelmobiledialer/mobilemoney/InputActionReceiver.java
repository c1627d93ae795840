/*
 * Updates the money transfer input page when a broadcast arrives, and the intent's action string
 * decides the work. Data comes from the static session on MoneyTransferActivity and from the
 * fragment's own fields. The shared progress dialog on MoneyTransferSession is closed when the
 * awaited bank list or a retry arrives. Any other action is only logged.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class InputActionReceiver extends BroadcastReceiver {
    final MoneyTransferFragment inputFragment;

    InputActionReceiver(MoneyTransferFragment inputFragment) {
        this.inputFragment = inputFragment;
    }

    public final void onReceive(Context context, Intent intent) {
        Log.d("LogMobileMoney", "InputFragment BroadcastReceived for action  : "
                + intent.getAction());

        if (intent.getAction().equals("bank_list_action")) {
            // The catalog names and account types are copied into the fragment before the
            // transaction types are repopulated.
            inputFragment.serviceTypeNames = MoneyTransferActivity.session.serviceCatalog.names;
            inputFragment.accountTypeLists = MoneyTransferActivity.session.serviceCatalog.accountTypes;
            inputFragment.populateTransactionTypes();

            // Label plus currency in brackets, e.g. "Amount" and "EUR" give "Amount (EUR)".
            inputFragment.amountLabel.setText(String.format("%s (%s)",
                    inputFragment.getString(R.string.amount),
                    MoneyTransferActivity.session.currencyInfo.currency));

            if (MoneyTransferSession.progressDialog != null
                    && MoneyTransferSession.progressDialog.isShowing()) {
                MoneyTransferSession.progressDialog.dismiss();
                return;
            }
        }

        else if (intent.getAction().equals("counrty_list_action")) {
            inputFragment.populateCountries(inputFragment.pendingCountryIndex);
            inputFragment.countryAdapter.notifyDataSetChanged();

            // The pending country is also selected only while loadingStarted is set. Clearing the
            // flag makes later country-list broadcasts only repopulate the list.
            if (inputFragment.loadingStarted) {
                inputFragment.onCountrySelected(inputFragment.pendingCountryIndex);
                inputFragment.loadingStarted = false;
                return;
            }
        }

        else if (intent.getAction().equals("login_success_action")) {
            // After login the list is rebuilt at index 0, not at the pending index.
            inputFragment.populateCountries(0);
            inputFragment.countryAdapter.notifyDataSetChanged();
        }

        else if (intent.getAction().equals("retry_amount_request_action")) {
            if (MoneyTransferSession.progressDialog != null
                    && MoneyTransferSession.progressDialog.isShowing()) {
                MoneyTransferSession.progressDialog.dismiss();
            }
            inputFragment.submitTransfer();
        }
    }

}

/*
 * Validates the transfer form when submit is clicked, then either sends the transfer or shows one
 * error. Every check runs and records its result on the fragment: the entered texts and
 * amountCheck. A valid form is submitted at once if the shared session is connected; otherwise the
 * activity's dialer login is requested. An invalid form shows only the first failed check, in the
 * order transaction type, account number, empty amount, zero amount, unparseable amount, and only
 * that field is marked.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class TransferSubmitListener implements View.OnClickListener {
    final MoneyTransferFragment inputFragment;

    TransferSubmitListener(MoneyTransferFragment inputFragment) {
        this.inputFragment = inputFragment;
    }

    public final void onClick(View view) {
        boolean valid = true;
        // An empty transaction type list fails the form even when every field is filled.
        if (inputFragment.transactionTypeNames.size() == 0) {
            valid = false;
        }

        // The account number is read from transactionNumber. Its error is shown on
        // accountNumberHolder.
        inputFragment.enteredAccountNumber = inputFragment.transactionNumber.getText()
                .toString();
        if (inputFragment.enteredAccountNumber.length() == 0) {
            valid = false;
        }

        // amountCheck records the amount result: 1 for a non-zero parse, 0 for zero, -1 for
        // unparseable. It is left unchanged when the amount is empty.
        boolean zeroAmount = false;
        inputFragment.enteredAmount = inputFragment.amount.getText().toString();
        if (inputFragment.enteredAmount.length() != 0) {

            try {
                // Worked cases: "12.5" is non-zero and sets amountCheck to 1. "0" or "0.00" is
                // zero and sets it to 0. "abc" throws and sets it to -1.
                float value = Float.parseFloat(inputFragment.enteredAmount);

                if (value == 0) {
                    zeroAmount = true;
                }

                // An earlier failure stays a failure, and a zero amount also fails. A non-zero
                // amount never turns a failed form valid.
                if (valid && !zeroAmount) {
                    valid = true;
                } else {
                    valid = false;
                }

                if (zeroAmount) {
                    inputFragment.amountCheck = 0;
                } else {
                    inputFragment.amountCheck = 1;
                }
            } catch (NumberFormatException e) {
                valid = false;
                inputFragment.amountCheck = -1;
            }
        } else {
            // An empty amount fails. The error chain below tests the empty text before
            // amountCheck, so a leftover amountCheck value is never used.
            valid = false;
        }

        // The notification number is read whether or not validation passed.
        inputFragment.enteredNotificationNumber = inputFragment.notificationNumber.getText()
                .toString();

        if (valid) {

            // When not connected, only the login is started, and this click does not submit the
            // transfer.
            if (MoneyTransferActivity.session.isConnected()) {
                inputFragment.submitTransfer();
            } else {
                ((MoneyTransferActivity) inputFragment.getActivity()).requestDialerLogin();
            }
        } else {
            // The else-if order picks one error when several checks fail. For example, an empty
            // account number and an empty amount report only the account number.
            if (inputFragment.transactionTypeNames.size() == 0) {
                // Each branch gives only its own field the error background and resets the other
                // two, so an earlier error mark does not stay.
                inputFragment.transactionTypeSpinner
                        .setBackgroundResource(R.drawable.edit_text_background_error);
                inputFragment.transactionTypeSpinner.requestFocus();
                inputFragment.accountNumberHolder
                        .setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.amount
                        .setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.setAlert(inputFragment
                        .getString(R.string.not_available));
            } else if (inputFragment.enteredAccountNumber.length() == 0) {
                inputFragment.transactionTypeSpinner
                        .setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.accountNumberHolder
                        .setBackgroundResource(R.drawable.edit_text_background_error);
                inputFragment.accountNumberHolder.requestFocus();
                inputFragment.amount
                        .setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.setAlert(inputFragment
                        .getString(R.string.give_account_number));
            } else if (inputFragment.enteredAmount.length() == 0) {
                inputFragment.transactionTypeSpinner
                        .setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.accountNumberHolder
                        .setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.amount
                        .setBackgroundResource(R.drawable.edit_text_background_error);
                inputFragment.amount.requestFocus();
                inputFragment.setAlert(inputFragment
                        .getString(R.string.give_amount));
            } else if (inputFragment.amountCheck == 0) {
                inputFragment.transactionTypeSpinner
                        .setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.accountNumberHolder
                        .setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.amount
                        .setBackgroundResource(R.drawable.edit_text_background_error);
                inputFragment.amount.requestFocus();
                inputFragment.setAlert(inputFragment
                        .getString(R.string.zero_amount_alert));
            } else if (inputFragment.amountCheck == -1) {
                inputFragment.transactionTypeSpinner
                        .setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.accountNumberHolder
                        .setBackgroundResource(R.drawable.edit_text_background);
                inputFragment.amount
                        .setBackgroundResource(R.drawable.edit_text_background_error);
                inputFragment.amount.requestFocus();
                inputFragment.setAlert(inputFragment
                        .getString(R.string.invalid_amount));
            }
        }

    }

}

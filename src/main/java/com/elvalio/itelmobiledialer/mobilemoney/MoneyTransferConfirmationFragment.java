/*
 * Shows the summary of a pending money transfer and drives its confirmation. onCreateView fills
 * the page from the static MoneyTransferActivity.transferData, transferStore and session, wires
 * the confirm and back buttons, and builds the password dialog once. The package-visible fields
 * handler, passwordDialog, passwordField, errorMessageView and alertBuilder are read and written
 * by the listener classes. Confirm opens the dialog, and a correct password starts
 * SendTransactionTask, which submits the transfer over the session. MoneyTransferReceiver then
 * handles the money_transfer_action broadcast that reports the result.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.apollo.max_tone.R;

public final class MoneyTransferConfirmationFragment extends Fragment {

	private TextView amountLabelView;
	private Context context;
	private Button backButton;
	private Button confirmButton;
	private TextView countryNameView;
	private TextView confirmationMessageView;
	private TextView transactionTypeView;
	private TextView accountTypeView;
	private TextView transactionNumberView;
	private TextView amountView;
	private TextView totalCostView;
	private TextView smsCostView;
	private LinearLayout smsCostHolder;
	private TextView notificationNumberView;
	private LinearLayout notificationNumberHolder;
	/**
	 * Created in onCreateView on the main thread. The password listener arms its one-minute
	 * timeout here, and SendTransactionTask posts its failure toast here from the background
	 * thread so the toast runs on the main thread.
	 */
	Handler handler;

	Dialog passwordDialog;
	EditText passwordField;
	TextView errorMessageView;
	AlertDialog.Builder alertBuilder;
	private Button okButton;
	/**
	 * Static so MoneyTransferReceiver and PasswordTimeoutRunnable can dismiss the processing
	 * spinner without a fragment reference. Both check it for null, and null means no transfer is
	 * waiting.
	 */
	public static ProgressDialog progressDialog;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);
		handler = new Handler();
		countryNameView = (TextView) view.findViewById(R.id.country_name);
		confirmationMessageView = (TextView) view.findViewById(R.id.money_transfer_confirmation_message_holder);
		transactionTypeView = (TextView) view.findViewById(R.id.transaction_type);
		accountTypeView = (TextView) view.findViewById(R.id.account_type);
		transactionNumberView = (TextView) view.findViewById(R.id.transaction_number);
		amountView = (TextView) view.findViewById(R.id.amount);
		totalCostView = (TextView) view.findViewById(R.id.total_cost);
		smsCostView = (TextView) view.findViewById(R.id.sms_cost);
		smsCostHolder = (LinearLayout) view.findViewById(R.id.sms_cost_holder);
		notificationNumberView = (TextView) view.findViewById(R.id.notification_number);
		notificationNumberHolder = (LinearLayout) view.findViewById(R.id.notification_number_holder);

		confirmButton = (Button) view.findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new ConfirmButtonClickListener(this));

		backButton = (Button) view.findViewById(R.id.back_button);
		backButton.setOnClickListener(new BackButtonClickListener(this));

		// Built once per view creation and reused; ConfirmButtonClickListener only shows it and
		// resets its contents.
		passwordDialog = new Dialog(this.getActivity(), R.style.ThemeTransparent);
		passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
		passwordDialog.setCancelable(true);
		passwordDialog.setCanceledOnTouchOutside(true);

		// These views belong to the dialog's content, so they are looked up on the dialog rather
		// than on the page view.
		errorMessageView = (TextView) passwordDialog.findViewById(R.id.error_message_holder);
		passwordField = (EditText) passwordDialog.findViewById(R.id.confirmation_password);
		okButton = (Button) passwordDialog.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new PasswordOkClickListener(this));

		amountLabelView = (TextView) view.findViewById(R.id.amount_label);

		transactionTypeView.setText(MoneyTransferActivity.transferData.transactionType);
		accountTypeView.setText(MoneyTransferActivity.transferData.accountType);
		transactionNumberView.setText(MoneyTransferActivity.transferData.transactionNumber);
		amountView.setText(MoneyTransferActivity.transferData.amount);
		totalCostView.setText(MoneyTransferActivity.transferStore.totalCost);
		// An empty notification number means no SMS notice, so both the number row and the SMS
		// cost row are hidden. notificationNumber must not be null here.
		if (MoneyTransferActivity.transferData.notificationNumber.length() > 0) {
			notificationNumberView.setText(MoneyTransferActivity.transferData.notificationNumber);
			smsCostView.setText(MoneyTransferActivity.transferStore.smsCost);
		} else {
			notificationNumberHolder.setVisibility(View.GONE);
			smsCostHolder.setVisibility(View.GONE);
		}
		confirmationMessageView.setText(MoneyTransferActivity.transferStore.message);
		// Resolved from the activity's country list; the name is empty when the code is not found.
		countryNameView.setText(this.getCountryName(MoneyTransferActivity.transferData.countryCode));
		// Shows the amount label followed by the session currency in parentheses. It needs
		// session.currencyInfo, which MoneyTransferReceiver sets to null after each finished
		// transfer.
		amountLabelView.setText(String.format("%s (%s)", this.getString(R.string.amount), MoneyTransferActivity.session.currencyInfo.currency));
		this.context = getActivity();

		return view;
	}

	/**
	 * Submits the transfer on a background thread, using the credentials held by
	 * MoneyTransferSession and the fields of transferData. It returns null and handles no result
	 * itself.
	 */
	final class SendTransactionTask extends AsyncTask {

		final MoneyTransferConfirmationFragment fragment = MoneyTransferConfirmationFragment.this;

		SendTransactionTask() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {

			// The connection is checked again here because it can drop between the password check
			// and the background run.
			if (MoneyTransferActivity.session.isConnected()) {
				MobileMoneyApi.sendMoneyTransfer(MoneyTransferActivity.session.getToken(), MoneyTransferSession.username, MoneyTransferSession.password, MoneyTransferActivity.transferData.countryCode, MoneyTransferActivity.transferData.transactionType, MoneyTransferActivity.transferData.accountType, MoneyTransferActivity.transferData.transactionNumber, MoneyTransferActivity.transferData.amount, MoneyTransferActivity.transferData.notificationNumber);
			} else {
				// Only the session's progress dialog is dismissed on this path; the fragment's
				// processing dialog stays until PasswordTimeoutRunnable finds it.
				MoneyTransferSession.progressDialog.dismiss();
				handler.post(new SendFailedToast(this));
			}

			return null;
		}
	}

	/**
	 * Scans the activity's itemList in order, turning each item's code into a string by joining it
	 * with "" and comparing it to countryCode; a numeric code 44 matches "44". It returns the
	 * first match's name, or "" when nothing matches or the list is empty. The fragment must be
	 * attached to a MoneyTransferActivity.
	 */
	private String getCountryName(final String countryCode) {
		for (int i = 0; i < ((MoneyTransferActivity) this.getActivity()).itemList.size(); i++) {
			if (("" + ((MoneyTransferActivity) this.getActivity()).itemList.get(i).getCode()).equals(countryCode)) {
				return ((MoneyTransferActivity) this.getActivity()).itemList.get(i).getName();
			}
		}
		return "";
	}
}

/*
 * Android fragment holding a mobile money transfer form: a country spinner, transaction type and
 * account type spinners, account and notification number fields, and an amount field. onResume
 * registers a broadcast receiver and, on the first run after onCreate, fills the country spinner
 * from the activity's itemList. Picking a country stores its code and starts AmountRequestTask,
 * while populateTransactionTypes and populateAccountTypes fill the other two spinners from the
 * session's service catalog. SubmitTask saves the three spinner positions in the activity and
 * sends the form on a background thread. When the fragment is reached from the confirm screen,
 * isConfirmFlow makes the populate methods restore those saved positions. All three tasks share
 * the static MoneyTransferSession.progressDialog, each replacing a showing dialog with its own,
 * except that SubmitTask leaves it alone while loading is set.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.ContactNumberReader;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.ArrayList;

public final class MoneyTransferFragment extends Fragment {
    public static ProgressDialog progressDialog;
    private ImageButton contactPicker;
    private ImageButton notificationContactPicker;
    LinearLayout accountNumberHolder;
    private LinearLayout notificationNumberHolder;

    TextView amountLabel;

    private Spinner countrySpinner;
    Spinner transactionTypeSpinner;
    private Spinner accountTypeSpinner;

    private Button submitButton;

    EditText transactionNumber;
    EditText amount;
    EditText notificationNumber;

    ArrayAdapter<String> countryAdapter;
    private ArrayAdapter<String> transactionTypeAdapter;
    private ArrayAdapter<String> accountTypeAdapter;

    private ArrayList<String> countryNames;
    private ArrayList<String> accountTypeNames;
    private ArrayList<Integer> accountTypeIds;
    ArrayList<String> transactionTypeNames;

    ArrayList<String> serviceTypeNames;
    ArrayList<ArrayList<String>> accountTypeLists;

    private boolean pending = false;
    int amountCheck;
    int pendingCountryIndex;
    private int savedCountryIndex = 0;
    private int savedTypeIndex = 0;
    /**
     * Set once in onCreate; when true, each populate method ignores its default index and selects
     * the position saved in the activity by SubmitTask.
     */
    boolean isConfirmFlow = false;

    private Handler handler;

    private ScrollView inputHolder;

    /**
     * Cleared in onPause and set again in onCreate and in later onResume runs, so onResume fills
     * the lists only when it follows onCreate.
     */
    boolean active;
    /**
     * The activity's previousPage as read in onCreate; it chooses between the report flow, which
     * clears the form, and the confirm flow, which restores it.
     */
    String sourceScreen;

    AlertDialog.Builder alertBuilder;
    /**
     * Set true by AmountRequestTask.onPreExecute each time a country amount request starts.
     */
    boolean loadingStarted = false;

    /**
     * A value of 0 means no country is chosen: onResume resets it to 0 in the report flow, and
     * AmountRequestTask sends no request unless it is above 0.
     */
    int selectedCountryCode = 0;

    /**
     * Cleared in the report flow. SubmitTask sends the account and notification values from these
     * fields, while the amount is read straight from its EditText.
     */
    String enteredAccountNumber = "";
    String enteredAmount = "";
    String enteredNotificationNumber = "";

    /**
     * Static and volatile because PrepareTask sets it on a background thread and SubmitTask reads
     * it on the main thread. While true, SubmitTask neither dismisses nor replaces the current
     * progress dialog.
     */
    public static volatile boolean loading;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        // The host must be a MoneyTransferActivity, otherwise this cast throws ClassCastException;
        // previousPage is read only here, so a later change to it does not affect this fragment.
        sourceScreen = ((MoneyTransferActivity) getActivity()).previousPage;
        isConfirmFlow = "MoneyTransferConfirmFragment".equals(sourceScreen);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_transfer_input_layout, container, false);

        // New lists are made on each view creation. The adapters below keep references to these
        // same list objects, so the populate methods clear and refill them in place and then call
        // notifyDataSetChanged instead of replacing them.
        countryNames = new ArrayList<String>();
        transactionTypeNames = new ArrayList<String>();
        accountTypeNames = new ArrayList<String>();
        accountTypeIds = new ArrayList<Integer>();

        serviceTypeNames = new ArrayList<String>();
        accountTypeLists = new ArrayList<>();

        inputHolder = (ScrollView) view.findViewById(R.id.input_holder);

        accountNumberHolder = (LinearLayout) view.findViewById(R.id.account_number_holder);
        notificationNumberHolder = (LinearLayout) view.findViewById(R.id.notification_number_holder);

        contactPicker = (ImageButton) view.findViewById(R.id.contact_picker);
        contactPicker.setOnClickListener(new ContactPickerClickListener(this));

        notificationContactPicker = (ImageButton) view.findViewById(R.id.notification_contact_picker);
        notificationContactPicker.setOnClickListener(new NotificationContactPickerClickListener(this));

        amountLabel = (TextView) view.findViewById(R.id.amount_label);

        transactionNumber = (EditText) view.findViewById(R.id.transaction_number);
        amount = (EditText) view.findViewById(R.id.amount);
        notificationNumber = (EditText) view.findViewById(R.id.notification_number);

        // country name spinner
        countrySpinner = (Spinner) view.findViewById(R.id.country_name);
        // The country listener is attached before any data exists; the setSelection call in
        // populateCountries is what later reaches onCountrySelected through it.
        countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));
        countryAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, countryNames);
        countrySpinner.setAdapter(countryAdapter);

        // transaction type spinner
        transactionTypeSpinner = (Spinner) view.findViewById(R.id.transaction_type);
        transactionTypeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, transactionTypeNames);
        transactionTypeSpinner.setAdapter(transactionTypeAdapter);

        // account type spinner
        accountTypeSpinner = (Spinner) view.findViewById(R.id.account_type);
        accountTypeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, accountTypeNames);
        accountTypeSpinner.setAdapter(accountTypeAdapter);
        // The transaction type listener is attached only after the account type adapter exists,
        // since picking a type refills the account types.
        transactionTypeSpinner.setOnItemSelectedListener(new TransactionTypeSelectedListener(this));

        submitButton = (Button) view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new TransferSubmitListener(this));

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Created on the main thread so SubmitTask can post its toast back to the UI thread from
        // doInBackground.
        handler = new Handler();

        IntentFilter filter = new IntentFilter();
        filter.addAction("bank_list_action");
        filter.addAction("counrty_list_action");
        filter.addAction("login_success_action");
        filter.addAction("retry_amount_request_action");
        // The receiver is registered on every resume and unregistered only in onDestroy.
        getActivity().registerReceiver(updateReceiver, filter);

        // onCreate() and onPause() toggle active. The lists are filled and the form reset only on the first run
        // after onCreate(); a later run after onPause() just sets the flag again.
        if (active) {
            // The default index is 0, but populateCountries uses the saved country position
            // instead when isConfirmFlow is set.
            populateCountries(0);

            if ("MoneyTransferReportFragment".equals(sourceScreen)) {
                selectedCountryCode = 0;
                savedCountryIndex = 0;
                savedTypeIndex = 0;
                enteredAccountNumber = "";
                enteredAmount = "";
                enteredNotificationNumber = "";
                transactionNumber.setText("");
                amount.setText("");
                notificationNumber.setText("");
            } else if ("MoneyTransferConfirmFragment".equals(sourceScreen)) {
                // Only the confirm flow refills the type spinners here, so the saved transaction
                // and account type positions are restored.
                populateTransactionTypes();
            }
        } else {
            active = true;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // The receiver is registered in onResume(). Unregistering one that is not registered throws
        // IllegalArgumentException, which is ignored here.
        try {
            getActivity().unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    /**
     * Copies each itemList name in order, so spinner position i always matches itemList index i,
     * which onCountrySelected relies on. In the confirm flow the index argument is ignored: with
     * three countries and a savedCountryPosition of 2, the third country is selected.
     */
    void populateCountries(int index) {
        countryNames.clear();

        for (int i = 0; i < ((MoneyTransferActivity) getActivity()).itemList.size(); i++) {
            MoneyTransferItem item = ((MoneyTransferActivity) getActivity()).itemList.get(i);
            countryNames.add(item.getName());
        }

        countryAdapter.notifyDataSetChanged();

        if (isConfirmFlow) {
            index = ((MoneyTransferActivity) getActivity()).savedCountryPosition;
        }

        countrySpinner.setSelection(index);
    }

    /**
     * Clears all three lists, copies the catalog names into the adapter's own list, then selects
     * index 0 or the saved position. For example, with names X and Y and a saved position of 1 in
     * the confirm flow, Y is selected and its account types are loaded.
     */
    final void populateTransactionTypes() {
        transactionTypeNames.clear();
        accountTypeNames.clear();
        accountTypeIds.clear();

        // The field now points at the catalog's list, which no adapter uses, so the copy below is
        // still needed to fill transactionTypeNames.
        serviceTypeNames = MoneyTransferActivity.session.serviceCatalog.names;

        if (serviceTypeNames != null && serviceTypeNames.size() > 0) {
            for (int i = 0; i < serviceTypeNames.size(); i++) {
                transactionTypeNames.add(serviceTypeNames.get(i));
            }
        }

        transactionTypeAdapter.notifyDataSetChanged();
        // Notified after the clear so the account spinner shows empty until populateAccountTypes
        // refills it.
        accountTypeAdapter.notifyDataSetChanged();

        int index = 0;
        if (isConfirmFlow) {
            index = ((MoneyTransferActivity) getActivity()).savedTransactionTypePosition;
        }

        transactionTypeSpinner.setSelection(index);
        // Account types follow the selected service name. With no catalog entry at this index the
        // account list stays empty.
        if (serviceTypeNames != null && index < serviceTypeNames.size()) {
            populateAccountTypes(serviceTypeNames.get(index));
        }
    }

    /**
     * Finds the first catalog name equal to serviceType and uses that position in the parallel
     * accountTypes list. For example, with names X and Y, Y gives serviceIndex 1 and so
     * accountTypes.get(1). With no match a toast is shown and the method returns before notifying
     * the adapter or changing the selection.
     */
    void populateAccountTypes(String serviceType) {
        accountTypeNames.clear();
        accountTypeIds.clear();

        int serviceIndex = -1;

        serviceTypeNames = MoneyTransferActivity.session.serviceCatalog.names;
        accountTypeLists = MoneyTransferActivity.session.serviceCatalog.accountTypes;
        for (int i = 0; i < serviceTypeNames.size(); i++) {
            if (serviceTypeNames.get(i).equals(serviceType)) {
                serviceIndex = i;
                break;
            }
        }

        if (serviceIndex == -1) {
            Toast.makeText(getActivity()
                    , R.string.no_service_type_found, Toast.LENGTH_SHORT).show();
            return;
        }

        if (accountTypeLists != null && accountTypeLists.size() > 0) {
            // Requires accountTypes to be at least as long as names, with entry i holding the
            // account types of service i.
            ArrayList<String> list = accountTypeLists.get(serviceIndex);
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    accountTypeNames.add(list.get(i));
                }
            }
        }

        accountTypeAdapter.notifyDataSetChanged();

        int index = 0;
        if (isConfirmFlow) {
            index = ((MoneyTransferActivity) getActivity()).savedAccountTypePosition;
        }

        // The default index is 0; in the confirm flow the position saved by SubmitTask is used
        // instead.
        accountTypeSpinner.setSelection(index);
    }

    /** Shows why the form can't be sent; the field at fault is marked red. */
    void setAlert(String message) {
        // Shows the message through the activity's static showAlert, with the activity itself
        // passed in.
        MoneyTransferActivity.showAlert((MoneyTransferActivity) getActivity(), message);
    }

    public final void submitTransfer() {
        // Each call starts a new task; no guard stops two submissions from running at once.
        new SubmitTask().execute();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            String number;

            // The request code picks the target field: 12321 fills the account number and 12323
            // fills the notification number. Only a RESULT_OK result with a non-null number
            // changes either field.
            if (requestCode == 12321) {
                number = ContactNumberReader.getInstance().readNumber(getActivity().getApplicationContext(), data.getData());

                if (number != null) {
                    // Keeps only the digits, so a number read as "+44 20-7946" becomes "44207946".
                    number = number.replaceAll("\\D", "");
                    transactionNumber.setText(number);
                }
            } else if (requestCode == 12323) {
                number = ContactNumberReader.getInstance().readNumber(getActivity().getApplicationContext(), data.getData());

                if (number != null) {
                    number = number.replaceAll("\\D", "");
                    notificationNumber.setText(number);
                }
            }
        }
    }

    // Stores the code of the chosen country and requests its amount data.
    void onCountrySelected(int position) {
        // The position maps straight into itemList. The code goes with the amount request and the
        // transfer.
        selectedCountryCode = ((MoneyTransferActivity) getActivity()).itemList.get(position).getCode();
        // Each selection starts a new amount request for the code just stored.
        new AmountRequestTask().execute();
    }

    void loadServiceData() {
        // Starts PrepareTask, which connects the session before it asks for data.
        new PrepareTask().execute();
    }

    /**
     * One receiver instance per fragment, so onDestroy unregisters the same object that onResume
     * registered.
     */
    private final BroadcastReceiver updateReceiver = new InputActionReceiver(this);

    final class SubmitTask extends AsyncTask<Object, Object, Object> {

        final MoneyTransferFragment fragment = MoneyTransferFragment.this;

        @Override
        protected void onPreExecute() {
            // Besides managing the dialog, this step stores the three spinner positions in the
            // activity. The populate methods read them back as selection indices when
            // isConfirmFlow is set.
            super.onPreExecute();
            if (MoneyTransferSession.progressDialog != null) {
                if (MoneyTransferSession.progressDialog.isShowing() && !loading) {
                    MoneyTransferSession.progressDialog.dismiss();
                }
            }

            // A new dialog is shown only when no PrepareTask load has begun; otherwise the dialog
            // already showing stays up.
            if (!loading) {
                MoneyTransferSession.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data),
                        getString(R.string.please_wait));
                MoneyTransferSession.progressDialog.setCancelable(true);
            }

            ((MoneyTransferActivity) getActivity()).savedCountryPosition = countrySpinner.getSelectedItemPosition();
            ((MoneyTransferActivity) getActivity()).savedTransactionTypePosition = transactionTypeSpinner.getSelectedItemPosition();
            ((MoneyTransferActivity) getActivity()).savedAccountTypePosition = accountTypeSpinner.getSelectedItemPosition();
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Unlike PrepareTask and AmountRequestTask, this task does not try to connect; a
            // closed session only returns the marker that onPostExecute turns into an alert.
            if (!MoneyTransferActivity.session.isConnected()) {
                return "NOT_CONNECTED";
            } else if (MoneyTransferActivity.session.isConnected()) {
                if (MoneyTransferActivity.transferStore != null) {
                    // The store is saved before transferData is cleared and refilled below.
                    MoneyTransferActivity.transferStore.save();
                }
                if (MoneyTransferActivity.transferData != null) {
                    // After the clear, transferData is refilled only when both type spinners have
                    // a selection; otherwise it stays empty and nothing is submitted.
                    MoneyTransferActivity.transferData.clear();

                    if (transactionTypeSpinner.getSelectedItem() != null && accountTypeSpinner.getSelectedItem() != null) {
                        // The int code becomes text by string concatenation, for example 44
                        // becomes "44".
                        MoneyTransferActivity.transferData.countryCode = "" + selectedCountryCode;
                        MoneyTransferActivity.transferData.accountType = accountTypeSpinner.getSelectedItem().toString();
                        MoneyTransferActivity.transferData.transactionType = transactionTypeSpinner.getSelectedItem().toString();
                        MoneyTransferActivity.transferData.amount = amount.getText().toString();
                        MoneyTransferActivity.transferData.transactionNumber = enteredAccountNumber;
                        MoneyTransferActivity.transferData.notificationNumber = enteredNotificationNumber;
                    }
                }
                // The same guard as above: without a selected transaction type and account type,
                // no submit call is made.
                if (transactionTypeSpinner.getSelectedItem() != null && accountTypeSpinner.getSelectedItem() != null) {

                    Log.v("user_nonce", "Password: ***");

                    // A null notification number is sent as an empty string.
                    if (enteredNotificationNumber != null) {
                        MobileMoneyApi.submit(MoneyTransferActivity.session.getToken(), MoneyTransferSession.username,
                                MoneyTransferSession.password,
                                selectedCountryCode + "",
                                transactionTypeSpinner.getSelectedItem().toString(),
                                accountTypeSpinner.getSelectedItem().toString(),
                                amount.getText().toString(),
                                enteredNotificationNumber);
                    } else {
                        MobileMoneyApi.submit(MoneyTransferActivity.session.getToken(), MoneyTransferSession.username,
                                MoneyTransferSession.password,
                                selectedCountryCode + "",
                                transactionTypeSpinner.getSelectedItem().toString(),
                                accountTypeSpinner.getSelectedItem().toString(),
                                amount.getText().toString(),
                                "");
                    }
                }
            } else {
                MoneyTransferSession.progressDialog.dismiss();
                handler.post(new ConnectionClosedToast(this));
            }
            // A null result leaves onPostExecute with nothing to do, so the dialog shown in
            // onPreExecute is not dismissed here.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is either null or the "NOT_CONNECTED" marker, so the cast to String
            // cannot fail.
            String error = (String) result;
            super.onPostExecute(error);
            if (error != null && error.equals("NOT_CONNECTED")) {
                if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {
                    MoneyTransferSession.progressDialog.dismiss();
                }

                // The alert is kept in alertBuilder, and its OK button gets a listener that holds
                // this fragment.
                alertBuilder = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.connection_closed_alert))
                        .setPositiveButton(android.R.string.yes, new DialogOkListener(MoneyTransferFragment.this));
                alertBuilder.show();
            }
        }
    }

    private final class PrepareTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A dialog already showing, from any of the three tasks, is closed before this task
            // shows its own.
            if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {
                MoneyTransferSession.progressDialog.dismiss();
            }

            MoneyTransferSession.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data),
                    getString(R.string.please_wait));
            MoneyTransferSession.progressDialog.setCancelable(true);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The session is connected first, and the connection is checked right after.
            MoneyTransferActivity.session.connect();

            if (!MoneyTransferActivity.session.isConnected()) {
                return "NOT_CONNECTED";
            }

            // Set only after a successful connection and before the prepare request, so from then
            // on SubmitTask keeps the current dialog instead of opening another.
            loading = true;

            MobileMoneyApi.prepare(MoneyTransferActivity.session.getToken(), MoneyTransferSession.username,
                    MoneyTransferSession.password);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            String error = (String) result;
            super.onPostExecute(error);
            // Comparing on the constant also covers a null result, which means the prepare request
            // went out.
            if ("NOT_CONNECTED".equals(error)) {
                if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {
                    MoneyTransferSession.progressDialog.dismiss();
                }

                alertBuilder = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.connection_closed_alert))
                        .setPositiveButton(android.R.string.yes, new DialogOkListener(MoneyTransferFragment.this));
                alertBuilder.show();
            }
        }
    }

    private final class AmountRequestTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {
                MoneyTransferSession.progressDialog.dismiss();
            }

            MoneyTransferSession.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data),
                    getString(R.string.please_wait));
            MoneyTransferSession.progressDialog.setCancelable(true);
            // Marks that an amount request has begun before any network work starts.
            loadingStarted = true;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // One connection attempt is made when the session is closed, and the next check
            // decides whether the request can go out.
            if (!MoneyTransferActivity.session.isConnected()) {
                Log.v("Robin", "not connected");

                MoneyTransferActivity.session.connect();
            }

            if (MoneyTransferActivity.session.isConnected()) {
                // A code of 0, the reset value, sends no request.
                if (selectedCountryCode > 0) {
                    Log.v("Robin", "requesting.." + selectedCountryCode);
                    MobileMoneyApi.requestAmount(MoneyTransferActivity.session.getToken(), MoneyTransferSession.username,
                            MoneyTransferSession.password,
                            selectedCountryCode + "");
                }
            } else {
                // The dialog is dismissed here and again in onPostExecute; the isShowing check
                // there skips the second dismissal.
                MoneyTransferSession.progressDialog.dismiss();
                return "NOT_CONNECTED";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            String error = (String) result;
            super.onPostExecute(error);
            // Only the marker string triggers the alert; a null result, including when no request
            // went out for a zero code, leaves the dialog open.
            if (error != null && error.equals("NOT_CONNECTED")) {

                if (MoneyTransferSession.progressDialog != null && MoneyTransferSession.progressDialog.isShowing()) {
                    MoneyTransferSession.progressDialog.dismiss();
                }

                alertBuilder = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.connection_closed_alert))
                        .setPositiveButton(android.R.string.yes, new DialogOkListener(MoneyTransferFragment.this));
                alertBuilder.show();
            }
        }
    }
}

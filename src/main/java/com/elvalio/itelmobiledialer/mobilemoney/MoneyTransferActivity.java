/*
 * Hosts the mobile money flow as three pages (report, input and confirmation), which replace one
 * another in a single container. The state the pages share is kept in static fields: the session,
 * the transfer data and store, and the busy flag. onCreate builds that state, shows the report
 * page and listens for dialpad and splash broadcasts. Background tasks connect the session if
 * needed, call the remote API and report a failed connection on the UI thread through the handler.
 * The back key goes from confirmation to input to report before it leaves the activity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.ArrayList;

public class MoneyTransferActivity extends FragmentActivity {
    public ArrayList<MoneyTransferItem> itemList;
    /**
     * Updated on each actual page switch. The report fragment treats an empty previousPage as the
     * activity's first showing and fetches data only then.
     */
    public String previousPage = "";
    public String currentPage = "";
    /**
     * The report fragment skips its first data fetch while this is set.
     */
    public static boolean isBusy;
    /**
     * Static, so receivers and fragments reach it through the class. Each onCreate replaces it
     * with a new session.
     */
    public static MoneyTransferSession session;
    public static MoneyTransferData transferData;
    public static MoneyTransferStore transferStore;
    /**
     * showReportFragment sets all three saved positions back to 0.
     */
    public int savedTransactionTypePosition;
    public int savedCountryPosition;
    public int savedAccountTypePosition;
    AlertDialog.Builder alertDialog;
    AlertDialog.Builder confirmDialog;
    FragmentTransaction transaction;
    /**
     * Created in onCreate on the UI thread, so runnables that background tasks post here run on
     * the UI thread.
     */
    Handler handler;
    private MoneyTransferReportFragment reportFragment;
    private MoneyTransferFragment inputFragment;
    private MoneyTransferConfirmationFragment confirmFragment;
    private BroadcastReceiver transferReceiver = new MoneyTransferReceiver(this);
    private DialerLoginTask loginTask = new DialerLoginTask();
    private ReportDataTask fetchTask = new ReportDataTask();
    private BroadcastReceiver dialpadReceiver = new DialpadReceiver(this);
    BroadcastReceiver splashReceiver = new SplashReceiver(this);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = MoneyTransferSession.create(this);
        transferStore = new MoneyTransferStore();
        transferData = new MoneyTransferData();
        handler = new Handler();
        itemList = new ArrayList<MoneyTransferItem>();
        setContentView(R.layout.money_transfer_container);
        // The pages are created once per activity and reused by every switch. They must exist
        // before showReportFragment reads reportFragment below.
        reportFragment = new MoneyTransferReportFragment();
        inputFragment = new MoneyTransferFragment();
        confirmFragment = new MoneyTransferConfirmationFragment();
        // currentPage is still empty here, so previousPage stays "" and the report fragment
        // fetches data in its onCreate.
        showReportFragment();

        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(splashReceiver,
                        new IntentFilter(
                                "splash_intent"));
        setInfoText(ITelMobileDialerGUI.infoText);
        setRegistrationStatus(SIPProvider.registered);
        // Without the VOIP feature the status icon is hidden but keeps its space, because
        // INVISIBLE is used rather than GONE.
        if (!SIPProvider.getFeatures().VOIP) {
            findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }
    }

    protected void onResume() {
        super.onResume();
        // Registered through the activity context, not the local broadcast manager, and only while
        // resumed. onPause removes it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("counrty_list_action");
        filter.addAction("login_success_action");
        filter.addAction("amount_action");
        filter.addAction("money_transfer_action");
        registerReceiver(transferReceiver, filter);
        Log.v("LogMobileMoney", "onResume-Activity");
    }

    protected void onDestroy() {
        super.onDestroy();
        session.release();
        // Both receivers were registered with the local broadcast manager in onCreate, so they
        // leave it here; it ignores a receiver that is not registered.
        LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(this);
        localBroadcasts.unregisterReceiver(splashReceiver);
        localBroadcasts.unregisterReceiver(dialpadReceiver);
    }

    protected void onPause() {
        super.onPause();
        try {
            // If the onResume registration did not happen, the exception is logged and onPause
            // carries on.
            unregisterReceiver(transferReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning to the report page always resets the saved spinner positions, even when no switch
     * follows.
     */
    public final void showReportFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferReportFragment: "
                + reportFragment.isAdded());
        try {
            savedCountryPosition = 0;
            savedTransactionTypePosition = 0;
            savedAccountTypePosition = 0;
            // The switch happens only when the fragment is not already added, so a repeated call
            // neither replaces the page with itself nor overwrites previousPage.
            if (!reportFragment.isAdded()) {
                // Example: coming back from input sets previousPage to
                // "MoneyTransferInputFragment". Because previousPage is no longer empty, the
                // report fragment does not fetch again.
                previousPage = currentPage;
                currentPage = "MoneyTransferReportFragment";
                transaction = getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.mobile_money_page_container, reportFragment,
                                "MoneyTransferReportFragment");
                // commit schedules the switch, so the page fields above are already set when the
                // fragment's lifecycle starts.
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as showReportFragment, but the saved spinner positions are left as they are.
     */
    public final void showInputFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferInputFragment: "
                + inputFragment.isAdded());
        try {
            if (!inputFragment.isAdded()) {
                previousPage = currentPage;
                currentPage = "MoneyTransferInputFragment";
                transaction = getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.mobile_money_page_container, inputFragment,
                                "MoneyTransferInputFragment");
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The task gets the country codes from its constructor. The execute argument is a single empty
     * string.
     */
    public final void fetchData(String[] countryCodes) {
        new TransactionSubmitTask(this, countryCodes).execute(new String[]{""});
    }

    public final void showConfirmFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferConfirmFragment: "
                + confirmFragment.isAdded());
        try {
            if (!confirmFragment.isAdded()) {
                previousPage = currentPage;
                currentPage = "MoneyTransferConfirmFragment";
                transaction = getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.mobile_money_page_container, confirmFragment,
                                "MoneyTransferConfirmFragment");
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts ProgressLoadTask. Its onPreExecute shows the progress dialog before the login request
     * goes out in the background.
     */
    public final void requestDialerLogin() {
        Log.v("MobileMoneyActivity", "sendDialerLoginRequest");
        new ProgressLoadTask().execute(new Void[0]);
    }

    /**
     * Goes back one page: confirmation to input, then input to report. Only from a visible report
     * page does it fall through to the default back action. If none of the three tagged fragments
     * is visible, the press does nothing.
     */
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "MoneyTransferConfirmFragment");
        if (fragment != null && fragment.isVisible()) {
            showInputFragment();
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag("MoneyTransferInputFragment");
            if (fragment != null && fragment.isVisible()) {
                showReportFragment();
            } else {
                fragment = getSupportFragmentManager().findFragmentByTag("MoneyTransferReportFragment");
                if (fragment != null && fragment.isVisible()) {
                    super.onBackPressed();
                }
            }
        }
    }

    public final void setInfoText(String text) {
        ((TextView) findViewById(R.id.info)).setText(text);
    }

    public final void setRegistrationStatus(boolean isActive) {
        int id = isActive ? R.drawable.active
                : R.drawable.inactive;
        findViewById(R.id.registration_status).setBackgroundResource(id);
    }

    /**
     * The dialog cannot be cancelled, so the positive button's listener, given finishOnConfirm, is
     * the only way to close it.
     */
    void showConfirmDialog(String message, boolean finishOnConfirm) {
        confirmDialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes,
                        new ConfirmDialogClickListener(this, finishOnConfirm));
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * Unlike showConfirmDialog, this dialog stays cancelable, so it can close without its listener
     * running.
     */
    void showAlertDialog(String message) {
        alertDialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes,
                        new AlertDialogClickListener(this));
        alertDialog.show();
    }

    /** Shows a message whose button, after a transfer's result (finishOnConfirm), goes to the report. */
    static void showAlert(MoneyTransferActivity activity, String message, boolean finishOnConfirm) {
        activity.showConfirmDialog(message, finishOnConfirm);
    }

    static void showAlert(MoneyTransferActivity activity, String message) {
        activity.showAlertDialog(message);
    }

    /**
     * Connects the session if needed, then requests the transfer history for the stored customer
     * id.
     */
    final class ReportDataTask extends AsyncTask {

        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        protected final Object doInBackground(Object[] params) {
            // connect runs on this background thread. The second isConnected check tells whether
            // it succeeded.
            if (!session.isConnected()) {
                session.connect();
            }
            if (session.isConnected()) {
                MobileMoneyApi.fetchHistory(session.getToken(),
                        MoneyTransferSession.customerId);
            } else {
                // On failure the shared dialog is closed and a toast is posted through the
                // handler, so the toast is shown on the UI thread.
                MoneyTransferSession.progressDialog.dismiss();
                handler.post(new ReportConnectionClosedToast(this));
            }
            return null;
        }
    }

    /**
     * Only connects the session. The login request itself is sent later by ProgressLoadTask
     * through requestDialerLogin.
     */
    final class DialerLoginTask extends AsyncTask {

        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        protected final Object doInBackground(Object[] params) {
            if (!session.isConnected()) {
                session.connect();
            }
            if (session.isConnected()) {
                // requestDialerLogin starts a task, whose onPreExecute shows a dialog, so it runs
                // on the UI thread.
                handler.post(new Runnable() {
                    public void run() {
                        requestDialerLogin();
                    }
                });
            } else {
                MoneyTransferSession.progressDialog.dismiss();
                handler.post(new LoginConnectionClosedToast(this));
            }
            return null;
        }
    }

    final class ProgressLoadTask extends AsyncTask {

        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        protected final void onPreExecute() {
            super.onPreExecute();
            // The static field is about to point at a new dialog, so an old one still showing is
            // closed first. Otherwise it would stay on screen with no reference left.
            if (MoneyTransferSession.progressDialog != null
                    && MoneyTransferSession.progressDialog.isShowing()) {
                MoneyTransferSession.progressDialog.dismiss();
            }
            MoneyTransferSession.progressDialog = ProgressDialog.show(
                    MoneyTransferActivity.this,
                    getString(R.string.getting_data),
                    getString(R.string.please_wait));
            // Cancelable, so the user can close the wait while the request is still running.
            MoneyTransferSession.progressDialog.setCancelable(true);
        }

        protected final Object doInBackground(Object[] params) {
            if (!session.isConnected()) {
                session.connect();
            }
            if (session.isConnected()) {
                // Sends the stored customer id and key with the session token.
                MobileMoneyApi.sendDialerLogin(session.getToken(),
                        MoneyTransferSession.customerId,
                        MoneyTransferSession.customerKey);
            } else {
                // On failure the dialog shown in onPreExecute is closed, and
                // ConnectionClosedAlertRunnable is posted to run on the UI thread.
                MoneyTransferSession.progressDialog.dismiss();
                handler.post(new ConnectionClosedAlertRunnable(this));
            }
            return null;
        }

    }
}

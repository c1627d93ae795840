/*
 * Keeps one shared session, read from private preferences, that holds the login token and the
 * latest answers for the money screens. Static fields carry the shared progress dialog and the
 * credentials. Calls go in this order: create or getInstance, then connect off the main thread,
 * then getToken. close drops the token, and release also forgets the instance so that the next
 * getInstance builds a new one.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.ArrayList;

/**
 * The one mobile money session: the login to the operator's server that the "MobileDialer"
 * settings name, and the answers that MobileMoneyApi leaves here for the screens.
 */
public final class MoneyTransferSession {

	/** The one progress dialog that the money screens share. */
	public static ProgressDialog progressDialog;
	public static String customerId = "";
	public static String customerKey = "";
	public static String username = "";
	public static String password = "";
	private static MoneyTransferSession instance;

	final Context context;
	final String server;
	/**
	 * Volatile, so that a token written by connect on a worker thread is seen by reads on other
	 * threads.
	 */
	private volatile String token;

	public ArrayList<MoneyTransferItem> countries;
	public final ServiceCatalog serviceCatalog = new ServiceCatalog();
	public CurrencyInfo currencyInfo;
	public MoneyTransferStore amountResponse;
	public TransferResponse transferResponse;

	/** A country's services and, in the same order, each one's account types. */
	static final class ServiceCatalog {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<ArrayList<String>> accountTypes = new ArrayList<ArrayList<String>>();
	}

	static final class CurrencyInfo {
		final String currency;

		CurrencyInfo(String currency) {
			this.currency = currency;
		}
	}

	/** A sent transfer: its id ("" when refused), status 1 done, 0 failed, 2 processing. */
	static final class TransferResponse {
		final String transactionId;
		final String status;
		final String message;

		TransferResponse(String transactionId, String status, String message) {
			this.transactionId = transactionId;
			this.status = status;
			this.message = message;
		}
	}

	private MoneyTransferSession(Context context) {
		this.context = context;
		SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// Each new instance overwrites the static username and password with the saved values,
		// replacing anything set earlier.
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		server = prefs.getString("money_server", context.getString(R.string.money_server));
	}

	static MoneyTransferSession create(MoneyTransferActivity activity) {
		progressDialog = new ProgressDialog(activity);
		return getInstance(activity);
	}

	static synchronized MoneyTransferSession getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A session is rebuilt only when the application context differs from the stored one,
		// which also drops the token and reloads the credentials.
		if (instance == null || instance.context != app) {
			instance = new MoneyTransferSession(app);
		}
		return instance;
	}

	boolean isConnected() {
		return token != null;
	}

	/** Logs in to the server; blocks, so it runs off the main thread. */
	void connect() {
		// The result of login is stored as it comes; if login returns null, isConnected reports
		// false.
		token = MobileMoneyApi.login(server, username, password);
	}

	String getToken() {
		return token;
	}

	void close() {
		token = null;
	}

	void release() {
		close();
		synchronized (MoneyTransferSession.class) {
			instance = null;
		}
	}
}

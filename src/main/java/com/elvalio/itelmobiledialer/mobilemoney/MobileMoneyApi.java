/*
 * Every server call but login goes through call, which prefixes the session's server address and
 * then uses post. post builds a URL-encoded form from alternating names and values, and returns
 * the parsed JSON, or null on a network or parse error or an error field. The public methods copy
 * an answer into the static MoneyTransferSession that MoneyTransferActivity holds, or into
 * ContactManager's store, then broadcast an action to the app's own package. On a null answer,
 * call closes the session and dismisses the progress dialog, and no success broadcast goes out.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.data.TransactionRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The mobile money operator's server, over HTTP: each call posts a form and reads the JSON answer
 * into the session, then sends the broadcast that the screens wait for. Calls block, so the
 * screens make them from their background tasks. A call that fails closes the session.
 */
final class MobileMoneyApi {

	private MobileMoneyApi() {
	}

	/** The new session's token, or null when refused or unreachable. */
	static String login(String server, String username, String password) {
		// Posts to the given server directly, not through call, so a refusal neither closes the
		// session nor touches the progress dialog.
		JSONObject answer = post(server + "/login", "username", username, "password", password);
		if (answer == null) {
			return null;
		}
		// The customer id and key are stored before the token is returned, so they are set by the
		// time the caller uses the token.
		MoneyTransferSession.customerId = answer.optString("customerId");
		MoneyTransferSession.customerKey = answer.optString("customerKey");
		return answer.optString("token");
	}

	/** Stores the codes of the countries served. */
	static void sendDialerLogin(String token, String customerId, String customerKey) {
		JSONObject answer = call("/dialer-login", "token", token, "customerId", customerId, "customerKey", customerKey);
		if (answer != null) {
			JSONArray codes = answer.optJSONArray("countryCodes");
			String[] list = new String[codes.length()];
			for (int i = 0; i < list.length; i++) {
				list[i] = codes.optString(i);
			}
			// The codes are stored before login_success_action goes out, so receivers can read
			// them at once.
			ContactManager.getInstance(session().context).setCountryCodes(list);
			send("login_success_action");
		}
	}

	static void requestCountryList(String token, String[] codes, String username, String password) {
		JSONObject answer = call("/countries", "token", token, "username", username, "password", password,
				"codes", TextUtils.join(",", codes));
		if (answer != null) {
			JSONArray list = answer.optJSONArray("countries");
			ArrayList<MoneyTransferItem> countries = new ArrayList<MoneyTransferItem>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject country = list.optJSONObject(i);
				// Each country keeps its numeric id and its name; optInt turns a missing id into
				// 0.
				countries.add(new MoneyTransferItem(country.optInt("id"), country.optString("name")));
			}
			// The whole list is replaced before the broadcast, not merged with an earlier one.
			session().countries = countries;
			send("counrty_list_action");
		}
	}

	/** Checks that the server still holds the session. */
	static void prepare(String token, String username, String password) {
		// The answer is discarded; only a failure has an effect, through call closing the session.
		call("/session", "token", token, "username", username, "password", password);
	}

	/** The country's services with their account types, and its currency. */
	static void requestAmount(String token, String username, String password, String countryId) {
		JSONObject answer = call("/services", "token", token, "username", username, "password", password,
				"country", countryId);
		if (answer != null) {
			final MoneyTransferSession session = session();
			JSONArray services = answer.optJSONArray("services");
			final ArrayList<String> names = new ArrayList<String>();
			final ArrayList<ArrayList<String>> accountTypeLists = new ArrayList<ArrayList<String>>();
			for (int i = 0; i < services.length(); i++) {
				// Each service's account types get their own list at the same index as the
				// service's name, so names.get(i) and accountTypes.get(i) describe one service.
				JSONObject service = services.optJSONObject(i);
				JSONArray types = service.optJSONArray("accountTypes");
				ArrayList<String> accountTypes = new ArrayList<String>();
				for (int j = 0; j < types.length(); j++) {
					accountTypes.add(types.optString(j));
				}
				names.add(service.optString("name"));
				accountTypeLists.add(accountTypes);
			}
			final MoneyTransferSession.CurrencyInfo currency = new MoneyTransferSession.CurrencyInfo(answer.optString("currency"));
			// The form reads the two parallel lists on the main thread, so they change there, together,
			// and never while an earlier answer is being shown.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					session.serviceCatalog.names = names;
					session.serviceCatalog.accountTypes = accountTypeLists;
					session.currencyInfo = currency;
					send("bank_list_action");
				}
			});
		}
	}

	/** Asks for the quote; when the server has ended the session, logs in again and asks the form to resubmit. */
	static void submit(String token, String username, String password, String countryId, String transactionType,
			String accountType, String amount, String notificationNumber) {
		JSONObject answer = call("/quote", "token", token, "username", username, "password", password,
				"country", countryId, "transactionType", transactionType, "accountType", accountType,
				"amount", amount, "notificationNumber", notificationNumber);
		// Unlike the other calls, a failure here reconnects: call has already closed the session,
		// connect opens it again, and retry_amount_request_action is sent only when the session
		// came back; otherwise nothing is broadcast.
		MoneyTransferSession session = session();
		if (answer != null) {
			// Status, message, total cost and SMS cost are kept as the server's strings, unparsed.
			session.amountResponse = new MoneyTransferStore(answer.optString("status"), answer.optString("message"),
					answer.optString("totalCost"), answer.optString("smsCost"));
			send("amount_action");
		} else {
			session.connect();
			if (session.isConnected()) {
				send("retry_amount_request_action");
			}
		}
	}

	static void sendMoneyTransfer(String token, String username, String password, String countryCode,
			String transactionType, String accountType, String accountNumber, String amount,
			String notificationNumber) {
		JSONObject answer = call("/transfer", "token", token, "username", username, "password", password,
				"country", countryCode, "transactionType", transactionType, "accountType", accountType,
				"accountNumber", accountNumber, "amount", amount, "notificationNumber", notificationNumber);
		if (answer != null) {
			session().transferResponse = new MoneyTransferSession.TransferResponse(answer.optString("transactionId"),
					answer.optString("status"), answer.optString("message"));
			send("money_transfer_action");
		}
	}

	/** Brings the status of each transfer up to date, and adds those the report lacks (one whose answer never came). */
	static void fetchHistory(String token, String customerId) {
		JSONObject answer = call("/history", "token", token, "customerId", customerId);
		if (answer != null) {
			ContactManager db = ContactManager.getInstance(session().context);
			JSONArray transfers = answer.optJSONArray("transfers");
			for (int i = 0; i < transfers.length(); i++) {
				JSONObject transfer = transfers.optJSONObject(i);
				// When updateTransactionStatus finds no local record with this id, a record is
				// built from the server's number, amount, status and date, so each id is added
				// only when the update found nothing.
				int id = transfer.optInt("transactionId");
				int status = transfer.optInt("status");
				if (!db.updateTransactionStatus(id, status)) {
					db.addTransaction(new TransactionRecord(id, transfer.optString("number"), transfer.optString("amount"), status,
							transfer.optLong("date")));
				}
			}
			// check_status_action goes out once, after every transfer has been stored.
			send("check_status_action");
		}
	}

	private static MoneyTransferSession session() {
		// Always the activity's static session; every call here needs it set, because context and
		// server come from it.
		return MoneyTransferActivity.session;
	}

	private static void send(String action) {
		Context context = session().context;
		// setPackage limits the broadcast to receivers in this app's own package.
		context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
	}

	/** The answer, or null when the call failed: the session is then closed and the progress dialog dismissed. */
	private static JSONObject call(String path, String... params) {
		MoneyTransferSession session = session();
		JSONObject answer = post(session.server + path, params);
		if (answer == null) {
			// Closing here means each public method only has to check for null; dismissing the
			// progress dialog keeps the screen that started the call from waiting on it.
			session.close();
			MoneyTransferSession.progressDialog.dismiss();
		}
		return answer;
	}

	/** Posts the name, value pairs as a form; the JSON answer, or null when unreachable or refused. */
	private static JSONObject post(String url, String... params) {
		Uri.Builder form = new Uri.Builder();
		for (int i = 0; i < params.length; i += 2) {
			// A null value is sent as an empty field rather than dropped, so ("token", t,
			// "customerId", null) posts token=t&customerId=; params must come in name and value
			// pairs.
			form.appendQueryParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds to connect and thirty to read; a timeout throws an IOException, which
			// also ends in a null answer.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			// getEncodedQuery joins the name=value pairs with & and percent-encodes them, which is
			// the x-www-form-urlencoded body.
			out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
			out.close();
			// An HTTP status of 400 or more makes getInputStream throw an IOException, so such an
			// answer also becomes null.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			JSONObject answer = new JSONObject(body.toString("UTF-8"));
			// A well-formed answer with an error field is a refusal: it is logged and returned as
			// null, like a network failure.
			if (answer.has("error")) {
				Log.w("LogMobileMoney", url + ": " + answer.optString("error"));
				return null;
			}
			return answer;
		} catch (IOException | JSONException e) {
			Log.w("LogMobileMoney", url + ": " + e);
			return null;
		}
	}
}

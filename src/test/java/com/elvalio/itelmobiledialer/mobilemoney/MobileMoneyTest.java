/*
 * Exercises the mobile money tab against a shared money server process. Each test's JUnit method
 * name becomes the account's username, so every test talks to the server as a new user with the
 * password "secret". Helpers mirror the screen flow: open builds the host on the money tab,
 * openForm and choose drive the input form's spinners, submit and quote post it, and page waits
 * for each fragment by tag. The report page is read as a list in which day headers count as
 * entries. Spinner answers and server replies arrive asynchronously, so helpers wait on visible
 * text and then let a fixed second of real time pass before the next step.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.FakeContacts;
import com.elvalio.itelmobiledialer.StubProcess;
import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.data.TransactionRecord;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

/** The mobile money tab against the operator's stand-in; each test is a new user of it. */
@RunWith(RobolectricTestRunner.class)
public class MobileMoneyTest
{
	private final StubProcess server = StubProcess.shared("MoneyServer");
	/**
	 * Supplies the running test's method name, which open() uses as the username.
	 */
	@Rule
	public TestName name = new TestName();
	private AppHost host;

	@After
	public void close()
	{
		AppHost.closeAll();
	}

	private MoneyTransferActivity open()
	{
		// The account must be stored before the host is built so the tab starts logged in as this
		// test's user.
		AppHost.moneyAccount(name.getMethodName(), "secret", server.port);
		host = new AppHost();
		return host.tab("money");
	}

	private static <T extends Fragment> T page(MoneyTransferActivity money, String tag)
	{
		// A page counts as shown only when it exists and is resumed; a fragment that was only
		// added is not enough.
		AppHost.waitFor(() -> {
			Fragment page = money.getSupportFragmentManager().findFragmentByTag(tag);
			return page != null && page.isResumed();
		});
		// Unchecked cast to whatever type the caller assigns to, so asking for the wrong tag fails
		// with a ClassCastException at the call site.
		return (T) money.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static MoneyTransferFragment openForm(MoneyTransferActivity money)
	{
		money.findViewById(R.id.new_money_transfer).performClick();
		MoneyTransferFragment form = page(money, "MoneyTransferInputFragment");
		AppHost.layout(form.getView());
		// "Amount (KES)" means the first country's services have loaded into the form; waiting on
		// it keeps submits from racing the load.
		AppHost.waitFor(() -> form.amountLabel.getText().toString().equals("Amount (KES)"));
		settle();
		return form;
	}

	/**
	 * Lets a second answer for the same country arrive: under Robolectric a spinner reports one
	 * selection twice (at once and again at layout), so the form asks for the country's services
	 * twice, and the later answer resets the service spinner.
	 */
	private static void settle()
	{
		// Waits on wall-clock time, not looper time, because the duplicate answer comes from the
		// server process.
		long until = System.currentTimeMillis() + 1000;
		AppHost.waitFor(() -> System.currentTimeMillis() > until);
	}

	private static void choose(MoneyTransferFragment form, int spinner, int position, String label)
	{
		((Spinner) form.getView().findViewById(spinner)).setSelection(position);
		AppHost.layout(form.getView());
		AppHost.waitFor(() -> form.amountLabel.getText().toString().equals(label));
		settle();
	}

	private static void submit(MoneyTransferFragment form, String account, String amount, String notify)
	{
		// An empty string leaves that field empty, which the validation test relies on.
		form.transactionNumber.setText(account);
		form.amount.setText(amount);
		form.notificationNumber.setText(notify);
		form.getView().findViewById(R.id.submit_button).performClick();
	}

	/** The message of the latest alert, progress dialogs aside. */
	private static String alert()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is itself an AlertDialog, so it is excluded explicitly; when no dialog
		// exists, instanceof fails and "" is returned.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
				? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : "";
	}

	private static void waitForAlert(String message)
	{
		AppHost.waitFor(() -> alert().equals(message));
	}

	private static MoneyTransferConfirmationFragment quote(MoneyTransferActivity money, MoneyTransferFragment form,
			String amount)
	{
		// Uses a fixed account and notification number, so every quote in these tests shows
		// 254700123 and 5550002.
		submit(form, "254700123", amount, "5550002");
		return page(money, "MoneyTransferConfirmFragment");
	}

	/** The report's list once it holds this many entries, headers included. */
	private static ListView report(MoneyTransferActivity money, int count)
	{
		MoneyTransferReportFragment report = page(money, "MoneyTransferReportFragment");
		// The adapter is null until the report loads, and its count includes day headers: three
		// transfers over two days make 5 entries.
		AppHost.waitFor(() -> report.historyList.getAdapter() != null && report.historyList.getAdapter().getCount() == count);
		AppHost.layout(report.historyList);
		return report.historyList;
	}

	private static int icon(ListView list, int position)
	{
		View row = list.getAdapter().getView(position, null, list);
		// Reads which drawable resource the row's type icon was built from; that id encodes the
		// transfer's status.
		return shadowOf(row.findViewById(R.id.pcl_type).getBackground()).getCreatedFromResId();
	}

	private static int background(View view)
	{
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void reportListsTransfersByDayWithTheirStatus()
	{
		Calendar day = Calendar.getInstance();
		// Noon keeps the second record, a minute earlier, on the same day as the first, whatever
		// time the test runs.
		day.set(Calendar.HOUR_OF_DAY, 12);
		long today = day.getTimeInMillis();
		long yesterday = today - 24 * 3600 * 1000L;
		ContactManager db = ContactManager.getInstance(RuntimeEnvironment.getApplication());
		// The fourth argument is the status: by the assertions below, 1 shows the success icon, 0
		// failure and 2 pending.
		db.addTransaction(new TransactionRecord(7, "5550001", "100", 1, today));
		db.addTransaction(new TransactionRecord(8, "5550002", "20", 0, today - 60000));
		db.addTransaction(new TransactionRecord(9, "5550003", "5", 2, yesterday));
		// Only 5550001 gets a contact, so its row shows the name Alice while 5550003's row shows
		// its number.
		FakeContacts.install().add("Alice", null, "5550001", "2");
		// Entries are header today, 100 at noon, 20 a minute earlier, header yesterday, then 5, so
		// today's newest comes first.
		ListView list = report(open(), 5);

		DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
		assertEquals(date.format(new Date(today)), AppHost.text(list.getAdapter().getView(0, null, list), R.id.pcl_header));
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("Alice", AppHost.text(first, R.id.pcl_name));
		assertEquals("5550001", AppHost.text(first, R.id.pcl_number));
		assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(today)), AppHost.text(first, R.id.pcl_time));
		assertEquals("Amount: 100", AppHost.text(first, R.id.pcl_duration));
		assertEquals(R.drawable.ic_mtu_success, icon(list, 1));
		assertEquals(R.drawable.ic_mtu_failure, icon(list, 2));
		assertEquals(date.format(new Date(yesterday)), AppHost.text(list.getAdapter().getView(3, null, list), R.id.pcl_header));
		assertEquals("5550003", AppHost.text(list.getAdapter().getView(4, null, list), R.id.pcl_name));
		assertEquals(R.drawable.ic_mtu_pending, icon(list, 4));
	}

	@Test
	public void aLaterStartLoadsTheCountriesOnTheReportAndNewTransferOpensTheForm()
	{
		// Country codes stored before the tab opens mean the tab loads the countries at start,
		// which fills itemList with one entry.
		ContactManager.getInstance(RuntimeEnvironment.getApplication()).setCountryCodes(new String[] { "254" });
		MoneyTransferActivity money = open();
		AppHost.waitFor(() -> money.itemList.size() == 1);
		settle();
		// Loading countries leaves the report as the current page until New transfer is tapped.
		assertEquals("MoneyTransferReportFragment", money.currentPage);
		MoneyTransferFragment form = openForm(money);
		Spinner countries = (Spinner) form.getView().findViewById(R.id.country_name);
		// The form's spinner then holds four countries, Kenya first and Nepal last.
		assertEquals(4, countries.getCount());
		assertEquals("Kenya", countries.getItemAtPosition(0));
		assertEquals("Nepal", countries.getItemAtPosition(3));
	}

	/** Stands in for the contacts app's phone rows: the row id is the number's last digits. */
	public static final class PickedPhones extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
			// Projection and selection are ignored; a Uri ending in 123 gives one row with the
			// number "+254 700-123".
			cursor.addRow(new Object[] { "+254 700-" + uri.getLastPathSegment() });
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	@Test
	public void formFollowsTheCountryAndServiceFillsPickedNumbersAndMarksWhatIsMissing()
	{
		MoneyTransferActivity money = open();
		MoneyTransferFragment form = openForm(money);
		choose(form, R.id.country_name, 1, "Amount (UGX)");
		Spinner types = (Spinner) form.getView().findViewById(R.id.transaction_type);
		Spinner accounts = (Spinner) form.getView().findViewById(R.id.account_type);
		// Position 1 of the service spinner is Cash pickup; it starts with two account types and,
		// once chosen, narrows to Agent counter.
		assertEquals("Cash pickup", types.getItemAtPosition(1));
		assertEquals(2, accounts.getCount());
		types.setSelection(1);
		AppHost.layout(form.getView());
		AppHost.waitFor(() -> accounts.getCount() == 1 && "Agent counter".equals(accounts.getItemAtPosition(0)));

		Robolectric.setupContentProvider(PickedPhones.class, ContactsContract.AUTHORITY);
		form.getView().findViewById(R.id.contact_picker).performClick();
		Intent pick = shadowOf(host.root).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
		// Results are delivered straight to the fragment; the form keeps only the digits, so "+254
		// 700-123" becomes "254700123" and "+254 700-9" becomes "2547009".
		form.onActivityResult(12321, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "123")));
		assertEquals("254700123", form.transactionNumber.getText().toString());
		form.getView().findViewById(R.id.notification_contact_picker).performClick();
		form.onActivityResult(12323, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "9")));
		assertEquals("2547009", form.notificationNumber.getText().toString());

		// Checks run in order: the account first, then the amount, then a zero amount. A field
		// that passes gets its normal background back, as the account does once filled.
		submit(form, "", "10", "");
		waitForAlert("Please give the account number");
		assertEquals(R.drawable.edit_text_background_error, background(form.accountNumberHolder));
		submit(form, "254700123", "", "");
		waitForAlert("Please give the amount");
		assertEquals(R.drawable.edit_text_background_error, background(form.amount));
		assertEquals(R.drawable.edit_text_background, background(form.accountNumberHolder));
		submit(form, "254700123", "0.00", "");
		waitForAlert("The amount can't be zero");
	}

	@Test
	public void submitShowsTheQuoteWithTotalAndSmsCost()
	{
		MoneyTransferActivity money = open();
		// 1000 KES against Kenya's mobile wallet; the rate, total and SMS cost shown all come from
		// the server's answer.
		View page = quote(money, openForm(money), "1000").getView();
		assertEquals("The recipient gets 1000.00 KES (129.50 KES = 1 USD)",
				AppHost.text(page, R.id.money_transfer_confirmation_message_holder));
		assertEquals("Kenya", AppHost.text(page, R.id.country_name));
		assertEquals("Mobile wallet", AppHost.text(page, R.id.transaction_type));
		assertEquals("254700123", AppHost.text(page, R.id.transaction_number));
		assertEquals("Amount (KES)", AppHost.text(page, R.id.amount_label));
		assertEquals("7.97 USD", AppHost.text(page, R.id.total_cost));
		assertEquals("0.10 USD", AppHost.text(page, R.id.sms_cost));
		assertEquals("5550002", AppHost.text(page, R.id.notification_number));
	}

	@Test
	public void quotesTheServerRefusesShowItsReason()
	{
		MoneyTransferActivity money = open();
		MoneyTransferFragment form = openForm(money);
		// The server refuses by amount: too much for the balance, below the minimum, above the
		// maximum, or negative; each refusal is shown as an alert.
		String[][] cases = { { "100000", "Your balance is too low" }, { "50", "The amount is too low" },
				{ "200000", "The amount is too high" }, { "-5", "The amount is not valid" } };
		for (String[] c : cases)
		{
			submit(form, "254700123", c[0], "");
			waitForAlert(c[1]);
		}
		// Countries 2 and 3 are refused for reasons that do not depend on the amount.
		choose(form, R.id.country_name, 2, "Amount (BDT)");
		submit(form, "254700123", "1000", "");
		waitForAlert("The agent's balance is too low");
		choose(form, R.id.country_name, 3, "Amount (NPR)");
		submit(form, "254700123", "1000", "");
		waitForAlert("No rate for this country");
		// Refusals never leave the form, so the user can correct and resubmit.
		assertTrue(form.isResumed());
	}

	@Test
	public void confirmingWithThePasswordSendsTheTransferAndTheReportHoldsIt()
	{
		MoneyTransferActivity money = open();
		MoneyTransferConfirmationFragment confirm = quote(money, openForm(money), "1000");
		confirm.getView().findViewById(R.id.confirm_button).performClick();
		// Confirm first asks for the password in a dialog; a wrong one keeps the dialog open,
		// shows the error and marks the field red.
		assertTrue(confirm.passwordDialog.isShowing());
		EditText password = confirm.passwordField;
		password.setText("wrong");
		confirm.passwordDialog.findViewById(R.id.ok_button).performClick();
		assertEquals("The password is not correct", confirm.errorMessageView.getText().toString());
		assertEquals(R.drawable.edit_text_background_error, background(password));

		password.setText("secret");
		// The right password shows a progress dialog, then an alert with the server's transaction
		// number and the remaining balance.
		confirm.passwordDialog.findViewById(R.id.ok_button).performClick();
		assertEquals("Your transaction is processing…",
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		AppHost.waitFor(() -> alert().startsWith("Transaction "));
		assertTrue(alert().matches("Transaction \\d+: 1000.00 KES sent to 254700123. Balance: 492.03 USD"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Two entries: today's header and the new transfer, filed under the account number because
		// that number has no contact.
		ListView list = report(money, 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("254700123", AppHost.text(row, R.id.pcl_name));
		assertEquals("Amount: 1000", AppHost.text(row, R.id.pcl_duration));
		assertEquals(R.drawable.ic_mtu_success, icon(list, 1));
	}

	@Test
	public void aPendingTransferIsCheckedLaterAndReloadFetchesItsStatus() throws Exception
	{
		MoneyTransferActivity money = open();
		MoneyTransferFragment form = openForm(money);
		((Spinner) form.getView().findViewById(R.id.transaction_type)).setSelection(1);
		AppHost.layout(form.getView());
		MoneyTransferConfirmationFragment confirm = quote(money, form, "1000");
		assertEquals("Bank deposit", AppHost.text(confirm.getView(), R.id.transaction_type));
		confirm.getView().findViewById(R.id.confirm_button).performClick();
		confirm.passwordField.setText("secret");
		confirm.passwordDialog.findViewById(R.id.ok_button).performClick();
		AppHost.waitFor(() -> ContactManager.getInstance(money).getTransactions().getCount() == 1);
		// Advancing the main looper a minute makes the app give up waiting for the transfer's
		// answer and tell the user to check later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitForAlert("Your transaction is still processing: check its status later");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView list = report(money, 2);
		assertEquals(R.drawable.ic_mtu_pending, icon(list, 1));

		Thread.sleep(1000);
		// Reload asks the server again, and the row's icon turns from pending to success once the
		// server reports the transfer done.
		money.findViewById(R.id.reload_pending_transaction).performClick();
		AppHost.waitFor(() -> icon(report(money, 2), 1) == R.drawable.ic_mtu_success);
	}

	@Test
	public void reloadAddsATransferWhoseAnswerNeverCame()
	{
		MoneyTransferActivity money = open();
		// Sends a transfer through the API directly, outside the form, so the app has no record of
		// it until reload finds it on the server.
		MoneyTransferActivity.session.connect();
		MobileMoneyApi.sendMoneyTransfer(MoneyTransferActivity.session.getToken(), MoneyTransferSession.username,
				MoneyTransferSession.password, "256", "Cash pickup", "Agent counter", "256700", "37000", "");
		money.findViewById(R.id.reload_pending_transaction).performClick();
		ListView list = report(money, 2);
		assertEquals("256700", AppHost.text(list.getAdapter().getView(1, null, list), R.id.pcl_name));
		assertEquals(R.drawable.ic_mtu_success, icon(list, 1));
	}

	@Test
	public void backStepsFromConfirmToFormToReportThenLeaves()
	{
		MoneyTransferActivity money = open();
		quote(money, openForm(money), "1000");
		// Back walks the pages in reverse: confirm, then form, then report, and a third back
		// finishes the activity.
		money.onBackPressed();
		page(money, "MoneyTransferInputFragment");
		money.onBackPressed();
		page(money, "MoneyTransferReportFragment");
		money.onBackPressed();
		assertTrue(money.isFinishing());
		AppHost.closeAll();
		LocalBroadcastManager local = LocalBroadcastManager.getInstance(money);
		// LocalBroadcastManager returns false when no receiver matches, so these prove the tab's
		// receivers were unregistered after closing.
		assertFalse(local.sendBroadcast(new Intent("splash_intent")));
		assertFalse(local.sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter")));
	}
}

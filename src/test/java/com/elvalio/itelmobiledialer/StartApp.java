/*
 * Starts the SIP and money stub servers as processes, points the account settings at them, adds
 * contacts, boots the app and waits for SIP registration. It then visits each tab and the new
 * money transfer form and prints the texts each one shows. print walks the view tree and skips
 * hidden subtrees.
 */
package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (RootActivity and its tabs, through AppHost), with the SIP
 * stand-in (stubs/SipServer.java) and the account 1001 on it, the mobile money stand-in
 * (stubs/MoneyServer.java), and with two contacts in the
 * FakeContacts provider, one of them an app user, and prints what each tab shows. Run it with the
 * README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		try (StubProcess sip = new StubProcess("SipServer"); StubProcess money = new StubProcess("MoneyServer"))
		{
			// Settings must be written before new AppHost(), so RootActivity reads them on its
			// start.
			AppHost.account("1001", sip.port);
			AppHost.moneyAccount("1001", "secret", money.port);
			FakeContacts contacts = FakeContacts.install();
			contacts.add("Alice", null, "5550101", "2");
			contacts.add("Bob", null, "5550102", "2");
			AppHost host = new AppHost();
			AppHost.waitFor(() -> com.elvalio.itelmobiledialer.signalling.SIPProvider.registered);
			ContactManager.getInstance(host.root).updateImsContact("5550102", "Bob", 1, "Hello");
			for (String tab : new String[] { "dialer", "calllog", "contacts", "chat", "money" })
			{
				Activity activity = host.tab(tab);
				// Runs work posted after the tab appeared, so the printout shows its loaded state.
				AppHost.idle();
				System.out.println("== tab " + tab + ": " + activity.getClass().getSimpleName());
				print(activity.getWindow().getDecorView(), "  ");
			}
			// A new transfer logs in to the money stand-in and opens the form with its countries.
			Activity form = host.current();
			form.findViewById(R.id.new_money_transfer).performClick();
			// Waits until the label exists and its text holds a "(", which needs the money
			// server's reply to arrive first.
			AppHost.waitFor(() -> form.findViewById(R.id.amount_label) != null
					&& ((TextView) form.findViewById(R.id.amount_label)).getText().toString().contains("("));
			// Lays the window out at phone size, so the form's lists bind their rows before
			// printing.
			AppHost.layout(form.getWindow().getDecorView());
			System.out.println("== money: New transfer");
			print(form.getWindow().getDecorView(), "  ");
			// Called inside the try, so the activities end before try-with-resources kills the
			// stub processes.
			AppHost.closeAll();
		}
	}

	/** Prints the texts of the shown views, indented by depth. */
	static void print(View view, String indent)
	{
		// A view that is invisible or gone is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				// Each level of depth adds one space to the indent.
				print(((ViewGroup) view).getChildAt(i), indent + " ");
			}
		}
	}
}

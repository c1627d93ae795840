/*
 * Base for the chat tests: it starts the app with a fake contact book holding Alice at 5550101,
 * stops the SIP engine and marks the account registered, then listens on the local broadcast
 * action the screens use to talk to the engine and keeps every intent in sent. A test seeds rows
 * through db before opening a screen, drives the screens through host, and reads the results back
 * through the helpers. history and messages wait until a list holds exactly the given count, row
 * binds one adapter view, and sent(key) reads the newest request. tearDown unregisters the
 * receiver before closing the activities, since the receiver was registered through host.root.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.FakeContacts;
import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screens' tests: the app from RootActivity, with the engine played by the test, which
 * writes the rows and sends the broadcasts the engine would and hears what the screens send it.
 */
public abstract class ChatScreens
{
	FakeContacts contacts;
	ContactManager db;
	AppHost host;
	/** What the screens sent the engine. */
	final List<Intent> sent = new ArrayList<>();
	/**
	 * Appends every intent on the dialer GUI action in arrival order and never clears the list
	 * itself; sent(key) reads only the last entry, so a test that needs to see that nothing was
	 * sent clears the list first.
	 */
	private final BroadcastReceiver engine = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			sent.add(intent);
		}
	};

	@Before
	public void setUp()
	{
		contacts = FakeContacts.install();
		contacts.add("Alice", null, "5550101", "2");
		db = ContactManager.getInstance(RuntimeEnvironment.getApplication());
		host = new AppHost();
		// The engine is played by the test: it stops, and the account counts as registered.
		SIPProvider.getInstance().stop();
		// The condition already holds, so this is only a pass through waitFor between stopping the
		// engine and setting registered.
		AppHost.waitFor(() -> true);
		// Senders check this flag: with it false a send is refused, as the unregistered case in
		// ChatTest shows.
		SIPProvider.registered = true;
		LocalBroadcastManager.getInstance(host.root).registerReceiver(engine,
				new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(host.root).unregisterReceiver(engine);
		AppHost.closeAll();
	}

	/**
	 * Closes the cursor in finally even if getCount throws, so a query result can be passed in
	 * directly.
	 */
	static int count(android.database.Cursor cursor)
	{
		try
		{
			return cursor.getCount();
		}
		finally
		{
			cursor.close();
		}
	}

	static int image(ImageView view)
	{
		// Gives the drawable resource id the image was created from, so a test can compare it with
		// an R.drawable constant.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static int background(View view)
	{
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The history list once it holds count rows, laid out. */
	ListView history(IMSFragmentActivity chat, int count)
	{
		// Checks for null first because the pager's fragment may not have inflated the list yet,
		// and waits for an exact count, so a stale or larger list keeps waiting.
		AppHost.waitFor(() -> chat.findViewById(R.id.ims_history) != null
				&& ((ListView) chat.findViewById(R.id.ims_history)).getCount() == count);
		ListView list = (ListView) chat.findViewById(R.id.ims_history);
		AppHost.layout(list);
		AppHost.idle();
		return list;
	}

	/** Binds one row as the list would. */
	static View row(ListView list, int position)
	{
		// A null convertView makes a fresh row on each call, so a row fetched before a change
		// shows the old data; tests fetch the row again after each change.
		View row = list.getAdapter().getView(position, null, list);
		AppHost.idle();
		return row;
	}

	static String text(View row, int id)
	{
		return AppHost.text(row, id);
	}

	/** The chat's message list once it holds count rows. */
	static ListView messages(SendMessageActivity chat, int count)
	{
		AppHost.waitFor(() -> chat.messageList.getCount() == count);
		return chat.messageList;
	}

	/** Opens the chat with Alice from the history, her chat holding these texts (received). */
	SendMessageActivity openAlice(String... texts)
	{
		for (String text : texts)
		{
			// Each text is stored as received (1) with status 200 and the last flag true, which
			// the history tests count toward the unread badge.
			db.addMessage("5550101", null, text, 1, 200, true);
		}
		IMSFragmentActivity tab = host.tab("chat");
		// history waits for exactly one row, so this only works while Alice's chat is the only one
		// stored.
		row(history(tab, 1), 0).findViewById(R.id.pcl_content).performClick();
		return AppHost.started(SendMessageActivity.class).get();
	}

	void presence(String number, int state)
	{
		// Sent on the same local broadcast manager the screens listen on, with the new state under
		// status_changed and the user under number; idle lets the receivers run before the caller
		// checks.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.putExtra("status_changed", state);
		intent.putExtra("number", number);
		LocalBroadcastManager.getInstance(host.root).sendBroadcast(intent);
		AppHost.idle();
	}

	/** The last thing the screens sent the engine under this key (a String[] joined by "|"), or null. */
	String sent(String key)
	{
		AppHost.idle();
		// With nothing sent, or a key the last intent lacks, the result is null.
		Intent last = sent.isEmpty() ? null : sent.get(sent.size() - 1);
		Object value = last == null ? null : last.getExtras().get(key);
		// A String[] such as {"5550101", "hello :)"} reads as "5550101|hello :)"; a plain String
		// is returned as it is.
		return value instanceof String[] ? String.join("|", (String[]) value) : (String) value;
	}

	String chat(int id)
	{
		return host.root.getString(id);
	}
}

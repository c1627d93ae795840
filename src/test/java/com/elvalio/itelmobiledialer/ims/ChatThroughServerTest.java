/*
 * Drives the chat engine end to end under Robolectric. Account 1001 registers with a shared SIP
 * server process, and the other users (2002, plus 3003 in the group test) are SipPeer sockets that
 * read and answer raw SIP messages. setUp orders the work: fake contacts first, then the peer,
 * then the account, then the host, and only then a wait for registration. Tests push the app
 * through local broadcasts to the engine or through real clicks, then check what the peers
 * received and what the app's lists show. Results arrive asynchronously, so every check that
 * depends on the network goes through AppHost.waitFor instead of assuming one idle was enough.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.FakeContacts;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.StubProcess;
import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The chat end to end: the app's engine, the SIP stand-in, and other users as plain SIP sockets. */
@RunWith(RobolectricTestRunner.class)
public class ChatThroughServerTest
{
	/**
	 * Obtained through shared, so one server process serves every test; its port is the only link
	 * between the peer, the app's account and the HTTP URLs below.
	 */
	private final StubProcess server = StubProcess.shared("SipServer");
	private SipPeer bob;
	private AppHost host;
	private ContactManager db;

	@Before
	public void setUp() throws Exception
	{
		FakeContacts.install();
		// The peer registers as 2002 on the same port the app will use, so messages the app sends
		// to sip:2002 reach this socket.
		bob = new SipPeer("2002", server.port);
		// Configured before the host is built, so the host starts already holding the 1001
		// account.
		AppHost.account("1001", server.port);
		host = new AppHost();
		// Taken from the host's own context, so it is the same store whose unread counts the first
		// test checks.
		db = ContactManager.getInstance(host.root);
		// Without this wait, a test could send before 1001 is registered.
		AppHost.waitFor(() -> SIPProvider.registered);
	}

	@After
	public void tearDown()
	{
		// Hosts close before the peer, so the app stops talking to the server before the peer's
		// socket goes away.
		AppHost.closeAll();
		bob.close();
	}

	/**
	 * Broadcasts one extra on the action the engine listens to, then idles the main looper so the
	 * receiver has run before returning; for example ("startims", "2002") opens a chat with 2002.
	 */
	private void toEngine(String key, String value)
	{
		LocalBroadcastManager.getInstance(host.root).sendBroadcast(
				new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
		AppHost.idle();
	}

	private static View row(ListView list, int position)
	{
		// Passing no recycled view makes the adapter build the row from current data, even when
		// the list was never laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String body(String message)
	{
		// Returns what follows the blank line that ends the SIP headers; the +4 skips the two
		// CRLFs, so "...\r\n\r\nhello bob" gives "hello bob". With no blank line, indexOf gives -1
		// and the text from index 3 is returned.
		return message.substring(message.indexOf("\r\n\r\n") + 4);
	}

	@Test
	public void textsGoBothWaysAndOnlyAClosedChatCountsThemUnread() throws Exception
	{
		toEngine("startims", "2002");
		ActivityController<SendMessageActivity> controller = AppHost.started(SendMessageActivity.class);
		SendMessageActivity chat = controller.get();
		chat.messageInput.setText("hello bob");
		chat.sendButton.performClick();
		AppHost.idle();
		// The app's outgoing text must reach the peer as a MESSAGE to 2002 whose body is exactly
		// what was typed.
		String message = bob.receive("MESSAGE sip:2002");
		assertEquals("hello bob", body(message));
		// Answering 200 OK is what turns the row's delivery icon to success; without the answer,
		// the wait below would time out.
		bob.respond(message, 200, "OK", "");
		AppHost.waitFor(() -> chat.messageList.getCount() == 1 && shadowOf(((ImageView) row(chat.messageList, 0)
				.findViewById(R.id.delivery_status)).getDrawable()).getCreatedFromResId() == R.drawable.ims_sending_success);

		// An incoming MESSAGE from 2002 while the chat is open becomes the second row and must not
		// count as unread.
		bob.request("MESSAGE", "1001", "m1", "b1", null, "Content-Type: text/plain\r\n", "hi back");
		AppHost.waitFor(() -> chat.messageList.getCount() == 2);
		assertEquals("hi back", AppHost.text(row(chat.messageList, 1), R.id.message_he));
		assertEquals(0, db.getNotificationCount("2002"));

		// Pausing and stopping the activity closes the chat, so the next incoming message raises
		// the unread count from 0 to 1.
		controller.pause().stop();
		bob.request("MESSAGE", "1001", "m2", "b2", null, "Content-Type: text/plain\r\n", "are you there?");
		AppHost.waitFor(() -> db.getNotificationCount("2002") == 1);
	}

	@Test
	public void presenceGoesBothWaysThroughThePresenceService() throws Exception
	{
		// A new subscription gets an immediate NOTIFY with 1001's current state, which starts as
		// available.
		bob.request("SUBSCRIBE", "presence", "s1", "b1", null, "Event: presence\r\n", "");
		assertTrue(body(bob.receive("NOTIFY sip:2002")).contains("<md:status>available</md:status>"));
		IMSFragmentActivity tab = host.tab("chat");
		tab.rightTab.performClick();
		AppHost.idle();
		// Choosing busy on the status page must send a fresh NOTIFY to the subscriber.
		tab.findViewById(R.id.ims_status_busy_chek).performClick();
		AppHost.idle();
		assertTrue(body(bob.receive("NOTIFY sip:2002")).contains("<md:status>busy</md:status>"));

		// A PUBLISH from 2002 with status away and note lunch must come back as the away icon and
		// the note text in 1001's friend list.
		bob.request("PUBLISH", "presence", "p1", "b2", null, "Event: presence\r\nContent-Type: application/pidf+xml\r\n",
				"<presence xmlns=\"urn:ietf:params:xml:ns:pidf\"><tuple id=\"im\"><status><basic>open</basic>"
						+ "<md:status>away</md:status></status><note>lunch</note></tuple></presence>");
		tab.middleTab.performClick();
		AppHost.waitFor(() -> {
			// The list can be null until the middle tab's page is created, hence the null check
			// before counting.
			ListView friends = (ListView) tab.findViewById(R.id.friend_list);
			return friends != null && friends.getCount() == 1 && shadowOf(row(friends, 0).findViewById(R.id.state)
					.getBackground()).getCreatedFromResId() == android.R.drawable.presence_away;
		});
		assertEquals("lunch", AppHost.text(row((ListView) tab.findViewById(R.id.friend_list), 0), R.id.status));
	}

	@Test
	public void aGroupReachesEveryMemberAndTheirMessagesComeBack() throws Exception
	{
		// The second peer is opened in try-with-resources, so its socket closes even when an
		// assertion fails.
		try (SipPeer carol = new SipPeer("3003", server.port))
		{
			// Both numbers are stored as app users, so the people picker lists them; checking
			// positions 0 and 1 picks both.
			db.updateImsContact("2002", "Bob", 1, "");
			db.updateImsContact("3003", "Carol", 1, "");
			IMSFragmentActivity tab = host.tab("chat");
			tab.findViewById(R.id.create_group_button).performClick();
			ActivityController<IMSPeopleSelectionActivity> picker = AppHost.started(IMSPeopleSelectionActivity.class);
			ListView people = (ListView) picker.get().findViewById(R.id.people_list);
			people.setItemChecked(0, true);
			people.setItemChecked(1, true);
			((android.widget.EditText) picker.get().findViewById(R.id.people_group_name)).setText("Team");
			picker.get().findViewById(R.id.people_ok).performClick();
			// Robolectric does not deliver results by itself, so the picker's result code and
			// intent are handed to the tab by hand.
			shadowOf(tab).receiveResult(picker.getIntent(), shadowOf(picker.get()).getResultCode(),
					shadowOf(picker.get()).getResultIntent());
			SendMessageActivity chat = AppHost.started(SendMessageActivity.class).get();
			// The input is enabled only once the group exists, and every member's invite lists all
			// three numbers, 1001 included.
			AppHost.waitFor(() -> chat.messageInput.isEnabled());
			assertTrue(body(bob.receive("MESSAGE sip:2002")).contains("members=1001;2002;3003"));

			chat.messageInput.setText("hi team");
			chat.sendButton.performClick();
			AppHost.idle();
			// Carol's first MESSAGE is the group invite and is discarded; the second carries the
			// text.
			carol.receive("MESSAGE sip:3003");
			String copy = carol.receive("MESSAGE sip:3003");
			assertEquals("hi team", body(copy));
			// The reply goes to "group-" plus the X-Group-Id header of the copy Carol received,
			// which is how the engine files it under this chat.
			carol.request("MESSAGE", "group-" + SipPeer.header(copy, "X-Group-Id"), "g1", "c1", null,
					"Content-Type: text/plain\r\n", "hello all");
			AppHost.waitFor(() -> {
				// Rows are scanned because the reply's position among the group's rows is not
				// fixed.
				for (int i = 0; i < chat.messageList.getCount(); i++)
				{
					if (AppHost.text(row(chat.messageList, i), R.id.message_he).equals("hello all"))
					{
						return true;
					}
				}
				return false;
			});
		}
	}

	@Test
	public void filesAndTheProfilePictureTravelOverTheServersHttpSide() throws Exception
	{
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		// A few bytes in the cache dir are enough, because the check below compares bytes and
		// never decodes an image.
		Files.write(picture.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		toEngine("startims", "2002");
		SendMessageActivity chat = AppHost.started(SendMessageActivity.class).get();
		chat.fileTransferButton.performClick();
		AppHost.idle();
		android.widget.GridView options = (android.widget.GridView) chat.findViewById(R.id.multimedia_share_grid_view);
		// Option 3 of the share grid starts a chooser for result; answering it with the file's Uri
		// makes the app offer that file to 2002.
		options.getAdapter().getView(3, null, options).findViewById(R.id.sharing_icon).performClick();
		Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
		AppHost.idle();
		String offer = body(bob.receive("MESSAGE sip:2002"));
		// The file id is the text after "id=" up to the line end of the offer body; the server's
		// HTTP side must serve exactly the bytes written above.
		String id = offer.split("id=")[1].split("\r\n")[0];
		try (InputStream in = new URL("http://127.0.0.1:" + server.port + "/file/" + id).openStream())
		{
			assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
		}

		// This second subscription's first NOTIFY holds the current state and is drained, so the
		// later receive sees the update caused by the upload.
		bob.request("SUBSCRIBE", "presence", "s2", "b3", null, "Event: presence\r\n", "");
		bob.receive("NOTIFY sip:2002");
		new ProfilePictureUploader(chat).upload(SIPProvider.getInstance().profilePictureBaseUrl,
				new ImageView(chat), "1001", "", picture.getPath());
		// The upload is finished once the local image file exists; the half second of real time
		// that follows gives the resulting NOTIFY time to go out.
		AppHost.waitFor(() -> ContactImageLoader.getImageFile(chat, null).exists());
		long settle = System.currentTimeMillis() + 500;
		AppHost.waitFor(() -> System.currentTimeMillis() > settle);
		String notify = body(bob.receive("NOTIFY sip:2002"));
		// The NOTIFY must carry a 32-character lowercase hex image value, and the server must then
		// serve a non-empty picture for 1001.
		assertTrue(notify, notify.matches("(?s).*<md:image>[0-9a-f]{32}</md:image>.*"));
		try (InputStream in = new URL("http://127.0.0.1:" + server.port + "/picture/1001").openStream())
		{
			assertTrue(in.readAllBytes().length > 0);
		}
	}
}

/*
 * The test stands in for the messaging engine: the screens' outgoing commands are read back with
 * the inherited sent helper, and engine events reach them as local broadcasts on the message
 * intent action. Contacts, groups and messages are made by writing straight to db before or during
 * a test. People pickers and cameras are answered by hand: Robolectric does not return results on
 * its own, so each started activity's result is handed back with receiveResult, and camera apps
 * are faked with resolve info registered on the shadow package manager. The profile-picture test
 * also runs a local HTTP server to receive the upload.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Group chats, files, voice notes and the profile picture, the engine's part played by the test. */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupsFilesTest extends ChatScreens
{
	/** Broadcasts what the engine tells the chat screens. */
	void engineSays(String key, String value)
	{
		// The extra's key names the event and its value carries the group id.
		LocalBroadcastManager.getInstance(host.root).sendBroadcast(
				new Intent("com.elvalio.itelmobiledialer.messageintent").putExtra(key, value));
		// Idling lets the receivers run before the caller asserts.
		AppHost.idle();
	}

	/** Answers the people picker that the activity just started: ticks these rows, names the group. */
	void pick(Activity from, String name, int... rows)
	{
		// Must follow the click that starts the picker, since it takes the latest started
		// IMSPeopleSelectionActivity.
		ActivityController<IMSPeopleSelectionActivity> picker = AppHost.started(IMSPeopleSelectionActivity.class);
		ListView list = (ListView) picker.get().findViewById(R.id.people_list);
		for (int row : rows)
		{
			list.setItemChecked(row, true);
		}
		((android.widget.EditText) picker.get().findViewById(R.id.people_group_name)).setText(name);
		picker.get().findViewById(R.id.people_ok).performClick();
		// The picker's result goes back to the activity that started it, with the picker's
		// original intent as the request.
		shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker.get()).getResultCode(),
				shadowOf(picker.get()).getResultIntent());
		AppHost.idle();
	}

	@Test
	public void aGroupMadeFromTheHistoryWaitsForTheServersIdThenSends()
	{
		// Both contacts get status 1 so they are listed in the picker.
		db.updateImsContact("5550101", "Alice", 1, "");
		db.updateImsContact("5550102", "Bob", 1, "");
		IMSFragmentActivity tab = host.tab("chat");
		tab.findViewById(R.id.create_group_button).performClick();
		pick(tab, "Team", 0, 1);
		SendMessageActivity chat = AppHost.started(SendMessageActivity.class).get();
		assertEquals("Team", text(chat.getWindow().getDecorView(), R.id.name));
		assertEquals("2 participants", text(chat.getWindow().getDecorView(), R.id.number));
		// Until the server's group id arrives, the input is disabled and hinted Please wait.
		assertFalse(chat.messageInput.isEnabled());
		assertEquals("Please wait...", chat.messageInput.getHint().toString());
		AppHost.waitFor(() -> sent("creategroup") != null);
		// The command value is the ticked numbers joined by ";", then "|" and the group name.
		assertEquals("5550101;5550102|Team", sent("creategroup"));

		// group_created carries the new id, g7; the group must be saved first so the screen can
		// load it, and then the input is enabled.
		db.saveGroup("g7", "Team", "5550101;5550102", true, true);
		engineSays("com.elvalio.itelmobiledialer.message.group_created", "g7");
		assertTrue(chat.messageInput.isEnabled());
		chat.messageInput.setText("hi all");
		chat.sendButton.performClick();
		// Group messages are sent as the group id, "|" and the text.
		assertEquals("g7|hi all", sent("outgoinggroupmessage"));
		db.addMessage("5550102", "g7", "hi!", 1, 200, false);
		// An incoming group message shows the sender's number in the bubble's sender field.
		assertEquals("5550102", text(row(messages(chat, 1), 0), R.id.contact_name_he));
	}

	/** Opens the group g1 (Team: 5550101, 5550102) from the history. */
	SendMessageActivity openTeam(boolean admin, boolean active)
	{
		// One received message puts the group in the chat history, so its row can be tapped to
		// open it.
		db.saveGroup("g1", "Team", "5550101;5550102", admin, active);
		db.addMessage("5550102", "g1", "hello", 1, 200, false);
		IMSFragmentActivity tab = host.tab("chat");
		row(history(tab, 1), 0).findViewById(R.id.pcl_content).performClick();
		return AppHost.started(SendMessageActivity.class).get();
	}

	@Test
	public void theGroupIsRenamedGrownShrunkAndLeftAndAKickClosesIt()
	{
		// Three contacts, with no names, to pick from.
		for (String number : new String[] { "5550101", "5550102", "5550103" })
		{
			db.updateImsContact(number, null, 1, "");
		}
		SendMessageActivity chat = openTeam(true, true);
		View screen = chat.getWindow().getDecorView();
		assertEquals("2 participants", text(screen, R.id.number));
		View options = chat.findViewById(R.id.include_options_layout);
		// The menu button shows the group options.
		chat.findViewById(R.id.imageViewMenu).performClick();
		assertEquals(View.VISIBLE, options.getVisibility());

		chat.findViewById(R.id.textViewChangeGroupName).performClick();
		AppHost.idle();
		SendMessageActivity.ChangeGroupNameDialog rename = (SendMessageActivity.ChangeGroupNameDialog) chat
				.getSupportFragmentManager().findFragmentByTag("changegroupname");
		((android.widget.EditText) rename.getView().findViewById(R.id.editTextGroupName)).setText("Crew");
		rename.getView().findViewById(R.id.buttonOK).performClick();
		// Renaming sends id and new name and updates the header at once, before any reply from the
		// engine.
		assertEquals("g1|Crew", sent("changegroupname"));
		assertEquals("Crew", text(screen, R.id.name));

		chat.findViewById(R.id.textViewAddPeople).performClick();
		pick(chat, "", 0);
		// As the assert shows, row 0 of the picker here is 5550103.
		assertEquals("g1|5550103", sent("addgroupmember"));
		db.saveGroup("g1", "Crew", "5550101;5550102;5550103", true, true);
		// The member count changes only after the group is saved again and update_group_members
		// arrives.
		engineSays("update_group_members", "g1");
		assertEquals("3 participants", text(screen, R.id.number));

		chat.findViewById(R.id.textViewRemovePeople).performClick();
		pick(chat, "", 0, 2);
		// Removing rows 0 and 2 sends their numbers joined by ";".
		assertEquals("g1|5550101;5550103", sent("removegroupmember"));

		chat.findViewById(R.id.textViewLeaveChat).performClick();
		// Leaving sends the id alone and closes the chat.
		assertEquals("g1", sent("leavegroup"));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void anInactiveGroupHidesSendingUntilJoinedAndBeingRemovedClosesIt()
	{
		// A group that is not active hides the sending area, and a non-admin does not get the
		// remove option.
		SendMessageActivity chat = openTeam(false, false);
		View sending = chat.findViewById(R.id.message_sending_layout);
		assertEquals(View.GONE, sending.getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.textViewRemovePeople).getVisibility());
		db.saveGroup("g1", "Team", "5550101;5550102;5550109", false, true);
		// group_joined for this group shows the sending area and reloads the member count, now 3.
		engineSays("group_joined", "g1");
		assertEquals(View.VISIBLE, sending.getVisibility());
		assertEquals("3 participants", text(chat.getWindow().getDecorView(), R.id.number));
		// group_left for another group is ignored; for this one it closes the chat with the kicked
		// toast.
		engineSays("group_left", "g2");
		assertFalse(chat.isFinishing());
		engineSays("group_left", "g1");
		assertTrue(chat.isFinishing());
		assertEquals(chat.getString(R.string.you_have_been_kicked), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMemberDialogShowsPresenceCallsAndLetsTheAdminRemove()
	{
		// Status 1 gives Alice the online presence icon; Bob has no contact row, so he is shown by
		// number with the offline icon.
		db.updateImsContact("5550101", "Alice", 1, "hi :)");
		SendMessageActivity chat = openTeam(true, true);
		chat.findViewById(R.id.contact_info_bar).performClick();
		AppHost.idle();
		ImsGroupMembersFragment dialog = (ImsGroupMembersFragment) chat.getSupportFragmentManager()
				.findFragmentByTag("dialog");
		assertEquals("Team", text(dialog.getView(), R.id.textViewGroupname));
		ListView list = (ListView) dialog.getView().findViewById(R.id.listViewContacts);
		AppHost.waitFor(() -> list.getCount() == 2);
		View alice = row(list, 0);
		assertEquals("Alice", text(alice, R.id.textViewContactName));
		assertEquals(android.R.drawable.presence_online, image((android.widget.ImageView) alice.findViewById(R.id.state)));
		// A saved contact has no add-to-contacts button.
		assertEquals(View.GONE, alice.findViewById(R.id.imageButtonAddToContact).getVisibility());
		View bob = row(list, 1);
		assertEquals("5550102", text(bob, R.id.textViewContactName));
		assertEquals(android.R.drawable.presence_offline, image((android.widget.ImageView) bob.findViewById(R.id.state)));
		// The admin's remove button sends the removal and the list shrinks to one.
		bob.findViewById(R.id.imageButtonRemove).performClick();
		assertEquals("g1|5550102", sent("removegroupmember"));
		AppHost.waitFor(() -> list.getCount() == 1);
		// The call button sends the member's number as startcall.
		row(list, 0).findViewById(R.id.imageButtonCall).performClick();
		assertEquals("5550101", sent("startcall"));
	}

	/** Taps a sharing option (0 photo, 1 video, 2 gallery, 3 file) and returns the intent it started. */
	Intent share(SendMessageActivity chat, int option)
	{
		// The pad is opened only when it is not already visible, so a second share call does not
		// tap the button again.
		if (chat.emoPadContainer.getVisibility() != View.VISIBLE)
		{
			chat.fileTransferButton.performClick();
			AppHost.idle();
		}
		android.widget.GridView grid = (android.widget.GridView) chat.findViewById(R.id.multimedia_share_grid_view);
		// Binds the grid item at that position and clicks it, then returns the activity it started
		// for a result.
		grid.getAdapter().getView(option, null, grid).performClick();
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	static java.io.File file(String name) throws Exception
	{
		// Three bytes are enough: only the file's path and existence are used.
		java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		java.nio.file.Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		return file;
	}

	/** A camera app that answers these capture actions. */
	void installCamera(String... actions)
	{
		for (String action : actions)
		{
			// Each action resolves to a fake camera activity, so the screen finds a handler for
			// the capture intent.
			android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
			camera.activityInfo = new android.content.pm.ActivityInfo();
			camera.activityInfo.packageName = "camera";
			camera.activityInfo.name = "camera.Camera";
			shadowOf(host.root.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
		}
	}

	@Test
	public void photosVideosPickedImagesAndFilesGoToTheEngineAndShowAsBubbles() throws Exception
	{
		installCamera(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE);
		SendMessageActivity chat = openAlice("hi");
		Intent photo = share(chat, 0);
		// EXTRA_OUTPUT is where the camera is told to write; a result of OK with no data sends
		// that path.
		String taken = ((android.net.Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		shadowOf(chat).receiveResult(photo, Activity.RESULT_OK, null);
		assertEquals("5550101|" + taken, sent("outgoingfile"));

		shadowOf(chat).receiveResult(share(chat, 1), Activity.RESULT_CANCELED, null);
		assertEquals(chat.getString(R.string.video_capture_cancelled), ShadowToast.getTextOfLatestToast());
		// Cancelling the video shows its toast and leaves the earlier photo file in place.
		assertTrue("the photo sent before stays", new java.io.File(taken).exists());
		java.io.File picture = file("p.png");
		// A gallery pick returns a file URI, and its path is sent.
		shadowOf(chat).receiveResult(share(chat, 2), Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
		assertEquals("5550101|" + picture.getPath(), sent("outgoingfile"));
		Intent chooser = share(chat, 3);
		// The file option opens FileChooserActivity, and the file URI it returns is sent as its
		// path.
		assertEquals(com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity.class.getName(),
				chooser.getComponent().getClassName());
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("file:///sdcard/a.pdf")));
		assertEquals("5550101|/sdcard/a.pdf", sent("outgoingfile"));
		shadowOf(chat).receiveResult(share(chat, 3), Activity.RESULT_CANCELED, null);
		assertEquals(chat.getString(R.string.file_selection_cancelled), ShadowToast.getTextOfLatestToast());

		// The mappings let the bubbles tell images and videos apart by extension.
		shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
		// Direction 0 is a message sent by the user and 1 one received, which decides between the
		// me and he multimedia views.
		db.addMessage("5550101", null, "[file]:" + picture.getPath(), 0, 200, false);
		db.addMessage("5550101", null, "[file]:/sdcard/clip.mp4", 0, 200, false);
		db.addMessage("5550101", null, "[file]:/sdcard/a.pdf", 1, 200, false);
		// Four rows: the opening message and the three files.
		ListView list = messages(chat, 4);
		android.view.ViewGroup image = (android.view.ViewGroup) row(list, 1).findViewById(R.id.message_multimedia_me);
		assertTrue(image.getChildAt(0) instanceof com.elvalio.itelmobiledialer.customview.RecyclingImageView);
		android.view.ViewGroup video = (android.view.ViewGroup) row(list, 2).findViewById(R.id.message_multimedia_me);
		// A video bubble has the play overlay as its second child; the received pdf has a single
		// child.
		assertEquals(R.drawable.av_play_over_video_holo_dark, image((android.widget.ImageView) video.getChildAt(1)));
		android.view.ViewGroup other = (android.view.ViewGroup) row(list, 3).findViewById(R.id.message_multimedia_he);
		assertEquals(View.VISIBLE, other.getVisibility());
		assertEquals(1, other.getChildCount());
	}

	static void touch(View view, int action)
	{
		// A touch at (1, 1) with down and event times of 0.
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void aHeldRecordButtonSendsAVoiceNoteThatPlaysInPlaceAndAShortPressIsDropped() throws Exception
	{
		SendMessageActivity chat = openAlice("hi");
		chat.soundButton.performClick();
		AppHost.idle();
		View record = chat.findViewById(R.id.recordSound);
		// A press released at once sends nothing.
		touch(record, android.view.MotionEvent.ACTION_DOWN);
		touch(record, android.view.MotionEvent.ACTION_UP);
		assertEquals(null, sent("outgoingfile"));
		// While held, the button shows the stop icon.
		touch(record, android.view.MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.ic_audiorecord_stop, image((android.widget.ImageView) record));
		// More than a second of real time, so the release sends the recording.
		Thread.sleep(1100);
		touch(record, android.view.MotionEvent.ACTION_UP);
		// The recording is an mp3 named RECORDING_ under a Recordings folder, and sending closes
		// the pad.
		assertTrue(sent("outgoingfile").matches("5550101\\|.*/Recordings/RECORDING_.*\\.mp3"));
		assertEquals(View.GONE, chat.emoPadContainer.getVisibility());

		String note = file("note.mp3").getPath();
		shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		// The 5000 ms duration is given to both the metadata reader and the player, so the label
		// reads 0:05 and playback can run.
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(note,
				android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
				org.robolectric.shadows.util.DataSource.toDataSource(note),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
		db.addMessage("5550101", null, "[file]:" + note, 0, 200, false);
		View bubble = row(messages(chat, 2), 1);
		assertEquals("Play", text(bubble, R.id.play_pause_textview_me));
		assertEquals("   (0:05)   ", text(bubble, R.id.duration_and_message_textview_me));
		// A tap plays and the button reads Pause; after 2.1 s of main-looper time the label reads
		// 0:02, and another tap stops.
		bubble.findViewById(R.id.audio_file_content_layout_me).performClick();
		assertEquals("Pause", text(bubble, R.id.play_pause_textview_me));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
		assertEquals("   (0:02)   ", text(bubble, R.id.duration_and_message_textview_me));
		bubble.findViewById(R.id.audio_file_content_layout_me).performClick();
		assertEquals("Play", text(bubble, R.id.play_pause_textview_me));
	}

	@Test
	public void aTappedReceivedFileOpensAndAMissingOneSaysSo() throws Exception
	{
		String pdf = file("doc.pdf").getPath();
		shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// Added before the message openAlice writes, so the missing pdf is row 0 and the real one
		// row 1.
		db.addMessage("5550101", null, "[file]:/sdcard/gone.pdf", 1, 200, true);
		SendMessageActivity chat = openAlice("[file]:" + pdf);
		ListView list = messages(chat, 2);
		row(list, 1).findViewById(R.id.message_multimedia_he).performClick();
		// Tapping an existing file starts a VIEW intent with its MIME type and path.
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(pdf, view.getData().getPath());
		// Tapping a file that is not on disk shows a toast instead.
		row(list, 0).findViewById(R.id.message_multimedia_he).performClick();
		assertEquals(chat.getString(R.string.file_does_not_exist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChosenProfilePictureIsUploadedKeptAndShownAndWithoutAnUploadUrlTheButtonHides() throws Exception
	{
		// An empty base URL hides the upload button; the screens are then closed so a new host can
		// start below.
		com.elvalio.itelmobiledialer.signalling.SIPProvider.getInstance().profilePictureBaseUrl = "";
		IMSFragmentActivity tab = host.tab("chat");
		tab.rightTab.performClick();
		AppHost.idle();
		assertEquals(View.GONE, tab.findViewById(R.id.upload_image).getVisibility());
		AppHost.closeAll();

		// The picture store: takes one upload.
		byte[][] upload = new byte[1][];
		// One-element arrays let the handler lambda store the request's query and body for the
		// asserts.
		String[] query = new String[1];
		// Port 0 picks a free port, read back for the base URL.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			query[0] = exchange.getRequestURI().getQuery();
			upload[0] = exchange.getRequestBody().readAllBytes();
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			// The inherited setUp builds a new host after the one closed above.
			setUp();
			com.elvalio.itelmobiledialer.signalling.SIPProvider.getInstance().profilePictureBaseUrl =
					"http://127.0.0.1:" + server.getAddress().getPort();
			// The upload names the user from this username preference, hence the user=1001 query.
			host.root.getSharedPreferences("MobileDialer", 0).edit().putString("username", "1001").commit();
			IMSFragmentActivity status = host.tab("chat");
			status.rightTab.performClick();
			AppHost.idle();
			View button = status.findViewById(R.id.upload_image);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			Intent chooser = shadowOf(status).getNextStartedActivityForResult().intent;
			shadowOf(status).receiveResult(chooser, Activity.RESULT_OK,
					new Intent().setData(android.net.Uri.fromFile(file("me.png"))));
			// Once the upload succeeds, changestatus is sent with an empty value.
			AppHost.waitFor(() -> "".equals(sent("changestatus")));
			assertEquals("user=1001", query[0]);
			// ISO-8859-1 maps every byte to one character, so the multipart body can be searched
			// as text.
			assertTrue(new String(upload[0], "ISO-8859-1").contains("Content-Disposition: form-data; name=\"picture\""));
			// The own picture is kept in the file ContactImageLoader gives for a null number and
			// shown without a placeholder, so the image helper finds no resource id.
			assertTrue(ContactImageLoader.getImageFile(status, null).exists());
			assertEquals("the uploaded picture, no placeholder", -1,
					image((android.widget.ImageView) status.findViewById(R.id.ownerImage)));
			button.performClick();
			// A content URI whose path cannot be resolved is not uploaded, and a toast says so.
			shadowOf(status).receiveResult(shadowOf(status).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
			assertEquals(status.getString(R.string.selected_file_path_could_not_be_resolved), ShadowToast.getTextOfLatestToast());

			// A camera that answers with an empty intent has written the photo where it was told.
			installCamera(MediaStore.ACTION_IMAGE_CAPTURE);
			// With a camera installed, the chooser carries the capture intent first among its
			// initial intents.
			button.performClick();
			chooser = shadowOf(status).getNextStartedActivityForResult().intent;
			Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
			java.io.File taken = new java.io.File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			// Writes the photo where the capture intent said, as the camera would.
			java.nio.file.Files.write(taken.toPath(), new byte[] { 4, 5, 6 });
			// Cleared so the wait below only sees the new upload.
			upload[0] = null;
			// An empty result intent makes the screen upload the file at the capture path, and
			// that file is kept afterwards.
			shadowOf(status).receiveResult(chooser, Activity.RESULT_OK, new Intent());
			AppHost.waitFor(() -> upload[0] != null);
			assertTrue("the photo is kept", taken.exists());
		}
		finally
		{
			// Stopped in finally with no delay, so the server is shut down even when an assert
			// fails.
			server.stop(0);
		}
	}
}

/*
 * Robolectric tests of the chat tab and of one-to-one chats: the tab's three pages, the history
 * list and its search, selection and delete, opening a chat, sending with its delivery icon,
 * incoming texts, the emoticon pad, the long-press menu, the status page, and the ContactManager
 * queries and emoticon conversion that back them. Each test stores its rows through db before
 * opening a screen, because the screens read the database when they open, and it checks the
 * requests sent to the engine through the sent list. Screens are driven by clicks, and waits
 * follow any database change the screens must pick up.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat tab and one-to-one chats, the engine's part played by the test. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatScreens
{
	@Test
	public void theChatTabPagesHistoryFriendsAndStatusByTapAndSwipe()
	{
		// The tab opens on page 0, the history, with the left tab drawn selected.
		IMSFragmentActivity chat = host.tab("chat");
		ViewPager pager = (ViewPager) chat.findViewById(R.id.ims_view_pager);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.viewpager_tab_background_left_selected, background(chat.leftTab));
		chat.middleTab.performClick();
		AppHost.idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.viewpager_tab_background_middle_selected, background(chat.middleTab));
		assertEquals(0xFFFFFFFF, chat.middleTab.getCurrentTextColor());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.delete_ims_log).getVisibility());
		// A smooth scroll to page 2 stands for a swipe; the delete icon is hidden on the status
		// page but shown on the friends page.
		pager.setCurrentItem(2, true);
		AppHost.idle();
		assertEquals(R.drawable.viewpager_tab_background_right_selected, background(chat.rightTab));
		assertEquals(View.GONE, chat.findViewById(R.id.delete_ims_log).getVisibility());
		// isShown holds only if the status page's view and all its ancestors are visible, so it
		// proves the page is on screen.
		assertTrue(chat.findViewById(R.id.ims_status_available_chek).isShown());
	}

	@Test
	public void theHistoryShowsOneRowPerChatWithItsLastTextBadgeAndDayAndTheSearchFilters()
	{
		// Alice has one outgoing text and two received unread ones, which gives her badge of 2
		// with ok as the last text.
		db.addMessage("5550101", null, "first", 0, 200, false);
		db.addMessage("5550101", null, "see you :)", 1, 200, true);
		db.addMessage("5550101", null, "ok", 1, 200, true);
		// The group's members are the two numbers separated by a semicolon, which the row shows as
		// 2 Participants.
		db.saveGroup("g1", "Team", "5550101;5550102", true, true);
		db.addMessage("5550102", "g1", "hello team", 1, 200, true);
		long old = db.addMessage("5550199", null, "old news", 0, 200, false);
		// Moves the unknown number's only message back 86400000 ms, one day, so its row gets a
		// Yesterday header.
		db.getWritableDatabase().execSQL("UPDATE messages SET date = date - 86400000 WHERE _id = " + old);
		IMSFragmentActivity chat = host.tab("chat");
		// Three rows, one per chat rather than per message, newest first: the group, Alice, then
		// the unknown number.
		ListView list = history(chat, 3);

		View group = row(list, 0);
		assertEquals("Today", text(group, R.id.pcl_header));
		assertEquals("Team", text(group, R.id.pcl_name));
		assertEquals("2 Participants", text(group, R.id.pcl_number));
		assertEquals("1", text(group, R.id.notification));
		View alice = row(list, 1);
		// The day header is hidden on Alice's row because it is the same day as the row above it;
		// it shows only on the first row of each day.
		assertEquals(View.GONE, alice.findViewById(R.id.header).getVisibility());
		assertEquals("Alice", text(alice, R.id.pcl_name));
		assertEquals("5550101", text(alice, R.id.pcl_number));
		assertEquals("ok", text(alice, R.id.pcl_duration));
		assertEquals("2", text(alice, R.id.notification));
		View unknown = row(list, 2);
		assertEquals("Yesterday", text(unknown, R.id.pcl_header));
		assertEquals("5550199", text(unknown, R.id.pcl_name));
		// With no matching contact, the number fills the name slot and Unknown fills the number
		// slot.
		assertEquals("Unknown", text(unknown, R.id.pcl_number));
		assertEquals(View.GONE, unknown.findViewById(R.id.notification).getVisibility());

		// A new message moves its chat to the top while the list shows.
		db.addMessage("5550199", null, "news :)", 1, 200, true);
		// Fetches and binds row 0 again on each check until the database change reaches the list.
		AppHost.waitFor(() -> text(row(history(chat, 3), 0), R.id.pcl_name).equals("5550199"));
		CharSequence shown = ((TextView) row(history(chat, 3), 0).findViewById(R.id.pcl_duration)).getText();
		assertEquals("news :)", shown.toString());
		// The shown text keeps the characters news :) but puts one ImageSpan over the emoticon.
		assertEquals(1, ((android.text.Spanned) shown).getSpans(0, shown.length(), android.text.style.ImageSpan.class).length);

		((android.widget.EditText) chat.findViewById(R.id.searchText)).setText("tea");
		// The search matches the group's name, so only its row is left; clearing the search brings
		// back all three rows.
		assertEquals("Team", text(row(history(chat, 1), 0), R.id.pcl_name));
		((android.widget.EditText) chat.findViewById(R.id.searchText)).setText("");
		history(chat, 3);
	}

	@Test
	public void selectionModeDeletesTheTickedChatsOrAll()
	{
		// Rows come newest first: 5550103 at 0, the group at 1, and Alice's one-to-one chat at 2.
		db.addMessage("5550101", null, "a", 1, 200, false);
		db.saveGroup("g1", "Team", "5550101;5550102", true, true);
		db.addMessage("5550101", "g1", "b", 1, 200, false);
		db.addMessage("5550103", null, "c", 1, 200, false);
		IMSFragmentActivity chat = host.tab("chat");
		ListView list = history(chat, 3);
		View delete = chat.findViewById(R.id.delete_ims_log);
		// The button toggles selection mode: it shows ic_delete while selecting and ic_menu_delete
		// again after the action.
		delete.performClick();
		assertEquals(android.R.drawable.ic_delete, background(delete));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.select_all_header).getVisibility());
		View first = row(list, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.item_select).getVisibility());
		// Ticking Alice's chat leaves the group whose last message is hers unticked.
		android.widget.CheckBox alice = (android.widget.CheckBox) row(list, 2).findViewById(R.id.item_select);
		alice.setChecked(true);
		assertFalse(((android.widget.CheckBox) row(list, 1).findViewById(R.id.item_select)).isChecked());
		alice.setChecked(false);
		// In selection mode a tap on the row body ticks the row instead of opening the chat; with
		// row 1 also ticked, both the 5550103 chat and the group go.
		first.findViewById(R.id.pcl_content).performClick();
		((android.widget.CheckBox) row(list, 1).findViewById(R.id.item_select)).setChecked(true);
		chat.findViewById(R.id.take_action).performClick();
		list = history(chat, 1);
		assertEquals("Alice", text(row(list, 0), R.id.pcl_name));
		assertEquals(android.R.drawable.ic_menu_delete, background(delete));
		// Deleting the group removed only its own message: Alice's one-to-one message is still
		// stored.
		assertEquals(1, count(db.getMessages("5550101", null, 50)));

		// The second pass ticks all, shows that unticking one row clears select-all, and then
		// ticks all again so the action empties the history.
		delete.performClick();
		android.widget.CheckBox all = (android.widget.CheckBox) chat.findViewById(R.id.edit_option_select_all);
		all.performClick();
		((android.widget.CheckBox) row(list, 0).findViewById(R.id.item_select)).setChecked(false);
		assertFalse("unticking a chat clears select-all", all.isChecked());
		all.performClick();
		chat.findViewById(R.id.take_action).performClick();
		history(chat, 0);
	}

	@Test
	public void aChatOpensFromTheHistoryWithItsHeaderMessagesOldestFirstAndLivePresence()
	{
		// State 2 shows as presence_busy; later tests show 1 as presence_online and 3 as
		// presence_away.
		db.updateImsContact("5550101", "Alice", 2, "at work");
		SendMessageActivity chat = openAlice("one", "two");
		assertEquals("Alice", AppHost.text(chat.getWindow().getDecorView(), R.id.name));
		assertEquals("5550101", AppHost.text(chat.getWindow().getDecorView(), R.id.number));
		assertEquals(android.R.drawable.presence_busy, image(chat.presenceIcon));
		// Messages are listed oldest first, and received ones fill the message_he bubble with the
		// contact's name.
		ListView list = messages(chat, 2);
		assertEquals("one", text(row(list, 0), R.id.message_he));
		assertEquals("Alice", text(row(list, 0), R.id.contact_name_he));
		assertEquals("two", text(row(list, 1), R.id.message_he));
		// Opening the chat marks Alice's one-to-one messages read.
		assertEquals("the chat is read", 0, db.getNotificationCount("5550101"));

		// Presence news for another user leaves the icon; Alice's changes it.
		presence("5550102", 1);
		assertEquals(android.R.drawable.presence_busy, image(chat.presenceIcon));
		presence("5550101", 3);
		assertEquals(android.R.drawable.presence_away, image(chat.presenceIcon));
	}

	@Test
	public void aFriendsRowAsksTheEngineToOpenTheChat()
	{
		db.updateImsContact("5550101", "Alice", 1, "hi");
		IMSFragmentActivity tab = host.tab("chat");
		tab.middleTab.performClick();
		AppHost.idle();
		AppHost.waitFor(() -> tab.findViewById(R.id.friend_list) != null
				&& ((ListView) tab.findViewById(R.id.friend_list)).getCount() == 1);
		ListView friends = (ListView) tab.findViewById(R.id.friend_list);
		row(friends, 0).performClick();
		AppHost.idle();
		// A tap on a friend does not open the chat itself; it asks the engine by sending the
		// number under startims.
		assertEquals("5550101", sent.get(sent.size() - 1).getStringExtra("startims"));
		// The engine opens the chat as it does for startims.
		Intent open = new Intent(host.root, SendMessageActivity.class).putExtra("number", "5550101")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		host.root.getApplicationContext().startActivity(open);
		SendMessageActivity chat = AppHost.started(SendMessageActivity.class).get();
		assertEquals("Alice", AppHost.text(chat.getWindow().getDecorView(), R.id.name));
		assertEquals(android.R.drawable.presence_online, image(chat.presenceIcon));
		// The chat publishes its visibility and its number in static fields once it is open.
		assertTrue(SendMessageActivity.isVisible);
		assertEquals("5550101", SendMessageActivity.number);
	}

	@Test
	public void sendingATextHandsItToTheEngineAndItsBubbleFollowsTheDeliveryStatus()
	{
		SendMessageActivity chat = openAlice("hi");
		// The send button shows only while there is text, and the file transfer button is hidden
		// then.
		assertEquals(View.GONE, chat.sendButton.getVisibility());
		chat.messageInput.setText("hello :)");
		assertEquals(View.VISIBLE, chat.sendButton.getVisibility());
		assertEquals(View.GONE, chat.fileTransferButton.getVisibility());
		chat.sendButton.performClick();
		// The request carries the number and the text, and the input is cleared after the send.
		assertEquals("5550101|hello :)", sent("outgoingmessage"));
		assertEquals("", chat.messageInput.getText().toString());

		// The engine stores the row, then the server's answer.
		long id = db.addMessage("5550101", null, "hello :)", 0, -1, false);
		View bubble = row(messages(chat, 2), 1);
		assertEquals(View.VISIBLE, bubble.findViewById(R.id.me).getVisibility());
		assertEquals(R.drawable.ims_sending_trying, image((ImageView) bubble.findViewById(R.id.delivery_status)));
		db.updateDeliveryStatus(id, 200);
		AppHost.waitFor(() -> image((ImageView) row(chat.messageList, 1).findViewById(R.id.delivery_status))
				== R.drawable.ims_sending_success);

		chat.messageInput.setText("again");
		// The keyboard's send action sends just as the button does.
		chat.messageInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
		assertEquals("5550101|again", sent("outgoingmessage"));
		// Cleared so that the check below proves neither the blank text nor the offline attempt
		// produced a request.
		sent.clear();
		chat.messageInput.setText("   ");
		chat.sendButton.performClick();
		SIPProvider.registered = false;
		chat.messageInput.setText("offline");
		chat.sendButton.performClick();
		// Whitespace-only text sends nothing; while unregistered nothing is sent either, the text
		// is kept, and a toast explains why.
		assertEquals("[]", sent.toString());
		assertEquals("offline", chat.messageInput.getText().toString());
		assertEquals(chat.getString(R.string.dialer_not_registered), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReceivedTextShowsInTheOpenChatAndElseWithABadgeInTheHistory()
	{
		SendMessageActivity chat = openAlice("hi");
		// A message for the open chat appears in it directly.
		db.addMessage("5550101", null, "ping", 1, 200, false);
		assertEquals("ping", text(row(messages(chat, 2), 1), R.id.message_he));
		// A message from another number goes to the history instead, on the top row with an unread
		// badge of 1.
		db.addMessage("5550102", null, "from bob", 1, 200, true);
		IMSFragmentActivity tab = host.current();
		View bob = row(history(tab, 2), 0);
		assertEquals("from bob", text(bob, R.id.pcl_duration));
		assertEquals("1", text(bob, R.id.notification));
	}

	@Test
	public void theEmoticonPadAppendsTheTappedEmoticonAndClosesOnItsButton()
	{
		SendMessageActivity chat = openAlice("hi");
		View button = chat.findViewById(R.id.button_emoticon);
		button.performClick();
		AppHost.idle();
		assertEquals(View.VISIBLE, chat.emoPadContainer.getVisibility());
		android.widget.GridView grid = (android.widget.GridView) chat.findViewById(R.id.emo_pad_grid);
		chat.messageInput.setText("hey ");
		// The third emoticon cell appends ;) after the text already typed.
		grid.getAdapter().getView(2, null, grid).performClick();
		assertEquals("hey ;)", chat.messageInput.getText().toString());
		button.performClick();
		assertEquals(View.GONE, chat.emoPadContainer.getVisibility());
	}

	@Test
	public void longPressingAMessageCopiesDeletesOrForwardsIt()
	{
		// Carol's number is stored with a dash, and her forwarded chat is still found through her
		// contact URI.
		long carol = contacts.add("Carol", null, "555-0103", "2");
		SendMessageActivity chat = openAlice("hello", "bye");
		row(messages(chat, 2), 0).findViewById(R.id.he).performLongClick();
		assertTrue(chat.optionsPopup.isShowing());
		// Copy puts the message text on the clipboard and closes the popup.
		chat.optionsPopup.copyButton.performClick();
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) chat
				.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(chat.optionsPopup.isShowing());

		row(chat.messageList, 0).findViewById(R.id.he).performLongClick();
		chat.optionsPopup.deleteButton.performClick();
		// Delete removes the first message, which leaves bye as the only row.
		assertEquals("bye", text(row(messages(chat, 1), 0), R.id.message_he));

		row(chat.messageList, 0).findViewById(R.id.he).performLongClick();
		chat.optionsPopup.forwardButton.performClick();
		// Forward starts a contact pick for a result; returning Carol's contact opens her chat
		// with the forwarded text already typed in the input.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(chat).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(
				android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, carol)));
		org.robolectric.android.controller.ActivityController<SendMessageActivity> carolChat = AppHost.started(SendMessageActivity.class);
		SendMessageActivity forward = carolChat.get();
		assertEquals("Carol", AppHost.text(forward.getWindow().getDecorView(), R.id.name));
		assertEquals("bye", forward.messageInput.getText().toString());

		// Back: Alice's chat resumes before Carol's is destroyed, and still sends to Alice.
		carolChat.pause();
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
		carolChat.stop().destroy();
		chat.messageInput.setText("still here");
		chat.sendButton.performClick();
		assertEquals("5550101|still here", sent("outgoingmessage"));
	}

	@Test
	public void theStatusPagePostsTheChosenPresenceAndNote()
	{
		IMSFragmentActivity tab = host.tab("chat");
		tab.rightTab.performClick();
		AppHost.idle();
		android.widget.CheckedTextView busy = (android.widget.CheckedTextView) tab.findViewById(R.id.ims_status_busy_chek);
		// The status checks act as a single choice: ticking busy unticks available.
		busy.performClick();
		assertTrue(busy.isChecked());
		assertFalse(((android.widget.CheckedTextView) tab.findViewById(R.id.ims_status_available_chek)).isChecked());
		TextView state = (TextView) tab.findViewById(R.id.ims_status_current_state);
		assertEquals("Busy", state.getText().toString());
		// Index 2 of the compound drawables is the right-hand one, which shows the presence icon.
		assertEquals(android.R.drawable.presence_busy, shadowOf(state.getCompoundDrawables()[2]).getCreatedFromResId());
		// A changestatus request is sent to the engine, and the choice is saved in the
		// MobileDialer preferences.
		assertEquals("", sent("changestatus"));
		android.content.SharedPreferences prefs = tab.getSharedPreferences("MobileDialer", 0);
		assertEquals("busy", prefs.getString("presence_status", null));

		tab.findViewById(R.id.ims_status_layout).performClick();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		((android.widget.EditText) shadowOf(dialog).getView()).setText(" in a meeting :( ");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("in a meeting :(", prefs.getString("presence_note", null));
		assertEquals("", sent("changestatus"));
		CharSequence note = ((TextView) tab.findViewById(R.id.ims_status_textview)).getText();
		assertEquals(1, ((android.text.Spanned) note).getSpans(0, note.length(), android.text.style.ImageSpan.class).length);
		assertEquals(chat(R.string.status_posted), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadCountsAndTheHistoryKeepOneToOneAndGroupChatsApart()
	{
		// One-to-one and group unread counts are kept apart: Alice's own count is 1 while the
		// group's is 2.
		db.saveGroup("g1", "Team", "5550101;5550102", false, true);
		db.addMessage("5550101", null, "a", 1, 200, true);
		db.addMessage("5550101", "g1", "b", 1, 200, true);
		db.addMessage("5550101", "g1", "c", 1, 200, true);
		// The outgoing d is the newest message, so its chat is the first history row.
		db.addMessage("5550102", null, "d", 0, 200, false);
		assertEquals(1, db.getNotificationCount("5550101"));
		assertEquals(2, db.getUnreadCountForGroup("g1"));
		android.database.Cursor history = db.getHistory(null, 50);
		assertEquals(3, history.getCount());
		history.moveToFirst();
		assertEquals("d", history.getString(history.getColumnIndex("messagecontent")));
		history.close();
		// markRead returns the number of rows it changed: 2 for the group, then 1 for Alice's
		// chat, then 0 when nothing is left unread.
		assertEquals(2, db.markRead("5550101", "g1"));
		assertEquals(1, db.getNotificationCount("5550101"));
		assertEquals(1, db.markRead("5550101", null));
		assertEquals(0, db.markRead("5550101", null));
		// Takes a comma-separated list of numbers and removes only their one-to-one chats: the
		// group's two messages stay, and searching for d no longer finds a chat.
		db.deleteMessagesByNumbers("5550101,5550102");
		assertEquals(2, count(db.getMessages(null, "g1", 50)));
		assertEquals(0, count(db.getHistory("d", 50)));
		// The history search ignores case, so TEA finds Team.
		assertEquals(1, count(db.getHistory("TEA", 50)));
	}

	@Test
	public void presenceStatesOutsideOneToThreeReadAsOffline()
	{
		db.updateImsContact("5550101", "A", 3, "");
		db.updateImsContact("5550102", "B", 0, "");
		db.updateImsContact("5550103", "C", 1, "");
		// States 1 to 3 are returned as stored; 0, an unknown number and null all read as 4.
		assertEquals(3, db.getPresence("5550101"));
		assertEquals(4, db.getPresence("5550102"));
		assertEquals(4, db.getPresence("5550109"));
		assertEquals(4, db.getPresence(null));
		// getOnlineState gives 1 for state 1 and 0 for state 3.
		assertEquals(0, db.getOnlineState("5550101"));
		assertEquals(1, db.getOnlineState("5550103"));
		// Formatting drops the plus sign, spaces and parentheses, giving 5550103; only the first
		// seven characters are checked.
		assertEquals("5550103", db.formatNumber("+555 (0103)").substring(0, 7));
		assertNull(db.formatNumber(null));
	}

	@Test
	public void emoticonShortcutsBecomeTheirIconsWhereverTheyStand()
	{
		Context context = host.root;
		// In a:'(b<3:) the shortcuts start at indexes 1, 5 and 7 with no spaces needed around
		// them.
		Spanned shown = (Spanned) com.elvalio.itelmobiledialer.util.EmojiUtils.toDisplayText(context, "a:'(b<3:)");
		android.text.style.ImageSpan[] spans = shown.getSpans(0, shown.length(), android.text.style.ImageSpan.class);
		assertEquals(3, spans.length);
		// The spans are sorted by start because getSpans does not promise any order.
		java.util.Arrays.sort(spans, (x, y) -> shown.getSpanStart(x) - shown.getSpanStart(y));
		int[] starts = { 1, 5, 7 };
		int[] icons = { R.drawable.emo_cry, R.drawable.emo_heart, R.drawable.emo_smile };
		for (int i = 0; i < 3; i++)
		{
			assertEquals(starts[i], shown.getSpanStart(spans[i]));
			assertEquals(icons[i], shadowOf(spans[i].getDrawable()).getCreatedFromResId());
		}
		// A shortcut broken by spaces is left as plain text with no spans, and null becomes an
		// empty string.
		assertEquals(0, ((Spanned) com.elvalio.itelmobiledialer.util.EmojiUtils.toDisplayText(context, "a : ) b"))
				.getSpans(0, 7, Object.class).length);
		assertEquals("", com.elvalio.itelmobiledialer.util.EmojiUtils.toDisplayText(context, null));
	}

	@Test
	public void scrollingToTheTopOfAChatLoadsTheOlderMessages()
	{
		// Stores m0 to m58; openAlice adds m59, which makes 60 in all.
		for (int i = 0; i < 59; i++)
		{
			db.addMessage("5550101", null, "m" + i, 1, 200, false);
		}
		SendMessageActivity chat = openAlice("m59");
		// The first load holds the newest 50 messages, m10 to m59; waiting for 60 rows then shows
		// the older ten loaded, with m0 at the top.
		assertEquals("m59", text(row(messages(chat, 50), 49), R.id.message_he));
		assertEquals("m10", text(row(chat.messageList, 0), R.id.message_he));
		assertEquals("m0", text(row(messages(chat, 60), 0), R.id.message_he));
	}
}

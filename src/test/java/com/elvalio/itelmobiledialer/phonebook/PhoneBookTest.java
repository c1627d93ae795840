/*
 * Tests the phone book screens: the all, subscribed and favourites lists, the contact details
 * page, and the two-pane layout. Before open(), each test fills FakeContacts with device contacts
 * and ContactManager with app users and their presence. The tab is then opened and every list is
 * read through list(), which waits for the expected row count, lays the list out and idles so
 * getChildAt returns real rows. A receiver on the engine's broadcast action records what the
 * screens send, so the details buttons can be checked by the number each one hands the engine.
 * Lists that change after open are checked with waits rather than by reopening.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.StubProcess;
import com.elvalio.itelmobiledialer.FakeContacts;
import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest
{
	private FakeContacts contacts;
	private ContactManager db;
	private PhoneBookContainerActivity book;
	/** What the screens sent the engine. */
	private final List<Intent> sent = new ArrayList<>();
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
		db = ContactManager.getInstance(RuntimeEnvironment.getApplication());
		// Registered before any screen opens and removed in tearDown, so intents from one test
		// never land in another's list.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(engine,
				new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(engine);
		AppHost.closeAll();
	}

	/** Registers the account 1001 with the SIP stand-in when the tab opens. */
	private static void registered()
	{
		// open() waits for registration only when the preferences hold a username, so this must be
		// called before open() by tests that need the engine registered.
		AppHost.account("1001", StubProcess.shared("SipServer").port);
	}

	private PhoneBookContainerActivity open()
	{
		AppHost host = new AppHost();
		// Without a stored account no registration will come, and waiting for one would only time
		// out.
		if (RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).contains("username"))
		{
			AppHost.waitFor(() -> SIPProvider.registered);
		}
		return book = host.tab("contacts");
	}

	/** The list under this id once it holds count rows, laid out. */
	private ListView list(int id, int count)
	{
		// Waits for the view too, not only the count, because pages and panes are built lazily; a
		// count of 0 is allowed and checks an empty list.
		AppHost.waitFor(() -> book.findViewById(id) != null && ((ListView) book.findViewById(id)).getCount() == count);
		ListView list = (ListView) book.findViewById(id);
		// Layout and an idle are needed for getChildAt to return rows instead of null.
		AppHost.layout(list);
		AppHost.idle();
		return list;
	}

	private View screen()
	{
		// Searches the whole window, so views in the details pane or tab bar are found wherever
		// they sit.
		return book.getWindow().getDecorView();
	}

	private static int image(View row, int id)
	{
		// Robolectric reports -1 for a drawable that was not built from a resource, which is how a
		// contact's own photo shows up here.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int background(View row, int id)
	{
		return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private void click(View row, int id)
	{
		row.findViewById(id).performClick();
		AppHost.idle();
	}

	private String sent(String key)
	{
		// Throws when nothing was sent; clearing afterwards means the next call sees only what the
		// next click sends.
		String value = sent.get(sent.size() - 1).getStringExtra(key);
		sent.clear();
		return value;
	}

	/** Taps a row of the all list (of count rows) and returns the numbers of its details. */
	private ListView details(int count, int row, int numbers)
	{
		// Tapping a row's content area opens the details, and the numbers list appears once it
		// holds as many rows as the contact has numbers.
		click(list(android.R.id.list, count).getChildAt(row), R.id.content);
		return list(R.id.phoneno, numbers);
	}

	@Test
	public void listsContactsAToZWithHeadersAndPhotosAndTheSearchFilters()
	{
		contacts.add("bob", null, "5550102", "2");
		contacts.add("Anna", null, "5550105", "2");
		contacts.add("Alice", new byte[] { 1 }, "5550101", "2");
		contacts.add("42 Pizza", null, "5550100", "3");
		// A contact without a number is left out, so the list holds 4 rows, not 5.
		contacts.add("Nobody", null);
		open();
		ListView all = list(android.R.id.list, 4);
		String[] names = { "42 Pizza", "Alice", "Anna", "bob" };
		// Names sort ignoring case with digits first under "#"; Anna shares Alice's "A", so her
		// header is hidden.
		String[] headers = { "#", "A", null, "B" };
		for (int i = 0; i < 4; i++)
		{
			View row = all.getChildAt(i);
			assertEquals(names[i], AppHost.text(row, R.id.tvName));
			assertEquals(headers[i] == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.head).getVisibility());
			if (headers[i] != null)
			{
				assertEquals(headers[i], AppHost.text(row, R.id.header));
			}
			// Only Alice has a photo, so only her row shows a non-resource drawable (-1).
			assertEquals(i == 1 ? -1 : R.drawable.pic_phonebook_no_image, image(row, R.id.contact_image));
		}

		((EditText) book.findViewById(R.id.searchText)).setText("an");
		// "an" matches only "Anna", and only through its leading "An", so the search ignores case.
		assertEquals("Anna", AppHost.text(list(android.R.id.list, 1).getChildAt(0), R.id.tvName));
		((EditText) book.findViewById(R.id.searchText)).setText("zz");
		list(android.R.id.list, 0);
		assertEquals(View.VISIBLE, book.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void touchingTheSideIndexJumpsToItsLetterAndShowsItLarge()
	{
		// Letters A to T give 20 contacts, each with "555" followed by its letter's char code, so
		// the side index gets 20 entries.
		for (char c = 'A'; c < 'U'; c++)
		{
			contacts.add(c + "ne", null, "555" + (int) c, "2");
		}
		open();
		ListView all = list(android.R.id.list, 20);
		View index = book.findViewById(R.id.side_index);
		assertEquals(20, ((android.view.ViewGroup) index).getChildCount());
		long open = contacts.openCursors();
		// Forcing a rebuild with a pre-draw pass must not leak a cursor, so the open count is
		// taken just before it.
		PhoneBookFragment.needsSideIndexRedraw = true;
		index.getViewTreeObserver().dispatchOnPreDraw();
		assertEquals("the index's rebuild leaves no cursor open", open, contacts.openCursors());
		// The height is split into 20 equal slots, and y sits in the middle of slot 5 (5.5/20),
		// which is F, so the list selects position 5.
		float y = index.getHeight() * 5.5f / 20;
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		AppHost.idle();
		TextView letter = (TextView) book.findViewById(R.id.scroll_text);
		assertEquals(View.VISIBLE, letter.getVisibility());
		assertEquals("F", letter.getText().toString());
		assertEquals(5, all.getSelectedItemPosition());
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		// Lifting the finger hides the large letter again, but the list keeps the jump.
		assertEquals(View.INVISIBLE, letter.getVisibility());
	}

	@Test
	public void addAndEditOpenTheSystemsContactEditor()
	{
		long id = contacts.add("Alice", null, "5550101", "2");
		open();
		list(android.R.id.list, 1);
		click(screen(), R.id.add_contact);
		// Add hands the system editor an insert on the contacts URI, and edit opens the contacts
		// URI with the id FakeContacts returned.
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, add.getData());

		details(1, 0, 1);
		click(screen(), R.id.edit);
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + id, edit.getData().toString());
	}

	@Test
	public void tabsFollowTapsAndSwipesAndMarkTheSelectedOne()
	{
		open();
		ViewPager pager = (ViewPager) book.findViewById(R.id.viewPager);
		click(screen(), R.id.subscribed_numbers_tab);
		assertEquals(1, pager.getCurrentItem());
		assertSelected(R.id.subscribed_numbers_tab, R.drawable.viewpager_tab_background_middle_selected);
		// Swiping to page 2 must move the selected look too, and the middle tab falls back to its
		// plain background.
		pager.setCurrentItem(2, true);
		AppHost.idle();
		assertSelected(R.id.favourites_tab, R.drawable.viewpager_tab_background_right_selected);
		assertEquals(R.drawable.viewpager_tab_background_middle, background(screen(), R.id.subscribed_numbers_tab));
	}

	@Test
	public void withoutImTheSubscribedTabIsHiddenAndFavouritesIsTheSecondPage()
	{
		// Written with commit before open(), so the tab reads IM as off when it builds its pages.
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putBoolean("IM", false).commit();
		open();
		assertEquals(View.GONE, book.findViewById(R.id.subscribed_numbers_tab).getVisibility());
		click(screen(), R.id.favourites_tab);
		// With the subscribed tab gone, favourites moves from page 2 to page 1.
		assertEquals(1, ((ViewPager) book.findViewById(R.id.viewPager)).getCurrentItem());
		assertSelected(R.id.favourites_tab, R.drawable.viewpager_tab_background_right_selected);
	}

	private void assertSelected(int tab, int drawable)
	{
		// A selected tab has its selected background and white text.
		assertEquals(drawable, background(screen(), tab));
		assertEquals(book.getResources().getColor(R.color.white), ((TextView) book.findViewById(tab)).getCurrentTextColor());
	}

	@Test
	public void subscribedListsAppUsersWithTheirPresenceAndOpensTheirChat()
	{
		db.updateImsContact("5550101", "Ann", 1, "At lunch");
		// By the assertions below, state 2 shows busy, 1 online, 3 away and 0 offline; a null name
		// makes the row show the number.
		db.updateImsContact("5550102", null, 2, null);
		db.updateImsContact("5550103", "Cy", 3, null);
		db.updateImsContact("5550104", "Dee", 0, null);
		open();
		ListView friends = list(R.id.friend_list, 4);
		View first = friends.getChildAt(0);
		assertEquals("5550102", AppHost.text(first, R.id.name));
		assertEquals(android.R.drawable.presence_busy, background(first, R.id.state));
		assertEquals("At lunch", AppHost.text(friends.getChildAt(1), R.id.status));
		assertEquals(android.R.drawable.presence_online, background(friends.getChildAt(1), R.id.state));
		assertEquals(android.R.drawable.presence_away, background(friends.getChildAt(2), R.id.state));
		assertEquals(android.R.drawable.presence_offline, background(friends.getChildAt(3), R.id.state));

		// A null name keeps the stored "Dee" while the status text changes, and the open list
		// picks it up without reopening.
		db.updateImsContact("5550104", null, 1, "Back");
		AppHost.waitFor(() -> AppHost.text(list(R.id.friend_list, 4).getChildAt(3), R.id.status).equals("Back"));
		assertEquals("Dee", AppHost.text(friends.getChildAt(3), R.id.name));
		friends.getChildAt(3).performClick();
		AppHost.idle();
		// Tapping a subscribed user sends the engine startims with that user's number.
		assertEquals("5550104", sent("startims"));
	}

	@Test
	public void starringInTheDetailsAddsAFavouriteAndUnstarringRemovesIt()
	{
		contacts.add("Alice", null, "5550101", "2");
		contacts.add("Bob", null, "5550102", "2");
		open();
		details(2, 1, 1);
		// Starring Bob in the details must show him on the favourites page after back, and
		// unstarring him from there must empty it.
		click(screen(), R.id.fav);
		assertEquals(android.R.drawable.btn_star_big_on, background(screen(), R.id.fav));
		book.onBackPressed();
		AppHost.idle();
		click(screen(), R.id.favourites_tab);
		ListView favourites = list(R.id.favorite, 1);
		assertEquals("Bob", AppHost.text(favourites.getChildAt(0), R.id.tvName));

		favourites.getChildAt(0).performClick();
		AppHost.idle();
		list(R.id.phoneno, 1);
		click(screen(), R.id.fav);
		assertEquals(android.R.drawable.btn_star_big_off, background(screen(), R.id.fav));
		book.onBackPressed();
		AppHost.idle();
		list(R.id.favorite, 0);
	}

	@Test
	public void detailsShowTheContactAndBackReturnsToTheList()
	{
		contacts.add("Alice", new byte[] { 1 }, "5550101", "2");
		open();
		ListView numbers = details(1, 0, 1);
		assertEquals("Alice", AppHost.text(screen(), R.id.display_name));
		// The details page shows the contact's own photo (-1), the unstarred icon and the number.
		assertEquals(-1, image(screen(), R.id.contact_image));
		assertEquals(android.R.drawable.btn_star_big_off, background(screen(), R.id.fav));
		assertEquals("5550101", AppHost.text(numbers.getChildAt(0), R.id.number));
		book.onBackPressed();
		AppHost.idle();
		// After back, the details list is no longer in the window and the all list is shown again.
		assertNull(book.findViewById(R.id.phoneno));
		list(android.R.id.list, 1);
	}

	@Test
	public void theDetailsButtonsSendTheEngineTheirRowsNumber() throws Exception
	{
		registered();
		// Robolectric is given one camera and one AVC encoder before the screens open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setColorFormats(new int[] { 0x7F420888 }).setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240)).build()).build());
		// Types 2, 3 and 1 show as Mobile, Work and Home; "+1 555-0103" reduced to its digits,
		// 15550103, matches the app user added next.
		contacts.add("Carl", null, "+1 555-0103", "2", "555 0104", "3", "5550105", "1");
		db.updateImsContact("15550103", "Carl", 1, null);
		open();
		ListView numbers = details(1, 0, 3);
		View app = numbers.getChildAt(0);
		View other = numbers.getChildAt(1);
		assertEquals("Mobile", AppHost.text(app, R.id.type));
		assertEquals("Work", AppHost.text(other, R.id.type));
		assertEquals("Home", AppHost.text(numbers.getChildAt(2), R.id.type));
		// Only the app user's number offers chat and video; the other numbers hide both buttons.
		assertEquals(View.VISIBLE, app.findViewById(R.id.video_call_button).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.ims_button).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.video_call_button).getVisibility());

		click(app, R.id.sms_button);
		// Each button sends the engine the row's digits, not the formatted number.
		assertEquals("15550103", sent("startsms"));
		click(app, R.id.ims_button);
		assertEquals("15550103", sent("startims"));
		click(app, R.id.video_call_button);
		assertEquals("15550103", sent("startvideo"));
		// Tapping a plain number opens an options panel; calling from it sends "5550104" and hides
		// the panel.
		other.performClick();
		View options = book.findViewById(R.id.show_options_layout);
		assertEquals(View.VISIBLE, options.getVisibility());
		click(options, R.id.call_button);
		assertEquals("5550104", sent("startcall"));
		assertEquals(View.GONE, options.getVisibility());
	}

	@Test
	public void appUsersAreMarkedAlikeInEveryListAndANewOneWithoutLeaving() throws Exception
	{
		registered();
		// Alice's number reduces to 15550101, which matches the app user, so she is marked in both
		// lists while Bob shows the transparent icon.
		long alice = contacts.add("Alice", null, "+1 555-0101", "2");
		long bob = contacts.add("Bob", null, "5550102", "2");
		db.updateImsContact("15550101", null, 1, null);
		ContactUtils.toggleFavourite(RuntimeEnvironment.getApplication(), "" + alice, 0);
		ContactUtils.toggleFavourite(RuntimeEnvironment.getApplication(), "" + bob, 0);
		open();
		for (int id : new int[] { android.R.id.list, R.id.favorite })
		{
			if (id == R.id.favorite)
			{
				click(screen(), R.id.favourites_tab);
			}
			ListView list = list(id, 2);
			assertEquals(R.drawable.ic_phonebook_inaani, image(list.getChildAt(0), R.id.callfree));
			assertEquals(R.drawable.ic_phonebook_transparent, image(list.getChildAt(1), R.id.callfree));
		}
		click(screen(), R.id.all_tab);
		// Bob becomes an app user while the list is open, and his icon must change without leaving
		// the screen.
		db.updateImsContact("5550102", null, 1, null);
		ListView all = list(android.R.id.list, 2);
		AppHost.waitFor(() -> image(all.getChildAt(1), R.id.callfree) == R.drawable.ic_phonebook_inaani);
		// The details page marks the app user's number with the same icon as the lists.
		assertEquals(R.drawable.ic_phonebook_inaani, image(details(2, 0, 1).getChildAt(0), R.id.callfree));
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPaneShowsTheDetailsBesideTheListAndKeepsTheRowChecked()
	{
		contacts.add("Alice", null, "5550101", "2");
		contacts.add("Bob", null, "5550102", "2");
		open();
		// The large qualifier selects the two-pane layout, which hides the title bar.
		assertEquals(View.GONE, book.findViewById(R.id.title).getVisibility());
		// The empty pane's edit button has no contact to open yet.
		book.findViewById(R.id.edit).performClick();
		ListView all = list(android.R.id.list, 2);
		click(all.getChildAt(1), R.id.content);
		// The tapped row stays checked in the list while its details fill the other pane.
		assertEquals(1, all.getCheckedItemPosition());
		assertEquals("Bob", AppHost.text(screen(), R.id.display_name));
		assertEquals("5550102", AppHost.text(list(R.id.phoneno, 1).getChildAt(0), R.id.number));
	}
}

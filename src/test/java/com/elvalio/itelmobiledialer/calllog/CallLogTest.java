/*
 * Drives the call log screen through AppHost, with rows written straight into ContactManager's
 * database before the screen opens. It covers day headers and row formatting, loading fifty rows
 * at a time as the last loaded row is selected, pages filtered by call type with a tab strip that
 * follows taps and swipes, deleting in selection mode or from the context menu, and tapping a row
 * to dial. Rows load asynchronously, so every check first waits for the adapter to hold the
 * expected count and lays the list out before reading its children.
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest
{
	private AppHost host;
	private ContactManager db;

	@Before
	public void setUp()
	{
		host = new AppHost();
		// The database is opened from the same root context the screens use, so rows added here
		// appear in the log.
		db = ContactManager.getInstance(host.root);
	}

	@After
	public void tearDown()
	{
		// JUnit runs this after every test, passed or failed, so one test's screens do not outlive
		// it.
		AppHost.closeAll();
	}

	/**
	 * Returns a time at the given minute past midnight, counted back the given number of days;
	 * daysAgo(1, 5) is 00:05 yesterday. Seconds and milliseconds keep the current time, so only
	 * the day and minute arguments set the order between rows.
	 */
	private static long daysAgo(int days, int minutes)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, minutes);
		c.add(Calendar.DAY_OF_MONTH, -days);
		return c.getTimeInMillis();
	}

	private int count()
	{
		// 500 is above any row count used here; the cursor is closed by try-with-resources.
		try (android.database.Cursor all = db.getCallLogs(500, null))
		{
			return all.getCount();
		}
	}

	private CallLogActivity showLog()
	{
		return host.tab("calllog");
	}

	private static ListView list(android.support.v4.app.Fragment page)
	{
		return (ListView) page.getView().findViewById(R.id.list_call_logs);
	}

	/** Waits for the page's list to hold this many rows, and binds them. */
	private static ListView rows(android.support.v4.app.Fragment page, int count)
	{
		// The view, the adapter and the row count are each checked because the page's view and
		// adapter may not exist yet when waiting starts.
		AppHost.waitFor(() -> page.getView() != null && list(page).getAdapter() != null
				&& list(page).getAdapter().getCount() == count);
		ListView list = list(page);
		// Laying out creates the child views that getChildAt returns later.
		AppHost.layout(list);
		AppHost.idle();
		return list;
	}

	/** Binds one row as the list would, with the lookups that the row posts. */
	private static View row(ListView list, int position)
	{
		// A null convertView makes the adapter inflate and bind a new row rather than reuse one.
		View row = list.getAdapter().getView(position, null, list);
		AppHost.idle();
		return row;
	}

	@Test
	public void browsesTheLogByDayWithNamesTimesAndTypes()
	{
		// Durations are in seconds: 65 shows as 01:05 and 3725, that is 3600 + 120 + 5, as
		// 1:02:05.
		db.addCallLog("5550001", 0, daysAgo(0, 10), 65, 0);
		db.addCallLog("5550002", 1, daysAgo(0, 5), 7, 0);
		db.addCallLog("5550003", 2, daysAgo(1, 5), 0, 0);
		db.addCallLog("5550004", 3, daysAgo(3, 5), 3725, 0);
		CallLogActivity log = showLog();
		ListView list = rows(log.allFragment, 4);

		View first = row(list, 0);
		// The first row of a day shows the day header; the next row on the same day hides it.
		assertEquals(View.VISIBLE, first.findViewById(R.id.header_spec).getVisibility());
		assertEquals("Today", AppHost.text(first, R.id.header));
		assertEquals("5550001", AppHost.text(first, R.id.pcl_name));
		// With no matching contact the number goes in the name field and the number field reads
		// Unknown.
		assertEquals("Unknown", AppHost.text(first, R.id.pcl_number));
		assertEquals("01:05", AppHost.text(first, R.id.pcl_duration));
		// Type 0 is shown with the platform's outgoing-call icon.
		assertEquals(android.R.drawable.sym_call_outgoing,
				shadowOf(first.findViewById(R.id.pcl_type).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.header_spec).getVisibility());
		assertEquals("Yesterday", AppHost.text(row(list, 2), R.id.header));
		View old = row(list, 3);
		// Days before yesterday are headed by the date in "dd, MMM yyyy" format.
		assertEquals(new java.text.SimpleDateFormat("dd, MMM yyyy").format(daysAgo(3, 5)),
				AppHost.text(old, R.id.header));
		assertEquals("1:02:05", AppHost.text(old, R.id.pcl_duration));
	}

	@Test
	public void scrollingToTheLastLoadedRowLoadsTheNextFiftyUntilTheEnd()
	{
		for (int i = 0; i < 120; i++)
		{
			// 120 calls today, each one second after the previous, so their order is fixed.
			db.addCallLog("555" + i, 0, daysAgo(0, 0) + i * 1000L, 1, 0);
		}
		AllCallLogFragment page = showLog().allFragment;
		// Only the first fifty rows load; selecting row 49, the last loaded, brings the next
		// fifty, and row 99 brings the last twenty.
		ListView list = rows(page, 50);
		list.setSelection(49);
		list = rows(page, 100);
		list.setSelection(99);
		list = rows(page, 120);
		list.setSelection(119);
		rows(page, 120);
		// The page counter reaches 4 once the end is reached; selecting the last row again must
		// leave it unchanged.
		AppHost.waitFor(() -> page.pageNumber == 4);
		int pages = page.pageNumber;
		list.setSelection(119);
		AppHost.layout(list);
		AppHost.idle();
		assertEquals("the end was reached: no further load", pages, page.pageNumber);
	}

	@Test
	public void pagesListOnlyTheirTypesAndTheTabStripFollowsTapsAndSwipes()
	{
		for (int type = 0; type < 4; type++)
		{
			// One call of each type 0 to 3, a minute apart.
			db.addCallLog("55500" + type, type, daysAgo(0, type), 1, 0);
		}
		CallLogActivity log = showLog();
		ViewPager pager = (ViewPager) log.findViewById(R.id.viewPager);
		rows(log.allFragment, 4);

		// A tab tap moves the pager to page 1, which lists three of the four calls.
		log.findViewById(R.id.voip_call_tab).performClick();
		AppHost.idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, rows(log.voipFragment, 3).getCount());
		assertSelectedTab(log, log.voipCallTab, R.drawable.viewpager_tab_background_middle_selected);

		// A swipe to page 2 also moves the tab strip: the access-number page lists one call and
		// its tab takes the right-hand selected background.
		pager.setCurrentItem(2, true);
		AppHost.idle();
		ListView access = rows(log.accessNumberFragment, 1);
		assertEquals(R.drawable.outgoing_callthrough,
				shadowOf(access.getChildAt(0).findViewById(R.id.pcl_type).getBackground()).getCreatedFromResId());
		assertSelectedTab(log, log.accessNumberTab, R.drawable.viewpager_tab_background_right_selected);
		// The all tab falls back to its unselected left background.
		assertEquals(R.drawable.viewpager_tab_background_left,
				shadowOf(log.allTab.getBackground()).getCreatedFromResId());
	}

	private static void assertSelectedTab(CallLogActivity log, TextView tab, int background)
	{
		// A selected tab has the given background and white text.
		assertEquals(background, shadowOf(tab.getBackground()).getCreatedFromResId());
		assertEquals(log.getResources().getColor(R.color.white), tab.getCurrentTextColor());
	}

	@Test
	public void deletesTickedRowsThenLeavesSelectionMode()
	{
		db.addCallLog("5550001", 0, daysAgo(0, 3), 1, 0);
		db.addCallLog("5550002", 1, daysAgo(0, 2), 1, 0);
		db.addCallLog("5550003", 2, daysAgo(0, 1), 1, 0);
		CallLogActivity log = showLog();
		AllCallLogFragment page = log.allFragment;
		ListView list = rows(page, 3);
		// A tick made before leaving selection mode without deleting is gone when it opens again.
		log.findViewById(R.id.delete_call_log).performClick();
		// The delete button opens selection mode; ticking row 0 and pressing delete again leaves
		// selection mode without deleting.
		AppHost.layout(list);
		list.getChildAt(0).findViewById(R.id.log_item).performClick();
		log.findViewById(R.id.delete_call_log).performClick();

		log.findViewById(R.id.delete_call_log).performClick();
		AppHost.layout(list);
		// Reopened, selection mode starts with no ticks.
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.item_select)).isChecked());
		View header = page.getView().findViewById(R.id.select_all_header);
		assertEquals(View.VISIBLE, header.getVisibility());
		CheckBox box = (CheckBox) list.getChildAt(1).findViewById(R.id.item_select);
		assertEquals(View.VISIBLE, box.getVisibility());
		// In selection mode a tap on the row ticks its box instead of dialing.
		list.getChildAt(1).findViewById(R.id.log_item).performClick();
		assertTrue(box.isChecked());
		// The action button deletes the ticked row, 5550002, and leaves selection mode.
		page.getView().findViewById(R.id.take_action).performClick();

		list = rows(page, 2);
		// Newest first: 5550001, at minute 3, is above 5550003, at minute 1.
		assertEquals("5550001", AppHost.text(list.getChildAt(0), R.id.pcl_name));
		assertEquals("5550003", AppHost.text(list.getChildAt(1), R.id.pcl_name));
		assertEquals(View.GONE, header.getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_select).getVisibility());
		assertEquals(2, count());
	}

	@Test
	public void selectAllDeletesEveryRowAndUntickingARowUnticksSelectAll()
	{
		db.addCallLog("5550001", 0, daysAgo(0, 2), 1, 0);
		db.addCallLog("5550002", 1, daysAgo(0, 1), 1, 0);
		CallLogActivity log = showLog();
		AllCallLogFragment page = log.allFragment;
		ListView list = rows(page, 2);
		log.findViewById(R.id.delete_call_log).performClick();
		AppHost.layout(list);

		CheckBox selectAll = (CheckBox) page.getView().findViewById(R.id.edit_option_select_all);
		// Select all ticks every row and puts both ids into selectedIds.
		selectAll.performClick();
		AppHost.layout(list);
		assertEquals(2, page.selectedIds.size());
		CheckBox row = (CheckBox) list.getChildAt(0).findViewById(R.id.item_select);
		assertTrue(row.isChecked());
		// Unticking one row also unticks select all and leaves one id selected.
		row.performClick();
		assertFalse(selectAll.isChecked());
		assertEquals(1, page.selectedIds.size());

		selectAll.performClick();
		page.getView().findViewById(R.id.take_action).performClick();
		// With everything selected the action deletes every row, and the database is empty
		// afterwards.
		rows(page, 0);
		assertEquals(0, count());
	}

	@Test
	public void deleteFromTheContextMenuRemovesTheRow()
	{
		db.addCallLog("5550001", 0, daysAgo(0, 2), 1, 0);
		db.addCallLog("5550002", 1, daysAgo(0, 1), 1, 0);
		CallLogActivity log = showLog();
		ListView list = rows(log.allFragment, 2);

		// A long press opens a dialog menu whose first item is Delete; choosing it deletes the row
		// pressed.
		assertTrue(list.getChildAt(0).findViewById(R.id.log_item).performLongClick());
		android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.ListView items = ((android.app.AlertDialog) menu).getListView();
		assertEquals("Delete", items.getAdapter().getItem(0).toString());
		shadowOf(items).performItemClick(0);

		list = rows(log.allFragment, 1);
		assertEquals("5550002", AppHost.text(list.getChildAt(0), R.id.pcl_name));
	}

	@Test
	public void tappingARowDialsItsNumber()
	{
		db.addCallLog("5550009", 1, daysAgo(0, 1), 1, 0);
		CallLogActivity log = showLog();
		ListView list = rows(log.allFragment, 1);

		list.getChildAt(0).findViewById(R.id.log_item).performClick();

		// The tap switches the root tab host to the dialer and fills in the row's number.
		assertEquals("dialer", host.root.getTabHost().getCurrentTabTag());
		assertEquals("5550009", AppHost.text(host.<android.app.Activity>current().getWindow().getDecorView(), R.id.dialer_number));
	}
}

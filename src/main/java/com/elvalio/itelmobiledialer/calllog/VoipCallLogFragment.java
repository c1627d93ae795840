/*
 * Shows the VoIP call history in a list that grows by 50 rows at a time. onActivityCreated posts
 * the loader start. CallLogCursorLoader reads pageIndex and sets cursor and itemCount,
 * onLoadFinished swaps the cursor in and advances pageIndex, and binding the last loaded row
 * restarts the loader for the next page. CallLogAdapter binds each row and posts name and photo
 * lookups to the shared handler. Selection mode shows row checkboxes and a select-all header, the
 * ticked ids live in selectedIds for the listener classes to read and write, and the take-action
 * button deletes them through ContactManager.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Call log list that loads rows page by page, shows a date header over the first call of each day,
 * and has a selection mode for deleting many entries at once.
 */
public final class VoipCallLogFragment extends Fragment implements
		LoaderManager.LoaderCallbacks, View.OnClickListener {


	private ListView listView = null;
	/**
	 * Created in onActivityCreated; row lookups and the loader start are posted to it.
	 */
	private Handler handler = null;
	/**
	 * Static, so every instance shares it. It is overwritten in both onCreateView and
	 * onActivityCreated.
	 */
	private static Bundle savedBundle;
	/**
	 * Adapter position of the top visible row, taken while binding.
	 */
	private int firstVisiblePosition = 0;
	CheckBox selectAllCheckBox;

	/**
	 * Number of 50-row pages the next loader asks for. CallLogCursorLoader reads it when it is
	 * created, so a value of 2 asks for 100 rows.
	 */
	int pageIndex = 1;
	/**
	 * loaderId is passed to getLoaderManager().restartLoader when the last loaded row is bound.
	 */
	private final int pageSize = 50, loaderId = 0;
	/**
	 * Row count of the newest cursor, written by the loader's target just before onLoadFinished
	 * runs.
	 */
	int itemCount = 0;
	/**
	 * lastItemCount is the row count of the previous load; scrollOffset is the top of the first
	 * visible row, in pixels.
	 */
	private int lastItemCount = 0, scrollOffset = 0;
	/**
	 * Set once a load returns the same row count as the one before; bindView then stops asking for
	 * more pages.
	 */
	private boolean reachedEnd = false;

	/**
	 * Ids of ticked rows, shared with SelectAllClickListener and SelectionCheckedChangeListener;
	 * bindView sets every row's box from this list.
	 */
	ArrayList<Long> selectedIds = null;
	private LinearLayout selectAllHeader;

	private boolean pendingLoad = false;

	/**
	 * Set by the loader's target to the cursor being delivered; toggleSelectionMode and the
	 * select-all listener read it.
	 */
	Cursor cursor = null;
	CallLogAdapter adapter;
	/**
	 * When true, bindView shows each row's checkbox.
	 */
	private boolean selectionMode = false;

	private ViewGroup rootView = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		savedBundle = savedInstanceState;

		rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
		((Button) rootView.findViewById(R.id.take_action)).setOnClickListener(this);
		selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
		selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
		// The listener reads this fragment's fields on each click, so it sees the cursor and
		// adapter that are set later.
		selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));
		selectedIds = new ArrayList<Long>();
		return rootView;
	}

	// list adapter
	final class CallLogAdapter extends CursorAdapter {

		final VoipCallLogFragment fragment = VoipCallLogFragment.this;
		/**
		 * Both caches are keyed by number and live as long as this adapter.
		 */
		HashMap<String, String> nameCache = new HashMap<String, String>();
		HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();

		public CallLogAdapter() {
			// The adapter starts with no cursor and no auto-requery; the loader supplies each
			// cursor through swapCursor.
			super(VoipCallLogFragment.this.getActivity(), null, false);
		}

		// True when this row is the first of its day, so a date header is shown above it.
		private boolean isDayStart(Cursor cursor) {

			int position = cursor.getPosition();

			// Days are compared as formatted text, so two calls share a day when day, month and
			// year match in the default time zone.
			SimpleDateFormat dates = new SimpleDateFormat("dd, MMM yyyy");

			String currentDate = dates.format(cursor.getLong(cursor.getColumnIndex("date")));
			String previousDate = "";
			// With no previous row, previousDate stays empty, so the first row always gets a header.
			if (cursor.moveToPosition(position - 1)) {
				previousDate = dates.format(cursor.getLong(cursor.getColumnIndex("date")));
			}

			// Restore the position, because callers read the current row's columns after this
			// returns.
			cursor.moveToPosition(position);

			return previousDate.equalsIgnoreCase("") || !currentDate.equalsIgnoreCase(previousDate);

		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Builds a row view and caches its child views in a ViewHolder stored as the view's tag.
		 * The bind method reads them back from the tag.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			View rowView = fragment.getLayoutInflater().inflate(R.layout.calllog_items, null);
			ViewHolder holder = new ViewHolder();

			holder.selectCheckBox = (CheckBox) rowView.findViewById(R.id.item_select);
			holder.itemLayout = (LinearLayout) rowView.findViewById(R.id.log_item);

			holder.showHeader = isDayStart(cursor);
			holder.headerText = (TextView) rowView.findViewById(R.id.header);
			holder.nameText = (TextView) rowView.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) rowView.findViewById(R.id.pcl_type);
			holder.numberText = (TextView) rowView.findViewById(R.id.pcl_number);
			holder.timeText = (TextView) rowView.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) rowView.findViewById(R.id.contact_image);
			holder.headerLayout = (LinearLayout) rowView.findViewById(R.id.header_spec);
			holder.durationText = (TextView) rowView.findViewById(R.id.pcl_duration);

			rowView.setTag(holder);
			return rowView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			if (cursor == null)
				return;

			ViewHolder holder = (ViewHolder) view.getTag();

			// Recomputed on every bind, because a reused view may now show a row from another day.
			holder.showHeader = isDayStart(cursor);

			// Remembers the scroll position so it can be restored with setSelectionFromTop when a
			// larger result arrives.
			firstVisiblePosition = listView.getFirstVisiblePosition();

			// The top child's getTop is zero or negative; for example, a row scrolled 20 pixels
			// past the top gives -20.
			View v = listView.getChildAt(0);
			scrollOffset = v == null ? 0 : v.getTop();

			// Outside selection mode the checkbox is also unchecked, so no stale tick shows when
			// the mode is entered again.
			if (selectionMode) {
				holder.selectCheckBox.setVisibility(View.VISIBLE);
			} else {
				holder.selectCheckBox.setVisibility(View.GONE);
				holder.selectCheckBox.setChecked(false);
			}

			// Binding the last loaded row asks for the next page. This stops once a load leaves
			// itemCount unchanged.
			if (cursor.getPosition() == itemCount - 1 && !reachedEnd) {
				// restartLoader calls onCreateLoader again, so the new loader reads the advanced
				// pageIndex. Example with 70 stored rows: limit 50 gives 50, limit 100 gives 70,
				// then binding row 69 asks for 150 and gets 70 again, so reachedEnd becomes true.
				getLoaderManager().restartLoader(loaderId, null, VoipCallLogFragment.this);
			}
			if (holder.showHeader == true) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				SimpleDateFormat dates = new SimpleDateFormat("dd, MMM yyyy");
				String headerText = dates.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
				// The header date is compared with today's date and with the date 24 hours ago,
				// both formatted the same way, to choose the today or yesterday label.
				if (headerText.equals(dates.format(new Date()))) {
					headerText = VoipCallLogFragment.this.getString(R.string.today);
				} else if (headerText.equals(dates.format(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)))) {
					headerText = VoipCallLogFragment.this.getString(R.string.yesterday);
				}

				holder.headerText.setText(headerText);
			} else {
				holder.headerLayout.setVisibility(View.GONE);
			}
			String number = cursor.getString(cursor.getColumnIndex("number"));
			String duration = cursor.getString(cursor.getColumnIndex("duration"));
			final int minInSec = cursor.getInt(cursor.getColumnIndex("mininsec"));
			final int callType = cursor.getInt(cursor.getColumnIndex("type"));
			final long callTime = cursor.getLong(cursor.getColumnIndex("date"));
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			// holder.id is set before the box state is restored below, so a checked-change
			// listener still attached from an earlier bind of this view reads this row's id.
			holder.id = id;
			// Views are reused, so the checked state must come from selectedIds and not from the
			// view.
			if (selectedIds.contains(id)) {
				holder.selectCheckBox.setChecked(true);
			} else {
				holder.selectCheckBox.setChecked(false);
			}

			// Shows only the time of day, in the default locale's short style; the day itself
			// appears only in the day's header.
			holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(callTime)));

			// Type codes: 1 incoming, 0 outgoing, 2 missed. Any other value sets no icon.
			if (callType == 1) {
				holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
			} else if (callType == 0) {
				holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_outgoing);
			} else if (callType == 2) {
				holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_missed);
			}

			// Name and photo lookups are posted to the handler, so they run after binding
			// finishes. Their results are cached per number in the adapter.
			handler.post(new VoipNameLoader(this, number, holder));
			handler.post(new VoipPhotoLoader(this, number, holder));

			// The duration column must hold a whole number, or Long.parseLong throws.
			holder.durationText.setText(DurationFormatter
					.format(Long.parseLong(duration), minInSec).toString());

			// Listeners are built anew on each bind so they hold this row's number and holder, not
			// those of a row the view showed before.
			holder.itemLayout.setOnClickListener(new CallLogItemClickListener(this, number, holder));
			holder.itemLayout.setOnLongClickListener(new CallLogItemLongClickListener(this));

			// This listener is set after the box state above, so restoring that state does not go
			// through it.
			holder.selectCheckBox
					.setOnCheckedChangeListener(new SelectionCheckedChangeListener(this));

		}

	}

	/**
	 * Child views of one row plus its call id, stored as the row view's tag;
	 * SelectionCheckedChangeListener reads the id from it.
	 */
	static final class ViewHolder {
		TextView nameText;
		TextView numberText;
		TextView timeText;
		TextView headerText;
		ImageView typeIcon;
		LinearLayout headerLayout;
		CheckBox selectCheckBox;
		LinearLayout itemLayout;
		TextView durationText;
		boolean showHeader;
		ImageView contactImage;
		long id;
	}

	public VoipCallLogFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		savedBundle = savedInstanceState;

		// Created here, on the main thread, so posted lookups and the loader start run on the main
		// thread's looper.
		handler = new Handler();

		listView = (ListView) rootView.findViewById(R.id.list_call_logs);
		adapter = new CallLogAdapter();
		listView.setAdapter(adapter);

		// Long presses on rows are left unhandled by CallLogItemLongClickListener, so the context
		// menu registered here opens for them.
		registerForContextMenu(listView);

		// The loader start is posted to the handler, so it runs after this method returns.
		handler.post(new CallLogLoaderStarter(this));

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu_edit_options, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_item:
			// info.id is the CursorAdapter's id for the pressed row, taken from its _id column,
			// and is passed as a list holding one id.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info != null) {
				ContactManager.getInstance(getActivity()).deleteCallLogs(info.id + "");
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CallLogCursorLoader(this, getActivity());
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// swapCursor does not close the old cursor; CallLogCursorLoader closes it after delivery.
		adapter.swapCursor((Cursor) data);
		// A load that changes the row count restores the saved scroll position and moves to the
		// next page. An unchanged count means no more rows, so paging stops.
		if (itemCount != lastItemCount) {
			// Example: a first load of 50 rows against a lastItemCount of 0 makes pageIndex 2 and
			// lastItemCount 50.
			listView.setSelectionFromTop(firstVisiblePosition, scrollOffset);
			lastItemCount = itemCount;
			pageIndex++;
			reachedEnd = false;
		} else {
			reachedEnd = true;
		}

	}

	@Override
	public void onLoaderReset(Loader loader) {
		// The loader is about to close its cursor, so the adapter lets go of it.
		adapter.swapCursor(null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.take_action) {

			// Joins the selected ids with commas, e.g. 4, 9, 12 gives "4,9,12". An empty selection
			// gives "".
			String idList = "";
			for (int i = 0; i < selectedIds.size(); i++) {
				if (idList.length() == 0) {
					idList = "" + selectedIds.get(i);
				} else {
					idList = idList + "," + selectedIds.get(i);
				}
			}
			// A ticked select-all deletes every call log, whatever selectedIds holds.
			if (selectAllCheckBox.isChecked()) {
				ContactManager.getInstance(getActivity()).deleteAllCallLogs();
			} else {
				ContactManager.getInstance(getActivity()).deleteCallLogs(idList);
			}

			// The header is hidden and select-all unticked here; exitSelectionMode then clears
			// selectedIds and hides the row boxes on the next redraw.
			selectAllHeader.setVisibility(View.GONE);
			selectAllCheckBox.setChecked(false);
			adapter.notifyDataSetChanged();
			exitSelectionMode();
		}

	}

	/**
	 * Acts as a toggle: a call while already in selection mode leaves it. The mode is entered only
	 * when the cursor has rows.
	 */
	public void toggleSelectionMode() {
		if (!selectionMode) {
			if (cursor.getCount() != 0) {
				selectionMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllCheckBox.setChecked(false);
				// While selection mode is on, the host activity's delete button shows ic_delete;
				// exitSelectionMode puts back ic_menu_delete.
				getActivity().findViewById(
						R.id.delete_call_log).setBackgroundResource(
						android.R.drawable.ic_delete);
				adapter.notifyDataSetChanged();
			}
		} else {
			exitSelectionMode();
		}
	}

	public void exitSelectionMode() {
		// Does nothing when selection mode is off, so a second call changes nothing.
		if (selectionMode) {
			selectionMode = false;
			// Clearing the list stops ticks from carrying over into the next selection mode.
			selectedIds.clear();
			selectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(
					R.id.delete_call_log).setBackgroundResource(
					android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Selection mode is always left when onResume() runs.
		exitSelectionMode();
	}

	// Hands the given number to the hosting RootActivity.
	void openNumber(String number) {
		((RootActivity) getActivity().getParent()).onNumberSelected(number);
	}

}

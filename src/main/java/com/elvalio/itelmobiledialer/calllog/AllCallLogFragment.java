/*
 * Shows the call log as a paged, date-grouped list with a selection mode for deleting entries in
 * bulk. A loader with id 0 builds the cursor, and onLoadFinished swaps it into CallLogAdapter. The
 * adapter binds each row and restarts the loader when the last loaded row is bound, which fetches
 * the next page. onLoadFinished then compares loadedCount with the previous load, both to restore
 * the scroll position and to detect that no more rows exist. In selection mode each row shows a
 * checkbox backed by selectedIds, and the take-action button deletes the chosen entries, or all
 * entries, through ContactManager.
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
 * onCreateView must run before the adapter binds rows, because it creates selectedIds and bindView
 * reads that list without a null check.
 */
public final class AllCallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
	private LinearLayout selectAllHeader;
	private ListView listView = null;
	private Handler handler = null;
	CallLogAdapter adapter;
	/**
	 * Together with savedListTop, this records the first visible row and its pixel offset at bind
	 * time, so onLoadFinished can put the list back where it was after a new page arrives.
	 */
	private int scrollPosition = 0;
	/**
	 * Starts at 1 and goes up by one for each load that brings in new rows.
	 */
	int pageNumber = 1;
	private final int pageSize = 50;
	/**
	 * Row count compared across loads; when a load leaves it equal to previousLoadedCount,
	 * noMoreData is set and paging stops.
	 */
	int loadedCount = 0;
	private int previousLoadedCount = 0;
	private int savedListTop = 0;
	/**
	 * While true, bindView no longer restarts the loader on reaching the last row.
	 */
	private boolean noMoreData = false;
	ArrayList<Long> selectedIds = null;
	private boolean isLoading = false;
	Cursor cursor = null;
	CheckBox selectAllCheckBox;
	private boolean selectionMode = false;
	private ViewGroup rootView = null;

	/**
	 * Binds call-log cursor rows to calllog_items views and hides or shows a date header above
	 * each row.
	 */
	final class CallLogAdapter extends CursorAdapter
	{
		// for caching contact names
		HashMap<String, String> nameCache = new HashMap<String, String>();

		// for caching contact image
		HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

		public CallLogAdapter()
		{
			// The cursor starts as null with auto-requery off; rows appear only once
			// onLoadFinished calls swapCursor.
			super(AllCallLogFragment.this.getActivity(), null, false);
		}

		AllCallLogFragment getFragment() {
			return AllCallLogFragment.this;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			if (cursor == null)
				return;

			ViewHolder viewHolder = (ViewHolder) view.getTag();

			// Recomputed on every bind because recycled views can move to a row whose header state
			// differs.
			viewHolder.showHeader = isFirstOfDateGroup(cursor);

			// Keep the position of the ListView
			scrollPosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			savedListTop = v == null ? 0 : v.getTop();

			if (selectionMode) {
				viewHolder.selectCheckBox.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.selectCheckBox.setVisibility(View.GONE);
				viewHolder.selectCheckBox.setChecked(false);
			}

			// reaching the last loaded row asks for the next page
			if (cursor.getPosition() == loadedCount - 1 && !noMoreData) {
				// Uses the same loader id 0 as the first load, so onCreateLoader builds a fresh
				// CallLogCursorLoader.
				AllCallLogFragment.this.getLoaderManager().restartLoader(0, null, AllCallLogFragment.this);
			}

			if (viewHolder.showHeader) {
				viewHolder.headerLayout.setVisibility(View.VISIBLE);

				DateFormat dateFormatter = new SimpleDateFormat("dd, MMM yyyy");

				String headerText = dateFormatter.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));

				// The header becomes the localized "today" or "yesterday" label when the formatted
				// date string matches the one for now or for now minus one day; any other date
				// keeps its "dd, MMM yyyy" text.
				if(headerText.equals(dateFormatter.format(new Date())))
				{
					headerText = AllCallLogFragment.this.getString(R.string.today);
				}
				else if (headerText.equals(dateFormatter.format(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS))))
				{
					headerText = AllCallLogFragment.this.getString(R.string.yesterday);
				}
				viewHolder.headerText.setText(headerText);
			} else {
				viewHolder.headerLayout.setVisibility(View.GONE);
			}

			String number = cursor.getString(cursor.getColumnIndex("number"));
			String durationInSec = cursor.getString(cursor.getColumnIndex("duration"));
			int durationInMinSec = cursor.getInt(cursor.getColumnIndex("mininsec"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			long dateLong = cursor.getLong(cursor.getColumnIndex("date"));
			viewHolder.callId = cursor.getLong(cursor.getColumnIndex("_id"));

			// Restores the checkbox from selectedIds, since a recycled view may still show the
			// state of a different call.
			if(selectedIds.contains(viewHolder.callId)){
				viewHolder.selectCheckBox.setChecked(true);
			}else{
				viewHolder.selectCheckBox.setChecked(false);
			}

			viewHolder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(dateLong)));

			// 1 incoming, 0 outgoing, 2 missed, 3 outgoing callthrough
			if(type == 1)
			{
				viewHolder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
			}
			else if (type == 0)
			{
				viewHolder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_outgoing);
			}
			else if(type == 2)
				viewHolder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_missed);
			else if(type == 3)
				viewHolder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);

			// Both loaders are queued on the handler, so the name and image are filled in after
			// bindView returns, not during the bind.
			handler.post(new AllCallsNameLoader(this, number, viewHolder));

			handler.post(new AllCallsImageLoader(this, number, viewHolder));

			// Type 3 rows are formatted from seconds alone, while other types also pass the
			// mininsec column to DurationFormatter.
			if(type == 3)
				viewHolder.durationText.setText(DurationFormatter.format(Long.parseLong(durationInSec)).toString());
			else
				viewHolder.durationText.setText(DurationFormatter.format(Long.parseLong(durationInSec), durationInMinSec).toString());

			viewHolder.itemLayout.setOnClickListener(new CallLogItemClickListener(this, number, viewHolder));

			viewHolder.itemLayout.setOnLongClickListener(new CallLogItemLongClickListener(this));

			viewHolder.selectCheckBox.setOnCheckedChangeListener(new SelectionCheckedChangeListener(this));
		}

		/**
		 * Returns true when this row's date text differs from the row before it, or when no
		 * earlier row exists; for example, two consecutive calls on the same day give the second
		 * row no header.
		 */
		private boolean isFirstOfDateGroup(Cursor cursor)
		{
			int currentPosition = cursor.getPosition();

			DateFormat dateFormatter = new SimpleDateFormat("dd, MMM yyyy");

			String currentDateText = dateFormatter.format(cursor.getLong(
					cursor.getColumnIndex("date")));

			String previousDateText = "";

			// At position 0 this move to -1 fails, so previousDateText stays empty and the row
			// counts as first of its group.
			if(cursor.moveToPosition(currentPosition-1))
			{
				previousDateText = dateFormatter.format(cursor.getLong(
						cursor.getColumnIndex("date")));
			}

			// Moving back is required because bindView goes on to read columns from the current
			// row.
			cursor.moveToPosition(currentPosition);

			if(previousDateText.equalsIgnoreCase("") || !currentDateText.equalsIgnoreCase(previousDateText))
				return true;

			return false;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			ViewHolder viewHolder = new ViewHolder();

			View rowView = AllCallLogFragment.this.getLayoutInflater().inflate(R.layout.calllog_items, null);

			viewHolder.selectCheckBox = (CheckBox) rowView.findViewById(R.id.item_select);
			viewHolder.itemLayout = (LinearLayout) rowView.findViewById(R.id.log_item);
			viewHolder.showHeader = isFirstOfDateGroup(cursor);
			viewHolder.headerText = (TextView) rowView.findViewById(R.id.header);
			viewHolder.nameText = (TextView) rowView.findViewById(R.id.pcl_name);
			viewHolder.typeIcon = (ImageView) rowView.findViewById(R.id.pcl_type);
			viewHolder.numberText = (TextView) rowView.findViewById(R.id.pcl_number);
			viewHolder.timeText = (TextView) rowView.findViewById(R.id.pcl_time);
			viewHolder.contactImage = (ImageView) rowView.findViewById(R.id.contact_image);
			viewHolder.headerLayout = (LinearLayout) rowView.findViewById(R.id.header_spec);
			viewHolder.durationText = (TextView) rowView.findViewById(R.id.pcl_duration);
			rowView.setTag(viewHolder);
			return rowView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the ListView check each item's enabled state on its own.
			return false;
		}
	}

	static final class ViewHolder {
		public CheckBox selectCheckBox;
		public LinearLayout itemLayout;
		public boolean showHeader;
		public TextView headerText, nameText, numberText, timeText, durationText;
		public LinearLayout headerLayout;
		public ImageView contactImage, typeIcon;
		public long callId;
	}


	@Override
	public void onLoadFinished(Loader loader, Object data) {
		adapter.swapCursor((Cursor) data);
		// A changed count means new rows arrived: the saved scroll position is restored and the
		// page counter advanced; an unchanged count marks the end of the data.
		if (loadedCount != previousLoadedCount) {
			listView.setSelectionFromTop(scrollPosition, savedListTop);
			previousLoadedCount = loadedCount;
			pageNumber++;
			noMoreData = false;
		} else {
			noMoreData = true;
		}
	}

	private static Bundle savedState;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		savedState = savedInstanceState;
		rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
		Button takeActionButton = (Button) rootView.findViewById(R.id.take_action);
		takeActionButton.setOnClickListener(this);
		this.selectAllHeader = (LinearLayout) this.rootView.findViewById(R.id.select_all_header);
		this.selectAllCheckBox = (CheckBox) this.rootView.findViewById(R.id.edit_option_select_all);
		selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));
		selectedIds = new ArrayList<Long>();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		savedState = savedInstanceState;
		handler = new Handler();
		listView = (ListView) rootView.findViewById(R.id.list_call_logs);
		adapter = new CallLogAdapter();
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		// Posted rather than run directly, so it executes after this callback returns, with
		// listView and adapter already set.
		handler.post(new CallLogLoaderStarter(this));
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.context_menu_edit_options, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.delete_item:
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// menuInfo.id is the row id the CursorAdapter reports, taken from the cursor's _id
			// column, and it is passed on as a single-id string.
			if (menuInfo != null)
				ContactManager.getInstance(getActivity())
				.deleteCallLogs(menuInfo.id + "");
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

		// The id and args are ignored; every load, including page restarts, builds the same kind
		// of loader bound to this fragment.
		return new CallLogCursorLoader(this, getActivity());
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's cursor so no rows remain bound to a cursor the loader has released.
		adapter.swapCursor(null);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.take_action) {
			String selectedIdsString = "";
			// Joins the ids with commas, for example [4, 9, 12] becomes "4,9,12"; an empty
			// selection gives an empty string.
			for (int i = 0; i < selectedIds.size(); i++) {

				if (selectedIdsString.length() == 0)
					selectedIdsString += String.valueOf(selectedIds.get(i));
				else
					selectedIdsString += "," + String.valueOf(selectedIds.get(i));
			}
			// if whole list is selected, call delete all.
			// else selected items are deleted from db
			if (selectAllCheckBox.isChecked()) {
				ContactManager.getInstance(getActivity())
				.deleteAllCallLogs();
			} else {
				ContactManager.getInstance(getActivity()).deleteCallLogs(selectedIdsString);
			}
			selectAllHeader.setVisibility(View.GONE);
			this.selectAllCheckBox.setChecked(false);
			adapter.notifyDataSetChanged();
			exitSelectionMode();
		}
	}

	/**
	 * Does nothing outside selection mode; otherwise it clears the selection, hides the header,
	 * restores the activity's delete icon and rebinds rows so the checkboxes are hidden.
	 */
	public void exitSelectionMode() {

		if (selectionMode) {
			selectionMode = false;
			selectedIds.clear();
			this.selectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_call_log)
			.setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Enters selection mode only when the cursor has at least one row; a second call leaves it
	 * through exitSelectionMode.
	 */
	public void toggleSelectionMode() {

		if (selectionMode) {
			exitSelectionMode();
		} else if (cursor.getCount() != 0) {
			selectionMode = true;
			selectAllHeader.setVisibility(View.VISIBLE);
			selectAllCheckBox.setChecked(false);
			getActivity().findViewById(R.id.delete_call_log)
			.setBackgroundResource(android.R.drawable.ic_delete);
			adapter.notifyDataSetChanged();
		}

	}
	@Override
	public void onResume()
	{
		super.onResume();
		// A resumed fragment always starts out of selection mode, so selections made before
		// pausing are discarded.
		if(selectionMode)
			exitSelectionMode();
	}

	/**
	 * Requires the hosting activity to have a parent that is a RootActivity, or the cast fails.
	 */
	void passNumberToRootActivity(String number) {
		((RootActivity) getActivity().getParent()).onNumberSelected(number);
	}
}

/*
 * Shows the access-number call log as a list with day headers that grows a page at a time. Rows
 * can be deleted one by one from a context menu, or several at once in selection mode.
 * onActivityCreated posts a runnable that starts the loader, and each result is swapped into
 * CallLogAdapter. When bindView reaches the last loaded row it restarts the loader, and
 * onLoadFinished compares counts to tell whether more rows came back. The selection flag and
 * selectedIds are shared by the adapter, the click listeners and toggleSelectionMode, which the
 * activity's delete button calls. Per-row name and photo lookups are posted to a handler and
 * cached by number.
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

public final class AccessNumberCallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener
{
    private static Bundle savedState;
    CallLogAdapter adapter;
    private ListView listView = null;
	private Handler handler = null;
	private int firstVisiblePosition = 0;
    /**
     * loadCount counts the loads that grew the list; onLoadFinished compares currentCount with
     * lastCount, the count from the load before, and equal values mean no new rows.
     */
    int loadCount = 1, currentCount, lastCount = 0;
    private final int pageSize = 50;
    /**
     * Pixel top of the first visible row, saved in bindView together with firstVisiblePosition so
     * onLoadFinished can put the list back where it was after a cursor swap.
     */
    private int firstVisibleOffset = 0;
    private boolean endReached = false;
    CheckBox selectAllCheckBox;
    /**
     * Ids of the rows checked in selection mode; cleared when the mode is left.
     */
    ArrayList<Long> selectedIds = null;
    private boolean loadPending = false;
    Cursor cursor = null;
    private boolean selectionMode = false;
    private LinearLayout selectAllHeader;
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		savedState = savedInstanceState;
		rootView = (ViewGroup)inflater.inflate(R.layout.calllog_main, null);
		Button takeAction = (Button) rootView.findViewById(R.id.take_action);
		takeAction.setOnClickListener(this);
		selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
		selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
		selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));
		selectedIds = new ArrayList<Long>();
		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		savedState = savedInstanceState;
		handler = new Handler();
		listView = (ListView) rootView.findViewById(R.id.list_call_logs);
		adapter = new CallLogAdapter();
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		// The loader starts from a posted runnable, so it begins only after this callback has
		// returned.
		handler.post(new CallLogLoaderStarter(this));
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.context_menu_edit_options, menu);
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.delete_item:
				AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				if (menuInfo != null)
				{
					// Deletes the long-pressed row by its adapter id, passed as a one-id string in
					// the same form as the comma list onClick builds.
					ContactManager.getInstance(getActivity()).deleteCallLogs("" + menuInfo.id);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

    public final Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new CallLogCursorLoader(this, getActivity());
	}

	/**
	* Callback that is called when a previously created loader is reset,
	* 
	* here the cursor used by the adapter is released
	* 
	* @param loader
	*            the loader that calls this callback
	*/
	public final void onLoaderReset(Loader loader)
	{
		adapter.swapCursor(null);
	}
	
	@Override
	public final void onLoadFinished(Loader loader, Object data)
	{
		adapter.swapCursor((Cursor) data);

		// A changed count means the load added rows, so the saved scroll is restored, the count is
		// remembered and another page is allowed. An unchanged count sets endReached, which stops
		// bindView from restarting the loader at the last row.
		if (currentCount != lastCount)
		{
			listView.setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);
			lastCount = currentCount;
			loadCount++;
			endReached = false;
		}
		else
		{
			endReached = true;
		}
	}

    @Override
	public final void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.take_action:
			String callLogIds = ""; 
			// Joins the ids with commas, e.g. 12, 15 and 40 give "12,15,40"; an empty selection
			// gives an empty string.
			for (int i=0; i<selectedIds.size();i++)
			{
				if(callLogIds.length()==0)
				{
					callLogIds = callLogIds+String.valueOf(selectedIds.get(i));
				}
				else
				{
					callLogIds = callLogIds+","+String.valueOf(selectedIds.get(i));
				}
			}
			// With select-all checked, every call log is deleted and the id list is ignored.
			if (selectAllCheckBox.isChecked())
			{
				ContactManager.getInstance(getActivity()).deleteAllCallLogs();
			}
			else
			{
				ContactManager.getInstance(getActivity()).deleteCallLogs(callLogIds);
			}          
			selectAllHeader.setVisibility(View.GONE);
			selectAllCheckBox.setChecked(false);
			adapter.notifyDataSetChanged();
			exitSelectionMode();
			break;

		default:
			break;
		}
	}

    private ViewGroup rootView = null;
	
	/**
	 * Toggles the selection mode of the view
	 */
	public final void toggleSelectionMode()
	{
		if (selectionMode == false)
		{
			// Selection mode is entered only when the cursor has rows.
			if (cursor.getCount() != 0)
			{
				selectionMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllCheckBox.setChecked(false);
				// The delete button's icon shows the mode: ic_delete while selecting,
				// ic_menu_delete otherwise.
				getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_delete);
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			exitSelectionMode();
		}
	}
	
	public final void exitSelectionMode()
	{
		// Does nothing when not in selection mode, so onResume and onClick can call it in any
		// state.
		if (selectionMode)
		{
			selectionMode = false;
			selectedIds.clear();
			selectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public final void onResume()
	{
		super.onResume();
		exitSelectionMode();
	}

	static void openNumber(AccessNumberCallLogFragment fragment, String number)
	{
		((RootActivity) fragment.getActivity().getParent()).onNumberSelected(number);
	}

    final class CallLogAdapter extends CursorAdapter
	{
		final AccessNumberCallLogFragment fragment = AccessNumberCallLogFragment.this;
		HashMap<String, String> nameCache = new HashMap<String, String>();
		HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

		public CallLogAdapter()
		{
			super(AccessNumberCallLogFragment.this.getActivity(), null, false);
		}
		
		/**
		 * True for the first row, where moving to position -1 fails and the previous string stays
		 * empty, or when this row's day differs from the previous row's day. E.g. calls at 09:00
		 * and 18:00 on the same day share one header. The cursor is then moved back because the
		 * caller goes on reading the current row.
		 */
		private static boolean needsDateHeader(Cursor cursor)
		{
			int position = cursor.getPosition();
			String currentDateStr;
			String previousDateStr = "";

			SimpleDateFormat fmt = new SimpleDateFormat("dd, MMM yyyy");
			currentDateStr = fmt.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
			
			if (cursor.moveToPosition(position-1))
			{
				previousDateStr = fmt.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
			}

			cursor.moveToPosition(position);

			return ((previousDateStr.equalsIgnoreCase("")) || (currentDateStr.equalsIgnoreCase(previousDateStr) == false));
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor)
		{
			if(cursor == null)
			{
				return;
			}
			ViewHolder viewHolder = ((ViewHolder) view.getTag());

			viewHolder.showHeader = needsDateHeader(cursor);
			
			// Saved on every bind so the position is current when onLoadFinished restores it.
			AccessNumberCallLogFragment.this.firstVisiblePosition = listView.getFirstVisiblePosition();
			View v = AccessNumberCallLogFragment.this.listView.getChildAt(0);
			AccessNumberCallLogFragment.this.firstVisibleOffset = (v == null) ? 0 : v.getTop();

			if (selectionMode)
			{
				viewHolder.selectCheckBox.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.selectCheckBox.setVisibility(View.GONE);
				viewHolder.selectCheckBox.setChecked(false);
			}

			// Binding the last loaded row restarts the loader to fetch the next page, unless the
			// previous load found no new rows.
			if(cursor.getPosition() == currentCount -1)
			{
				if(endReached == false)
				{
					AccessNumberCallLogFragment.this.getLoaderManager().restartLoader(0, null, AccessNumberCallLogFragment.this);
				}
			}
			if(viewHolder.showHeader)
			{
				viewHolder.headerLayout.setVisibility(View.VISIBLE);
				SimpleDateFormat fmt = new SimpleDateFormat("dd, MMM yyyy");
				String headerStr = fmt.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
				String todayStr = fmt.format(new Date());
				// Yesterday is taken as 24 hours before now, formatted the same way as the row so
				// the strings can be compared.
				String yesterdayStr = fmt.format(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS));
				if (headerStr.equals(todayStr))
				{
					headerStr = AccessNumberCallLogFragment.this.getString(R.string.today);
				}
				else if (headerStr.equals(yesterdayStr))
				{
					headerStr = AccessNumberCallLogFragment.this.getString(R.string.yesterday);
				}
				viewHolder.headerText.setText(headerStr);
			}
			else
			{
				viewHolder.headerLayout.setVisibility(View.GONE);
			}

			final String number = cursor.getString(cursor.getColumnIndex("number"));
			String duration = cursor.getString(cursor.getColumnIndex("duration"));
			
			cursor.getInt(cursor.getColumnIndex("type"));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			viewHolder.callLogId = cursor.getLong(cursor.getColumnIndex("_id"));
			if (selectedIds.contains(viewHolder.callLogId))
			{
				viewHolder.selectCheckBox.setChecked(true);
			}
			else
			{
				viewHolder.selectCheckBox.setChecked(false);
			}
			
			viewHolder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

			// Every row gets the outgoing call-through icon; the type column is not used for it.
			viewHolder.callTypeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);

			// The name and photo lookups run on the handler after this bind returns, each cached
			// per number in the adapter's maps.
			handler.post(new AccessNumberNameLoader(this, number, viewHolder));
			handler.post(new AccessNumberImageLoader(this, number, viewHolder));

			// The duration column must hold numeric text, or parseLong throws.
			viewHolder.durationText.setText(DurationFormatter.format(Long.parseLong(duration)).toString());
			
			// Listeners are set again on every bind because row views are reused for other rows.
			viewHolder.itemLayout.setOnClickListener(new CallLogItemClickListener(this, number, viewHolder));
			viewHolder.itemLayout.setOnLongClickListener(new CallLogItemLongClickListener(this));
			viewHolder.selectCheckBox.setOnCheckedChangeListener(new SelectionCheckedChangeListener(this));
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			ViewHolder viewHolder = new ViewHolder();
			View view = AccessNumberCallLogFragment.this.getLayoutInflater().inflate(R.layout.calllog_items, null);

			viewHolder.selectCheckBox = (CheckBox) view.findViewById(R.id.item_select);
			viewHolder.itemLayout = (LinearLayout) view.findViewById(R.id.log_item);
			// bindView works this out again for each row it binds.
			viewHolder.showHeader = needsDateHeader(cursor);
			viewHolder.headerText = (TextView) view.findViewById(R.id.header);
			viewHolder.nameText = (TextView) view.findViewById(R.id.pcl_name);
			viewHolder.callTypeIcon = (ImageView) view.findViewById(R.id.pcl_type);
			viewHolder.numberText = (TextView) view.findViewById(R.id.pcl_number);
			viewHolder.timeText = (TextView) view.findViewById(R.id.pcl_time);
			viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
			viewHolder.headerLayout = (LinearLayout) view.findViewById(R.id.header_spec);
			viewHolder.durationText = (TextView) view.findViewById(R.id.pcl_duration);

			view.setTag(viewHolder);
			return view;
		}

		@Override
		public final boolean areAllItemsEnabled()
		{
			return false;
		}
	}

	static final class ViewHolder
	{
		CheckBox selectCheckBox;
		LinearLayout itemLayout;
		TextView headerText;
		LinearLayout headerLayout;
		TextView nameText;
		ImageView callTypeIcon;
		TextView numberText;
		TextView timeText;
		TextView durationText;
		ImageView contactImage;
		long callLogId;
		boolean showHeader;
	}
}

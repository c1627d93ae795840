/*
 * Shows the message history as a paged, searchable list with one row per conversation or group.
 * Each row has a day header, a time, a direction icon, a contact or group name, a photo, preview
 * text and an unread badge. Loader 0 is restarted whenever the search text changes and whenever
 * the last row is bound. onLoadFinished swaps in the new cursor, and if the count moved it
 * restores the scroll position and advances loaderPage, otherwise it marks the end as reached. A
 * selection mode adds checkboxes and a select-all header, and the take_action button deletes the
 * checked conversations or everything, while a local broadcast receiver stays registered for the
 * fragment's whole life.
 */
package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EmojiUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class ImsHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
	/**
	 * Maps a number to its contact name, is filled lazily by bindView and is created in the
	 * HistoryAdapter constructor.
	 */
	private HashMap<String, String> contactNameCache = null;

	/**
	 * Maps a number to its photo and follows the same lifetime and null-entry rule as
	 * contactNameCache.
	 */
	HashMap<String, Bitmap> contactImageCache  = null;

	private ListView historyList = null;

	private ViewGroup rootView = null;

	private Handler handler = null;

	private Bundle savedState = null;
	/**
	 * Together with savedTop, holds the first visible position and its pixel offset, which are
	 * recorded on every bind and restored in onLoadFinished.
	 */
	private int savedFirstVisible = 0;
	/**
	 * Starts at 1 and grows by one each time a delivered cursor has a different row count than the
	 * previous one.
	 */
	int loaderPage = 1;
	final int pageSize = 50;
	/**
	 * Never written in this class; onLoadFinished compares it with lastCursorCount, and bindView
	 * treats cursorCount - 1 as the last row's position.
	 */
	int cursorCount = 0; 
	private int lastCursorCount = 0;
	private int savedTop = 0;

	/**
	 * Set when a delivery brings no new row count, and while it is true, binding the last row does
	 * not restart the loader; a later delivery that changes the count clears it.
	 */
	private boolean endReached = false;
	
	/**
	 * Null when the search box is empty, never the empty string.
	 */
	String searchQuery;
	EditText searchEditText;
	CursorAdapter historyAdapter;
	private AdapterScrollListener scrollListener;
	private LinearLayout selectAllHeader;
	/**
	 * Read by bindView to tick boxes and joined by onClick for deletion, and exitSelectionMode
	 * clears it together with selectedGroupIds.
	 */
	ArrayList<String> selectedNumbers = null;
	ArrayList<String> selectedGroupIds = null;
	CheckBox selectAllBox;
	private boolean loadPending = false;
	/**
	 * The most recent cursor delivered to onLoadFinished, whose count toggleSelectionMode reads.
	 */
	Cursor historyCursor = null;
	boolean selectionMode = false;
	/**
	 * Registered for the messageintent action in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver messageReceiver = new MessageReceiver(this);
	
	/**
	 * Watches the search box and restarts loader 0 only when the query actually changes.
	 */
	private final class SearchTextWatcher implements TextWatcher
	{
		private SearchTextWatcher()
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			String oldSearchQuery = searchQuery;
			// Read from searchEditText and not from s; the watcher is attached only to that box,
			// so both carry the same text.
			String newSearchQuery = searchEditText.getText().toString();

			if (TextUtils.isEmpty(newSearchQuery))
			{
				newSearchQuery = null;
			}

			// Empty text was turned into null above, so clearing the box and an empty box compare
			// equal. The check is null-aware on both sides, and typing the same text again does
			// not trigger a reload.
			boolean searchQueryChanged = (oldSearchQuery != null && newSearchQuery == null) ||
					(oldSearchQuery == null && newSearchQuery != null) ||
					(oldSearchQuery != null && newSearchQuery != null && !oldSearchQuery.equals(newSearchQuery));

			if (searchQueryChanged)
			{
				// loaderPage, lastCursorCount and endReached are left unchanged when the query
				// changes.
				searchQuery = newSearchQuery;
				
				// reload
				ImsHistoryFragment.this.getLoaderManager().restartLoader(0, null, ImsHistoryFragment.this);
			}

		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated with no parent container.
		this.rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
		
		searchEditText = (EditText) rootView.findViewById(R.id.searchText);
		SearchTextWatcher textWatcher = new SearchTextWatcher();
		searchEditText.addTextChangedListener(textWatcher);
		ImageButton button = (ImageButton)rootView.findViewById(R.id.create_group_button);
        button.setOnClickListener(new CreateGroupClickListener(this));
		
		Button actionButton = (Button) rootView.findViewById(R.id.take_action);
		
		// Clicks on the take_action button go to this fragment's onClick.
		actionButton.setOnClickListener(this);
		
		selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
		selectAllBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
		
		// Binding and onClick use these lists without null checks, so they must be created before
		// either runs.
		selectedNumbers = new ArrayList<String>();
		selectedGroupIds= new ArrayList<String>();
		
		return this.rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.savedState = savedInstanceState;
		// Loader 0 is set up before the view exists, and onLoadFinished uses historyAdapter and
		// historyList, which onActivityCreated creates.
		getLoaderManager().initLoader(0, null, this);
		
		// The receiver registered here is unregistered in onDestroy(). The two calls must stay paired.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, 
				new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		handler = new Handler();

		historyList = (ListView) rootView.findViewById(R.id.ims_history);

		// Constructing the adapter also creates both caches, which bindView needs.
		historyAdapter = new HistoryAdapter();
		scrollListener = new AdapterScrollListener(historyAdapter);

		historyList.setOnScrollListener(scrollListener);
		historyList.setAdapter(historyAdapter);

		selectAllBox.setOnClickListener(new SelectAllClickListener(this));
	}

	@Override
	public void onResume(){
		super.onResume();
		// Any selection left over is dropped each time the fragment comes back to the foreground.
		exitSelectionMode();
		hideKeyboard();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Uses searchEditText's window token, so it needs the view built in onCreateView.
		hideKeyboard();
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Every creation, including each restart, builds a new HistoryCursorLoader bound to this
		// fragment.
		return new HistoryCursorLoader(this, getActivity());
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		Cursor c = (Cursor) data;
		historyCursor = c;
		// historyCursor and the adapter always hold the same latest cursor.
		historyAdapter.swapCursor(c);
		
		// a changed count means a new page arrived; otherwise there is nothing more to load
		if (cursorCount != lastCursorCount)
		{
			// Puts the list back at the position and offset recorded during the last bind, so
			// appending a page does not jump the list.
			historyList.setSelectionFromTop(savedFirstVisible, savedTop);
			lastCursorCount = cursorCount;
			// Example: with lastCursorCount at 0, a delivery that leaves cursorCount at 50
			// restores the scroll position, sets lastCursorCount to 50 and moves loaderPage from 1
			// to 2, and a following delivery still at 50 sets endReached instead.
			loaderPage++;
			endReached = false;
		}
		else
		{
			endReached = true;
		}
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		// Clears the list before the loader's cursor goes away.
		historyAdapter.swapCursor(null);
	}

	final class HistoryAdapter extends CursorAdapter {
		final ImsHistoryFragment fragment = ImsHistoryFragment.this;

		@Override
		public boolean areAllItemsEnabled() {
			// Tells the list that rows may be disabled, and row clicks come through
			// contentLayout's listener, which bindView sets.
			return false;
		}
		
		@SuppressLint("SimpleDateFormat")
		@Override
		public final void bindView(View view,
				Context context, Cursor cursor) {
			
			HistoryViewHolder holder = (HistoryViewHolder) view.getTag();
			// A recycled row's listener still names the row it showed before.
			holder.selectBox.setOnCheckedChangeListener(null);
			// The scroll position is recorded on every bind so the list can be restored to it when
			// a new page is delivered.
			savedFirstVisible = historyList.getFirstVisiblePosition();
			View v = historyList.getChildAt(0);
			// An empty list has no child 0, so the offset falls back to 0.
			savedTop = (v == null) ? 0 : v.getTop();
			
			if (selectionMode)
			{
				holder.selectBox.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.selectBox.setVisibility(View.GONE);
				holder.selectBox.setChecked(false);
			}
			
			// binding the last row triggers loading of the next page
			if (cursor.getPosition() == cursorCount - 1 && !endReached)
			{
				// Example: with cursorCount at 50, binding position 49 restarts the loader unless
				// endReached is set.
				ImsHistoryFragment.this.getLoaderManager().restartLoader(0, null, ImsHistoryFragment.this);
			}

			String number = cursor.getString(cursor.getColumnIndex("number"));
			String message = cursor.getString(cursor.getColumnIndex("messagecontent"));
			int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
			int deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
			
			int position = cursor.getPosition();
			
			// Days are compared as strings in this pattern, so two timestamps on the same calendar
			// day format equally.
			DateFormat df = new SimpleDateFormat("dd, MMM yyyy");
			
			String day = df.format(cursor.getLong(cursor.getColumnIndex("date")));
			
			String previousDay = "";
			// For the first row this move goes to -1 and returns false, so previousDay stays empty and
			// the header is always shown.
			if (cursor.moveToPosition(position-1))
			{
				previousDay = df.format(cursor.getLong(cursor.getColumnIndex("date")));
			}
				
			// The cursor was moved to read the previous row's date and must be restored, because
			// the cursor is shared with the adapter and the caller.
			cursor.moveToPosition(position);
			
			// show a date header when the day differs from the previous row
			boolean showHeader = previousDay.equalsIgnoreCase("") ? true : !day.equalsIgnoreCase(previousDay);
			
			if (showHeader)
			{
				holder.headerLayout.setVisibility(View.VISIBLE);
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
				String strDate = sdf.format(date);

				// The formatted day is compared with today and with the time 86,400,000 ms (24 *
				// 3600 * 1000) earlier, and on a match it is replaced by the localized today or
				// yesterday label.
				if (strDate.equals(sdf.format(new Date()))) {
					strDate = ImsHistoryFragment.this.getString(R.string.today);
				} else if (strDate.equals(sdf.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000)))) {
					strDate = ImsHistoryFragment.this.getString(R.string.yesterday);
				}

				holder.dateText.setText(strDate);
			}
			else
			{
				holder.headerLayout.setVisibility(View.GONE);
			}
			
			// Records which conversation the row currently shows.
			holder.number = number;
			holder.groupId = groupId;

			
			// TEXT FOR SELECTION MODE

			if (groupId != null ? selectedGroupIds.contains(groupId) : selectedNumbers.contains(number))
			{
				holder.selectBox.setChecked(true);
			}
			
			else
			{
				holder.selectBox.setChecked(false);
			}
			
			
			// The time uses the locale's short time format, separate from the day header.
			holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

			// Types 1 and 2 share the incoming icon and type 0 uses the outgoing icon.
			if (messageType == 1)
			{
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
			}
			else if (messageType == 0)
			{
				holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
			}
			else if (messageType == 2)
			{
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
			}

			String contactName;

			// containsKey is used instead of a null check on get, so a number with no contact name
			// is cached as null and not looked up again on every bind.
			if (contactNameCache.containsKey(number))
			{
				contactName = contactNameCache.get(number);
			}
			else {
			  contactName= ContactUtils.getContactName(ImsHistoryFragment.this.getActivity(), number);
			  contactNameCache.put(number, contactName);
			}

			// A group row shows the group name and its member count, so three members give "3
			// Participants"; the contact name looked up above is not shown for it.
			if (groupId != null) {
				holder.nameText.setText(ContactManager.getInstance(ImsHistoryFragment.this.getActivity()).getGroupName(groupId));
				holder.numberText.setText(ContactManager.getInstance(ImsHistoryFragment.this.getActivity()).getGroupMembers(groupId).length + " Participants");
			}
			else {
				// With no contact name, the number moves to the name line and the second line
				// reads unknown.
				if (contactName != null && !contactName.equals("")) {
					holder.nameText.setText(contactName);
					holder.numberText.setText(number);
				} else {
					holder.nameText.setText(number);
					holder.numberText.setText(ImsHistoryFragment.this.getString(R.string.unknown));
				}
			}


			Bitmap photo;
		
			// Same caching rule as the names: a missing image is stored as null, so the lookup
			// runs once per number.
			if (contactImageCache.containsKey(number))
			{
				photo = contactImageCache.get(number);
			}
			else
			{
				// Photos are requested at 96 by 96.
				photo = ContactImageLoader.loadContactPhoto(context, number, 96, 96);
				contactImageCache.put(number, photo);
			}
		

			// Group rows always show the group icon, whatever photo is cached for the number.
			if (groupId != null)
			{
				holder.contactImage.setImageResource(R.drawable.ic_action_group);
			}

			else if (photo == null)
			{
				holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			}
			else
			{
				holder.contactImage.setImageBitmap(photo);
			}


			TextView messageText = holder.messageText;

			// file transfer messages show their transfer state instead of the content
			if (message.startsWith("[file]:"))
			{
				if (messageType == 0)
				{
					// Outgoing transfers are 200 for success and 404 for failure. Any other status
					// counts as still sending.
					if (deliveryStatus == 200)
					{
						messageText.setText(R.string.ft_sending_successful);
					}
					else if (deliveryStatus == 404)
					{
						messageText.setText(R.string.ft_sending_failed);
					}
					else
					{
						messageText.setText(R.string.ft_sending_ongoing);
					}
				}
				else if (messageType == 1)
				{
					// Incoming transfers also use 1000, which means still receiving.
					if (deliveryStatus == 200)
					{
						messageText.setText(R.string.ft_receiving_sucessful);
					}
					else if (deliveryStatus == 1000)
					{
						messageText.setText(R.string.ft_receiving_ongoing);
					}
					else if (deliveryStatus == 404)
					{
						messageText.setText(R.string.ft_receiving_failed);
					}
				}
			}
			else
			{
				// Ordinary messages are converted for emoji display.
				messageText.setText(EmojiUtils.toDisplayText(ImsHistoryFragment.this.getActivity(), message));
			}
			
			int unreadCount = 0;
			
			// Single conversations use the notification count for the number and groups use the
			// group's unread count, and a count of 0 hides the badge.
			if (groupId == null)
			{
				unreadCount = ContactManager.getInstance(ImsHistoryFragment.this.getActivity()).getNotificationCount(number);
			}
			else
			{
				unreadCount = ContactManager.getInstance(ImsHistoryFragment.this.getActivity()).getUnreadCountForGroup(groupId);
			}

			if (unreadCount > 0)
			{
				holder.badgeText.setVisibility(View.VISIBLE);
				holder.badgeText.setText(String.valueOf(unreadCount));
			}
			else
			{
				holder.badgeText.setVisibility(View.GONE);
			}
			
			// Listeners are rebuilt on each bind with this row's id, group and number, because the
			// view may be recycled from another row.
			holder.contentLayout.setOnClickListener(new HistoryItemClickListener(this, id, groupId, number));
			holder.selectBox.setOnCheckedChangeListener(new HistoryItemCheckListener(ImsHistoryFragment.this, number, groupId));
		}

		public HistoryAdapter() {
			// Starts with no cursor and with autoRequery off, so cursors arrive only through
			// swapCursor.
			super(ImsHistoryFragment.this.getActivity(), null, false);
			
			// Both caches are created only here, so the adapter must exist before any bind uses
			// them.
			contactNameCache = new HashMap<String, String>();
			contactImageCache = new HashMap<String, Bitmap>();
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = ImsHistoryFragment.this.getLayoutInflater();
			// Inflated with no parent container.
			final View view = inflater.inflate(R.layout.ims_history_items, null);

			final HistoryViewHolder holder = new HistoryViewHolder();

			holder.dateText = (TextView) view.findViewById(R.id.pcl_header);
			holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
			holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
			holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
			holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
			holder.messageText = (TextView) view.findViewById(R.id.pcl_duration);
			holder.badgeText = (TextView) view.findViewById(R.id.notification);
			holder.contentLayout = (LinearLayout) view.findViewById(R.id.pcl_content);
			holder.headerLayout = (LinearLayout) view.findViewById(R.id.header);
			
			view.setTag(holder);

			return view;
		}

	}
	
	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}
	
	/**
	 * Holds a row's views plus the number and group id last bound to it.
	 */
	static final class HistoryViewHolder {
		TextView numberText;
		TextView nameText;
		TextView timeText;
		ImageView typeIcon;
		ImageView contactImage;
		TextView dateText;
		TextView messageText;
		TextView badgeText;
		LinearLayout contentLayout;
		LinearLayout headerLayout;
		String number;
		CheckBox selectBox;
		String groupId;
	}
	
	/**
	 * 1001 is the request code used by openGroupCreation. The returned member list is converted to
	 * a String[] before it is passed on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1001)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				ArrayList<String> newGroupMembers = data.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");
				Log.d("MobileDialer", "Selected numbers " + newGroupMembers);

				Intent intent = new Intent(getActivity(), SendMessageActivity.class);
				// The list is handed to SendMessageActivity together with the group name and the
				// create_group flag set to true.
				intent.putExtra("selectednumbers", newGroupMembers.toArray(new String[newGroupMembers.size()]));
				intent.putExtra("groupname", groupName);
				intent.putExtra("create_group", true);
				startActivity(intent);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancelled selection only shows a toast.
				Toast.makeText(getActivity(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		
		// Only the take_action button is handled, and other views are ignored.
		if (view.getId() == R.id.take_action)
		{
			// Joins the selections into comma-separated strings, so ["a","b"] becomes "a,b". An
			// empty list gives "".
			String numbers = "";
			String groupIds = "";
			for (int i=0; i < selectedNumbers.size(); ++i)
			{
				if (numbers.length() == 0)
				{
					numbers += selectedNumbers.get(i);
				}
				else
				{
					numbers += "," + selectedNumbers.get(i);
				}
			}
			
			for (int i=0; i < selectedGroupIds.size(); ++i)
			{
				if (groupIds.length() == 0)
				{
					groupIds += selectedGroupIds.get(i);
				}
				else
				{
					groupIds += "," + selectedGroupIds.get(i);
				}
			}
			
			// When select-all is checked, every message and group message is deleted and the
			// joined lists are ignored.
			if (selectAllBox.isChecked())
			{
				ContactManager.getInstance(getActivity()).deleteAllMessages();
				ContactManager.getInstance(getActivity()).deleteAllGroupMessages();
			}
			else
			{
				ContactManager.getInstance(getActivity()).deleteMessagesByNumbers(numbers);
				ContactManager.getInstance(getActivity()).deleteMessagesByGroupIds(groupIds);
			}
			
			((IMSFragmentActivity)getActivity()).onMessagesDeleted();
			exitSelectionMode();
		}
	}
	
	public void toggleSelectionMode()
	{
		// Turns selection mode on when it is off and there are rows, and turns it off otherwise.
		if (!selectionMode)
		{
			// Needs historyCursor to be set. Selection mode is only entered when there is at least
			// one row.
			if (historyCursor.getCount() != 0)
			{
				selectionMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllBox.setChecked(false);
				
				// Switches the host activity's delete_ims_log button to a different delete icon
				// while selecting, and exitSelectionMode restores it.
				View deleteButton = getActivity().findViewById(R.id.delete_ims_log);
		        deleteButton.setBackgroundResource(android.R.drawable.ic_delete);
		        // Rebinding makes every row show or hide its checkbox for the new mode.
		        historyAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			exitSelectionMode();
		}
	}
	
	public void exitSelectionMode()
	{
		// Does nothing when not in selection mode, so it can be called whenever the fragment needs
		// selection mode closed.
		if (selectionMode)
		{
			selectionMode = false;
			// Clearing both lists drops every check, so the following rebind unticks all boxes.
			selectedNumbers.clear();
			selectedGroupIds.clear();
			selectAllHeader.setVisibility(View.GONE);
			View deleteButton = getActivity().findViewById(R.id.delete_ims_log);
	        // Puts back the icon that toggleSelectionMode replaced.
	        deleteButton.setBackgroundResource(android.R.drawable.ic_menu_delete);
	        historyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opens people selection with a group-name field requested, and the result comes back to
	 * onActivityResult under request code 1001.
	 */
	static void openGroupCreation(ImsHistoryFragment fragment)
	{
		Intent intent = new Intent(fragment.getActivity(), IMSPeopleSelectionActivity.class);
		intent.putExtra("showgroupname", true);
		fragment.startActivityForResult(intent, 1001);
	}
}

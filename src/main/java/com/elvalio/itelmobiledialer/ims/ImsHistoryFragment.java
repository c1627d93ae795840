package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public final class ImsHistoryFragment extends Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, OnClickListener {
	private ViewGroup rootView = null;
	private ListView historyList;
	android.support.v4.widget.CursorAdapter adapter;
	private Handler handler = null;
	private Bundle savedArguments = null;
	private int firstVisiblePosition = 0;
	private int page = 1;
	private final int pageSize = 50;
	int cursorCount = 0;
	private int loadedCount = 0;
	private int scrollOffset = 0;
	private boolean loadFinished = false;
	private AdapterScrollListener scrollListener;
	private LinearLayout selectAllHeader;
	CheckBox selectAllCheckBox;
	ArrayList<String> selectedIds = null; //groupId
	private boolean unusedFlag = false;
	String groupId;

	EditText searchEditText;
	Cursor cursor = null;

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		// new rows arrived: keep the scroll position and move on to the next page
		if (cursorCount != loadedCount) {
			historyList.setSelectionFromTop(firstVisiblePosition, scrollOffset);
			loadedCount = cursorCount;
			page++;
			loadFinished = false;
		} else {
			loadFinished = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
		searchEditText = (EditText) rootView.findViewById(R.id.searchText);
		searchEditText.addTextChangedListener(new SearchTextWatcher());
		((ImageButton) rootView.findViewById(R.id.create_group_button)).setOnClickListener(new CreateGroupClickListener(this));
		((Button) rootView.findViewById(R.id.take_action)).setOnClickListener(this);
		selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
		selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
		selectedIds = new ArrayList<>();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedArguments = savedInstanceState;
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handler = new Handler();

		historyList = (ListView) rootView.findViewById(R.id.ims_history);

		adapter = new HistoryAdapter();
		scrollListener = new AdapterScrollListener(adapter);
		historyList.setOnScrollListener(scrollListener);
		historyList.setAdapter(adapter);
		selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		exitSelectionMode();
		hideKeyboard();
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new ImsHistoryLoader(this, getActivity());
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String filter = searchEditText.getText().toString();
			if (TextUtils.isEmpty(filter)) {
				filter = null;
			}
			// reload only when the filter really changed
			if ((groupId != null) || (filter != null)) {
				if ((groupId == null) || (!groupId.equals(filter))) {
					groupId = filter;
					getLoaderManager().restartLoader(0, null, ImsHistoryFragment.this);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> selectedNumbers = data
						.getStringArrayListExtra("selectednumbers");
				String groupname = data.getStringExtra("groupname");
				Log.d("MobileDialer", "Selected numbers " + selectedNumbers);
				Intent intent = new Intent(getActivity(), SendMessageActivity.class);
				intent.putExtra("selectednumbers", selectedNumbers.toArray(new String[selectedNumbers.size()]));
				intent.putExtra("groupname", groupname);
				intent.putExtra("create_group", true);
				startActivity(intent);

			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.take_action:
			String ids = "";
				for (int i=0;i<selectedIds.size();i++){
					if(ids.length() == 0){
						ids = ids + selectedIds.get(i);
					} else{
						ids = ids +  "," + selectedIds.get(i);
					}
				}
				if (selectAllCheckBox.isChecked()){
					ContactManager.getInstance(getActivity()).deleteAllMessages();
				} else {
					ContactManager.getInstance(getActivity()).deleteMessages(ids);
				}
			((IMSFragmentActivity) getActivity()).onHistoryDeleted();
			exitSelectionMode();
			break;
		}
		
	}
	

	final class HistoryAdapter extends android.support.v4.widget.CursorAdapter {

		private HashMap<String, String> nameCache = new HashMap<>();
		private HashMap<String, Bitmap> photoCache = new HashMap<>();

		public HistoryAdapter() {
			super(ImsHistoryFragment.this.getActivity(), null, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			HistoryViewHolder holder = (HistoryViewHolder) view.getTag();
			firstVisiblePosition = historyList.getFirstVisiblePosition();
			View v = historyList.getChildAt(0);
			scrollOffset = (v == null) ? 0 : v.getTop();
			
			if(selectionMode){
				holder.selectCheckBox.setVisibility(View.VISIBLE);
			}else{
				holder.selectCheckBox.setVisibility(View.GONE);
				holder.selectCheckBox.setChecked(false);
			}
			
			// last row reached: load the next page
			if ((cursor.getPosition() == (cursorCount - 1)) && !loadFinished) {
				ImsHistoryFragment.this.getLoaderManager().restartLoader(0, null, ImsHistoryFragment.this);
			}

			String number = cursor.getString(cursor.getColumnIndex("number"));
			String message = cursor.getString(cursor.getColumnIndex("messagecontent"));
			int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
			long timeMillis = cursor.getLong(cursor.getColumnIndex("date"));
			long _id = cursor.getLong(cursor.getColumnIndex("_id"));
			String groupId = cursor.getString(cursor.getColumnIndex("groupid"));

			int position = cursor.getPosition();
			SimpleDateFormat smp_date2 = new SimpleDateFormat("dd, MMM yyyy");
			Cursor cur1 = cursor;
			String currDate = smp_date2.format(cursor.getLong(cursor.getColumnIndex("date")));
			String prevDate = "";
			if (cur1.moveToPosition(position - 1)) {
				prevDate = smp_date2
						.format(cursor.getLong(cursor.getColumnIndex("date")));
			}
			cur1.moveToPosition(position);
			// show a date header when the day differs from the previous row
			boolean isDiff = ((prevDate.equalsIgnoreCase("")) || (!currDate.equalsIgnoreCase(prevDate)));

			if (isDiff) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				SimpleDateFormat smp_date = new SimpleDateFormat("dd, MMM yyyy");
				String chatDate = smp_date.format(new Date(timeMillis));
				if (chatDate.equals(smp_date.format(new Date()))) {
					chatDate = ImsHistoryFragment.this.getString(R.string.today);
				} else {
					Date yesterday = new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24));
					if (chatDate.equals(smp_date.format(yesterday))) {
						chatDate = ImsHistoryFragment.this.getString(R.string.yesterday);
					}
				}
				holder.headerText.setText(chatDate);
			} else {
				holder.headerLayout.setVisibility(View.GONE);
			}
			
			holder.groupId = groupId;
			if(selectedIds.contains(groupId)){
				holder.selectCheckBox.setChecked(true);
			}else{
				holder.selectCheckBox.setChecked(false);
			}
			
			holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
					new Date(timeMillis)));

			if (messageType == 1) {
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
			} else if (messageType == 0) {
				holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
			} else if (messageType == 2) {
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
			}

			String name;
			if (nameCache.containsKey(number)) {
				name = nameCache.get(number);
			} else {
				name = ContactUtils.getContactName(ImsHistoryFragment.this.getActivity(), number);
				nameCache.put(number, name);
			}
			if(groupId != null){
			    holder.nameText.setText(ContactManager.getInstance(ImsHistoryFragment.this.getActivity()).getGroupName(groupId));
			    holder.numberText.setText(ContactManager.getInstance(ImsHistoryFragment.this.getActivity()).getGroupMembers(groupId).length + " Participants");
            }else{
			    if (name != null && !name.equals("")) {
                    holder.nameText.setText(name);
                    holder.numberText.setText(number);
                } else {
                    holder.nameText.setText(number);
                    holder.numberText.setText(ImsHistoryFragment.this.getString(R.string.unknown));
                }
            }

			Bitmap pic;
			if (photoCache.containsKey(number)) {
				pic = photoCache.get(number);
			} else {
				pic = ContactUtils.getContactPhoto(ImsHistoryFragment.this.getActivity(), number);
				photoCache.put(number, pic);
			}
			if(groupId != null){
				holder.contactImage.setImageResource(R.drawable.ic_action_group);
			} else {
				if (pic == null) {
					holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
				} else {
					holder.contactImage.setImageBitmap(pic);
				}
			}
			holder.durationText.setText(EmojiUtils.formatEmoticons(context, message));
			int unreadMessage;
			if(groupId == null){
				unreadMessage = ContactManager.getInstance(ImsHistoryFragment.this.getActivity()).getUnreadMessageCount(number);
				}else{
				unreadMessage = ContactManager.getInstance(ImsHistoryFragment.this.getActivity()).getUnreadGroupMessageCount(groupId);
				}
			if (unreadMessage > 0) {
				holder.badgeText.setVisibility(View.VISIBLE);
				holder.badgeText.setText(String.valueOf(unreadMessage));
			} else {
				holder.badgeText.setVisibility(View.GONE);
			}

			holder.contentLayout.setOnClickListener(new HistoryItemClickListener(this, _id, groupId, number));
			
			holder.selectCheckBox.setOnCheckedChangeListener( new HistoryItemCheckedChangeListener(this));
	
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = ImsHistoryFragment.this.getLayoutInflater().inflate(R.layout.ims_history_items, null);
			HistoryViewHolder holder = new HistoryViewHolder();
			holder.headerText = (TextView) view.findViewById(R.id.pcl_header);
			holder.selectCheckBox = (CheckBox) view.findViewById(R.id.item_select);
			holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
			holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
			holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
			holder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
			holder.badgeText = (TextView) view.findViewById(R.id.notification);
			holder.contentLayout = (LinearLayout) view.findViewById(R.id.pcl_content);
			holder.headerLayout = (LinearLayout) view.findViewById(R.id.header);
			view.setTag(holder);
			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

	}

	static final class HistoryViewHolder {
		TextView headerText;
		ImageView typeIcon;
		TextView nameText;
		TextView numberText;
		TextView durationText;
		TextView badgeText;
		LinearLayout contentLayout;
		LinearLayout headerLayout;
		TextView timeText;
		ImageView contactImage;
		CheckBox selectCheckBox;
		String groupId;
	}

	private boolean selectionMode = false;
	
	public void enterSelectionMode() {
		if (!selectionMode) {
			if(cursor.getCount() !=0){
				selectionMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllCheckBox.setChecked(false);
				getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
				
				adapter.notifyDataSetChanged();
			}
		} else
			exitSelectionMode();
	}

	public void exitSelectionMode() {
		if (selectionMode) {
			selectionMode = false;
			selectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			
			adapter.notifyDataSetChanged();
		}
		
		
	}
	
}

/*
 * Shows the device contacts that have a phone number as an alphabetical list with letter headers,
 * a side index that jumps to a letter, and a search box that filters the list. Loader 0 delivers
 * the contacts cursor to ContactCursorAdapter. Loader 1, a PhoneNumberOptionsLoader, fills
 * presenceMap, which bindView reads to pick each row's presence icon. Touches on the side index
 * store coordinates in the static touch fields and call scrollToTouchedIndex, which maps them to a
 * section built from the cursor. The static needsSideIndexRedraw flag is raised on each load and
 * resume, and SideIndexPreDrawListener clears it before the next draw. Views are looked up in
 * onActivityCreated, so the load, touch and lifecycle handlers rely on it having run.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.model.ContactPresence;
import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class PhoneBookFragment extends ListFragment implements LoaderManager.LoaderCallbacks
{
	/**
	 * Static, so it is shared by every instance; set here and cleared by SideIndexPreDrawListener
	 * once it has rebuilt the index.
	 */
	public static boolean needsSideIndexRedraw = true;
	/**
	 * Static application context, set in onCreateView and used by the adapter constructor, photo
	 * loading and the side index queries.
	 */
	static Context appContext;
	/**
	 * Last side index touch position in the side index's own coordinates, written by
	 * SideIndexTouchListener and shifted by SideIndexGestureListener.
	 */
	static float touchX;
	static float touchY;
	/**
	 * Only ScrollTrackListener writes these.
	 */
	static float scrollX;
	static float scrollY;
	/**
	 * Static, so the early return in setListShown compares against the last state set by any
	 * instance.
	 */
	private static boolean emptyStateShown;
	private View rootView = null;
	ListView contactList = null;
	TextView scrollText = null;
	CustomLinearLayout sideIndex = null;
	ContactSelectedListener selectionListener;
	ContactClickedListener clickListener;
	String searchQuery;
	ContactCursorAdapter adapter;
	GestureDetector sideIndexDetector;
	private RelativeLayout mainWindow = null;
	private ViewTreeObserver treeObserver = null;
	EditText searchText = null;
	private ImageButton addContactButton = null;
	View emptyView = null;
	private Handler handler = null;
	/**
	 * Each entry is read as {label, list position}: element 0 is the letter shown in scrollText,
	 * element 1 the row to jump to.
	 */
	private ArrayList<Object[]> sections = null;
	private boolean firstLoad = true;
	private Bundle savedState;
	/**
	 * Keyed by contact id; rows are added under a lock on the map itself.
	 */
	private HashMap<Long, ContactPresence> presenceMap = null;
	private AdapterScrollListener scrollListener;
	private String[] projection;
	
	/**
	 * Builds the loader for either the contacts list (id 0) or the presence data (any other id).
	 */
	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		if(id == 0)
		{
			projection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_ID};
			
			// The box's current text is re-read, so a restart always filters by what is typed now.
			if(searchText != null)
			{
				searchQuery = searchText.getText().toString();
			}

			Uri uri;

			// An empty query lists all contacts; otherwise the filter URI carries the encoded
			// text, so "Ann Lee" becomes "Ann%20Lee".
			if (searchQuery == null || searchQuery.equals("")) 
			{
				uri = ContactsContract.Contacts.CONTENT_URI;
				
			}
			else
			{
				uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,Uri.encode(searchQuery));
			}

			// Only contacts with a non-null, non-empty name and a phone number are kept, sorted by
			// locale; isSectionStart compares neighbouring rows, so headers depend on this order.
			return (new CursorLoader(getActivity(), uri, projection, "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("+ ContactsContract.Contacts.HAS_PHONE_NUMBER+ "=1) AND ("+ ContactsContract.Contacts.DISPLAY_NAME+ " != '' ))", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"));
           
		}
		return (new PhoneNumberOptionsLoader(this, getActivity()));
		
	}

	/**
	 * Routes loader 0 results to the list adapter and side index, and loader 1 results into
	 * presenceMap.
	 */
	@Override
	public final void onLoadFinished(Loader loader, Object data) 
	{
		Cursor cursor = (Cursor) data;
		
		if(loader.getId() == 0)
		{
			adapter.swapCursor(cursor);
			
			// The details fragment exists only in the two-pane layout, where a saved checked row
			// is restored if nothing is checked yet.
			if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
			{
				if(cursor.isBeforeFirst())
				{
					if(firstLoad)
					{
						firstLoad = false;
					}
					if(contactList.getCheckedItemPosition() == ListView.INVALID_POSITION && savedState != null)
					{
						contactList.setItemChecked(savedState.getInt("selectedItem"), true);
					}
				}
			}
			
			// Asks the pre-draw listener to rebuild the side index before the next frame.
			needsSideIndexRedraw = true;
			
			if(cursor != null)
			{
				// The sections are rebuilt from the new cursor, so a filtered list also gets a
				// matching side index.
				sections = CustomLinearLayout.buildIndex(cursor, ContactsContract.Contacts.DISPLAY_NAME);
				sideIndex.setIndex(sections);
				scrollText.setVisibility(View.GONE);
			}
		}
		else if(cursor != null)
		{
			// One ContactPresence per row; a later row with the same contact id replaces the
			// earlier entry.
			if(cursor.moveToFirst())
			{
				
				do
				{
					ContactPresence presence = new ContactPresence();
					presence.id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					presence.number = cursor.getString(cursor.getColumnIndex("number"));
					presence.state = cursor.getInt(cursor.getColumnIndex("presencestate"));
					presence.note = cursor.getString(cursor.getColumnIndex("presencenote"));
					
					synchronized(presenceMap)
					{
						presenceMap.put((long) presence.id, presence);
					}
		        } while(cursor.moveToNext());
		    }
			// Rows are rebound so the presence icons reflect the new map.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Drops the list cursor or the presence data, matching the loader being reset.
	 */
	@Override
	public final void onLoaderReset(Loader loader) 
	{
		if(loader.getId() == 0)
		{
			adapter.swapCursor(null);
		}
		else
		{
			presenceMap.clear();
		}
	}

	/**
	 * Maps touchY to a section by dividing the side index height evenly: with height 260 and 26
	 * sections each is 10 px, so touchY 35 gives section 3 and touchY 300 gives 30, clamped to 25.
	 */
	public final void scrollToTouchedIndex()
	{
		
		// With no sections there is nothing to map, and the division below would be by zero.
		if(sections == null || sections.size() <= 0)
		{
			return;
		}
		
		double height = sideIndex.getHeight();
		double sectionCount = sections.size();
		
		double individualSectionHeight = height/sectionCount;
		
		int itemPosition = (int)(touchY/individualSectionHeight);
		
		if(itemPosition >= sections.size())
		{
			itemPosition = sections.size() - 1;
			Log.d("itemPosition converted", String.valueOf(itemPosition));
		}
		
		if(itemPosition < 0)
		{
			itemPosition = 0;
			Log.d("itemPosition converted", String.valueOf(itemPosition));
		}
		
		Log.d("Index Item Position", String.valueOf(itemPosition));
		
		Object[] item = sections.get(itemPosition);
		String indexName = (String) item[0];
	
		scrollText.setVisibility(View.VISIBLE);
		
		// The label text is set through the handler, so it runs after the current touch event.
		handler.post(new ScrollTextUpdater(this, indexName));
		
		// Parsed through toString, so element 1 may hold a number or its text.
		int listItemPosition = Integer.parseInt(item[1].toString());
		
		if(listItemPosition < 0)
		{
			listItemPosition = 0;
		}
		
		getListView().setSelection(listItemPosition);
		
	}
	
	/**
	 * Drags on the side index: the scroll distances are subtracted from the stored touch point,
	 * and the list jumps only while both coordinates are non-negative.
	 */
	final class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
		public final boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) 
		{
			PhoneBookFragment.touchX -= distanceX;
			PhoneBookFragment.touchY -= distanceY;
			
			if(PhoneBookFragment.touchY >= 0 && PhoneBookFragment.touchX >= 0)
			{
				scrollToTouchedIndex();
			}
			
			if(event1.getAction() == MotionEvent.ACTION_UP || event2.getAction() == MotionEvent.ACTION_UP)
			{
				scrollText.setVisibility(View.INVISIBLE);
			}
			
			return super.onScroll(event1, event2, distanceX, distanceY);
		}
		
		/**
		 * Returning true from onDown lets the detector keep sending the rest of the gesture.
		 */
		@Override
		public final boolean onDown(MotionEvent event) 
		{
			return true;
		}
	}
	
	/**
	 * Only accumulates drag distances into scrollX and scrollY.
	 */
	final class ScrollTrackListener extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
		public final boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) 
		{
			PhoneBookFragment.scrollX -= distanceX;
			PhoneBookFragment.scrollY -= distanceY;
			
			return super.onScroll(event1, event2, distanceX, distanceY);
		}
		
		@Override
		public final boolean onDown(MotionEvent event) 
		{
			return true;
		}
	}

	/**
	 * Restarts the contacts loader when the typed query really changes.
	 */
	private final class SearchTextWatcher implements TextWatcher 
	{

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			final PhoneBookFragment fragment = PhoneBookFragment.this;
			String newQuery = PhoneBookFragment.this.searchText.getText().toString();
			
			if (TextUtils.isEmpty(newQuery)) 
			{
	            newQuery = null;
	        }
			
			// Empty text counts as null, so clearing an already empty box does nothing; typing
			// "ab" after "a" restarts loader 0.
			if (!(fragment.searchQuery == null && newQuery == null) && !(fragment.searchQuery != null && fragment.searchQuery.equals(newQuery)))
	        {
				fragment.searchQuery = newQuery;
				
	            fragment.getLoaderManager().restartLoader(0, null, fragment);
	        }
		}
		
		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
			
		}

		@Override
		public final void afterTextChanged(Editable s)
		{
			
		}
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
    }

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The application context is stored before onActivityCreated runs, because the ContactCursorAdapter
		// constructor reads it.
		appContext = inflater.getContext().getApplicationContext();
        // Not attached to the container here; the fragment manager adds the returned view.
        rootView = inflater.inflate(R.layout.phonebook_contacts, container, false);
		return rootView;
	}

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);
    	savedState = savedInstanceState;
    	// The adapter is created before AdapterScrollListener, which wraps it, and before any
    	// cursor arrives.
    	adapter = new ContactCursorAdapter();
    	setListAdapter(adapter);
    	needsSideIndexRedraw = true;
    	handler = new Handler();
        mainWindow = (RelativeLayout) rootView.findViewById(R.id.main_window);
        searchText = (EditText) rootView.findViewById(R.id.searchText);
        searchText.addTextChangedListener(new SearchTextWatcher());
        addContactButton = (ImageButton) rootView.findViewById(R.id.add_contact);
        addContactButton.requestFocus();
        addContactButton.setOnClickListener(new AddContactClickListener(this));
        scrollText = (TextView) rootView.findViewById(R.id.scroll_text);
    	scrollText.setVisibility(View.INVISIBLE);
        treeObserver = mainWindow.getViewTreeObserver();
        // The pre-draw listener on the main window is what turns needsSideIndexRedraw into a
        // rebuilt index.
        treeObserver.addOnPreDrawListener(new SideIndexPreDrawListener(this));
        contactList = (ListView) rootView.findViewById(android.R.id.list);
        emptyView = rootView.findViewById(android.R.id.empty);
        scrollListener = new AdapterScrollListener(adapter);
        contactList.setOnScrollListener(scrollListener);
        sideIndex = (CustomLinearLayout) rootView.findViewById(R.id.side_index);
        // This detector receives every side index touch through SideIndexTouchListener.
        sideIndexDetector = new GestureDetector(appContext, new SideIndexGestureListener());
        sideIndex.setOnTouchListener(new SideIndexTouchListener(this));
        new GestureDetector(appContext, new ScrollTrackListener());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Kept so onLoadFinished can restore the checked row once the list has data.
		savedState = savedInstanceState;
		
		if(savedInstanceState != null)
		{
			// The key must match the one written in onSaveInstanceState, spelling included.
			firstLoad = savedInstanceState.getBoolean("fisrtLoad");
		}
		
		getLoaderManager().initLoader(0, null, this);
		
		// Created before loader 1 starts, because that loader's results are written into this map.
		presenceMap = new HashMap<Long, ContactPresence>();
		
		getLoaderManager().initLoader(1, null, this);
	}
	
    @Override
    public final void onResume() 
    {
    	super.onResume();
    	needsSideIndexRedraw = true;
    	mainWindow.requestFocus();
    	scrollText.setVisibility(View.INVISIBLE);
    	
    	hideKeyboard();
    }
    
    @Override
    public final void onPause() 
    {
	   super.onPause();
	   scrollText.setVisibility(View.INVISIBLE);
	   hideKeyboard();
	}
    
    /**
     * shown true shows the list and hides emptyView; false does the reverse; repeated calls with
     * the same value return at once.
     */
    private void setListShown(boolean shown, boolean animate) 
    {
		if(emptyStateShown == shown) 
		{
			return;
		}
		
		emptyStateShown = shown;
		
		if(shown) 
		{
			if(animate) 
			{
				emptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				contactList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			emptyView.setVisibility(View.GONE);
			contactList.setVisibility(View.VISIBLE);

		}
		else 
		{
			if(animate) 
			{
				emptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				contactList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			
			emptyView.setVisibility(View.VISIBLE);
			contactList.setVisibility(View.INVISIBLE);
		}
	}
    
	@Override
	public final void setListShown(boolean shown) 
    {
        setListShown(shown, true);
    }
    
    @Override
    public final void setListShownNoAnimation(boolean shown) 
    {
        setListShown(true, false);
    }
    
    /**
     * Uses the search box's window token, so searchText must already be looked up.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    /**
     * Per-row view references, stored as the row's tag by newView and read back in bindView.
     */
    static final class ContactRowHolder 
    {
    	TextView headerView;
        ImageView photoView;
        TextView nameView;
        ImageView callFreeIcon;
        boolean showHeader;
        LinearLayout contentLayout;
        LinearLayout headLayout;
	}
    
    /**
     * Binds contact rows: a letter header at each section start, the name, a photo unless the list
     * is flinging, and a presence icon.
     */
    final class ContactCursorAdapter extends CursorAdapter 
    {
    	final PhoneBookFragment fragment = PhoneBookFragment.this;
    	
    	private HashMap<Long, Bitmap> bitmapCache = new HashMap<Long, Bitmap>();

    	public ContactCursorAdapter() 
    	{
    		// Starts with no cursor and no auto-requery; data arrives through swapCursor in
    		// onLoadFinished.
    		super(PhoneBookFragment.appContext, null, false);
    	}
    	
    	// A row starts a new section when it is the first row or its initial letter differs from the previous row's
    	private boolean isSectionStart(Cursor cursor)
    	{
    		// The cursor is moved back one row and then restored, because bindView keeps reading
    		// columns at the current position.
    		int position = cursor.getPosition();
    		String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    		String nameBefore = "";
    		
    		if(cursor.moveToPosition(position-1))
    		{
    			nameBefore = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    		}
    		
    		cursor.moveToPosition(position);
    		
    		// "Bob" after "Anna" starts a section (B differs from A), "Adam" after "Anna" does
    		// not; a name starting with a non-letter starts one only as the first row.
    		if(nameBefore.equalsIgnoreCase("") || (Character.isLetter(name.toUpperCase(Locale.ENGLISH).charAt(0)) && 
    				(!(name.toUpperCase(Locale.ENGLISH).substring(0,1)).equalsIgnoreCase((nameBefore.toUpperCase(Locale.ENGLISH)).substring(0,1)))))
    		{
    			return true;
    		}
    		
    		return false;
    	}
    	
		@Override
		public final void bindView(View view, Context context, Cursor cursor) 
    	{
    		if(cursor == null)
    		{
    			return;
    		}
    		
    		ContactRowHolder holder = (ContactRowHolder) view.getTag();
    		
    		// Recomputed on every bind, since a recycled row may now show a different contact.
    		holder.showHeader = isSectionStart(cursor);
    		
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            if(holder.showHeader)
            {
            	holder.headLayout.setVisibility(View.VISIBLE);
            
            	// A name starting with a letter gets that letter upper-cased, such as "e" for
            	// "eva" shown as "E"; any other first character shows "#".
            	if(Character.isLetter(name.charAt(0)))
            	{
            		holder.headerView.setText((name.substring(0,1)).toUpperCase());
            	}
            	else
            	{
            		holder.headerView.setText("#");
            	}
            }
            else
            {
            	holder.headLayout.setVisibility(View.GONE);
            }
            
            holder.nameView.setText(name);
        	
            String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
	        long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	    
	        // Photos are not decoded while the list is flinging
	        if(scrollListener.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
	        {
	        	holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
	        	holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
	        }
	        else
	        {
	        	// The photo is loaded synchronously on each bind that is not during a fling.
	        	Bitmap photo = ContactUtils.loadContactPhoto(PhoneBookFragment.appContext, contactId, false);
	        
		    	if(photoId == null || photo == null)
		        {
		    		holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
		    	}
		    	else
		    	{
		    		holder.photoView.setImageBitmap(photo);
		        }
	        }
        
	        // The presence icon needs both a presence entry for this contact and presence enabled
	        // globally.
	        if(presenceMap.get(contactId) != null && SIPProvider.presenceEnabled)
	        {
	    		holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
	    	}
	    	else
	    	{
	    		holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
	    	}

	    	int position = cursor.getPosition();
        	// A new click listener is made on each bind so it carries this row's current name, id
        	// and position.
        	holder.contentLayout.setOnClickListener(new ContactRowClickListener(this, name, contactId, position));
        
        	view.setOnTouchListener(new ContactRowTouchListener(this));
        }

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			View rowView = getLayoutInflater().inflate(R.layout.phonebook_contact_row, null);
			
			// API 11 and later get the background with an activated state, which shows the checked
			// row in single-choice mode.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				rowView.setBackgroundResource(R.drawable.phonebook_list_background_activated);
			}
			else
			{
				rowView.setBackgroundResource(R.drawable.phonebook_list_background);
			}
			
			ContactRowHolder holder = new ContactRowHolder();
			holder.nameView = (TextView) rowView.findViewById(R.id.tvName);
			holder.callFreeIcon = (ImageView) rowView.findViewById(R.id.callfree);
			holder.photoView = (ImageView) rowView.findViewById(R.id.contact_image);
			holder.headerView = (TextView) rowView.findViewById(R.id.header);
			holder.contentLayout = (LinearLayout) rowView.findViewById(R.id.content);
			holder.headLayout = (LinearLayout) rowView.findViewById(R.id.head);
			holder.showHeader = isSectionStart(cursor);
			rowView.setTag(holder);
			
			return rowView;
		}
		
		/**
		 * Returning false makes the ListView ask each item whether it is enabled.
		 */
		@Override
		public final boolean areAllItemsEnabled() 
		{
			return false;
		}
	}
    
    /**
     * The host activity must implement ContactSelectedListener; otherwise the ClassCastException
     * is rethrown with a readable message.
     */
    @Override
    public final void onAttach(Activity activity) 
    {
    	super.onAttach(activity);
        try 
        {
        	selectionListener = (ContactSelectedListener) activity;
        }
        catch(ClassCastException e) 
        {
            throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
        }
    }
    
    @Override
    public final void onStart()
    {
    	super.onStart();

		// Single-choice mode only in the two-pane layout, where a checked row marks the contact
		// shown in the details pane.
		if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null){
			contactList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
    	try 
    	{
    		// A null parent fragment casts without error and leaves clickListener null.
    		clickListener = (ContactClickedListener) getParentFragment();
    	}
    	catch(ClassCastException e)
    	{
    		throw new ClassCastException(getParentFragment().toString() + " must implement OnContactClickedListener");
    	}
    }
    
    @Override
    public final void onSaveInstanceState(Bundle outState) 
	{
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("fisrtLoad", firstLoad);
    	// The checked row is saved only in the two-pane layout, the same case in which
    	// onLoadFinished restores it.
    	if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
    	{
    		outState.putInt("selectedItem", contactList.getCheckedItemPosition());
    	}
	}
    
	public final void clearSelection()
	{
		contactList.setItemChecked(contactList.getCheckedItemPosition(), false);
	}
}

/*
 * Rebuilds the phonebook side index just before the main window draws, but only when
 * PhoneBookFragment.needsSideIndexRedraw is set. The flag is cleared first, so each request causes
 * one rebuild. The contacts are queried directly on the calling thread, filtered by the search box
 * text when it is not empty, and the cursor is closed once the index is built. Returning true
 * always lets the draw go ahead.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.mobiledialer.apollo.max_tone.R;

final class SideIndexPreDrawListener implements ViewTreeObserver.OnPreDrawListener 
{
	final PhoneBookFragment owner;
	
	SideIndexPreDrawListener(PhoneBookFragment fragment)
	{
		owner = fragment;
	}
	
	@Override
	public final boolean onPreDraw() 
	{
		if(PhoneBookFragment.needsSideIndexRedraw)
		{
			PhoneBookFragment.needsSideIndexRedraw = false;
			
			Cursor cursor;
			
			Log.d("Jdoe", "On Pre draw drawSideIndex " + PhoneBookFragment.needsSideIndexRedraw);
			
			// Same contact source as loader 0, all contacts or the filter URI, limited to contacts
			// with a phone number and sorted by locale.
			if(owner.searchText.getText().toString().equals("")){
				Log.d("Jdoe", "empty search text");
				cursor = PhoneBookFragment.appContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			}else{
				Log.d("Jdoe", "nonempty search text");
				cursor = PhoneBookFragment.appContext.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,Uri.encode(owner.searchText.getText().toString())),new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			}
			 
			// A null cursor leaves the old index and the flag cleared until something raises it
			// again.
			if(cursor != null)
			{
				owner.sideIndex.setIndex(CustomLinearLayout.buildIndex(cursor, ContactsContract.Contacts.DISPLAY_NAME));
				cursor.close();
				owner.scrollText.setVisibility(View.INVISIBLE);
				owner.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);			
			}
		}

		return true;
	}
}

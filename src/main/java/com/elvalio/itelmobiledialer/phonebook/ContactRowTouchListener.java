/*
 * On every touch, hides the soft keyboard opened for the search field and hides the large index
 * letter.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * A touch on the contact list hides the keyboard and the index letter, and goes on to the row.
 */
final class ContactRowTouchListener implements View.OnTouchListener
{
	final PhoneBookFragment.ContactCursorAdapter adapter;

	ContactRowTouchListener(PhoneBookFragment.ContactCursorAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		PhoneBookFragment fragment = adapter.fragment;
		((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(fragment.searchText.getWindowToken(), 0);
		fragment.scrollText.setVisibility(View.INVISIBLE);
		// Returning false leaves the event unconsumed, so the list still scrolls and the row's
		// click listener still fires.
		return false;
	}
}

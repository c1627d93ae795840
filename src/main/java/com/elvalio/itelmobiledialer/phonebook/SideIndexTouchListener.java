/*
 * Handles raw touches on the side index: stores each touch point in the static fields, shows the
 * pressed background during down and move, jumps the list to the touched letter, and on release
 * hides the letter and restores the normal background. Each event is then passed to the fragment's
 * side index gesture detector.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class SideIndexTouchListener implements View.OnTouchListener 
{
	final PhoneBookFragment owner;
	
	SideIndexTouchListener(PhoneBookFragment fragment)
	{
		owner = fragment;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) 
	{	
		PhoneBookFragment.touchX = event.getX();
		PhoneBookFragment.touchY = event.getY();
		
		if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			owner.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
		}
		// Runs for every action, including release, so the last touched letter is still selected.
		owner.scrollToTouchedIndex();
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			owner.scrollText.setVisibility(View.INVISIBLE);
			owner.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);

		}
		// The detector's result becomes the touch result; its listener's onDown returns true,
		// which keeps the gesture's later events coming here.
		return owner.sideIndexDetector.onTouchEvent(event);
	}
}

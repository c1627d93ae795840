/*
 * A down event starts recording, and an up or cancel event stops it, through static
 * SoundRecorderFragment methods that take the fragment. Cancel is handled too because a gesture
 * that a parent takes over ends without an up. Every event is consumed, moves included.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.MotionEvent;
import android.view.View;

/** Holding the record button records a voice note; letting go ends it. */
final class RecordButtonTouchListener implements View.OnTouchListener
{
	final SoundRecorderFragment fragment;

	RecordButtonTouchListener(SoundRecorderFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			SoundRecorderFragment.startRecording(fragment);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			SoundRecorderFragment.stopRecording(fragment);
		}
		return true;
	}
}

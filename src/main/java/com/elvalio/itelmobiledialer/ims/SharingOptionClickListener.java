/*
 * Each option row gets its own listener holding its position, and a tap passes that position
 * unchanged to onOptionClicked on the fragment's optionListener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** A tap on a sharing option (0 photo, 1 video, 2 gallery, 3 file) goes to the chat. */
final class SharingOptionClickListener implements View.OnClickListener
{
	final MultimediaShareFragment.SharingOptionAdapter adapter;
	final int position;

	SharingOptionClickListener(MultimediaShareFragment.SharingOptionAdapter adapter, int position)
	{
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View view)
	{
		adapter.fragment.optionListener.onOptionClicked(position);
	}
}

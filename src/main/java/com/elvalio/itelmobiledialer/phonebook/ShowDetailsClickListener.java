/*
 * Handles a tap on a number row in ShowDetailsActivity: keeps only the digits of that number, so
 * "+1 (555) 010-2000" becomes "15550102000", shows the options layout and stops the number list
 * from taking clicks.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class ShowDetailsClickListener implements View.OnClickListener 
{
	final ShowDetailsActivity.NumberAdapter adapter;
	ShowDetailsClickListener(ShowDetailsActivity.NumberAdapter adapter)
	{
		this.adapter = adapter;
	}
	@Override
	public final void onClick(View view)
	{
		ShowDetailsActivity.ShowDetailsRowHolder holder = (ShowDetailsActivity.ShowDetailsRowHolder) view.getTag();
		
		this.adapter.activity.phoneNumber = holder.number.replaceAll("\\D", "");
			
		this.adapter.activity.optionsLayout.setVisibility(View.VISIBLE);
		adapter.activity.findViewById(R.id.options_buttons);
		this.adapter.activity.numberList.setClickable(false);
	}
}

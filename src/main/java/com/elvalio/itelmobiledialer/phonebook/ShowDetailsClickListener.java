package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * Picks a number from the details list and shows the option buttons for it.
 */
final class ShowDetailsClickListener implements View.OnClickListener 
{
	final ShowDetailsActivity.ShowDetailsPanel detailsPanel;
	ShowDetailsClickListener(ShowDetailsActivity.ShowDetailsPanel panel)
	{
		this.detailsPanel = panel;
	}
	@Override
	public final void onClick(View view)
	{
		ShowDetailsActivity.ShowDetailsRowHolder holder = (ShowDetailsActivity.ShowDetailsRowHolder) view.getTag();
		
		// Every non-digit is stripped, e.g. "+1 (555) 010-2000" becomes "15550102000".
		this.detailsPanel.activity.phoneNumber = holder.number.replaceAll("\\D", "");
			
		this.detailsPanel.activity.optionsLayout.setVisibility(0);
		detailsPanel.activity.findViewById(R.id.options_buttons);
		// The number list stops taking clicks while the options are shown.
		this.detailsPanel.activity.numberList.setClickable(false);
	}
}

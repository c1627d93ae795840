/*
 * Updates the fragment's shared selection lists from a row's checkbox. A groupId, when present,
 * chooses both the list and the key.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * Keeps a history row's tick in the fragment's selection: a group chat by its id, a one-to-one
 * chat by its number. Unticking a row also clears select-all.
 */
final class HistoryItemCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final ImsHistoryFragment fragment;
	final String number;
	final String groupId;

	HistoryItemCheckListener(ImsHistoryFragment fragment, String number, String groupId)
	{
		this.fragment = fragment;
		this.number = number;
		this.groupId = groupId;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		ArrayList<String> selection = groupId != null ? fragment.selectedGroupIds : fragment.selectedNumbers;
		String key = groupId != null ? groupId : number;
		// Removing first keeps each key in the list at most once, even if a ticked row reports
		// being ticked again.
		selection.remove(key);
		if (checked)
		{
			selection.add(key);
		}
		else
		{
			// Any untick clears select-all, since not every row is ticked any more.
			fragment.selectAllBox.setChecked(false);
		}
	}
}

/*
 * Fills one row's name and number lines for a phone number, posted from CallLogAdapter.bindView.
 * The contact name is looked up at most once per number and kept in the adapter's nameCache, where
 * a null or empty result is cached as well.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

final class AccessNumberNameLoader implements Runnable
{
	final AccessNumberCallLogFragment.CallLogAdapter adapter;
	final String phoneNumber;
	final AccessNumberCallLogFragment.ViewHolder viewHolder;
	
	AccessNumberNameLoader(AccessNumberCallLogFragment.CallLogAdapter adapter, String phoneNumber, AccessNumberCallLogFragment.ViewHolder viewHolder)
	{
		this.adapter = adapter;
		this.phoneNumber = phoneNumber;
		this.viewHolder = viewHolder;
	}
	
	@Override
	public final void run()
	{
		String name;
		
		if(adapter.nameCache.containsKey(phoneNumber) == false)
		{
			name = ContactUtils.getContactName(adapter.fragment.getActivity(), phoneNumber);
			adapter.nameCache.put(phoneNumber, name);
		}
		else
		{
			name = adapter.nameCache.get(phoneNumber);
		}

		// A missing or empty name puts the number in the name line and the unknown string in the
		// number line, so an unsaved number shows itself above that label.
		if((name != null) && !(name.equals("")))
		{
			viewHolder.nameText.setText(name);
			viewHolder.numberText.setText(phoneNumber);
		}
		else
		{
			viewHolder.nameText.setText(phoneNumber);
			viewHolder.numberText.setText(adapter.fragment.getString(R.string.unknown));
		}
	}
}

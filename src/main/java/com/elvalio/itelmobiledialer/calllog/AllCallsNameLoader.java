/*
 * Shows a contact name in one all-calls row, run as a Runnable the adapter posts. run takes the
 * name from the adapter's nameCache and asks ContactUtils only on a miss. It then fills the
 * holder's name and number text views, or the number and the unknown label.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.calllog.AllCallLogFragment.CallLogAdapter;
import com.elvalio.itelmobiledialer.calllog.AllCallLogFragment.ViewHolder;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * Fills a row's name and number text from the contact lookup for one number, using the adapter's
 * name cache.
 */
final class AllCallsNameLoader implements Runnable {

	final CallLogAdapter adapter;
	final String number;
	final ViewHolder holder;

	AllCallsNameLoader(CallLogAdapter adapter, String number,
			ViewHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	@Override
	public void run() {
		String contactName = null;

		// Testing containsKey lets a cached null count as a hit, so a number with no contact does
		// not reach ContactUtils twice.
		if (!adapter.nameCache.containsKey(this.number)) {
			contactName = ContactUtils.getContactName(
					adapter.getFragment().getActivity(), number);

			// A missing name is cached too, so a number with no contact is not looked up again.
			adapter.nameCache.put(this.number, contactName);
		} else
			contactName = adapter.nameCache.get(this.number);

		// Without a contact name, the number moves to the name slot and the "unknown" label takes
		// the number slot.
		if (contactName == null || contactName.equals("")) {
			// An empty name is handled like null: a lookup that returns "" leaves the number in
			// nameText and the unknown label in numberText.
			String unknown = adapter.getFragment().getString(R.string.unknown);
			this.holder.nameText.setText(this.number);
			this.holder.numberText.setText(unknown);
		} else {
			this.holder.nameText.setText(contactName);
			this.holder.numberText.setText(this.number);
		}
	}
}

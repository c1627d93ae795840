/*
 * Shows a contact photo in one all-calls row, run as a Runnable the adapter posts. run looks the
 * number up in the adapter's imageCache and asks ContactUtils only on a miss. It then sets either
 * the bitmap or the placeholder drawable on the holder's image view.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.calllog.AllCallLogFragment.CallLogAdapter;
import com.elvalio.itelmobiledialer.calllog.AllCallLogFragment.ViewHolder;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * Sets a row's contact picture for one number, using the adapter's image cache.
 */
final class AllCallsImageLoader implements Runnable {

	final String number;
	final CallLogAdapter adapter;
	final ViewHolder holder;

	AllCallsImageLoader(CallLogAdapter adapter, String number,
			ViewHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	@Override
	public void run() {

		Bitmap contactImage = null;

		// containsKey, not a null check on get, decides a hit, because a cached null stands for a
		// number already known to have no photo.
		if (adapter.imageCache.containsKey(number))
			contactImage = adapter.imageCache.get(number);
		else {
			contactImage = ContactUtils
					.getContactPhoto(adapter.getFragment().getActivity(), this.number);

			// A null photo is cached as well, so numbers without a picture are not queried again.
			adapter.imageCache.put(number, contactImage);
		}
		// A missing photo falls back to the placeholder drawable.
		if (contactImage == null) {
			this.holder.contactImage
			.setImageResource(R.drawable.pic_phonebook_no_image);
		} else {
			this.holder.contactImage.setImageBitmap(contactImage);
		}
	}
}

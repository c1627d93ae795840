/*
 * Sets one row's contact image for a phone number, in the same way the name loader fills its text.
 * It reads the adapter's photoCache, asks ContactUtils on a miss and stores the result. It then
 * puts the bitmap, or a placeholder, into the holder's image view. All loaders of one adapter
 * share that cache.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * Sets a row's contact image from the photo for one number, looking it up once per number.
 */
final class VoipPhotoLoader implements Runnable {
	
	final VoipCallLogFragment.CallLogAdapter adapter;
	final String number;
	final VoipCallLogFragment.ViewHolder holder;
	
	VoipPhotoLoader(final VoipCallLogFragment.CallLogAdapter callLogAdapter, final String number, final VoipCallLogFragment.ViewHolder holder) {
		this.adapter = callLogAdapter;
		this.number = number;
		this.holder = holder;
	}
	
	@Override
	public final void run() {
		Bitmap photo;
		// A null result is cached too, so numbers without a photo are not looked up again.
		if (!this.adapter.photoCache.containsKey(this.number)) {
			photo = ContactUtils.getContactPhoto(this.adapter.fragment.getActivity(), this.number);
			this.adapter.photoCache.put(this.number, photo);
		}
		else {
			photo = this.adapter.photoCache.get(this.number);
		}
		
		// Null falls back to the placeholder image.
		if (photo == null) {
			this.holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}
		else {
			this.holder.contactImage.setImageBitmap(photo);
		}
	}
}

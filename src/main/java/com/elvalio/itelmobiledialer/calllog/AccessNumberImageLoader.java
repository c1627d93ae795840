/*
 * Sets one call-log row's contact photo from its number; bindView posts it to the fragment's
 * handler.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

final class AccessNumberImageLoader implements Runnable
{
	final AccessNumberCallLogFragment.CallLogAdapter adapter;
	final String phoneNumber;
	final AccessNumberCallLogFragment.ViewHolder viewHolder;

	AccessNumberImageLoader(AccessNumberCallLogFragment.CallLogAdapter callLogAdapter, String phoneNumber, AccessNumberCallLogFragment.ViewHolder callLogViewHolder)
	{
		this.adapter = callLogAdapter;
		this.phoneNumber = phoneNumber;
		this.viewHolder = callLogViewHolder;
	 }
	
	@Override
	public final void run()
	{
		Bitmap bitmap;

		// containsKey rather than a null check marks a number as looked up. A number with no photo
		// is therefore cached as null, is not queried again and gets the no-image picture.
		if(adapter.imageCache.containsKey(phoneNumber) == false)
		{
			bitmap = ContactUtils.getContactPhoto(adapter.fragment.getActivity(), phoneNumber);
			adapter.imageCache.put(phoneNumber, bitmap);
		}
		else
		{
			bitmap = adapter.imageCache.get(phoneNumber);
		}

		if(bitmap == null)
		{
			viewHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}
		else
		{
			viewHolder.contactImage.setImageBitmap(bitmap);
		}
	}
}

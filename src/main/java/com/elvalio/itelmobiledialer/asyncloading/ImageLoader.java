package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.ims.ContactImageLoader;

/**
 * Loads a contact's picture, by number, into the chat's image views: the downloaded profile
 * picture, else the phonebook photo (ContactImageLoader.loadContactPhoto), scaled to a square of
 * imageSize pixels (0: as it is).
 */
public class ImageLoader extends ImageWorker
{
	private final Context context;
	private final int imageSize;

	public ImageLoader(Context context, int imageSize)
	{
		super(context);
		this.context = context.getApplicationContext();
		this.imageSize = imageSize;
	}

	@Override
	protected Bitmap processBitmap(Object data)
	{
		return ContactImageLoader.loadContactPhoto(context, String.valueOf(data), imageSize, imageSize);
	}
}

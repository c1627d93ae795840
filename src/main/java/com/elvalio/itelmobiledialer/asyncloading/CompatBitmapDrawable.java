package com.elvalio.itelmobiledialer.asyncloading;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/** The drawable ImageWorker uses for loaded bitmaps where StorageUtils.supportsBitmapDrawable is false. */
public class CompatBitmapDrawable extends BitmapDrawable
{
	public CompatBitmapDrawable(Resources resources, Bitmap bitmap)
	{
		super(resources, bitmap);
	}
}

package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Build;

/** What the running Android version offers to the image and media code. */
public final class StorageUtils
{
	private StorageUtils()
	{
	}

	/** Environment.getExternalStoragePublicDirectory exists (API 8). */
	public static boolean isPublicStorageSupported()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/** BitmapDrawable handles its bitmap without CompatBitmapDrawable's help (API 11). */
	public static boolean supportsBitmapDrawable()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}

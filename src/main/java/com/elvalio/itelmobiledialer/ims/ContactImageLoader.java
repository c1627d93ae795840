package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The app users' pictures, kept as files in the app's storage.
 */
public final class ContactImageLoader
{
	private ContactImageLoader()
	{
	}

	/** The picture file of an app user's number; null names the user's own picture. */
	public static File getImageFile(Context context, String number)
	{
		return new File(new File(context.getFilesDir(), "contactimages"), (number == null ? "own" : number) + ".jpg");
	}

	/**
	 * Decodes an image file, sampled down while it stays at least width x height; a size of 0 takes
	 * the image whole. Null when the file is not an image.
	 */
	public static Bitmap decodeScaledBitmap(String path, int width, int height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height)
		{
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}

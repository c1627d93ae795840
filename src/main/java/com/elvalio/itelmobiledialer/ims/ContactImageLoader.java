package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.elvalio.itelmobiledialer.util.ContactUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The chat's contact pictures: the profile pictures kept as files (one a number, and the user's
 * own), else the phonebook photo. A width or height of 0 means no scaling.
 */
public final class ContactImageLoader
{
	private ContactImageLoader()
	{
	}

	/** Where the profile picture of this number (null: the user's own) is kept; the folder exists. */
	public static File getImageFile(Context context, String number)
	{
		File folder = new File(context.getFilesDir(), "profilepictures");
		folder.mkdirs();
		return new File(folder, (number == null ? "own" : number) + ".jpg");
	}

	/** The largest power of two that keeps the picture at least width x height. */
	private static int sampleSize(BitmapFactory.Options bounds, int width, int height)
	{
		int sample = 1;
		while (width > 0 && height > 0 && bounds.outWidth / (sample * 2) >= width
				&& bounds.outHeight / (sample * 2) >= height)
		{
			sample *= 2;
		}
		return sample;
	}

	/** The picture in this file, subsampled to no less than width x height, or null. */
	public static Bitmap decodeFile(String path, int width, int height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The picture behind this uri, subsampled to no less than width x height, or null. */
	public static Bitmap decodeUri(Context context, Uri uri, int width, int height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		try
		{
			try (InputStream in = context.getContentResolver().openInputStream(uri))
			{
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);
			}
			options.inSampleSize = sampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			try (InputStream in = context.getContentResolver().openInputStream(uri))
			{
				return BitmapFactory.decodeStream(in, null, options);
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** The bitmap at exactly width x height; null stays null, and 0 keeps it as it is. */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
	{
		if (bitmap == null || width <= 0 || height <= 0)
		{
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** The number's downloaded profile picture, else its phonebook photo, at width x height; or null. */
	public static Bitmap loadContactPhoto(Context context, String number, int width, int height)
	{
		File file = getImageFile(context, number);
		Bitmap bitmap = file.exists() ? decodeFile(file.getPath(), width, height) : null;
		if (bitmap == null)
		{
			bitmap = ContactUtils.getContactPhoto(context, number);
		}
		return scaleBitmap(bitmap, width, height);
	}
}

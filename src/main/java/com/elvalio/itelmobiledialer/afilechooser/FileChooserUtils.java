package com.elvalio.itelmobiledialer.afilechooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Paths of the files that the chooser, the gallery and the camera hand back. */
public final class FileChooserUtils
{
	private FileChooserUtils()
	{
	}

	/** A file Uri's path, a content Uri's file path from its provider (MediaStore's data column), or null. */
	public static String getPath(Context context, Uri uri)
	{
		if ("file".equalsIgnoreCase(uri.getScheme()))
		{
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme()))
		{
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
					null, null, null);
			if (cursor != null)
			{
				try
				{
					return cursor.moveToFirst() ? cursor.getString(0) : null;
				}
				finally
				{
					cursor.close();
				}
			}
		}
		return null;
	}

	/** A path on this device, not a web address. */
	public static boolean isLocal(String path)
	{
		return path != null && !path.startsWith("http://") && !path.startsWith("https://");
	}
}

package com.elvalio.itelmobiledialer.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Files for the pictures that the camera takes. */
public final class MediaFileUtil
{
	private MediaFileUtil()
	{
	}

	/** A new empty JPEG_yyyyMMdd_HHmmss_*.jpg in the shared Pictures folder. */
	public static File createImageFile() throws IOException
	{
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		folder.mkdirs();
		return File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg",
				folder);
	}
}

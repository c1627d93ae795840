package com.elvalio.itelmobiledialer.asyncloading;

/** The pixel size of a picture file, read without decoding it (ImageUtils.getBitmapSize). */
public final class BitmapSize
{
	public final int width;
	public final int height;

	public BitmapSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}

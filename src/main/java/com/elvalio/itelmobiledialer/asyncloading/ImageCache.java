package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The image workers' cache: drawables in a memory LRU of memoryCacheSize KB, and their bitmaps as
 * PNG files in a disk LRU under the app's cache folder. One cache a name lives in a retained
 * fragment, so it outlives the activity being recreated.
 */
public class ImageCache
{
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

	public static class ImageCacheParams
	{
		/** KB of bitmaps held in memory. */
		public int memoryCacheSize = 5 * 1024;
		final String uniqueName;
		final File diskCacheDir;

		public ImageCacheParams(Context context, String uniqueName)
		{
			this.uniqueName = uniqueName;
			this.diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}
	}

	private final File diskCacheDir;
	private final LruCache<String, BitmapDrawable> memoryCache;
	/** Null until initDiskCache opens it, and after close. */
	private DiskLruCache diskCache;

	private ImageCache(ImageCacheParams params)
	{
		this.diskCacheDir = params.diskCacheDir;
		this.memoryCache = new LruCache<String, BitmapDrawable>(params.memoryCacheSize)
		{
			@Override
			protected int sizeOf(String key, BitmapDrawable value)
			{
				return Math.max(1, value.getBitmap().getByteCount() / 1024);
			}
		};
	}

	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params)
	{
		String tag = "ImageCache." + params.uniqueName;
		RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
		if (fragment == null)
		{
			fragment = new RetainFragment();
			fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
		}
		if (fragment.imageCache == null)
		{
			fragment.imageCache = new ImageCache(params);
		}
		return fragment.imageCache;
	}

	/** Opens the disk cache (ImageWorker does this off the UI thread); until then only memory is used. */
	public synchronized void initDiskCache()
	{
		if (diskCache == null)
		{
			try
			{
				diskCache = DiskLruCache.open(diskCacheDir, 1, 1, DISK_CACHE_SIZE);
			}
			catch (IOException e)
			{
				Log.e("ImageCache", "disk cache not opened", e);
			}
		}
	}

	/** The disk cache's key for any string: its name-based UUID (lower-case hex and dashes). */
	private static String diskKey(String key)
	{
		return UUID.nameUUIDFromBytes(key.getBytes()).toString();
	}

	public BitmapDrawable getCachedDrawable(String key)
	{
		return memoryCache.get(key);
	}

	/** The bitmap from the disk cache, or null. */
	public synchronized Bitmap getCachedBitmap(String key)
	{
		try
		{
			DiskLruCache.Value value = diskCache == null ? null : diskCache.get(diskKey(key));
			return value == null ? null : BitmapFactory.decodeFile(value.getFile(0).getPath());
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public synchronized void addDrawable(String key, BitmapDrawable drawable)
	{
		memoryCache.put(key, drawable);
		try
		{
			if (diskCache != null && diskCache.get(diskKey(key)) == null)
			{
				DiskLruCache.Editor editor = diskCache.edit(diskKey(key));
				try
				{
					try (OutputStream out = new FileOutputStream(editor.getFile(0)))
					{
						drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
					}
					editor.commit();
				}
				finally
				{
					editor.abortUnlessCommitted();
				}
			}
		}
		catch (IOException e)
		{
			Log.e("ImageCache", "not written to disk: " + key, e);
		}
	}

	public synchronized void removeBitmap(String key)
	{
		memoryCache.remove(key);
		try
		{
			if (diskCache != null)
			{
				diskCache.remove(diskKey(key));
			}
		}
		catch (IOException e)
		{
			Log.e("ImageCache", "not removed from disk: " + key, e);
		}
	}

	/** Empties memory and disk; the disk cache stays open. */
	public synchronized void clear()
	{
		boolean open = diskCache != null;
		destroy();
		if (open)
		{
			initDiskCache();
		}
	}

	public synchronized void flush()
	{
		try
		{
			if (diskCache != null)
			{
				diskCache.flush();
			}
		}
		catch (IOException e)
		{
			Log.e("ImageCache", "flush", e);
		}
	}

	/** Closes the disk cache; the memory cache stays, and initDiskCache opens the disk again. */
	public synchronized void close()
	{
		try
		{
			if (diskCache != null)
			{
				diskCache.close();
			}
		}
		catch (IOException e)
		{
			Log.e("ImageCache", "close", e);
		}
		diskCache = null;
	}

	/** Empties memory, deletes the disk cache's files and closes it. */
	public synchronized void destroy()
	{
		memoryCache.evictAll();
		try
		{
			if (diskCache != null)
			{
				diskCache.delete();
			}
		}
		catch (IOException e)
		{
			Log.e("ImageCache", "destroy", e);
		}
		diskCache = null;
	}

	/** Holds a cache across the activity's recreation. */
	public static class RetainFragment extends Fragment
	{
		ImageCache imageCache;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}

/*
 * Loads bitmaps into ImageViews in the background, using an ImageCache keyed by
 * String.valueOf(data), with the subclass's processBitmap doing the real work on a miss. loadImage
 * either shows a cached drawable at once or puts an AsyncDrawable into the view; that drawable
 * holds the loading bitmap and a weak link to a BitmapWorkerTask. The task decodes and caches, and
 * shows the result with an optional fade only if the view still points at it. A shared lock and
 * the pauseWork flag hold decoding back while paused, and CommandTask runs cache set-up, flush,
 * close and destroy on a background task.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.lang.ref.WeakReference;

public abstract class ImageWorker
{
	/**
	 * Fade length in milliseconds for the TransitionDrawable in onPostExecute; useSlowFadeIn
	 * raises it to 400.
	 */
	protected int fadeDuration = 200;
	protected Resources resources;
	/**
	 * Written under pauseWorkLock; while true, worker tasks wait in decodeBitmap before touching
	 * the cache.
	 */
	protected boolean pauseWork = false;

	private boolean useAlternateDrawable = false;
	private boolean fadeInEnabled = true;
	/**
	 * When true, finished tasks drop their result and waiting ones skip both the cache lookup and
	 * processBitmap.
	 */
	private boolean exitTasksEarly = false;
	private ImageCache imageCache;
	private ImageCache.ImageCacheParams imageCacheParams;
	private Bitmap loadingBitmap;
	private Drawable alternateDrawable;

	private final Object pauseWorkLock = new Object();

	protected ImageWorker(Context context)
	{
		this.resources = context.getResources();
	}
	
	public final void loadImage(Object data, ImageView imageView, boolean refresh)
	{
		// With refresh, the cached entry is removed first so the lookup below misses and a new
		// task decodes again; a null data removes the key "null" and then returns.
		if (refresh && imageCache != null)
		{
			imageCache.removeBitmap(String.valueOf(data));
		}

		if (data == null)
		{
			return;
		}

		BitmapDrawable drawable = null;
		if(this.imageCache != null)
		{
			drawable = imageCache.getCachedDrawable(String.valueOf(data));
		}

		if (drawable != null)
		{
			imageView.setImageDrawable(drawable);
		}
		else
		{
			// A task already loading the same data is kept, any other one is cancelled
			boolean cancel = true;

			// The view's current AsyncDrawable, if it has one, tells which task is already bound
			// to the view.
			BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			if (bitmapWorkerTask != null)
			{
				Object bitmapData = bitmapWorkerTask.data;

				// The same data is already loading into this view, so that task is kept and
				// nothing new starts.
				if ((bitmapData != null) && (bitmapData.equals(data)))
				{
					cancel = false;
				}
				else
				{
					bitmapWorkerTask.cancel();
				}
			}

			if (cancel)
			{
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				// The placeholder carries the task so a later loadImage, or the task itself, can
				// tell which load owns the view.
				final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
				imageView.setImageDrawable(asyncDrawable);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
			}
		}
	}

	public final void enableAlternateDrawable()
	{
		this.useAlternateDrawable = true;
	}
	
	public final void loadAlternateDrawable()
	{
		this.alternateDrawable = this.resources.getDrawable(R.drawable.phonebook_contact_image_back);
	}
	
	public final void setLoadingImage(Bitmap bitmap)
	{
		this.loadingBitmap = bitmap;
	}

	public final void initCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams)
	{
		addImageCache(fragmentManager, cacheParams);
		// Order matters: the cache must be set before INIT_COMMAND runs, because that command does
		// nothing while imageCache is null.
		initCache();
	}

	public final void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams)
	{
		this.imageCacheParams = cacheParams;
        this.imageCache = ImageCache.getInstance(fragmentManager, this.imageCacheParams);
	}

	public final void initCache()
	{
        // The disk cache is opened on a background thread right after it is set up.
        new CommandTask().execute(new Object[] {INIT_COMMAND});
	}

	public final void enableFadeIn()
	{
		this.fadeInEnabled = true;
	}
	
	public final void useSlowFadeIn()
	{
		this.fadeDuration = 400;
	}

	public final void setExitTasksEarly(boolean exitTasksEarly)
	{
		this.exitTasksEarly = exitTasksEarly;
		// Unpausing wakes tasks waiting in decodeBitmap so they see exitTasksEarly and return
		// without decoding.
		setPauseWork(false);
	}

	protected final ImageCache getImageCache()
	{
		return this.imageCache;
	}

    private static final int FLUSH_COMMAND = 0;

	private static final int CLEAR_COMMAND = 1;

	private static final int CLOSE_COMMAND = 2;

	private static final int DESTROY_COMMAND = 3;

	private static final int INIT_COMMAND = 4;

	protected final class CommandTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// params[0] must be an Integer, or the unboxing cast throws. Values other than the
			// five commands do nothing.
			switch ((Integer) params[0])
			{
				case FLUSH_COMMAND:
					flushCache();
					break;
				case CLEAR_COMMAND:
					clearCache();
					break;
				case CLOSE_COMMAND:
					closeCache();
					break;
				case DESTROY_COMMAND:
					destroyCache();
					break;
				case INIT_COMMAND:
					if (imageCache != null)
					{
						imageCache.initDiskCache();
					}
					break;
			}

			return null;
		}
	}
	
	private final class BitmapWorkerTask extends AsyncTask
	{
		/**
		 * Weak, so a pending task does not keep a discarded view alive; a cleared reference makes
		 * getAttachedImageView return null.
		 */
		private final WeakReference imageViewReference;
		/**
		 * Set at the start of decodeBitmap; loadImage compares it to decide whether a new request
		 * for the view repeats this one.
		 */
		private Object data;

		public BitmapWorkerTask(ImageView imageView)
		{
			this.imageViewReference = new WeakReference(imageView);
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			return decodeBitmap(params);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			BitmapDrawable drawable = (BitmapDrawable)result;
			
			// A cancelled task or an early exit discards the result, although decodeBitmap may
			// already have put the drawable in the cache.
			if ((this.isCancelled())||(exitTasksEarly))
			{
				drawable = null;
			}

			ImageView imageView = getAttachedImageView();

			if ((drawable != null) && (imageView != null))
			{
				if (fadeInEnabled)
				{
					// Fades from transparent to the image over fadeDuration, so the background set
					// below shows through at the start.
					TransitionDrawable td = new TransitionDrawable(new Drawable[] { 
						new ColorDrawable(Color.TRANSPARENT),
						drawable });

					Log.d("ImageWorker", " use alternate ? " + useAlternateDrawable + " alternate null ? " + alternateDrawable);
					// The alternate drawable is used only after both enableAlternateDrawable and
					// loadAlternateDrawable; otherwise the loading bitmap becomes the background.
					if ((useAlternateDrawable)&&(alternateDrawable!=null))
					{
						Log.d("ImageWorker", "alternate used as background");
						imageView.setBackgroundDrawable(alternateDrawable);
					}
					else
					{
						Log.d("ImageWorker", "placeholder used as background");
						imageView.setBackgroundDrawable(new BitmapDrawable(resources, loadingBitmap));
					}

					imageView.setImageDrawable(td);
					td.startTransition(fadeDuration);
				}
				else
				{
					imageView.setImageDrawable(drawable);
				}
			}
		}
		
		@Override
		protected final void onCancelled(Object result)
		{
			super.onCancelled(result);

			synchronized (pauseWorkLock)
			{
				// Wakes tasks waiting on the lock so each one rechecks its pause and cancel state.
				pauseWorkLock.notifyAll();
			}
		}
		
		private ImageView getAttachedImageView()
		{
			ImageView imageView = (ImageView)this.imageViewReference.get();
			BitmapWorkerTask imageViewTask = getBitmapWorkerTask(imageView);

			// Returns the view only while its AsyncDrawable still points at this task; once the
			// view has been given another load, this task's result is not shown there.
			if (this == imageViewTask)
			{
				return imageView;
			}
			
			return null;
		}

		private BitmapDrawable decodeBitmap(Object[] params)
		{
			this.data = params[0];
			String dataString = String.valueOf(this.data);
			BitmapDrawable drawable = null;
			Bitmap bitmap = null;

			synchronized (pauseWorkLock)
			{
				// Waits while paused; setPauseWork(false) and onCancelled notify the lock, and an
				// interrupt just goes back to the loop check.
				while ((pauseWork)&&(!isCancelled()))
				{
					try
					{
						pauseWorkLock.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			// Each stage rechecks cancel, attachment and early exit, so a task whose view has
			// moved on stops before the costly processBitmap.
			if ((imageCache != null)&&(!isCancelled())&&(getAttachedImageView() != null)&&(!exitTasksEarly))
			{
				bitmap = imageCache.getCachedBitmap(dataString);
			}

			if ((bitmap == null)&&(!isCancelled())&&(getAttachedImageView() != null)&&(!exitTasksEarly))
			{
				bitmap = processBitmap(params[0]);
			}

			if (bitmap != null)
			{
				// Chooses between the platform BitmapDrawable and CompatBitmapDrawable; either one
				// is cached under the same key.
				if (StorageUtils.supportsBitmapDrawable())
				{
					drawable = new BitmapDrawable(resources, bitmap);
				}
				else
				{
					drawable = new CompatBitmapDrawable(resources, bitmap);
				}

				if (imageCache != null)
				{
					// A bitmap that came from the cache is wrapped and added again as a new
					// drawable.
					imageCache.addDrawable(dataString, drawable);
				}
			}
			
			return drawable;
		}
	}
	
	private static final class AsyncDrawable extends BitmapDrawable
	{
		private final WeakReference bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, ImageWorker.BitmapWorkerTask bitmapWorkerTask)
		{
			super(res, bitmap);
			this.bitmapWorkerTaskReference = new WeakReference(bitmapWorkerTask);
		}

		public final ImageWorker.BitmapWorkerTask getBitmapWorkerTask()
		{
			return (ImageWorker.BitmapWorkerTask)this.bitmapWorkerTaskReference.get();
		}
	}
	
	private static ImageWorker.BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
	{
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			// Only drawables set by loadImage carry a task; any other drawable, or a null view,
			// gives null.
			if ((drawable instanceof ImageWorker.AsyncDrawable))
			{
				ImageWorker.AsyncDrawable asyncDrawable = (ImageWorker.AsyncDrawable)drawable;

				return asyncDrawable.getBitmapWorkerTask();
			}
		}

		return null;
	}
	
	public final void setPauseWork(boolean pauseWork)
	{
		synchronized (this.pauseWorkLock)
		{
			this.pauseWork = pauseWork;
			// Pausing needs no notify; only clearing the flag wakes the waiters.
			if (!this.pauseWork)
			{
				this.pauseWorkLock.notifyAll();
			}
		}
	}

	protected final void clearCache()
	{
		if (this.imageCache != null)
		{
			this.imageCache.clear();
		}
	}

	public final void flushCache()
	{
		if (this.imageCache != null)
		{
			this.imageCache.flush();
		}
	}

	public final void closeCache()
	{
		if (this.imageCache != null)
		{
			this.imageCache.close();
		}
	}

	protected final void destroyCache()
	{
		if (this.imageCache != null)
		{
			this.imageCache.destroy();
			// Setting the field to null makes every later cache call and INIT_COMMAND do nothing
			// until addImageCache sets a new cache.
			this.imageCache = null;
		}
	}

	public final void closeCacheAsync()
	{
		new CommandTask().execute(new Object[] {CLOSE_COMMAND});
	}

	public final void destroyCacheAsync()
	{
		new CommandTask().execute(new Object[] {DESTROY_COMMAND});
	}

	/**
	 * Called on the worker thread on a cache miss, with the object passed to loadImage; returning
	 * null leaves the loading placeholder in the view.
	 */
	protected abstract Bitmap processBitmap(Object data);
}

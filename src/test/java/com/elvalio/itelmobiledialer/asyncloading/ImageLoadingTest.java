/*
 * Checks the two-level image cache and the loader built on it, using the fragment manager of a
 * fully started activity so cache instances can be looked up by name. One test overfills a small
 * memory cache and checks eviction, the disk copy surviving close and reopen, removal and
 * clearing. Another drives ImageLoader from placeholder to faded-in contact picture, then reuses
 * the cached copy from a second loader. The third checks decoding with power-of-two subsampling.
 * Cache commands run on AsyncTask's serial executor, so tests queue a latch behind them before
 * reading results.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.ims.ContactImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest
{
	private FragmentActivity activity;
	private FragmentManager fm;

	@Before
	public void setUp()
	{
		// The activity is set up fully so its support fragment manager belongs to a running
		// activity when passed to ImageCache.getInstance.
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fm = activity.getSupportFragmentManager();
	}

	private BitmapDrawable drawable(int width, int height)
	{
		// ARGB_8888 uses four bytes per pixel, so an 80x60 drawable weighs 19200 bytes, about
		// 18.75 KB.
		return new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	/** Waits for the cache commands queued so far (they run one after another). */
	private static void commandsDone() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so countDown runs only after every
		// command queued before it has finished; the asserted await turns a hang into a failure
		// after ten seconds.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private void savePicture(String number, int width, int height) throws Exception
	{
		// The PNG goes to the path ContactImageLoader gives for this number, which is where later
		// loads of the number look; try-with-resources closes the stream even if compress throws.
		try (FileOutputStream out = new FileOutputStream(ContactImageLoader.getImageFile(activity, number)))
		{
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void cacheKeepsRecentDrawablesInMemoryAndAllBitmapsOnDisk()
	{
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(activity, "thumbs");
		params.memoryCacheSize = 60; // KB: one 80x60 ARGB bitmap is 18 KB
		ImageCache cache = ImageCache.getInstance(fm, params);
		// The disk tier must be opened before disk reads: the evicted "a" below can only come back
		// from disk.
		cache.initDiskCache();
		for (String key : new String[] { "a", "b", "c", "d" })
		{
			cache.addDrawable(key, drawable(80, 60));
		}
		// Four drawables of about 18.75 KB make 75 KB, over the 60 KB limit, so the oldest, "a",
		// is out of memory while "d", the newest, stays.
		assertNull(cache.getCachedDrawable("a"));
		assertNotNull(cache.getCachedDrawable("d"));
		// The disk copy keeps the original 80x60 size.
		assertEquals(80, cache.getCachedBitmap("a").getWidth());
		assertEquals(60, cache.getCachedBitmap("a").getHeight());

		AppHost.idle();
		// After idling, the same cache name yields the same instance and a different name a
		// different one.
		assertSame(cache, ImageCache.getInstance(fm, new ImageCache.ImageCacheParams(activity, "thumbs")));
		assertNotSame(cache, ImageCache.getInstance(fm, new ImageCache.ImageCacheParams(activity, "propicthumbs")));

		// removeBitmap drops the key from both memory and disk.
		cache.removeBitmap("d");
		assertNull(cache.getCachedDrawable("d"));
		assertNull(cache.getCachedBitmap("d"));

		// Closed, the disk is out of reach; opened again, its pictures are there.
		cache.flush();
		// flush runs before close so what was added is written out before the disk tier is shut.
		cache.close();
		assertNull(cache.getCachedBitmap("a"));
		cache.initDiskCache();
		assertNotNull(cache.getCachedBitmap("a"));

		// clear empties both tiers yet leaves the cache usable: "e" added afterwards is readable
		// at once.
		cache.clear();
		assertNull(cache.getCachedDrawable("c"));
		assertNull(cache.getCachedBitmap("a"));
		cache.addDrawable("e", drawable(8, 8));
		assertNotNull(cache.getCachedBitmap("e"));
	}

	@Test
	public void workerShowsThePlaceholderThenTheContactPictureAndCachesIt() throws Exception
	{
		// A 64x48 picture loaded by a loader of size 32 comes out 32x32, so the size is applied to
		// both sides.
		savePicture("555", 64, 48);
		Bitmap placeholder = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ImageLoader loader = new ImageLoader(activity, 32);
		loader.setLoadingImage(placeholder);
		loader.addImageCache(fm, new ImageCache.ImageCacheParams(activity, "thumbs"));
		loader.initCache();
		// Waits for the disk open queued by initCache before the first load.
		commandsDone();

		ImageView view = new ImageView(activity);
		loader.loadImage("555", view, false);
		// The placeholder is set synchronously, before the background load finishes.
		assertSame(placeholder, ((BitmapDrawable) view.getDrawable()).getBitmap());
		AppHost.waitFor(() -> view.getDrawable() instanceof TransitionDrawable);
		// The loaded picture arrives as layer 1 of a TransitionDrawable.
		Bitmap shown = ((BitmapDrawable) ((TransitionDrawable) view.getDrawable()).getDrawable(1)).getBitmap();
		assertEquals(32, shown.getWidth());
		assertEquals(32, shown.getHeight());

		// The next start keeps what the last one cached, in memory and on disk.
		ImageLoader next = new ImageLoader(activity, 32);
		// A second loader on the same "thumbs" cache shares the instance the first one filled.
		next.addImageCache(fm, new ImageCache.ImageCacheParams(activity, "thumbs"));
		next.initCache();
		commandsDone();
		ImageView again = new ImageView(activity);
		next.loadImage("555", again, false);
		// The exact Bitmap object comes straight from memory and is set without a transition.
		assertSame(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());
		assertNotNull(ImageCache.getInstance(fm, new ImageCache.ImageCacheParams(activity, "thumbs")).getCachedBitmap("555"));

		// A refresh drops the cached picture and loads the new one; with no cache too.
		savePicture("555", 10, 10);
		// Size 0 with no cache attached: the picture is loaded unscaled and nothing is cached.
		ImageLoader unscaled = new ImageLoader(activity, 0);
		for (ImageLoader worker : new ImageLoader[] { next, unscaled })
		{
			ImageView fresh = new ImageView(activity);
			// true forces a reload past the cached 32x32 copy, so the new 10x10 file is read: 32
			// wide after scaling by next, 10 wide from unscaled.
			worker.loadImage("555", fresh, true);
			AppHost.waitFor(() -> fresh.getDrawable() instanceof TransitionDrawable);
			Bitmap reloaded = ((BitmapDrawable) ((TransitionDrawable) fresh.getDrawable()).getDrawable(1)).getBitmap();
			assertEquals(worker == next ? 32 : 10, reloaded.getWidth());
		}
	}

	@Test
	public void contactPicturesDecodeSubsampledAndScaled() throws Exception
	{
		savePicture("777", 400, 200);
		String path = ContactImageLoader.getImageFile(activity, "777").getPath();
		// Zero width and height decode at full size, 400 wide.
		assertEquals(400, ContactImageLoader.decodeFile(path, 0, 0).getWidth());
		// Subsampled by powers of two, never below the size asked for.
		Bitmap sampled = ContactImageLoader.decodeFile(path, 90, 40);
		// For 90x40, halving 400x200 gives 200x100, then 100x50, both still at least 90x40; one
		// more halving would give 50x25, below the request, so the sample stops at 100x50.
		assertEquals(100, sampled.getWidth());
		assertEquals(50, sampled.getHeight());
		// A null bitmap scales to null, and a number with no saved picture loads as null.
		assertNull(ContactImageLoader.scaleBitmap(null, 10, 10));
		assertNull(ContactImageLoader.loadContactPhoto(activity, "888", 10, 10));
		assertEquals(new BitmapSize(400, 200).width, ImageUtils.getBitmapSize(path).width);
		assertEquals(200, ImageUtils.getBitmapSize(path).height);
	}
}

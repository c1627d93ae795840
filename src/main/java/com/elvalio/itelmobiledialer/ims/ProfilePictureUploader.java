/*
 * upload starts a named thread that decodes the file, compresses it to JPEG at quality 90 and
 * sends it through post. Only after a 2xx answer does it write the same bytes to the own-picture
 * file from ContactImageLoader.getImageFile. The outcome goes to the main thread through handler,
 * where the toast, the image view and both local broadcasts run. The changestatus broadcast
 * carries an empty string array as its extra.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Uploads the user's new profile picture (a JPEG of at most about 256 pixels a side) to the
 * server's picture store, as one multipart/form-data part named "picture"; on success keeps it as
 * the user's own picture, shows it, says "uploadComplete", and has the engine publish the status
 * again so that others load the new picture.
 */
public final class ProfilePictureUploader
{
	private final Context context;
	/**
	 * Bound to the main looper, so posted results run on the UI thread whichever thread built the
	 * uploader.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ProfilePictureUploader(Context context)
	{
		// Only the application context is kept, and the background thread uses only that.
		this.context = context.getApplicationContext();
	}

	/** In the background: posts the picture at path to baseUrl + "/upload?user=" + user. */
	public void upload(final String baseUrl, final ImageView imageView, final String user, final String password,
			final String path)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				final Bitmap picture = ContactImageLoader.decodeFile(path, 256, 256);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				boolean sent = false;
				try
				{
					picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
					sent = post(baseUrl + "/upload?user=" + URLEncoder.encode(user, "UTF-8"), user, password,
							jpeg.toByteArray());
					if (sent)
					{
						// Saved only after the server accepted, so a failed upload leaves the
						// earlier local picture in place.
						try (OutputStream file = new FileOutputStream(ContactImageLoader.getImageFile(context, null)))
						{
							jpeg.writeTo(file);
						}
					}
				}
				catch (IOException | RuntimeException e)
				{
					// An IOException or RuntimeException while compressing, posting or saving is a
					// failure, so a picture that posted but could not be saved also counts as not
					// sent.
					sent = false;
				}
				final boolean done = sent;
				handler.post(new Runnable()
				{
					public void run()
					{
						// On failure only the toast shows; the image view and both broadcasts are
						// left alone.
						if (!done)
						{
							Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT).show();
							return;
						}
						imageView.setImageBitmap(picture);
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("uploadComplete"));
						Intent status = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						status.putExtra("changestatus", new String[0]);
						LocalBroadcastManager.getInstance(context).sendBroadcast(status);
					}
				});
			}
		}, "picture-upload").start();
	}

	/** True when the server took the picture (a 2xx answer). */
	private static boolean post(String url, String user, String password, byte[] picture) throws IOException
	{
		// The boundary is built from the clock, so it differs from one upload to the next.
		String boundary = "picture" + System.currentTimeMillis();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// HTTP Basic authentication: the base64 of user:password, encoded as UTF-8.
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = connection.getOutputStream())
		{
			// A single part: the opening boundary, its headers and a blank line, then the raw JPEG
			// bytes, then the closing boundary with two trailing dashes.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"" + user
					+ ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(picture);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode waits for the answer; the body is never read.
		int status = connection.getResponseCode();
		connection.disconnect();
		// Example: 200 and 204 divide to 2, so true; 302 and 401 divide to 3 and 4, so false.
		return status / 100 == 2;
	}
}

/*
 * Owns one android.hardware.Camera at a time and drives it in a fixed order: openCamera,
 * setPreviewSize, setPreviewDisplay, then startPreview. startPreview registers this object as the
 * preview callback, so each frame goes to the encoder along with the sensor's mount angle.
 * switchCamera releases the camera, then repeats that order on the other camera id, reusing the
 * saved surface holder. The static ready flag is shared by all instances and follows open and
 * release.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;

import java.io.IOException;

/**
 * The video call's camera (android.hardware.Camera): opens the front or the back camera, shows
 * its preview in the small window and hands every preview frame (NV21) to the encoder, with the
 * turn that makes it stand upright in portrait.
 */
public class CameraController implements Camera.PreviewCallback
{
	/**
	 * Static, so isReady reports on whichever instance opened or released a camera last.
	 */
	private static volatile boolean ready;

	private Camera camera;
	private Camera.CameraInfo info = new Camera.CameraInfo();
	private Encoder encoder;
	private SurfaceHolder display;

	public CameraController(Context context)
	{
	}

	/** True while a camera is open; false again once released. */
	public static boolean isReady()
	{
		return ready;
	}

	public static boolean hasCamera(int id)
	{
		return id >= 0 && id < Camera.getNumberOfCameras();
	}

	/** Opens camera id for a screen in orientation (a Configuration.ORIENTATION_ value). */
	public boolean openCamera(int id, int orientation)
	{
		try
		{
			camera = Camera.open(id);
		}
		catch (RuntimeException e)
		{
			Log.e("CameraController", "cannot open camera " + id, e);
			return false;
		}
		Camera.getCameraInfo(id, info);
		ready = true;
		// Landscape maps to Surface.ROTATION_90 and anything else to ROTATION_0, so the preview is
		// turned once right after opening.
		onRotationChanged(orientation == Configuration.ORIENTATION_LANDSCAPE ? Surface.ROTATION_90 : Surface.ROTATION_0, 0, 0);
		return true;
	}

	/** Sets the preview to width x height; false when the camera has no such size. */
	public boolean setPreviewSize(int width, int height)
	{
		// Needs an open camera; only an exact match of both width and height is accepted.
		Camera.Parameters parameters = camera.getParameters();
		for (Camera.Size size : parameters.getSupportedPreviewSizes())
		{
			if (size.width == width && size.height == height)
			{
				parameters.setPreviewSize(width, height);
				parameters.setPreviewFormat(ImageFormat.NV21);
				camera.setParameters(parameters);
				return true;
			}
		}
		return false;
	}

	public void setEncoder(Encoder encoder)
	{
		this.encoder = encoder;
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException
	{
		display = holder;
		camera.setPreviewDisplay(holder);
	}

	public void startPreview()
	{
		// The callback is set before the preview starts, so the first frame already reaches
		// onPreviewFrame.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c)
	{
		if (encoder != null)
		{
			// info.orientation is the sensor's mount angle filled in by openCamera, not the screen
			// rotation; frames that arrive before setEncoder are dropped.
			encoder.encodeFrame(data, info.orientation);
		}
	}

	/** Turns the preview to the screen's rotation (a Surface.ROTATION_ value); the frames sent stay upright in portrait. */
	public void onRotationChanged(int rotation, int width, int height)
	{
		// Surface.ROTATION_ values run from 0 to 3, so times 90 gives degrees. A back camera
		// mounted at 90 in portrait gives (90 - 0 + 360) % 360 = 90. A front camera mounted at 270
		// with the screen at 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. The front
		// formula subtracts from 360 because that preview is mirrored.
		int degrees = rotation * 90;
		camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
				? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360);
	}

	/** Goes over to the other camera (VideoCallFrameActivity.previewState), keeping the encoder and the preview window. */
	public void switchCamera(int width, int height, int orientation)
	{
		// Releases first, which also clears ready until openCamera succeeds.
		release();
		// Flips between ids 0 and 1; the new id stays in the shared previewState even when opening
		// fails.
		VideoCallFrameActivity.previewState = 1 - VideoCallFrameActivity.previewState;
		if (openCamera(VideoCallFrameActivity.previewState, orientation) && setPreviewSize(width, height))
		{
			try
			{
				setPreviewDisplay(display);
				startPreview();
			}
			catch (IOException e)
			{
				Log.e("CameraController", "no preview", e);
			}
		}
	}

	public void release()
	{
		ready = false;
		if (camera != null)
		{
			// The callback is removed before stopping, so no frame reaches the encoder after
			// release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}

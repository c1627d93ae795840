/*
 * Runs the camera preview and encoder of a video call activity as the preview surface comes and
 * goes. On creation it reuses or builds the camera controller, picks camera 1 if present (else 0),
 * opens it at the activity's orientation and codec size, makes an encoder and starts the preview
 * into the surface; each failure finishes the activity. On destruction it releases the controller,
 * then stops and releases the encoder. The state lives on the activity: its controller and encoder
 * fields and the static preview state.
 */
package com.elvalio.itelmobiledialer.video;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.mobiledialer.apollo.max_tone.R;

final class EncodingCallback implements SurfaceHolder.Callback
{
	final VideoCallFrameActivity activity;
	EncodingCallback(VideoCallFrameActivity videoCallFrameActivity) {

		this.activity = videoCallFrameActivity;
	}

	public final void surfaceCreated(SurfaceHolder holder)
	{
		Log.i("encodingCallback","surfaceCreated");
		// A new controller is built only when none exists or the camera is not ready; otherwise
		// the opened camera is kept as it is.
		if(activity.previewLayoutHelper==null||!CameraController.isReady())
		{
			activity.previewLayoutHelper = new CameraController(activity.getApplicationContext());

			if (CameraController.hasCamera(1)) {
				VideoCallFrameActivity.previewState = 1;
			} else {
				// Without camera 1, camera 0 is used and the switch button is hidden.
				VideoCallFrameActivity.previewState = 0;

				((ImageView) activity.findViewById(R.id.cameraSwitchButton)).setVisibility(View.GONE);
			}

			if (!activity.previewLayoutHelper.openCamera(VideoCallFrameActivity.previewState, VideoCallFrameActivity.orientation)) {
				Log.e("Camera", "Failed to open camera");
				// finish activity
				activity.finish();
				return;
			}
			// The preview is sized to the activity's codec width and height, and a failure here
			// also ends the activity.
			if (!activity.previewLayoutHelper.setPreviewSize(activity.codecWidth, activity.codecHeight)) {
				Log.e("Camera", "Failed to access camera");
				activity.finish();
				return;
			}
		}

		// A fresh encoder is made on every surface creation, even when the controller was reused.
		activity.encoder = activity.createEncoder();

		if(activity.encoder == null) {

			Log.e("VideoCallFrameActivity", "Encoder is null! Exiting...");
			Toast.makeText(activity.getApplicationContext(), "Video not available! Encoder is null.", Toast.LENGTH_LONG).show();
			activity.finish();
			return;
		}
		Log.d("VideoCallFrameActivity", "encodingCallback surfaceCreated");
		try {

			activity.previewLayoutHelper.setEncoder(activity.encoder);
			activity.previewLayoutHelper.setPreviewDisplay(holder);
			activity.previewLayoutHelper.startPreview();

		} catch (Exception ex) {
			ex.printStackTrace();
			activity.finish();
		}

	}

	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d("VideoCallFrameActivity", "encodingCallback surfaceChanged");
		// Keeps the preview drawn above other surfaces on each format or size change.
		VideoCallFrameActivity.cameraPreview.setZOrderOnTop(true);
	}

	public final void surfaceDestroyed(SurfaceHolder holder)
	{

		Log.w("VideoCallFrameActivity","encodingCallback surfaceDestroyed");
		try
		{
			// If release throws, the encoder is not stopped and a kill-video broadcast with an
			// empty argument is sent instead.
			if (activity.previewLayoutHelper != null) {

				activity.previewLayoutHelper.release();
			}

			if (activity.encoder != null) {

				activity.encoder.stop();
				activity.encoder.release();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			VideoCallFrameActivity.sendKillVideoBroadcast(activity,"");
		}

	}

}

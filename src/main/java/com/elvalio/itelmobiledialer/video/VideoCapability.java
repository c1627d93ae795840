package com.elvalio.itelmobiledialer.video;

import android.hardware.Camera;
import android.os.Build;

import com.elvalio.itelmobiledialer.video.encoding.Encoder;

/**
 * Whether this device can make video calls: Android 4.1 or later (MediaCodec), a camera, and an
 * H.264 encoder, the format that calls offer first.
 */
public final class VideoCapability
{
	private VideoCapability()
	{
	}

	public static boolean isSupported()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Camera.getNumberOfCameras() > 0 && Encoder.findEncoder("video/avc") != null;
	}
}

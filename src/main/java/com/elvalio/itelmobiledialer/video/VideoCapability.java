package com.elvalio.itelmobiledialer.video;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Whether this device can make video calls: Android 4.1 or later, a camera, and an H.264 encoder.
 */
public final class VideoCapability
{
	private VideoCapability()
	{
	}

	public static boolean isSupported()
	{
		if (Build.VERSION.SDK_INT < 16 || Camera.getNumberOfCameras() == 0)
		{
			return false;
		}
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++)
		{
			MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
			if (codec.isEncoder())
			{
				for (String type : codec.getSupportedTypes())
				{
					if ("video/avc".equalsIgnoreCase(type))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
}

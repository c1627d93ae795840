/*
 * Touch handler for the video call's preview surface. Each event goes first to a GestureDetector,
 * whose double tap toggles the activity's preview size. A down event then records the grab offset,
 * and each move places the preview at that offset, kept inside the layout.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

/**
 * Moves the camera preview with the finger, within the screen's layout, and switches it between
 * its medium and small size on a double tap.
 */
public class PreviewTouchListener implements View.OnTouchListener
{
	private final SurfaceView preview;
	private final RelativeLayout layout;
	private final GestureDetector doubleTap;
	private float offsetX, offsetY;

	public PreviewTouchListener(Context context, final VideoCallFrameActivity activity, SurfaceView preview,
			RelativeLayout layout)
	{
		this.preview = preview;
		this.layout = layout;
		doubleTap = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				// Any size other than "MEDIUM", null included, switches to medium.
				if ("MEDIUM".equals(activity.previewSize))
				{
					activity.setPreviewSmall();
				}
				else
				{
					activity.setPreviewMedium();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		doubleTap.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			// Raw coordinates are relative to the screen and do not change as the view moves, so
			// this offset keeps the grabbed point under the finger.
			offsetX = preview.getX() - event.getRawX();
			offsetY = preview.getY() - event.getRawY();
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
		{
			// Clamped to the range 0 through layout width minus preview width. With 1080 and 360
			// the range is 0 to 720, so raw 900 plus offset -50 lands at 720.
			preview.setX(Math.max(0, Math.min(event.getRawX() + offsetX, layout.getWidth() - preview.getWidth())));
			preview.setY(Math.max(0, Math.min(event.getRawY() + offsetY, layout.getHeight() - preview.getHeight())));
		}
		// Returning true keeps the whole gesture coming to this listener, which the double-tap
		// detector needs.
		return true;
	}
}

/*
 * Wraps a SurfaceHolder and fetches its Surface on each call, so a player gets the holder's
 * surface as it is when the codec is configured.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.view.Surface;
import android.view.SurfaceHolder;

/** The surface a player draws on: that of the video view's holder. */
public final class RenderingSurface
{
	private final SurfaceHolder holder;

	public RenderingSurface(SurfaceHolder holder)
	{
		this.holder = holder;
	}

	public Surface getSurface()
	{
		return holder.getSurface();
	}
}

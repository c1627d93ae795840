/*
 * Sets the player contract: give a size and a surface, feed frames with decode, then stop and
 * release. HardwareVideoPlayer implements it with MediaCodec.
 */
package com.elvalio.itelmobiledialer.video.player;

/** Shows the peer's video: decodes its frames onto a surface. */
public abstract class VideoPlayer
{
	public abstract void setVideoSize(int width, int height);

	public abstract void setSurface(RenderingSurface surface);

	/** Takes one whole frame (an access unit or a picture, with its start codes), of timeUs. */
	public abstract void decode(byte[] frame, long timeUs);

	public abstract void stop();

	public abstract void release();
}

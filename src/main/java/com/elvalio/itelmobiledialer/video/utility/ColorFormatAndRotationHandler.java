/*
 * Rotates an NV21 camera frame and repacks its chroma for an encoder, writing into an array the
 * caller owns. The output size is static state set by setFrameSize, which must be called before
 * convert; the input size follows from it and the rotation. Luma and then chroma are walked per
 * output sample, and source() maps each one back to its input index.
 */
package com.elvalio.itelmobiledialer.video.utility;

/**
 * Turns a camera preview frame (NV21, as the sensor lies) into an encoder input frame: turned
 * upright and laid out as the encoder takes YUV 4:2:0, planar (I420) or semi-planar (NV12).
 */
public final class ColorFormatAndRotationHandler
{
	/** The size of the encoder's frames, after turning. */
	private static int width, height;

	private ColorFormatAndRotationHandler()
	{
	}

	public static void setFrameSize(int frameWidth, int frameHeight)
	{
		width = frameWidth;
		height = frameHeight;
	}

	/**
	 * Turns nv21 clockwise by degrees (0, 90, 180 or 270) into out, a frame of the set size; turned
	 * by 90 or 270, nv21 is that frame lying on its side (height wide, width high).
	 */
	public static void convert(byte[] nv21, int degrees, boolean planar, byte[] out)
	{
		// A 90 or 270 turn swaps the dimensions: a 240x320 output is read from a 320x240 input.
		boolean side = degrees == 90 || degrees == 270;
		int inWidth = side ? height : width;
		int inHeight = side ? width : height;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				out[y * width + x] = nv21[source(x, y, inWidth, inHeight, degrees)];
			}
		}
		int frame = width * height;
		int chromaWidth = width / 2;
		for (int y = 0; y < height / 2; y++)
		{
			for (int x = 0; x < chromaWidth; x++)
			{
				// NV21 chroma is one interleaved V,U pair per 2x2 block, so the pair index is
				// doubled; s holds V and s + 1 holds U.
				int s = frame + 2 * source(x, y, inWidth / 2, inHeight / 2, degrees);
				int d = y * chromaWidth + x;
				if (planar)
				{
					// I420 writes the whole U plane first, then V after a quarter-frame offset;
					// NV12 interleaves U then V.
					out[frame + d] = nv21[s + 1];
					out[frame + frame / 4 + d] = nv21[s];
				}
				else
				{
					out[frame + 2 * d] = nv21[s + 1];
					out[frame + 2 * d + 1] = nv21[s];
				}
			}
		}
	}

	/** The index in a plane of inWidth x inHeight of the sample that lands on (x, y) once turned. */
	private static int source(int x, int y, int inWidth, int inHeight, int degrees)
	{
		switch (degrees)
		{
			case 90:
				// Example: an input 4 wide and 2 high turned 90 degrees; output (0,0) reads
				// (2-1-0)*4+0 = 4, the input's bottom-left sample, as a clockwise turn needs.
				return (inHeight - 1 - x) * inWidth + y;
			case 180:
				return (inHeight - 1 - y) * inWidth + inWidth - 1 - x;
			case 270:
				return x * inWidth + inWidth - 1 - y;
			default:
				return y * inWidth + x;
		}
	}
}

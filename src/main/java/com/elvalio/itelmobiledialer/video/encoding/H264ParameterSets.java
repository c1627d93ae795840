package com.elvalio.itelmobiledialer.video.encoding;

/**
 * The parameter sets (SPS and PPS) of an H.264 stream as its encoder last gave them; they go out
 * again before every IDR picture, so that a receiver can start there.
 */
public final class H264ParameterSets
{
	byte[] sps;
	byte[] pps;
}

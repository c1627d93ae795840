/*
 * One static volatile counter; the private constructor keeps the class from being instantiated.
 */
package com.elvalio.itelmobiledialer.media;

/**
 * The number of audio frames captured in the current call.
 */
public final class CaptureCounter
{
	public static volatile int count;

	private CaptureCounter()
	{
	}
}

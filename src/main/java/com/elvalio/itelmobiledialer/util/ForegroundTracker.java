package com.elvalio.itelmobiledialer.util;

/**
 * Knows whether one of the app's screens is in front, so that the engine can tell an open screen
 * from one that needs a notification. A screen marks itself when it resumes and when it pauses; the
 * next screen resumes after the last one paused.
 */
public final class ForegroundTracker
{
	private static volatile boolean inForeground;

	private ForegroundTracker()
	{
	}

	public static void activityResumed()
	{
		inForeground = true;
	}

	public static void activityPaused()
	{
		inForeground = false;
	}

	public static boolean isInForeground()
	{
		return inForeground;
	}
}

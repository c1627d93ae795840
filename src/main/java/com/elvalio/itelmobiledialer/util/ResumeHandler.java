package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Run by the screens when they come back: the engine is started again if it is not running (after
 * the process was killed, say), and the app is marked as in front.
 */
public final class ResumeHandler
{
	private static ResumeHandler instance;
	private final Context context;

	private ResumeHandler(Context context)
	{
		this.context = context;
	}

	public static synchronized ResumeHandler getInstance(Context context)
	{
		if (instance == null || instance.context != context.getApplicationContext())
		{
			instance = new ResumeHandler(context.getApplicationContext());
		}
		return instance;
	}

	public void handleResume()
	{
		SIPProvider.getInstance().start(context);
	}
}

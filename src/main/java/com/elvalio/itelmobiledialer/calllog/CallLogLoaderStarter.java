/*
 * Pairs a fragment with its own loader callbacks, so one posted instance starts exactly that
 * fragment's call log loader.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;

/**
 * Starts a call log page's loader (id 0) once the posting callback has returned. Paging later
 * restarts the same loader.
 */
final class CallLogLoaderStarter implements Runnable
{
	private final Fragment fragment;
	private final LoaderManager.LoaderCallbacks callbacks;

	<F extends Fragment & LoaderManager.LoaderCallbacks> CallLogLoaderStarter(F fragment)
	{
		this.fragment = fragment;
		this.callbacks = fragment;
	}

	@Override
	public void run()
	{
		// The check skips the start when the fragment was detached between the post and this run.
		if (fragment.isAdded())
		{
			fragment.getLoaderManager().initLoader(0, null, callbacks);
		}
	}
}

package com.elvalio.itelmobiledialer.asyncloading;

import java.util.concurrent.Executor;

/**
 * The task form that ImageWorker's tasks are written against: an untyped task with a no-argument
 * cancel. The work itself is handed to the platform's AsyncTask (background thread, then the
 * result or the cancellation on the UI thread).
 */
public abstract class AsyncTask
{
	public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;

	private final android.os.AsyncTask<Object, Void, Object> task = new android.os.AsyncTask<Object, Void, Object>()
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			return AsyncTask.this.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			AsyncTask.this.onPostExecute(result);
		}

		@Override
		protected void onCancelled(Object result)
		{
			AsyncTask.this.onCancelled(result);
		}
	};

	protected abstract Object doInBackground(Object[] params);

	protected void onPostExecute(Object result)
	{
	}

	protected void onCancelled(Object result)
	{
	}

	/** Runs on the serial executor, one task after another. */
	public final AsyncTask execute(Object... params)
	{
		task.execute(params);
		return this;
	}

	public final AsyncTask executeOnExecutor(Executor executor, Object... params)
	{
		task.executeOnExecutor(executor, params);
		return this;
	}

	/** Cancels the task and interrupts its thread; onCancelled replaces onPostExecute. */
	public final boolean cancel()
	{
		return task.cancel(true);
	}

	public final boolean isCancelled()
	{
		return task.isCancelled();
	}
}

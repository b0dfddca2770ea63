package com.fenvator.app.sharyshop.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on AsyncTask's thread pool, side by side with other tasks, instead of
 * AsyncTask's single serial queue.
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Starts the task without parameters on the thread pool; doInBackground gets a null array.
	 * An empty array made here would be an Object[], which the Void... of subclasses cannot take.
	 * @return this task
	 */
	@SuppressWarnings("unchecked")
	public final ParallelAsyncTask<Params, Progress, Result> execute() {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Params[]) null);
		return this;
	}

	/**
	 * Redeclared so that classes of this package can deliver a result directly, without running
	 * the task.
	 */
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
	}
}

/*
 * Deletes the given paths on an AsyncTask worker thread and hands one combined result to the
 * callback on the main thread.
 */
package com.mivorio.musik.instrumental;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Starts true, so zero paths report success.
		boolean success = true;
		for (String path : paths)
		{
			// A failed delete sets false but the loop goes on, so every path is still tried.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null) callback.onDeleteResult(success);
	}
}

package com.torvilia.osthoteltransylvania;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells its callback on the main thread whether
 * every one was deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	
	interface DeleteCallback {
		void onDeleted(boolean success);
	}
	
	private final DeleteCallback callback;
	
	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}

}

package com.garvaro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used.
		File file = new File(paths[0]);
		file.delete();
		// True also when the file did not exist; the result of delete() is not relied on.
		return !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Runs on the main thread; the callback must not be null.
		callback.onResult(success);
	}
}

package com.lanlazo.snoopdogg;

import android.os.AsyncTask;

import java.io.File;

/*
	Deletes the given files in the background and tells the callback on the main thread
	whether every one of them was deleted.
*/
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteComplete(boolean ok);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for(String path : paths) {
			ok &= new File(path).delete();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		callback.onDeleteComplete(ok);
	}
}

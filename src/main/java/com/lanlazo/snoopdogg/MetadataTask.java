package com.lanlazo.snoopdogg;

import android.os.AsyncTask;

/*
	Reads the metadata of a track in the background and hands it, or null on failure,
	to its listener on the main thread. A cancelled task hands on nothing.
*/
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {

	public interface OnMetadataListener {
		void onMetadataLoaded(ShoutcastMetadata metadata);
	}

	private final OnMetadataListener listener;

	protected MetadataTask(OnMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}
}

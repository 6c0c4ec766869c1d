package com.lanlazo.snoopdogg;

/*
	One entry of the audio cache map: the state of a track's cached copy, whether its
	file is in the cache (flagged), the file's path and the saved playback progress.
*/
public class CacheItem {

	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public boolean flagged;			// the downloaded file is in the cache
	public String filePath = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	// an item for a key the map does not hold
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.flagged = flagged;
		item.filePath = filePath;
		item.state = state;
		item.progress = progress;
		return item;
	}
}

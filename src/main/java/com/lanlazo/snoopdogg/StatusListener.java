package com.lanlazo.snoopdogg;

// Told by AudioCacheMap when the state of an entry changes.
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}

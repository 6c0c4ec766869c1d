package com.lanlazo.snoopdogg;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
	Action SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
	is not the service's current file, and answers SAVED, CANCELLED or ERROR with the request's
	extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...). The map the service still holds for that
	file is updated too, so a later save of it keeps the entry. Started with
	startForegroundService, so it goes foreground at once.
*/
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled;		// set when the service is stopped while updating

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra("com.lanlazo.snoopdogg.extra.KEY");
		String path = intent.getStringExtra("com.lanlazo.snoopdogg.extra.PATH");
		String result;
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if(cache == null) {
				cache = new AudioCacheMap(null);
				try {
					cache.read(this, filename);
				}
				catch(FileNotFoundException e) {
					// a new file holds just this entry
				}
			}
			cache.setPath(key, path);
			cache.setFlag(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cache.write(this, filename);
			result = "SAVED";
		}
		catch(IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		if(cancelled) {
			result = "CANCELLED";
		}
		AudioCacheLoader.answer(this, "com.lanlazo.snoopdogg.AudioCacheUpdater.broadcast." + result, intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}

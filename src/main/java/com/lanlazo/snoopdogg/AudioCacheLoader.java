package com.lanlazo.snoopdogg;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
	Reads a cache file from the app's files into a new AudioCacheMap, hands it to
	AudioCacheService.putCache under the filename and answers LOADED, FILE_NOT_FOUND,
	CANCELLED or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
*/
public class AudioCacheLoader extends IntentService {

	private volatile boolean cancelled;		// set when the service is stopped while loading

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = new AudioCacheMap(null);
		String result;
		try {
			cache.read(this, filename);
			result = "LOADED";
		}
		catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch(IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		if(cancelled) {
			result = "CANCELLED";
		}
		else if(result.equals("LOADED")) {
			AudioCacheService.putCache(filename, cache);
		}
		answer(this, "com.lanlazo.snoopdogg.AudioCacheLoader.broadcast." + result, intent);
	}

	// answers a request with a local broadcast of the action that carries the request's extras
	static void answer(Context context, String action, Intent request) {
		Intent bi = new Intent(action);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(bi);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}

package com.lanlazo.snoopdogg;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/*
	Writes the map AudioCacheService.getCache holds for FILENAME to that file in the app's
	files and answers SAVED, CANCELLED or ERROR with the request's extras. Started with
	startForegroundService, so it goes foreground at once.
*/
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;		// set when the service is stopped while saving

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// the foreground notification of the saver and the updater, on AudioCacheService's channel
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_save_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if(cache != null) {
			try {
				cache.write(this, filename);
				result = "SAVED";
			}
			catch(IOException e) {
				result = "ERROR";
			}
		}
		if(cancelled) {
			result = "CANCELLED";
		}
		AudioCacheLoader.answer(this, "com.lanlazo.snoopdogg.AudioCacheSaver.broadcast." + result, intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}

package com.lanlazo.snoopdogg;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
	Service that makes a track the default ringtone, notification or alarm sound: it copies
	the track (an asset under AUDIO_FOLDER, or a remote file) to the shared folder of that
	type, registers the copy with the media store and sets it with RingtoneManager. It
	answers with the local broadcast RINGTONE_SET, or ERROR with the reason in ERROR_MESSAGE.
*/
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.lanlazo.snoopdogg.SetRingtoneService.AUDIO_ITEM");
		String audioFolder = intent.getStringExtra("com.lanlazo.snoopdogg.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.lanlazo.snoopdogg.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, copyTrack(item, audioFolder, type));
			result = new Intent("com.lanlazo.snoopdogg.SetRingtoneService.RINGTONE_SET");
		}
		catch(IOException | SecurityException e) {
			// SecurityException: the write-settings grant was taken back meanwhile
			result = new Intent("com.lanlazo.snoopdogg.SetRingtoneService.ERROR");
			result.putExtra("com.lanlazo.snoopdogg.SetRingtoneService.ERROR_MESSAGE", e.toString());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	// copies the track into the shared folder for the type and registers the copy with the media store; returns its content URI
	private Uri copyTrack(AudioItem item, String audioFolder, int type) throws IOException {
		String directory = Environment.DIRECTORY_RINGTONES;
		if(type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else
		if(type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		String name = Uri.parse(item.url).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		InputStream in;
		if(item.isAsset()) {
			// an asset track is opened as audioFolder + "/" + url, as the player does
			String path = item.url;
			if(audioFolder != null && audioFolder.length() > 0) {
				path = audioFolder + "/" + path;
			}
			in = getAssets().open(path);
		}
		else {
			in = new URL(item.url).openStream();
		}
		try {
			Uri uri;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// since Android 10 the media store makes the file in the shared folder and hands it out for writing
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if(uri == null) {
					throw new IOException("The media store did not take " + name);
				}
				copy(in, getContentResolver().openOutputStream(uri));
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if(uri == null) {
					throw new IOException("The media store did not take " + name);
				}
			}
			return uri;
		}
		finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		finally {
			out.close();
		}
	}
}

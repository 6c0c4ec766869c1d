package com.lanlazo.snoopdogg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/*
	Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
	PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts carrying the request's extras
	(AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME ...).
*/
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.lanlazo.snoopdogg.FileDownloader.action.CANCEL";
	public static final String EXTRA_ACCEPT_HEADER = "com.lanlazo.snoopdogg.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lanlazo.snoopdogg.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.lanlazo.snoopdogg.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.lanlazo.snoopdogg.extra.TOTAL_BYTES";
	private static final long PROGRESS_INTERVAL = 500;		// milliseconds between PROGRESS broadcasts

	/**
	 * URIs whose downloads are to stop. onStartCommand adds them on the main thread, so the cancel
	 * reaches the download already running; the CANCEL intent itself removes its URI once it
	 * comes through the queue, after every download queued before it.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if(ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(from);
			return;
		}
		if(cancelled.contains(from)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		String result = "ERROR";
		String message;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// the MIME type without its parameters, e.g. "text/html" of "text/html; charset=utf-8"
			String type = connection.getContentType();
			type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if(code != HttpURLConnection.HTTP_OK) {
				message = getString(R.string.download_error, code + " " + connection.getResponseMessage());
			}
			else if(refused != null && refused.contains(type)) {
				message = getString(R.string.download_refused, type);
			}
			else {
				result = copy(connection, new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)), intent) ? "DOWNLOADED" : "CANCELLED";
				message = null;
			}
		}
		catch(IOException e) {
			message = getString(R.string.download_error, e.toString());
		}
		finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
		Intent bi = broadcastIntent(intent, result);
		if(message != null) {
			bi.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
	}

	/**
	 * Writes the response body to the file, reporting PROGRESS now and then. Returns false when
	 * the download was cancelled; the file is deleted unless the whole body was written.
	 */
	private boolean copy(HttpURLConnection connection, File file, Intent intent) throws IOException {
		String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		long total = Math.max(connection.getContentLength(), 0);		// 0 when the length is unknown
		long bytes = 0;
		long reported = 0;
		boolean done = false;
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1) {
				if(cancelled.contains(from)) {
					return false;
				}
				out.write(buffer, 0, count);
				bytes += count;
				long now = System.currentTimeMillis();
				if(now - reported >= PROGRESS_INTERVAL) {
					reported = now;
					Intent bi = broadcastIntent(intent, "PROGRESS");
					bi.putExtra(EXTRA_PROGRESS_BYTES, bytes);
					bi.putExtra(EXTRA_TOTAL_BYTES, total);
					LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
				}
			}
			done = true;
			return true;
		}
		finally {
			in.close();
			out.close();
			if(!done) {
				file.delete();
			}
		}
	}

	private Intent broadcastIntent(Intent intent, String name) {
		Intent bi = new Intent("com.lanlazo.snoopdogg.FileDownloader.broadcast." + name);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtras(intent);
		return bi;
	}

	private void broadcast(Intent intent, String name) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(intent, name));
	}
}

package com.lanlazo.snoopdogg;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/*
	The download cache of one cache file: entries by key (the track's URL) with their
	state, flag, file path and progress. The cache service, the activity's sync task
	and the cache IntentServices reach it from different threads, so every access
	to the entries holds the map's lock.
*/
public class AudioCacheMap {

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface DeleteListener {
		void onDelete(String key, String path, boolean ok);
	}

	volatile StatusListener statusListener;			// told about every state change
	volatile DeleteListener deleteListener;
	private final HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	// the entry for the key, added when missing; called with the lock held
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	// true when the key's downloaded file is in the cache
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.flagged;
	}

	// a copy of the entry, or an empty item for an unknown key
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	/**
	 * The file path of the key's entry. A key with no entry is taken for a path already and
	 * returned as it is: the activity's CacheSyncTask passes entry.filePath here.
	 */
	public synchronized String getItemPath(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.filePath : key;
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	// the listener is called outside the lock, on the caller's thread
	public void setStatus(String key, CacheItem.CacheState state) {
		boolean changed;
		synchronized(this) {
			CacheItem item = obtain(key);
			changed = (item.state != state);
			item.state = state;
		}
		StatusListener listener = statusListener;
		if(changed && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setFlag(String key, boolean flag) {
		obtain(key).flagged = flag;
	}

	public synchronized void setPath(String key, String path) {
		obtain(key).filePath = path;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	// cache directory on the external storage
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanlazo.snoopdogg/files/audio_cache").getAbsolutePath();
	}

	/**
	 * A file in the cache directory named after the URL's last path segment, prefixed with the
	 * key's hash so that files of the same name from different URLs stay apart.
	 */
	public String generatePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if(name == null || name.length() == 0) {
			name = "audio";
		}
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Copies the other map's entries into this one. The other map's entry wins where both hold
	 * the same key, since the service merges its current, newer entries into a loaded map.
	 */
	public void merge(AudioCacheMap other) {
		HashMap<String, CacheItem> entries = new HashMap<>();
		synchronized(other) {
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				entries.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized(this) {
			items.putAll(entries);
		}
	}

	// writes the map to the app's file; format: the entry count, then per entry key, state name, flag, path and progress
	synchronized void write(Context context, String filename) throws IOException {
		try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(items.size());
			for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.flagged);
				out.writeUTF(item.filePath);
				out.writeInt(item.progress);
			}
		}
	}

	// adds the entries write put in the app's file; a missing file throws FileNotFoundException,
	// an unknown state name IllegalArgumentException
	synchronized void read(Context context, String filename) throws IOException {
		try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			int count = in.readInt();
			for(int i = 0; i < count; i++) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.flagged = in.readBoolean();
				item.filePath = in.readUTF();
				item.progress = in.readInt();
				items.put(key, item);
			}
		}
	}
}

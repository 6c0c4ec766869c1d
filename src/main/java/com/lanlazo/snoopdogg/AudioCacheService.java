/*
 * Keeps an in-memory audio cache map for the current cache file, starts downloads into it under a
 * foreground notification, and turns broadcasts from the downloader, loader, saver and updater
 * services into item status changes and its own local broadcasts. Clients either bind and call
 * methods such as downloadItem or deleteItem directly, or send the ACTION_ intents handled in
 * onStartCommand. Four inner receivers registered in onCreate update cacheMap, the
 * pendingDownloads set and the activeDownloads counter. finishDownload leaves foreground and saves
 * once that counter returns to zero. A static caches map, shared by every instance, links cache
 * filenames to their AudioCacheMap, and startSave puts the map there before starting the saver
 * with just the filename. Saves start only when lastUpdateTime is newer than lastSaveTime, and
 * savingFile and loadingFile stop a second save or load of the same file while one is running.
 */
package com.lanlazo.snoopdogg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
	Service that keeps the audio cache map of the current cache file, starts the
	downloads into it and relays the broadcasts of the downloader, loader, saver
	and updater services to its clients.
*/
public class AudioCacheService extends Service implements ServiceHelper {

	/**
	 * Shared by every instance of the service and created lazily by putCache, so it stays null
	 * until the first putCache call with a non-empty name. It is keyed by cache filename, which
	 * lets getCache return a map that was registered earlier under that name.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * All sends and all receiver registrations go through this LocalBroadcastManager, so the
	 * broadcasts stay inside the app's process.
	 */
	LocalBroadcastManager broadcaster;
	/**
	 * itemListener forwards each item status change here after broadcasting it; a null value means
	 * nothing is forwarded.
	 */
	private StatusListener statusListener;
	private NotificationManager notificationManager;
	/**
	 * Created once by getNotificationBuilder and then reused, so progress updates and
	 * startForeground all change one notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Counts the downloads that hold the service in foreground. Each downloadItem call that passes
	 * the isPending check raises it, and finishDownload lowers it and clamps it at zero.
	 */
	private int activeDownloads;
	private Set<String> pendingDownloads;				// keys of the items currently being downloaded
	/**
	 * Name of the file the saver is writing, or empty when no save is running. startSave refuses
	 * to start the same name twice, and AudioCacheSaverReceiver only reacts to broadcasts for this
	 * name.
	 */
	private String savingFile;
	/**
	 * Name of the file the loader is reading, or empty when no load is running; it guards loadFile
	 * and the loader receiver in the same way that savingFile guards saving.
	 */
	private String loadingFile;
	/**
	 * Name of the cache file that cacheMap belongs to, empty until setCurrentFile runs. Each
	 * download carries it, so the receivers can tell whether a result belongs to the map in use.
	 */
	String currentFile = "";
	/**
	 * Compared with lastSaveTime by hasUnsavedChanges. It is set on every item status change and
	 * after each load.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;
	/**
	 * A file waiting to be loaded after the running save ends. It is cleared as soon as loadFile
	 * is called for it.
	 */
	private String pendingFile = "";

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);			// the binder hands this service to the connecting clients
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Initialised here, before any download or delete checks NetworkSettings.isConnected.
		NetworkSettings.init(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Create the notification channel for Android O and above for the foreground service
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// The channel id "audio_cache" must match the id used in getNotificationBuilder. Low
			// importance, with no badge, lights or vibration, keeps the frequent progress updates
			// quiet.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer already creates a map, so this only replaces a null map or the
		// shared EMPTY instance. That way EMPTY is never given this service's listeners.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		// Item status changes on the current map are reported through itemListener, which stamps
		// the update time and broadcasts the change.
		cacheMap.statusListener = itemListener;
		// listen to the downloader broadcasts
		if(downloaderReceiver == null) {
			// Adding CATEGORY_DEFAULT to the filter lets broadcasts that carry that category still
			// match, since an intent matches only if the filter holds every category of the
			// intent.
			IntentFilter intentFilter = new IntentFilter("com.lanlazo.snoopdogg.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lanlazo.snoopdogg.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.lanlazo.snoopdogg.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.lanlazo.snoopdogg.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.lanlazo.snoopdogg.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, intentFilter);			// monitor the broadcasts from the downloader to know the current state of all downloaded items
			}
		}
		if(saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanlazo.snoopdogg.AudioCacheSaver.broadcast.SAVED");		// react to the broadcasts of the cache saver
			intentFilter.addAction("com.lanlazo.snoopdogg.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.lanlazo.snoopdogg.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, intentFilter);
				// Starting from an empty name gives startSave and the saver receiver a known value
				// to compare against. loadingFile is reset the same way below.
				savingFile = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanlazo.snoopdogg.AudioCacheLoader.broadcast.LOADED");		// react to the broadcasts of the cache loader
			intentFilter.addAction("com.lanlazo.snoopdogg.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.lanlazo.snoopdogg.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.lanlazo.snoopdogg.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}
		if(updaterReceiver == null) {
			// The updater reports on downloads it recorded in a cache file other than the current
			// one; AudioCacheUpdaterReceiver handles these three actions.
			IntentFilter intentFilter = new IntentFilter("com.lanlazo.snoopdogg.AudioCacheUpdater.broadcast.SAVED");		// react to the broadcasts of the cache updater
			intentFilter.addAction("com.lanlazo.snoopdogg.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.lanlazo.snoopdogg.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Builds the downloading notification once on channel "audio_cache" and returns the same
	 * builder on later calls. Callers set text and progress on it, so those values carry over
	 * between builds until they are overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			// prepare preconfigured builder
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Creates the set on first use. Adding a key a second time leaves a single entry.
	 */
	private void addPendingDownload(String key) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * The set is dropped once it is empty, so a null set and an empty set both mean that nothing
	 * is pending.
	 */
	private void removePendingDownload(String key) {
		if(pendingDownloads != null) {
			pendingDownloads.remove(key);
			if(pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	// leaves the foreground mode and saves the changes once the last download has finished
	private void finishDownload() {
		activeDownloads--;
		// The reset keeps later counting right. For example, without it a count of -1 followed by
		// two starts would give 1, and the first finish would already leave foreground while the
		// second download still runs.
		if(activeDownloads <= 0) {
			activeDownloads = 0;
			// The save is started while the service still holds foreground, just before the
			// notification is removed.
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void markUpdated() {
		lastUpdateTime = System.currentTimeMillis();
	}

	private void markSaved() {
		lastSaveTime = System.currentTimeMillis();
	}

	// returns the part of the path after the last slash or backslash
	private static String getFilename(String path) {
		if(path == null) {
			return "";
		}
		// The forward slash is searched first, and a backslash is used only when there is no
		// forward slash. So "a\b/c" gives "c", "a\b" gives "b", and a path with neither is
		// returned whole.
		int pos = path.lastIndexOf('/');
		if(pos < 0) {
			pos = path.lastIndexOf('\\');
		}
		if(pos >= 0) {
			path = path.substring(pos + 1);
		}
		return path;
	}

	// asks the updater to mark the downloaded item in the given cache file
	private void startUpdater(String cacheFilename, String key, String path, Intent intent) {
		// Nothing is started unless all three strings are non-empty. The download broadcast's
		// extras are copied first, which carries its autoplay flag and play intent along;
		// AudioCacheUpdaterReceiver looks for these on the updater's SAVED broadcast. The three
		// extras put afterwards replace any of the same names.
		if(cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent updaterIntent = new Intent("com.lanlazo.snoopdogg.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if(intent != null) {
				updaterIntent.putExtras(intent.getExtras());
			}
			updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
			updaterIntent.putExtra("com.lanlazo.snoopdogg.extra.KEY", key);
			updaterIntent.putExtra("com.lanlazo.snoopdogg.extra.PATH", path);
			// Started as a foreground service so that it may run while the app is in the
			// background on Android O and above.
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	// merges the current cache into the loaded one, makes it current and deletes the loaded file
	private boolean mergeAndDelete(String filename) {
		// Acts only for a non-empty name other than currentFile, and only when getCache finds a
		// map for that name. Otherwise it returns false and changes nothing.
		if(filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
			AudioCacheMap cache = getCache(filename);
			if(cache != null) {
				cache.deleteListener = deleteListener;
				cache.statusListener = itemListener;
				// The items of the map in use are merged into the loaded one. The merge is skipped
				// when both are the same object.
				if(cache != cacheMap && cacheMap != null) {
					cache.merge(cacheMap);
				}
				// The loaded map becomes current and is registered under currentFile. The current
				// file keeps its name, but its contents now include the loaded items.
				cacheMap = cache;
				putCache(currentFile, cacheMap);
				File file = getFileStreamPath(filename);
				String name = file.getAbsolutePath();
				if(file.exists()) {
					// delete in the background
					(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteComplete(boolean ok) {
						}
					})).execute(new String[]{name});
				}
				// The not-found flag in preferences lets isNotFound report this name later.
				// Removing the entry from caches stops getCache from returning the merged map
				// under the deleted name.
				markNotFound(this, filename);
				if(filename != null && filename.length() > 0 && caches != null) {
					caches.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a generic error with an empty EXTRA_FILE and no message, for cases where no item key
	 * or message text is available.
	 */
	final void broadcastError() {
		Intent bi = new Intent();
		bi.setAction(AudioCacheService.BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(AudioCacheService.EXTRA_FILE, "");
		broadcaster.sendBroadcast(bi);
	}

	/**
	 * Refuses an empty name, a null map, or a name that is already being saved. A different name
	 * may still start while another save runs; savingFile then tracks only the newest, so the
	 * saver receiver ignores the earlier save's result.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		if(filename == null || filename.length() == 0 || cacheMap == null || filename.equals(savingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);	// Saves the cache to this file
		// The map is put into caches under the file name before the saver starts, since the saver
		// intent carries only the name.
		putCache(filename, cacheMap);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		savingFile = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	final void saveToCache(String filename) {
		// Always saves the current map, so saving under a name other than currentFile also
		// registers the current map under that name in caches.
		startSave(filename, cacheMap);
	}

	final void setCurrentFile(String filename, boolean loadAndDelete) {
		// When no map is registered for the name, an empty map becomes current at once and the
		// file is loaded in the background. AudioCacheLoaderReceiver later calls this again with
		// loadAndDelete true. If a different map is registered under the name by then, the items
		// gathered in the meantime are merged into it.
		AudioCacheMap cache = getCache(filename);
		if(cache == null) {
			cacheMap = new AudioCacheMap(deleteListener);			// add a new empty cache so we can process the new downloads as they come
			cacheMap.statusListener = itemListener;
			putCache(filename, cacheMap);
			loadFile(filename);
		}
		else {
			cache.deleteListener = deleteListener;
			cache.statusListener = itemListener;
			// Merges only when asked to and when the two maps differ; otherwise the previous map
			// is simply no longer used.
			if(loadAndDelete && cacheMap != null && cache != cacheMap) {
				cache.merge(cacheMap);
			}
			cacheMap = cache;					// and use the one found
		}
		// The loader receiver applies a plain LOADED result only while its file is still
		// currentFile. Switching files again before that broadcast arrives leaves the loaded
		// result unused.
		currentFile = filename;
	}

	final void loadFile(String filename) {
		// Ignores an empty name and a name that is already loading. Like savingFile, loadingFile
		// holds only the latest request. The loader is started as a plain service, unlike the
		// saver and the updater.
		if(filename == null || filename.length() == 0 || filename.equals(loadingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);	// Loads the selected cache file
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		loadingFile = filename;
		startService(intent);
		// Loading the queued file here satisfies the queued request, so it is cleared.
		if(filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	public final boolean download(String mediaURL) {
		// A plain download: no overwrite, no autoplay and no play intent.
		return downloadItem(mediaURL, false, false, null);
	}

	final boolean isPending(String mediaUrl) {
		// True only for a non-null URL that is already in the pending set.
		return pendingDownloads != null && mediaUrl != null && pendingDownloads.contains(mediaUrl);
	}

	public final boolean downloadItem(String mediaURL, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
		// Returns true when the URL is already pending, is cached with its file present, or a
		// download was started. It returns false when there is no map, no URL or no connection. A
		// URL that is already being fetched is neither queued again nor counted.
		if(isPending(mediaURL)) {
			return true;
		}
		// The text is cleared, but any progress set on the shared builder by an earlier PROGRESS
		// broadcast stays.
		Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads++;
		// Foreground is entered before any check, so each early exit below undoes the increment
		// through finishDownload.
		startForeground(R.id.audio_download_notification, notification);	// enter foreground service mode
		if(cacheMap != null && mediaURL != null && mediaURL.length() > 0) {
			// With overwrite false, a cached entry is reused only if its file still exists. A
			// missing file falls through to a fresh download.
			if(!overwrite && cacheMap.isCached(mediaURL)) {
				// check if item is already downloaded
				String mediaPath = cacheMap.getItemPath(mediaURL);
				File file = new File(mediaPath);
				if(file != null && file.exists()) {
					// item is already downloaded so note it
					cacheMap.setStatus(mediaURL, CacheItem.CacheState.READY);
					Intent bi = new Intent();
					bi.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(AudioCacheService.EXTRA_FROM_URI, mediaURL);
					bi.putExtra(AudioCacheService.EXTRA_TO_PATH, mediaPath);
					broadcaster.sendBroadcast(bi);
					// Balances the increment above. When no other download is running, this saves
					// if needed and leaves foreground.
					finishDownload();
					return true;
				}
			}
			// Without a connection nothing is queued, and the call ends in finishDownload and
			// returns false.
			if(NetworkSettings.isConnected()) {
				// start the download
				cacheMap.setStatus(mediaURL, CacheItem.CacheState.QUEUED);
				// create the cache directory if it is not present yet
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				String path = cacheMap.generatePath(mediaURL);
				// The path is stored on the item before the downloader starts, so the TO_PATH
				// extra is read back from the item.
				cacheMap.setPath(mediaURL, path);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, mediaURL);
				downloadIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getItemPath(mediaURL));
				downloadIntent.putExtra("com.lanlazo.snoopdogg.extra.ACCEPT_HEADER", "audio/*");			// accept only audio files
				downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);		// play the file when the download completes
				// FileDownloaderReceiver reads this extra back from the downloader broadcasts and
				// compares it with currentFile to tell whether the result belongs to the map in
				// use.
				downloadIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				downloadIntent.putExtra("com.lanlazo.snoopdogg.extra.TIMESTAMP", System.currentTimeMillis());
				if(playIntent != null) {
					downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, playIntent);
				}
				// The downloader is always sent false here, even when this call had overwrite
				// true. That flag only decides whether the cached-file check above is skipped.
				downloadIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
				// do not accept html pages in the response
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.lanlazo.snoopdogg.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloadIntent);

				// The URL is marked pending after the downloader has started. The DOWNLOADING
				// broadcast adds it again, and the set keeps a single entry.
				addPendingDownload(mediaURL);

				return true;
			}
		}
		finishDownload();
		return false;
	}

	/**
	 * AudioCacheMap reports the outcome of a deletion it performs to this listener. A success is
	 * broadcast as DELETED; a failure is broadcast as an error whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(final String key, final String path, boolean ok) {
			if(ok) {
				// file deleted ok so clean the references
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after deleteListener, so that listener is already assigned when this initializer
	 * runs. It is replaced by setCurrentFile, mergeAndDelete and onCreate, and set to null in
	 * onDestroy, which is why the methods below check it for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Set as the status listener of every map that becomes current. It stamps lastUpdateTime so
	 * saveIfChanged sees unsaved work, broadcasts STATUS_CHANGE with the state name and key, and
	 * then forwards the change to statusListener if one is set.
	 */
	private StatusListener itemListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastUpdateTime = System.currentTimeMillis();		// note the time of the last update to know whether the cache needs saving
			Intent bi = new Intent();
			bi.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
			bi.putExtra(AudioCacheService.EXTRA_FILE, key);
			broadcaster.sendBroadcast(bi);
			if(statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	public final boolean deleteItem(String key) {
		// Requires a connection and a cached item with a non-empty key. It returns true in that
		// case even when the stored path is empty and nothing is done. The file is removed
		// asynchronously, so the outcome only arrives as a DELETED or ERROR broadcast.
		if(cacheMap != null && key != null && key.length() > 0 && NetworkSettings.isConnected() && cacheMap.isCached(key)) {
			String path = cacheMap.getItemPath(key);
			if(path != null && path.length() > 0) {
				File file = new File(path);
				if(file.exists()) {
					// delete in the background
					(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteComplete(boolean ok) {
							// On success the item keeps its entry, but its flag is cleared and its
							// status is set to READY.
							if(ok) {
								// file deleted ok so clean the references
								cacheMap.setFlag(key, false);
								cacheMap.setStatus(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
							}
							else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					})).execute(path);
				}
				else {
					// A file that is already gone is treated as deleted at once, but no DELETED
					// broadcast is sent.
					cacheMap.setFlag(key, false);
					cacheMap.setStatus(key, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	// cache request wrappers

	public final CacheItem getItem(String key) {
		// These wrappers answer from the current map. Once onDestroy has cleared it, they fall
		// back to an empty item, false or an empty string.
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}

	public final boolean isPresent(String key) {
		return (cacheMap != null) ? cacheMap.contains(key) : false;
	}

	public final boolean isCached(String key) {
		return (cacheMap != null) ? cacheMap.isCached(key) : false;
	}

	public final String getItemPath(String key) {
		return (cacheMap != null) ? cacheMap.getItemPath(key) : "";
	}

	public final void setItemFlag(String key, boolean flag) {
		// The setters do nothing when there is no map.
		if(cacheMap != null) {
			cacheMap.setFlag(key, flag);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if(cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	public final void setItemProgress(String key, int progress) {
		if(cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	// actions
	public final static String ACTION_START = "com.lanlazo.snoopdogg.AudioCache.action.START";
	/**
	 * Actions handled by onStartCommand. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
	 * no FILENAME extra is given, while START and SET_ITEM are accepted but do nothing.
	 */
	public final static String ACTION_SAVE_CACHE = "com.lanlazo.snoopdogg.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.lanlazo.snoopdogg.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SET_ITEM = "com.lanlazo.snoopdogg.AudioCache.action.SET_ITEM";
	public final static String ACTION_DOWNLOAD = "com.lanlazo.snoopdogg.AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = "com.lanlazo.snoopdogg.AudioCache.action.DELETE";

	// broadcast messages sent by the service after getting queries
	public final static String BROADCAST_SAVED = "com.lanlazo.snoopdogg.AudioCache.broadcast.SAVED";
	/**
	 * Local broadcasts sent to clients. STATUS_CHANGE fires on every item state change; the others
	 * report downloads, deletions, saves, loads and errors.
	 */
	public final static String BROADCAST_CANCELLED = "com.lanlazo.snoopdogg.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_LOADED = "com.lanlazo.snoopdogg.AudioCache.broadcast.LOADED";
	public final static String BROADCAST_DOWNLOADING = "com.lanlazo.snoopdogg.AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_DOWNLOADED = "com.lanlazo.snoopdogg.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_DELETED = "com.lanlazo.snoopdogg.AudioCache.broadcast.DELETED";
	public final static String BROADCAST_ERROR = "com.lanlazo.snoopdogg.AudioCache.broadcast.ERROR";
	public final static String BROADCAST_STATUS_CHANGE = "com.lanlazo.snoopdogg.AudioCache.broadcast.STATUS_CHANGE";
	public final static String BROADCAST_ALREADY_IN_CACHE = "com.lanlazo.snoopdogg.AudioCache.broadcast.ALREADY_IN_CACHE";

	// extras
	public final static String EXTRA_FILENAME = "com.lanlazo.snoopdogg.extra.FILENAME";
	/**
	 * ONLY_IF_CHANGED turns a SAVE_CACHE request into a no-op when nothing has changed since the
	 * last successful save.
	 */
	public final static String EXTRA_ONLY_IF_CHANGED = "com.lanlazo.snoopdogg.extra.ONLY_IF_CHANGED";
	public final static String EXTRA_ERROR_MESSAGE = "com.lanlazo.snoopdogg.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.lanlazo.snoopdogg.extra.STATUS";
	public final static String EXTRA_FILE = "com.lanlazo.snoopdogg.extra.FILE";
	public static final String EXTRA_FROM_URI = "com.lanlazo.snoopdogg.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.lanlazo.snoopdogg.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.lanlazo.snoopdogg.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.lanlazo.snoopdogg.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.lanlazo.snoopdogg.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lanlazo.snoopdogg.extra.AUDIO_CACHE_FILENAME";

	/**
	 * Unlike broadcastError, this names the item key and carries a readable message.
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent bi = new Intent();
		bi.setAction(AudioCacheService.BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		bi.putExtra(AudioCacheService.EXTRA_FILE, key);
		broadcaster.sendBroadcast(bi);
	}

	final void broadcastDeleted(String key, String path) {
		Intent bi = new Intent();
		bi.setAction(AudioCacheService.BROADCAST_DELETED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		bi.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(bi);
	}

	final void broadcastLoaded(String filename) {
		Intent bi = new Intent();
		bi.setAction(AudioCacheService.BROADCAST_LOADED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bi);
	}

	final void broadcastCancelled(String filename) {
		// Used both for a cancelled save and for a cancelled load; only the file name tells the
		// two apart.
		Intent bi = new Intent();
		bi.setAction(AudioCacheService.BROADCAST_CANCELLED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bi);
	}

	public static void putCache(String filename, AudioCacheMap cacheMap) {
		// An empty or null name is ignored. A null map removes the entry instead of storing null,
		// which ConcurrentHashMap would reject.
		if(filename != null && filename.length() > 0) {
			if(caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if(caches != null) {
				if(cacheMap != null) {
					caches.put(filename, cacheMap);
				}
				else {
					caches.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getCache(String filename) {
		// Returns null for an empty or null name, or when nothing has been put yet.
		return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
	}

	private static void markNotFound(Context context, String filename) {
		// Flags a cache file as not found in the service's private preferences, under "notfound_"
		// followed by the file name.
		if(filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	static boolean isNotFound(Context context, String filename) {
		// The name must not be null. The method returns false for an empty name or when no flag is
		// stored.
		if(filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
			if(prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Also used as the name of the preferences file that holds the not-found flags.
	 */
	public static final String SERVICE_NAME = "AudioCacheService";

	/**
	 * Maps downloader broadcasts onto the current map. A broadcast counts when its cache filename
	 * equals currentFile, or when the current map already holds the URL, which covers downloads
	 * started for another cache file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This local shadows the field, so the field is reached through
			// AudioCacheService.this.
			String currentFile = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCurrent = (currentFile != null && currentFile.equals(AudioCacheService.this.currentFile));
			if("com.lanlazo.snoopdogg.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String source = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if(source != null && source.length() > 0 && (isCurrent || cacheMap.contains(source))) {
					String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					cacheMap.setStatus(source, CacheItem.CacheState.DOWNLOADING);
					// Marking the URL pending here also covers downloads begun under an earlier
					// currentFile. Their later DOWNLOADED, CANCELLED or ERROR broadcast can then
					// lower activeDownloads.
					addPendingDownload(source);
					// notify any listeners about the fact that the download has started
					Intent bi = new Intent();
					bi.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(AudioCacheService.EXTRA_FROM_URI, source);
					bi.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
					broadcaster.sendBroadcast(bi);
				}
			}
			// This is a separate test rather than part of the else-if chain. Each action equals at
			// most one name, so at most one branch runs.
			if("com.lanlazo.snoopdogg.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String source = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if(source != null && source.length() > 0) {
					if(isCurrent || cacheMap.contains(source)) {
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						cacheMap.setFlag(source, true);
						cacheMap.setStatus(source, CacheItem.CacheState.DOWNLOADED);
						// start playing if requested
						if(intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
							PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
							if(playIntent != null) {
								try {
									playIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignore
								}
							}
						}
						// For example, a DOWNLOADED broadcast for another cache file's URL that
						// this instance never started, and that was never seen as DOWNLOADING
						// here, leaves activeDownloads unchanged.
						boolean shouldStop = isCurrent || isPending(source);			// only downloads counted by this instance decrement the counter
						removePendingDownload(source);
						// notify any listeners about the fact that the download has been finished
						broadcastDownloaded(source, path);
						if(shouldStop) {
							finishDownload();
						}
					}
					// A download made for another cache file goes to the updater, which records it
					// in that file. This happens even when the current map also holds the URL.
					// AudioCacheUpdaterReceiver then handles the updater's answer.
					if(!isCurrent) {
						// let the updater add the item to its cache file
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						startUpdater(currentFile, source, path, intent);
					}
				}
			}
			else if("com.lanlazo.snoopdogg.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String source = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if(source != null && source.length() > 0 && (isCurrent || cacheMap.contains(source))) {
					// The byte counts are cast to int for the notification, and a missing total
					// counts as 0. For example, 512000 of 2048000 bytes shows a quarter-filled
					// bar.
					long progress = intent.getLongExtra("com.lanlazo.snoopdogg.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.lanlazo.snoopdogg.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					String name = (path != null) ? getFilename(path) : "";
					Notification notification = getNotificationBuilder()
						.setContentText(name)
						.setProgress((int) total, (int) progress, false)
						.build();
					// The notification is reposted under the same id used by startForeground, so
					// the foreground notification itself shows the progress.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.lanlazo.snoopdogg.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String source = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if(source != null && source.length() > 0 && (isCurrent || cacheMap.contains(source))) {
					// The status is set even for URLs that the current map merely contains. The
					// count is undone only when this instance counted the download.
					cacheMap.setStatus(source, CacheItem.CacheState.CANCELLED);
					if(isCurrent || isPending(source)) {
						removePendingDownload(source);
						finishDownload();
					}
				}
			}
			else if("com.lanlazo.snoopdogg.FileDownloader.broadcast.ERROR".equals(action)) {
				String source = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if(source != null && source.length() > 0 && (isCurrent || cacheMap.contains(source))) {
					cacheMap.setStatus(source, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
					// A downloader message is forwarded without EXTRA_FILE; without a message, a
					// generic error goes out instead.
					if(message != null && message.length() > 0) {
						Intent bi = new Intent();
						bi.setAction(AudioCacheService.BROADCAST_ERROR);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
						broadcaster.sendBroadcast(bi);
					}
					else {
						broadcastError();
					}
					if(isCurrent || isPending(source)) {
						removePendingDownload(source);
						finishDownload();
					}
				}
			}
		}
	}

	private boolean hasUnsavedChanges() {
		// Compares millisecond timestamps: an update at 2000 after a save at 1500 gives true, and
		// equal times count as saved.
		return lastUpdateTime > lastSaveTime;
	}

	private void saveIfChanged() {
		// Saves cacheMap to currentFile. It does nothing while currentFile is empty, since
		// startSave rejects empty names.
		if(hasUnsavedChanges()) {
			startSave(currentFile, cacheMap);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so this instance never hears the outcome of the
		// save started below. startSave has already put the map into caches, so it stays reachable
		// there after the field is set to null.
		if(downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// save the changes made while the service was running
		saveIfChanged();
		if(cacheMap != null) {
			// remove the references to help GC to clean up the lost instance
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Expects an intent that carries an action. START_NOT_STICKY means the system does not
		// restart the service with a null intent after killing it.
		String action = intent.getAction();
		if(action.equals(ACTION_START)) {
			// just a signal for the service to start
		}
		else if(action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An explicit FILENAME wins, and an empty or missing one falls back to currentFile. If
			// both are empty, startSave or loadFile ignores the request.
			if((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
				filename = currentFile;
			}
			boolean ifChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// check if any changes were made since it was last saved
			if(!ifChanged || hasUnsavedChanges()) {
				saveToCache(filename);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
				filename = currentFile;
			}
			loadFile(filename);
		}
		else if(action.equals(ACTION_SET_ITEM)) {
			// nothing to do
		}
		else if(action.equals(ACTION_DOWNLOAD)) {
			String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
			// Takes the same path as a bound client calling downloadItem; the boolean result is
			// not used.
			downloadItem(
				from_uri,
				intent.getBooleanExtra(EXTRA_OVERWRITE, false),
				intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
				(PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
			);
		}
		else if(action.equals(ACTION_DELETE)) {
			deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent bi = new Intent();
		bi.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		bi.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(bi);
	}

	/**
	 * Finishes downloads that belonged to another cache file once the updater has recorded them.
	 * It plays them if asked, announces DOWNLOADED, and releases the foreground count for keys
	 * that are still pending. These broadcasts carry no cache filename, so they are matched by key
	 * only.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lanlazo.snoopdogg.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.lanlazo.snoopdogg.extra.KEY");
				if(key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.lanlazo.snoopdogg.extra.PATH");
					// start playing if requested
					if(intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
						PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if(playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}
					// Only a key that is still pending was counted and not yet finished by
					// FileDownloaderReceiver, so only then is the counter lowered.
					if(isPending(key)) {
						removePendingDownload(key);
						broadcastDownloaded(key, path);
						finishDownload();
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if("com.lanlazo.snoopdogg.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.lanlazo.snoopdogg.extra.KEY");
				if(key != null && key.length() > 0) {
					// A cancelled or failed update sends nothing to clients; it only releases the
					// count of a pending key.
					if(isPending(key)) {
						removePendingDownload(key);
						finishDownload();
					}
				}
			}
			else if("com.lanlazo.snoopdogg.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.lanlazo.snoopdogg.extra.KEY");
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						removePendingDownload(key);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Loader results flagged MERGE_AND_DELETE go to mergeAndDelete whatever loadingFile holds.
	 * Plain results apply only to the file that is still current, or, for failures, to the file
	 * still being loaded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lanlazo.snoopdogg.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.length() > 0) {
					// Merge loads leave loadingFile untouched, so a plain load that is running at
					// the same time stays guarded.
					if(intent.getBooleanExtra("com.lanlazo.snoopdogg.extra.MERGE_AND_DELETE", false)) {
						if(mergeAndDelete(filename)) {
							markUpdated();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(AudioCacheService.this.currentFile)) {
						// The map registered for the file becomes current and takes over the items
						// gathered before the load. markUpdated then makes hasUnsavedChanges true,
						// so those items reach the file on the next save.
						setCurrentFile(filename, true);
						if(filename.equals(pendingFile)) {
							pendingFile = "";
						}
						markUpdated();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if("com.lanlazo.snoopdogg.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if("com.lanlazo.snoopdogg.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// A missing merge source is only recorded as not found. A missing plain file
				// reports an error only if it is the file being loaded.
				if(intent.getBooleanExtra("com.lanlazo.snoopdogg.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
			else if("com.lanlazo.snoopdogg.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Errors while loading a merge source are dropped without a broadcast.
				if(!intent.getBooleanExtra("com.lanlazo.snoopdogg.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Reacts only to the file named in savingFile. On every outcome it clears savingFile, so the
	 * next save can start, and then starts the load queued in pendingFile. Only SAVED updates
	 * lastSaveTime, so after a cancelled or failed save the changes still count as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lanlazo.snoopdogg.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile)) {
					// The save time is taken when this broadcast arrives, and hasUnsavedChanges
					// compares every later update against it.
					markSaved();
					Intent bi = new Intent();
					bi.setAction(AudioCacheService.BROADCAST_SAVED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bi);
					savingFile = "";
					// load the file that was requested while saving
					if(pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if("com.lanlazo.snoopdogg.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if("com.lanlazo.snoopdogg.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
}

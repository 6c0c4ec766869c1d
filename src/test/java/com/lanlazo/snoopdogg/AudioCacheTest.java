/*
 * Drives the download cache through the audio screen against a local stub server that serves files
 * from stubs/media. Each test starts a fresh simulated process through AppHost and opens the
 * screen, acts by long-pressing a row and choosing a context menu entry by its group id, then
 * polls with host.await until the cache entry reaches the expected state. Local save and error
 * broadcasts collect in heard, and each source the shadowed player opens collects in sources.
 * After each test the screen is destroyed, onDestroy runs on each of the six service types, and
 * the server stops.
 */
package com.lanlazo.snoopdogg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The download cache as the audio screen drives it: row 1 is the remote track, row 2 the live stream.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Cache entries are keyed by these urls, so getItem, getItemPath and awaitState take them as
	 * they are.
	 */
	private static final String TRACK = "http://127.0.0.1:8421/track_2.wav";
	private static final String LIVE = "http://127.0.0.1:8421/live";
	/**
	 * The download test compares the cached file's length with the same file under stubs/media.
	 */
	private final StubMediaServer server = new StubMediaServer(StubMediaServer.PORT, new File("stubs/media"));
	private final List<Intent> heard = new ArrayList<>();
	private final List<DataSource> sources = new ArrayList<>();			// what the player opened, in order
	/**
	 * Registered in openScreen for BROADCAST_SAVED and BROADCAST_ERROR only, so heard holds
	 * nothing else.
	 */
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	/**
	 * Set anew on each openScreen, so a second open within a test replaces all four.
	 */
	private AppHost host;
	private ActivityController<Audio564388> screen;
	private Audio564388 activity;
	private AudioCacheService cache;

	@Before
	public void startServer() throws Exception {
		server.start();
		// the host's part: every source the player opens holds 3 s of audio, and the device's storage is mounted
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopAll() {
		// Stays null when a test fails before openScreen assigns it, and closeScreen would then
		// throw.
		if(screen != null) {
			closeScreen();
		}
		server.stop();
	}

	private void openScreen() throws Exception {
		openScreen(null);
	}

	// starts the app's process afresh (no cache map in memory) and opens the audio screen; the cache loads after the playlist shows when slow
	private void openScreen(Class<? extends Service> slow) throws Exception {
		// The AppHost constructor clears the broadcast manager instance, the service's cache map
		// and the current playlist, so nothing loaded earlier stays in memory.
		host = new AppHost();
		if(slow != null) {
			// Intents started for the held service wait in AppHost until release.
			host.hold(slow);
		}
		// This comes after new AppHost, which clears the broadcast manager's instance; registering
		// before that would leave the receiver on an instance the app no longer uses.
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_SAVED);
		filter.addAction(AudioCacheService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(listener, filter);
		host.bind(AudioService.class, "com.lanlazo.snoopdogg.audio.action.START");
		cache = host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
		// With the loader held, startScreen returns after the playlist shows while the cache load
		// still waits.
		screen = host.startScreen(null);
		activity = screen.get();
		// Delivers the held intents in the order they were started.
		host.release();
		// both loads of the first bind have answered
		host.await(() -> AudioCacheService.isNotFound(activity, "Audio564388_cache.dat"));
	}

	private void closeScreen() {
		// The lifecycle calls run in the order an activity leaves the screen.
		screen.pause().stop().destroy();
		for(Class<? extends Service> type : new Class[] {AudioCacheService.class, AudioService.class, FileDownloader.class,
				AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class}) {
			// host.service sets up any type not yet created, so every one of the six gets an
			// onDestroy.
			host.service(type).onDestroy();
		}
		// The next openScreen registers again on the manager instance created after AppHost clears
		// the old one.
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(listener);
	}

	// the menu the screen builds when the row is long-pressed
	private ContextMenuBuilder menu(int row) {
		// Collects the entries the row view adds when it builds its context menu.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		return menu;
	}

	private List<Integer> groups(int row) {
		List<Integer> groups = new ArrayList<>();
		ContextMenuBuilder menu = menu(row);
		// The tests name actions by group id: 11 downloads and plays, 12 downloads, 13 cancels, 14
		// plays the file, 19 deletes.
		for(int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	// long-presses the row and picks the entry of the group
	private void pick(int row, int group) {
		ContextMenuBuilder menu = menu(row);
		MenuItem entry = null;
		// Keeps the last entry of the group when it has more than one.
		for(int i = 0; i < menu.size(); i++) {
			if(menu.getItem(i).getGroupId() == group) {
				entry = menu.getItem(i);
			}
		}
		// Fails naming the group when the row's menu lacks it, for example 12 on a downloaded
		// track.
		assertNotNull("no menu entry of group " + group, entry);
		// Handed straight to the activity's handler, as choosing the entry would.
		activity.onContextItemSelected(entry);
	}

	private void awaitState(String url, CacheItem.CacheState state) throws Exception {
		// The state is read again on each poll, so changes made by the intents await delivers are
		// seen.
		host.await(() -> cache.getItem(url).state == state);
	}

	private File download() throws Exception {
		// Group 12 on row 1 downloads TRACK without playing it.
		pick(1, 12);
		awaitState(TRACK, CacheItem.CacheState.DOWNLOADED);
		return new File(cache.getItemPath(TRACK));
	}

	@Test
	public void downloadPutsTheTrackIntoTheCache() throws Exception {
		openScreen();
		File file = download();
		assertTrue(cache.isCached(TRACK));
		// A byte count equal to the served file's means the whole file was saved.
		assertEquals(new File("stubs/media/track_2.wav").length(), file.length());
		// The file must sit in the cache map's own directory.
		assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
	}

	@Test
	public void downloadAndPlayPlaysTheTrackWhenDone() throws Exception {
		openScreen();
		// Group 11: download, then play once the download is done.
		pick(1, 11);
		AudioService player = host.service(AudioService.class);
		host.await(() -> player.getCurrentItem() != null);
		assertEquals(TRACK, player.getCurrentItem().url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).state);
		// The last source opened is the cached file's path rather than the url, so playback came
		// from the file.
		assertEquals(DataSource.toDataSource(cache.getItemPath(TRACK)), sources.get(sources.size() - 1));
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFile() throws Exception {
		openScreen();
		File file = download();
		pick(1, 14);
		AudioService player = host.service(AudioService.class);
		host.await(player::isPlaying);
		assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
		// leaving and coming back binds the services again, which runs the sync
		screen.pause().stop().restart().resume();
		// After the rebind the entry reads PLAYING while the player plays its file.
		awaitState(TRACK, CacheItem.CacheState.PLAYING);
	}

	// the menu offers no download of a downloaded track, and a download asked for anyway, or offline, ends at once
	@Test
	public void aDownloadedTrackIsNotDownloadedAgain() throws Exception {
		openScreen();
		download();
		List<Integer> groups = groups(1);
		// A downloaded track offers delete (19) and neither download entry (11, 12).
		assertTrue(groups.contains(19) && !groups.contains(11) && !groups.contains(12));
		// Asks for the download directly, since the menu no longer offers it.
		host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, TRACK));
		// A condition that holds at once gives one round: the started intent is delivered and the
		// looper idled.
		host.await(() -> true);
		assertTrue(shadowOf(cache).isForegroundStopped());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// With foreground stopped and no download notification, the download ended without
		// running.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		// No active network: downloadItem returns false for another track and leaves foreground
		// stopped.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(cache.downloadItem("http://127.0.0.1:8421/track_3.wav", false, false, null));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	// a new process loads the saved cache after the playlist shows and the sync has run, and the sync runs again on it
	@Test
	public void theSyncAfterTheLoadClearsAGoneFileAndAStalePlayingState() throws Exception {
		// Writes the cache file a previous process would have left, under the name the service
		// reads from (see currentFile below).
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.setStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
		saved.setFlag(TRACK, true);
		// gone.wav never exists, so the entry claims a file that is not there.
		saved.setPath(TRACK, new File(saved.getDirectory(), "gone.wav").getPath());
		// PLAYING, though no player runs in the new process.
		saved.setStatus(LIVE, CacheItem.CacheState.PLAYING);
		saved.write(RuntimeEnvironment.getApplication(), "audio_cache.dat");
		// Holding the loader makes the load arrive after the playlist shows, so the sync runs on
		// the loaded map.
		openScreen(AudioCacheLoader.class);
		// With nothing playing, the stale PLAYING becomes STOPPED.
		awaitState(LIVE, CacheItem.CacheState.STOPPED);
		assertFalse(cache.isCached(TRACK));
		// Once the file is known to be gone, delete (19) is no longer offered.
		assertFalse(groups(1).contains(19));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		openScreen();
		// Started directly on the service, without a menu entry.
		cache.download(LIVE);			// the endless stream runs until cancelled
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for progress above 0, so the cancel hits a download that is running.
		host.await(() -> {
			Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		// Group 13 on row 2 cancels LIVE.
		pick(2, 13);
		awaitState(LIVE, CacheItem.CacheState.CANCELLED);
		// The partial file is removed along with the entry's cached state.
		assertFalse(new File(cache.getItemPath(LIVE)).exists());
		assertFalse(cache.isCached(LIVE));
	}

	@Test
	public void deleteRemovesTheDownload() throws Exception {
		openScreen();
		File file = download();
		pick(1, 19);
		host.await(() -> !file.exists() && !cache.isCached(TRACK));
		// The entry stays in the map, reset to READY, instead of being removed.
		assertEquals(CacheItem.CacheState.READY, cache.getItem(TRACK).state);
	}

	@Test
	public void cacheMapSurvivesARestart() throws Exception {
		openScreen();
		File file = download();
		// Waits for the save broadcast, so the map is on disk before the process ends.
		host.await(() -> heard.stream().anyMatch(intent -> AudioCacheService.BROADCAST_SAVED.equals(intent.getAction())));
		closeScreen();
		// The fresh AppHost has cleared the in-memory map, so the entry can only come from the
		// saved file.
		openScreen();
		host.await(() -> cache.isPresent(TRACK));
		CacheItem item = cache.getItem(TRACK);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.flagged);
		// Both flag and path survive the write and load.
		assertEquals(file.getPath(), item.filePath);
	}

	@Test
	public void firstBindMergesAndDeletesTheScreensOwnCacheFile() throws Exception {
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus(TRACK, CacheItem.CacheState.STOPPED);
		old.setProgress(TRACK, 1500);
		// The screen's own cache file name, the one openScreen also waits on.
		old.write(RuntimeEnvironment.getApplication(), "Audio564388_cache.dat");
		openScreen();
		// The old file goes away only after its entries are merged in.
		host.await(() -> !activity.getFileStreamPath("Audio564388_cache.dat").exists());
		assertEquals("audio_cache.dat", cache.currentFile);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(TRACK).state);
		// State and progress of the old entry carry over unchanged.
		assertEquals(1500, cache.getItem(TRACK).progress);
	}

	// the downloader refuses an HTML page (a server's error page) and a missing file: the entry reads ERROR, no file stays
	@Test
	public void refusedTypeAndMissingFileEndInError() throws Exception {
		openScreen();
		String page = "http://127.0.0.1:8421/7.html";
		String missing = "http://127.0.0.1:8421/missing.wav";
		// Both are started before either is awaited, and each is awaited on its own, so their end
		// order does not matter.
		cache.download(page);
		cache.download(missing);
		awaitState(page, CacheItem.CacheState.ERROR);
		awaitState(missing, CacheItem.CacheState.ERROR);
		assertFalse(new File(cache.getItemPath(page)).exists());
		assertFalse(new File(cache.getItemPath(missing)).exists());
		// Broadcasts without the extra add null here.
		List<String> messages = new ArrayList<>();
		for(Intent intent : heard) {
			messages.add(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		}
		// The whole list is the failure message, so a failed assertion shows what was heard.
		assertTrue(messages.toString(), messages.contains(activity.getString(R.string.download_refused, "text/html")));
		assertTrue(messages.toString(), messages.contains(activity.getString(R.string.download_error, "404 Not Found")));
	}
}

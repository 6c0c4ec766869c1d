/*
 * Tests, under Robolectric, how the playlist screen and its manager service load, rebuild and save
 * the playlist file kept in the app's private files, by watching the manager's local broadcasts.
 * startProcess binds the audio and cache services to a new AppHost and registers a receiver that
 * records each broadcast as its short action name and STATUS extra. start and stop drive the
 * activity through its lifecycle and block until a save is announced, so each assertion sees only
 * what one screen caused. The last test checks the playlist's play order rules directly, with no
 * service involved.
 */
package com.lanlazo.snoopdogg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Name of the saved playlist inside the app's files folder, which file() resolves through
	 * getFileStreamPath.
	 */
	private static final String FILE = "Audio564388_playlist.json";
	/**
	 * Broadcasts are this prefix plus "broadcast." and a name, and actions sent to the manager are
	 * this prefix plus "action." and a name.
	 */
	private static final String PREFIX = "com.lanlazo.snoopdogg.Audio564388.PlaylistManager.";
	/**
	 * Unlike PREFIX this has no Audio564388 segment, so both strings have to match the manager's
	 * own names exactly.
	 */
	private static final String EXTRA = "com.lanlazo.snoopdogg.PlaylistManager.extra.";

	private AppHost host;
	private ActivityController<Audio564388> screen;
	/**
	 * Each entry is the broadcast name, a space and the STATUS extra, which string concatenation
	 * writes as "null" when it is absent.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	// a new process: the host, the services and a listener for the manager's answers
	@Before
	public void startProcess() {
		host = new AppHost();
		host.bind(AudioService.class, "com.lanlazo.snoopdogg.audio.action.START");
		host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
		IntentFilter filter = new IntentFilter();
		for(String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For example ".../PlaylistManager.broadcast.PLAYLIST_SAVED" with no extra is cut
				// after both prefixes and recorded as "PLAYLIST_SAVED null".
				broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
	}

	// closes the screen, whose onStop saves the playlist
	private void stop() throws Exception {
		// Cleared first so that the wait below ends only on a save caused by this stop.
		broadcasts.clear();
		screen.pause().stop().destroy();
		screen = null;
		host.await(() -> broadcasts.contains("PLAYLIST_SAVED null"));
	}

	// opens the screen after closing the last one, and waits for its playlist and for the
	// manager's saved broadcast, which comes after the saved status
	private Audio564388 start() throws Exception {
		// The old screen is stopped before clearing, so its save cannot satisfy the wait for the
		// new screen.
		if(screen != null) {
			stop();
		}
		broadcasts.clear();
		screen = host.startScreen(null);
		// A start always ends in a save, whether the playlist was loaded, rebuilt after a miss or
		// refreshed.
		host.await(() -> broadcasts.contains("PLAYLIST_SAVED null"));
		return screen.get();
	}

	private String row(Audio564388 activity, int index) {
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		// Reads the title from the adapter's playlist rather than from row views, so rows that are
		// not laid out still count.
		return ((PlaylistAdapter) rows.getAdapter()).playlist.getItem(index).title;
	}

	private int rows(Audio564388 activity) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	private File file() {
		return host.app.getFileStreamPath(FILE);
	}

	@Test
	public void aFirstStartSavesThePlaylistTheNextLoadsItAndRefreshRebuildsIt() throws Exception {
		// The test must begin with no saved file, which makes the first start report NOT_FOUND.
		assertFalse(file().exists());
		Audio564388 activity = start();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts);
		assertEquals(3, rows(activity));
		assertTrue(file().exists());

		stop();
		String json = new String(Files.readAllBytes(file().toPath()), "UTF-8");
		// Renaming a title in the file shows whether the next start reads the file or rebuilds the
		// list.
		Files.write(file().toPath(), json.replace("Track two", "Changed two").getBytes("UTF-8"));
		// A second host and receiver act as a new process, so the playlist can only come from the
		// saved file.
		startProcess();
		activity = start();
		// A loaded file skips the expand step: only LOADED and SAVED arrive.
		assertEquals(Arrays.asList("PLAYLIST_LOADED null", "PLAYLIST_SAVED null"), broadcasts);
		assertEquals("Changed two", row(activity, 1));

		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		broadcasts.clear();
		// Refresh shows its action view while the playlist is rebuilt and collapses it after the
		// save; the rebuilt list takes its titles from the source again, so "Changed two" is gone.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.await(() -> broadcasts.contains("PLAYLIST_SAVED null"));
		assertEquals("PLAYLIST_EXPANDED null", broadcasts.get(0));
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("Track two", row(activity, 1));
	}

	@Test
	public void aStaleOrCorruptFileIsRebuiltAndSaved() throws Exception {
		start();
		stop();
		// A file 25 hours old is reported as STALE on the next start, and then rebuilt and written
		// again.
		file().setLastModified(System.currentTimeMillis() - 25 * 3600000L);
		Audio564388 activity = start();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts);
		// A modification time under one minute old shows the file was just rewritten.
		assertTrue(System.currentTimeMillis() - file().lastModified() < 60000L);

		stop();
		try(RandomAccessFile cut = new RandomAccessFile(file(), "rw")) {
			// Cutting the file to half its length leaves broken JSON, which loads as ERROR_LOADING
			// and is then rebuilt to the usual three rows.
			cut.setLength(cut.length() / 2);
		}
		activity = start();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts);
		assertEquals(3, rows(activity));
	}

	/**
	 * Sends one action straight to the manager with a FILENAME extra, then waits until at least
	 * one more broadcast has been recorded.
	 */
	private void handle(String action, String filename) throws Exception {
		Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio564388_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		host.app.startService(intent);
		int count = broadcasts.size();
		host.await(() -> broadcasts.size() > count);
	}

	@Test
	public void managerAnswersItsOwnIntents() throws Exception {
		handle("LOAD", "missing.json");
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", broadcasts.get(0));
		// An empty name gives a general ERROR with ERROR_LOADING, not the NOT_FOUND of a missing
		// file.
		handle("LOAD", "");
		assertEquals("ERROR ERROR_LOADING", broadcasts.get(1));
		handle("EXPAND", FILE);
		assertEquals("ERROR ERROR_EXPANDING", broadcasts.get(2));

		Playlist playlist = new Playlist.PlaylistBuilder(host.app).addTracks(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "asset" }).build();
		playlist.playlistId = "id";
		// Sets the one-track playlist as current so that SAVE writes it; it is cleared afterwards
		// so the LOAD below can only succeed by reading copy.json.
		Audio564388_PlaylistManager.setCurrentPlaylist(playlist);
		handle("SAVE", "copy.json");
		Audio564388_PlaylistManager.setCurrentPlaylist(null);
		handle("LOAD", "copy.json");
		assertEquals(PlaylistStatus.FRESH, Audio564388_PlaylistManager.getStatus(host.app));
		assertEquals("A", Audio564388_PlaylistManager.getCurrentPlaylist().getItem(0).title);

		// CANCEL is sent without waiting; the next LOAD then answers CANCELLED_LOADING, read from
		// the end of the list because earlier answers remain.
		host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio564388_PlaylistManager.class));
		handle("LOAD", "copy.json");
		assertEquals("ERROR CANCELLED_LOADING", broadcasts.get(broadcasts.size() - 1));
	}

	// the play order at the ends and in shuffle, which next, previous and the player's track end rest on
	@Test
	public void orderRules() {
		Playlist playlist = new Playlist.PlaylistBuilder(host.app).addTracks(new String[] { "a", "b", "c" }, null, null, null).build();
		// Traced from the last of three tracks: no repeat gives -1 at the end, ALL_TRACKS wraps to
		// 0, previous wraps back to 2, and ONE_TRACK keeps 2 only on an automatic track end, while
		// a manual step still gives -1.
		playlist.setCurrentIndex(2);
		assertEquals(-1, playlist.advance(Playlist.PlaylistTrigger.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, playlist.advance(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(2, playlist.previous());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC));
		assertEquals(-1, playlist.advance(Playlist.PlaylistTrigger.MANUAL));

		playlist.mode = Playlist.PlaylistMode.SHUFFLE;
		playlist.shuffle();
		// Shuffling puts the current track, index 2, first, and the next manual advance plays the
		// second shuffled entry.
		assertEquals(Integer.valueOf(2), playlist.shuffleOrder.get(0));
		playlist.advance(Playlist.PlaylistTrigger.MANUAL);
		assertEquals(playlist.shuffleOrder.get(1), Integer.valueOf(playlist.getCurrentIndex()));
	}
}

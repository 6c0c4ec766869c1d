/*
 * Plays the audio screen's playlist through AudioService with the media player shadowed. Before
 * each test the host binds both services and opens the screen; the tests then tap rows, click bar
 * buttons or menu items, and advance the main looper's clock with run, so started intents and
 * timed callbacks reach the service and the screen. Assertions read both the service's state and
 * what the control bar shows. The assertions expect three tracks in order: Track one, Track two
 * and Live radio.
 */
package com.lanlazo.snoopdogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// The player service as the audio screen drives it: the screen binds it, taps and buttons start it with intents.
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final AppHost host = new AppHost();
	private final Application app = host.app;
	private AudioService service;
	private Audio564388 activity;

	@Before
	public void startApp() throws Exception {
		// the host's part: every source the player opens holds 3 s of audio and is ready at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The same instance receives every later started intent, since host.service returns the
		// one bind created.
		service = host.bind(AudioService.class, "com.lanlazo.snoopdogg.audio.action.START");
		host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
		activity = host.startScreen(null).get();
	}

	// lets ms pass while the started intents reach their services
	private void run(long ms) throws Exception {
		// The first await delivers intents started so far; the looper then advances the clock by
		// ms, running callbacks due in that time; the second await delivers intents those
		// callbacks started.
		host.await(() -> true);
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		host.await(() -> true);
	}

	private void tap(int position) throws Exception {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row not laid out, so the row must be
		// in view before a tap.
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		// run(0) delivers the intent the click starts without moving the clock.
		run(0);
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		run(0);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tapPlaysTheTrackAndTheBarFollows() throws Exception {
		tap(0);
		assertTrue(service.isPlaying());
		assertEquals("Track one", text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// 3000 ms of audio reads 0:03.
		assertEquals("0:03", text(R.id.time_total));
		run(1500);
		// 1500 ms reads 0:01, since whole seconds are taken as 1500 / 1000 = 1.
		assertEquals("0:01", text(R.id.time_current));
		// The bar's progress is in milliseconds.
		assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
	}

	@Test
	public void playWithNoTrackChosenStartsTheFirstTrack() throws Exception {
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Track one", text(R.id.track_title));
	}

	// a screen too short to show every row
	@Test
	@Config(qualifiers = "h240dp")
	public void goToCurrentTrackBringsItsRowIntoView() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Row 2 must be laid out before tap can find it on this short screen.
		list.scrollToPosition(2);
		run(0);
		tap(2);
		list.scrollToPosition(0);
		run(0);
		// Back at the top, row 2 is no longer laid out at 240dp.
		assertNull(list.findViewHolderForAdapterPosition(2));
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		run(0);
		assertNotNull(list.findViewHolderForAdapterPosition(2));
	}

	@Test
	public void pauseShowsPlayAndPlayResumes() throws Exception {
		tap(0);
		run(1000);
		click(R.id.pause);
		assertTrue(service.isPaused() && shown(R.id.play));
		run(600);
		// 600 ms into the pause, the time view is hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());			// the time blinks
		int position = service.getPosition();
		click(R.id.play);
		assertTrue(service.isPlaying() && shown(R.id.pause));
		// Resuming continues from the paused position instead of starting over.
		assertTrue(service.getPosition() >= position);
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() throws Exception {
		tap(0);
		click(R.id.next);
		assertEquals("Track two", text(R.id.track_title));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		click(R.id.prev);			// repeat off: nothing before the first track
		assertEquals("Track one", service.getTrackTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		tap(0);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener with fromUser true, as a drag would.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		run(0);
		assertTrue(service.getPosition() >= 2000 && service.getPosition() < 2500);
		assertTrue(bar.getProgress() >= 2000 && bar.getProgress() < 2500);			// from POSITION_CHANGED
		// 2000 ms reads 0:02.
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
		// Each click moves repeat on: one track, all tracks, off.
		click(R.id.indicator_repeat);			// one track
		tap(1);
		// 3500 ms passes the 3000 ms end of the track.
		run(3500);
		assertEquals("Track two", service.getTrackTitle());
		// Repeat one restarts Track two from near its start.
		assertTrue(service.isPlaying() && service.getPosition() < 1000);
		click(R.id.indicator_repeat);			// all tracks
		tap(2);
		run(3500);
		// Repeat all wraps from the last track, index 2, to index 0.
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		click(R.id.indicator_repeat);			// off
		tap(2);
		run(3500);
		// Repeat off: the end of the last track stops the player.
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void modesToastAndLastAcrossARestart() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// A new activity on the same host and service, so the modes must come back from what was
		// stored.
		Audio564388 restarted = host.startScreen(null).get();
		Menu menu = ((Toolbar) restarted.findViewById(R.id.toolbar)).getMenu();
		// Called directly so the menu's checks are set before they are read.
		restarted.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
	}

	@Test
	public void theEndOfATrackFollowsTheShuffleOrder() throws Exception {
		click(R.id.indicator_shuffle);
		Playlist playlist = service.getPlaylist();
		// Starts at the first index of the shuffle order, so the end should move to the second.
		tap(playlist.shuffleOrder.get(0));
		run(3500);
		assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatCantPlayShowsAnErrorOrIsSkippedWhenReachedByItself() throws Exception {
		// Opening track_2's url throws IOException in the shadowed player.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8421/track_2.wav"), new IOException("down"));
		tap(1);
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		// A direct tap on the failing track stops and shows the error in the title.
		assertEquals("Unable to play Track two", text(R.id.track_title));
		tap(0);
		run(3500);
		// From index 0, the end moves to index 1, which fails, and on to index 2.
		assertEquals("Live radio", service.getTrackTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void menuSharesWhatPlaysAndStopsIt() throws Exception {
		tap(2);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		// The shared text joins the title and url of what plays.
		assertEquals("Listening to Live radio http://127.0.0.1:8421/live", send.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.stop);
		run(0);
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		assertTrue(shown(R.id.play));
		// Stop also clears the bar's title.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void playOfAPlaylistNotHeldLoadsItAndPlaysOnceHandedOver() throws Exception {
		Intent load = new Intent("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.LOAD", null, app, Audio564388_PlaylistManager.class);
		// Index 1 of a playlist the service does not hold, with a PendingIntent that loads it.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.lanlazo.snoopdogg.extra.TRACK_INDEX", 1)
				.putExtra("com.lanlazo.snoopdogg.extra.PLAYLIST_ID", "Audio564388/other")
				.putExtra("com.lanlazo.snoopdogg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// Called directly with startId 2 rather than through AppHost.
		service.onStartCommand(play, 0, 2);
		// The service starts the load intent instead of playing.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		Resources res = app.getResources();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.key = "Audio564388/other";
		// The same tracks as the screen's, under the other key.
		final Playlist other = builder.addTracks(res.getStringArray(R.array.Audio564388_track_files), res.getStringArray(R.array.Audio564388_track_titles),
				res.getStringArray(R.array.Audio564388_track_descriptions), res.getStringArray(R.array.Audio564388_track_types)).build();
		// Handed over from another thread, as a loader's worker would; join waits for it, and
		// run(0) then idles the main looper so anything the call posted there runs.
		Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(other));
		worker.start();
		worker.join();
		run(0);
		// The loaded instance itself is now the service's playlist.
		assertSame(other, service.getPlaylist());
		assertEquals("Track two", service.getTrackTitle());
		assertTrue(service.isPlaying());

		// the screen's playlist, when the screen's Refresh rebuilds it
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.lanlazo.snoopdogg.extra.PLAYLIST_ID", Audio564388_PlaylistManager.getCurrentPlaylist().playlistId), 0, 3);
		Toolbar bar = (Toolbar) activity.findViewById(R.id.toolbar);
		activity.onOptionsItemSelected(bar.getMenu().findItem(R.id.refresh));
		// The refresh action view collapsing is taken as the rebuild having finished.
		host.await(() -> !bar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
		// The play intent for the screen's playlist id, sent before the refresh, ends with its
		// first track playing.
		assertEquals("Track one", service.getTrackTitle());
		assertTrue(service.isPlaying());
	}
}

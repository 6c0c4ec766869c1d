package com.lanlazo.snoopdogg;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
	Bound and started service that plays the tracks of a Playlist with a MediaPlayer: an asset
	track from the app's assets, a downloaded remote track from its file in the download cache,
	any other remote track or a live stream from its URL. Clients drive it with the PLAY, PAUSE,
	STOP, PREV and NEXT actions and follow it through its local broadcasts.
*/
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	static final String ACTION_START = "com.lanlazo.snoopdogg.audio.action.START";
	static final String ACTION_PLAY = "com.lanlazo.snoopdogg.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.lanlazo.snoopdogg.audio.action.PAUSE";
	static final String ACTION_STOP = "com.lanlazo.snoopdogg.audio.action.STOP";
	static final String ACTION_PREV = "com.lanlazo.snoopdogg.audio.action.PREV";
	static final String ACTION_NEXT = "com.lanlazo.snoopdogg.audio.action.NEXT";
	static final String BROADCAST_STATE_CHANGED = "com.lanlazo.snoopdogg.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.lanlazo.snoopdogg.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lanlazo.snoopdogg.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.lanlazo.snoopdogg.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.lanlazo.snoopdogg.broadcast.ERROR";
	static final String CACHE_FILE = "audio_cache.dat";			// the cache service's current file, as the audio screen sets it
	static final String EXTRA_TRACK_INDEX = "com.lanlazo.snoopdogg.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.lanlazo.snoopdogg.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.lanlazo.snoopdogg.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lanlazo.snoopdogg.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.lanlazo.snoopdogg.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.lanlazo.snoopdogg.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.lanlazo.snoopdogg.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.lanlazo.snoopdogg.extra.ERROR_MESSAGE";

	/**
	 * The running service; the playlist manager's static callbacks reach it through this, on the
	 * main thread.
	 */
	private static AudioService instance;

	/**
	 * Tracks the service has moved on to by itself since one last started playing; clients set it
	 * to 0 when they take over. Once it reaches the playlist's size every track has been tried,
	 * so a failing track no longer moves on.
	 */
	int trackIndex;
	/**
	 * True when the service reached the current track by itself; clients clear it before their
	 * commands. Such a track that can't be played is skipped, one a client chose stops playback.
	 */
	private boolean autoAdvance;
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;				// the track in the player, null when stopped
	private boolean playsCachedFile;			// the current remote track plays from its downloaded file
	private PlayerState playerState = PlayerState.Stopped;
	private int playerType;
	/**
	 * Id of the playlist a PLAY waits for, and the track it plays once the playlist manager hands
	 * that playlist over.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if(instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if(ACTION_PLAY.equals(action)) {
				play(intent);
			}
			else if(ACTION_PAUSE.equals(action)) {
				if(playerState == PlayerState.Playing) {
					player.pause();
					setState(PlayerState.Paused);
				}
			}
			else if(ACTION_STOP.equals(action)) {
				stopPlayback();
				stopSelf();
			}
			else if(ACTION_PREV.equals(action)) {
				if(playlist != null) {
					startTrack(playlist.previous());
				}
			}
			else if(ACTION_NEXT.equals(action)) {
				if(playlist != null) {
					startTrack(playlist.advance(Playlist.PlaylistTrigger.MANUAL));
				}
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	// called on the playlist manager's worker thread once it has loaded a saved playlist
	static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	// called on the playlist manager's worker thread once it has rebuilt a playlist
	static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist p) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(instance != null) {
					instance.playlistArrived(p);
				}
			}
		});
	}

	// plays the waiting track once the playlist it waits for arrives
	private void playlistArrived(Playlist p) {
		if(pendingPlaylistId != null && p != null && pendingPlaylistId.equals(p.playlistId)) {
			pendingPlaylistId = null;
			setPlaylist(p);
			startTrack(pendingTrackIndex);
		}
	}

	/**
	 * A PLAY naming a playlist the service does not hold asks for it through the load intent it
	 * carries and waits. The paused current track resumes; any other track starts, and with no track
	 * named or current the first in the play order does.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if(playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if(loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		if(playlist != null && !playlist.isValidIndex(index) && !playlist.isValidIndex(playlist.getCurrentIndex())) {
			index = playlist.advance(Playlist.PlaylistTrigger.MANUAL);	// no track named or current: the first in the play order
		}
		if(playerState == PlayerState.Paused && playlist != null && AudioItem.sameItem(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		startTrack(index);
	}

	// loads the track at this playlist index into a new player; does nothing for an invalid index
	private void startTrack(int index) {
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if(item == null) {
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		setState(PlayerState.Preparing);
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
		broadcast(textIntent);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		try {
			if(item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + item.url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else {
				// a downloaded remote track plays from its file in the cache service's current map
				AudioCacheMap cache = item.source.isLive() ? null : AudioCacheService.getCache(CACHE_FILE);
				String path = (cache != null && cache.isCached(item.url)) ? cache.getItemPath(item.url) : null;
				playsCachedFile = (path != null) && new File(path).exists();
				player.setDataSource(playsCachedFile ? path : item.url);
			}
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			playbackFailed();
		}
	}

	// moves on by itself in the playlist's order; false when there is no track to move to
	private boolean advance() {
		if(playlist == null || trackIndex >= playlist.size()) {
			return false;
		}
		int index = playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC);
		if(index == -1) {
			return false;
		}
		autoAdvance = true;
		trackIndex++;
		startTrack(index);
		return true;
	}

	// the Stopped state goes out before the error, so the error text is what clients show last
	private void playbackFailed() {
		String title = currentItem.title;
		stopPlayback();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title));
		broadcast(intent);
		if(autoAdvance) {
			advance();
		}
	}

	private void stopPlayback() {
		releasePlayer();
		currentItem = null;
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if(player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState state) {
		playerState = state;
		if(playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		trackIndex = 0;
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(!advance()) {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		playbackFailed();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
		broadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
		if(p != null) {
			p.playerState = playerState;
		}
	}

	public void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return (playlist != null) ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	// seeks only while a prepared track is playing or paused; POSITION_CHANGED follows when done
	public void seekTo(int position) {
		if(playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
			player.seekTo(position);
		}
	}

	// in milliseconds, -1 without a prepared track
	public int getPosition() {
		if(playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	// in milliseconds, -1 without a prepared track
	public int getDuration() {
		if(playerState == PlayerState.Playing || playerState == PlayerState.Paused) {
			return player.getDuration();
		}
		return -1;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public String getTrackTitle() {
		return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isLoading() {
		return playerState == PlayerState.Preparing;
	}

	// true while the track comes over the network: a remote track not played from its download, or a live stream
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote() && !playsCachedFile;
	}
}

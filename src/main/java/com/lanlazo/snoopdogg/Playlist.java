package com.lanlazo.snoopdogg;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/*
	The tracks of an audio screen with the current index, the play order and the
	repeat mode. PlaylistBuilder makes one from the track arrays, PlaylistExpander
	does the same inside the playlist manager, and PlaylistFile saves and loads it
	as JSON.
*/
public class Playlist {

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	enum PlaylistSource { AUTOMATIC }

	// MANUAL: the user asked for the next track; AUTOMATIC: the current track ended
	enum PlaylistTrigger { MANUAL, AUTOMATIC }

	private static Random random;

	ArrayList<AudioItem> items = new ArrayList<>();
	ArrayList<Integer> shuffleOrder;
	int currentIndex = -1;
	PlaylistMode mode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	PlaylistSource source = PlaylistSource.AUTOMATIC;
	String key;
	String playlistId;
	String playlistName;
	String sourceName;
	String album;
	String title;
	String type;
	String audioFolder = "";
	String ownerClass;

	Playlist() {
	}

	// a playlist read by PlaylistFile.load
	Playlist(PlaylistFile file, Context context) {
		JSONObject json = file.json;
		key = json.optString("key", null);
		playlistId = json.optString("playlistId", null);
		playlistName = json.optString("playlistName", null);
		sourceName = json.optString("sourceName", null);
		album = json.optString("album", null);
		title = json.optString("title", null);
		type = json.optString("type", null);
		audioFolder = json.optString("audioFolder", "");
		ownerClass = json.optString("ownerClass", null);
		mode = PlaylistMode.valueOf(json.optString("mode", mode.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
		JSONArray list = json.optJSONArray("items");
		for(int i = 0, count = (list != null) ? list.length() : 0; i < count; i++) {
			JSONObject entry = list.optJSONObject(i);
			AudioItem item = new AudioItem(entry.optString("url"), entry.optString("title"), entry.optString("description"),
					AudioItem.Source.valueOf(entry.optString("source", AudioItem.Source.REMOTE.name())));
			item.album = entry.optString("album");
			item.artist = entry.optString("artist");
			item.year = entry.optString("year");
			items.add(item);
		}
		list = json.optJSONArray("shuffleOrder");
		if(list != null && list.length() == items.size()) {
			shuffleOrder = new ArrayList<>();
			for(int i = 0; i < list.length(); i++) {
				shuffleOrder.add(list.optInt(i));
			}
		}
		int index = json.optInt("currentIndex", -1);
		currentIndex = isValidIndex(index) ? index : -1;
	}

	// whether a screen keeps its playlist in a saved file, as an audio screen does in e.g. Audio564388_playlist.json,
	// whether or not that file is written yet
	static boolean hasSavedPlaylist(Context context) {
		return context instanceof Audio564388;
	}

	// makes the random source of shuffle ready
	static synchronized void prepare() {
		if(random == null) {
			random = new Random();
		}
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isPlayable(int index) {
		AudioItem item = getItem(index);
		return item != null && item.url != null && item.url.length() > 0;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.url : "";
	}

	// the same playlist, whatever its state: both carry the same id
	boolean matches(Playlist other) {
		return other != null && ObjectUtil.equal(playlistId, other.playlistId);
	}

	// a new random order that starts with the current track
	void shuffle() {
		prepare();
		shuffleOrder = new ArrayList<>();
		for(int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder, random);
		if(isValidIndex(currentIndex)) {
			shuffleOrder.remove(Integer.valueOf(currentIndex));
			shuffleOrder.add(0, currentIndex);
		}
	}

	int previous() {
		return step(-1);
	}

	int advance(PlaylistTrigger trigger) {
		if(trigger == PlaylistTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		return step(1);
	}

	// moves through the play order; past either end only ALL_TRACKS wraps, otherwise there is no track (-1)
	private int step(int direction) {
		if(items.isEmpty()) {
			return -1;
		}
		if(mode == PlaylistMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != items.size())) {
			shuffle();
		}
		List<Integer> order = new ArrayList<>();
		if(mode == PlaylistMode.SHUFFLE) {
			order.addAll(shuffleOrder);
		}
		else {
			for(int i = 0; i < items.size(); i++) {
				order.add(i);
			}
		}
		int size = order.size();
		int pos = order.indexOf(currentIndex);
		if(pos < 0) {
			pos = 0;
		}
		else {
			pos += direction;
			if(pos < 0 || pos >= size) {
				if(repeatMode != RepeatMode.ALL_TRACKS) {
					return -1;
				}
				pos = (pos + size) % size;
			}
		}
		currentIndex = order.get(pos);
		return currentIndex;
	}

	private static String at(String[] values, int index) {
		return (values != null && index < values.length) ? values[index] : "";
	}

	static class PlaylistBuilder {

		enum ExpanderState { STANDARD, PENDING, RUNNING, FINISHED, CANCELLED }

		String key;
		ExpanderState expanderState = ExpanderState.STANDARD;
		PlaylistSource source = PlaylistSource.AUTOMATIC;
		PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClass;
		private final ArrayList<AudioItem> tracks = new ArrayList<>();

		PlaylistBuilder(Context context) {
		}

		// one track for each file, with the title, description and type at the same position
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for(int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Source.fromType(at(types, i))));
			}
			return this;
		}

		// the key is the playlist's id; its folder part ("Audio564388" of "Audio564388/playlist_1") is the assets folder
		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.key = key;
			playlist.playlistId = key;
			if(key != null && key.indexOf('/') > 0) {
				playlist.audioFolder = key.substring(0, key.lastIndexOf('/'));
			}
			playlist.source = source;
			playlist.mode = playlistMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClass = ownerClass;
			playlist.items.addAll(tracks);
			if(playlist.mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	// builds a playlist of a known id and name inside the playlist manager, where it can be cancelled
	static class PlaylistExpander extends PlaylistBuilder {

		String sourceName;
		String album;
		String title;
		String type;
		private final String playlistName;
		volatile ExpanderState state = ExpanderState.PENDING;

		PlaylistExpander(String playlistId, String playlistName) {
			super(null);
			key = playlistId;
			this.playlistName = playlistName;
		}

		PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpanderState.RUNNING;
			addTracks(files, titles, descriptions, types);
			return this;
		}

		@Override
		Playlist build() {
			if(isCancelled()) {
				return null;
			}
			Playlist playlist = super.build();
			playlist.playlistName = playlistName;
			playlist.sourceName = sourceName;
			playlist.album = album;
			playlist.title = title;
			playlist.type = type;
			if(!isCancelled()) {
				state = ExpanderState.FINISHED;
			}
			return playlist;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}

	// a playlist saved as JSON in the app's files; lastModified is the file's time, for the manager's age check
	static class PlaylistFile {

		// CANCELLED: the manager stopped the work before it finished
		enum FileState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		volatile FileState state;
		long lastModified;
		private JSONObject json;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isFinished() {
			return state == FileState.CANCELLED;
		}

		void load(Context context, String name) throws IOException {
			state = FileState.LOADING;
			File file = context.getFileStreamPath(name);
			lastModified = file.lastModified();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(name);
			try {
				byte[] buffer = new byte[4096];
				for(int count; (count = in.read(buffer)) > 0 && state != FileState.CANCELLED; ) {
					bytes.write(buffer, 0, count);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
			}
			catch(JSONException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			}
			finally {
				in.close();
			}
			if(state == FileState.LOADING) {
				state = FileState.LOADED;
			}
		}

		void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("key", playlist.key);
				json.put("playlistId", playlist.playlistId);
				json.put("playlistName", playlist.playlistName);
				json.put("sourceName", playlist.sourceName);
				json.put("album", playlist.album);
				json.put("title", playlist.title);
				json.put("type", playlist.type);
				json.put("audioFolder", playlist.audioFolder);
				json.put("ownerClass", playlist.ownerClass);
				json.put("mode", playlist.mode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				if(playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				JSONArray items = new JSONArray();
				for(AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("url", item.url);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("source", item.source.name());
					entry.put("album", item.album);
					entry.put("artist", item.artist);
					entry.put("year", item.year);
					items.put(entry);
				}
				json.put("items", items);
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch(JSONException e) {
				throw new IOException(e);
			}
		}
	}
}

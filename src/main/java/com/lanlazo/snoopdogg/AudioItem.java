package com.lanlazo.snoopdogg;

import android.os.Parcel;
import android.os.Parcelable;

/*
	One track of a playlist. The source comes from the track type in the
	Audio564388_track_types array: "asset", "remote" or "live".
*/
public class AudioItem implements Parcelable {

	public enum Source {
		ASSET,				// a file in the app's assets, under the playlist's audio folder
		REMOTE,				// a file on a server
		LIVE;				// a live stream

		public boolean isLive() {
			return this == LIVE;
		}

		// an unknown type is read as a remote file
		static Source fromType(String type) {
			if("asset".equalsIgnoreCase(type)) {
				return ASSET;
			}
			return "live".equalsIgnoreCase(type) ? LIVE : REMOTE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public String url;
	public Source source;

	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isRemote() {
		return source == Source.REMOTE || source == Source.LIVE;
	}

	public boolean isStream() {
		return source.isLive();
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	// the same track: the same object, or the same URL and title
	public static boolean sameItem(AudioItem a, AudioItem b) {
		if(a == b) {
			return true;
		}
		return a != null && b != null && ObjectUtil.equal(a.url, b.url) && ObjectUtil.equal(a.title, b.title);
	}

	// the URL without its query and fragment, so that one file keeps one key
	public static String cacheKey(String url) {
		if(url == null) {
			return "";
		}
		int end = url.length();
		int pos = url.indexOf('?');
		if(pos >= 0) {
			end = pos;
		}
		pos = url.indexOf('#');
		if(pos >= 0 && pos < end) {
			end = pos;
		}
		return url.substring(0, end);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(source.name());
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

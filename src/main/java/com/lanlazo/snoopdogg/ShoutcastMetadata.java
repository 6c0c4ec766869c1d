package com.lanlazo.snoopdogg;

/*
	The status of a live stream's Shoutcast server, as its status page (7.html) and the
	stream's ICY headers give it.
*/
public class ShoutcastMetadata {

	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

	public int onlineState;				// 1 while the server has a source streaming, 0 otherwise
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;					// kbps
	String stationName = "";

	// shared by every track that carries no metadata; the activity tells it apart by reference
	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	public String getStationName() {
		return stationName;
	}
}

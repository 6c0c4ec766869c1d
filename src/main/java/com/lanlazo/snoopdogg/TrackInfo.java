package com.lanlazo.snoopdogg;

// what a track's own tags tell about it
class TrackInfo {
	String artist;
	String album;
	String year;
}

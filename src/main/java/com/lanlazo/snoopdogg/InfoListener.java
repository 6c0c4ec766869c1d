package com.lanlazo.snoopdogg;

// receives the track info read for a track, or null when there is none
interface InfoListener {
	void onInfo(TrackInfo info);
}

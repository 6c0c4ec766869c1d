package com.lanlazo.snoopdogg;

// the answer to a MediaRequest: the stream metadata the track info dialog shows
class MediaResult {
	final ShoutcastMetadata metadata;

	MediaResult(ShoutcastMetadata metadata) {
		this.metadata = metadata;
	}
}

package com.lanlazo.snoopdogg;

// how the audio screens play their tracks
enum PlayerType {
	STREAM
}

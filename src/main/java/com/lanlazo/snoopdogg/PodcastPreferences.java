package com.lanlazo.snoopdogg;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

	private PodcastPreferences() {
	}

	// the player type chosen in the app's preferences, STREAM unless set
	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}

package com.lanlazo.snoopdogg;

import android.content.Context;

final class ActivityTitles {

	// the titles of the app's screens, in the order of the activity_000_classes array
	private static final int[] TITLES = { R.string.Audio564388_activity_title };

	private ActivityTitles() {
	}

	// the screen's title, or the app's name for an index that names no screen
	static String getTitle(Context context, int index) {
		if(index >= 0 && index < TITLES.length) {
			return context.getString(TITLES[index]);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}

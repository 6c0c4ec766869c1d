package com.lanlazo.snoopdogg;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
	The device's network state for the download cache. AudioCacheService.onCreate calls
	init before anything asks.
*/
public final class NetworkSettings {

	private static ConnectivityManager connectivityManager;

	private NetworkSettings() {
	}

	static void init(Context context) {
		connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static boolean isConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// downloads run on a connected network that is not metered
	static boolean isDownloadAllowed() {
		return isConnected() && !connectivityManager.isActiveNetworkMetered();
	}
}

/*
	Stand-in for the ad service, which is not part of this project and is not
	rebuilt here: it loads no ad, so the ad layout stays empty.
*/
package com.lanlazo.snoopdogg;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

	private AdHelper() {
	}

	// the real service would load a banner into the layout
	static void loadInto(Activity activity, LinearLayout layout) {
	}

	// the real service would resume its ad views
	static void resume() {
	}
}

/*
 * Checks that the app's launcher intent opens the audio screen in its starting state. Both
 * services are bound through AppHost before the screen starts, so the binds the screen makes are
 * answered. AppHost.startScreen waits until the playlist rows show and the manager reports SAVED,
 * and only then are the views read.
 */
package com.lanlazo.snoopdogg;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	// the launcher intent opens the audio screen: title, the tracks of the arrays in order, an idle control bar
	@Test
	public void launcherOpensTheAudioScreen() throws Exception {
		AppHost host = new AppHost();
		// AppHost.bind registers each action's intent with the service's binder, so a bindService
		// with that intent connects at once.
		host.bind(AudioService.class, "com.lanlazo.snoopdogg.audio.action.START");
		host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
		// Resolved by the package manager, so the assertion below checks which activity the app's
		// manifest names as its launcher.
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		Audio564388 activity = host.startScreen(launch).get();

		assertEquals("com.lanlazo.snoopdogg.Audio564388", launch.getComponent().getClassName());
		assertEquals(activity.getString(R.string.Audio564388_activity_title), activity.getSupportActionBar().getTitle());
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio564388_track_titles);
		assertEquals(titles.length, rows.getChildCount());
		for(int i = 0; i < titles.length; i++) {
			// Row i must show title i, so the rows keep the array's order.
			assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		// TimeFormat.format(0) gives 0:00, the time shown while nothing has played.
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// The cast throws ClassCastException unless the bar's background is a plain ColorDrawable.
		assertEquals(ThemeUtil.getThemeColor(activity, R.attr.colorPrimary),
				((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
	}
}

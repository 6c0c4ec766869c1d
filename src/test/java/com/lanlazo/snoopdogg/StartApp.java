/*
 * Starts the app once, end to end, and reports what appears; there is no assertion, so the test
 * fails only when a step throws. Unlike the other tests, it also binds the audio service's PLAY
 * action to the host. Native graphics mode makes the screen draw real pixels into the bitmap. The
 * server is stopped in the finally block even when a step fails, which frees its port for the next
 * run.
 */
package com.lanlazo.snoopdogg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/*
	The app's start, with Robolectric as its host: starts the stand-in media
	server, launches the activity of the manifest's launcher intent, prints what
	the screen shows and writes a screenshot to target/audio-screen.png.
	Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
*/
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The media folder path is relative to the working directory, which is the project root
		// under Maven.
		StubMediaServer server = new StubMediaServer(StubMediaServer.PORT, new File("stubs/media"));
		server.start();
		try {
			AppHost host = new AppHost();
			host.bind(AudioService.class, "com.lanlazo.snoopdogg.audio.action.START", "com.lanlazo.snoopdogg.audio.action.PLAY");
			host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
			// The launch intent is the one the package manager derives from the manifest's
			// launcher entry.
			Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
			Activity activity = host.startScreen(launch).get();

			System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
			RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
			// getChildCount counts only the rows that have been laid out, which can be fewer than
			// the adapter holds.
			for(int i = 0; i < rows.getChildCount(); i++) {
				View row = rows.getChildAt(i);
				System.out.println("Track " + (i + 1) + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
			}
			System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
					+ "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
					+ " / " + text(activity.getWindow().getDecorView(), R.id.time_total)
					+ "  play button " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

			View screen = activity.getWindow().getDecorView();
			// Uses the decor view's size after layout; a width or height of zero would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// A relative path, so the target folder has to exist already or the stream cannot be
			// opened.
			File file = new File("target/audio-screen.png");
			try(FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		}
		finally {
			server.stop();
		}
	}

	private static String text(View view, int id) {
		// Throws when the view has no child with this id.
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}

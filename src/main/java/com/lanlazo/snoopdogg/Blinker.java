package com.lanlazo.snoopdogg;

import android.os.Handler;
import android.os.Looper;

/*
	Runs a task every blinkInterval milliseconds on the main thread while running
	is set. The owner starts it by posting blinkTask and setting running, and stops
	it by removing blinkTask and clearing running.
*/
final class Blinker {

	final Handler handler = new Handler(Looper.getMainLooper());
	final long blinkInterval = 500L;
	boolean running;
	final Runnable blinkTask;

	Blinker(final Runnable task) {
		blinkTask = new Runnable() {
			@Override
			public void run() {
				task.run();
				if(running) {
					handler.postDelayed(this, blinkInterval);
				}
			}
		};
	}
}

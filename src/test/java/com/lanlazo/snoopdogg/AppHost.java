package com.lanlazo.snoopdogg;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/*
	Does the Android host's part under Robolectric, which only records what the
	app starts and binds: the services the app binds are created and handed to
	its connections, and the intents it starts are delivered to one instance of
	each service, as the system would.
*/
final class AppHost {

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;
	private String held;					// the service whose started intents wait for release, as a slow one's would
	private final List<Intent> waiting = new ArrayList<>();

	// each test is a new process: the statics a process would start without are cleared
	AppHost() {
		clear(LocalBroadcastManager.class, "mInstance");
		clear(AudioCacheService.class, "caches");
		Audio564388_PlaylistManager.setCurrentPlaylist(null);
	}

	private static void clear(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// creates the service and lets bindService with each action hand over its binder
	<T extends Service> T bind(Class<T> type, String... actions) {
		T service = service(type);
		ComponentName name = new ComponentName(app, type);
		for(String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		}
		return service;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type.getName());
		if(service == null) {
			service = Robolectric.setupService(type);
			services.put(type.getName(), service);
		}
		return (T) service;
	}

	// opens the audio screen with the intent and waits until its playlist shows and the manager has saved it
	ActivityController<Audio564388> startScreen(Intent intent) throws Exception {
		ActivityController<Audio564388> screen = Robolectric.buildActivity(Audio564388.class, intent).setup();
		RecyclerView rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
		await(() -> Audio564388_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED && rows.getChildCount() > 0);
		return screen;
	}

	void hold(Class<? extends Service> type) {
		held = type.getName();
	}

	void release() throws Exception {
		held = null;
		for(Intent intent : waiting) {
			deliver(intent);
		}
		waiting.clear();
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) throws Exception {
		service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
	}

	// delivers the started intents and runs the main looper until the condition holds, failing after 10 s
	void await(Callable<Boolean> condition) throws Exception {
		ShadowApplication shadow = shadowOf(app);
		long deadline = System.currentTimeMillis() + 10000L;
		while(true) {
			ShadowLooper.idleMainLooper();
			for(Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
				if(intent.getComponent().getClassName().equals(held)) {
					waiting.add(intent);
				}
				else {
					deliver(intent);
				}
			}
			ShadowLooper.idleMainLooper();
			if(condition.call()) {
				return;
			}
			if(System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20L);
		}
	}
}

/*
 * Tests the context menu of a playlist row under Robolectric: which entries it offers, the track
 * info dialog, sharing, and setting a track as a ringtone, notification or alarm sound. Each test
 * starts a new host with the audio and cache services and a screen whose first three rows are a
 * bundled, a remote and a live track, with external storage reported as mounted. longPress,
 * entries and choose open the menu and tap an entry by its text, and trackInfo waits for the info
 * dialog. Tests that need the live stream start a StubMediaServer in the server field, which the
 * After method stops.
 */
package com.lanlazo.snoopdogg;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The context menu of a track row: track info, share, set as ringtone, notification or alarm.
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
	/**
	 * Row positions of the three tracks, also used as indexes into the expected values of the info
	 * test.
	 */
	private static final int ASSET = 0, REMOTE = 1, LIVE = 2;
	/**
	 * The live path of the media server on its fixed port 8421; the share text and the remembered
	 * bad status page both name this address.
	 */
	private static final String LIVE_URL = "http://127.0.0.1:8421/live";
	private AppHost host;
	private Audio564388 activity;
	/**
	 * Set only by tests that start a server, so stopServer checks it for null.
	 */
	private StubMediaServer server;

	@Before
	public void startApp() throws Exception {
		host = new AppHost();
		host.bind(AudioService.class, "com.lanlazo.snoopdogg.audio.action.START");
		host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
		activity = host.startScreen(null).get();
		// Storage is reported as mounted unless a test changes it;
		// setAsGivesItsToastWhereTheTrackCannotBeSet sets it back to mounted itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		if(server != null) {
			server.stop();
		}
	}

	// a long press on the row: the system shows the context menu as a list dialog titled with the header
	private AlertDialog longPress(int row) {
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		// The row has to be laid out as a child of the list, and the long click has to be handled.
		assertTrue(rows.getChildAt(row).performLongClick());
		// Runs the posted work on the main thread so the menu dialog exists before it is read.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private List<String> entries(AlertDialog menu) {
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < menu.getListView().getCount(); i++) {
			titles.add(String.valueOf(menu.getListView().getItemAtPosition(i)));
		}
		return titles;
	}

	// taps the entry of the row's menu
	private void choose(int row, int entry) {
		AlertDialog menu = longPress(row);
		ListView list = menu.getListView();
		// Looks up the entry by its localized text; if the entry is missing, indexOf gives -1 and
		// the click fails.
		int position = entries(menu).indexOf(activity.getString(entry));
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	// the track info dialog once it shows
	private Dialog trackInfo() throws Exception {
		// Waits for a support-library dialog, which is neither the framework dialog of the menu
		// nor the wait dialog shown first.
		host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, so a null in the expected values means that field is not
		// shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void longPressShowsTheTrackMenu() {
		AlertDialog menu = longPress(LIVE);
		assertEquals("Live radio", shadowOf(menu).getTitle().toString());
		List<String> mine = Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share");
		List<String> shown = entries(menu);
		// retainAll drops the entries that are not this app's and keeps their order, so the
		// comparison checks order as well.
		shown.retainAll(mine);
		assertEquals(mine, shown);
		menu.dismiss();
		// a device without telephony is offered no ringtone
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The menu is built again on each long press, so it follows the phone type at that moment.
		assertFalse(entries(longPress(LIVE)).contains("Set as ringtone"));
	}

	@Test
	public void trackInfoShowsTitleDescriptionAndTheStationStatus() throws Exception {
		StubMediaServer stub = new StubMediaServer(StubMediaServer.PORT, new File("stubs/media"));
		stub.start();
		server = stub;
		// one listener on the stream
		HttpURLConnection listener = (HttpURLConnection) new URL(LIVE_URL).openConnection();
		// Keeping one connection open gives the status page one current, one unique and one peak
		// listener.
		assertEquals(200, listener.getResponseCode());
		String nl = System.getProperty("line.separator");
		String[] descriptions = activity.getResources().getStringArray(R.array.Audio564388_track_descriptions);
		// The live title is followed by two line separators and the station name that the stream
		// sends in its icy-name header.
		String[] titles = {"Track one", "Track two", "Live radio" + nl + nl + "Stub Radio"};
		// Status built from the fields of 7.html: one listener from one address, a peak of 1, the
		// limit of 32 and 64 kbps.
		String[] status = {null, null, "Online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl + "Max listeners: 32" + nl + "Bitrate: 64 kbps"};
		for(int row : new int[] {ASSET, REMOTE, LIVE}) {
			// a screen for each track: Robolectric prepares a dialog only when it creates it
			activity = host.startScreen(null).get();
			choose(row, R.string.audio_context_menu_track_info);
			// A wait dialog is shown first while the info is fetched; trackInfo then waits for the
			// real dialog.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			Dialog dialog = trackInfo();
			assertEquals(titles[row], text(dialog, R.id.title_text));
			assertEquals(descriptions[row], text(dialog, R.id.description_text));
			assertEquals(status[row], text(dialog, R.id.shoutcast_text));
		}
		// Closing the connection lets the server's stream loop end and remove the listener.
		listener.disconnect();
	}

	// turning the device while a bundled track's info is fetched: the system shows the wait dialog again before the saved playlist has loaded
	@Test
	public void trackInfoComesBackAfterATurn() throws Exception {
		ActivityController<Audio564388> screen = host.startScreen(null);
		activity = screen.get();
		choose(ASSET, R.string.audio_context_menu_track_info);
		// Recreating the activity acts as the device turning, while the info fetch for the bundled
		// track is still running.
		activity = screen.recreate().get();
		activity.showDialog(activity.MSGBOX_TRACK_INFO_WAIT);			// Robolectric's own showDialog keeps no dialogs across a turn
		assertEquals("Track one", text(trackInfo(), R.id.title_text));
	}

	@Test
	public void unreadableStatusIsRememberedAndNotFetchedAgain() throws Exception {
		// no server runs
		choose(LIVE, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		// A status page that cannot be read is remembered by its address.
		assertEquals(LIVE_URL, activity.lastBadHtml);
		assertEquals("Live radio", text(dialog, R.id.title_text));
		// With no status, the status field is hidden.
		assertNull(text(dialog, R.id.shoutcast_text));
		dialog.dismiss();
		choose(LIVE, R.string.audio_context_menu_track_info);
		// The second choice starts no new fetch because the address is already known to be
		// unreadable.
		assertNull(activity.metadataTask);
		ShadowLooper.idleMainLooper();
		// The same dialog object is shown again after the looper runs, so the activity reuses it.
		assertTrue(dialog.isShowing());
	}

	@Test
	public void shareSendsWhatIsListenedTo() {
		choose(LIVE, R.string.audio_context_menu_share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Live radio " + LIVE_URL, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneAsksForTheGrantsThenMakesTheTrackTheDefault() throws Exception {
		// the host: the user has not yet allowed this app to modify system settings
		AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
		// MODE_DEFAULT leaves the app without the right to change system settings, so the menu
		// choice has to ask for it first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
		choose(ASSET, R.string.audio_context_menu_ringtone);
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Confirms the explanation dialog, which leads to the system screen for this package.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.lanlazo.snoopdogg", settings.intent.getDataString());
		// the user allows it and comes back: storage permission is asked for next
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		// Returning from settings with the grant in place makes the activity ask for storage
		// permission next.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// SetRingtoneService copies the asset to the ringtones folder and makes it the default
		host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);
		Uri tone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		Cursor row = activity.getContentResolver().query(tone, new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
		assertTrue(row.moveToFirst());
		// The copy is stored under the Ringtones folder and marked as a ringtone in the media
		// store.
		assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_RINGTONES));
		assertEquals(1, row.getInt(1));
		row.close();
		InputStream copy = activity.getContentResolver().openInputStream(tone);
		int length = 0;
		// Adds up the bytes read until the stream reports no more, giving the length of the copy.
		for(int count; (count = copy.read(new byte[4096])) > 0; ) {
			length += count;
		}
		AssetFileDescriptor track = activity.getAssets().openFd("Audio564388/track_1.wav");
		// Equal lengths show the whole asset was copied.
		assertEquals(track.getLength(), length);
		track.close();
		copy.close();
	}

	@Test
	public void setAsGivesItsToastWhereTheTrackCannotBeSet() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage permission is granted first, so each toast below comes from the track or the
		// device and not from a permission request.
		choose(LIVE, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, even a bundled track cannot be saved as a sound.
		choose(ASSET, R.string.audio_context_menu_notification_sound);
		assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the menu was opened while the device reported telephony, which it no longer does
		AlertDialog menu = longPress(ASSET);
		// The phone type changes after the menu has been built, so the ringtone entry is still
		// offered and the check on tapping gives the toast.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ListView list = menu.getListView();
		int position = entries(menu).indexOf("Set as ringtone");
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		assertEquals("This device cannot use a ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusPageFieldsAreReadInShoutcastOrder() {
		// The body fields are read by position: current listeners, status, peak, max, unique
		// listeners and bitrate, with the song title, which here holds a comma, following them.
		ShoutcastMetadata status = ShoutcastMetadataTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>5,1,9,100,4,128,Band - Song, live</body></html>");
		assertEquals(Arrays.asList(5, 1, 9, 100, 4, 128), Arrays.asList(status.currentListeners, status.onlineState,
				status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate));
		// a page that is no status page reads as a failure
		assertNull(ShoutcastMetadataTask.parse("<html><body>Not found</body></html>"));
		assertNull(ShoutcastMetadataTask.parse("RIFF"));
	}
}

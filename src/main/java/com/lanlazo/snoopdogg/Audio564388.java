/*
 * Shows a fixed list of audio tracks in a RecyclerView above a control bar, and drives playback by
 * sending action Intents to a bound AudioService. AudioServiceReceiver turns the service's
 * broadcasts back into seek bar, title and play/pause updates. The Playlist is either built
 * straight from resource arrays or loaded asynchronously by Audio564388_PlaylistManager. That
 * manager answers through broadcasts, which PlaylistManagerReceiver applies and passes to the
 * service through syncServicePlaylist. Shuffle and repeat modes live in a shared preferences file
 * and are pushed to both the activity's and the service's playlist. onStart binds and registers
 * and onStop undoes both, so every service-dependent path checks audioService first.
 */
package com.lanlazo.snoopdogg;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio564388 extends AndromoActivity
implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it, with
     * the "material" argument, whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate finds this class's name in the activity_000_classes array; the share
     * fallbacks pass it to ActivityTitles.getTitle, so a class missing from that array keeps -1
     * there.
     */
    int activityIndex = -1;
    /**
     * Request code of the set-as action waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm. -1 means nothing is pending. It is paired with pendingPermissionArg, the playlist
     * index, and both are written together and cleared together on every exit path of the
     * permission flow.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of this
     * one Toast instead of building another.
     */
    private Toast toast = null;
    /**
     * Both tints start equal and are recomputed by applyThemeColor; the shuffle and repeat
     * indicators switch between them to show whether a mode is on.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Last vibrant colour from onToolbarSwatchReady, painted onto the music controls background.
     */
    private int toolbarColor;

    /**
     * Writes the scroll position and playback summary into this activity's private preferences
     * (getPreferences, not the shared file used for modes). updatePlaylistView reads listIndex
     * back to restore the scroll. It is called from onPause and before a manual refresh. Nothing
     * is written at all while layoutManager is null, which is the case before onCreate sets it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is completely visible, for example on an empty
            // list; storing 0 then restores the list to its top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    // Player state and current track are only added when a playlist exists;
                    // otherwise the old values stay in the file alongside the new listIndex.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Builds the "listening to" text for sharing a track. The text is the title plus a bracketed
     * list of the album, artist and year that are present, with the URL added for streams, or the
     * bare URL when there is no title. Example: title "Song", album empty, artist "Band", year
     * "1999" gives "Song (Band, 1999)". The result always passes through the listening_to format
     * string, even when the inner text stays empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title_text = item.title;
            if ((title_text != null) && (title_text.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean album_exists = ((album != null) && (album.length() > 0));
                boolean artist_exists = ((artist != null) && (artist.length() > 0));
                boolean year_exists = ((year != null) && (year.length() > 0));
                // The bracket is only opened when at least one field is non-empty; the fields
                // appear in album, artist, year order, separated by ", ".
                if (album_exists || artist_exists || year_exists) {
                    text = title_text + " (";
                    if (album_exists) {
                        text += album;
                        if (artist_exists) {
                            text += ", " + artist;
                        }
                        if (year_exists) {
                            text += ", " + year;
                        }
                    }
                    else
                    if (artist_exists) {
                        text += artist;
                        if (year_exists) {
                            text += ", " + year;
                        }
                    }
                    else
                    if (year_exists) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title_text;
                }
                // Streams get their URL appended after a space, so a shared stream title still
                // carries an address the receiver can open.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else {
                // Without a title the URL is used alone; this branch skips the isStream step, so a
                // stream URL is never added twice.
                String url = item.url;
                if (url != null) {
                    if (url.length() > 0) {
                        text = item.url;
                    }
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Reads the persisted repeat mode from the shared preferences file, defaulting to OFF;
     * setRepeatMode writes the same key. valueOf throws IllegalArgumentException if the stored
     * text names no RepeatMode constant. The playlist, service and OFF fallbacks below are reached
     * only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            value = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            }
            else
            if (audioService != null) {
                value = audioService.getRepeatMode();
            }
            else {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Same pattern as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL;
     * setShuffleMode writes it, and an unknown stored name makes valueOf throw.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode value = null;
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            value = Playlist.PlaylistMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.mode;
            }
            else
            if (audioService != null) {
                value = audioService.getPlaylistMode();
            }
            else {
                value = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return value;
    }

    private SharedPreferences getAppPreferences() {
        // A named file that any component can open under the same name, unlike getPreferences in
        // savePlaybackState, which is keyed to this activity class.
        return getSharedPreferences("com.lanlazo.snoopdogg.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the toolbar or removed, depending on shareButtonEnabled.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a saved playlist can be refreshed. Its MenuItem is
        // remembered in refreshItem so startProgress and stopProgress can act on it later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed left progressStarted true; it is
            // replayed now that the refresh item has been found.
            if (progressStarted) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * persisted modes rather than any menu state. Any shuffle value other than SEQUENTIAL checks
     * the "on" entry, and a repeat mode without its own entry checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int item_id;
        MenuItem shuffle_item = menu.findItem(R.id.shuffle_mode);
        if (shuffle_item != null) {
            SubMenu shuffle_submenu = shuffle_item.getSubMenu();
            if (shuffle_submenu != null) {
                Playlist.PlaylistMode value = getShuffleMode();
                if (value == Playlist.PlaylistMode.SEQUENTIAL) {
                    item_id = R.id.shuffle_mode_off;
                }
                else {
                    item_id = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffle_submenu.findItem(item_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        shuffle_item = menu.findItem(R.id.repeat_mode);
        if (shuffle_item != null) {
            SubMenu shuffle_submenu = shuffle_item.getSubMenu();
            if (shuffle_submenu != null) {
                Playlist.RepeatMode value = getRepeatMode();
                item_id = R.id.repeat_mode_off;
                switch (value) {
                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                    break;
                    default:
                    break;
                }
                MenuItem item = shuffle_submenu.findItem(item_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String share_text;
        Intent share_intent;
        Intent audio_intent;

        // status records whether this switch handled the item; anything left false is passed to
        // the base class below.
        boolean status = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                status = true;
            break;
            case R.id.refresh:
                // The scroll position is saved first so that updatePlaylistView can restore it
                // once the expanded playlist arrives in PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                status = true;
            break;
            case R.id.repeat_mode_all:
                // Repeat entries are only handled when a playlist exists; without one they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    status = true;
                }
            break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    status = true;
                }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    status = true;
                }
            break;
            case R.id.share:
                share_text = "";
                // Prefers what the service is actually playing. The title is skipped when it is
                // the no_track placeholder, and for streams the URL is appended so the share text
                // can be opened elsewhere.
                if ((audioService != null) &&
                        audioService.hasTrack()) {
                    String track_title = audioService.getTrackTitle();
                    if (((track_title != null) && (track_title.length() > 0)) &&
                            (! track_title.equals(getString(R.string.no_track)))) {
                        share_text = getString(R.string.listening_to, track_title);
                    }
                    AudioItem audio_item = audioService.getCurrentItem();
                    if ((audio_item != null) &&
                            audio_item.isStream()) {
                        if (share_text.length() > 0) {
                            share_text += " ";
                        }
                        share_text += audio_item.url;
                    }
                }
                else
                if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    share_text = describeItem(playlist.getCurrentItem());
                }
                // Last fallback: the activity title from ActivityTitles, so the shared text is
                // never blank.
                if (share_text.length() == 0) {
                    share_text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                share_intent = new Intent(Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(share_intent);
                status = true;
            break;
            // The shuffle entries leave status false, so after the mode changes the item is also
            // handed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping is requested by starting the service with its stop action rather
                    // than by a direct call; the item counts as handled even when no service is
                    // bound.
                    audio_intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audio_intent);
                }
                status = true;
            break;
            default:
            break;
        }
        if (! status) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * SEQUENTIAL restores the shuffle icon and the inactive tint, while SHUFFLE keeps the current
     * icon and uses the active tint; both then share the setColorFilter after the switch. The
     * default branch returns early because it has already tinted the button and tint is unassigned
     * there.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Drawable drawable;
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    tint = inactiveTint;
                break;
                case SHUFFLE:
                    tint = activeTint;
                break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, then to the service's playlist, then
     * updates the indicator, persists the mode and optionally shows a toast. The activity playlist
     * is reshuffled first so its new order exists before the service copy below is made.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        // The service may hold a different Playlist object than this activity, so its mode has to
        // be set separately.
        if (p != null) {
            p.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean handled = false;
                if (playlist != null) {
                    // Reuse the activity's shuffle order so both playlists play in the same order.
                    if ((playlist.shuffleOrder != null) &&
                            (
                                (p.items == null) ||
                                    (p.items.size() == 0) ||
                                    (playlist.shuffleOrder.size() == p.items.size())
                            )) {
                        // new ArrayList makes a separate list, so a later reshuffle of one
                        // playlist does not reorder the other.
                        p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        handled = true;
                    }
                }
                if (! handled) {
                    p.shuffle();
                }
            }
        }
        // The indicator and saved preference are updated even when neither playlist exists, so the
        // choice still applies to the next playlist built through getShuffleMode.
        updateShuffleIndicator(mode);
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Picks the icon and tint for each repeat mode: OFF shows the plain repeat icon with the
     * inactive tint, ONE_TRACK the single-repeat icon with the active tint, and ALL_TRACKS the
     * plain icon with the active tint. Unknown values return early after tinting inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            Drawable drawable;
            int tint;
            switch (mode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(drawable);
                    tint = inactiveTint;
                break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    button.setImageDrawable(drawable);
                    tint = activeTint;
                break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(ThemeUtil.getThemeColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, redraws the indicator and persists
     * the mode name, which getRepeatMode and onPrepareOptionsMenu read back. onClick cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF through this method.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * positive_click_listener also receives the negative button, so callers must branch on the
     * which argument and clear any pending state there and in cancel_listener. setAsWithPermission
     * and requestWriteSettingsPermission both do this.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener positive_click_listener,
            DialogInterface.OnCancelListener cancel_listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive_click_listener);
        // Negative button uses the same listener as the positive one.
        alert.setNegativeButton(android.R.string.cancel, positive_click_listener);
        alert.setOnCancelListener(cancel_listener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this activity's own playlist; while another
        // playlist plays, the play button stays visible.
        boolean show_player = playing && isPlayingCurrentPlaylist();
        // The buttons are looked up lazily because this can run from a broadcast or service
        // callback before onCreate has cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show_player) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show_player) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to the JSON file. The
     * Playlist object is handed over through the static setPlaylist before the service is started;
     * the Intent itself carries only the action and the file name.
     */
    private void savePlaylist() {
        Intent pm_intent = new Intent("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.SAVE",
                null,
                this,
                Audio564388_PlaylistManager.class);
        pm_intent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", "Audio564388_playlist.json");
        Audio564388_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pm_intent);
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indices are ignored so that no play request is sent for them.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int listIndex) {
        if ((playlist == null) ||
                (! playlist.isValidIndex(listIndex))) {
            return;
        }
        AudioItem item = playlist.getItem(listIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            // The ringtone entry is offered only on devices whose TelephonyManager reports a phone
            // type.
            if (hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
        // The cache and playback entries appear where their handlers in onContextItemSelected act.
        if (item != null) {
            if (item.isRemote() && (! item.source.isLive()) &&
                    ((audioCacheService == null) || (! audioCacheService.isCached(item.url)))) {
                menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
            }
            if ((audioCacheService != null) && (audioCacheService.cacheMap != null) &&
                    (item.url != null) && (item.url.length() > 0)) {
                CacheItem.CacheState cache_state = audioCacheService.cacheMap.getState(item.url);
                if ((cache_state == CacheItem.CacheState.QUEUED) ||
                        (cache_state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                }
            }
            boolean this_playlist = (audioService != null) &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isPlayable(listIndex);
            if (this_playlist && audioService.isPaused() && (playlist.getCurrentIndex() == listIndex)) {
                menu.add(15, listIndex, 0, R.string.audio_context_menu_resume);
            }
            else {
                menu.add(14, listIndex, 0, R.string.audio_context_menu_play);
            }
            if (this_playlist) {
                menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
            }
            if ((audioService != null) && (this_playlist || (audioCacheService != null))) {
                menu.add(18, listIndex, 0, R.string.audio_context_menu_restart);
            }
            if ((audioCacheService != null) && audioCacheService.isCached(item.url)) {
                menu.add(19, listIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean status = true;
        Intent audio_intent;
        int item_id = item.getItemId();
        // An item id of -1 carries no playlist index and goes straight to the base class.
        if (item_id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // WRITE_SETTINGS is checked first. Without it the user is sent to the system
                    // settings screen, and onActivityResult comes back into setAsWithPermission,
                    // which then also checks storage permission.
                    if (canWriteSettings()) {
                        setAsWithPermission(1, item_id);
                    }
                    else {
                        requestWriteSettingsPermission(1, item_id);
                    }
                }
            break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, item_id);
                    }
                    else {
                        requestWriteSettingsPermission(2, item_id);
                    }
                }
            break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, item_id);
                    }
                    else {
                        requestWriteSettingsPermission(3, item_id);
                    }
                }
            break;
            case 4:
                if (shareMenuEnabled) {
                    String share_text;
                    Intent share_intent = null;
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getItem(item_id);
                        if (audio_item != null) {
                            share_text = describeItem(audio_item);
                            // Falls back to the activity title when the described text is empty.
                            if (share_text.length() == 0) {
                                share_text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            share_intent = new Intent(Intent.ACTION_SEND);
                            share_intent.setType("text/plain");
                            share_intent.putExtra(Intent.EXTRA_TEXT, share_text);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (share_intent != null) {
                        startActivity(share_intent);
                    }
                }
            break;
            case 6:
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(item_id);
                    if (audio_item != null) {
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // for the wait dialog reads it to start the metadata fetch.
                        pendingTrackItem = audio_item;
                        showDialog(MSGBOX_TRACK_INFO_WAIT);
                    }
                }
            break;
            case 11:
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(item_id);
                    // Download-then-play is offered only for remote tracks that are not live.
                    if ((audio_item != null) &&
                            audio_item.isRemote() && (! audio_item.source.isLive())) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct.
                        // With flags 0, getService would otherwise hand back an existing
                        // PendingIntent that matches on request code and Intent.
                        int notification_request_code = IdGenerator.next();
                        Playlist track_playlist = playlist;
                        String mp3_title = audio_item.title;
                        Intent play_intent = new Intent("com.lanlazo.snoopdogg.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        play_intent.putExtra("com.lanlazo.snoopdogg.extra.TRACK_INDEX", item_id);
                        play_intent.putExtra("com.lanlazo.snoopdogg.extra.PLAYER_TYPE", 0);
                        if (track_playlist != null) {
                            play_intent.putExtra("com.lanlazo.snoopdogg.extra.PLAYLIST_ID", track_playlist.playlistId);
                        }
                        play_intent.putExtra("com.lanlazo.snoopdogg.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio564388_PlaylistManager.getActionPrefix());
                        if ((mp3_title != null) &&
                            (! mp3_title.isEmpty())) {
                            play_intent.putExtra("com.lanlazo.snoopdogg.extra.TITLE", mp3_title);
                        }
                        // The play request carries a second PendingIntent that reloads the saved
                        // playlist file, so the player can rebuild the playlist when the deferred
                        // play fires.
                        Intent load_playlist_intent = Audio564388_PlaylistManager.createLoadIntent(this,
                                "Audio564388_playlist.json");
                        play_intent.putExtra("com.lanlazo.snoopdogg.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), load_playlist_intent, 0));
                        PendingIntent pending_intent = PendingIntent.getService(this,
                                notification_request_code,
                                play_intent,
                                0);
                        if (pending_intent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD Intent with autoplay extras, which also
                            // starts the cache service if needed.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audio_item.url,
                                        false,
                                        true,
                                        pending_intent);
                            }
                            else {
                                Intent intent = new Intent("com.lanlazo.snoopdogg.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lanlazo.snoopdogg.extra.FROM_URI", audio_item.url);
                                intent.putExtra("com.lanlazo.snoopdogg.extra.AUTOPLAY", true);
                                intent.putExtra("com.lanlazo.snoopdogg.extra.AUTOPLAY_INTENT", pending_intent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            break;
            case 12:
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(item_id);
                    // Plain download: the same remote, non-live filter as above, but without
                    // autoplay.
                    if ((audio_item != null) &&
                            audio_item.isRemote() && (! audio_item.source.isLive())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audio_item.url);
                        }
                        else {
                            Intent intent = new Intent("com.lanlazo.snoopdogg.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lanlazo.snoopdogg.extra.FROM_URI", audio_item.url);
                            intent.putExtra("com.lanlazo.snoopdogg.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            break;
            case 13:
                if ((playlist != null) &&
                        (audioCacheService != null)) {
                    AudioItem audio_item = playlist.getItem(item_id);
                    if (audio_item != null) {
                        AudioCacheService cs = audioCacheService;
                        String url = audio_item.url;
                        if ((cs.cacheMap != null) && (url != null) && (url.length() > 0)) {
                            CacheItem.CacheState cache_state = cs.cacheMap.getState(url);
                            // Only queued or running downloads can be cancelled.
                            if ((cache_state == CacheItem.CacheState.QUEUED) ||
                                    (cache_state == CacheItem.CacheState.DOWNLOADING)) {
                                Intent cancel_intent = new Intent("com.lanlazo.snoopdogg.FileDownloader.action.CANCEL",
                                        null,
                                        cs.getApplicationContext(),
                                        FileDownloader.class);
                                cancel_intent.putExtra("com.lanlazo.snoopdogg.extra.FROM_URI", url);
                                // The timestamp and the cache service's current file name travel
                                // with the cancel request to FileDownloader.
                                cancel_intent.putExtra("com.lanlazo.snoopdogg.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancel_intent.putExtra("com.lanlazo.snoopdogg.extra.AUDIO_CACHE_FILENAME",
                                        cs.currentFile);
                                cs.startService(cancel_intent);
                            }
                        }
                    }
                }
            break;
            case 14:
            case 15:
                playTrack(item_id);
                getEventName();
                getActivityTitleForAnalytics();
            break;
            case 16:
                // Pausing from a row only applies when the service is on this same playlist and
                // the row is playable; the item id is used only for that check.
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(item_id)) {
                    // trackIndex is reset and auto-advance turned off before each command here, as
                    // in every other place that sends a play-family action.
                    audioService.trackIndex = 0;
                    audioService.setAutoAdvance(false);
                    audio_intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audio_intent);
                }
            break;
            case 17:
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(item_id)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoAdvance(false);
                    audio_intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audio_intent);
                }
            break;
            case 18:
                if ((audioService != null) &&
                        (playlist != null)) {
                    boolean same = false;
                    // Restarting the track this service is playing seeks to 0 and clears its saved
                    // cache progress. For any other playlist only the saved progress for that URL
                    // is reset. Either way the list is redrawn.
                    if (playlist.matches(audioService.getPlaylist()) &&
                            (playlist.isPlayable(item_id))) {
                        same = true;
                        audioService.trackIndex = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(item_id), 0);
                        }
                    }
                    else
                    if (audioCacheService != null) {
                        same = true;
                        audioCacheService.setItemProgress(playlist.getItemUrl(item_id), 0);
                    }
                    if (same) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            break;
            case 19:
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(item_id);
                    // Deleting the cached copy goes through the bound cache service when
                    // available, or else through a DELETE Intent.
                    if (audio_item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audio_item.url);
                        }
                        else {
                            Intent intent = new Intent("com.lanlazo.snoopdogg.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lanlazo.snoopdogg.extra.FROM_URI", audio_item.url);
                            startService(intent);
                        }
                    }
                }
            break;
            default:
                status = super.onContextItemSelected(item);
        }
        return status;
    }

    /**
     * Runs a set-as action once storage permission is available. The request code and index are
     * stored first, because the rationale dialog and onRequestPermissionsResult read them later.
     * Without permission it either shows a rationale or requests directly, then returns without
     * acting. Example: code 2 and index 5 with permission granted calls setAsRingtone(5,
     * TYPE_NOTIFICATION) and clears the pending pair.
     */
    private void setAsWithPermission(int request_code, int index) {
        pendingPermissionCode = request_code;
        pendingPermissionArg = index;
        boolean can_continue = true;
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            can_continue = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode equals request_code at this point, so the
                                // permission result comes back under the same code.
                                ActivityCompat.requestPermissions(Audio564388.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than positive, including the negative one
                                // routed here by showConfirmDialog, drops the pending request.
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
            }
            else {
                // The request code doubles as the action selector that onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request_code);
            }
        }
        if (can_continue) {
            switch (request_code) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int request_code,
               String[] permissions, int[] grantResults) {
        switch (request_code) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
            break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
            break;
            default:
                super.onRequestPermissionsResult(request_code, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Stores the pending action, then asks to open the system screen that lets the user allow
     * modifying system settings for this package. The answer arrives in onActivityResult under
     * request code 50.
     */
    private void requestWriteSettingsPermission(int request_code, int index) {
        pendingPermissionCode = request_code;
        pendingPermissionArg = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanlazo.snoopdogg"));
                        startActivityForResult(intent, 50);
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /**
     * On return from the write-settings screen, the permission is checked again instead of
     * trusting result_code. When it is granted and a request is pending, setAsWithPermission
     * resumes it and may still prompt for storage. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        switch (request_code) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionCode != -1) && (pendingPermissionArg != -1)) {
                        setAsWithPermission(pendingPermissionCode, pendingPermissionArg);
                    }
                }
                else {
                    pendingPermissionCode = -1;
                    pendingPermissionArg = -1;
                }
            break;
        }
        super.onActivityResult(request_code, result_code, data);
    }

    /**
     * Null or empty messages are ignored. The single toast is created with empty text and then
     * updated, so repeated calls replace the shown message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A tint of -1 means "derive it": the title colour of the toolbar theme becomes activeTint,
     * and if that theme attribute does not resolve, activeTint keeps its earlier value.
     * inactiveTint is then derived from activeTint, so the order of these two steps matters.
     */
    private void applyThemeColor(int tint) {
        if (tint == -1) {
            int theme_res = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme_res != 0) {
                tint = ThemeUtil.getTitleColor(ThemeUtil.obtainTheme(this, theme_res));
                activeTint = tint;
            }
        }
        else {
            activeTint = tint;
        }
        inactiveTint = activeTint;
        int ink_id = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (ink_id != 0) {
            inactiveTint = ThemeUtil.getInactiveColor(ThemeUtil.obtainTheme(this, ink_id), activeTint);
        }
        // Playback buttons, title and time labels take the active tint. Shuffle and repeat start
        // inactive, and updateShuffleIndicator and updateRepeatIndicator switch them to active
        // when a mode is on.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text_view = (TextView) findViewById(R.id.track_title);
        if (text_view != null) {
            text_view.setTextColor(activeTint);
        }
        text_view = (TextView) findViewById(R.id.time_current);
        if (text_view != null) {
            text_view.setTextColor(activeTint);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        text_view = (TextView) findViewById(R.id.time_total);
        if (text_view != null) {
            text_view.setTextColor(activeTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant_color, int tint) {
        if (vibrant_color != -1) {
            toolbarColor = vibrant_color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(tint);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class runs, the ad is loaded into the content ad layout.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Here progressStarted means a request is waiting for the menu: it is set only when
     * refreshItem is still null, and onCreateOptionsMenu calls this again once the item exists.
     * When the item is present, the call on it happens now and the flag is cleared.
     */
    private void startProgress() {
        boolean started;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            started = false;
        }
        else {
            started = true;
        }
        progressStarted = started;
    }

    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also cancels any request still waiting for onCreateOptionsMenu.
        progressStarted = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The sync that ran when the services were bound saw the cache before it was loaded,
            // so it runs again on the loaded entries.
            if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }

    /**
     * Turns playback broadcasts from the service into control updates. Every broadcast is ignored
     * while the service is unbound or playing a different playlist, so another screen's playback
     * leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lanlazo.snoopdogg.broadcast.STATE_CHANGED".equals(action)) {
                String state_name = intent.getStringExtra("com.lanlazo.snoopdogg.extra.STATE");
                // valueOf throws if the state extra names no PlayerState constant, and a missing
                // extra (null) makes it throw NullPointerException.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(state_name);
                switch (state) {
                    // Preparing: shows the service title and the pause button, stops the blink and
                    // resets the seek bar and clock to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) &&
                                (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                    break;
                    case Playing:
                        // refreshPlaybackUi reads the duration and position and restarts the
                        // once-a-second progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinker, which toggles the current-time label; the
                        // running flag keeps a second pause from posting the task twice.
                        if ((blinker != null) && (! blinker.running)) {
                            blinker.handler.postDelayed(blinker.blinkTask, blinker.blinkInterval);
                            blinker.running = true;
                        }
                    break;
                    default:
                    break;
                }
                // Rows are redrawn after every state change so the list reflects the new player
                // state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.lanlazo.snoopdogg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lanlazo.snoopdogg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.lanlazo.snoopdogg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String now_playing_text = intent.getStringExtra("com.lanlazo.snoopdogg.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the player is stopped and the title is
                // not the placeholder, the text is blanked rather than shown.
                if ((now_playing_text == null) || now_playing_text.length() == 0) {
                    now_playing_text = getString(R.string.no_track);
                }
                else
                if ((audioService != null) &&
                        (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        (! statusText.equals(getString(R.string.no_track)))) {
                    now_playing_text = "";
                }
                setTrackTitle(now_playing_text);
            }
            else if ("com.lanlazo.snoopdogg.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lanlazo.snoopdogg.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lanlazo.snoopdogg.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Polls the service position and updates the seek bar and clock. It reposts itself every 1000
     * ms only while isPlaying is true, so it stops by itself once playback stops. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String position_text = TimeFormat.format(position);
                        setCurrentTime(position_text);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Applies results from the playlist manager service: a loaded or expanded playlist replaces
     * the activity's own, takes the persisted shuffle and repeat modes and is synced to the
     * service. A load miss falls back to expansion. Only an expansion error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because matches compares against the old
                // playlist. A service with no playlist at all also counts as playing this one, so
                // it is handed the new playlist too.
                boolean is_playing_current_playlist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (! audioService.getPlaylist().matches(playlist)))) {
                    is_playing_current_playlist = false;
                }
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.PlaylistMode playlist_mode = getShuffleMode();
                Playlist p = Audio564388_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The file's stored modes are overridden by the persisted preferences, so the
                    // mode toggles win over what was saved with the playlist.
                    playlist.repeatMode = repeat_mode;
                    playlist.mode = playlist_mode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back through savePlaylist.
                    savePlaylist();
                    if (is_playing_current_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if ((blinker != null) && (! blinker.running)) {
                            blinker.handler.postDelayed(blinker.blinkTask, blinker.blinkInterval);
                            blinker.running = true;
                        }
                    }
                }
            }
            else if ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for example one older than the requested maximum age, so
                // the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean is_playing_current_playlist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (! audioService.getPlaylist().matches(playlist)))) {
                    is_playing_current_playlist = false;
                }
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.PlaylistMode playlist_mode = getShuffleMode();
                Playlist p = Audio564388_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat_mode;
                    playlist.mode = playlist_mode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the loaded case, there is no savePlaylist here; expandPlaylist
                    // already asked the manager to save after expanding.
                    if (is_playing_current_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Progress is stopped even when no playlist came back.
                stopProgress();
            }
            else if ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_text = intent.getStringExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.STATUS");
                if (status_text != null) {
                    // valueOf throws if the status text names no PlaylistStatus constant.
                    PlaylistStatus playlist_status = PlaylistStatus.valueOf(status_text);
                    switch (playlist_status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        break;
                        case ERROR_EXPANDING:
                            stopProgress();
                        break;
                        default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlazo.snoopdogg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else
            if ("com.lanlazo.snoopdogg.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS became a user-granted permission in Android 6.0 (API 23); on older
        // versions it is treated as always available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not live, and that a ringtone is wanted only on a phone. Each failure shows
     * a long toast and stops. Otherwise SetRingtoneService receives the item, the playlist's audio
     * folder and the ringtone type.
     */
    private void setAsRingtone(int index, int ringtone_type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtone_type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((! hasTelephony()) && (ringtone_type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanlazo.snoopdogg.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lanlazo.snoopdogg.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.lanlazo.snoopdogg.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtone_type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; every call in this class
     * passes one of those three.
     */
    private String getRingtoneTypeName(int toneType) {
        String result;

        switch (toneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }

        return result;
    }

    /**
     * Assumes telephony unless TelephonyManager reports PHONE_TYPE_NONE, so a null manager also
     * counts as telephony.
     */
    private boolean hasTelephony() {
        boolean status = true;
        TelephonyManager telephony_manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony_manager != null) {
            if (telephony_manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                status = false;
            }
        }
        return status;
    }

    /**
     * Selects the index in the activity playlist and confirms the item exists through the
     * adapter's playlist. Only then, and only with a service, does it send the play action for
     * that index. titleView is dropped so setTrackTitle looks the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if ((adapter != null) && (adapter.playlist != null)) {
            item = adapter.playlist.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoAdvance(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.lanlazo.snoopdogg.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                // onServiceDisconnected clears only serviceBound, so audioService can be set while
                // unbound; binding with the same Intent gets onServiceConnected to refresh the UI.
                // When already bound, the refresh happens at once.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Fills the track info fields from the item and optional stream metadata. Real metadata
     * (non-null and not the shared empty instance, compared by reference) adds the station name
     * under the title and a block of status lines. Example: title "Song", station "X" gives
     * "Song", two line separators, then "X". Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcast_text;
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String line_separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStationName().length() > 0
                    ? item.title + line_separator + line_separator + metadata.getStationName()
                    : item.title;
            shoutcast_text =
                getString(metadata.onlineState != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline) +
                line_separator +
                getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) +
                line_separator +
                getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners) +
                line_separator +
                getString(R.string.metadata_max_listeners,
                        metadata.maxListeners) +
                line_separator +
                getString(R.string.metadata_bitrate,
                        metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast_text = "";
        }
        trackInfoShoutcast = shoutcast_text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be reached from a metadata task callback. The task references are cleared at once, while
     * dismissing the wait dialog and showing the info dialog are posted to handler, which was
     * created with the activity and so runs them on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(MSGBOX_TRACK_INFO_WAIT);
                    fillTrackInfo(item, metadata);
                    // The scroll is reset so a new track's description opens at the top, unlike a
                    // rotation, where the saved scroll is restored.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MSGBOX_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Called by the track info helpers (TrackInfoListener, PendingTrackInfoRunnable,
     * TrackInfoOperationListener): a progress bar on the track info dialog, its text, and the
     * dialog for a media result.
     */
    void startTrackInfoProgress() {
        setTrackInfoProgressVisibility(View.VISIBLE);
    }

    void hideTrackInfoProgress() {
        setTrackInfoProgressVisibility(View.GONE);
    }

    private void setTrackInfoProgressVisibility(int visibility) {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.track_info_progress).setVisibility(visibility);
        }
    }

    // Puts the title and description fields on a dialog already built; onPrepareDialog shows the rest.
    void updateTrackInfoText() {
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            ((TextView) trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
        }
    }

    void showTrackInfo(AudioItem item, MediaResult result) {
        showTrackInfo(item, (result != null) ? result.metadata : null);
    }

    /*
     * Brings the service's playlist in line with a newly loaded one, keeping the
     * service's current track selected in the new playlist where possible.
     */
    private void syncServicePlaylist(Playlist new_playlist) {
        if ((audioService != null) && (new_playlist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Compares the activity's playlist field (not new_playlist) with the service's
                // playlist, field by field; at both callers playlist has just been set to
                // new_playlist.
                Playlist.prepare();
                Playlist p = playlist;
                boolean same = true;
                if (p != current) {
                    if (p instanceof Playlist) {
                        if (! ObjectUtil.equal(current.key, p.key) || ! ObjectUtil.equal(current.playlistId, p.playlistId)
                                || ! ObjectUtil.equal(current.source, p.source)
                                || ! ObjectUtil.equal(current.audioFolder, p.audioFolder)
                                || ! ObjectUtil.equal(current.mode, p.mode)
                                || ! ObjectUtil.equal(current.ownerClass, p.ownerClass)
                                || ! ObjectUtil.equal(current.repeatMode, p.repeatMode)
                                || ! ObjectUtil.equal(current.currentIndex, p.currentIndex)
                                || ! ObjectUtil.equal(current.items, p.items)
                                || ! ObjectUtil.equal(current.shuffleOrder, p.shuffleOrder)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                // When the playlists differ, the new one replaces the service's only if it matches
                // it; otherwise the method returns and the service keeps its own playlist.
                if (! same) {
                    if (! current.matches(new_playlist)) {
                        return;
                    }
                    // The service's current index is kept while it still points at the item being
                    // played. Only when the index is -1 or the item differs is the item searched
                    // for in the new playlist.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || ! AudioItem.sameItem(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            // Look the item up first by identity, then by URL.
                            if (new_playlist.items != null) {
                                for (int i = 0, size = new_playlist.items.size(); i < size; i++) {
                                    if (item.equals(new_playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = item.url;
                                if ((new_playlist.items != null) && (url != null)) {
                                    for (int i = 0, size = new_playlist.items.size(); i < size; i++) {
                                        // The URL fallback ignores case. Example: the service item
                                        // "a.mp3" finds "A.MP3" at position 2 of the new list, so
                                        // index becomes 2.
                                        if (url.equalsIgnoreCase(new_playlist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that stayed -1 or is out of range leaves the new playlist's current
                    // index unchanged.
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied whenever the service had a playlist,
                // whether or not the two matched.
                new_playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(new_playlist);
            audioService.trackIndex = 0;
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again because onStop sets it to null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    protected final int MSGBOX_TRACK_INFO        = 2;
    protected final int MSGBOX_TRACK_INFO_WAIT   = 3;

    /**
     * serviceBinding marks a bind request in flight so onStart and playTrack do not bind twice
     * before onServiceConnected sets serviceBound; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * State of the track info dialogs. onSaveInstanceState saves it and onCreate restores it, so
     * the dialog can be rebuilt with the same content after recreation.
     */
    MetadataTask metadataTask;
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * URL of the last live stream whose metadata came back null; isNewHtml uses it to skip
     * fetching again. volatile makes a write from the metadata callback visible to other threads.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Last title passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether to overwrite the title.
     */
    private String statusText;

    private boolean progressStarted;
    /**
     * needRefreshAction keeps the refresh menu item. playlistExpandable means a saved playlist
     * exists, which makes onStop save when needed and onRestart reload.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" Intent extra (-1 for none). It is used up by
     * whichever of onServiceConnected or updatePlaylistView first has both a playlist and a
     * service.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Set when the activity is retaining state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * The activity's playlist; after onServiceConnected adopts a matching service playlist it can
     * be the very same object the service uses.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private ServiceHelper cacheHelper;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    // Playback controls UI elements.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Switches for which context menu and toolbar share actions are offered.
     */
    private boolean ringtoneMenuEnabled        = true;
    private boolean notificationMenuEnabled    = true;
    private boolean alarmMenuEnabled           = true;
    private boolean shareMenuEnabled           = true;
    private boolean shareButtonEnabled         = true;
    /**
     * Visibility phase of the current-time label while the blinker runs.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created during construction, so posted work runs on the main thread even when posted from a
     * task callback.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Each run flips the current-time label between visible and invisible. Starting the blinker
     * means posting blinkTask after blinkInterval and setting running; stopBlinking removes the
     * callbacks and forces the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Set in onCreate before onStart uses it, so all three receivers are local to this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Refreshes the controls and resumes the blink if the service is paused on this playlist.
        // It then reconciles playlists: an empty service gets ours, and a matching one is adopted
        // so both share one object. Any pending autoplay runs last, once both sides exist.
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if ((blinker != null) && (! blinker.running)) {
                        blinker.handler.postDelayed(blinker.blinkTask, blinker.blinkInterval);
                        blinker.running = true;
                    }
                }
            }
            if ((playlist != null) &&
                    (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoAdvance(false);
                }
                else {
                    if (playlist.matches(p)) {
                        PlaylistAdapter adapter = null;
                        // Adopting the service's object means later index changes in either place
                        // are seen by both, and the adapter is pointed at it too.
                        playlist = p;
                        audioService.trackIndex = 0;
                        audioService.setAutoAdvance(false);
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // A specific requested track wins over the plain auto-play flag, and both are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, which is why playTrack
            // can see a service while unbound.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Once bound, makes sure the cache service's current file is "audio_cache.dat". A cache map
     * already held for another file is stored with putCache and saved before switching. This
     * activity's own cache file is then handed to AudioCacheLoader with MERGE_AND_DELETE set,
     * unless it is marked not found or is already current.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            AudioCacheService service_inst = audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                if (service_inst.cacheMap != null) {
                    if (! "audio_cache.dat".equals(service_inst.currentFile)) {
                        if ((service_inst.currentFile != null) &&
                                (service_inst.currentFile.length() > 0)) {
                            AudioCacheService.putCache(service_inst.currentFile, service_inst.cacheMap);
                            service_inst.saveToCache(service_inst.currentFile);
                            service_inst.setCurrentFile("audio_cache.dat", false);
                        }
                        else {
                            service_inst.setCurrentFile("audio_cache.dat", true);
                        }
                    }
                }
                else {
                    service_inst.setCurrentFile("audio_cache.dat", false);
                }
            }
            service_inst = audioCacheService;
            if ("Audio564388_cache.dat".length() > 0) {
                if (! AudioCacheService.isNotFound(service_inst, "Audio564388_cache.dat")) {
                    if (! "Audio564388_cache.dat".equals(service_inst.currentFile)) {
                        Intent loader_intent = new Intent(service_inst,
                                AudioCacheLoader.class);
                        loader_intent.putExtra("com.lanlazo.snoopdogg.extra.FILENAME", "Audio564388_cache.dat");
                        loader_intent.putExtra("com.lanlazo.snoopdogg.extra.MERGE_AND_DELETE", true);
                        service_inst.startService(loader_intent);
                    }
                }
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheHelper is dropped together with the bound flag.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Background pass that reconciles cache entries for every track with files on external storage
     * and, when a service exists, with the player state. It returns whether any entry changed, and
     * onPostExecute then redraws the list unless cancelled. onStop cancels it, and each loop
     * checks isCancelled per track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio564388 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] list) {
            boolean changed = false;
            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, because only file existence is checked.
                boolean found_media = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean download_allowed = NetworkSettings.isDownloadAllowed();
                AudioItem playlist_item = null;
                boolean started = false;
                if (activity.audioService != null) {
                    // started means the service is on this playlist, and only then is its current
                    // item compared; otherwise an empty item is compared instead.
                    started = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (started) {
                        playlist_item = activity.audioService.getCurrentItem();
                    }
                    else {
                        playlist_item = AudioItem.empty();
                    }
                    for (int trackIndex = 0, count = activity.playlist.size(); trackIndex < count && ! isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.url;
                            boolean is_current = false;
                            if ((playlist_item != null) &&
                                    (track.url != null) &&
                                    (playlist_item.url != null)) {
                                // Tracks are matched by cache key, case-insensitively, rather than
                                // by raw URL.
                                String track_key = AudioItem.cacheKey(track.url);
                                String playlist_item_key = AudioItem.cacheKey(playlist_item.url);
                                is_current = track_key.equalsIgnoreCase(playlist_item_key);
                            }
                            if (activity.audioCacheService.isPresent(url)) {
                                CacheItem entry = activity.audioCacheService.getItem(url);
                                // A flagged entry whose file is gone, or whose media is unmounted,
                                // loses its flag.
                                if (entry.flagged) {
                                    boolean exists = false;
                                    if (found_media) {
                                        if ((activity.audioCacheService != null) &&
                                                (entry.filePath != null) &&
                                                (entry.filePath.length() > 0)) {
                                            String path = activity.audioCacheService.getItemPath(entry.filePath);
                                            File f = new File(path);
                                            exists = f.exists();
                                        }
                                    }
                                    if (! exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (found_media) {
                                        if ((activity.audioCacheService != null) &&
                                                (entry.filePath != null) &&
                                                (entry.filePath.length() > 0)) {
                                            String path = activity.audioCacheService.getItemPath(entry.filePath);
                                            File f = new File(path);
                                            exists = f.exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cache_state = entry.state;
                                // Queued downloads resume only when the network settings allow
                                // downloading, and only for remote, non-live tracks.
                                if (download_allowed && (cache_state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isRemote()) {
                                        if (! track.source.isLive()) {
                                            activity.audioCacheService.download(track.url);
                                        }
                                    }
                                }
                                else
                                if ((cache_state == CacheItem.CacheState.PLAYING) ||
                                        (cache_state == CacheItem.CacheState.STREAMING)) {
                                    if ((! started) ||
                                            (! is_current)) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track takes its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (started && is_current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // audio service is not in use:
                    for (int trackIndex = 0, count = activity.playlist.size(); trackIndex < count && ! isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.isPresent(url)) {
                                CacheItem entry = activity.audioCacheService.getItem(url);
                                if (entry.flagged) {
                                    boolean exists = false;
                                    if (found_media) {
                                        if ((activity.audioCacheService != null) &&
                                                (entry.filePath != null) &&
                                                (entry.filePath.length() > 0)) {
                                            String path = activity.audioCacheService.getItemPath(entry.filePath);
                                            File f = new File(path);
                                            exists = f.exists();
                                        }
                                    }
                                    // With no service, only file existence is reconciled; a
                                    // flagged entry whose file is present needs no change.
                                    if (exists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (found_media) {
                                        if ((activity.audioCacheService != null) &&
                                                (entry.filePath != null) &&
                                                (entry.filePath.length() > 0)) {
                                            String path = activity.audioCacheService.getItemPath(entry.filePath);
                                            File f = new File(path);
                                            exists = f.exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean) obj).booleanValue();
            // A cancelled task leaves the list untouched even when entries changed.
            if (! isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Runs the cache sync once both the player and the cache service are known, in place of one
    // still running: the services, the playlist and the loaded cache each start it as they arrive.
    private void startCacheSync() {
        if ((audioService != null) && (audioCacheService != null)) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * true only for a non-null URL that differs from lastBadHtml; null is treated as "not new", so
     * no fetch starts for it.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            if (! html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up afresh each time,
     * because onStop nulls it. When the service is on this playlist, it shows the duration,
     * position, times and title and starts the updater if playing. Otherwise it disables and
     * zeroes everything and shows the placeholder title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service title is applied only when no title view is cached yet or the
                    // title is missing or the placeholder, so error or status text set by
                    // broadcasts is kept.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    String position_text = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        position_text = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(position_text);
                    duration = audioService.getDuration();
                    position_text = "0:00";
                    if (duration != -1) {
                        position_text = TimeFormat.format(duration);
                    }
                    setTotalTime(position_text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from the updater and
                        // broadcasts arrive with fromUser false, so they never send seeks back.
                        // The clock follows the drag even when the playlist is not current.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String position_text = TimeFormat.format(progress);
                            setCurrentTime(position_text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound) {
            if (! serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.lanlazo.snoopdogg.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.lanlazo.snoopdogg.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (! cacheBound) {
            Intent cache_intent = new Intent(AudioCacheService.ACTION_START,
                    null,
                    this,
                    AudioCacheService.class);
            startService(cache_intent);
            cacheBound = bindService(cache_intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.lanlazo.snoopdogg.broadcast.STATE_CHANGED");
            intent_filter.addAction("com.lanlazo.snoopdogg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent_filter.addAction("com.lanlazo.snoopdogg.broadcast.POSITION_CHANGED");
            intent_filter.addAction("com.lanlazo.snoopdogg.broadcast.TRACK_CHANGED");
            intent_filter.addAction("com.lanlazo.snoopdogg.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intent_filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intent_filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intent_filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.lanlazo.snoopdogg.SetRingtoneService.RINGTONE_SET");
            intent_filter.addAction("com.lanlazo.snoopdogg.SetRingtoneService.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intent_filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent_filter.addAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent_filter.addAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent_filter.addAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent_filter.addAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        intent_filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Creates the adapter on first use, with this activity as both the selection and the context
     * menu listener, or swaps in the current playlist. It then restores the saved scroll row. A
     * pending auto-play runs only while the service is loading, or is paused on another playlist.
     * Example: autoPlayTrack 3 with the service paused elsewhere plays track 3; if it is playing,
     * nothing plays but the request is still cleared.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int list_index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(list_index);
            }
        }
        if ((playlist != null) &&
                (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean is_playing_current_playlist = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() ||
                        (audioService.isPaused() && (! is_playing_current_playlist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            if (pendingAutoPlay) {
                boolean is_playing_current_playlist = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() ||
                        (audioService.isPaused() && (! is_playing_current_playlist))) {
                    playTrack(0);
                }
            }
            else {
                // Without an auto-play request there is nothing to clear.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll_view = trackInfoView.findViewById(R.id.scrollview);
                if (scroll_view != null) {
                    trackInfoScrollY = scroll_view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean write_to_file = false;
            if (! Audio564388_PlaylistManager.isSavingOrExpanding(this)) {
                write_to_file = true;
            }
            if (write_to_file) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here records the scroll row and player state before the activity can be stopped
        // or destroyed.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to load the saved JSON file, accepting it only if it is no older
     * than age milliseconds; PlaylistManagerReceiver handles the resulting LOADED or NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long age) {
        Intent pm_intent = new Intent("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.LOAD",
                null,
                this,
                Audio564388_PlaylistManager.class);
        pm_intent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", "Audio564388_playlist.json");
        pm_intent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(pm_intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564388_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case MSGBOX_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface param1, int param2) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface param1) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case MSGBOX_TRACK_INFO_WAIT:
                ProgressDialog progress_dialog = new ProgressDialog(this);
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface param1) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(MSGBOX_TRACK_INFO_WAIT);
                        }
                    }
                });
                dialog = progress_dialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == MSGBOX_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text_view = null;
                text_view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text_view != null) {
                    String text = getString(R.string.track_has_no_title);
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text = trackInfoTitle;
                    }
                    text_view.setText(text);
                }
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (text_view != null) {
                        text_view.setText(trackInfoArtist);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                text_view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (text_view != null) {
                        text_view.setText(trackInfoAlbum);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                text_view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (text_view != null) {
                        text_view.setText(trackInfoYear);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (text_view != null) {
                        text_view.setText(trackInfoShoutcast);
                        text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                text_view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (text_view != null) {
                        text_view.setText(trackInfoDescription);
                        text_view.setVisibility(View.VISIBLE);
                        final ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll_view != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling first would be clamped to the old content height.
                            scroll_view.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll_view.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (text_view != null) {
                        text_view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == MSGBOX_TRACK_INFO_WAIT) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata unless this URL failed last time; a failed
                // URL shows the empty metadata at once.
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        MetadataTask.OnMetadataListener live_listener = new MetadataTask.OnMetadataListener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                if (metadata == null) {
                                    // A null result marks the URL as bad, so reopening its info
                                    // skips the network fetch.
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(live_listener);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    MetadataTask.OnMetadataListener m_listener = new MetadataTask.OnMetadataListener() {
                        @Override
                        public void onMetadataLoaded(ShoutcastMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Bundled assets are read from the app's assets, with the playlist's audio
                    // folder as a prefix. Example: folder "audio" and URL "a.mp3" opens
                    // "audio/a.mp3"; any other item is read as a stream.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(m_listener);
                        metadataTask = task;
                        try {
                            String url = item.url;
                            // After a turn the restored dialog can come back before the saved playlist has loaded.
                            String audio_folder = (playlist != null) ? playlist.audioFolder : null;
                            if ((audio_folder != null) && (! "".equals(audio_folder))) {
                                url = audio_folder + "/" + url;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, (ShoutcastMetadata) null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamMetadataTask task = new StreamMetadataTask(m_listener);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the wait dialog is removed
                // through a posted task once this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(MSGBOX_TRACK_INFO_WAIT);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564388_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so the empty control area takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches this class against the activity array by full name. Example: package "p" with
        // entry "Audio564388" compares "p.Audio564388" with getClass().getName().
        if (activityIndex == -1) {
            String[] classNames =
                getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName();
            int count = classNames.length;
            activityIndex = -1;
            for (int i = 0; i < count; i++) {
                String activityClass = packageName + "." + classNames[i];
                if (className.equals(activityClass)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean track_info_pending;
        // Restored track info state; a pending fetch item also counts as pending info, which
        // affects the age limit passed to loadPlaylist.
        if (savedInstanceState != null) {
            track_info_pending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = track_info_pending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                track_info_pending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            track_info_pending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;
        // With the manager idle, a saved playlist is loaded with a maximum age of 86400000 ms,
        // which is 24 hours; with no saved playlist, one is built from resources and shown at
        // once.
        if (! Audio564388_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload without an age limit while track info is being shown or fetched.
                loadPlaylist((! showingTrackInfo) && (! track_info_pending) ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same key, source and owner class as in expandPlaylist, so both ways of
                // building the playlist describe the same list.
                playlistBuilder.key = "Audio564388/playlist_1004718_880682_564388";
                playlistBuilder.expanderState = Playlist.PlaylistBuilder.ExpanderState.STANDARD;
                Resources res = getResources();
                playlistBuilder.addTracks(res.getStringArray(R.array.Audio564388_track_files),
                                          res.getStringArray(R.array.Audio564388_track_titles),
                                          res.getStringArray(R.array.Audio564388_track_descriptions),
                                          res.getStringArray(R.array.Audio564388_track_types));
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.playlistMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClass = this.getClass().getName();
                playlist = playlistBuilder.build();
                updatePlaylistView();
            }
        }
        else {
            // While the manager is already working, the flags are only recomputed on a fresh
            // start; after recreation they come from the saved state. A pending refresh restarts
            // the progress indicator.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio564388_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * True only when the service exists, the activity has a playlist and the service's playlist
     * matches it; it gates almost every control update.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean status = true;
        if ((audioService == null) || (playlist == null) || (! playlist.matches(audioService.getPlaylist()))) {
            status = false;
        }
        return status;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio564388_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.lanlazo.snoopdogg.extra.TRACK_INDEX", index);
                    intent.putExtra("com.lanlazo.snoopdogg.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode playlist_mode = getShuffleMode();
                if (playlist_mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                switch (repeat_mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    break;
                    default:
                    break;
                }
            }
        }
    }

    /**
     * Does nothing until setCurrentTime has cached currentTimeView; otherwise it removes the blink
     * task and leaves the label visible.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.handler.removeCallbacks(blinker.blinkTask);
                blinker.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so later placeholder comparisons and
     * saved state follow the last requested title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String total_time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total_time);
        }
    }

    private void setCurrentTime(String current_time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current_time);
        }
    }

    /**
     * Rebuilds the playlist from the four resource arrays inside the manager service. The empty
     * Playlist carrying key, source, modes and owner class goes through the static setPlaylist,
     * and the array resource ids travel in the Intent. Saving after expansion is requested. The
     * progress indicator starts here and stops in PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent pm_intent = new Intent("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio564388_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.key = "Audio564388/playlist_1004718_880682_564388";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = this.getClass().getName();
        Audio564388_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        pm_intent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio564388_track_files);
        pm_intent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio564388_track_titles);
        pm_intent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio564388_track_descriptions);
        pm_intent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio564388_track_types);
        pm_intent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME",
                "Audio564388_playlist.json");
        pm_intent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(pm_intent);
        startProgress();
    }
}

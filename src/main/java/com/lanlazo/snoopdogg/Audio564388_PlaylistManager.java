/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * request at a time, and reports each outcome by local broadcast. The LOAD, EXPAND and SAVE
 * actions are handled in onHandleIntent. Each step records a PlaylistStatus both in the status
 * field and in private SharedPreferences, so the static helpers can read progress from any
 * context. The static currentPlaylist is shared state: a successful LOAD or EXPAND replaces it,
 * and EXPAND and SAVE read it. CANCEL is caught in onStartCommand, which sets volatile flags and
 * cancels the file or expander the worker is using.
 */
package com.lanlazo.snoopdogg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio564388_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any single service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * It is written in onStartCommand and read on the worker thread. This class never clears it, so
   * after a cancel every later LOAD or EXPAND in the same instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * The worker replaces this for each load or save, while onStartCommand and onDestroy read it and
   * may set it to CANCELLED.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio564388_PlaylistManager()
  {
    super("Audio564388_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.LOAD", null, context, Audio564388_PlaylistManager.class);
    loadIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylistFile. An intent without this
    // extra gets the one-day default instead.
    loadIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  /**
   * Returns the built playlist, or null. On FileNotFoundException it sets NOT_FOUND, and on
   * another IOException it sets ERROR_LOADING; the narrower catch must come first. When the file
   * reports isFinished() or FAILED after load, it returns null and leaves the status unchanged.
   */
  private Playlist loadPlaylistFile(String filename, long maxAge)
  {
    playlistFile = new Playlist.PlaylistFile();
    Playlist.PlaylistFile file = playlistFile;
    Playlist playlist = null;
    if (file != null)
    {
      PlaylistStatus playlistStatus;
      try
      {
        // The time is read before loading, so the time spent reading does not add to the age.
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if ((!playlistFile.isFinished()) && (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED))
        {
          // Age of the stored playlist; a negative age means the clock moved backwards
          long age = now - playlistFile.lastModified;
          // With maxAge 86400000 and a file last modified 25 hours ago, the age is 90000000, which
          // is over the limit, so the result is STALE. A negative age also counts as stale.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(playlistFile, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        playlistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        playlistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(playlistStatus);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException
   * if the stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.lanlazo.snoopdogg.Audio564388.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.lanlazo.snoopdogg.Audio564388.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * On success it ends as SAVED and sends PLAYLIST_SAVED. A null playlist, a null or empty
   * filename, or any IOException, including one from flush or close, ends as ERROR_SAVING with an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null) {
        return;
      }
      try
      {
        Playlist.PlaylistFile file = playlistFile;
        // The state is set before the file is opened, so a cancel that arrives during the write
        // can see that a save is under way.
        file.state = Playlist.PlaylistFile.FileState.SAVING;
        DataOutputStream output = null;
        try
        {
          // MODE_PRIVATE replaces any existing file.
          output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
          file.write(output);
          file.state = Playlist.PlaylistFile.FileState.SAVED;
        }
        catch (IOException e)
        {
          file.state = Playlist.PlaylistFile.FileState.FAILED;
          // Rethrown so the outer catch skips the SAVED status and the broadcast and falls through
          // to ERROR_SAVING.
          throw e;
        }
        finally
        {
          if (output != null)
          {
            try
            {
              // The nested finally still closes the stream when flush throws.
              output.flush();
            }
            finally
            {
              output.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is set first because broadcastError reads it. commit() writes synchronously, so
    // getStatus sees the new value once this returns.
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.lanlazo.snoopdogg.Audio564388.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status first, so this extra carries the failure reason, for example
    // NOT_FOUND or CANCELLED_EXPANDING.
    broadcast.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast depends on this being set before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save started with status SAVING is left to finish. Only a file still loading or saving
    // under another status is marked CANCELLED.
    if ((PlaylistStatus.SAVING != status) && (playlistFile != null) && ((playlistFile.state == Playlist.PlaylistFile.FileState.LOADING) || (playlistFile.state == Playlist.PlaylistFile.FileState.SAVING))) {
      playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent leaves the status and broadcasts untouched.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME");
      // Defaults to one day (86400000 ms) when the extra is absent.
      long maxAge = intent.getLongExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylistFile(filename, maxAge);
        // Success also needs an expander left from an earlier EXPAND in this instance to be
        // uncancelled. A file that reports isFinished() after loading ends up in CANCELLED_LOADING
        // below.
        if ((!cancelled) && ((playlistFile == null) || (!playlistFile.isFinished())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
        {
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            broadcastManager.sendBroadcast(broadcast);
            return;
          }
          // The STATUS extra holds whatever loadPlaylistFile left, such as STALE or NOT_FOUND.
          Intent broadcast = new Intent();
          broadcast.setAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.STATUS", status.name());
          broadcast.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A missing or empty filename is treated as a load error without touching any file.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist seed = currentPlaylist;
      if (seed != null)
      {
        String playlistId = seed.playlistId;
        boolean saveAfterExpanding = false;
        int filesResId = intent.getIntExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME");
        // A null filename passes this test, so saving is still attempted and then ends as
        // ERROR_SAVING in savePlaylist.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist playlist;
        // Cancellation is checked before the build and again after it, because a CANCEL can arrive
        // while the tracks are being built.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, seed.playlistId);
          return;
        }
        else if (seed != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field before the build so that onStartCommand and onDestroy can cancel
            // it mid-build.
            playlistExpander = new Playlist.PlaylistExpander(seed.playlistId, seed.playlistName);
            if (playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = playlistExpander;
              // The new playlist keeps the seed's id, name and metadata, while its tracks come
              // from the four string-array resources.
              expander.sourceName = seed.sourceName;
              expander.album = seed.album;
              expander.title = seed.title;
              expander.type = seed.type;
              playlist = expander.withTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
        }
        else
        {
          playlist = null;
        }
        if ((playlistExpander != null) && (playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          Intent broadcast = new Intent();
          broadcast.setAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only after AudioService has been told, and before the
          // broadcast goes out.
          currentPlaylist = playlist;
          broadcast.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
          broadcastManager.sendBroadcast(broadcast);
          if (saveAfterExpanding)
          {
            // The save starts after the EXPANDED broadcast, so the status then moves on to SAVING
            // and then to SAVED or ERROR_SAVING.
            savePlaylist(playlist, filename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null currentPlaylist or filename ends as ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME"));
      return;
    }
  }
  
  // Cancel requests are handled here, on the calling thread, so they reach work already running in onHandleIntent
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // stopSelf() ends the service, and onDestroy then cancels any file or expander still active.
      stopSelf();
    }
    // The CANCEL intent is still queued to onHandleIntent, where it matches no action and does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}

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

/**
 * Handles LOAD, EXPAND and SAVE one intent at a time on the worker thread. Each status is
 * persisted to shared preferences for getStatus, and results go out as local broadcasts.
 */
public class Audio564388_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the loaded playlist outlives this service instance and is reachable through the
   * static accessors.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio564388_PlaylistManager()
  {
    super("Audio564388_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.LOAD", null, paramContext, Audio564388_PlaylistManager.class);
    localIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check; a LOAD intent without this extra gets 24 hours
    // instead.
    localIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private Playlist loadPlaylistFile(String paramString, long paramLong)
  {
    playlistFile = new Playlist.PlaylistFile();
    Playlist.PlaylistFile localPlaylistFile = playlistFile;
    Playlist localPlaylist = null;
    if (localPlaylistFile != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        playlistFile.load(this, paramString);
        // A finished or failed file returns null without setting a status, so LOADING remains.
        if ((!playlistFile.isFinished()) && (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED))
        {
          // Age of the stored playlist; a negative age means the clock moved backwards
          long l2 = l1 - playlistFile.lastModified;
          // Example: max age 86400000 and a file modified 25 hours ago gives STALE and null.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = new Playlist(playlistFile, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // A missing file maps to NOT_FOUND and other I/O errors to ERROR_LOADING; both return
        // null.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // Must name the same preferences file as setStatus.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.lanlazo.snoopdogg.Audio564388.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * Covers the action and broadcast strings only; extra keys use a prefix without the Audio564388
   * segment.
   */
  public static String getActionPrefix()
  {
    return "com.lanlazo.snoopdogg.Audio564388.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
    // broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(paramPlaylist);
      if (playlistFile == null) {
        return;
      }
      try
      {
        Playlist.PlaylistFile localPlaylistFile = playlistFile;
        localPlaylistFile.state = Playlist.PlaylistFile.FileState.SAVING;
        DataOutputStream localDataOutputStream = null;
        try
        {
          // Mode 0 is MODE_PRIVATE, which replaces any existing file.
          localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(paramString, 0)));
          localPlaylistFile.write(localDataOutputStream);
          localPlaylistFile.state = Playlist.PlaylistFile.FileState.SAVED;
        }
        catch (IOException localIOException)
        {
          // The file is marked FAILED before rethrowing; the outer catch then sets ERROR_SAVING.
          // An IOException from flush or close takes the same path.
          localPlaylistFile.state = Playlist.PlaylistFile.FileState.FAILED;
          throw localIOException;
        }
        finally
        {
          if (localDataOutputStream != null)
          {
            try
            {
              localDataOutputStream.flush();
            }
            finally
            {
              localDataOutputStream.close();
            }
          }
        }
        // SAVED is set and broadcast only after the stream closes without error.
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", paramString);
        broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.lanlazo.snoopdogg.Audio564388.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit() writes synchronously, so the status is stored before any broadcast that
        // follows.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Reports the status already set, so callers must call setStatus first.
    localIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // An interrupted load or file save is marked CANCELLED unless the service status is SAVING.
    if ((PlaylistStatus.SAVING != status) && (playlistFile != null) && ((playlistFile.state == Playlist.PlaylistFile.FileState.LOADING) || (playlistFile.state == Playlist.PlaylistFile.FileState.SAVING))) {
      playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str = paramIntent.getAction();
    if ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.LOAD".equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String localFilename = paramIntent.getStringExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME");
      // Defaults to 24 hours when the extra is absent.
      long l = paramIntent.getLongExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((localFilename != null) && (!"".equals(localFilename)))
      {
        Playlist localPlaylist = loadPlaylistFile(localFilename, l);
        // Cancellation, a finished file or a cancelled expander ends the load as
        // CANCELLED_LOADING, even when a playlist was read.
        if ((!cancelled) && ((playlistFile == null) || (!playlistFile.isFinished())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
        {
          // A null result is broadcast as PLAYLIST_NOT_LOADED with the status loadPlaylistFile
          // left, which is LOADING when the file was finished or failed.
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced only by a successful load.
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", localFilename);
              localIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.playlistId);
              broadcastManager.sendBroadcast(localIntent);
            }
            return;
          }
          Intent localIntent = new Intent();
          localIntent.setAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.STATUS", status.name());
          localIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME", localFilename);
          broadcastManager.sendBroadcast(localIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(localFilename, null);
        return;
      }
      // A missing or empty filename ends as ERROR_LOADING.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(localFilename, null);
      return;
    }
    if ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.EXPAND".equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localCurrentPlaylist = currentPlaylist;
      if (localCurrentPlaylist != null)
      {
        String localPlaylistId = localCurrentPlaylist.playlistId;
        boolean bool = false;
        // Resource ids default to 0, which names no resource, so getStringArray throws unless all
        // four extras are present.
        int m = paramIntent.getIntExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILES_RES_ID", 0);
        int n = paramIntent.getIntExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.TITLES_RES_ID", 0);
        int i1 = paramIntent.getIntExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int i2 = paramIntent.getIntExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String localFilename = paramIntent.getStringExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME");
        // A null filename passes this check; savePlaylist then rejects it as ERROR_SAVING.
        if ((!"".equals(localFilename)) && (paramIntent.getBooleanExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          bool = true;
        }
        Playlist localPlaylist;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localCurrentPlaylist.playlistId);
          return;
        }
        else if (localCurrentPlaylist != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            // Kept in a field so onStartCommand and onDestroy can cancel it while the playlist is
            // being built.
            playlistExpander = new Playlist.PlaylistExpander(localCurrentPlaylist.playlistId, localCurrentPlaylist.playlistName);
            if (playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(m);
              String[] arrayOfString2 = localResources.getStringArray(n);
              String[] arrayOfString3 = localResources.getStringArray(i1);
              String[] arrayOfString4 = localResources.getStringArray(i2);
              Playlist.PlaylistExpander localPlaylistExpander = playlistExpander;
              localPlaylistExpander.sourceName = localCurrentPlaylist.sourceName;
              localPlaylistExpander.album = localCurrentPlaylist.album;
              localPlaylistExpander.title = localCurrentPlaylist.title;
              localPlaylistExpander.type = localCurrentPlaylist.type;
              localPlaylist = localPlaylistExpander.withTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
            else
            {
              localPlaylist = null;
            }
          }
          else
          {
            localPlaylist = null;
          }
        }
        else
        {
          localPlaylist = null;
        }
        // Cancellation is checked after building and before any success status is set.
        if ((playlistExpander != null) && (playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylistId);
          return;
        }
        if (localPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localPlaylist);
          if (localPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist;
            localIntent.putExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.playlistId);
            broadcastManager.sendBroadcast(localIntent);
          }
          // Saving runs within the same intent, so SAVING follows EXPANDED.
          if (bool)
          {
            savePlaylist(localPlaylist, localFilename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, localPlaylistId);
        }
        return;
      }
      // With no current playlist, the error broadcast carries neither a filename nor an id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.SAVE".equals(str))
    {
      // savePlaylist sets SAVING again; a null current playlist ends as ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.lanlazo.snoopdogg.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.CANCEL".equals(str);
  }
  
  // Cancel requests are handled here, on the calling thread, so they reach work already running in onHandleIntent
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.lanlazo.snoopdogg.Audio564388.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Never cleared on this instance, so any LOAD or EXPAND it still handles ends as cancelled.
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // With no start id, stopSelf() stops the service whatever is still queued, and onDestroy
      // runs.
      stopSelf();
    }
    // The CANCEL intent still reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}

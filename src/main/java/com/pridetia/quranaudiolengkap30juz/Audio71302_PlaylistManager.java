package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand instead. Each status is also stored in shared preferences so other components
 * can poll it through readStatus.
 */
public class Audio71302_PlaylistManager  extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * the worker thread replaces them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives this service instance. EXPAND and SAVE always work on whatever was last
   * loaded or expanded.
   */
  private static Playlist lastPlaylist;
  
  public Audio71302_PlaylistManager()
  {
    super("Audio71302_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.LOAD", null, paramContext, Audio71302_PlaylistManager.class);
    localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", paramString);
    // Zero turns off the age check in loadPlaylist. A missing extra instead defaults to 24 hours.
    localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null unless the file loads, is neither cancelled nor failed, and passes the age check;
   * status records why. A cancelled loader leaves the caller's LOADING in place.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        long l1 = System.currentTimeMillis();
        loader.load(this, paramString);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // A positive max age rejects playlists saved too long ago or in the future
          long l2 = l1 - loader.timestamp;
          // With the default 86400000 ms, a playlist saved 25 hours ago gives l2 = 90000000, so it
          // is STALE.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        PlaylistStatus localPlaylistStatus1 = PlaylistStatus.NOT_FOUND;
        setStatus(localPlaylistStatus1);
        return localPlaylist;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        PlaylistStatus localPlaylistStatus3 = PlaylistStatus.ERROR_LOADING;
        setStatus(localPlaylistStatus3);
      }
    }
    return localPlaylist;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
   * error broadcast carrying the filename, which may be null.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString))) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        // This return keeps a successful save from reaching the error lines below.
        return;
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
      }
    }
    PlaylistStatus localPlaylistStatus = PlaylistStatus.ERROR_SAVING;
    setStatus(localPlaylistStatus);
    broadcastError(paramString, null);
  }
  
  /**
   * Keeps the field and the stored copy in step. broadcastError reads the field, so call this
   * before broadcasting.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus) {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager", 0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so readStatus sees the new value as soon as this returns.
        localEditor.commit();
      }
    }
  }
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager", 0);
    // A missing key gives UNKNOWN. A stored name that no longer matches a constant makes valueOf
    // throw, so renaming constants breaks stored statuses.
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }
  
  private void broadcastPlaylistSaved(String paramString) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", paramString);
    broadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * Action and broadcast names start with this prefix. The extra keys use a different one, without
   * Audio71302.
   */
  public static String getActionPrefix() {
    return "com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.";
  }
  
  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }
  
  static void setLastPlaylist(Playlist paramPlaylist)
  {
    lastPlaylist = paramPlaylist;
  }
  
  /**
   * These read the stored status, so they answer even while the service is not running.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Stop unfinished work, but never interrupt a save in progress
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String localString1 = intent.getAction();
      if ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.LOAD".equals(localString1))
      {
        setStatus(PlaylistStatus.LOADING);
        String localString2 = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
        long l = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localString2 != null) && (!"".equals(localString2)))
        {
          Playlist localPlaylist = loadPlaylist(localString2, l);
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              Intent localIntent1 = new Intent();
              localIntent1.setAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent1.addCategory("android.intent.category.DEFAULT");
              // Stored before broadcasting so that receivers calling getLastPlaylist get this
              // playlist.
              lastPlaylist = localPlaylist;
              localIntent1.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", localString2);
              localIntent1.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              broadcastManager.sendBroadcast(localIntent1);
              return;
            }
            Intent localIntent2 = new Intent();
            localIntent2.setAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            localIntent2.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
            localIntent2.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", localString2);
            broadcastManager.sendBroadcast(localIntent2);
            return;
          }
          // Reached when CANCEL arrived or either worker was cancelled. cancelled is never reset,
          // so later intents on this instance end here too.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localString2, null);
          return;
        }
        // A missing or empty filename is reported as a load error.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localString2, null);
        return;
      }
      if ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.EXPAND".equals(localString1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = lastPlaylist;
        if (localPlaylist1 != null)
        {
          String localString3 = localPlaylist1.id;
          boolean bool = false;
          int i = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String localString4 = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, so a save may be requested and then end in
          // ERROR_SAVING.
          if ((!"".equals(localString4)) && (intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            bool = true;
          }
          Playlist localPlaylist2;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
              if (expander != null)
              {
                // All four array ids must be supplied. The default 0 is never a valid resource, so
                // getStringArray would throw Resources.NotFoundException.
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistExpander localPlaylistExpander = expander;
                localPlaylistExpander.author = localPlaylist1.author;
                localPlaylistExpander.artwork = localPlaylist1.artwork;
                localPlaylistExpander.category = localPlaylist1.category;
                localPlaylist2 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist2 = null;
              }
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          // Checked after building, so an expander cancelled mid-build never reports EXPANDED.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localString3);
            return;
          }
          if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist2);
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            // Replaced before broadcasting so getLastPlaylist returns the expanded playlist to
            // receivers.
            lastPlaylist = localPlaylist2;
            localIntent3.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            broadcastManager.sendBroadcast(localIntent3);
            // Saving runs after the EXPANDED broadcast and moves status on to SAVING, then SAVED
            // or ERROR_SAVING.
            if (bool) {
              savePlaylist(localPlaylist2, localString4);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localString3);
          }
          return;
        }
        // Without a playlist from an earlier LOAD or EXPAND, the error broadcast carries neither
        // filename nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.SAVE".equals(localString1))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null lastPlaylist, as when nothing has been loaded, ends in ERROR_SAVING.
        savePlaylist(lastPlaylist, intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int i1, int i2)
  {
    // Cancelling is handled here so it takes effect while another intent is being processed
    if ((intent != null) && ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, but onHandleIntent matches no action for it and does
    // nothing.
    return super.onStartCommand(intent, i1, i2);
  }
}

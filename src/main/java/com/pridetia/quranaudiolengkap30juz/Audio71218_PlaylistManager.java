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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL takes
 * effect in onStartCommand instead. Each status change is also written to shared preferences, so
 * the static getters can read it without a service instance.
 */
public class Audio71218_PlaylistManager extends IntentService
{
  private static final String STATUS_PREFERENCES = "com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager";
  private static final String STATUS = "STATUS";
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives a single service instance. It is replaced only by a successful load or
   * expand; SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public static String getActionPrefix()
  {
    return "com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
   * name, since valueOf throws for any other value.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCES, 0);
    if (prefs != null)
    {
      if (prefs.contains(STATUS))
      {
        status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(paramContextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(paramContextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 turns off the staleness check. An intent built without this extra gets the
   * one-day default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.LOAD", null, paramContext, Audio71218_PlaylistManager.class);
    localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null unless the read finishes without cancel or failure and passes the age check. On a
   * cancelled read the status stays as the caller set it; a failed read sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistStore = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.playlistStore != null)
    {
      try
      {
        // The clock is read before the file, so time spent reading does not count toward the age.
        long l = System.currentTimeMillis();
        this.playlistStore.load(this, paramString);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          // For example, timestamp 1000, now 1500 and max age 400 give age 500, which is STALE.
          long age = l - this.playlistStore.timestamp;
          // A positive max age rejects playlists that are older or dated in the future
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            updateStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.playlistStore.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the PLAYLIST_LOADED broadcast goes out.
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
        else if (this.playlistStore.hasFailed())
          updateStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
    	// This catch must stay ahead of the IOException one, which it extends. That way a missing
    	// file reports NOT_FOUND, not ERROR_LOADING.
    	updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return localPlaylist;
  }

  /**
   * A null playlist or a null or empty filename skips the write and goes straight to ERROR_SAVING.
   * Success returns early, so the code below only runs on failure.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      updateStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistStore == null)
      {
        return;
      }
      try
      {
        this.playlistStore.save(this, paramString);
        updateStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException1)
      {
        localIOException1.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Keeps the in-memory status, which broadcasts read, in step with the stored copy that the
   * static getters read.
   */
  private void updateStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  /**
   * Either argument may be null, and its extra is then left out. STATUS carries the current
   * status, so callers set it before calling.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
    {
      localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", paramString1);
    }

    if (paramString2 != null)
    {
      localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }

    this.broadcaster.sendBroadcast(localIntent);
  }

  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    // Must match STATUS_PREFERENCES, or getStatus reads a different file.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        localEditor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }

  public Audio71218_PlaylistManager()
  {
    super("Audio71218_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader's state is left as it is.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isPending()) || (this.playlistStore.isRunning())))
    {
      this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String localObject1 = paramIntent.getAction();
      if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.LOAD".equals(localObject1))
      {
        updateStatus(PlaylistStatus.LOADING);
        String localObject = paramIntent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
        // Without this extra the default is 86400000 ms (24 * 60 * 60 * 1000, one day).
        long l = paramIntent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localObject != null) && (!"".equals(localObject)))
        {
          Playlist playList1 = loadPlaylist((String)localObject, l);
          // An expander left over from an earlier EXPAND in this same instance also counts as
          // cancelled here.
          if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError((String)localObject, null);
          }
          else if (playList1 != null)
          {
        	      Intent localIntent = new Intent();
        	      localIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	      localIntent.addCategory("android.intent.category.DEFAULT");
        	      currentPlaylist = playList1;
        	      localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", (String)localObject);
        	      localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playList1.id);
        	      this.broadcaster.sendBroadcast(localIntent);
          }
          else
          {
            Intent intent = new Intent();
            intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // Status here can be STALE, NOT_FOUND or ERROR_LOADING.
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", (String)localObject);
            this.broadcaster.sendBroadcast(intent);
          }
        }
        else
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError((String)localObject, null);
        }
        return;
      }
      if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.EXPAND".equals(localObject1))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        // EXPAND always starts from the static current playlist. If there is none, the result is
        // ERROR_EXPANDING with neither filename nor id.
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null)
        {
          String str = localPlaylist.id;
          Playlist localPlaylist2 = null;
          // Every id must name a string-array resource. A missing extra gives 0, which
          // getStringArray cannot resolve.
          int i = paramIntent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str2 = paramIntent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean bool = (!"".equals(str2)) && (paramIntent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (this.cancelled)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            return;
          }
          else if (localPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                // The header fields are carried over from the source playlist into the expanded
                // one.
                this.expander.author = localPlaylist.author;
                this.expander.description = localPlaylist.description;
                this.expander.artwork = localPlaylist.artwork;
                localPlaylist2 = this.expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
          // Errors are reported with the id taken before expanding.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str);
          }
          else if (localPlaylist2 != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, before currentPlaylist is replaced below.
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist2 != null)
            {
              Intent intent = new Intent();
              intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist2;
              intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              this.broadcaster.sendBroadcast(intent);
            }

            if (bool)
            {
              // The save runs after the EXPANDED broadcast, moving status on to SAVING and then
              // SAVED or ERROR_SAVING.
              savePlaylist(localPlaylist2, str2);
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str);
          }
          return;
        }
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.SAVE".equals(localObject1))
      {
        updateStatus(PlaylistStatus.SAVING);
        // A null current playlist gives ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String str = paramIntent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, str);
        return;
      }
      else if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.CANCEL".equals(localObject1))
      {
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Handled here on the main thread because onHandleIntent takes intents in order. A CANCEL
    // queued behind a running LOAD would only arrive after it had finished.
    if ((paramIntent != null) && ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null)
      {
        this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (this.expander != null)
      {
        this.expander.cancel();
      }

      // Stopping the service means intents still queued are not handled.
      stopSelf();
    }

    // Still queues the intent, CANCEL included; onHandleIntent does nothing for CANCEL.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}

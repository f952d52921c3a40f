/*
 * Runs playlist load, expand and save requests one at a time as a background IntentService, and
 * reports each outcome both as a status saved in private SharedPreferences and as a local
 * broadcast. A loaded or expanded playlist becomes the static currentPlaylist, which a later
 * EXPAND or SAVE reads, so a load normally has to come before those actions. Other components poll
 * progress through the static status helpers. A CANCEL start request flips cancel flags on the
 * loader and expander already running.
 */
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

public class Audio71218_PlaylistManager extends IntentService
{
  /**
   * Preferences file read by getStatus; saveStatus repeats this same string literally, so both
   * must change together.
   */
  private static final String STATUS_PREFERENCES = "com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager";
  private static final String STATUS = "STATUS";
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
   * while onHandleIntent is still using it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives a single service instance and is shared with callers of
   * setCurrentPlaylist and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by a CANCEL request and never cleared, so every later request handled by this
   * instance reports a cancel.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
   * updateStatus must run before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public static String getActionPrefix()
  {
    return "com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the status from preferences so callers need no running service; a missing key gives
   * UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(STATUS))
      {
        // The stored value is an enum name written by saveStatus; a name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * Every status check re-reads preferences, so the result reflects the last committed
   * updateStatus from any instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Builds an explicit LOAD request that turns the age check off.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.LOAD", null, context, Audio71218_PlaylistManager.class);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 skips the staleness test in loadPlaylist, whereas a LOAD intent without this
    // extra gets 24 hours (86400000 ms).
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null unless the read finishes without cancel or failure and passes the age check. On a
   * cancelled read the status stays as the caller set it; a failed read sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistStore = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistStore != null)
    {
      try
      {
        // The time is taken before the load, so the time spent reading does not add to the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          long age = now - this.playlistStore.timestamp;
          // A positive max age rejects playlists that are older or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            updateStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistStore.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.playlistStore.hasFailed())
          updateStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
    	updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * An empty or null filename or a null playlist skips saving and falls through to ERROR_SAVING
   * with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      updateStatus(PlaylistStatus.SAVING);
      // Replaces any loader left from an earlier load, so onStartCommand and onDestroy now act on
      // the saver.
      this.playlistStore = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStore == null)
      {
        return;
      }
      try
      {
        this.playlistStore.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached only when the input checks fail or save throws IOException; the success path returns
    // earlier.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field first, then commits to preferences, so a broadcast built right after sees
   * the same value that getStatus reports.
   */
  private void updateStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
    {
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null)
    {
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcaster.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the value is on disk before any broadcast that follows
        // it.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }

  public Audio71218_PlaylistManager()
  {
    super("Audio71218_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Needs to be set before any broadcast; IntentService calls onCreate before queueing work.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A store created for saving is left untouched while status is SAVING; otherwise a pending or
    // running load is marked cancelled.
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
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the IntentService worker thread, one queued intent after another; the CANCEL intent
    // also reaches here after onStartCommand has handled it.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.LOAD".equals(action))
      {
        updateStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
        // Default max age is 86400000 ms, which is 24 hours; for example a timestamp 25 hours old
        // is then STALE.
        long maxAgeMillis = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loaded = loadPlaylist(filename, maxAgeMillis);
          // Any of the three cancel signals wins over a result, so a cancelled load never
          // broadcasts PLAYLIST_LOADED even if loading had finished.
          if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (loaded != null)
          {
        	      Intent broadcast = new Intent();
        	      broadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	      broadcast.addCategory("android.intent.category.DEFAULT");
        	      // Set before the broadcast is sent so receivers that call getCurrentPlaylist see
        	      // the new playlist.
        	      currentPlaylist = loaded;
        	      broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        	      broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
        	      this.broadcaster.sendBroadcast(broadcast);
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Status here can be STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcast);
          }
        }
        else
        {
          // A null or empty filename is rejected without touching the loader.
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        return;
      }
      if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.EXPAND".equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        // Expanding works on whatever playlist was last loaded, expanded or set; with none, it
        // ends in ERROR_EXPANDING with a broadcast carrying neither filename nor id.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          Playlist expandedPlaylist = null;
          int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFilename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
          // Saving requires the flag; a missing filename still passes this test, and savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(saveFilename)) && (intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          // A CANCEL that arrived before this request skips building the expander entirely.
          if (this.cancelled)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                // All four resource ids must be given in the intent, since each is read
                // unconditionally.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.author = sourcePlaylist.author;
                this.expander.description = sourcePlaylist.description;
                this.expander.artwork = sourcePlaylist.artwork;
                // The expander keeps the source id, title, author, description and artwork, and
                // takes its tracks from the four parallel arrays.
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel arriving during expand wins over any playlist built, so nothing is published.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, before currentPlaylist is replaced below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcaster.sendBroadcast(broadcast);
            }

            // Saving happens only after the EXPANDED broadcast, so listeners may see EXPANDED
            // before SAVING and SAVED.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, saveFilename);
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves the shared currentPlaylist rather than a playlist passed in the intent.
        updateStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
        return;
      }
      else if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.CANCEL".equals(action))
      {
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here on the main thread rather than in onHandleIntent, because the worker thread is
    // busy with the request being cancelled and would reach a queued CANCEL only afterwards.
    if ((intent != null) && ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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

      // Stops the service after the current request, leading to onDestroy, which cancels any
      // loader or expander still pending or running.
      stopSelf();
    }

    // Still forwards the CANCEL intent, so it is queued and later reaches onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}

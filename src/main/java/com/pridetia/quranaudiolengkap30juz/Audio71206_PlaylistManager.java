/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. The current playlist lives in a static field that load and expand replace
 * and that save and expand read, so a load or setPlaylist must come before an expand or save. Each
 * step writes a status both to a volatile field and to SharedPreferences, so the static
 * isLoading/isSaving/isExpanding checks work from any component. A cancel intent is caught on the
 * main thread in onStartCommand, which sets flags that the worker checks after loading or
 * expanding.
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

public class Audio71206_PlaylistManager extends IntentService
{
  /**
   * NAME prefixes the actions, the broadcasts and the SharedPreferences file, while extras use
   * EXTRA_PREFIX, so receivers must read extras with EXTRA_PREFIX keys.
   */
  private static final String NAME = "com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager";
  private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager";
  private static final String ACTION_LOAD = NAME + ".action.LOAD";
  private static final String ACTION_SAVE = NAME + ".action.SAVE";
  private static final String ACTION_EXPAND = NAME + ".action.EXPAND";
  private static final String ACTION_CANCEL = NAME + ".action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = NAME + ".broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = NAME + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = NAME + ".broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = NAME + ".broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = NAME + ".broadcast.ERROR";
  /**
   * Static, so the playlist outlives this service instance, which is destroyed once its queue is
   * empty.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * writes these fields on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only in onStartCommand and never reset, so any later load or expand on this instance ends
   * as cancelled.
   */
  private volatile boolean cancelled;

  public Audio71206_PlaylistManager()
  {
    super("Audio71206_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
   * extra gets a one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio71206_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
    intent.putExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the playlist is stale, missing, failed or cancelled. On a cancel without
   * failure, no status is set here, so the caller's LOADING remains.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        long startTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with maxAge 86400000 and a timestamp two days before startTime, age is
          // 172800000, which exceeds maxAge, so the status becomes STALE and null is returned.
          long age = startTime - this.loader.timestamp;
          // A positive max age rejects playlists that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the catch blocks, because the try block always returns.
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted value, so it reports the last status written even when the service is not
   * running.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return NAME + ".";
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the save and ends as ERROR_SAVING with an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader while the status is SAVING stops onDestroy from cancelling the save.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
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

  /**
   * The status is written to both the field and SharedPreferences so that in-process broadcasts
   * and the static queries agree.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // broadcast that follows.
        editor.commit();
      }
    }
  }

  /**
   * The status extra is taken from the field, so callers set the error status before calling this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_PREFIX + ".extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
   * with a save.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // This must be set here, because onHandleIntent runs only after onCreate and broadcasts
    // through this manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running load or expand is cancelled when the service is destroyed, but a save is left to
    // finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
      // The default is one day (86400000 ms) when the extra is absent.
      long maxAge = intent.getLongExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
      // Cancellation is checked after the load returns, so even a successful load is discarded as
      // CANCELLED_LOADING if a cancel arrived meanwhile.
      if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
      {
        if (loadedPlaylist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory("android.intent.category.DEFAULT");
          // The shared playlist is replaced only for a load that succeeded and was not cancelled.
          currentPlaylist = loadedPlaylist;
          broadcast.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
          broadcast.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory("android.intent.category.DEFAULT");
        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
        // why nothing was loaded.
        broadcast.putExtra(EXTRA_PREFIX + ".extra.STATUS", this.status.name());
        broadcast.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Copied once, so the whole branch works on one playlist even if setPlaylist replaces the
      // static field.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      boolean saveAfterExpanding = false;
      // All four array ids must be supplied, because getStringArray throws for an id with no
      // array, such as the default 0.
      int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
      // A null filename passes this test because "".equals(null) is false, but savePlaylist then
      // rejects it with ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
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
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.author = sourcePlaylist.author;
            this.expander.category = sourcePlaylist.category;
            this.expander.description = sourcePlaylist.description;
            this.expander.artwork = sourcePlaylist.artwork;
            // The expander takes the id, title and metadata from the source and builds a new
            // playlist from the four resource arrays.
            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // A cancel from onStartCommand can mark the expander while expand runs, so the result is
      // discarded here and not published.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist replaces the source before the broadcast, so receivers that call
          // getPlaylist see the new one.
          currentPlaylist = expandedPlaylist;
          broadcast.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        if (saveAfterExpanding)
        {
          // After this, the final status is SAVED or ERROR_SAVING, not EXPANDED.
          savePlaylist(expandedPlaylist, filename);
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
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever the shared playlist holds, and a null playlist ends as ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME"));
      return;
    }
    // Cancelling is handled in onStartCommand
    ACTION_CANCEL.equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel reaches the loader or
    // expander while the worker is still busy. stopSelf then ends the service through onDestroy.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

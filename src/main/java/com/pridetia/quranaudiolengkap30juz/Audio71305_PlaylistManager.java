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
 * Handles load, expand, save and cancel requests one at a time on a worker thread and reports
 * results as local broadcasts. Each step's status is also written to shared preferences, so other
 * components can query it with getStatus() without binding to the service.
 */
public class Audio71305_PlaylistManager extends IntentService
{

  private static final String __classTag = "Audio71305_PlaylistManager";

  /**
   * Prefix of the actions and broadcasts of Audio71305_PlaylistManager.
   */
  private static final String _PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.";

  /**
   * Prefix of the Intent extras of Audio71305_PlaylistManager.
   */
  private static final String _EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";

  /**
   * Name of the shared preferences that hold the status.
   */
  private static final String _PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager";

  /**
   * An Intent broadcast by Audio71305_PlaylistManager when a playlist has been
   * loaded successfully.
   */
  private static final String PLAYLIST_LOADED = _PREFIX
      + "broadcast.PLAYLIST_LOADED";

  /**
   * An Intent broadcast by Audio71305_PlaylistManager when a playlist could
   * not be loaded.
   */
  private static final String PLAYLIST_NOT_LOADED = _PREFIX
      + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * An Intent broadcast by Audio71305_PlaylistManager when a playlist has been
   * saved.
   */
  private static final String PLAYLIST_SAVED = _PREFIX
      + "broadcast.PLAYLIST_SAVED";

  /**
   * An Intent broadcast by Audio71305_PlaylistManager when a playlist has been
   * expanded.
   */
  private static final String PLAYLIST_EXPANDED = _PREFIX
      + "broadcast.PLAYLIST_EXPANDED";

  /**
   * An Intent broadcast by Audio71305_PlaylistManager when an operation failed
   * or was cancelled.
   */
  private static final String PLAYLIST_ERROR = _PREFIX
      + "broadcast.ERROR";

  /**
   * The playlist file that Audio71305_PlaylistManager should load, or the
   * playlist file that has been loaded.
   */
  private static final String EXTRA_FILENAME = _EXTRA_PREFIX
      + "extra.FILENAME";

  /**
   * The maximum age, in milliseconds, that a playlist file can be before it
   * is treated as stale. If set to 0, then the age is not checked.
   */
  private static final String EXTRA_MAX_AGE_MS = _EXTRA_PREFIX
      + "extra.MAX_AGE_MILLISECS";

  /**
   * The result status value from Audio71305_PlaylistManager, used in the
   * PLAYLIST_NOT_LOADED and ERROR broadcast Intents.
   */
  private static final String EXTRA_STATUS = _EXTRA_PREFIX
      + "extra.STATUS";

  /**
   * The unique ID of a loaded or expanded Playlist object. Used in the
   * PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR broadcast Intents.
   */
  private static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX
      + "extra.PLAYLIST_ID";

  /**
   * Loads EXTRA_FILENAME. If EXTRA_MAX_AGE_MS is absent, a file older than one day is treated as
   * stale.
   */
  private static final String ACTION_LOAD = _PREFIX
      + "action.LOAD";

  /**
   * The resource ID of a String array containing filenames that will be
   * attached to the Playlist during expansion.
   */
  private static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX
      + "extra.FILES_RES_ID";

  /**
   * The resource ID of a String array containing titles corresponding to the
   * array of filenames resource.
   */
  private static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX
      + "extra.TITLES_RES_ID";

  /**
   * The resource ID of a String array containing descriptions corresponding
   * to the array of filenames resource.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX
      + "extra.DESCRIPTIONS_RES_ID";

  /**
   * The resource ID of a String array containing track-type identifiers
   * corresponding to the array of filenames resource.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX
      + "extra.TRACK_TYPES_RES_ID";

  /**
   * Expands the in-memory playlist with the four string-array resource extras. A playlist must
   * already be loaded or expanded.
   */
  private static final String ACTION_EXPAND = _PREFIX
      + "action.EXPAND";

  /**
   * Acted on in onStartCommand(), which runs on the main thread, so it reaches the job in progress
   * instead of waiting in the queue behind it.
   */
  private static final String ACTION_CANCEL = _PREFIX
      + "action.CANCEL";

  /**
   * If "true", then Audio71305_PlaylistManager saves the playlist to
   * EXTRA_FILENAME after expanding it.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX
      + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Saves the in-memory playlist to EXTRA_FILENAME.
   */
  private static final String ACTION_SAVE = _PREFIX
      + "action.SAVE";

  private LocalBroadcastManager broadcaster;

  public Audio71305_PlaylistManager()
  {
    super(__classTag);
  }

  /**
   * @return the action-Intent that makes Audio71305_PlaylistManager load the
   *         given playlist file, whatever its age.
   */
  static Intent createLoadIntent(Context ctx, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, ctx,
        Audio71305_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist().
    intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
    return intent;
  }

  /**
   * Returns the built playlist, or null. On success the playlist is registered with AudioService
   * and the status becomes FRESH. Stale, missing and unreadable files each set their own status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillis)
  {
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
    {
      return null;
    }

    Playlist result = null;
    try
    {
      // The time is taken before loading, so the time spent reading the file does not count toward
      // its age.
      long nowMillis = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.hasFailed())
      {
        if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
      }
      // Example: with maxAge 86400000 and a file modified 90000000 ms ago, the age exceeds the
      // limit and the file is STALE. A negative age, meaning a modification time in the future, is
      // also STALE.
      long fileAgeInMillis = nowMillis - loader.timestamp;
      if ((maxAgeInMillis > 0)
          && ((fileAgeInMillis < 0) || (fileAgeInMillis > maxAgeInMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return result;
      }
      result = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(result);
    }
    catch (FileNotFoundException ffne)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return result;
  }

  /**
   * Returns the status stored in shared preferences by the most recent
   * operation.
   * 
   * @return the current status, or UNKNOWN if none was stored.
   */
  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences transients = context.getSharedPreferences(_PREFS_NAME,
        Context.MODE_PRIVATE);
    if (transients != null)
    {
      // Must match the key that setStatus() writes.
      String key = "STATUS";
      if (transients.contains(key))
      {
        String ident = transients.getString(key,
            PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(ident);
      }
    }
    return result;
  }

  public static String getPrefix()
  {
    return _PREFIX;
  }

  /**
   * @return true only if the manager is busy expanding a Playlist.
   */
  static boolean isExpanding(final ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * @return true only if the manager is busy either loading or expanding a
   *         Playlist.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * @return true only if the manager is busy either saving or expanding a
   *         Playlist.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * @return the current Playlist object residing in memory.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Sets the Playlist object residing in memory.
   */
  static void setCurrentPlaylist(Playlist pl)
  {
    currentPlaylist = pl;
  }

  /**
   * broadcastError() and the NOT_LOADED broadcast read this field, so it must be set before either
   * is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * The in-memory Playlist object, as last loaded or expanded.
   */
  private static Playlist currentPlaylist;

  /**
   * Written on the main thread in onStartCommand() and read on the worker thread. It is never
   * reset, so every later load or expand on this instance reports a cancellation.
   */
  private volatile boolean cancelled;

  /**
   * Saves the given Playlist object to a file.
   * 
   * @param currentPlaylist
   *           - the in-memory Playlist object to save.
   * @param filename
   *           - the filename to use.
   */
  private void savePlaylist(Playlist currentPlaylist, String filename)
  {
    if ((currentPlaylist == null) || (filename == null) || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(currentPlaylist);
    if (loader == null)
    {
      return;
    }
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Sets the status field and stores the status in shared preferences.
   * 
   * @param newStatus
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String filename)
  {
    Intent result = new Intent();
    result.setAction(PLAYLIST_SAVED);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(result);
  }

  /**
   * commit() writes synchronously, so a receiver that calls getStatus() after a broadcast sees the
   * new status.
   */
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences transients = getSharedPreferences(_PREFS_NAME,
        Context.MODE_PRIVATE);
    if (transients == null)
    {
      return;
    }
    SharedPreferences.Editor edit = transients.edit();
    if (edit != null)
    {
      edit.putString(key, value.name());
      edit.commit();
    }
  }

  /**
   * Sends the ERROR broadcast Intent, with the current status.
   * 
   * @param filename
   *           - the filename being loaded or saved, if applicable.
   * @param playlistId
   *           - the unique ID of the Playlist object being expanded, if
   *           applicable.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent result = new Intent();
    result.setAction(PLAYLIST_ERROR);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
    {
      result.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(result);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is not marked cancelled, so an in-progress save is left to finish.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((loader != null) && (loader.isRunning() || loader.isSaving()))
      {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if ((expander != null)
        && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // Set before validation so that isLoadingOrExpanding() reports busy at once.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day.
      final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS,
          86400000L);
      if ((filename == null) || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist result = loadPlaylist(filename, maxAgeMs);

      /*
       * Loading may have been cancelled from onStartCommand().
       */
      if (this.cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // The status sent here is whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
      if (result == null)
      {
        Intent notfound = new Intent();
        notfound.setAction(PLAYLIST_NOT_LOADED);
        notfound.addCategory(Intent.CATEGORY_DEFAULT);
        notfound.putExtra(EXTRA_STATUS, this.status.name());
        notfound.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notfound);
        return;
      }

      if (result != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before the broadcast, so receivers that call getCurrentPlaylist()
        // get the new one.
        currentPlaylist = result;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        broadcaster.sendBroadcast(loadedIntent);
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // An absent extra yields resource ID 0, and getStringArray() throws
      // Resources.NotFoundException for that ID. All four extras are required.
      final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int resDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int resTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename disables saving. A null filename passes this test, and savePlaylist()
      // then reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename))
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist expandedPlaylist = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          expander = new Playlist.PlaylistExpander(playlist.id,
              playlist.title);
          if (expander != null)
          {
            String[] files = resources.getStringArray(resFiles);
            String[] titles = resources.getStringArray(resTitles);
            String[] descs = resources.getStringArray(resDescs);
            String[] types = resources.getStringArray(resTypes);
            expandedPlaylist = expander.expand(files, titles, descs, types)
                .build();
          }
        }
      }

      // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even if a
      // playlist was built.
      if ((expander != null) && expander.isCancelled())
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
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(PLAYLIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
              expandedPlaylist.id);
          broadcaster.sendBroadcast(expandedIntent);
        }
        // The save runs after PLAYLIST_EXPANDED is sent, so listeners receive that first and then
        // PLAYLIST_SAVED or ERROR.
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, filename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action))
    {
      /*
       * Cancelling is handled in onStartCommand().
       */
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The cancel intent still goes to super, so it is queued too. When it reaches onHandleIntent()
    // it has no effect.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        this.cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

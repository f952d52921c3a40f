/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread. Cancel requests are acted on at once in onStartCommand on the main thread, which flags
 * the live loader or expander. Each step writes its PlaylistStatus to a volatile field and to
 * private shared preferences, so the static query methods can read progress from any
 * ContextWrapper. Results go out as local broadcasts. A loaded or expanded playlist is kept in a
 * static field that later expand and save requests read, so an expand needs a prior successful
 * load or a call to setCurrentPlaylist.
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

/**
 * Background service that loads, expands and saves playlists. Its current status is kept in
 * shared preferences and results are reported through local broadcasts.
 *
 * @see IntentService
 */
public class Audio71322_PlaylistManager extends IntentService {

  /**
   * Request actions dispatched by onHandleIntent; ACTION_CANCEL is acted on earlier, in
   * onStartCommand.
   */
  private static final String ACTION_LOAD   = "com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE   = "com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.action.CANCEL";

  /**
   * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
   * process get them.
   */
  private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.ERROR";
  private static final String ACTION_PLAYLIST_LOADED        = "com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED    = "com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED      = "com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED         = "com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Extra keys use a different prefix from the one getPrefix returns, so receivers must use these
   * exact strings rather than building them from getPrefix.
   */
  private static final String EXTRA_FILENAME            = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_FILE_AGE        = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS              = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID         = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID        = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID       = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TYPES_RES_ID        = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_AFTER_EXPANDING     = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Name of the private preferences file holding the persisted status, read back by readStatus.
   */
  private static final String SP_PLAYLIST_MANAGER_LOCATION = "com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager";
  private static final String STATUS = "STATUS";

  // one day
  private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus       status = PlaylistStatus.UNKNOWN;
  private volatile boolean              cancelRequested;

  /**
   * Replaced by each load, save or expand, so the cancel paths always reach the most recent loader
   * or expander.
   */
  private volatile Playlist.PlaylistLoader   loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives a single service instance; it is set by the loaded and expanded
   * broadcasts and by setCurrentPlaylist.
   */
  private static Playlist               currentPlaylist;

  private LocalBroadcastManager localBroadcastManager;

  // Service code //////////////////////////////////////////////////////////////////////////////////////////////////////

  public Audio71322_PlaylistManager() { super("Audio71322_PlaylistManager"); }

  /**
   * Convenience method for clients, to retrieve the currently set flag, that indicates whether
   * or not expansion is currently in effect or not.
   *
   * @param context ContextWrapper used to read the PlaylistManager's shared preferences,
   *                in which the instance state is tracked.
   *
   * @return See description.
   *
   * @see #readStatus(ContextWrapper)
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted value, so it reports the last state written by any instance, even one
    // that has already been destroyed.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Convenience method for clients, to retrieve the currently set flag, that indicates whether
   * or not loading or expansion are currently in effect or not.
   *
   * @param context ContextWrapper used to read the PlaylistManager's shared preferences,
   *                in which the instance state is tracked.
   *
   * @return See description.
   *
   * @see #readStatus(ContextWrapper)
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Convenience method for clients, to retrieve the currently set flag, that indicates whether
   * or not saving or expansion are currently in effect or not.
   *
   * @param context ContextWrapper used to read the PlaylistManager's shared preferences,
   *                in which the instance state is tracked.
   *
   * @return See description.
   *
   * @see #readStatus(ContextWrapper)
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }


  /**
   * Explicit intent for startService; the 0 max age makes loadPlaylist skip the staleness check,
   * whereas an intent lacking the extra gets the one-day default.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        ACTION_LOAD,
        null, context, Audio71322_PlaylistManager.class
    );
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 disables the age check
    intent.putExtra(EXTRA_MAX_FILE_AGE, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast; onCreate runs before the first onHandleIntent.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During a save the shared loader field holds the save's loader, so only a load that is still
    // pending or running is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isRunning() || loader.isPending()) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // No-op on a null intent; no status is written.
    if (intent == null) { return; }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      /* ================================================
       * ACTION LOAD
       */
      // file name of playlist to load from local file system
      setStatus(PlaylistStatus.LOADING);
      final String file_name = intent.getStringExtra(EXTRA_FILENAME);
      // A missing extra means a one-day limit, and 0 disables the check.
      final long max_age = intent.getLongExtra(EXTRA_MAX_FILE_AGE, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
      // A null or empty name fails at once with ERROR_LOADING, and the broadcast omits the
      // filename extra when it is null.
      if (file_name == null || "".equals(file_name)) {
        // user has to provide a filename
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(file_name, null);
        return;
      }
      final Playlist playlist = loadPlaylist(file_name, max_age);
      // Checked only after the synchronous load returns, so a cancel arriving mid-load replaces
      // whatever status loadPlaylist set (even FRESH) with CANCELLED_LOADING and the playlist is
      // dropped.
      if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(file_name, null);
        return;
      }
      // When the playlist is null, the NOT_LOADED broadcast carries STALE, NOT_FOUND or
      // ERROR_LOADING, or still LOADING if the loader reported itself running.
      broadcastPlaylistLoadedOrNot(file_name, playlist);
    } else if (ACTION_EXPAND.equals(action)) {
      /* ================================================
        * ACTION EXPAND
        */
      setStatus(PlaylistStatus.EXPANDING);
      // The base comes from the static field, so a load or setCurrentPlaylist must have happened
      // first.
      final Playlist base_playlist = getCurrentPlaylist();
      if (null == base_playlist) {
        // nothing has been loaded that could be expanded
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlist_id           = base_playlist.id;
      // Each id defaults to 0 when absent, and getStringArray throws Resources.NotFoundException
      // for an id that is not a string-array, so callers must supply all four.
      final int track_files_res_id        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int track_titles_res_id       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int track_descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int track_types_res_id        = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
      final String file_name             = intent.getStringExtra(EXTRA_FILENAME);
      // Only an empty name forces no save; a null name keeps the intent's flag, and savePlaylist
      // then rejects it with ERROR_SAVING.
      final boolean after_expanding      = "".equals(file_name)
                                           ? false  // we don't save if filename is empty
                                           : intent.getBooleanExtra(EXTRA_AFTER_EXPANDING, false);
      Playlist full_playlist = null;
      // Cancel is checked before any resource work, so nothing is built once cancellation was
      // requested.
      if (cancelRequested) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, base_playlist.id);
        return;
      } else if (base_playlist != null) {
        final Resources resources = getResources();
        if (resources != null) {
          // Stored in the field so onStartCommand or onDestroy can cancel it while expand runs.
          expander = new Playlist.PlaylistExpander(base_playlist.id, base_playlist.title);
          if (expander != null) {
            // copy source metadata from previous Playlist for carrying forward
            final String[] files        = resources.getStringArray(track_files_res_id);
            final String[] titles       = resources.getStringArray(track_titles_res_id);
            final String[] notes        = resources.getStringArray(track_descriptions_res_id);
            final String[] types        = resources.getStringArray(track_types_res_id);
            final Playlist.PlaylistExpander current_expander = expander;
            current_expander.title        = base_playlist.title;
            // The title is carried over from the base so the expanded playlist keeps it.
            full_playlist              = current_expander.expand(files, titles, notes, types).build();
          }
        }
      }
      // A cancel during expand discards the result even if build produced one.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist_id);
        return;
      }
      // Order: status EXPANDED, AudioService notified, then the broadcast, which also makes the
      // full playlist current. An optional save then moves the status on to SAVING and SAVED or
      // ERROR_SAVING.
      if (full_playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(full_playlist);
        broadcastPlaylistExpandedOrNot(full_playlist);
        // Expand and save at once
        if (after_expanding) {
          savePlaylist(full_playlist, file_name);
        }
      } else {
        // A null build result, or missing resources, ends as ERROR_EXPANDING with the base id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlist_id);
      }
    } else if (ACTION_SAVE.equals(action)) {
      /* ================================================
        * ACTION SAVE
        */
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever is current; if nothing was loaded, savePlaylist reports ERROR_SAVING.
      final Playlist playlist = getCurrentPlaylist();
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      /* ================================================
        * ACTION CANCEL
        */
      // cancelling is handled in onStartCommand()
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches a running job at
    // once instead of waiting behind it.
    if (intent != null) {
      final String action = intent.getAction();
      // For cancelling running jobs
      if (ACTION_CANCEL.equals(action)) {
        // Read by load after loading and by expand before expanding; it stays set for the rest of
        // this instance's life.
        cancelRequested = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Requests the service stop, which leads to onDestroy; the CANCEL intent is still passed
        // to super and later reaches onHandleIntent as a no-op.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  // Loader Impl ///////////////////////////////////////////////////////////////////////////////////////////////////////

  private void setStatus(PlaylistStatus new_status) {
    // Field first for in-process checks, then the synchronous preference write so readStatus sees
    // the change right away.
    status = new_status;
    saveStatus(STATUS, new_status);
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // Invalid input fails before the loader field is touched.
    if (null == playlist || null == filename || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Reusing the loader field means the SAVING check in onDestroy is what keeps a save from
      // being marked cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException exception) {
          exception.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  // returns the Playlist or null if not loaded
  private Playlist loadPlaylist(final String filename, final long max_age) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      PlaylistStatus invalidation_state = PlaylistStatus.UNKNOWN;
      try {
        // Taken before the load, so time spent loading does not count toward the age.
        final long hour_now = System.currentTimeMillis();
        loader.load(this, filename);
        // If the loader ends cancelled or still running, the playlist stays null and the status is
        // left as LOADING.
        if (!loader.isCancelled() && !loader.isRunning()) {
          final long last_modified = loader.timestamp;
          final long age = hour_now - last_modified;
          // Example with the one-day default: now 1,000,000,000, timestamp 900,000,000 gives age
          // 100,000,000 > 86,400,000, so STALE; a timestamp in the future (age < 0) is stale too.
          if (max_age > 0 && (age < 0 || age > max_age)) {
            invalidation_state = PlaylistStatus.STALE;
          } else {
            playlist = loader.getPlaylist(this);
            // AudioService is told before the playlist becomes current; that assignment happens
            // later in broadcastPlaylistLoadedOrNot.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException nf_exception) {
        invalidation_state = PlaylistStatus.NOT_FOUND;
      } catch (IOException unknown_exception) {
        unknown_exception.printStackTrace();
        invalidation_state = PlaylistStatus.ERROR_LOADING;
      }
      // UNKNOWN serves as the no-failure marker, so a successful load keeps FRESH.
      if (invalidation_state != PlaylistStatus.UNKNOWN) {
        setStatus(invalidation_state);
      }
    }
    return playlist;
  }

  /**
   * The status name lets receivers tell failure kinds apart; the filename and id are added only
   * when known.
   */
  private void broadcastError(String filename, String playlist_id) {
    Intent local = new Intent();
    local.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
    local.addCategory(Intent.CATEGORY_DEFAULT);
    local.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      local.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlist_id != null) {
      local.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    }
    localBroadcastManager.sendBroadcast(local);
  }

  private void broadcastPlaylistLoadedOrNot(final String filename, final Playlist playlist) {
    if (playlist != null) {
      Intent local = new Intent();
      local.setAction(ACTION_PLAYLIST_LOADED);
      local.addCategory(Intent.CATEGORY_DEFAULT);
      // Success also makes this playlist current, which later expand and save requests depend on.
      currentPlaylist = playlist;
      local.putExtra(EXTRA_FILENAME, filename);
      local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcastManager.sendBroadcast(local);
    } else {
      Intent local = new Intent();
      local.setAction(ACTION_PLAYLIST_NOT_LOADED);
      local.addCategory(Intent.CATEGORY_DEFAULT);
      local.putExtra(EXTRA_STATUS, status.name());
      local.putExtra(EXTRA_FILENAME, filename);
      localBroadcastManager.sendBroadcast(local);
    }
  }

  private void broadcastPlaylistExpandedOrNot(final Playlist playlist) {
    if (playlist != null) {
      Intent local = new Intent();
      local.setAction(ACTION_PLAYLIST_EXPANDED);
      local.addCategory(Intent.CATEGORY_DEFAULT);
      // Nothing is sent for null; the only caller passes a non-null playlist.
      currentPlaylist = playlist;
      local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcastManager.sendBroadcast(local);
    }
  }

  private void broadcastSaved(final String filename) {
    Intent local = new Intent();
    local.setAction(ACTION_PLAYLIST_SAVED);
    local.addCategory(Intent.CATEGORY_DEFAULT);
    // The filename lets receivers match the notice to their save request.
    local.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(local);
  }

  // Pref Loading //////////////////////////////////////////////////////////////////////////////////////////////////////

  private void saveStatus(final String key, PlaylistStatus value) {
    // commit writes synchronously, blocking the calling thread until the value is stored.
    SharedPreferences prefs = getSharedPreferences(SP_PLAYLIST_MANAGER_LOCATION, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    // UNKNOWN is returned when the key was never written, for example before any request ran.
    PlaylistStatus return_status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SP_PLAYLIST_MANAGER_LOCATION, MODE_PRIVATE);
    if (prefs != null) {
      final String name = STATUS;
      final String default_value = PlaylistStatus.UNKNOWN.name();
      if (prefs.contains(name)) {
        // valueOf throws IllegalArgumentException if the stored string is not a constant name;
        // saveStatus always writes name().
        return_status = PlaylistStatus.valueOf(prefs.getString(name, default_value));
      }
    }
    return return_status;
  }

  // Getters / Setters /////////////////////////////////////////////////////////////////////////////////////////////////

  static public String getPrefix() { return "com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager."; }

  /**
   * Shared across all callers and instances; null until a load, an expand or setCurrentPlaylist
   * sets it.
   */
  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  /**
   * Lets clients supply the base for expand or save without a load request.
   */
  static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

}

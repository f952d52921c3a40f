/*
 * Runs playlist work as queued intents on an IntentService worker thread: LOAD reads a playlist
 * file, EXPAND builds a fuller playlist around the current one from four string-array resources,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so static helpers such as isLoading can report progress
 * from any context without holding the service. Results reach other components through the static
 * current playlist, AudioService callbacks and local broadcasts whose extras carry the filename,
 * playlist id or status name. CANCEL is caught in onStartCommand on the main thread, because the
 * worker handles intents one at a time and would reach a queued CANCEL only after the current work
 * ends.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71317_PlaylistManager extends IntentService {

  /**
   * Static so it outlives any one service instance; it is replaced after each successful load or
   * expansion and is shared with other components through setCurrentPlaylist and
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because these are assigned on the worker thread but read and cancelled from
   * onStartCommand and onDestroy on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Set only by a CANCEL intent and never cleared, so later LOAD or EXPAND intents handled by the
   * same instance also end as cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio71317_PlaylistManager() {
    super("Audio71317_PlaylistManager");
  }

  /**
   * A max age of 0 switches off the staleness check in loadPlaylist, unlike the one-day default
   * that an intent without this extra gets.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent =
        new Intent("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.action.LOAD", null,
            context, Audio71317_PlaylistManager.class);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled or fails, when the file is stale, or when reading
   * throws. A cancelled load leaves the status as the caller set it.
   */
  private Playlist loadPlaylist(
      String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {

      try {
        // Taken before load so the age is measured from the time of the request.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancelled load returns null without changing the status; onHandleIntent then sees the
        // cancel flag and sets CANCELLED_LOADING itself.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          if (playlistLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Example: with a max age of 86400000 and a file stamped 100000 ms before now, the age is
        // 100000 and the playlist is kept; a timestamp later than now gives a negative age and
        // counts as STALE.
        long ageMillisecs = now - playlistLoader.timestamp;
        if (maxAgeMillisecs > 0
            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = playlistLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted value rather than a field, so callers get a status without a service
   * instance; UNKNOWN is returned until a status has ever been written.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = contextWrapper.getSharedPreferences(
        "com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      // Stored strings come only from saveStatus via name(), so valueOf maps them back to the same
      // constant.
      status = PlaylistStatus.valueOf(sp.getString(
          "STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * The SAVE action passes the static current playlist, which is null before any load or
   * expansion, and such a request ends here as ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Reuses the loader field, so while saving, onDestroy and CANCEL see the save loader rather
    // than an earlier load.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader != null) {

      try {
        playlistLoader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
      }
    }
  }

  /**
   * Updates the field before persisting it, so broadcasts built afterwards from this.status match
   * what getStatus returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", this.status);
  }

  private void sendSavedBroadcast(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void saveStatus(String preference, PlaylistStatus status) {
    SharedPreferences sp = getSharedPreferences(
        "com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            editor.putString(preference, status.name());
            // commit writes synchronously, so a getStatus call made right after setStatus returns
            // already sees the new value.
            editor.commit();
        }
    }
  }

  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status name so receivers can tell whether loading, expanding, saving or
    // a cancel produced the error.
    broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    // EXPANDING counts as loading too, so callers treat an expansion as work still in progress.
    return (status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    // EXPANDING also counts as saving, because an expansion may end by saving the result.
    return (status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING);
  }

  // Extend IntentService methods

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained here because every broadcast below depends on it, and onCreate runs before any
    // intent is handled; broadcasts stay inside the app process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left alone; only a pending or running load is marked cancelled, along
    // with any running expansion.
    if (this.status != PlaylistStatus.SAVING && playlistLoader != null
        && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (playlistExpander != null
        && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is persisted before the filename is checked, so isLoading reports true for the
        // whole read.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
        // 86400000 ms is 24 hours; it applies only when the extra is absent, while
        // createLoadIntent sets 0 to turn the age check off.
        final long maxAge = intent.getLongExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAge);

        // Checked before the null test, so a cancelled load is reported through the ERROR
        // broadcast as CANCELLED_LOADING instead of as PLAYLIST_NOT_LOADED.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            // Broadcast results.
            Intent broadcast = new Intent();
            broadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          Intent broadcast = new Intent();
          broadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // At this point the status is NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist,
          // so receivers learn why nothing was loaded.
          broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else if ("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works from a snapshot of the static playlist, so changes made meanwhile
        // through setCurrentPlaylist do not affect this run.
        final Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
          return;
        }
        final String playlistId = playlist.id;

        // Each resource id defaults to 0 when missing, and getStringArray throws for an id it
        // cannot resolve, so callers must supply all four.
        final int resourcesArrayId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesArrayId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsArrayId =
            intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesArrayId =
            intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
        // A null filename passes this test, so with the save flag set it reaches savePlaylist and
        // ends as ERROR_SAVING.
        final boolean save =
            !"".equals(filename) &&
                intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources res = getResources();
          if (res != null) {
            // Create PlaylistExpander
            this.playlistExpander =
                new Playlist.PlaylistExpander(
                    playlist.id, playlist.title);
            if (this.playlistExpander != null) {
              String urls[] = res.getStringArray(resourcesArrayId);
              String titles[] = res.getStringArray(titlesArrayId);
              String descriptions[] =
                  res.getStringArray(descriptionsArrayId);
              String trackTypes[] = res.getStringArray(trackTypesArrayId);

              // Copies the source playlist's metadata so the expanded playlist keeps the same
              // description, artwork, author and category.
              this.playlistExpander.description = playlist.description;
              this.playlistExpander.artwork = playlist.artwork;
              this.playlistExpander.author = playlist.author;
              this.playlistExpander.category = playlist.category;

              expandedPlaylist = this.playlistExpander.expand(
                  urls, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A CANCEL that arrives during expand is noticed here, after the build returns, and
        // overrides any result it produced.
        if ((playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistId);
          return;
        }

        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is notified before the broadcast, and the EXPANDED status is already
          // persisted when it runs.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            // Broadcast results.
            Intent broadcast = new Intent();
            broadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          // Saving happens after the EXPANDED broadcast, so the status then moves on to SAVING and
          // then SAVED or ERROR_SAVING.
          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
      } else if ("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE has no playlist of its own; it writes whatever the static current playlist holds.
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.action.CANCEL".equals(action)) {
        // Can't cancel within handleIntent; onStartCommand only.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, so it can flag the loader and
    // expander while the worker is still busy with them.
    if (intent != null && "com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.action.CANCEL"
        .equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Stops the service, and onDestroy then cancels anything still pending or running, apart
      // from a save.
      stopSelf();
    }
    // The superclass still queues the intent, so CANCEL also reaches onHandleIntent later, where
    // it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}

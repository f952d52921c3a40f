/*
 * Runs playlist load, expand and save jobs on the worker thread of an IntentService, which handles
 * queued intents one at a time, and reports each outcome to in-process listeners through
 * LocalBroadcastManager. The last loaded or expanded playlist sits in a static field that other
 * code shares through setCurrentPlaylist and getCurrentPlaylist, so expand and save act on
 * whatever a load or earlier expand left there. Each status change is written to a private
 * SharedPreferences entry, so other components can check progress through the static is...()
 * helpers without touching a service instance. Cancel requests arrive in onStartCommand on the
 * main thread and set volatile flags that the worker checks after each long step.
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

public class Audio71289_PlaylistManager extends IntentService {

  // Actions.
  private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.";
  /**
   * Command actions are matched in onHandleIntent, and also in onStartCommand for CANCEL; the
   * broadcast actions below are the only results listeners receive.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  // Broadcasts.
  private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  // Extras.
  private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
  /**
   * Extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX, so senders and receivers must
   * use these exact constants rather than building keys from the action prefix.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Only one status is persisted, under STATUS_KEY, and each setStatus call overwrites it.
   */
  private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Static so the playlist outlives the service instance, which IntentService stops once its queue
   * is empty; the next start creates a new instance that still sees it.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread; as an instance field it starts false again in each new service instance.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the persisted status; the error and not-loaded broadcasts report it as
   * EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in fields so onStartCommand and onDestroy can reach and cancel the job currently running
   * on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio71289_PlaylistManager() {
    super("Audio71289_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * A max age of 0 disables the age check in loadPlaylist, so any stored playlist counts as fresh;
   * a load intent without this extra falls back to 86400000 ms, one day, in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio71289_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio71289_PlaylistManager.currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return Audio71289_PlaylistManager.currentPlaylist;
  }

  /**
   * Returns UNKNOWN when the key is absent; a stored name is turned back into the enum with
   * valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  /**
   * Sets the field before persisting, and callers set status before broadcasting, because
   * sendErrorBroadcast reads the field.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    writeStatus(STATUS_KEY, playlistStatus);
  }

  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  private void sendSavedBroadcast(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns null on cancel, failure, missing file or stale data, with the reason left in status. A
   * cancel without failure leaves status at LOADING, and onHandleIntent then detects the
   * cancellation.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // Cancelled or failed.
          playlist = null;
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // Loaded, check the age.
          long age = currentTimeMillis - loader.timestamp;
          if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
            // Fresh enough, return the playlist.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            // Too old, return no playlist.
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e1) {
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e1) {
        playlist = null;
        e1.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Success returns early, so the ERROR_SAVING status and broadcast at the end run only for a null
   * playlist, a null or empty filename, or an IOException. The save loader is stored in the shared
   * field so cancel paths can see it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      } catch (IOException e1) {
        e1.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  /**
   * commit() writes synchronously, so the new status is stored before the worker moves on and
   * other components reading it see the change at once.
   */
  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * These helpers read the persisted status rather than the instance field, so any component with
   * a Context can call them whether or not the service is running.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled; every broadcast in this class goes through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running loader is marked cancelled only while status is not SAVING, so a save that is in
    // progress is left to finish; a pending or running expander is always cancelled.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state
          = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the filename is checked, so even a rejected request ends
        // with a final error status.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }
        playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after the load returns, so a cancellation overrides whatever loadPlaylist set,
        // including FRESH, and no loaded broadcast is sent.
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on a successful load; a stale, missing or failed load
            // leaves the previous playlist in place.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
        else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Lets listeners tell STALE, NOT_FOUND and ERROR_LOADING apart, since all of them arrive
          // as the same not-loaded action.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the shared playlist taken once, so a concurrent setCurrentPlaylist does not
        // change which playlist is expanded.
        Playlist original = currentPlaylist;
        Playlist expanded = null;
        if (original == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
          return;
        }
        // Each id names a string-array resource, and the four arrays are read and passed to the
        // expander together.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty filename is excluded here; a missing filename still enables saving, and
        // savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(expandedFilename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, original.id);
          return;
        }
        else if (original != null) {
          Resources resources = getResources();
          if (resources != null) {
            expander
                = new Playlist.PlaylistExpander(original.id, original.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.author = original.author;
              expander.artwork = original.artwork;
              expander.description = original.description;
              expanded = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Catches a cancel that arrived while expand() was running, reported with the original
        // playlist's id.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, original.id);
          return;
        }
        if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist. currentPlaylist is replaced only below.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast is sent, so a listener that calls getCurrentPlaylist
            // on receipt gets the expanded playlist.
            currentPlaylist = expanded;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // The save runs on the same worker thread after the expanded broadcast, moving status
          // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expanded, expandedFilename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, original.id);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds when this intent is handled, which may be the
        // result of an earlier load or expand.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // 'cancelled = true' and 'stopSelf();' are already done.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
    // instead of waiting behind queued jobs; the intent is still passed to super and queued.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state
            = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

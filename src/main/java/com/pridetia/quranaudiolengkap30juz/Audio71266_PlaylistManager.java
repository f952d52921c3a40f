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
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread.
 * Every status change is also written to shared preferences, so the static is* queries work
 * without a service instance.
 */
public class Audio71266_PlaylistManager extends IntentService {

  /**
   * Current playlist (either the most recently saved or loaded from file).
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread and
   * write to them while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL action and never reset here. Once it is set, every later LOAD on this
   * instance ends as CANCELLED_LOADING and every EXPAND ends as CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Load a playlist from file.
   */
  private Playlist loadPlaylist(String filename, long maxLoadableAgeMillisecs) {
    Playlist p = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before load(), so the age is measured from the start of the load.
        long nowMillisecs = System.currentTimeMillis();
        loader.load(this, filename);
        // If load() was cancelled, no status is set here, and status stays at the LOADING set by
        // the caller.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: saved at 1,000 ms and read at 86,401,000 ms gives an age of 86,400,000. That
          // age is still loaded under a one-day limit.
          long saveDateAgeMillisecs = nowMillisecs - loader.timestamp;
          // If the loaded playlist is older than the max loadable age,
          // do not "load" it; pretend it was never loaded by doing nothing
          // and exiting.
          // NOTE: a maxAgeMillisecs value of zero is a special case, which
          // means, "No matter how old the playlist, load it: don't check
          // its age."
          if (maxLoadableAgeMillisecs > 0) {
            // A negative age (save date later than now) counts as stale, as does any age above the
            // limit. An age exactly equal to the limit is loaded.
            if (saveDateAgeMillisecs < 0 || saveDateAgeMillisecs > maxLoadableAgeMillisecs) {
              setStatus(PlaylistStatus.STALE);
              return p;
            }
          }
          p = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Send the loaded playlist to the audio player service.
          AudioService.onPlaylistLoaded(p);
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe) {
        // A missing file gets its own status, separate from a read error, so callers can tell the
        // two apart.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  /**
   * Get the current status.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    // Returns UNKNOWN when nothing has been saved yet. valueOf throws IllegalArgumentException if
    // the stored name is not a PlaylistStatus constant.
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // This preferences file name must match the one in saveStatus, or readers only ever see
    // UNKNOWN.
    final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains("STATUS")) {
        playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return playlistStatus;
  }

  /**
   * Get the prefix for broadcast and pending intent actions.
   */
  public static String getActionPrefix() {
    // Callers append names such as "action.LOAD" after the trailing dot. Extra keys do not use
    // this prefix.
    return "com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.";
  }

  /**
   * Set the current playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Save the current playlist.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty file name fails up front with ERROR_SAVING and an error
    // broadcast, and nothing is written.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          // SAVED is stored before the broadcast goes out, so receivers that read the status see
          // the final value.
          setStatus(PlaylistStatus.SAVED);
          // Send a broadcast intent announcing that the playlist was saved.
          broadcastPlaylistSaved(filename);
        }
        catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Set status and save so that it can be read before the service is 
   * instantiated.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    // Keeps the in-memory copy, which broadcastError reports, and the persisted copy, which the
    // static queries read, in step.
    status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }

  /**
   * Save the status (used by static methods before the instance of the
   * playlist manager instantiates.)
   */
  private void saveStatus(String key, PlaylistStatus playlistStatus) {
    final SharedPreferences sharedPreferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        // commit() blocks until the value is written, so a status read made after setStatus
        // returns sees it.
        editor.commit();
      }
    }
  }

  /**
   * Send the PLAYLIST_SAVED broadcast.
   */
  private void broadcastPlaylistSaved(String filename) {
    final String action = "com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final Intent intent = new Intent();
    intent.setAction(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Send an error broadcast.
   */
  private void broadcastError(String filename, String playlistId) {
    final String action = "com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.ERROR";
    final Intent intent = new Intent();
    intent.setAction(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status is current, so callers must set the error status before calling this.
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }  
  
  /**
   * Get the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Return true if the (loaded) playlist is in the process of expanding.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) ==  PlaylistStatus.EXPANDING;
  }
  
  /**
   * Return true if a playlist is in the process of being loaded or expanded.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Return true if the service is in the process of saving or expanding
   * the playlist.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }  
  
  public Audio71266_PlaylistManager() {
    super("Audio71266_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving while status is SAVING is not interrupted. Any other active load or
    // save is marked CANCELLED.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isLoading() || loader.isSaving())) {
      // If the service is being stopped and it hasn't been saving, try 
      // to cleanly interrupt it.
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // Pending expansions are cancelled as well as running ones.
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    // Call the superclass to clean up the service.
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Check to see whether this is a CANCEL action. If it is, 
      // cancel immediately.
      if ("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Generate an intent to tell the PlaylistService to load a playlist
   * from file.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Requests a load with a max age of 0, so the age check is skipped.
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
        context, Audio71266_PlaylistManager.class);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    // The value must be a long. getLongExtra returns its default for an extra stored as an int.
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        // The intent includes the name of the file from which to 
        // load the playlist.
        final String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
        // The intent also includes the max age in milliseconds of a
        // saved playlist to be loaded. If the saved playlist is older 
        // than this value, do not load it. The 0 value is a special case 
        // meaning "no matter how old the playlist is, load it and do not
        // check whether it is stale." 
        final long maxAgeMillisecs = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            86400000L);
        // When the max-age extra is absent, the limit is 86,400,000 ms (24 × 60 × 60 × 1000),
        // which is one day.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation wins over the result: a playlist that was read is dropped and reported as
          // CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            // Send a broadcast intent indicating that the playlist was loaded.
            if (playlist != null) {
              String actionBroadcastPlaylistLoaded = "com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_LOADED";
              Intent broadcast = new Intent();
              broadcast.setAction(actionBroadcastPlaylistLoaded);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else {
            // Send a broadcast intent indicating that the playlist was 
            // not loaded, along with the current status.
            String actionBroadcastPlaylistNotLoaded = "com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            Intent broadcast = new Intent();
            broadcast.setAction(actionBroadcastPlaylistNotLoaded);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Here status is STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expanded = null;
        // Expands whatever playlist is current. The intent carries only resource ids, not a
        // playlist.
        Playlist sourcePlaylist = currentPlaylist;
        String playlistId = null;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        else {
          playlistId = sourcePlaylist.id;
          // The intent contains the resource ids of the audio file array, track 
          // title array, description array, and track type array
          final int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
          // A null file name passes this check. savePlaylist still refuses it with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) 
              && intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // If this playlist is cancelled, do not do anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null) {
            // Otherwise, go ahead with the expansion--if you can access 
            // the resources.
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null) {
                // Retrieve the string arrays from the resources and use them to
                // expand the playlist.
                final String[] filenames = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypesStringArray = resources.getStringArray(trackTypesResId);
                // Copy the current playlist's metadata (other than the tracks
                // themselves) into the expanded playlist.
                expander.description = sourcePlaylist.description;
                expander.author = sourcePlaylist.author;
                expander.category = sourcePlaylist.category;
                expanded = expander.expand(filenames, titles, descriptions, trackTypesStringArray).build();
              }            
            }
          }
          // Checked first, so a cancelled expansion is reported as cancelled even if build()
          // returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Notify the AudioService of the expansion.
            AudioService.onPlaylistExpanded(expanded);
            // Send a broadcast intent indicating that the playlist was expanded.
            if (expanded != null) {
              String actionBroadcastPlaylistExpanded = "com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
              Intent broadcast = new Intent();
              broadcast.setAction(actionBroadcastPlaylistExpanded);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast is sent, so receivers calling getCurrentPlaylist()
              // get the expanded playlist.
              currentPlaylist = expanded;
              broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // If the playlist was expanded and the SAVE AFTER EXPANDING flag
            // is set, save it to disk.
            if (saveAfterExpanding) {
              // Runs after the EXPANDED broadcast. savePlaylist then moves status to SAVING, and
              // then to SAVED or ERROR_SAVING.
              savePlaylist(expanded, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        // A null current playlist or a missing file name ends in ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, 
            intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"));              
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Do nothing; onStartCommand will handle this.
      }
    }    
  }
}

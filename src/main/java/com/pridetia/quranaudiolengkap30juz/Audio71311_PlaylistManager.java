/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome by local broadcast and records a status name in private shared preferences, which other
 * components read through the static getStatus helpers. Loading reads a file through
 * Playlist.PlaylistLoader and checks its age; on success it stores the playlist in the static
 * currentPlaylist and hands it to AudioService. Expanding takes currentPlaylist plus four
 * string-array resource ids, builds a new playlist with Playlist.PlaylistExpander and replaces
 * currentPlaylist, and can then save it, so expand and save depend on an earlier load. A cancel
 * intent is handled in onStartCommand on the main thread, which lets it reach a loader or expander
 * already running on the worker thread.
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
 * Responsible for loading, saving, and expanding a playlist.
 *
 */
public class Audio71311_PlaylistManager extends IntentService {

  /**
   * Action and broadcast names share ACTION_PREFIX, extras share EXTRA_PREFIX, and PREFS_NAME
   * names the preferences file that holds the single status entry.
   */
  private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.";
  private static final String EXTRA_PREFIX  = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
  private static final String PREFS_NAME    = "com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager";

  private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_ERROR        = ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String EXTRA_FILENAME                     = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID                  = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID                 = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID                = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID          = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID           = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS                       = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING         = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  private static final String PREF_STATUS = "STATUS";
  
  /**
   * Static, so it outlives a single intent and service instance within the process. A successful
   * load or expand writes it, and expand and save read it.
   */
  private static Playlist currentPlaylist;
  
  public Audio71311_PlaylistManager() {
    super("Audio71311_PlaylistManager");
  }

  /**
   * Create an intent to load a playlist.
   *
   * @param context            The application's context.
   * @param filenameOfPlaylist The filename of the playlist to load.
   */
  static Intent createLoadIntent(final Context context, final String filenameOfPlaylist) {
    final Intent intent = new Intent(
        ACTION_LOAD,
        null,
        context,
        Audio71311_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME,          filenameOfPlaylist);
    // Zero turns off the age check in loadPlaylist, so a file of any age is accepted. Without this
    // extra, onHandleIntent would default to one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L                );
    return intent;
  }

  /**
   * In-memory copy of the persisted status. The broadcast helpers read it to fill EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by onStartCommand on the main thread and read by the worker thread, hence volatile.
   * Nothing here clears it, so after a cancel every later load or expand in this instance reports
   * cancellation.
   */
  private volatile boolean              cancelled;

  private volatile Playlist.PlaylistLoader   playlistLoader;

  private volatile Playlist.PlaylistExpander playlistExpander;
  
  private LocalBroadcastManager broadcastManager;

  /**
   * Returns the playlist only when loading succeeded and passed the age check; otherwise returns
   * null after setting STALE, NOT_FOUND or ERROR_LOADING. A cancelled load returns null and
   * leaves the status as LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) {
      return playlist;
    }

    try {

      final long startTimeMillis = System.currentTimeMillis();

      playlistLoader.load(this, filename);

      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }

      // Age is the start time minus the loader's timestamp. With maxAgeMillis 86,400,000, a file
      // stamped two hours earlier gives 7,200,000 and is accepted. A negative age, meaning a
      // timestamp in the future, counts as stale unless the check is off.
      final long ageMillis = startTimeMillis - playlistLoader.timestamp;

      if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
        playlist = playlistLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService gets the playlist here, before onHandleIntent stores it as currentPlaylist
        // and broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      } else {
        setStatus(PlaylistStatus.STALE);
      }
    }
    catch (final FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;

  }

  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    // Persisting as well as storing lets other components see the status through the static
    // getStatus queries.
    saveStatus(PREF_STATUS, status);
  }

  static PlaylistStatus getStatus(final ContextWrapper contextW) {

    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    final SharedPreferences pref = contextW.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (pref != null && pref.contains(PREF_STATUS)) {
      // The stored string always comes from status.name() in saveStatus, so valueOf maps it back
      // to the same constant.
      result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextW) {
    final PlaylistStatus status = getStatus(contextW);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextW) {
    final PlaylistStatus status = getStatus(contextW);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper contextW) {
    return getStatus(contextW) == PlaylistStatus.EXPANDING;
  }

  private void saveStatus(final String namePref, final PlaylistStatus status) {
    
    final SharedPreferences pref = getSharedPreferences(
        PREFS_NAME,
        MODE_PRIVATE);
    
    if (pref != null) {
      final SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(namePref, status.name());
        // commit writes synchronously, so the new status is on disk before the broadcast that
        // usually follows. A receiver that calls getStatus therefore sees it.
        editor.commit();
      }
    }
    
  }

  private void broadcastError(final String filename, final String playlistId) {
    
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whichever status was set just before the call, such as ERROR_SAVING or
    // CANCELLED_EXPANDING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename   != null) { intent.putExtra(EXTRA_FILENAME,    filename);   }
    if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
    broadcastManager.sendBroadcast(intent);
    
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction        (BROADCAST_PLAYLIST_SAVED);
    intent.addCategory      (Intent.CATEGORY_DEFAULT );
    intent.putExtra         (EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    
    // A missing playlist or a null or empty filename fails at once with ERROR_SAVING and no
    // playlist id in the broadcast.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;      
    }
        
    setStatus(PlaylistStatus.SAVING);

    // Replacing the loader field lets onDestroy see this save. onDestroy skips cancelling the
    // loader while the status is SAVING.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }
    
    try {
      
      playlistLoader.save(this, filename);
      // SAVED is persisted before the broadcast, so a receiver querying getStatus does not see
      // SAVING.
      setStatus(PlaylistStatus.SAVED);
      
      broadcastPlaylistSaved(filename);
      
    }
    catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio71311_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent reaches onHandleIntent, so every broadcast helper can use it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish rather than cut off. Pending or running loads and
    // expansions are cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null &&
         (playlistLoader.isPending() ||
          playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (playlistExpander != null &&
        (playlistExpander.isPending() ||
         playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {

    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {

      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);

      // Without the extra, the max age is 1×24×60×60×1000 = 86,400,000 ms, one day.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(1 * 24 * 60 * 60 * 1000));

      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // Checked after loadPlaylist returns, because a cancel can arrive from the main thread
      // mid-load. A cancelled load leaves the status at LOADING, and this branch replaces it with
      // CANCELLED_LOADING.
      if (cancelled ||
          (playlistLoader   != null && playlistLoader.isCancelled()) ||
          (playlistExpander != null && playlistExpander.isCancelled())
          ) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist != null) {

        if (playlist != null) {

          final Intent loadedIntent = new Intent();
          loadedIntent.setAction        (BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory      (Intent.CATEGORY_DEFAULT  );

          // currentPlaylist is updated before the broadcast, so receivers calling
          // getCurrentPlaylist get the new playlist.
          setCurrentPlaylist(playlist);

          loadedIntent.putExtra         (EXTRA_FILENAME,    filename    );
          loadedIntent.putExtra         (EXTRA_PLAYLIST_ID, playlist.id);

          broadcastManager.sendBroadcast(loadedIntent);
        }
      } else {

        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is the one loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING. This
        // tells receivers why nothing was loaded.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(notLoadedIntent);
      }

    }
    else
    if (ACTION_EXPAND.equals(action)) {
      
      setStatus(PlaylistStatus.EXPANDING);

      final Playlist playlistCurrent = getCurrentPlaylist();

      Playlist playlistExpanded = null;
      
      String playlistIdOrig = null;
      
      if (playlistCurrent != null) {
        
        playlistIdOrig = playlistCurrent.id;
        
        // A missing id defaults to 0, and getStringArray then throws Resources.NotFoundException,
        // which this method does not catch.
        final int filesResId              = intent.getIntExtra( EXTRA_FILES_RES_ID,         0                     );
        final int titlesResId             = intent.getIntExtra( EXTRA_TITLES_RES_ID,        0                     );
        final int descriptionsResId       = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,  0                     );
        final int trackTypesResId         = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,   0                     );
        final String filename             = intent.getStringExtra(EXTRA_FILENAME                                 );
        // An empty filename turns saving off even when it was requested. A null filename passes
        // through, and savePlaylist turns it into ERROR_SAVING.
        final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        
        if (cancelled) {
          
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistCurrent.id);
          return;
          
        }
        else
        if (playlistCurrent != null) {        
          
          final Resources res = getResources();
    
          if (res != null) {        
    
            // The expander starts from the current playlist's id and title. Author and description
            // are copied too, so the expanded playlist keeps them.
            playlistExpander = new Playlist.PlaylistExpander(playlistCurrent.id, playlistCurrent.title);
            
            if (playlistExpander != null) {
          
              final String[] files        = res.getStringArray(filesResId       );
              final String[] titles       = res.getStringArray(titlesResId      );
              final String[] descriptions = res.getStringArray(descriptionsResId);
              final String[] trackTypes   = res.getStringArray(trackTypesResId  );
    
              playlistExpander.title       = playlistCurrent.title;
              playlistExpander.author      = playlistCurrent.author;
              playlistExpander.description = playlistCurrent.description;
    
              // The four arrays are read from resources in parallel. build returns the new
              // playlist that replaces the current one.
              playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }          
          }
        }
  
        // Cancellation is tested before success, so a cancelled expansion reports
        // CANCELLED_EXPANDING even if a playlist was built.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistIdOrig);
          
        } else if (playlistExpanded != null) {
          
          setStatus(PlaylistStatus.EXPANDED);
          
          // AudioService receives the expanded playlist, before currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(playlistExpanded);
  
          if (playlistExpanded != null) {
  
            final Intent expandedIntent = new Intent();
            
            expandedIntent.setAction        (BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory      (Intent.CATEGORY_DEFAULT        );
            
            // Replacing currentPlaylist here means a later ACTION_SAVE writes the expanded
            // playlist, not the loaded one.
            setCurrentPlaylist(playlistExpanded);
            
            expandedIntent.putExtra         (EXTRA_PLAYLIST_ID, playlistExpanded.id);
  
            broadcastManager.sendBroadcast(expandedIntent);
          }
  
          if (saveAfterExpanding) {
            
            // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING. It sends
            // its own broadcast after the expanded one.
            savePlaylist(playlistExpanded, filename);
            
          }
        } else {
        
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistIdOrig);
        }

      } else {
        // Nothing has been loaded, so there is no id to report and both broadcast ids are null.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);      
      }
      
    }
    else
    if (ACTION_SAVE.equals(action)) {
      
      // savePlaylist sets SAVING again on valid input, or replaces it with ERROR_SAVING when the
      // playlist or filename is missing.
      setStatus(PlaylistStatus.SAVING);
      
      final Playlist playlistCurrent = getCurrentPlaylist();
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      
      savePlaylist(playlistCurrent, filename);
    }
    else
    if (ACTION_CANCEL.equals(action)) {
      // Nothing to do: cancellation is handled in onStartCommand().
    }

  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    if (intent != null) {

      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        // onStartCommand runs on the main thread as soon as the cancel intent arrives, while the
        // worker may be busy. The flag and the loader state are therefore set directly, and
        // stopSelf leads to onDestroy. The intent still goes to super, which queues it for
        // onHandleIntent, where it does nothing.
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
  
}

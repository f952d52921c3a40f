/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. LOAD reads a stored playlist into the static currentPlaylist.
 * EXPAND builds a new playlist from that one plus four string-array resources, and SAVE writes
 * currentPlaylist to a file, so both depend on an earlier load, expansion or setCurrentPlaylist
 * call. Every status change is written to private shared preferences, so other components can poll
 * it through getStatus, isLoading, isSaving and isExpanding without a service instance. CANCEL is
 * acted on in onStartCommand on the main thread, which reaches the loader or expander in use
 * through volatile fields.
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

public class Audio71262_PlaylistManager extends IntentService {

    /**
     * Builds a LOAD request for the given file. The max age of 0 makes loadPlaylist skip the
     * staleness check, so a stored playlist of any age is accepted; an intent without this extra
     * falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Actions.LOAD, null, context,
                Audio71262_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

  /**
   * Set by a CANCEL intent in onStartCommand and read on the worker thread. Nothing in this class
   * clears it, so it stays set for the rest of this service instance, and later LOAD or EXPAND
   * requests in the same instance report cancellation.
   */
  private volatile boolean cancelled;

  /**
   * Loader for the current load or save, replaced by each loadPlaylist and savePlaylist call. It
   * is kept in a field so onStartCommand and onDestroy, on the main thread, can mark it CANCELLED
   * while the worker uses it.
   */
  private volatile Playlist.PlaylistLoader playlistStorage;

  /**
   * Expander from the latest EXPAND request; it stays assigned afterwards, so its cancelled state
   * is also checked by later LOAD requests.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  private LocalBroadcastManager broadcaster;

  /**
   * Last status set by this instance. broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
   * its name, and onDestroy reads it to leave a save alone. It starts as UNKNOWN, which is only
   * persisted once setStatus runs.
   */
  private volatile PlaylistStatus status;

  public Audio71262_PlaylistManager() {
    super("Audio71262_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Shared by all service instances and by callers through getCurrentPlaylist and
   * setCurrentPlaylist; set by successful LOAD and EXPAND requests and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  /**
   * Save the current PlaylistManager status to shared preferences.
   * @param key Key to use to store the value.
   * @param value Status to save.
   */

    private void saveStatus(String key, PlaylistStatus value){
        // The preference file name must stay identical to the one in getStatus, or readers will
        // only ever see UNKNOWN. commit writes before returning, so the stored status is current
        // before any broadcast that follows it is sent.
        SharedPreferences startupPrefs = this.getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager", Context.MODE_PRIVATE);
        if (startupPrefs != null){
            SharedPreferences.Editor prefsEditor = startupPrefs.edit();
            if (prefsEditor != null){
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Updates the in-memory status and its persisted copy together; every status change in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", status);
    }
    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string is always an enum name
     * written by saveStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences startupPrefs = context.getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager", Context.MODE_PRIVATE);
        if (startupPrefs != null) {
            if (startupPrefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(startupPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

  /** Post to a broadcast receiver that a file with the given name has been saved.
   * @param fileName Name of the file to which the playlist was saved.
   */

    private void broadcastPlaylistSaved(String fileName) {
      final Intent intent = new Intent();
      intent.setAction(Broadcasts.PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(Extras.FILENAME, fileName);

          broadcaster.sendBroadcast(intent);

    }

/** Post to a broadcast receiver that an error occurred while loading, expanding or saving a
 * playlist.
 * @param extraFileName Name of the file that was not loaded or saved, or null if not known.
 * @param extraPlaylistId Identifier of the playlist that was not loaded or saved, or null if not
 *                        known.
 */

    private void broadcastError(String extraFileName, String extraPlaylistId) {
      final Intent intent = new Intent();
      intent.setAction(Broadcasts.ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The current status is included so receivers can tell causes apart, for example
      // CANCELLED_LOADING versus ERROR_LOADING; each caller sets the status before calling this.
      intent.putExtra(Extras.STATUS, status.name());
      if (extraFileName != null) {
          intent.putExtra(Extras.FILENAME, extraFileName);
      }
      if (extraPlaylistId != null) {
          intent.putExtra(Extras.PLAYLIST_ID, extraPlaylistId);
      }
          broadcaster.sendBroadcast(intent);

    }

      @Override
      public void onCreate() {
          super.onCreate();
          // Created here rather than in the constructor because the service's base context is only
          // attached once onCreate runs; every broadcast in this class goes through it.
          broadcaster = LocalBroadcastManager
                  .getInstance(this);
      }

      @Override
      public void onDestroy() {

          // While SAVING the loader is left untouched; otherwise a running or pending load is
          // marked CANCELLED, the same way onStartCommand cancels it.
          if (status != PlaylistStatus.SAVING) {
              if (playlistStorage != null) {
                  if (playlistStorage.isRunning() || playlistStorage.isPending()) {
                      playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                  }
              }
          }
          // Any running or pending expansion is cancelled whatever the status.
          if (playlistExpander != null) {
              if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                  playlistExpander.cancel();
              }
          }
          super.onDestroy();
      }

        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (Actions.LOAD.equals(action)) {
                    // LOADING is persisted before the file name is checked, so isLoading reports
                    // true for the whole request.
                    setStatus(PlaylistStatus.LOADING);

                    final String playlistFileName = intent.getStringExtra(
                            Extras.FILENAME);

                    // Defaults to one day.
                    final long maxAgeMilliSeconds = intent.getLongExtra(
                            Extras.MAX_AGE_MILLISECS,
                            86400000L);
                    // A null or empty name skips loading and reports ERROR_LOADING through an
                    // error broadcast.
                    if ((playlistFileName != null) && (!"".equals(playlistFileName))) {
                        final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSeconds);
                        // Cancellation is checked before the result, so a cancelled load reports
                        // CANCELLED_LOADING in place of the status loadPlaylist set, and even a
                        // playlist it returned is not published. The expander check also covers
                        // one left from an earlier EXPAND in this instance.
                        if ((cancelled)
                                || ((playlistStorage != null) && (playlistStorage.isCancelled()))
                                || ((playlistExpander != null) && (playlistExpander.isCancelled())))
                        {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(playlistFileName, null);
                        } else if (playlist != null) {
                            if (playlist != null) {
                                final Intent intentBroadcastLoad
                                    = new Intent();
                                intentBroadcastLoad.setAction(Broadcasts.PLAYLIST_LOADED);
                                intentBroadcastLoad.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                intentBroadcastLoad.putExtra(Extras.FILENAME, playlistFileName);
                                intentBroadcastLoad.putExtra(Extras.PLAYLIST_ID,
                                        playlist.id);

                                    broadcaster.sendBroadcast(intentBroadcastLoad);

                            }
                        }
                        else
                        {
                            // Reached when the file was missing, stale or unreadable. Status
                            // carries NOT_FOUND, STALE or ERROR_LOADING.
                            final Intent intentBroadcastNoLoad
                                    = new Intent();
                            intentBroadcastNoLoad.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                            intentBroadcastNoLoad.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcastNoLoad.putExtra(Extras.STATUS,
                                    status.name());
                            intentBroadcastNoLoad.putExtra(Extras.FILENAME,
                                    playlistFileName);
                                broadcaster.sendBroadcast(intentBroadcastNoLoad);

                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else if (Actions.EXPAND.equals(action)) {
                    // EXPANDING is persisted first; isLoading, isSaving and isExpanding all report
                    // true while it holds.
                    setStatus(PlaylistStatus.EXPANDING);
                    final Playlist expandPlaylist
                            = currentPlaylist;
                    if (expandPlaylist != null){
                        // Captured before expansion so the error broadcasts below still carry the
                        // source playlist's id.
                        String potentiallyExpensivePlaylistId = expandPlaylist.id;
                        // Retrieve the file and title lists.
                        Playlist playlist = null;
                        // Callers must supply all four IDs; getStringArray throws
                        // Resources.NotFoundException for an ID such as the 0 default that names
                        // no resource.
                        int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                        String outputFileName = intent.getStringExtra(Extras.FILENAME);
                        // Saving afterwards needs both the flag and a name. A missing name passes
                        // the empty-string test, since "".equals(null) is false, and then reaches
                        // savePlaylist, which reports ERROR_SAVING.
                        boolean savePlaylistAfterExpanding = ((!"".equals(outputFileName)) &&
                                (intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false)));
                        // A cancel that arrived before this request reached the worker stops it
                        // here, before any resources are read.
                        if (cancelled){
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, expandPlaylist.id);
                            return;
                        } else if (expandPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The new expander is stored in the field before the long expand
                                // call, so a CANCEL handled on the main thread can reach it.
                                playlistExpander
                                        = new Playlist.PlaylistExpander(expandPlaylist.id,
                                        expandPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] fileNames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expander is seeded with the source playlist's id and
                                    // title; expand takes the four arrays in this order and build
                                    // yields the resulting playlist.
                                    playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // If a cancellation occurred, set an appropriate status.
                        if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, potentiallyExpensivePlaylistId);
                        } else if (playlist != null) {
                            // On success the audio service is told first, then currentPlaylist is
                            // replaced and PLAYLIST_EXPANDED sent. An optional save follows and
                            // moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                            // EXPANDED may not stay the persisted status.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent intentBroadcastExpanded
                                        = new Intent();
                                intentBroadcastExpanded.setAction(Broadcasts.PLAYLIST_EXPANDED);
                                intentBroadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intentBroadcastExpanded.putExtra(Extras.PLAYLIST_ID,
                                        playlist.id);

                                    broadcaster.sendBroadcast(intentBroadcastExpanded);

                            }
                                if (savePlaylistAfterExpanding) {
                                    savePlaylist(playlist, outputFileName);
                                }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, potentiallyExpensivePlaylistId);
                        }
                    } else {
                        // With no current playlist there is nothing to expand, so the error
                        // broadcast carries neither file name nor id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (Actions.SAVE.equals(action)) {
                    // Saves whatever currentPlaylist holds at this moment; savePlaylist reports
                    // ERROR_SAVING if it is null or the name is missing.
                    setStatus(PlaylistStatus.SAVING);
                    // Retrieve the file name.
                    String outFileName = intent.getStringExtra(Extras.FILENAME);
                    savePlaylist(currentPlaylist, outFileName);
                } else if (Actions.CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand.
                }
            }

      }

      /**
        * Save the given playlist.
        * @param playlist Playlist to be saved.
        * @param fileName File name to use for saving the playlist.
       */

        private void savePlaylist(Playlist playlist, String fileName) {
        // Null or empty inputs fail fast with ERROR_SAVING; the broadcast carries the file name
        // only when it is non-null, because broadcastError omits null extras.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist and is stored in the shared field, so onStartCommand
            // can mark it CANCELLED; onDestroy leaves it alone while the status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch(IOException IOE){
                IOE.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
         }
       }

    /**
     * Reads the persisted status, so it works from any component; true for LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }


    /**
     * True for EXPANDING as well as SAVING; SAVED and ERROR_SAVING count as not saving.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the persisted status; true only while it is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

        /**
         * Load the playlist stored in a file.
         * @param f Name of the file containing the playlist.
         * @param maxAgeMilliseconds Maximum age of the stored playlist; 0 or less accepts any age.
         * @return Playlist loaded from f, or null.
         */

        private Playlist loadPlaylist(String f, long maxAgeMilliseconds) {
        Playlist result = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                long currentTimeSeconds = System.currentTimeMillis();
                playlistStorage.load(this, f);
                // A cancelled read returns null and leaves the status unchanged; a failed one sets
                // ERROR_LOADING. onHandleIntent then checks the cancellation flags.
                if ((playlistStorage.isCancelled()) || (playlistStorage.hasFailed()))
                {
                    // Return no playlist.
                    if (playlistStorage.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Age is the current time minus the stored timestamp. With the one-day default
                    // of 86,400,000 ms, a playlist stamped 90,000,000 ms ago is STALE, and one
                    // stamped in the future gives a negative age and is STALE too; a max age of 0
                    // or less skips the check entirely.
                    long loadedPlaylistAgeMilliseconds
                            = currentTimeSeconds - playlistStorage.timestamp;
                    if ((maxAgeMilliseconds > 0) && ((loadedPlaylistAgeMilliseconds < 0)
                            || (loadedPlaylistAgeMilliseconds > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a playlist that passes the age check is returned; FRESH is
                        // persisted and the audio service notified here, before onHandleIntent
                        // decides whether to publish it.
                        result = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs requests one
            // at a time on the worker and would only see this intent after the current job
            // finished.
            if (Actions.CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued, so CANCEL also reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

  /**
   * Shared prefix for the action and broadcast names; Extras builds its keys from a separate
   * prefix of its own.
   */
  public static String getActionPrefix() {
    return "com.pridetia.quranaudiolengkap30juz.Audio71262."
    + "PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist value) {
      currentPlaylist = value;
  }


  /**
   * Actions accepted by onHandleIntent; CANCEL is also acted on in onStartCommand.
   */
  public static final class Actions{

    private Actions() {
        // Prevent instantiating the class.
    }

    public static final String LOAD = getActionPrefix() + "action.LOAD";
    public static final String SAVE = getActionPrefix() + "action.SAVE";
    public static final String EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String CANCEL = getActionPrefix() + "action.CANCEL";
  }

  public static final class Extras {

    private Extras() {
        // Prevent instantiating the class.
    }

    public static final String PREFIX
        = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

    public static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
    public static final String FILENAME = PREFIX + "FILENAME";
    public static final String STATUS = PREFIX + "STATUS";
    public static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID
            = PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID
            = PREFIX + "TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING
        = PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String MAX_AGE_MILLISECS
        = PREFIX + "MAX_AGE_MILLISECS";

  }

  /**
   * Actions of the local broadcasts this service sends, each with CATEGORY_DEFAULT; ERROR and
   * PLAYLIST_NOT_LOADED also carry the STATUS extra.
   */
  public static final class Broadcasts{

    private Broadcasts() {
        // Prevent instantiating the class.
    }


    public static final String PREFIX = getActionPrefix() + "broadcast.";

    public static final String PLAYLIST_LOADED
            = PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED
            = PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED
            = PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED
            = PREFIX + "PLAYLIST_EXPANDED";
    public static final String ERROR = PREFIX + "ERROR";
  }
}

/*
 * Runs playlist load, expand and save requests one at a time on a background thread and reports
 * each outcome through local broadcasts. Load reads a playlist file and, if it is fresh enough,
 * keeps it as the shared current playlist. Expand builds a larger playlist from the current one
 * plus string-array resources and may save it. Save writes the current playlist to a named file.
 * Each step records a PlaylistStatus both in memory and in shared preferences, so static helpers
 * can tell other components whether work is in progress. A cancel request is caught in
 * onStartCommand, which flags the running loader or expander and stops the service.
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
 * IntentService queues start intents and hands them one by one to onHandleIntent on a single
 * worker thread, so load, expand and save never overlap within one instance.
 */
public class Audio71274_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used for every outcome broadcast, which stays within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the last value written by setStatus; volatile because onDestroy and onStartCommand
     * read it on the main thread while the worker changes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loader and expander allow long operations to be cancelled.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile so a cancel from the main thread reaches the same object the worker is using.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Raised by a cancel request and never lowered, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance: load and expand replace it, and expand
     * and save read it, possibly in a later instance.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

    /**
     * Each action string is matched in onHandleIntent; action_cancel is matched earlier as well,
     * in onStartCommand.
     */
    private static final String action_load = ACTION_PREFIX + "action.LOAD";
    private static final String action_save = ACTION_PREFIX + "action.SAVE";
    private static final String action_expand = ACTION_PREFIX + "action.EXPAND";
    private static final String action_cancel = ACTION_PREFIX + "action.CANCEL";

    /**
     * These keys are package-visible so callers can build intents; EXTRA_FILENAME also names the
     * file in outgoing broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Carries a PlaylistStatus name on error and not-loaded broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String broadcast_prefix = ACTION_PREFIX + "broadcast.";
    /**
     * Receivers tell outcomes apart by these actions: loaded, saved, expanded, not loaded or
     * error.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = broadcast_prefix + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = broadcast_prefix + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = broadcast_prefix + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcast_prefix + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = broadcast_prefix + "ERROR";

    /**
     * Status is persisted here under PREF_STATUS so it can be read without a running service
     * instance.
     */
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audio71274_PlaylistManager() {
        // The name passed to super labels the worker thread.
        super("Audio71274_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, unlike an intent
     * without this extra, which gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent i = new Intent(action_load, null, context, Audio71274_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise
     * returns null and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                // A cancelled load returns null and leaves the status as it was, normally
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp two hours before now,
                    // age is 7200000 and the playlist is FRESH; a timestamp later than now gives a
                    // negative age and counts as STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);  // Keep track of playlist that is loaded
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Falls back to UNKNOWN when no status has been stored yet; otherwise turns the stored name
     * back into its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        status.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any context,
     * even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel loading if possible.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // Setting the state directly marks the loader cancelled; loadPlaylist then returns
                // null without changing status.
                if (loader.isPending() || loader.isRunning()) loader.state =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Cancel expanding if possible.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String intentAction;
        if (intent != null) {
            intentAction = intent.getAction();
            if (action_load.equals((intentAction))) {
                // LOADING is written before any checks so that isLoadingOrExpanding reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);

                // Get related intent extras.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age = One day in milliseconds = 1000 * 60 * 60 * 24
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A missing or empty name is reported at once as ERROR_LOADING, without touching
                // storage.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load playlist.
                    Playlist audioItems = loadPlaylist(fileName, maxAgeMillis);
                    // Any cancel signal counts, including one from an earlier cancel on this
                    // instance, and overrides whatever the load produced.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Loading has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (audioItems != null) {
                            if (audioItems != null) {
                                // Overwrite current play list.
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = audioItems;
                                i.putExtra(EXTRA_FILENAME, fileName);
                                i.putExtra(EXTRA_PLAYLIST_ID, audioItems.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (action_expand.equals((intentAction))) {
                // Expansion needs a playlist that is already loaded or expanded; without one it
                // reports ERROR_EXPANDING with no file name or id.
                setStatus(PlaylistStatus.EXPANDING);

                // Get current playlist.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descr = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String saveName = "";

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Get IDs of other resources required for expansion.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descr = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Determine if the expanded playlist is to be saved, and if so, get file name.
                    saveName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name also passes this test; savePlaylist then turns it into
                    // ERROR_SAVING.
                    if (!"".equals(saveName))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    // No playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Holder for expanded playlist.
                Playlist newPlaylist = null;

                // Slower stuff happens here in the background thread.
                if (cancelled) {
                    // Expanding has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // The error carries the playlist id so receivers know which expansion was
                    // dropped before it started.
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        // Expand audio items.
                        Resources res = getResources();
                        if (res != null) {
                            // Create expander for current audio items and expand them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // The four arrays come from the resource ids in the intent and are
                                // passed to expand together.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descr);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Description, category and author are copied from the source
                                // playlist so the expanded one keeps them; id and title went to
                                // the constructor.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                // newPlaylist stays null if resources were unavailable, and a null
                                // is reported below as ERROR_EXPANDING.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel that arrives during expand is checked after expand returns and takes
                // precedence over any playlist it produced.
                if ((expander != null) && expander.isCancelled()) {
                    // Expanding has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                        // EXPANDED is set before the optional save, which then replaces it with
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Keep track of expanded play list.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Poll the expanded play list and if there are items return them in an intent.
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Save the expanded audioItems?
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, saveName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (action_save.equals(intentAction)) {
                // Saves whatever is the shared current playlist; savePlaylist reports ERROR_SAVING
                // if there is none or the name is missing.
                setStatus(PlaylistStatus.SAVING);

                // Get current playlist and filename indicated in intent extras.
                Playlist playlist = currentPlaylist;
                String saveName = intent.getStringExtra(EXTRA_FILENAME);

                // Save the play list.
                savePlaylist(playlist, saveName);
            } else if (action_cancel.equals((intentAction))) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction;
        if (intent != null) {
            intentAction = intent.getAction();
            if (action_cancel.equals(intentAction)) {
                // Raise the cancelled flag and cancel in-progress loading or expanding.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Once the service is destroyed, onDestroy repeats the cancellation for any loader
                // or expander still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current status travels with the broadcast, so one error action can describe load,
     * expand, save and cancel failures alike.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    private void putStatus(final String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step
                // broadcasts or reads it.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored copy equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, status);
    }

    /**
     * A successful save broadcasts and returns early; a null playlist, a null or empty name, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sent only after a successful write, naming the file that was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
}

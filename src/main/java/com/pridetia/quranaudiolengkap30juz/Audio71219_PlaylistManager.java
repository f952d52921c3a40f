/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a stored playlist
 * file, expands the current playlist from four string-array resources, and saves a playlist back
 * to a file. Each job records its progress through setStatus, which keeps a volatile field and a
 * SharedPreferences entry in step, so other components can poll it with getStatus and the is...
 * helpers. The playlist itself lives in a static field that LOAD and EXPAND replace and that SAVE
 * and EXPAND read. Results go out as local broadcasts. A cancel intent is caught in onStartCommand
 * so it can flag the running loader or expander before the queue reaches it.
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
 * An IntentService for managing playlist-related tasks (loading, expanding, saving).
 */
public class Audio71219_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

    // for ACTION_LOAD:
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read as a long. A value of 0 or less turns off the staleness check in loadPlaylist, and an
     * absent extra defaults to 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // for ACTION_EXPAND:
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is also set to a non-empty name; the expanded playlist is
     * then saved under that name in the same job.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Carries the PlaylistStatus name of the service's status at the moment a NOT_LOADED or ERROR
     * broadcast is sent.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


    /**
     * The preference-file tag for this service.
     */
    private static final String PREF_FILE_TAG = "com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager";

    /**
     * The single preference key; its value is a PlaylistStatus name, written by saveStatusPref and
     * parsed back by getStatus.
     */
    private static final String PREF_KEY_STATUS = "STATUS";


    /**
     * The in-memory copy of the last status set; broadcasts read it and onDestroy checks it. The
     * volatile fields here are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Initializes this service. (`onHandleIntent()` is automatically called by the superclass when
     * the service starts, which will occur when the OS receives an Intent for this service.)
     */
    public Audio71219_PlaylistManager() {
        super("Audio71219_PlaylistManager");
    }

    /**
     * The load intent sets a max age of 0, so loadPlaylist skips the staleness test and accepts a
     * file of any age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio71219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the status from preferences rather than from a service field, so it works from any
     * context with no running service instance; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREF_FILE_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus curPlaylistStatus = getStatus(cw);
        return (curPlaylistStatus == PlaylistStatus.LOADING || curPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus curPlaylistStatus = getStatus(cw);
        return (curPlaylistStatus == PlaylistStatus.SAVING || curPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every job path ends with a broadcast through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Makes sure we cancel any pending loader/expander so they don't hang around.
     */
    @Override
    public void onDestroy() {
        // Cancel any loader that is running (unless the status is SAVING):
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expander is cancelled whatever the status, as long as it is still pending or
        // running.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status moves to LOADING before the filename is checked, so even an empty name is
                // briefly reported as loading before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from onStartCommand can land while loadPlaylist runs; any of the
                    // three signals turns the result, even a loaded playlist, into
                    // CANCELLED_LOADING. The expander test means a cancelled earlier expand on
                    // this instance also marks this load cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means loadPlaylist set NOT_FOUND, STALE or
                        // ERROR_LOADING, or left LOADING because the loader did not finish; the
                        // status extra tells receivers which.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // Broadcast the playlist as soon as it's loaded:
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // LocalBroadcastManager delivers on the main thread after this
                                // call returns, so the static playlist is set before sending and
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;

                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever playlist the last LOAD, EXPAND or setCurrentPlaylist left; with
                // none, the job fails with ERROR_EXPANDING and a broadcast that carries no
                // filename or id.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // get the resource ids for the playlist info:
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, because a cancel can arrive during expansion;
                    // a cancelled expansion is reported as cancelled even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Steps run in this order: status, then AudioService, then the static
                            // playlist and the broadcast, and last the optional save, which moves
                            // the status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // now broadcast the PLAYLIST_EXPANDED intent:
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, saveFilename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; savePlaylist itself rejects a null playlist
                // and a null or empty filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // IntentService calls onStartCommand on the main thread before queuing the intent,
                // so this reaches a load or expand already running on the worker thread; the
                // queued cancel intent itself does nothing in onHandleIntent.
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads and then parses the playlist located in the specified file, or returns null if it is
     * stale, loading did not finish, or an error occurred.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the file's age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader was cancelled or is still running, nothing is parsed: the playlist
                // stays null and the status stays LOADING.
                if (!loader.isCancelled() && !loader.isRunning()) {
                    // the playlist file was read; check its age before parsing:
                    long lastModified = loader.timestamp;
                    long storeAge = now - lastModified;
                    // Example: with the default max age of 86400000 and a file last modified
                    // 90000000 ms before now, storeAge exceeds the limit and the status becomes
                    // STALE. A timestamp later than now gives a negative age, which is also stale.
                    if (maxAgeMillisecs > 0 && (storeAge < 0 || storeAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent runs
                        // its cancel check and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field so a cancel intent can reach the save, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes to both the field and preferences, so callers of getStatus in other
     * components see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_KEY_STATUS, status);
    }

    private void saveStatusPref(String prefKey, PlaylistStatus prefValue) {
        SharedPreferences prefs = this.getSharedPreferences(PREF_FILE_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the worker thread waits until the status is
                // stored before the job goes on.
                editor.putString(prefKey, prefValue.name());
                // TODO:  Check result of .commit()
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Every caller sets the status just before calling, so this extra names the kind of
        // failure.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }
}

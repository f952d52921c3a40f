/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onStartCommand handles CANCEL
 * on the calling thread before the intent is queued, flagging the loader and expander that
 * onHandleIntent may be running. Each status change goes to a volatile field and to
 * SharedPreferences, so the static helpers can read it without a service instance. The static
 * current playlist is replaced by each successful LOAD or EXPAND; EXPAND uses it as its template
 * and SAVE writes it out, so both need one set first.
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

public class Audio71271_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names begin with this prefix, but the EXTRA_ keys below use a
     * shorter namespace without the Audio71271 segment.
     */
    public static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.";
    public static final String ACTION_LOAD = "com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.action.EXPAND";
    /**
     * Error broadcasts always carry EXTRA_STATUS, and carry EXTRA_FILENAME or EXTRA_PLAYLIST_ID
     * only when these are known.
     */
    public static final String ACTION_ERROR = "com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    /**
     * Name of the private SharedPreferences file that holds the persisted status under
     * STATUS_KEY_SHARED_PREF.
     */
    private static final String STATUS_VALUE_SHARED_PREF = "com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager";
    private static final String STATUS_KEY_SHARED_PREF = "STATUS";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are written by onStartCommand on the calling thread and read by onHandleIntent
     * on the worker thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status; broadcasts read their EXTRA_STATUS from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it before
     * broadcasting, and setCurrentPlaylist can replace it directly.
     */
    private static Playlist currentPlaylist;

    public Audio71271_PlaylistManager() {
        super("Audio71271_PlaylistManager");
    }

    /**
     * These checks read the persisted value, so they report the last status written even when no
     * work is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Without this extra, onHandleIntent would fall back to one day.
     */
    static Intent newLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71271_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // 0 = do not check for staleness
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the current IntentService status.
     * Allows clients/callers to read the status at any point in time.
     *
     * @return The current service status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // With no stored key the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_VALUE_SHARED_PREF, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY_SHARED_PREF)) {
            String name = prefs.getString(STATUS_KEY_SHARED_PREF, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Updates the field first so a following broadcast carries the new status, then persists it
     * for readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY_SHARED_PREF, newStatus);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                STATUS_VALUE_SHARED_PREF, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus sees the new
                // value; the boolean result is ignored.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Gets the singleton LocalBroadcastManager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading/saving
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Cancel expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * gets called multiple times
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing to do for a null intent.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before any checks so isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing the age limit is one day; newLoadIntent supplies 0, which
            // turns the check off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename ends the load with ERROR_LOADING; a null filename is
            // left out of the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after loadPlaylist returns: the cancel flag, a cancelled
            // loader or a cancelled expander all lead to CANCELLED_LOADING instead of a result.
            if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                // Playlist not loaded: notify listeners
                final Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(i);
                return;
            }

            if (playlist != null) {
                // Playlist successfully loaded from file.
                // Notify listeners.
                final Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast so receivers that call
                // getCurrentPlaylist see the new one.
                setCurrentPlaylist(playlist);
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPAND needs the current playlist as a template; without one it ends with
            // ERROR_EXPANDING and a broadcast with neither filename nor id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist template = getCurrentPlaylist();
            String playlistId = null;
            if (template != null) {
                playlistId = template.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;

            // Default 0 means no resource ID given
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel that arrived before expansion starts ends with CANCELLED_EXPANDING and no
            // resources are read.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (template != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expanding so onStartCommand and onDestroy can
                    // cancel it mid-run.
                    expander = new Playlist.PlaylistExpander(template.id, template.title);
                    if (expander != null) {
                        // The four string arrays are passed to expand in the order files, titles,
                        // descriptions, track types.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
                        playlist = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }

            // Cancellation during expand is checked before the result is used, so a cancelled
            // expansion never replaces the current playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Expanded ok, notify listeners:
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told of the new playlist before listeners receive the broadcast.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
                final Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(i);
            }

            // Save playlist if requested
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever playlist is current; a null playlist or filename ends with
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Returns the loaded playlist, or null when it is stale, cancelled, failed, missing or
     * unreadable; the status set here tells these apart, except that cancellation leaves LOADING
     * for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so a CANCEL handled in onStartCommand can mark this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading does not add to the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (maxAgeMillis > 0) {
                        long age = now - loader.timestamp;
                        // A negative age, meaning timestamp lies in the future, also counts as
                        // stale. Example: with maxAgeMillis 86400000 and timestamp 90000000 ms
                        // before now, age exceeds the limit, the status becomes STALE and null is
                        // returned without reading.
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // The playlist is built only after the freshness check passes.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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
     * Validates input, writes the playlist through a fresh loader, and reports SAVED or
     * ERROR_SAVING with a matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader holds the playlist to be saved.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // saved ok
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the status field as it stands, so setStatus must run before this is
     * called.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Unlike errors, the saved broadcast always puts the filename extra, which savePlaylist has
     * already checked is neither null nor empty.
     */
    private void broadcastSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the calling thread rather than in the queue, so it takes
        // effect while the worker thread is still busy with earlier work.
        boolean stop = (intent != null && ACTION_CANCEL.equals(intent.getAction()));
        if (stop) {
            // Set before the loader and expander are flagged so onHandleIntent sees the cancel
            // through any of the three checks it makes.
            cancelRequested = true;
            // Cancel loading/saving
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // Cancel expansion
            if (expander != null) {
                expander.cancel();
            }
            // super.onStartCommand is still called afterwards, so the CANCEL intent is handed to
            // the base class as usual.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

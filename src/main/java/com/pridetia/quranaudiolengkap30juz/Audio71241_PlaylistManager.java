/*
 * Loads, expands and saves playlists one queued intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. It also records its progress as a status
 * name in shared preferences, which the static isLoading, isExpanding and isSaving helpers read.
 * onHandleIntent dispatches on the intent action. Load reads a file through
 * Playlist.PlaylistLoader and checks its age, expand builds a playlist from string-array resources
 * using the current playlist's metadata, and save writes the current playlist. Cancel intents are
 * acted on in onStartCommand, which sets a flag and cancels any live loader or expander while
 * earlier work is still running. The static currentPlaylist is shared across instances and is
 * replaced whenever a load or expand succeeds.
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

public class Audio71241_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
    /**
     * Preferences file that holds the last status under STATUS_KEY; readStatus and writeStatus
     * must both use this name.
     */
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    public static final String ACTION_LOAD = ACTION_PREFIX +  "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static String TAG = Audio71241_PlaylistManager.class.getSimpleName();
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist; ACTION_EXPAND and ACTION_SAVE act on it.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * broadcastError reads this field, so an error broadcast reports whatever status was set just
     * before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so any later load or expand handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio71241_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone; otherwise a loader that is still
        // loading or saving is marked CANCELLED by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            String action = i.getAction();

            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = i.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns because onStartCommand
                    // can flag it mid-load; a cancelled load reports CANCELLED_LOADING even if a
                    // playlist came back. The expander tested here may be one left by an earlier
                    // expand intent.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastPlaylistLoadFailed(status.name(), filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Expansion needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one the result is ERROR_EXPANDING with neither filename nor id in the
                // broadcast.
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // The four ids name parallel string arrays of files, titles, descriptions and
                    // track types, which are read below and handed to expand in that order.
                    int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = i.getStringExtra(EXTRA_FILENAME); // save to this file after
                    // A null filename still passes this test, because "".equals(null) is false.
                    // With the flag set, savePlaylist then rejects the null name and broadcasts
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends this intent here, and the
                    // broadcast carries the current playlist's id.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The id, title, description and author come from the current
                            // playlist; only the track lists come from resources.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                                                currentPlaylist.title);
                            if (expander != null) {
                                String[] playlistFiles = res.getStringArray(filesResId);
                                String[] playlistTitles = res.getStringArray(titlesResId);
                                String[] playlistDescriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] playlistTrackTypes =
                                        res.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                Playlist.PlaylistExpander expanded =
                                        expander.expand(playlistFiles,
                                                        playlistTitles,
                                                        playlistDescriptions,
                                                        playlistTrackTypes);
                                playlist = expanded.build();
                            }
                        }
                    }
                    // A cancel during expand, from onStartCommand or onDestroy, takes precedence
                    // over a playlist that was already built.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before
                            // broadcastPlaylistExpanded makes it current.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            // The save runs only after the expanded broadcast has made the
                            // playlist current. It moves status from EXPANDED to SAVING, then to
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or an empty
                // filename ends in ERROR_SAVING and an error broadcast.
                updateStatus(PlaylistStatus.SAVING);
                String filename = i.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //   cancelling is handled in onStartCommand
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when it loaded and is fresh, leaving status at FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled loader that has not failed sets none of these, so
     * status stays LOADING and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent loading is not counted in
                // the age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = nowMillis - loader.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp two days old, age is 172800000,
                    // which exceeds the limit, so the result is STALE. A timestamp in the future
                    // gives a negative age and is also stale. Zero or a negative max age skips the
                    // check, so createLoadIntent's 0 accepts any age.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told first; broadcastPlaylistLoaded makes the playlist
                        // current afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to map to NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The loader field is replaced by one wrapping the playlist, so onStartCommand and onDestroy
     * see the saving loader. A null playlist, a null or empty filename, and an IOException all end
     * in ERROR_SAVING plus an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted value in step, so readStatus in other components sees the
     * same progress as the broadcasts.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_KEY, status);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // UNKNOWN is returned when no status has ever been written. valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_KEY)) {
            String statusName = sharedPreferences.getString(STATUS_KEY,
                                                            PlaylistStatus.UNKNOWN.name());
            savedStatus = PlaylistStatus.valueOf(statusName);
        }

        return savedStatus;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is persisted before updateStatus
                // returns and the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand
     * isLoading, isExpanding and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent may
        // still be busy with an earlier one, so cancellation must act here. The cancel intent is
        // still passed to super, which queues it, and onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Requests that the service stop; onDestroy then repeats the cancellation checks for
            // the loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Max age 0 turns off the staleness check, so a successfully read file is always accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71241_PlaylistManager.class);
        intent.putExtra(Audio71241_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio71241_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio71241_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio71241_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio71241_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before sending, so receivers that call getCurrentPlaylist
        // see it.
        currentPlaylist = playlist;
        intent.putExtra(Audio71241_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio71241_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status arrives as an enum name string, such as STALE, so receivers can use
     * PlaylistStatus.valueOf on it.
     */
    private void broadcastPlaylistLoadFailed(String status, String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio71241_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio71241_PlaylistManager.EXTRA_STATUS, status);
        intent.putExtra(Audio71241_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(Audio71241_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(Audio71241_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must allow either
     * extra to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio71241_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio71241_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio71241_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio71241_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}

/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from four string-array resources, and SAVE writes
 * the current playlist. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so static helpers can query progress from other components. Results go out as
 * local broadcasts. The static currentPlaylist is shared by all instances: the loaded and expanded
 * broadcasts set it, and EXPAND and SAVE read it. CANCEL is acted on in onStartCommand on the main
 * thread, while the worker reads the volatile loader, expander and cancelled fields.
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

public class Audio71250_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file whose single STATUS entry mirrors the status field.
     */
    private static final String SHARED_PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71250.PlaylistManager";
    /**
     * Base for action and broadcast names, returned by getActionPrefix so receivers can build
     * matching filters.
     */
    private static final String ACTION_PREFS = "com.pridetia.quranaudiolengkap30juz.Audio71250.PlaylistManager.";

    private static final String ACTION_PREFIX = ACTION_PREFS + "action.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String BROADCAST_PREFIX = ACTION_PREFS + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use a shorter prefix than actions and broadcasts, without the class segment.
     */
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String STATUS_PREF_NAME = "STATUS";

    /**
     * Static so the playlist outlives one service instance; written by setCurrentPlaylist and both
     * send methods, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio71250_PlaylistManager() {
        super(Audio71250_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without the extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71250_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Otherwise it turns back into an enum
     * the name that saveStatus stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREF_NAME))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFS;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checked against the stored status, so any component with a ContextWrapper can ask without
     * binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The current time is taken before the file is read and compared with the timestamp the loader
     * reports. If the loader was cancelled without failing, the status stays LOADING and null is
     * returned, and the caller reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now
                    // give age 90,000,000 > max, so STALE and null are returned. A timestamp in
                    // the future gives a negative age, which is also STALE.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age disables the staleness check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
     * an error broadcast. An IOException ends the same way. Only a completed save sets SAVED and
     * sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being written. onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                saved = true;
                updateStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * The field and the preference always change together. commit() writes synchronously, so a
     * readStatus right after this sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_NAME, status);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status name so receivers can tell failures apart. Filename
     * and playlist id are added only when non-null.
     */
    private void sendError(String filename, String currentPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (currentPlaylistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but not while saving, so a write in progress is not
        // cut off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel reaches the
     * work in progress at once instead of waiting behind it. The cancelled flag is set only here
     * and stays set for this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when the
                // extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist returned after a
                    // cancel is still reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        sendPlaylistLoaded(playlist, filename);
                    } else {
                        // The not-loaded broadcast carries whatever status loadPlaylist left:
                        // STALE, NOT_FOUND, ERROR_LOADING, or LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field and stays the pre-expansion playlist for the
                // rest of the branch.
                Playlist currentPlaylist = Audio71250_PlaylistManager.getCurrentPlaylist();
                boolean save = false;
                Playlist expandedPlaylist = null;
                String filename;
                if (currentPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                } else {
                    String playlistId = currentPlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so save can be true and savePlaylist
                    // then ends in ERROR_SAVING.
                    if (!"".equals(filename))
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion returns early, without building
                    // anything.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist inherits author, description and
                                    // artwork from the current one. Its id and title are passed to
                                    // the constructor.
                                    expander.author = currentPlaylist.author;
                                    expander.description = currentPlaylist.description;
                                    expander.artwork = currentPlaylist.artwork;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel can arrive during expand or build, so it is checked before the
                    // result is treated as success.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The broadcast that follows
                        // then replaces currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendPlaylistExpanded(expandedPlaylist);
                        // The save runs after EXPANDED is broadcast. A failed save then overwrites
                        // the status with ERROR_SAVING.
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself when its inputs are valid.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio71250_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
     * playlist named in the broadcast.
     */
    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Like sendPlaylistLoaded, but without a filename extra, since the expanded playlist has not
     * been saved yet.
     */
    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as an in-process broadcast. Progress is kept in a volatile field and also
 * in private SharedPreferences, so the static readStatus helpers can answer from any context even
 * when no instance is running. A loaded or expanded playlist is kept in a static field that later
 * expand and save requests read, so they need an earlier successful load. Cancel requests act as
 * they arrive, outside the queue, by flagging this instance and cancelling the active loader and
 * expander.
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

public class Audio71267_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, while extras use the separate
     * EXTRA_PREFIX namespace.
     */
    private static final String ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER = "com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager";
    private static final String ACTION_LOAD = ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER + ".action.LOAD";
    private static final String ACTION_EXPAND = ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER + ".action.EXPAND";
    private static final String ACTION_SAVE = ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER + ".action.SAVE";
    private static final String ACTION_CANCEL = ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER + ".action.CANCEL";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the enum name, in the preferences file named by the action
     * prefix constant.
     */
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker thread
     * running onHandleIntent, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared within this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status written to preferences; the error and not-loaded broadcasts report
     * this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by all instances and callers; set when a load or expand succeeds and read by expand
     * and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets receivers match the action and broadcast names, since every one of them starts with
     * this string.
     */
    public static String getActionPrefix() {
        return ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER + ".";
    }

    /**
     * Reads the status persisted by setStatus, so a fresh install with no stored key reports
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // If we cannot read the status for some reason, default to UNKNOWN
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True for both LOADING and EXPANDING, so an expansion counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a load request with a maximum age of 0, so loadPlaylist skips its staleness check and
     * accepts the file however old its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71267_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio71267_PlaylistManager() {
        super("Audio71267_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can rely on it being
        // set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default maximum age is 86400000 ms, that is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                final Playlist playlist;
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Stop expanding/loading even if the playlist loaded successfully if this
                    // service was cancelled while this loader was fetching the playlist
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result keeps the status loadPlaylist set, such as STALE, NOT_FOUND or
                // ERROR_LOADING, and that status rides on the not-loaded broadcast.
                if (playlist != null) {
                    sendPlaylist(playlist, filename);
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(resultIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist from an earlier load, so with none it
                // fails at once with ERROR_EXPANDING and no filename or ID.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String playlistId = playlist.id;
                // Callers must supply all four array resource IDs; the fallback of 0 is not a
                // valid resource ID.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the extra asks for it and is refused for an empty
                // filename; a missing filename still passes here, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;
                        // Kept in the field rather than a local so a cancel handled on the main
                        // thread by onStartCommand or onDestroy can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata not covered by the four arrays is copied from the loaded
                            // playlist onto the expander before expand and build run.
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before success, so a cancel during expand discards even
                // a built playlist and reports CANCELLED_EXPANDING with the playlist ID.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // Status, AudioService, then the broadcast, which also replaces the static
                    // playlist; a requested save runs last and moves the status to SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    sendExpandedPlaylist(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds now; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop loading the playlist
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Stop expanding the playlist
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service and call onDestroy()
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop loading the playlist
        if (status != PlaylistStatus.SAVING) {
            // Reached only when not saving: during a save, loader holds the save loader created by
            // savePlaylist, so it is left untouched.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Stop expanding the playlist
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the file is read without cancel or failure and is fresh
     * enough, after setting FRESH and notifying AudioService; other paths return null after
     * setting a matching status, except a cancel, which leaves the status for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading so the time spent loading does not count against the
                // maximum age.
                long startCheckTime = System.currentTimeMillis();
                loader.load(this, filename);

                // Leave without a playlist if reading was cancelled or failed
                if (loader.isCancelled()) {
                    return playlist;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long timeSinceLastFetch = startCheckTime - loader.timestamp;
                // With the 24-hour default of 86400000, a timestamp 90000000 ms before the start
                // gives 90000000, over the limit, so STALE and null; a timestamp after the start
                // gives a negative value and is also stale; a maxAge of 0 skips both tests.
                if (maxAgeMillis > 0 && (timeSinceLastFetch < 0 || timeSinceLastFetch > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Storing the playlist in the static field here makes it the source for later expand and save
     * requests.
     */
    private void sendPlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(resultIntent);
        }
    }

    /**
     * Replaces the static playlist with the expanded one, so a later save request writes the
     * expanded form.
     */
    private void sendExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(resultIntent);
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast carrying the filename; only a completed save reaches SAVED and the saved
     * broadcast.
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
     * Keeps the field and the stored preference in step; commit writes synchronously, so a
     * readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        savePref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);

    }

    private void savePref(String prefKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(ORG_FREESOUND_AUDIO71267_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist ID are added only when non-null; the status extra carries the current
     * status, which callers set just before.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(resultIntent);

    }

}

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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * step's status is kept both in a field and in shared preferences, so readStatus works from other
 * components without a service instance. Results are sent as local broadcasts.
 */
public class Audio71215_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.pridetia.quranaudiolengkap30juz.Audio71215.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.pridetia.quranaudiolengkap30juz.Audio71215.PlaylistManager.action.EXPAND";

    public static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_ERROR = "com.pridetia.quranaudiolengkap30juz.Audio71215.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast action: A new playlist has been loaded. <p>
     * <p>
     * The playlist is put in the service's static {@link #currentPlaylist} member.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71215.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.quranaudiolengkap30juz.Audio71215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.quranaudiolengkap30juz.Audio71215.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Current playlist, or the playlist last loaded or expanded.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_SAVE = "com.pridetia.quranaudiolengkap30juz.Audio71215.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.pridetia.quranaudiolengkap30juz.Audio71215.PlaylistManager.action.CANCEL";
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile. Nothing in this class resets it, so later load or expand intents
     * on the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander expander;
    private static final String PREFERENCES_FILE = "com.pridetia.quranaudiolengkap30juz.Audio71215.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    // Loads and saves playlist files.
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Create an intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // A maximum age of 0 turns the staleness check off, so the file is used however old it is.
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Audio71215_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio71215_PlaylistManager() {
        super("Audio71215_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null unless the file loaded and is fresh enough; the status records why: NOT_FOUND,
     * STALE or ERROR_LOADING, the last also when the loader failed without throwing. If the loader
     * was cancelled, the status stays LOADING. The loader is kept in a field so that
     * onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                long current = System.currentTimeMillis();
                // load the playlist from the file.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = current - loader.timestamp;
                    // if the playlist is not stale
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the PLAYLIST_LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        // set the status to indicate playlist is stale.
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
        return newPlaylist;
    }

    /**
     * Gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPreferencesPrefix() {
        return PREFERENCES_FILE + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. On success it returns early, so the error broadcast only follows a failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    // save the playlist to the file.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast an intent to notify that the playlist has
                    // been saved.
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcast an intent to notify the error.
        broadcastError(filename, null);
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts, and the preference feeds readStatus, so both are
     * set together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so a readStatus call that
                // follows sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the current playlist.
     *
     * @return the playlist that was last loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, not the field. The value stays whatever was last written,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get an instance of the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write is not interrupted.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // tell the loader to cancel execution.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander != null && (expander.isPending() || expander.isRunning())) {
                // tell the expander to cancel execution.
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // if the passed-in intent is not null
        if (intent != null) {
            // get the action.
            final String action = intent.getAction();
            // if the action is "load"
            if (ACTION_LOAD.equals(action)) {
                // set the status.
                setStatus(PlaylistStatus.LOADING);

                // retrieve the extra data from the intent.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast an intent to notify the error.
                    broadcastError(filename, null);
                } else {
                    // load the playlist.
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // if the playlist has not been cancelled
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {

                            if (newPlaylist != null) {
                                // send an intent to notify clients that the
                                // playlist is now loaded.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // set the current playlist.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            return;
                        }

                        // Covers the stale, missing and unreadable cases. EXTRA_STATUS tells
                        // receivers which one applied.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // set the status.
                setStatus(PlaylistStatus.EXPANDING);

                // get the currently loaded playlist.
                final Playlist localPlaylist = currentPlaylist;

                if (localPlaylist == null) {
                    // there is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // retrieve the extras from the passed-in intent.
                final String playlistId = localPlaylist.id;
                // A missing extra gives id 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then turns it into ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // No expansion is tried once cancelled.
                if (cancelled) {
                    // if the task has been cancelled -- set the status to
                    // indicate cancellation and broadcast an intent to
                    // notify the error.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, localPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // create the expander for the current playlist.
                        expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
                        if (expander != null) {
                            // build the list of items.
                            // place each of the items in the playlist builder.
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copied so that the expanded playlist keeps the original's source.
                            expander.source = localPlaylist.source;

                            // get the expanded playlist from the builder.
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }

                    }
                }
                // Checked before the result, so a cancel during expansion wins even if a playlist
                // was built.
                if (expander != null && expander.isCancelled()) {
                    // if the task has been cancelled -- set the status to
                    // indicate cancellation and broadcast an intent to
                    // notify clients.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // update the current playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // set the current playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving happens only after EXPANDED, so the status then moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // save the expanded playlist to the specified file.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // set the status.
                setStatus(PlaylistStatus.SAVING);

                // A null currentPlaylist ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand.
            }
        }

    }

    /**
     * Runs on the main thread as soon as the intent arrives, before the queued intent reaches
     * onHandleIntent. That lets a cancel stop work already under way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // set the cancelled flag.
            cancelled = true;
            // cancel the loader.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // cancel the expander.
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

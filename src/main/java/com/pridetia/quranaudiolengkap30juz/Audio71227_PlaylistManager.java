/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can read the current phase from
 * other components. The static currentPlaylist links the actions: a successful load or expand
 * replaces it, and expand and save read it, so one of those (or setCurrentPlaylist) must run
 * first. Cancel requests are caught in onStartCommand, which sets a flag and cancels the active
 * loader or expander while the worker thread is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio71227_PlaylistManager extends IntentService {

    /**
     * TAG is used as the SharedPreferences file name and as the root of every action and broadcast
     * action string.
     */
    static final String TAG = "com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager";
    private static final String ACTION_PREFIX = TAG + ".";

    /**
     * Extra keys use this separate prefix, which is not derived from TAG.
     */
    public static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_ACTION_PREFIX = TAG + ".broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    /**
     * Unprefixed preferences key for the persisted status; STATUS_EXTRA is the key used in
     * broadcasts.
     */
    private static final String STATUS = "STATUS";
    public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    /**
     * A value of zero or less turns the age check in loadPlaylist off.
     */
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The loader and expander are volatile because onStartCommand and onDestroy read them on the
     * main thread while the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand branches after
     * or before their work.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus; the broadcasts read its name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and can be set from outside
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio71227_PlaylistManager() {
        super("Audio71227_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by saveStatus and falls back to UNKNOWN when no status has been
     * written yet; saveStatus only stores enum names, so valueOf can parse them.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(TAG, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        switch (getStatus(context)) {
            case EXPANDING:
                return true;

            default:
                return false;
        }
    }

    /**
     * True during a load or an expand, for callers that must not start another one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        switch (getStatus(context)) {
            case LOADING:
            case EXPANDING:
                return true;

            default:
                return false;
        }
    }

    /**
     * True during a save or an expand; the expand branch can also save when it finishes.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        switch (getStatus(context)) {
            case SAVING:
            case EXPANDING:
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here, so every broadcast helper depends on onCreate
        // having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71227_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 turns the staleness check off, so a load started this way accepts a saved
        // playlist of any age.
        intent.putExtra(Audio71227_PlaylistManager.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an IOException.
     * After a cancel inside the loader, status stays LOADING; after a failure it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load, so the time spent loading is not counted in the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give
                    // age 90000000, which is more than the limit, so the result is STALE and null;
                    // a timestamp later than now gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so its state is left as it is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An expander that is still pending or running is cancelled so the expand branch reports
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work starts, so isLoadingOrExpanding returns
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // A missing extra means a one-day limit; createLoadIntent always sets 0 instead.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, /* 1 day */ 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel signal takes priority over a loaded playlist: the result is
                    // dropped and the status becomes CANCELLED_LOADING even if loadPlaylist had
                    // already set FRESH.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent statusIntent = new Intent();
                                statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Publishing the playlist here is what lets later expand and save
                                // requests work.
                                currentPlaylist = playlist;
                                statusIntent.putExtra(FILENAME, filename);
                                statusIntent.putExtra(Audio71227_PlaylistManager.PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(statusIntent);
                            }
                        } else {
                            final Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            statusIntent.putExtra(STATUS_EXTRA, status.name());
                            statusIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base playlist is read once into a local, so a change to the static field
                // during the expand does not affect this run.
                final Playlist nonvolatileBasePlaylist = getCurrentPlaylist();
                if (nonvolatileBasePlaylist != null) {
                    final String playlistId = nonvolatileBasePlaylist.id;
                    // All four resource ids must be supplied, because getStringArray throws
                    // Resources.NotFoundException for the default id 0.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonvolatileBasePlaylist.id);
                        return;
                    } else if (nonvolatileBasePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander is stored in the field as well as the local, so
                            // onStartCommand and onDestroy can cancel it while expand runs.
                            Playlist.PlaylistExpander expander = this.expander = new Playlist.PlaylistExpander(nonvolatileBasePlaylist.id, nonvolatileBasePlaylist.title);
                            if (expander != null) {
                                final String[] urls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Author, description and artwork are copied from the base
                                // playlist so the expanded playlist keeps them.
                                this.expander.author = nonvolatileBasePlaylist.author;
                                this.expander.description = nonvolatileBasePlaylist.description;
                                this.expander.artwork = nonvolatileBasePlaylist.artwork;
                                newPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The local from the inner block is out of scope here, so this reads the
                    // field, which is the expander just used.
                    if (expander != null
                        && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // AudioService is told first, then currentPlaylist is replaced, so a later
                        // save writes the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist here.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            statusIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                        // The save runs right away on the same worker thread, moving the status
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no base playlist the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean fail = false;
        if (playlist != null
            && filename != null
            && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a loader that wraps the playlist, so onDestroy and
            // onStartCommand see the save in progress.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    fail = true;
                }
            }
        }
        // One error path covers both invalid input and an IOException during the write.
        if (playlist == null || filename == null
            || "".equals(filename)
            || fail) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(saveIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each status change is both held in memory and persisted, keeping the field and getStatus
        // in step.
        saveStatus(STATUS, status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed on to super and queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(TAG, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is visible to getStatus as soon
                // as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast includes the current status name so receivers can tell
        // cancellations from failures; the filename and playlist id are added only when present.
        statusIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            statusIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }

}

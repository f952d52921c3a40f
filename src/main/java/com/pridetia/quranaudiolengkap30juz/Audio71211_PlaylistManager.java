/*
 * Loads, expands and saves playlists one request at a time on an IntentService worker thread. Each
 * stage's status is stored in SharedPreferences so other components can poll it, and outcomes are
 * announced through local broadcasts. onHandleIntent dispatches on the action. Loading and saving
 * go through a Playlist.PlaylistLoader; expansion builds a Playlist.PlaylistExpander from four
 * string-array resources. EXPAND and SAVE work on the static currentPlaylist, so a successful
 * load, expansion or setCurrentPlaylist call has to come first. ACTION_CANCEL is handled in
 * onStartCommand, which sets volatile flags that the worker checks.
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
 * Work requests queue on the worker thread, while ACTION_CANCEL takes effect in onStartCommand on
 * the calling thread, so a cancel reaches a request that is already running.
 */
public class Audio71211_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is replaced whenever a load or expansion
     * succeeds, just before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;

    private static final String PACKAGE_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71211";

    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Name of the preferences file that holds the status, shared by storeStatus and the static
     * readStatus so callers can read it without the service.
     */
    private static final String PREFERENCES_KEY = PACKAGE_NAME + ".PlaylistManager";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Intent extras use a prefix without the "Audio71211" part.
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

    public static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";

    static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String EXTRA_STATUS
            = EXTRA_PREFIX + "STATUS";

    static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String BROADCAST_ERROR
            = BROADCAST_PREFIX + "ERROR";

    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last stored status; the not-loaded and error broadcasts send its name,
     * and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by ACTION_CANCEL and read by the worker; nothing in this class resets
     * it to false.
     */
    private volatile boolean cancelled;

    /**
     * Reassigned by every load and save, and marked cancelled from other threads in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audio71211_PlaylistManager() {
        super("Audio71211_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age, overriding the
     * one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(
            Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio71211_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving. These read the persisted value,
     * so they report the last stored stage whether or not the service is running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.LOADING
                || readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.SAVING
                || readStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status is stored; storeStatus writes only enum names, which is what
     * lets valueOf parse the value back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES_KEY, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio71211_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without touching the stored status.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before any work so that pollers see LOADING while the file is read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long max_age_ms
                    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            // A null or empty filename skips loading and is reported as ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, max_age_ms);
                // Checked after loadPlaylist returns, so a cancel wins over a loaded playlist. An
                // expander left from an earlier expansion that was cancelled also counts here.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the static field, so later reassignments do not change which playlist
            // this request expands.
            final Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlistToExpand.id;
            // All four resource ids must be supplied; a missing extra reads as 0, which is never a
            // valid resource id.
            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test because "".equals(null) is false, but savePlaylist
            // then rejects it and reports ERROR_SAVING.
            boolean saveExpandedPlaylist
                    = (!"".equals(filename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expandedPlaylist = null;
            // A cancel that arrived before this request started stops it before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in the field so that onStartCommand and onDestroy can cancel the
                    // expansion while it is running.
                    expander  = new Playlist.PlaylistExpander(
                            playlistToExpand.id, playlistToExpand.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        Playlist.PlaylistExpander playlistExpander = expander;
                        playlistExpander.author = playlistToExpand.author;
                        playlistExpander.description = playlistToExpand.description;
                        playlistExpander.artwork = playlistToExpand.artwork;
                        // The four arrays are passed in the same order as the resource ids;
                        // build() produces the expanded playlist.
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expand() takes precedence over any playlist it returned.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist; broadcastPlaylistExpanded
                // then makes the expanded one current.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // Saving starts only after the expanded broadcast, so listeners see EXPANDED
                // first, then SAVED or an error.
                if (saveExpandedPlaylist) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with no current playlist or no filename this
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly, which its isCancelled
                // check then reports.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still running or pending is marked cancelled, and not while a
            // save is in progress.
            if (loader != null && (loader.isRunning()
                    || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates the in-memory field and the stored copy together. commit() writes synchronously, so
     * a readStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get the
     * playlist that was just loaded.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status is always included; the filename and playlist id are added only when known, so
     * receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when it loads and is fresh enough; every other outcome returns
     * null with a status explaining why. Example: with the one-day limit of 86,400,000 ms and a
     * timestamp two days before start, age is 172,800,000, so the status becomes STALE and null is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long max_age_ms) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load() so that the time spent reading the file does not add to
                // the age.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader is cancelled, this returns null and leaves the status as it was;
                // if it fails, the status becomes ERROR_LOADING. The caller then broadcasts
                // PLAYLIST_NOT_LOADED with that status.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = start - loader.timestamp;
                    // A non-positive maximum age accepts any stored playlist
                    if (max_age_ms > 0 && (age < 0 || age > max_age_ms)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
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
     * Replaces the loader field with one that wraps the given playlist. Success stores SAVED and
     * broadcasts it; a null playlist, a missing filename or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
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
}

/*
 * Background intent service that loads, expands and saves playlists one request at a time on its
 * worker thread, reporting each outcome through local broadcasts and writing a status value to
 * shared preferences so other components can poll progress. LOAD reads a file through
 * Playlist.PlaylistLoader, rejects stale data, stores the result in the static current playlist
 * and hands it to AudioService. EXPAND builds a new playlist from four string-array resources plus
 * the current playlist's id, title, author and artwork, optionally saving it afterwards. SAVE
 * writes the current playlist to a file. A CANCEL intent is acted on in onStartCommand, which
 * flags the active loader or expander so the worker reports cancellation.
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

import static com.pridetia.quranaudiolengkap30juz.PlaylistStatus.*;

public class Audio71321_PlaylistManager extends IntentService {
    /**
     * PREFS_NAME is the shared preferences file that holds the status; extras use their own prefix
     * rather than one built from PREFIX.
     */
    private static final String PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.";
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String ACTION_PREFIX = PREFIX + "action.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * The package-visible names are the ones other classes send or listen for.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Static so the playlist outlives any one service instance; EXPAND and SAVE both read it as
     * their source.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by onStartCommand on the main thread and never reset, so once a CANCEL arrives every
     * later request handled by this instance that checks it ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager lbm;

    /**
     * Each operation replaces these, so the cancel paths only reach the most recently created
     * loader or expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio71321_PlaylistManager() {
        super("Audio71321_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lbm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so destroying the service does not mark a save in
        // progress as cancelled; a running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the max age is 86400000 ms, which is 24 hours; createLoadIntent
            // passes 0 instead.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loading and overrides whatever status loadPlaylist
            // set, so a cancelled load is reported as CANCELLED_LOADING rather than as a failure.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }
            if (playlist != null) {
                sendPlaylistLoaded(filename, playlist);
            } else {
                // The status sent here is the one loadPlaylist left behind, such as NOT_FOUND,
                // STALE or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                lbm.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            // Taking a local copy keeps this expansion on one playlist even if the static field is
            // reassigned meanwhile.
            final Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            final String playlistId = source.id;
            Playlist playlist = null;
            // Each resource id defaults to 0, so callers must supply all four for the arrays to
            // resolve.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so with the flag set savePlaylist runs and reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                sendError(null, source.id);
                return;
            } else {
                final Resources resources = this.getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(source.id,
                            source.title);

                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = source.author;
                        expander.artwork = source.artwork;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before the null result so a cancelled expansion reports
            // CANCELLED_EXPANDING, not ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            }
            if (playlist == null) {
                setStatus(ERROR_EXPANDING);
                sendError(null, playlistId);
                return;
            }

            setStatus(EXPANDED);
            // AudioService receives the expanded playlist, which replaces currentPlaylist in
            // sendPlaylistExpanded.
            AudioService.onPlaylistExpanded(playlist);
            sendPlaylistExpanded(playlist);
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at the moment this intent is handled.
            setStatus(SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Returns null on cancellation, failure, staleness, missing file or I/O error, leaving the
     * reason in status; only a fresh playlist is returned. The time is taken before loading, so
     * age is measured from when the request started.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail returns null with status still LOADING;
                // onHandleIntent then reports the cancellation.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with the default max age of 86400000 and a timestamp 90000000 ms old,
                // age exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age and is also stale.
                final long ageMillisecs = now - loader.timestamp;
                // a max age of 0 or less disables the staleness check
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before sendPlaylistLoaded stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching any file, then replaces
     * the current loader with one wrapping the playlist to write it.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(SAVED);
            sendPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Only a successful load reaches here, and this is where a load updates the shared current
     * playlist.
     */
    private void sendPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        lbm.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the source, so a later SAVE writes the expanded version.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        lbm.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        lbm.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers read the status name to tell which operation failed and why; filename and playlist
     * id are added only when known.
     */
    private void sendError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        lbm.sendBroadcast(broadcastIntent);
    }

    /**
     * Every change is persisted with a synchronous commit so getStatus in other components sees it
     * at once; the blocking write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus val) {
        status = val;
        putStatus(STATUS, status);
    }

    private static final String STATUS = "STATUS";

    private void putStatus(final String key, final PlaylistStatus val) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status without needing a service instance, returning UNKNOWN when
     * nothing has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus val = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS))
            val = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return val;
    }

    /**
     * A max age of 0 disables the staleness check, so a file loaded through this intent is
     * accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio71321_PlaylistManager.ACTION_LOAD, null, context, Audio71321_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return EXPANDING == getStatus(cw);
    }

    /**
     * Reports true during EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return LOADING == status || EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        // Reports true during EXPANDING as well as SAVING.
        return SAVING == status || EXPANDING == status;
    }


    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code replace the shared playlist that EXPAND and SAVE read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}

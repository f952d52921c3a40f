/*
 * Runs as a background IntentService that loads a playlist from a file, expands the currently held
 * playlist with tracks taken from string-array resources, and saves a playlist to a file, handling
 * queued requests one at a time on a worker thread. Each request's action string is the shared
 * prefix, the "action." segment and an Action name, and onHandleIntent dispatches on it. CANCEL is
 * instead caught in onStartCommand on the calling thread, so it can flag the running loader or
 * expander while the worker is busy. Progress is kept as a PlaylistStatus both in a field and in
 * private shared preferences, so the static query helpers need only a ContextWrapper. Results go
 * out as local broadcasts carrying the status, the filename or the playlist id.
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

public class Audio71276_PlaylistManager extends IntentService {

    // List of available Actions
    private static enum Action {
        /**
         * Each constant's name becomes the last part of an action string, so renaming one changes
         * which intents are recognised.
         */
        LOAD, EXPAND, SAVE, CANCEL;
    }

    private static final String ACTION_SEGMENT = "action.";

    // Broadcast List
    private static final String BROADCAST_PREFIX = "broadcast.";
    /**
     * Broadcast actions are the shared prefix plus these names, e.g. prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";
    // Extras List
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Default maximum age of a loaded playlist: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Shared preferences filename
    private static final String STATUS_SHARED_PREFERENCES_FILENAME = "com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager";

    // Shared preferences constants
    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the playlist outlives each service instance and is what getCurrentPlaylist
     * returns; EXPAND and SAVE both work from it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Mirrors the value last written to shared preferences; broadcasts report this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.";
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist; the one-day
     * default applies only when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + ACTION_SEGMENT + Action.LOAD.toString(), null,
                context, Audio71276_PlaylistManager.class);
        loadIntent.putExtra(Audio71276_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio71276_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * commit writes synchronously, so the status is stored before the next step of the worker
     * runs.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(STATUS_SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports UNKNOWN when nothing has been stored yet; otherwise maps the stored enum name back
     * to its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Both the field and the stored copy must change together, since broadcasts read the field and
     * the static helpers read the stored copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio71276_PlaylistManager() {
        super("Audio71276_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loader or builder that's running
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD path: status LOADING, then validate the filename, load, and report one of
            // cancelled, not loaded or loaded.
            if ((getActionPrefix() + ACTION_SEGMENT + Action.LOAD.name()).equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Null or empty filenames end the request with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over any result, so a playlist returned after CANCEL is
                // dropped and not stored.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    // Send broadcast to say it's ready to be played
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist replaces the shared one before listeners hear of it.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);                  // Send the playlist
                }
            } else if ((getActionPrefix() + ACTION_SEGMENT + Action.EXPAND).equals(action)) {
                // EXPAND path: needs a playlist already held in currentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    // No playlist loaded that could be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = basePlaylist.id;

                // Each id must name a string-array resource, and getStringArray throws
                // Resources.NotFoundException for an id that names none, including the default 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the boolean extra is true and the filename is not the
                // empty string; a null filename passes this test but savePlaylist then rejects it
                // with ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(saveFilename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (basePlaylist != null) {
                    // Expand the currently loaded playlist
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the base playlist's id and title, and the lines
                        // below copy its description, author, category and artwork so the expanded
                        // playlist keeps them.
                        builder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (builder != null) {
                            String[] mediaLinks = resources.getStringArray(filesResId);
                            String[] mediaTitles = resources.getStringArray(titlesResId);
                            String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            builder.description = basePlaylist.description;
                            builder.author = basePlaylist.author;
                            builder.category = basePlaylist.category;
                            builder.artwork = basePlaylist.artwork;
                            // The four arrays are passed in this order: links, titles,
                            // descriptions, track types.
                            playlist = builder.expand(mediaLinks, mediaTitles, mediaDescriptions, trackTypes).build();
                        }
                    }
                }
                // A CANCEL that reached the expander during expand is reported as
                // CANCELLED_EXPANDING rather than as an error.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    // Unable to expand the playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Update AudioService in case it is running
                    AudioService.onPlaylistExpanded(playlist);

                    // Send broadcast to say it's ready to be played
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);

                    // Save the Playlist if requested
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread, so the SAVED or ERROR_SAVING broadcast
                        // follows the EXPANDED one.
                        savePlaylist(playlist, saveFilename);
                    }
                }
            } else if ((getActionPrefix() + ACTION_SEGMENT + Action.SAVE).equals(action)) {
                // SAVE path: writes whatever currentPlaylist holds; savePlaylist reports an error
                // if it is null.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because queued intents wait behind the
            // running one; the intent is still passed to super and later reaches onHandleIntent,
            // which matches no branch for it.
            if ((getActionPrefix() + ACTION_SEGMENT + Action.CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field so CANCEL and onDestroy can reach the loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading of the playlist was cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check if Expanded playlist has expired
                    long age = now - loader.timestamp;

                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE with a null playlist; a
                    // timestamp after now gives a negative age and is also STALE. A max age of 0
                    // or less skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // Expanded playlist has expired
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Convert to a Playlist from the loaded data
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Update AudioService in case it is running
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Checked before IOException because FileNotFoundException is its subclass;
                // reversed order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null playlist, null filename or empty filename all end with ERROR_SAVING and an error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused to wrap the playlist for writing; with the status SAVING,
        // onDestroy does not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Send the saved information as a broadcast
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status is always attached; filename and playlist id are added only when non-null, so
     * receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }
}

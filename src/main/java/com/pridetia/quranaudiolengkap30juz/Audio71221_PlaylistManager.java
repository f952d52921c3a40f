package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in an {@link IntentService}.
 */
public class Audio71221_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.";

    /**
     * Action to load or reload the playlist from the file
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to expand the playlist from metadata
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save the playlist to a file
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to cancel loading/expanding/saving the playlist
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast from the PlaylistManager when a playlist is loaded.
     * The playlist is available from {@link #getCurrentPlaylist()}
     */
    private static final String PLAYLIST_LOADED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast from the PlaylistManager when a playlist has been expanded from metadata.
     * The playlist is available from {@link #getCurrentPlaylist()}
     */
    private static final String PLAYLIST_EXPANDED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast from the PlaylistManager when a playlist has been saved to a file
     */
    private static final String PLAYLIST_SAVED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast from the PlaylistManager when an error occurs loading/expanding/saving a playlist
     */
    private static final String ERROR_ACTION =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Broadcast from the PlaylistManager when a playlist is not loaded.
     */
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra on a broadcast saying the status of the playlist
     */
    private static final String PLAYLIST_STATUS_EXTRA =
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";

    /**
     * Extra on a broadcast saying the playlistId of the current playlist
     */
    private static final String PLAYLIST_ID_EXTRA =
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra on a broadcast saying the filename of the current playlist
     */
    private static final String FILENAME_EXTRA =
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";

    /**
     * Extra to indicate how old the loaded playlist can be, in milliseconds
     */
    private static final String MAX_AGE_MILLISECS_EXTRA =
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra to indicate the resource id of array where file names are stored
     */
    private static final String FILES_RES_ID_EXTRA =
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra to indicate the resource id of array where track titles are stored
     */
    private static final String TITLES_RES_ID_EXTRA =
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra to indicate the resource id of array where track descriptions are stored
     */
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra to indicate the resource id of array where track types names are stored
     */
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra whether to save the playlist to a file after expanding from metadata
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra status
     */
    private static final String STATUS_EXTRA =
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";


    /**
     * Key used to store status in the shared preferences
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist loader
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Playlist expander
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Cancel flag
     */
    private volatile boolean cancelled;

    /**
     * Constructor
     */
    public Audio71221_PlaylistManager() {
        // The name labels the single worker thread on which IntentService runs onHandleIntent, one
        // queued intent at a time.
        super("Audio71221_PlaylistManager");
    }

    /**
     * Creates an intent to load the current playlist
     *
     * @param context Context
     * @param filename Filename to use.
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Audio71221_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, filename);
        // 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent would fall back
        // to a one-day limit.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    /**
     * Loads the playlist.
     * If no playlist was loaded, the reason is noted in the status of the PlaylistManager
     *
     * @param fileName File name
     * @param maxAge Max age of the playlist in milliseconds; 0 or less for no limit
     * @return The loaded playlist if a playlist was loaded and it was deemed to be fresh enough.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled from another
        // thread while it loads.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader == null) {
            return playlist;
        }
        PlaylistStatus status;

        try {
            // The time is taken before reading the file, so the time spent loading does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);

            // A cancelled load returns without setting a status, so the status stays LOADING as
            // set by onHandleIntent. A failed load sets ERROR_LOADING. The caller then checks the
            // cancel flags to decide what to report.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // For example, now = 10,000 and timestamp = 4,000 give an age of 6,000 ms. With
            // maxAge 5,000 that playlist is STALE.
            long age =
                    now - playlistLoader.timestamp;

            // A negative age means the saved time is later than now. It is treated as stale, but
            // only when a positive maxAge is given.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fex) {
            // FileNotFoundException must be caught before IOException because it is a subclass. In
            // the other order this would not compile.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioex) {
            ioex.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        // Only reached from a catch block, which always assigns the local status.
        setStatus(status);
        return playlist;
    }

    /**
     * Gets the current status of the PlaylistManager
     *
     * @param context the context of the calling service/activity.
     * @return The status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Static callers have no service instance, so the status is read back from the preferences
        // that setStatus writes.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name must match the one in writeStatus.
        SharedPreferences pref = context.getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored name is not a current
                // PlaylistStatus constant, for example after a constant is renamed.
                status =
                        PlaylistStatus.valueOf(pref.getString(
                                STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Whether the playlist is being expanded from metadata
     *
     * @param context the context of the calling service/activity.
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is loading or expanding
     *
     * @param context the context of the calling service/activity.
     * @return true if loading
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is saving or expanding
     *
     * @param context the context of the calling service/activity.
     * @return true if saving
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the action prefix of the PlaylistManager.
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled on destroy.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled only if it is still pending or running.
        if (this.playlistExpander != null &&
                (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before any check, so isLoading reports true even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);

                // The one-day default (86,400,000 ms) applies only when the extra is absent.
                // createLoadIntent always sets 0.
                long maxAgeMillisecs =
                        intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails before any loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // The cancel checks come before the playlist check, so a playlist that finished
                // loading while a cancel arrived is discarded and reported as CANCELLED_LOADING.
                if (this.cancelled ||
                        this.playlistLoader != null && this.playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful load. It is static, so
                    // getCurrentPlaylist sees it from anywhere in the process.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status is the field left by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // savePlaylist itself reports ERROR_SAVING when currentPlaylist or the file name
                // is null.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field so that setCurrentPlaylist during
                // expansion cannot swap the source.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // 0 is never a valid resource id, so a missing extra makes getStringArray
                    // below throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty name disables saving. A null name with the flag set still goes to
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveToFile =
                            "".equals(fileName) ?
                                    false
                                    : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // The flag is checked once before building. A cancel that arrives during the
                    // build is caught by the isCancelled check below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(
                                            sourcePlaylist.id, sourcePlaylist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The id and title go to the constructor. The other metadata is
                                // copied from the source playlist.
                                playlistExpander.description =
                                        sourcePlaylist.description;
                                playlistExpander.category =
                                        sourcePlaylist.category;
                                playlistExpander.author =
                                        sourcePlaylist.author;

                                playlist =
                                        playlistExpander
                                                .expand(files, titles, descriptions, trackTypes)
                                                        .build();
                            }
                        }
                    }

                    // Returns before EXPANDED is set and before any save, so a cancelled expansion
                    // never replaces currentPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs after the EXPANDED broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveToFile) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is done in onStartCommand
            }
        }
    }

    /**
     * Sets the status of the playlist manager to the new status and writes this to preferences
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcastError, which reads the field, reports the same
        // value that is written to preferences.
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * Saves the playlist to the specified filename
     * @param playlist The playlist to save
     * @param filename The file name to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Stays false on every path that skips or fails the save, so exactly one error broadcast
        // follows.
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a cancel or destroy during the save can reach it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                saved = true;
                // SAVED is set only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes a status value to preferences
     * @param key The key
     * @param status The value
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after this sees the new
                // value. It runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     * @param filename The filename extra to include with the broadcast
     * @param playlistId The playlist id extra to include with the broadcast
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS_EXTRA holds the same key string as PLAYLIST_STATUS_EXTRA, so receivers read the
        // status with one key from either broadcast.
        intent.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     * @return The loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        // This is null until a load or expansion succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     * @param playlist The loaded playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio71221_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Written on the main thread and read on the worker thread, which is why the field
                // is volatile.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

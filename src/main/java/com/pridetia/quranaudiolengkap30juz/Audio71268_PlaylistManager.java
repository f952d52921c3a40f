/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Each step records a PlaylistStatus
 * in the volatile status field and in a private SharedPreferences file, so the static helpers can
 * query progress from any component with a context. A loaded or expanded playlist is kept in the
 * static currentPlaylist, and expand and save both act on it, so a load or setCurrentPlaylist must
 * come first. Cancel intents are caught in onStartCommand on the main thread, which sets the
 * cancelled flag and cancels any loader or expander held in the fields.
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

public class Audio71268_PlaylistManager extends IntentService {

    /**
     * Exposed through getActionPrefix; every broadcast action below also starts with this prefix.
     */
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.";

    /**
     * The status is stored under a single key in a private preferences file, so the last status
     * written outlives this service instance and is what readStatus returns.
     */
    private static final String
            STATUS_PREFERENCES_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager",
            STATUS_PREFERENCE_KEY = "STATUS";

    private static final String
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The extras prefix differs from ACTION_PREFIX, so senders and receivers must use these exact
     * constants rather than build names from the action prefix.
     */
    private static final String
            EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String
            BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never reset in this class, so it stays true for the rest of
     * this service instance and makes later expand requests fail as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared with setCurrentPlaylist and getCurrentPlaylist callers and remains
     * set after this service is destroyed, for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71268_PlaylistManager() {
        super("Audio71268_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio71268_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and its age passes
     * the check; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load leaves the status at LOADING for the caller's cancellation check to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Kept in a field, not a local, so a cancel intent or onDestroy can mark this load
        // CANCELLED while it runs.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                long t0 = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: a playlist saved two hours before t0 has age 7200000; with the
                    // one-day default of 86400000 it is FRESH, and with a max age of 3600000 it is
                    // STALE. A negative age, a timestamp later than t0, counts as stale unless max
                    // age is 0 or less.
                    long ageInMillisecs = t0 - playlistStore.timestamp;
                    if (
                            (maxAgeMillisecs <= 0)
                                    ||
                                    (
                                            (ageInMillisecs >= 0)
                                                    &&
                                                    (ageInMillisecs <= maxAgeMillisecs)
                                    )
                            ) {
                        playlist = playlistStore.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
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
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name is not one of its constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(STATUS_PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS_PREFERENCE_KEY))) {
            String statusName = prefs.getString(STATUS_PREFERENCE_KEY,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so the status is on disk before this returns and a following
     * readStatus sees it.
     */
    private void storeStatus(String keyName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The field feeds the EXTRA_STATUS of later broadcasts, and the stored copy feeds the static
     * isLoading, isExpanding and isSaving checks.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_PREFERENCE_KEY, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this manager, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled; a pending or running load is marked CANCELLED through its state field.
        if (
                (status != PlaylistStatus.SAVING)
                        &&
                        (playlistStore != null)
                        &&
                        (playlistStore.isPending() || playlistStore.isRunning())
                ) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (
                (expander != null)
                        &&
                        (expander.isPending() || expander.isRunning())
                ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist playlist = null;

                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    // A null or empty filename ends the request with ERROR_LOADING and an error
                    // broadcast whose filename extra is left out when the name is null.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so cancellation overrides whatever status loadPlaylist
                // set. A cancelled expander from an earlier request in this instance also turns
                // this load into CANCELLED_LOADING.
                if (
                        (cancelled)
                                ||
                                (
                                        (playlistStore != null)
                                                &&
                                                (playlistStore.isCancelled())
                                )
                                ||
                                (
                                        (expander != null)
                                                &&
                                                (expander.isCancelled())
                                )
                        ) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null when stale, not found or failed. The status extra lets receivers tell these
                // apart.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToFill = currentPlaylist;
                Playlist playlist = null;

                // Expansion needs a current playlist; without one the request ends with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                if (playlistToFill != null) {
                    String playlistId = playlistToFill.id;
                    // Each of the four resource-id extras must name a string-array resource; an
                    // absent extra yields 0, which is not a valid resource id.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces saving off. A null filename still reads the flag,
                    // and then savePlaylist reports ERROR_SAVING after the expansion succeeds.
                    boolean saveAfterExpanding = ("".equals(filename) ? false
                            : intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false));

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToFill.id);
                        return;
                    } else if (playlistToFill != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in a field so a cancel can reach it; the constructor takes
                            // only id and title, so the other metadata is copied from the source
                            // playlist below.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToFill.id, playlistToFill.title);

                            if (expander != null) {
                                String[] filenames = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                expander.description = playlistToFill.description;
                                expander.artwork = playlistToFill.artwork;
                                expander.author = playlistToFill.author;
                                expander.category = playlistToFill.category;
                                playlist = expander.expand(
                                        filenames,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation during expansion gives CANCELLED_EXPANDING even when a playlist
                    // was built.
                    if (
                            (expander != null)
                                    &&
                                    (expander.isCancelled())
                            ) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist;
                        // currentPlaylist is replaced with the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save uses the expanded playlist, moving the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or missing filename ends
                // in ERROR_SAVING with an error broadcast.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting behind queued work. The cancel intent is still passed to super and reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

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
     * Any path that does not reach the successful return falls through to ERROR_SAVING and an
     * error broadcast. An IOException is printed before that.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (
                (playlist != null)
                        &&
                        (filename != null)
                        &&
                        (!"".equals(filename))
                ) {

            updateStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a later onDestroy checks this saving loader rather than an
            // earlier load.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * EXTRA_STATUS carries the status field as it stands, so callers must call updateStatus before
     * this; filename and playlist id extras are added only when non-null.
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
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the stored status rather than the live field, so it works from any component with a
     * context; EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (
                (status == PlaylistStatus.LOADING)
                        ||
                        (status == PlaylistStatus.EXPANDING)
        );
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (
                (status == PlaylistStatus.SAVING)
                        ||
                        (status == PlaylistStatus.EXPANDING)
        );
    }

    /**
     * The saved broadcast carries only the filename, with no status or playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}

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
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread.
 * Every status change is also written to SharedPreferences, so the static is... helpers can read
 * it without a service instance.
 */
public class Audio71202_PlaylistManager extends IntentService {

    public static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager";

    // The actions this IntentService can handle
    private static final String ACTION_LOAD
            = "com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.action.CANCEL";

    // The extras (arguments) that can be passed with the actions
    // Used in ACTION_LOAD
    public static final String EXTRA_FILENAME
            = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Used in ACTION_EXPAND
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID
            = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Used in all actions
    public static final String EXTRA_STATUS
            = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID
            = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";

    // The broadcasts this IntentService sends
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR
            = "com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.ERROR";

    /**
     * Builds key names under this manager's preferences, for example PREFS_NAME followed by a
     * trailing dot.
     */
    public static String getPrefix() { return PREFS_NAME + "."; }

    /**
     * Static so the playlist outlives each service instance. EXPAND uses it as its source and SAVE
     * writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. cancelled is never reset within an instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Kept as fields so the main thread can cancel whichever operation is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;




    public Audio71202_PlaylistManager() {
        super("Audio71202_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the staleness check. If the extra is missing, onHandleIntent uses
     * 24 hours instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio71202_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // 0 disables the age check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the load was cancelled
     * or failed. For a cancelled load the status is left as it was; a failed load sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;

        // Create a loader
        loader = new Playlist.PlaylistLoader();

        // If the loader was successfully created...
        if (loader != null) {

            // Try to load the file
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the file's age.
                long millisecsNow = System.currentTimeMillis();

                // load the file
                loader.load(this, filename);

                // If the load was neither cancelled nor failed...
                if (loader.isCancelled() == false && loader.hasFailed() == false) {

                    // Get the age of the file. If it's too old mark it as stale
                    long age = millisecsNow - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // a max age of 86400000 and a file 25 hours old, the age is 90000000, so the
                    // status becomes STALE.
                    if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Create a playlist from the loaded file
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here. currentPlaylist is
                        // replaced only later, by the caller, and only if nothing was cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // If the file could not be found set the status
            } catch (FileNotFoundException e1) {
                // This catch must stay ahead of IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e1.printStackTrace();
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the SharedPreferences that store the manager status
        SharedPreferences settings = ctx.getSharedPreferences(Audio71202_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);

        // If the preferences could be loaded...
        if (settings != null) {

            // Try to get "STATUS"
            if (settings.contains("STATUS")) {
                String statusIndex = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusIndex);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails straight away with ERROR_SAVING and an
     * error broadcast. Otherwise the status moves SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // If the playlist is null or the filename is invalid...
        if (playlist == null || filename == null || "".equals(filename)) {

            // Don't attempt the save
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);

            // Otherwise...
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Create a Playlist Loader from the playlist
            loader = new Playlist.PlaylistLoader(playlist);

            // If the loader was successfully created...
            if (loader != null) {

                try {
                    // Save the playlist
                    loader.save(this, filename);
                    // Reached only if save returned without an IOException.
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If the save was successful...
                if (success) {
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);

                    // Otherwise set the error status and send an error broadcast
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Updates both the in-memory status, which broadcasts read, and the persisted "STATUS" key,
     * which readStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatus("STATUS", newStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(Audio71202_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();

            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers must call setStatus before this.
     */
    private void sendErrorBroadcast(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any component, even when no
     * service instance exists.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is not cancelled, so a write is never interrupted. A pending or
     * running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // If we were not saving...
        if (status != PlaylistStatus.SAVING) {

            // If the loader was in progress...
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {

                    // Cancel the load operation
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }

        }

        // If the expander was in progress...
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {

                // Cancel the expand operation
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. CANCEL takes effect earlier, in
     * onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        // If the intent was invalid return immediately
        if (intent == null) {
            return;
        }

        // get the action from the intent
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is published before the filename is checked.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the default is 86400000 ms (24 hours).
            long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // If the filename is invalid...
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);

                // Otherwise...
            } else {

                // Load the playlist
                playlist = loadPlaylist(filename, max_age_millisecs);

                // If neither the manager, the loader nor the expander was cancelled...
                if (cancelled == false
                        && (loader == null || loader.isCancelled() == false)
                        && (expander == null || expander.isCancelled() == false)) {

                    // If the load succeeded...
                    if (playlist != null) {

                        // If the playlist was successfully loaded...
                        if (playlist != null) {

                            // Send a broadcast with the loaded playlist
                            Intent load_intent = new Intent();
                            load_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            load_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after an uncancelled, successful load, and before the
                            // broadcast goes out.
                            currentPlaylist = playlist;
                            load_intent.putExtra(EXTRA_FILENAME, filename);
                            load_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(load_intent);
                        }

                        // If the load did not succeed...
                    } else {
                        Intent load_intent = new Intent();
                        load_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        load_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why no playlist came back: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        load_intent.putExtra(EXTRA_STATUS, status.name());
                        load_intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(load_intent);
                    }

                    // otherwise the load was cancelled
                } else {
                    // Cancellation is checked only after loadPlaylist returns, so a playlist
                    // loaded meanwhile is discarded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            return;

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expanded_playlist = null;
            // Takes a snapshot of the shared playlist, so later replacements do not affect this
            // expansion.
            Playlist source_playlist = currentPlaylist;

            // If there is no source playlist the expansion fails
            if (source_playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            // Get the ID of the source playlist (used in the completion broadcast)
            String source_playlist_id = source_playlist.id;

            // Get the resource IDs for the expansion metadata
            int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // A missing extra gives 0, which is not a valid resource id, so getStringArray would
            // throw Resources.NotFoundException.
            int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // Get the filename (used when saving the playlist)
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Get a boolean indicating whether the expanded playlist should be saved
            boolean save_after_expanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // If the operation was cancelled after starting but before loading data...
            if (cancelled) {

                // Set the status and send an error broadcast
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // The source playlist id lets receivers match the error to the expansion that was
                // cancelled.
                sendErrorBroadcast(null, source_playlist.id);
                return;

                // Otherwise...
            } else {

                // Get a handle to the Resources object for this package
                Resources resources = getResources();
                if (resources != null) {

                    // try to create the expander
                    expander = new Playlist.PlaylistExpander(source_playlist.id,
                            source_playlist.title);
                    if (expander != null) {

                        // Read the string arrays from the resources
                        String[] files = resources.getStringArray(files_id);
                        String[] titles = resources.getStringArray(titles_id);
                        String[] descriptions = resources.getStringArray(descriptions_id);
                        String[] track_types = resources.getStringArray(track_types_id);

                        // set additional data for the expander
                        expander.title = source_playlist.title;
                        expander.author = source_playlist.author;
                        expander.description = source_playlist.description;
                        expander.category = source_playlist.category;

                        // do the expansion
                        expanded_playlist = expander.expand(files, titles, descriptions, track_types).build();
                    }
                }
            }

            // If the expansion was cancelled after it started but before it finished...
            if (expander != null && expander.isCancelled()) {

                // Set the status, send an error broadcast and don't save before returning
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // The expander can be cancelled from the main thread while expand runs. In that
                // case the result is dropped and nothing is saved.
                sendErrorBroadcast(null, source_playlist_id);
                return;
            }

            // if the expansion succeeded
            if (expanded_playlist != null) {

                // set the status
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(expanded_playlist);

                // If the expansion succeeded...
                if (expanded_playlist != null) {

                    // Send a broadcast with the expanded playlist
                    Intent load_intent = new Intent();
                    load_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    load_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast and before any save, so
                    // both see the expanded playlist.
                    currentPlaylist = expanded_playlist;
                    load_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                    broadcastManager.sendBroadcast(load_intent);
                }

                // If we're supposed to save the expanded playlist...
                if (save_after_expanding) {
                    // A save runs only when the extra is true and the filename is not empty. A
                    // null filename passes that test and is then rejected in savePlaylist.
                    // Afterwards the status moves on from EXPANDED to SAVING.
                    savePlaylist(expanded_playlist, filename);
                }

                // otherwise the expansion failed
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, source_playlist_id);
            }
            return;

        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if its input is invalid.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Get the current playlist
            playlist = currentPlaylist;

            // A null currentPlaylist ends in ERROR_SAVING.
            savePlaylist(playlist, filename);
            return;

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL can reach an operation still
     * running on the worker thread. stopSelf() without a start id stops the service even if other
     * intents are queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // if the intent was valid
        if (intent != null) {

            // Get the action that matches the intent
            final String action = intent.getAction();

            // If the action was to cancel the current operation...
            if (ACTION_CANCEL.equals(action)) {

                // Flag the cancellation
                cancelled = true;

                // If a loader exists...
                if (loader != null) {

                    // Cancel the load operation
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // If an expander exists...
                if (expander != null) {

                    // Cancel the expand operation
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, including CANCEL, which is
        // ignored there.
        return (super.onStartCommand(intent, flags, startId));
    }
}

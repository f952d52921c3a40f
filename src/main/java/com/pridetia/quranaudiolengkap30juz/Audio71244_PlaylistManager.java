/*
 * Runs playlist loading, expanding and saving as queued background requests. Each outcome is
 * reported through a local broadcast. A PlaylistStatus is recorded both in a field and in private
 * shared preferences, so other components can poll it through the static readers. Load reads a
 * saved playlist and checks its age; expand rebuilds the current playlist from four string-array
 * resources and may then save it; save writes the current playlist to a named file. The static
 * current playlist passes results between steps: load and expand replace it, and expand and save
 * read it. A cancel request acts at once, outside the queue, and marks the active loader and
 * expander cancelled.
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

public class Audio71244_PlaylistManager extends IntentService {

    private static final String ACTON_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is also intercepted in
     * onStartCommand before it is queued.
     */
    public static final String ACTION_LOAD   = ACTON_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTON_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE   = ACTON_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTON_PREFIX + "action.CANCEL";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers registered with it in
     * this process get them, and each carries the default category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED     = ACTON_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTON_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = ACTON_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = ACTON_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = ACTON_PREFIX + "broadcast.ERROR";

    /**
     * The four resource ID extras name string arrays used by EXPAND, EXTRA_STATUS carries a
     * PlaylistStatus name, and EXTRA_MAX_AGE_MILLISECS is a long where zero or less turns off the
     * age check.
     */
    public static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS                   = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Default playlist maximum age: one day.
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Assigned in onCreate, so sending any broadcast relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread; it mirrors the last value passed to updateStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never cleared in this instance, so later load or expand requests
     * handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    // The currently active Loader and Expander.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // The current playlist.
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio71244_PlaylistManager() {
        super(Audio71244_PlaylistManager.class.getSimpleName());
    }

    /**
     * Lets receivers build the action and broadcast names, which all start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTON_PREFIX;
    }

    // Returns an intent that asks this service to load the named playlist.
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit component intent, so it is delivered to this service without any intent
        // filter.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71244_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);

        //Zero has a special meaning in loadPlaylist - 'never expire' - this allows a
        //saved playlist to be loaded however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Returns the current loading/expanding/saving status of the playlist manager in shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // UNKNOWN is returned when nothing has been stored yet; a stored value must be an
            // exact PlaylistStatus constant name, because valueOf throws on any other string.
            if (prefs.contains(STATUS_KEY)) {
                String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    // Mutator to set the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can call them and sees the last committed value.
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
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left running to let the
        // write finish; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel takes effect while
            // a long load or expand is still running on the worker; the intent still passes to the
            // superclass and reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever is still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;
                // LOADING is written before the filename is checked, so pollers see activity even
                // for a request that fails at once.
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets the one-day default, while createLoadIntent
                // always sends zero, which accepts any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation turns the request into CANCELLED_LOADING, even when a
                    // playlist was read. That covers the flag, the new loader, or an expander left
                    // in the field by an earlier request.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before sending, so a receiver
                                // that calls getCurrentPlaylist gets the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expanding only works on a playlist already held in memory, so a load or
                // setCurrentPlaylist must come first; without one the request ends as
                // ERROR_EXPANDING with no extras.
                Playlist playlist = currentPlaylist;
                String currentPlaylistId = null;
                boolean saveAfterExpanding = false;
                Playlist expanded = null;
                if (playlist != null) {
                    currentPlaylistId = playlist.id;
                    // Missing IDs default to 0, so callers must supply all four array resources
                    // for the getStringArray calls below to find them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read only when the filename is not empty; a null filename
                    // still reads it, and savePlaylist then rejects that name as ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander is stored in the field so that a cancel arriving
                            // mid-expand can reach it; it keeps the source playlist's id, title
                            // and description.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expanded = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a result from a cancelled
                    // expander is never published.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The audio service learns of the expanded playlist before the broadcast
                        // goes out and before the static playlist is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save uses the same path as ACTION_SAVE, so its SAVED or ERROR_SAVING
                        // status and broadcast follow the EXPANDED ones.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or a missing name ends as ERROR_SAVING inside
                // savePlaylist.
                updateStatus(PlaylistStatus.SAVING);
                // Save the current playlist under the given name.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Reads the named playlist through a new loader kept in the field for cancellation, then
     * checks its age and returns it only when fresh. Every other outcome returns null, with the
     * status left as LOADING, STALE, NOT_FOUND or ERROR_LOADING. The clock is read before loading,
     * so the age leaves out the time spent reading.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, the status stays LOADING; if it failed, it becomes
                // ERROR_LOADING. Either way null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = currentTimeMillis - loader.timestamp;

                    // A playlist with a negative age counts as stale.
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        result = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // Only fresh playlists are handed to the audio service.
                        AudioService.onPlaylistLoaded(result);

                    } else {
                        updateStatus(PlaylistStatus.STALE);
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
        return result;
    }

    /**
     * Writes the playlist through a loader that wraps it, stored in the loader field, and
     * onDestroy leaves it running while the status is SAVING. Success returns early. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted value in step; broadcastError reads the field, so the
     * status must be updated before an error is broadcast.
     */
    private void updateStatus(PlaylistStatus newValue) {
        status = newValue;
        saveStatus(STATUS_KEY, newValue);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * @param filename       the filename of the playlist which failed to load or save, if any
     * @param currentPlaylistId the current playlist ID if action was EXPAND
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell load, expand and save failures apart by this status, for example
        // CANCELLED_LOADING versus ERROR_EXPANDING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}

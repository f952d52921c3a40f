/*
 * Loads, expands and saves a playlist on the IntentService worker thread, recording each step as a
 * PlaylistStatus in SharedPreferences and reporting results through local broadcasts. LOAD reads a
 * file with Playlist.PlaylistLoader, rejects it when older than a maximum age, and keeps it in the
 * static currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus four resource
 * string arrays and may then save it, while SAVE writes currentPlaylist to a file. CANCEL is
 * handled in onStartCommand on the main thread, so it can flag the loader and expander while
 * onHandleIntent is still busy. Static helpers let other components read the stored status and the
 * shared playlist.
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

public class Audio71260_PlaylistManager extends IntentService {

    public Audio71260_PlaylistManager() {
        super("Audio71260_PlaylistManager");
    }

    /**
     * PREFIX names actions and broadcasts, EXTRA_PREFIX lacks the Audio71260 segment so extra keys
     * use their own namespace, and PREFS_NAME names the preferences file that holds the status.
     */
    private static final String PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, each sent with CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * LOAD falls back to 86400000 ms.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives a service instance and can be shared through getPlaylist and
     * setPlaylist; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Only set to true and never reset, so once a cancel arrives, any later LOAD or EXPAND handled
     * by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to updateStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 disables the staleness check, so a file loaded through this intent is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71260_PlaylistManager.class);
        intent.putExtra(Audio71260_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio71260_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread ahead of the queue, so a cancel reaches work that is already
     * running. The intent still goes to super, which queues it, and onHandleIntent later ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING, so a save that is in
        // progress is not flagged on destroy.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before validation so isLoadingOrExpanding reports true for the whole attempt,
            // including one that fails.
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the status itself, for example STALE, NOT_FOUND or ERROR_LOADING,
            // and the branches below report it.
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after loading, so a cancel wins even when a playlist came back, and
            // currentPlaylist is then left unchanged.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                             (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Receivers can use the status extra to tell a stale file from a missing or unreadable
            // one.
            if (playlist == null) {
                // Not loaded; the broadcast carries the current status
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if (playlist != null) {
                // Playlist loaded successfully
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Only this success path replaces the shared playlist during a load.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // Expansion always starts from the shared playlist, so a LOAD or setPlaylist must come
            // first; otherwise this ends with ERROR_EXPANDING.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String basePlaylistId = basePlaylist.id;

            // A missing extra gives 0, which is passed unchanged to getStringArray.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving here. A null filename passes this test, but
            // savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
            boolean saveAfterExpanding = !"".equals(filename)
                                         && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // Stored in the field before expand runs so a cancel from onStartCommand can
                    // reach it mid-build.
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.title = basePlaylist.title;
                        playlist = expander.expand(files, titles, descs, trackTypes).build();
                    }
                }
            }

            // A cancel during expansion is reported even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }

            if (playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast is sent and before currentPlaylist
                // changes.
                AudioService.onPlaylistExpanded(playlist);
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }

            if (playlist != null) {
                // Playlist expanded successfully
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the base one, so a later SAVE writes the expanded
                // version.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the shared playlist holds at this moment. A null playlist or empty
            // filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    /**
     * Replaces the loader field so cancels reach this load. Returns null when the file is stale,
     * failed, cancelled, missing or unreadable, and sets the matching status in each of those
     * cases except cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before the load, so age is measured from the start of the load. Example:
                // with maxAge 86400000 and a timestamp 25 hours earlier, age is 90000000, which
                // exceeds maxAge, so the result is STALE. A timestamp in the future gives a
                // negative age and is also stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A positive maxAge rejects playlists older than it
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before the loader field is replaced, so onDestroy does not mark this
        // loader cancelled.
        updateStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to be written and becomes the field that cancel and
        // destroy inspect.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes both the field and preferences, so other components calling readStatus see the same
     * value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor prefEdit = settings.edit();
        if (prefEdit == null) {
            return;
        }
        prefEdit.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // following step or broadcast.
        prefEdit.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf accepts the stored text because
     * storeStatus always writes an enum name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context
     * without a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The filename and id extras are added only when non-null. The status extra comes from the
     * field, so callers update the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Receivers can build the action and broadcast names from this prefix, because
     * BROADCAST_PREFIX is this prefix plus "broadcast.".
     */
    public static String getPrefix() {
        return PREFIX;
    }
}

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
 * IntentService that runs load, expand and save jobs one at a time on a worker thread. It records
 * each step's status in a private preferences file and reports results through local broadcasts.
 */
public class Audio71235_PlaylistManager extends IntentService {
    // Prefix of the actions, broadcasts and preferences file of the PlaylistManager.
    private static final String ACTION_PREFIX =     "com.pridetia.quranaudiolengkap30juz.Audio71235.PlaylistManager";
    // Broadcasts sent by the various PlaylistManager actions.
    private static final String ACTION_PLAYLIST_LOADED =    ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =     ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =  ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =              ACTION_PREFIX + ".broadcast.ERROR";
    // Actions handled by the service.
    private static final String ACTION_LOAD =       ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND =     ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE =       ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL =     ACTION_PREFIX + ".action.CANCEL";
    // Extras provide data for the various PlaylistManager actions.
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // PlaylistManager's last loaded playlist.
    private static Playlist lastLoadedPlaylist;
    // Holds the current status of the service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Indicates whether a cancel has been requested.
    private volatile boolean cancelled;
    // The PlaylistLoader currently loading or saving the playlist.
    private volatile Playlist.PlaylistLoader playlistLoader;
    // The PlaylistExpander currently expanding the playlist.
    private volatile Playlist.PlaylistExpander playlistExpander;
    // The broadcast manager used by the service.
    private LocalBroadcastManager broadcastManager;

    public Audio71235_PlaylistManager() {
        super("Audio71235_PlaylistManager");
    }

    /**
     * Because this always stores 0, loads started here never reject a playlist by age. The 1-day
     * default in onHandleIntent applies only to intents that lack the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Encapsulate loading a playlist as a PlaylistManager configured intent.
        // Broadcasts LOADED or NOT_LOADED upon completion.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71235_PlaylistManager.class);
        // Specify a filename associated with the playlist.
        intent.putExtra(EXTRA_FILENAME, filename);
        // Specify how old a loaded playlist can be; 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every outcome except a fresh load. On cancel the status is left as the
     * caller set it; on failure it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader == null) {
            // Unable to instantiate the PlaylistLoader class. Nothing to do yet.
            return playlist;
        }
        try {
            // The time is taken before the load, so time spent loading does not count toward the
            // playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            // Load the playlist file.
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // Did not load successfully.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Playlist was loaded. Determine whether it was stale or fresh.
            long ageMillis = currentTimeMillis - playlistLoader.timestamp;
            // Age checking is on only for a positive maxAgeMillis. A timestamp in the future gives
            // a negative age and counts as stale. For example, with maxAge 86400000 and a file
            // stamped 90000000 ms ago, the playlist is STALE.
            if (
                    maxAgeMillis > 0L && (ageMillis < 0L ||
                            ageMillis > maxAgeMillis)
                ) {
                // The playlist file was found but is too old.
                setStatus(PlaylistStatus.STALE);
                // Returning null makes the caller broadcast NOT_LOADED, which carries the STALE
                // status.
                return playlist;
            }
            // Create and return the playlist based on the loaded playlist file.
            playlist = playlistLoader.getPlaylist(this);
            // The playlist was successfully loaded. It is fresh.
            setStatus(PlaylistStatus.FRESH);
            // Hand the loaded playlist to the AudioService.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // No playlist file by that filename.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the stored status without starting the service. If the key was never written, the
     * result is UNKNOWN.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        // Utility methods encapsulate the calls to SharedPreferences.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setLastLoadedPlaylist(Playlist playlist) {
        lastLoadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. SAVED is set only after save returns normally.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                // Unable to instantiate the PlaylistLoader class. Nothing to do yet.
                return;
            }
            try {
                // Save the playlist.
                playlistLoader.save(this, filename);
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

    /**
     * The field and the stored value are updated together, so the static is* helpers see the same
     * status the service uses in its broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        // Store the current status locally and in the preferences file.
        this.status = status;
        String key = "STATUS";
        // Utility method encapsulates the calls to SharedPreferences.
        writeStatusPref(key, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast a playlist SAVED message.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        // Utility method encapsulates the calls to SharedPreferences.
        final String PREFS_NAME = ACTION_PREFIX;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Write the status name.
                editor.putString(key, status.name());
                // After writing the preferences, commit them.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error message.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failure kind apart only by this status name, for example
        // ERROR_LOADING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Return the filename in an Intent extra if set (expand does not include it).
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // Return the playlist id in an Intent extra if set (other actions do not include it).
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastLoadedPlaylist() {
        return lastLoadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // Create the service.
        super.onCreate();
        // Create a broadcast manager for the service to send notifications.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader's state is not touched, so an in-progress save is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            // Signal the PlaylistLoader to stop always except when saving.
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            // Signal the PlaylistExpander to stop.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        // Destroy the service.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Process the intent.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Handle an intent request to load a playlist.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L /* 1 day */);
                // Set LOADING first so that even a rejected request leaves a terminal status
                // behind.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a successful load. The playlist is dropped, no LOADED
                // broadcast is sent, and lastLoadedPlaylist is not replaced.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Handle an intent request to expand a playlist.
                Playlist basePlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                String basePlaylistId = null;
                Playlist expandedPlaylist = null;
                // Expansion works from the last loaded playlist. Without a prior load, or a call
                // to setLastLoadedPlaylist, this fails with ERROR_EXPANDING and a null playlist
                // id.
                basePlaylist = lastLoadedPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                basePlaylistId = basePlaylist.id;
                // All four array ids are needed. A missing extra leaves 0, which getStringArray
                // rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterLoading = false;
                // A null filename also passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if (! "".equals(filename)) {
                    saveAfterLoading = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        String[] rawFiles = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.title);
                        if (playlistExpander != null) {
                            rawFiles = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // Copy these properties from the base playlist.
                            expander.author = basePlaylist.author;
                            expander.artwork = basePlaylist.artwork;
                            expandedPlaylist = expander.expand(rawFiles, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expansion throws away the built playlist, even when
                // build succeeded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Hand the expanded playlist to the AudioService.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // EXPANDED is sent before any save, so receivers get it even if the save that
                    // follows fails. It also makes the expanded playlist the new
                    // lastLoadedPlaylist.
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterLoading) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Handle an intent request to save a playlist.
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever was stored last, and that may be an expanded playlist.
                Playlist playlist = lastLoadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation was handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // Broadcast a playlist LOADED message.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // lastLoadedPlaylist changes only here, in broadcastPlaylistExpanded, and through
        // setLastLoadedPlaylist.
        lastLoadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Broadcast a playlist EXPANDED message.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastLoadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        // Broadcast a playlist NOT_LOADED message.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread. In onHandleIntent it would wait in the
            // queue behind the job it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                // This stays true for the rest of this instance's life. A new instance starts with
                // false.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

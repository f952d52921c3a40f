/*
 * Runs playlist jobs (load from a file, save the current playlist, expand it from string-array
 * resources) one intent at a time on an IntentService worker thread, chosen by the intent's
 * action. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static isXxx/readStatus helpers can report progress from any component. Results go out as
 * local broadcasts and also to AudioService, and a loaded or expanded playlist is kept in a static
 * field that later save and expand intents read. Cancel intents are handled in onStartCommand on
 * the main thread, where they flag the running loader or expander that onHandleIntent then checks.
 */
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
 * Intents are queued and handled one after another, so load, save and expand never run at the same
 * time within one instance.
 */
public class Audio71213_PlaylistManager extends IntentService {

    // Preference key for status value
    private static final String STATUS_KEY = "STATUS";
    /**
     * In-memory copy of the last status set; broadcasts read its name, and volatile lets onDestroy
     * on the main thread see what the worker wrote.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the current load or save, so cancel handling and onDestroy can reach it
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set to true only by a cancel intent; a new service instance starts with false.
     */
    private volatile boolean cancelRequested = false;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Static so it outlives this service instance; replaced after a successful load or expand, and
     * read by save and expand.
     */
    private static Playlist currentPlaylist = null;

    // Create an intent for loading a playlist from a file
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike an intent lacking
        // this extra, which gets a one-day limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71213_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read.
     * Cancelled loads that throw nothing set no status here, so the status stays LOADING; failed
     * ones set ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus retval;
        Playlist playlist = null;
        // Stored in the field rather than a local so a cancel intent can flag it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load so that time spent reading the file does not count toward
                // its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10,000 and timestamp 4,000 give an age of 6,000; with maxAge
                    // 5,000 the result is STALE. A timestamp later than now gives a negative age
                    // and also counts as stale.
                    long fileAge = now - loader.timestamp;
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException x) {
                retval = PlaylistStatus.NOT_FOUND;
            } catch (IOException x) {
                x.printStackTrace();
                retval = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(retval);
        }
        return playlist;
    }

    // Name of the preferences file holding the status
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71213.PlaylistManager";

    // Action constants for hosting intents
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71213.PlaylistManager.";
    /**
     * LOAD, SAVE and EXPAND are acted on in onHandleIntent; CANCEL only in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";


    // Extra keys
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Milliseconds; 0 or below skips the age check, and an absent extra means one day.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * These four extras are resource ids of string arrays read during expansion; absent ones come
     * back as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Constants for broadcasting

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * The broadcast actions in PlaylistManagerConstants also start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio71213_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio71213_PlaylistManager");
    }


    /**
     * Reads the persisted status, so it answers even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(statusString);
        }
        return retval;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this being set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so only a load loader is marked cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default only applies when the extra is absent; createLoadIntent always sets
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty name fails at once, with the status already ERROR_LOADING when
                // the error broadcast reads it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Catches a cancel that arrived before or during the load, including loads
                    // that returned a playlist.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // Stale, missing, unreadable and failed loads all land here; the broadcast
                    // status, e.g. NOT_FOUND, tells receivers which.
                    if (playlist == null) {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(PlaylistManagerConstants.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(PlaylistManagerConstants.EXTRA_PLAYLIST_STATUS, status.name());
                        String f = filename;
                        playlistNotLoadedIntent.putExtra(PlaylistManagerConstants.EXTRA_FILENAME, f);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        return;
                    }
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(PlaylistManagerConstants.BROADCAST_ACTION_PLAYLIST_LOADED);

                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers can call getCurrentPlaylist right
                        // away.
                        currentPlaylist = playlist; // for use by other application components
                        playlistLoadedIntent.putExtra(PlaylistManagerConstants.EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(PlaylistManagerConstants.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever was last loaded or expanded; a null playlist makes savePlaylist
                // report ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // DO NOT do anything here since that checking occurs in onStartCommand
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a change to the static field mid-expansion cannot switch
                // playlists.
                Playlist snapshot = currentPlaylist;
                if (snapshot == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = snapshot.id;
                // here's where we find out what data to expand
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filenameToSave)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // Handles a cancel that arrived before expansion started.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, snapshot.id);
                    return;
                }
                else if (snapshot != null) {
                    // do the expansion
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it during
                        // expand.
                        expander = new Playlist.PlaylistExpander(snapshot.id,
                                snapshot.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypeStrings = res.getStringArray(typesResourceId);
                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypeStrings).build();
                        }
                    }
                }

                // A cancel during expansion takes precedence over any result it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(PlaylistManagerConstants.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later SAVE and EXPAND intents now work on the expanded playlist.
                        currentPlaylist = expandedPlaylist; // for use by other application components
                        playlistExpandedIntent.putExtra(PlaylistManagerConstants.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving comes after the expanded broadcast, so receivers see EXPANDED first,
                    // then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filenameToSave);
                    }
                }
                else {
                    // Reached when resources or the expander gave no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // note that all cancel processing has to occur here or the cancel intent will not be
        // processed until the action call above (e.g. "expand") has completed processing and
        // the cancel check will not take effect
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Checked by the load and expand branches in onHandleIntent once their current
                // step returns.
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy follows, which cancels any loader or expander still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Always set the status before broadcasting, since broadcastError and the not-loaded intent
     * read this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value at once.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(PlaylistManagerConstants.BROADCAST_ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(PlaylistManagerConstants.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);

    }

    /**
     * Filename and playlist id are added only when non-null; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PlaylistManagerConstants.BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PlaylistManagerConstants.EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(PlaylistManagerConstants.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PlaylistManagerConstants.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it goes straight to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader, and the SAVING status set above keeps onDestroy from
            // cancelling this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        // Reached both on rejected arguments and when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Action and extra names for components that register for these local broadcasts; the extras
     * reuse the service's own keys.
     */
    static interface PlaylistManagerConstants {
            // Broadcast action constants
            String BROADCAST_ACTION_PLAYLIST_LOADED = Audio71213_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
            String BROADCAST_ACTION_PLAYLIST_SAVED = Audio71213_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
            String BROADCAST_ACTION_PLAYLIST_EXPANDED = Audio71213_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
            String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = Audio71213_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
            String BROADCAST_ACTION_ERROR = Audio71213_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
            String EXTRA_PLAYLIST_STATUS = EXTRA_STATUS;
            String EXTRA_PLAYLIST_ID = Audio71213_PlaylistManager.EXTRA_PLAYLIST_ID;
            String EXTRA_FILENAME = Audio71213_PlaylistManager.EXTRA_FILENAME;
    }
}

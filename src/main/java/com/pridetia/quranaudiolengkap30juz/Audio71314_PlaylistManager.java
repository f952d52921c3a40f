/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A load reads a stored playlist,
 * rejects it when it is older than the requested age, and on success puts it in the static shared
 * playlist. Expand and save both work from that shared playlist, so a load or setSharedPlaylist
 * must come before them. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can follow progress through the static status readers.
 * Cancel requests are handled in onStartCommand, off the worker thread, by setting a flag and
 * cancelling the running loader or expander.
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
 * Manages long-running tasks on Playlists in the background
 */
public class Audio71314_PlaylistManager extends IntentService {
    /**
     * Static so that the constant initializers below can build their action and broadcast names
     * from it; every action and broadcast name shares this one prefix.
     */
    public static String getIntentPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.";
    }

    private static final String ACTION_LOAD_PLAYLIST = getIntentPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getIntentPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = getIntentPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getIntentPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getIntentPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getIntentPrefix() + "broadcast.ERROR";

    /** Stores file name of playlist to load */
    private static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFERENCES_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Process-wide playlist that expand and save read from. It is written on a successful load or
     * expand and through setSharedPlaylist, and being static it outlives a single service
     * instance.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written on the worker thread and read from onStartCommand and
     * onDestroy, which run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio71314_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio71314_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent; every result goes through this app-local
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are destroyed mid-save, let the save finish
        if (status != PlaylistStatus.SAVING &&
                playlistStorage != null &&
                (playlistStorage.isRunning() || playlistStorage.isPending())) {
            // Cancel a load in progress
            playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expander is cancelled whatever the status is, including when a save is queued to
        // follow the expansion.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    //********************  INTENT BUILDERS  *************************
    /**
     * Builds intent to load a playlist regardless of its age
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // A zero max age turns off the age check in loadPlaylist, so the stored playlist is
        // accepted however old it is. Intents without this extra get the 24-hour default in
        // onHandleIntent instead.
        Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST,
                null, context, Audio71314_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist if it exists and is not older than maxAgeMillis
     * @return Playlist if load was successful, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the playlist is stale, missing or unreadable, or when the load was
        // cancelled or failed. When cancelled, the status stays as the caller left it.
        Playlist result = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel it
        // while load() runs on the worker thread.
        playlistStorage = new Playlist.PlaylistLoader();
        try {
            if (playlistStorage != null) {
                // The time is taken before load(), so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    // Example with maxAgeMillis 86400000: a timestamp written 25 hours earlier
                    // gives a difference of 90000000, which is above the limit, so the status
                    // becomes STALE and null is returned. A timestamp later than now gives a
                    // negative difference and is also STALE.
                    long difference = now - playlistStorage.timestamp;
                    if (maxAgeMillis > 0) {
                        // Reject the stored playlist if it is older than the allowed age
                        if (difference < 0 || difference > maxAgeMillis) {
                            updateStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    result = playlistStorage.getPlaylist(this);
                    // Only update preferences status when load was really successful
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller broadcasts PLAYLIST_LOADED; the
                    // shared playlist itself is set by the caller, not here.
                    AudioService.onPlaylistLoaded(result);
                } else if (playlistStorage.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // Caught ahead of IOException, of which it is a subclass, so a missing file is
            // reported as NOT_FOUND rather than ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns the status last persisted by any instance, or UNKNOWN if none was ever written.
     * valueOf throws IllegalArgumentException for a stored string that is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other components poll progress without binding to the service. For example, this stays
     * true from the LOADING write until the final status of that load replaces it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    //*******************  STATUS MUTATORS  ***************************
    /**
     * Updates the current status of service and writes to shared prefs too
     * @param newStatus
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // The field and the preference are set together. broadcastError and the NOT_LOADED
        // broadcast read the field, so updateStatus must run before them.
        status = newStatus;
        saveStatusPreference(STATUS_PREFERENCE_KEY, newStatus);
    }

    /**
     * Stores latest playlist status in SharedPreferences so it is persisted across
     * application lifecycle events
     * @param newStatus the latest status string to save
     * @param key the preference string label
     */
    private void saveStatusPreference(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, so a readStatus call made right after sees the
                // new value.
                editor.commit();
            }
        }
    }

    //*******************  SHARED PLAYLIST GETTER/SETTERS  *************************
    static void setSharedPlaylist(Playlist newPlaylist) {
        sharedPlaylist = newPlaylist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Attempts to save the playlist to the given filename if both are set
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast, which carries the filename only when it is non-null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in the field so that onDestroy sees status SAVING and lets this save finish.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached for invalid arguments or for an IOException thrown by save().
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    //************************  BROADCASTERS  *******************************
    /**
     * NOTE that this is a LocalBroadcastManager broadcast for internal use
     * @param filename The current filename value
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * NOTE that this is a LocalBroadcastManager broadcast for internal use
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn what kind of failure happened from this extra, which is taken from the
        // current status.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // The status is set to LOADING before any checks, so a missing filename moves it
            // straight from LOADING to ERROR_LOADING.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A stored playlist older than this is treated as stale
                // 24 hours = 86400000 millisecs
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    // Check cancelled to allow a load to be cancelled
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from onStartCommand while loadPlaylist was running leaves a null
                    // result. This check runs first, so that case is reported as CANCELLED_LOADING
                    // and not as NOT_LOADED. The expander check also counts a cancelled earlier
                    // expansion still held by this instance.
                    if (cancelled ||
                            ((playlistStorage != null && playlistStorage.isCancelled()) ||
                                    (expander != null && expander.isCancelled()))) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        // Return out, no broadcasting loaded since it got cancelled!
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so that receivers calling
                            // getSharedPlaylist get the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // If loading was unsuccessful we need to notify recipients
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, which is why the expanded result is later
                // written to the static by class name.
                Playlist sharedPlaylist = getSharedPlaylist();
                Playlist playlist = null;
                if (sharedPlaylist != null) {
                    String playlistId = sharedPlaylist.id;
                    // Each id must name a string array resource. The default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sharedPlaylist.id);
                        return;
                    } else if (sharedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Held in the field so that a cancel arriving while expand() runs can
                            // reach it.
                            expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carry the playlist's properties over to the expanded playlist
                                expander.author = sharedPlaylist.author;
                                expander.artwork = sharedPlaylist.artwork;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand() is checked before the result, so even a playlist
                    // that was built is dropped and reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio71314_PlaylistManager.sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then a SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No shared playlist means nothing was loaded or set beforehand; the error
                    // broadcast carries neither a filename nor a playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again; with a null shared playlist it ends as
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getSharedPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach a load or
            // expansion already running on the worker thread. A queued cancel would have to wait
            // until that work finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Attempt to cancel
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, and onDestroy then repeats the cancellation of any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

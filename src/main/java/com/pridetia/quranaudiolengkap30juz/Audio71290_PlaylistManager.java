/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores a status name in shared preferences,
 * which other components can poll through readStatus and the is* helpers. Load reads a file
 * through Playlist.PlaylistLoader, checks its timestamp against a maximum age, hands the result to
 * AudioService and stores it in the static currentPlaylist. Expand builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander, replaces currentPlaylist and can then
 * save it. A cancel intent is acted on in onStartCommand on the main thread, which flags the
 * running loader or expander.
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
 * Handles all asynchronous playlist tasks
 */
public class Audio71290_PlaylistManager extends IntentService {

    /**
     * Shared root for the action and broadcast names; PREFERENCES_FILE below is this same string
     * without its trailing dot.
     */
    private static final String ACTION_PREFIX =
            "com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // millisecs in one day
    private static final long PLAYLIST_VALID_PERIOD = 24 * 3600 * 1000;

    // SharedPreferences fields
    private static final String PREFERENCES_FILE = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the status enum name, so readStatus can recover it from any
     * context.
     */
    public static final String FIELD_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance and is visible to other classes through
     * getCurrentPlaylist. Load, expand and setCurrentPlaylist write it; save and expand read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it must be volatile to be seen. It is never reset within an instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last stored status; broadcastError and the not-loaded broadcast read
     * it, so it must be set before those broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio71290_PlaylistManager() {
        super("Audio71290_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check. Without this extra, onHandleIntent
     * would fall back to the one-day PLAYLIST_VALID_PERIOD.
     */
    static Intent createLoadIntent(Context caller, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, caller, Audio71290_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if loading neither failed nor was cancelled and the stored
     * timestamp is young enough. Otherwise it returns null and sets STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the status unchanged when the loader reports cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age counts from when the request began, not
                // from when the file was read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader reports cancelled but not failed, no status is set here;
                // onHandleIntent then sees the cancellation and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 1000 ms before now, age is 1000
                    // and the playlist is accepted. A timestamp later than now gives a negative
                    // age, which is STALE unless maxAgeMillis is 0 or below.
                    if (maxAgeMillis <= 0 || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here; the caller makes it current and
                        // broadcasts afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // reads the last status stored in the shared preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context
                .getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(FIELD_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(FIELD_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that a later SAVE writes and a later EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets ERROR_SAVING and sends an error broadcast when there is no playlist or the filename is
     * null or empty. Otherwise it wraps the playlist in a new loader, held in the loader field so
     * onDestroy can see it, and reports SAVED with a saved broadcast or ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored value in step, so a status polled from another component
     * matches what this service's broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(FIELD_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is already stored when the
     * next step or broadcast runs.
     */
    private void putStatus(String field, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(field, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the current status, such as NOT_FOUND or CANCELLED_EXPANDING, so
     * receivers can tell the causes apart. The filename and playlist ID are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context a context
     * @return true if the stored status of the PlaylistManager is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context a context
     * @return true if the stored status of the PlaylistManager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context a context
     * @return true if the stored status of the PlaylistManager is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast here goes through it and stays
        // inside the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving, marked by status SAVING, is left alone. A loader that is
        // pending or running a load is marked CANCELLED directly through its state field.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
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
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent has no max-age extra.
                long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_VALID_PERIOD);
                // A missing or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back. The expander field still
                    // holds any expander from an earlier expand request in this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without cancellation. The status
                        // extra then holds STALE, NOT_FOUND or ERROR_LOADING as set there.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the playlist partway through this request.
                Playlist currentPlaylist = Audio71290_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistID = currentPlaylist.id;
                    Playlist playlist = null;
                    // Missing resource IDs default to 0. getStringArray then throws
                    // Resources.NotFoundException, because 0 is not a valid resource ID.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check when the flag is true; savePlaylist then
                    // rejects it with ERROR_SAVING after the expansion succeeds.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist is built with the current playlist's id and title.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String titles[] = resources.getStringArray(titlesResID);
                                String descriptions[] = resources.getStringArray(descriptionsResID);
                                String trackTypes[] = resources.getStringArray(trackTypesResID);

                                // carry over the settings of the current playlist
                                expander.repeatMode = currentPlaylist.repeatMode;

                                playlist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after expand returns, because a cancel from the main thread can
                    // arrive while expansion is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. It becomes current just
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one only after
                            // AudioService has received it.
                            Audio71290_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast, so the stored status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }

    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker thread, which is how
     * a cancel reaches a running job. Every intent, cancel included, is then passed to super and
     * queued; the queued cancel matches no branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then checks the loader and expander a second
            // time.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one
 * intent at a time on an IntentService worker thread, and reports each outcome through a local
 * broadcast. Progress is kept as a PlaylistStatus in both a volatile field and a private
 * SharedPreferences file, so other components can poll it with readStatus() and the is* helpers. A
 * loaded or expanded result replaces the static currentPlaylist, which a later EXPAND or SAVE then
 * reads, so a load must come first. Cancellation arrives through onStartCommand on the main thread
 * and flags the loader and expander that the worker is using.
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

public class Audio71236_PlaylistManager
        extends IntentService {

    /**
     * Obtained in onCreate; all result and error broadcasts go through it, so they reach only
     * receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
     * main thread; broadcastError and the NOT_LOADED broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the current load or save, so the main thread can mark it cancelled
     * while the worker is still inside load().
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and not cleared in this class; the LOAD and
     * EXPAND branches check it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    // intent actions and broadcasts
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager." ;
    private static final String ACTION_LOAD = "com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.action.LOAD" ;
    private static final String ACTION_EXPAND = "com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.action.EXPAND" ;
    private static final String ACTION_SAVE = "com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.action.SAVE" ;
    private static final String ACTION_CANCEL = "com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.action.CANCEL" ;

    public  static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_LOADED" ;
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
    public  static final String BROADCAST_PLAYLIST_SAVED  = "com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_SAVED" ;
    public  static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ;
    public  static final String BROADCAST_ERROR  = "com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.ERROR" ;

    // message fields
    public static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME" ;
    public static final String EXTRA_MAX_AGE_MILLISECS  = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID" ;
    public static final String EXTRA_FILES_RES_ID  = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID" ;
    public static final String EXTRA_TITLES_RES_ID  = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID" ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;

    /**
     * Carries PlaylistStatus.name(); receivers must turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS  = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS" ;

    /**
     * Name of the private preferences file that setStatus writes and readStatus reads; the status
     * is stored as a string under PLAYLIST_STATUS_PREF.
     */
    public  static final String PLAYLIST_STATUS_PREF_FILE = "com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager" ;
    public  static final String PLAYLIST_STATUS_PREF = "STATUS" ;

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Sets the max age to 0, and loadPlaylist only checks staleness when the age is above zero, so
     * a load started this way accepts a file of any age.
     */
    static Intent createLoadIntent(Context inContext, String inFilename) {
        final Intent msgIntent = new Intent(ACTION_LOAD,
                null,
                inContext,
                Audio71236_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME, inFilename);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return msgIntent;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio71236_PlaylistManager() { super("Audio71236_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save keeps running through onDestroy: its loader is only marked cancelled when the
        // status is anything other than SAVING.
        if (status != PlaylistStatus.SAVING) {
            // the loader is put in cancelled state, saving in progress should continue to completion
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * so the GUI can display PlaylistManager's current status
     *
     * @param context context, or application context
     * @return the stored PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPrefs = context.getSharedPreferences(PLAYLIST_STATUS_PREF_FILE, MODE_PRIVATE);
        // With no stored value, for example before any job has run, the result stays UNKNOWN;
        // valueOf expects one of the enum names that saveStatus writes.
        if ((statusPrefs != null) && statusPrefs.contains(PLAYLIST_STATUS_PREF)) {
            final String statusStr = statusPrefs.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }
        return playlistStatus;
    }

    // convenience methods to interpret readStatus() result

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING also counts as saving here, as it does for loading in isLoading.
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist inPlaylist) {
        currentPlaylist = inPlaylist;
    }

    /**
     * Runs on the worker thread, and the IntentService queue hands it one intent at a time, so
     * these branches never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, a default of 86400000 ms (24 hours) applies; createLoadIntent
                // always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist =
                        loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist returns, so a cancel during load() wins over any
                // result; loadPlaylist leaves the status alone on a cancel, and it becomes
                // CANCELLED_LOADING here.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // send notification playlist is loaded
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist sees the new one.
                        currentPlaylist = playlist;
                        msgIntent.putExtra(EXTRA_FILENAME, filename);
                        msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                } else {
                    // Here loadPlaylist returned null without being cancelled, and the status it
                    // set (STALE, NOT_FOUND or ERROR_LOADING) goes out with the broadcast.
                    final Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells the receiver why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    msgIntent.putExtra(EXTRA_STATUS, status.name());
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msgIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion starts from the playlist a previous LOAD or EXPAND stored; with none,
                // the outer else reports ERROR_EXPANDING without a playlist id.
                final Playlist playlistUnexpanded = getCurrentPlaylist();
                if (playlistUnexpanded != null) {
                    final String playlistId = playlistUnexpanded.id;
                    // Each value is the id of a string-array resource read below; a missing extra
                    // gives 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test. Example: filename null
                    // with the flag true gives true, so savePlaylist runs and reports ERROR_SAVING
                    // right after the EXPANDED broadcast.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistUnexpanded.id);
                        return;
                    } else if (playlistUnexpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the field before expand() runs, so a
                            // CANCEL on the main thread can reach it during the expansion.
                            expander = new Playlist.PlaylistExpander(
                                    playlistUnexpanded.id,
                                    playlistUnexpanded.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = playlistUnexpanded.title;
                                expander.author = playlistUnexpanded.author;
                                expander.description = playlistUnexpanded.description;
                                expander.artwork = playlistUnexpanded.artwork;

                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while expand() was running; the partly built
                    // playlist is dropped and does not become current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the EXPANDED
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // send notification playlist is expanded
                            final Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none was loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }

            // The CANCEL intent still reaches the queue, because onStartCommand passes it on to
            // super, but by then it has already been acted on.
            if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Only the flag on the loader is set; the loader's own code has to notice it.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Passing every intent to super is what queues work for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // loads the playlist from the given file; returns null if it is stale, missing or unreadable
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Replaces the field so onDestroy and onStartCommand can reach this loader while load()
        // blocks the worker.
        loader = new Playlist.PlaylistLoader();

        if (loader != null ) {
            try {
                // Taken before load(), so the age is measured up to the moment loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // On a cancel the status is left as it was; a failure sets ERROR_LOADING.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return null;

                // Example: maxAgeMillis 86400000 and a file timestamp 90000000 ms before now give
                // delta 90000000, which is over the limit, so the file counts as STALE; a
                // timestamp later than now gives a negative delta and also counts as STALE.
                long delta = now - loader.timestamp;

                if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Only a file that passed the checks is turned into a playlist; stale, failed and
                // cancelled loads all return null to onHandleIntent.
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Shared by the SAVE branch and save-after-expand; any error ends in ERROR_SAVING plus an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field with a saving loader, while status is SAVING, means onDestroy
        // will not mark this save cancelled.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is persisted straight away, so readStatus in another component sees the same
     * value the field holds.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS_PREF, status);
    }

    private void saveStatus(String setting, PlaylistStatus value) {
        final SharedPreferences statusPrefs =
                getSharedPreferences(PLAYLIST_STATUS_PREF_FILE, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(setting, value.name());
                // commit() writes synchronously on the worker thread, so the value is stored
                // before the broadcast that usually follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Receivers tell the kinds of failure apart by the EXTRA_STATUS copied from the current
     * status; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msgIntent);
    }
}

/*
 * Runs playlist load, expand and save jobs on a background worker thread, driven by intents whose
 * action strings are built from ACTION_PREFIX. Each job moves a PlaylistStatus through setStatus,
 * which keeps it in a field and also writes it to private shared preferences, so static helpers
 * such as getStatus and isLoadingOrExpanding can read it from any context. Results go out as local
 * broadcasts: loaded, not loaded, expanded, saved, or a generic error carrying the status name.
 * The static currentPlaylist holds the last loaded or expanded playlist and is the input to EXPAND
 * and SAVE, so a LOAD or setCurrentPlaylist must come before them. A CANCEL intent is acted on in
 * onStartCommand on the calling thread instead of waiting in the queue, so it can stop the job
 * that is running.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistExpander;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistLoader;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs queued intents one after another on one worker thread,
 * so loads, expansions and saves never overlap; the volatile fields are still read and changed
 * from the main thread by onStartCommand and onDestroy.
 */
public class Audio71201_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, while the extra keys below use a different one, so
     * receivers must match those exact key strings.
     */
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static so it outlives a single service instance; EXPAND and SAVE read it through
     * getCurrentPlaylist, and successful LOAD and EXPAND runs replace it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread; once true it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * In-memory copy of the last status set, used for the EXTRA_STATUS value of outgoing
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71201_PlaylistManager() {
        super("Audio71201_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
        // without this extra falls back to 86400000 ms.
        Intent intent = new Intent(new StringBuilder(ACTION_PREFIX).append("action.LOAD").toString(), null, context, Audio71201_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IO error. On cancel the
     * status is left as it was, usually LOADING; on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long timeNow;

        // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while load runs on the worker thread.
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age below is measured from when the
                // load started.
                timeNow = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAgeMillis 1000 and a loader timestamp 1500 ms before timeNow,
                // the age is 1500 and the result is STALE and null; a timestamp later than timeNow
                // gives a negative age and is also stale.
                if (maxAgeMillis > 0) {
                    long playlistAge = timeNow - this.loader.timestamp;
                    if (playlistAge < 0 || playlistAge > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // Only the success path sets FRESH and notifies AudioService; currentPlaylist
                // itself is set by onHandleIntent after this returns.
                Playlist playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager", Context.MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        return (preferences == null || !preferences.contains("STATUS")) ? result : PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the input for EXPAND or SAVE without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
     * an error broadcast, as an IOException from the loader does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves broadcasts from this instance; the preferences copy serves the static
     * status helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // The preferences name and the "STATUS" key must stay the same as in getStatus, or the
        // helpers will always see UNKNOWN.
        SharedPreferences preferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a static status check made after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status comes from the field, so every caller sets the failure status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last job even when no service
     * is running; a process killed during a load leaves LOADING stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless the status is SAVING, so
        // a save in progress is not cancelled on destroy.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isPending() || this.loader.isRunning()))) {
            this.loader.state = LoadState.CANCELLED;
        }
        // An expander that is pending or running is cancelled; a finished or missing one is left
        // alone.
        if (!(this.expander == null || !(this.expander.isPending() || this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        Intent broadcast;
        Intent successBroadcast;
        if (intent != null) {
            Playlist playlist;
            String action = intent.getAction();
            if (new StringBuilder(ACTION_PREFIX).append("action.LOAD").toString().equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // When the intent has no max-age extra, 86400000 ms is used; createLoadIntent
                // passes 0, which accepts any age.
                playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
                // Checked before the null result, so a cancelled load reports CANCELLED_LOADING
                // instead of the not-loaded broadcast that its null playlist would otherwise
                // trigger.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    successBroadcast = new Intent();
                    successBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    successBroadcast.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced before the broadcast goes out, so a receiver
                    // calling getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    successBroadcast.putExtra(EXTRA_FILENAME, filename);
                    successBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(successBroadcast);
                }
            } else if (new StringBuilder(ACTION_PREFIX).append("action.EXPAND").toString().equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each missing resource-id extra becomes 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no string array.
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing filename is null, passes this
                    // test, and then makes savePlaylist end in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveToFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist newPlaylist = null;
                    // A cancel that arrived before the expansion started ends the job here, before
                    // the resource arrays are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (!(playlist == null || (resources = getResources()) == null)) {
                        // Stored in the field so a CANCEL can reach it; the new playlist keeps the
                        // id, title and other metadata of the current one.
                        this.expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(resIdFiles);
                            String[] titles = resources.getStringArray(resIdTitles);
                            String[] descriptions = resources.getStringArray(resIdDescriptions);
                            String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                            PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.category = playlist.category;
                            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // An expander cancelled during expand leads to CANCELLED_EXPANDING below;
                    // otherwise a null result means ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist, before
                            // currentPlaylist is replaced by it.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                successBroadcast = new Intent();
                                successBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                successBroadcast.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = newPlaylist;
                                successBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                this.broadcastManager.sendBroadcast(successBroadcast);
                            }
                            // The save runs after the expanded broadcast, so the stored status
                            // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, saveToFilename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached when there is no current playlist; the error carries neither a filename
                // nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (new StringBuilder(ACTION_PREFIX).append("action.SAVE").toString().equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist itself handles a null
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else {
                new StringBuilder(ACTION_PREFIX).append("action.CANCEL").toString().equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here on the main thread, because onHandleIntent only sees it after
        // the running job ends; it is still passed to super and queued, and the handler then does
        // nothing with it.
        if (intent != null && new StringBuilder(ACTION_PREFIX).append("action.CANCEL").toString().equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service triggers onDestroy, which cancels a loader or expander that is
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

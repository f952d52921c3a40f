/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. A
 * load reads a playlist file, checks its age and stores the result in the static lastPlaylist. An
 * expand builds a fuller playlist from string-array resources, and a save writes a playlist to a
 * file; each of them starts from lastPlaylist, so a load must come first. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, and reports its outcome
 * through local broadcasts. A cancel request is handled on the main thread by flagging the running
 * loader or expander.
 */
package com.pridetia.quranaudiolengkap30juz;

import static com.pridetia.quranaudiolengkap30juz.PlaylistStatus.*;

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
 * Because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
 * worker thread, the shared fields below are volatile.
 */
public class Audio71255_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that holds the persisted status, so the static helpers
     * can read it without a service instance.
     */
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in the same process get
     * them.
     */
    private static final String BROADCAST_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it,
     * and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so a playlist from one LOAD intent is still there for a later EXPAND or SAVE intent,
     * even if the service instance is recreated in between.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Sets the max age to 0, which makes loadPlaylist accept the file whatever its timestamp, so
     * the 24-hour default in onHandleIntent does not apply to these intents.
     */
    static Intent createLoadIntent(Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71255_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader failed or
     * stopped first. A failed loader sets ERROR_LOADING; a stopped one leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist;
        // Stored in the field before loading starts, so that a cancel arriving in onStartCommand,
        // or onDestroy, can mark this loader cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so time spent reading the file is not counted as part of
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86400000 and timestamp 25 hours earlier, xmlAge is
                    // 90000000, so the result is STALE. A negative age, from timestamp in the
                    // future, also counts as stale.
                    long xmlAge = now - loader.timestamp;
                    // A max age of 0 or below turns the age check off; for example, with
                    // maxAgeMillis 0 even a file a week old is returned as FRESH.
                    if ((maxAgeMillis <= 0) || (xmlAge >= 0 && xmlAge <= maxAgeMillis)) {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before the caller gets
                        // it back and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
     * back to a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String status_name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status_name);
        }
        return result;
    }

    /**
     * This prefix begins every ACTION_ and BROADCAST_ name above, but not the EXTRA_ keys, which
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager."; //$NON-NLS-1$
    }

    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    /**
     * Null or empty input gives ERROR_SAVING and an error broadcast without touching the file;
     * otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);

        // Replaces the field with a loader that wraps the given playlist, so cancel and onDestroy
        // see the save in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step, so static readers and broadcasts report
     * the same state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(final String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously, so a receiver that calls readStatus after a broadcast sees
     * the status set before that broadcast.
     */
    private void saveStatus(final String name, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS takes the current status, so callers must call setStatus with the error state
     * before calling this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read only the persisted status, so any component with a context can ask whether
     * a task is under way.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == SAVING || status == EXPANDING);
    }

    public Audio71255_PlaylistManager() {
        super("Audio71255_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onHandleIntent and the broadcast helpers use broadcastManager, and
        // onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        if (i == null) {
            return;
        }
        final String action = i.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Persisted first, so isLoadingOrExpanding returns true for the whole time the file is
            // being read.
            setStatus(LOADING);

            final String fileName = i.getStringExtra(EXTRA_FILENAME);
            // by default, consider the playlist fresh for 24 hours (86400secs)
            final long maxAgeMillis = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (fileName == null || "".equals(fileName)) {
                setStatus(ERROR_LOADING);
                broadcastError(fileName, null);

            } else {
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation is checked first, so a playlist that loaded just before the cancel
                // is still reported as CANCELLED_LOADING and is not stored.
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(fileName, null);

                } else if (playlist != null) {
                    // OK, send broadcast
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that reacts with an EXPAND or
                        // SAVE intent finds this playlist.
                        setLastPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // error notification
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left behind, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell these cases apart.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion always starts from lastPlaylist, not from a file, so it needs an earlier
            // successful load or expand.
            setStatus(EXPANDING);

            final Playlist p = getLastPlaylist();
            Playlist expanded = null;

            if (p != null) {
                // Kept before expansion, so that the cancel and error broadcasts can still name
                // the playlist when no expanded one exists.
                String playlistID = p.id;

                // Each id must name a string-array resource for res.getStringArray; the caller has
                // to supply all four.
                int resId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int txt_resId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int desc_txt_resId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int type_txt_resId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filepath = i.getStringExtra(EXTRA_FILENAME);

                // Saving after expansion needs both the flag and a non-empty path.
                boolean saveAfterExpanding = !"".equals(filepath) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;

                } else if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander gets the source id and title, and the lines below copy the
                        // artwork and description, so the expanded playlist keeps the source's
                        // identity and broadcasts can use expanded.id.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);

                        if (expander != null) {
                            String[] files = res.getStringArray(resId);
                            String[] titles = res.getStringArray(txt_resId);
                            String[] descriptions = res.getStringArray(desc_txt_resId);
                            String[] trackTypes = res.getStringArray(type_txt_resId);

                            expander.artwork = p.artwork;
                            expander.description = p.description;

                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrived during expand() takes priority over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);

                } else if (expanded != null) {

                    // update live service
                    setStatus(EXPANDED);
                    // The audio service gets the expanded playlist before receivers hear about it.
                    AudioService.onPlaylistExpanded(expanded);

                    // OK, send broadcast
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the loaded playlist, so a later SAVE intent writes the expanded
                        // one.
                        setLastPlaylist(expanded);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filepath);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                // Nothing has been loaded yet, so the error broadcast has neither a file name nor
                // a playlist id.
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever lastPlaylist holds; if it is null, savePlaylist turns this into
            // ERROR_SAVING.
            setStatus(SAVING);
            String fullpath = i.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getLastPlaylist(), fullpath);

        } else if (ACTION_CANCEL.equals(action)) {
            /* do nothing here, action already set in onStartCommand */
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            final String action = i.getAction();
            // Handled here on the main thread because onHandleIntent would only get this intent
            // after the running task had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any loader or
                // expander that is still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(i, flags, startId);
    }

    @Override
    public void onDestroy() {
        // cancel running tasks
        if (status != SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Also cancels an expander that has not started running yet.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}

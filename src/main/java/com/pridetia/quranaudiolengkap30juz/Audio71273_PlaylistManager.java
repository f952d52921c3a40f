/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The current step's status is kept both in a
 * volatile field and in private SharedPreferences, so readStatus and its helpers can query it from
 * any context. A playlist that loads or expands successfully is kept in the static loadedPlaylist,
 * which EXPAND uses as its source and SAVE writes out. Cancel requests are handled in
 * onStartCommand on the main thread by flagging the active loader or expander, and the worker
 * checks those flags after each step.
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

public class Audio71273_PlaylistManager extends IntentService
{
    /**
     * Key under which setStatus stores the status name in the PREFS file.
     */
    private static final String STATUS = "STATUS";

    static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so receivers must read them
     * through these constants rather than by building names.
     */
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Private, so only createLoadIntent sets it (to 0). Load intents built elsewhere get the
     * one-day default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String PREFS = "com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist. A successful load sets it and a successful expand
     * replaces it.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile boolean cancelled;

    /**
     * Set in onCreate. Every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the playlist only when the file loads and is new enough, after setting FRESH.
     * Otherwise it returns null and leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or
     * still at LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String playlistId, long maxAgeMilliSec)
    {
        Playlist rv = null;
        // Kept in the field so that a cancel arriving in onStartCommand during the load can reach
        // this loader.
        fileStore = new Playlist.PlaylistLoader();

        if (fileStore != null) {
            try {
                // Taken before load, so the time spent loading does not add to the file's age.
                long millisecsAtStart = System.currentTimeMillis();

                fileStore.load(this, playlistId);

                // On loader cancel, status stays LOADING and null is returned. The caller checks
                // for cancellation. On loader failure, status becomes ERROR_LOADING.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    // Example: with the default max age of 86400000 and a timestamp two hours old,
                    // the age is 7200000, so the result is FRESH. A timestamp later than the start
                    // time gives a negative age, which counts as STALE.
                    long fileAgeMilliSec = millisecsAtStart - fileStore.timestamp;
                    if (maxAgeMilliSec <= 0L ||
                            fileAgeMilliSec >= 0L && fileAgeMilliSec <= maxAgeMilliSec) {
                        rv = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(rv);

                    } else {
                        // Returns null, so onHandleIntent sends BROADCAST_PLAYLIST_NOT_LOADED
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!fileStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file is kept apart from other read errors so receivers can tell the
                // two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING. BROADCAST_PLAYLIST_SAVED
     * is sent only after save returns without an exception.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in fileStore, where the cancel paths see it. onDestroy leaves it alone while
            // the status is SAVING.
            fileStore = new Playlist.PlaylistLoader(playlist);

            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Receivers match on this action with the default category, and the saved filename is
     * attached.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the status current at send time, so callers must call setStatus before calling this.
     * Null arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The parameter named status is the preference key. commit writes synchronously, so a
     * readStatus right after this sees the new value.
     */
    private void putStatusPreference(String status, PlaylistStatus value)
    {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(status, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatusPreference(STATUS, status);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN if no status was ever stored. The stored value is the last one written by any
     * instance, including one that stopped in the middle of a step.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            String name = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            rv = PlaylistStatus.valueOf(name);
        }

        return rv;
    }

    /**
     * Each of these helpers reads the stored status once and tests it against one or two values.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any file that loads counts as
     * FRESH.
     */
    static Intent createLoadIntent(Context context, String playlistId)
    {
        Intent rv = new Intent(ACTION_LOAD, null, context, Audio71273_PlaylistManager.class);

        rv.putExtra(EXTRA_FILENAME, playlistId);
        rv.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return rv;
    }

    public Audio71273_PlaylistManager()
    {
        // The name is passed to IntentService for its worker thread.
        super("Audio71273_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left to finish writing. Otherwise a running or pending load
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null &&
                (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // Handled here on the main thread, before queuing, so work already running on the
            // worker can be stopped. The intent is still passed to super and queued, and
            // onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // No code in this class sets this back to false, so any later LOAD or EXPAND
                // handled by the same instance ends as cancelled.
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop. onDestroy then flags any loader or expander that is
                // still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                String playlistId = null;

                // Set first, so isLoadingOrExpanding is true for the whole load and any later
                // broadcastError has a status to send.
                setStatus(PlaylistStatus.LOADING);

                playlistId = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty id ends in ERROR_LOADING, and the error broadcast carries the id
                // only when it is non-null.
                if (playlistId == null || "".equals(playlistId)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistId, null);
                } else {
                    playlist = loadPlaylist(playlistId, maxAgeMilliSec);

                    // Checked after loadPlaylist returns. A cancel flagged through the service,
                    // the loader or an expander left over from an earlier intent all turn the
                    // result into CANCELLED_LOADING.
                    if (cancelled ||
                            (fileStore != null && fileStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        playlist = null;
                        broadcastError(playlistId, null);
                    } else {
                        if (playlist == null) {
                            // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND,
                            // so receivers can tell why no playlist arrived.
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistId);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getLoadedPlaylist get this playlist.
                                loadedPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistId);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot of the static, so a concurrent setLoadedPlaylist cannot swap the
                // source in the middle of the expand.
                Playlist source = loadedPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    String playlistId = source.id;

                    Resources res = null;

                    // Ids of the string-array resources describing the tracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this test, so save can be true. savePlaylist then
                    // ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any resources are read. On cancel the method returns at once
                    // and sends no expand broadcast.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;

                    } else {
                        res = getResources();
                        if (res != null) {
                            // Kept in the field so that onStartCommand or onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander
                                    (source.id, source.title);

                            if (expander != null) {
                                String[] rids = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist takes its description, category, author
                                // and artwork from the source.
                                expander.description = source.description;
                                expander.category = source.category;
                                expander.author = source.author;
                                expander.artwork = source.artwork;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = expander.expand(rids, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand, so a cancel that arrives during expansion discards the
                    // result even though build returned one.
                    if (expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist, before loadedPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the expand broadcast, so the status goes from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // If loadedPlaylist is null, savePlaylist changes this to ERROR_SAVING and sends
                // an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}

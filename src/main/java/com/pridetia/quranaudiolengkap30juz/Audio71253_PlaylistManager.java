/*
 * Runs playlist jobs one intent at a time on a background worker: loading a saved playlist,
 * expanding the loaded one from string-array resources, and saving it. Each step records a
 * PlaylistStatus in a field and in shared preferences, then reports through local broadcasts whose
 * extras carry that status, the filename or the playlist id. The static loadedPlaylist links the
 * jobs: a successful load or expand stores it, and expand and save read it, so a load must come
 * before either. Cancel intents are caught in onStartCommand, which sets flags that the running
 * job checks.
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

public class Audio71253_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * so volatile keeps each side's view current; savePlaylist replaces it too, so it may hold a
     * saving loader.
     */
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.PlaylistExpander  expander;
    /**
     * Once set by a cancel intent it stays true for this service instance, so every later load or
     * expand handled by the same instance reports a cancellation.
     */
    private volatile boolean                    cancelled;

    /**
     * Broadcast helpers read this field for their status extra, so setStatus must run before them.
     */
    private volatile PlaylistStatus             status;

    /**
     * Shared across instances and callers, and set before the loaded or expanded broadcast goes
     * out, so receivers can read it through getLoadedPlaylist.
     */
    private static Playlist                     loadedPlaylist;

    private LocalBroadcastManager               broadcastManager;

    private static String    ACTION_PREFIX      = "com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.";

    public static String    getActionPrefix() { return ACTION_PREFIX; }
    public final static String  EXTRA_PREFIX   = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

    // EXTRAS
    private final static String EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS                    = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";

    private final static String BROADCAST_PREFIX                = ACTION_PREFIX + "broadcast.";
    private final static String BROADCAST_PLAYLIST_LOADED   	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED    	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR             	= BROADCAST_PREFIX + "ERROR";

    private final static String ACTION_LOAD_PLAYLIST 	= ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE_PLAYLIST 	= ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND_PLAYLIST 	= ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_CANCEL 			= ACTION_PREFIX + "action.CANCEL";

    private static final String PREFS_NAME  = "com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager";
    private static final String KEY_STATUS  = "STATUS";

    /**
     * A maximum age of 0 turns the staleness check off, so any playlist read from the file counts
     * as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio71253_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio71253_PlaylistManager() {
        super("Audio71253_PlaylistManager");
        status  = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time, so jobs
        // never overlap in this instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename               = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always puts
                // 0.
                long   maxAgeMillisecs        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel signals turns a finished load into a cancellation
                    // report, even when a playlist was read.
                    if(!cancelled &&
                            (loader   == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()) ) {

                        if(playlist != null) {
                            broadcastPlaylist(BROADCAST_PLAYLIST_LOADED, playlist, filename);
                        } else {
                            // The broadcast carries the status loadPlaylist left behind: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(BROADCAST_PLAYLIST_NOT_LOADED, filename);
                        }
                    }
                    else {
                        // The playlist read so far is dropped and not stored in loadedPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(BROADCAST_ERROR, filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(BROADCAST_ERROR, filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the last loaded playlist, not from anything in the
                // intent.
                final Playlist sourcePlaylist = Audio71253_PlaylistManager.loadedPlaylist;

                if(sourcePlaylist != null) {
                    final String playlistId              = sourcePlaylist.id;

                    final int filesResId            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId           = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename                 = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty filename is filtered here; a null one still passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding        = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Local vars for expanding a playlist
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    Playlist playlist = null;

                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if(cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(BROADCAST_ERROR, null, playlistId);
                        return;
                    }
                    else if(sourcePlaylist != null)
                    {
                        final Resources res = getResources();
                        if (res != null) {

                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);

                            if (expander != null) {

                                // Each id must name a string-array resource; the four arrays go to
                                // expand together.
                                files 		 	= res.getStringArray(filesResId);
                                titles 			= res.getStringArray(titlesResId);
                                descriptions 	= res.getStringArray(descriptionsResId);
                                trackTypes		= res.getStringArray(trackTypesResId);

                                // The expander is built from only the id and title, so these copy
                                // the rest of the source's metadata into the result.
                                expander.description       = sourcePlaylist.description;
                                expander.author            = sourcePlaylist.author;
                                expander.artwork				= sourcePlaylist.artwork;

                                playlist                    = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel arriving during expand takes precedence over any playlist it
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(BROADCAST_ERROR, null, playlistId);
                    }
                    else if(playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears about the new playlist before the broadcast, and
                        // broadcastPlaylist then replaces loadedPlaylist with it.
                        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null) {
                            broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED, playlist, null);
                        }

                        // Saving runs in this same job, so SAVED or ERROR_SAVING follows EXPANDED
                        // in the stored status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(BROADCAST_ERROR, null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(BROADCAST_ERROR, null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was last loaded or expanded; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Audio71253_PlaylistManager.loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the data is
     * within maxAgeMillisecs. If the loader is cancelled, it returns null and leaves the status
     * unchanged; if it has failed, the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        PlaylistStatus newStatus;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long launchTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load leaves LOADING as the status and returns null; the caller then
                // reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // With a positive maximum age, a playlist older than it or dated in the future is stale
                    if (maxAgeMillisecs <= 0 || ((launchTime - loader.timestamp) >= 0 &&
                            (launchTime - loader.timestamp) <= maxAgeMillisecs)) {

                        playlist = loader.getPlaylist(this);

                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);

                        // AudioService is told here, but loadedPlaylist is set only later, when
                        // the caller broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Status goes SAVING then SAVED or ERROR_SAVING; a null playlist, a null filename or an empty
     * filename fails without touching storage.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the shared loader lets onDestroy see an active save through isSaving.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(BROADCAST_ERROR, filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(BROADCAST_ERROR, filename, null);
        }
    }

    /*****************************************************************************
     * onStartCommand
     ****************************************************************************/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the job
        // already running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                // Marking the loader CANCELLED makes loader.isCancelled() true, which the load
                // path checks once load returns.
                if(loader   != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
                if(expander != null) { expander.cancel(); }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still active.
                stopSelf();
            }
        }
        // Every intent, cancel ones included, still goes through the queue to onHandleIntent.
        return super.onStartCommand(intent, flags, startId); // deliver to onHandleIntent(Intent)
    }

    /*****************************************************************************
     * onDestroy
     ****************************************************************************/
    @Override
    public void onDestroy() {
        // Cancel any processing when service is destroyed
        if (status == PlaylistStatus.SAVING) // Don't cancel saving
        {

        }
        else {
            // Only a loader still loading or saving is marked cancelled; finished loaders keep
            // their state.
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // Expansion is cancelled whatever the status, unlike loading and saving.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Each change is persisted at once so other components can poll it through readStatus without
     * binding to the service.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    /**
     * Returns UNKNOWN until any status has been written; a stored name that matches no
     * PlaylistStatus makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs;
        statusPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(statusPrefs != null && statusPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs;
        statusPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status extra tells receivers why nothing loaded, for example STALE against NOT_FOUND.
     */
    private void broadcastPlaylistNotLoaded(String action, String filename) {

        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        String statusExtra = status.name();
        i.putExtra(EXTRA_STATUS, statusExtra);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylist(String action, Playlist playlist, String filename) {

        if(playlist != null) {

            Intent i = new Intent();
            i.setAction(action);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist is stored before sending, so a receiver that calls getLoadedPlaylist
            // during the broadcast sees it.
            Audio71253_PlaylistManager.loadedPlaylist = playlist;

            if(filename != null) { i.putExtra(EXTRA_FILENAME, filename); }

            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Null filename or id are left out of the extras, so receivers must handle either one missing.
     */
    private void broadcastError(String action, String filename, String playlistId) {

        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        String statusExtra = status.name();
        i.putExtra(EXTRA_STATUS, statusExtra);
        if(filename != null) { i.putExtra(EXTRA_FILENAME, filename); }
        if(playlistId != null) { i.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reads the persisted status, so it works without a running service and reflects the last
     * status written by any instance.
     */
    static  boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static  Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading too, so callers wait for expansion as well as a plain load.
     */
    static  boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion may end by saving its result.
     */
    static  boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that the next expand or save will use.
     */
    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
        loadedPlaylist = newLoadedPlaylist;
    }
}

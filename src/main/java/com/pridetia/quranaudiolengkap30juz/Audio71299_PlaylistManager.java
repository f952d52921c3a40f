package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to process playlists - load/save/expand. Communicates results by
 * local broadcasts. Requests are handled on the service's own worker thread.
 */
public class Audio71299_PlaylistManager extends IntentService {

    // low-level constants
    private static final String PLAYLIST_MANAGER_PATH = "com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager";
    // prefix of the intent extras
    private static final String EXTRA_PATH = "com.pridetia.quranaudiolengkap30juz.PlaylistManager";
    /**
     * Key in the shared preferences file named PLAYLIST_MANAGER_PATH. It holds the enum constant's
     * name(), so renaming a constant makes older stored values fail valueOf in readStatus.
     */
    private static final String STATUS = "STATUS";

    // available actions
    private static final String LOAD_PLAYLIST_ACTION = PLAYLIST_MANAGER_PATH + ".action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = PLAYLIST_MANAGER_PATH + ".action.EXPAND";
    private static final String CANCEL_PLAYLIST_ACTION = PLAYLIST_MANAGER_PATH + ".action.CANCEL";
    private static final String SAVE_PLAYLIST_ACTION = PLAYLIST_MANAGER_PATH + ".action.SAVE";

    // params for LOAD_PLAYLIST_ACTION
    private static final String LOAD_PLAYLIST_ACTION_PARAM_FILENAME = EXTRA_PATH
        + ".extra.FILENAME";
    private static final String LOAD_PLAYLIST_ACTION_PARAM_MAX_AGE_MILLISECS = EXTRA_PATH
        + ".extra.MAX_AGE_MILLISECS";
    // params for EXPAND_PLAYLIST_ACTION
    private static final String EXPAND_PLAYLIST_ACTION_PARAM_FILES_RES_ID = EXTRA_PATH
        + ".extra.FILES_RES_ID";
    private static final String EXPAND_PLAYLIST_ACTION_PARAM_TITLES_RES_ID = EXTRA_PATH
        + ".extra.TITLES_RES_ID";
    private static final String EXPAND_PLAYLIST_ACTION_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PATH
        + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXPAND_PLAYLIST_ACTION_PARAM_TRACK_TYPES_RES_ID = EXTRA_PATH
        + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXPAND_PLAYLIST_ACTION_PARAM_FILENAME = EXTRA_PATH
        + ".extra.FILENAME";
    private static final String EXPAND_PLAYLIST_ACTION_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PATH
        + ".extra.SAVE_AFTER_EXPANDING";
    // params for SAVE_PLAYLIST_ACTION
    private static final String SAVE_PLAYLIST_ACTION_PARAM_FILENAME = EXTRA_PATH
        + ".extra.FILENAME";

    // Broadcasts from service
    private static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_PATH
        + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_PATH
        + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = PLAYLIST_MANAGER_PATH + ".broadcast.ERROR";
    private static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_PATH
    + ".broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_PATH
    + ".broadcast.PLAYLIST_NOT_LOADED";

    // params for broadcasts
    private static final String BROADCAST_PARAM_PLAYLIST_ID = EXTRA_PATH
        + ".extra.PLAYLIST_ID";
    private static final String ERROR_BROADCAST_PARAM_STATUS = EXTRA_PATH
        + ".extra.STATUS";
    private static final String ERROR_BROADCAST_PARAM_FILENAME = EXTRA_PATH
        + ".extra.FILENAME";

    // run state operations
    private volatile boolean cancelled;
    /**
     * Mirrors the value persisted by setStatus. broadcastError and broadcastNotLoaded read it, so
     * a status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the current playlist
    private static Playlist currentPlaylist;

    // the last loader running
    private volatile Playlist.PlaylistLoader loader;

    // the last expander runner
    private volatile Playlist.PlaylistExpander expander;

    // configured broadcast manager
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Instantiates a new playlist manager.
     */
    public Audio71299_PlaylistManager() {
        super("Audio71299_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file, whatever its age.
     * 
     * @param context
     *            the context the service is started from
     * @param filename
     *            the name of the playlist file
     * @return the load intent
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context,
            Audio71299_PlaylistManager.class);
        intent.putExtra(LOAD_PLAYLIST_ACTION_PARAM_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, unlike the one-day default used
        // when the extra is absent.
        intent.putExtra(LOAD_PLAYLIST_ACTION_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file and sets the status. The playlist
     * is not expanded.
     * 
     * @param filename
     *    the name of the playlist file
     * @param maxAgeMillis
     *    the maximum age of the file, 0 or less for no limit
     * @return the playlist, or null if it wasn't loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long t =System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // see if this file is new enough to use
                    long age = t - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the loaded broadcast goes out in
                        // onHandleIntent.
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

    /**
     * Read the current state of the manager.
     * 
     * @param ctxt
     *            a context (preferably an activity)
     * @return the playlist manager status
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences(PLAYLIST_MANAGER_PATH,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws on a name that is not a constant of the enum. This reads the
            // persisted value, so it reports the last status written, even when no service is
            // running.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Public method to get the name prefix.
     * 
     * @return the prefix of the manager's action and broadcast names
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_PATH + ".";
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // cancel the loader and the expander if they are still running
        if (status != PlaylistStatus.SAVING) {
            // don't interrupt a save in progress
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                // The loader is cancelled by setting its state directly, which is the same way
                // onStartCommand does it.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(LOAD_PLAYLIST_ACTION_PARAM_FILENAME);
                // the default is one day
                long maxAge = DateUtils.DAY_IN_MILLIS;
                maxAge = intent.getLongExtra(LOAD_PLAYLIST_ACTION_PARAM_MAX_AGE_MILLISECS, maxAge);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag wins over the result: even a playlist that loaded is then
                    // reported as an error, not as loaded.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // The status carried by this broadcast tells STALE, NOT_FOUND and
                            // ERROR_LOADING apart.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Playlist current = currentPlaylist;
                boolean saveAfter = false;
                Playlist newPlaylist = null;
                String plid = null;
                String filename = null;
                // Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
                // first. Otherwise ERROR_EXPANDING is broadcast with no playlist ID.
                if (current != null) {
                    plid = current.id;
                    // Each ID must name a string-array resource. The 0 default names none, and
                    // getStringArray throws for it.
                    filesResId = intent.getIntExtra(EXPAND_PLAYLIST_ACTION_PARAM_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXPAND_PLAYLIST_ACTION_PARAM_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(
                        EXPAND_PLAYLIST_ACTION_PARAM_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(
                        EXPAND_PLAYLIST_ACTION_PARAM_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXPAND_PLAYLIST_ACTION_PARAM_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfter = (!"".equals(filename) && intent.getBooleanExtra(
                        EXPAND_PLAYLIST_ACTION_PARAM_SAVE_AFTER_EXPANDING, false));
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                              current.id, current.title);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                expander.title = current.title;
                                expander.author = current.author;
                                expander.description = current.description;
                                newPlaylist = expander.expand(files, titles,
                                  descriptions, trackTypes)
                                  .build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            // This also makes the expanded playlist current, so listeners see
                            // EXPANDED before any save-after begins. The status then moves on
                            // through SAVING.
                            broadcastExpanded(newPlaylist);
                        }
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plid);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // savePlaylist sets SAVING again itself. It is set here too so that a rejected
                // save still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                    .getStringExtra(SAVE_PLAYLIST_ACTION_PARAM_FILENAME));
            } else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand, which sets cancel on whatever's running
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(Intent intent, int flags, int startId)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread right away,
            // while onHandleIntent would queue it behind the request being cancelled.
            if (CANCEL_PLAYLIST_ACTION.equals(action)) {
                // interrupt anything currently running!
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy then cancels any loader or expander that is still running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set and store the status so that other classes can read it with readStatus.
     * 
     * @param newPlaylistStatus
     *            the status to set
     */
    private void setStatus(PlaylistStatus newPlaylistStatus) {
        this.status = newPlaylistStatus;
        // The status is persisted so that readStatus, isLoading and the others can see it from any
        // component.
        putStatusPref(STATUS, this.status);
    }

    /**
     * Set the current playlist for this run.
     * 
     * @param newpl
     *            the current playlist -- may be null
     */
    static void setCurrentPlaylist(Playlist newpl) {
        currentPlaylist = newpl;
    }

    /**
     * Get the current playlist for this run.
     * 
     * @return the playlist -- may be null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Read the current state of the manager to see if it's processing a playlist (normal or init).
     * 
     * @param ctxt
     *            a context (preferably an activity)
     * @return true, if playlist is either expanding or loading
     */
    static boolean isLoading(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the current state of the manager to see if it's expanding a playlist.
     * 
     * @param ctxt
     *            a context (preferably an activity)
     * @return true, if playlist is expanding
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the state of the manager and see if it's saving or expanding.
     * 
     * @param ctxt
     *            a context (preferably an activity)
     * @return true, if playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This is called to process a playlist save. It does sanity checks, then delegates down to a helper. Broadcasts results. 
     * 
     * @param playlist the playlist to be saved
     * @param filename the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // attempting a write.
        boolean saveError = playlist == null || filename == null || "".equals(filename);
        if (!saveError) {
            setStatus(PlaylistStatus.SAVING);
            // Saving replaces the field loader, so a cancel or onDestroy from here on targets the
            // save, not an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveError = true;
                }
            }
        }
        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // only the filename is included, not the playlist ID
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcast notification about expanded playlist.
     * 
     * @param playlist the playlist that's just been expanded
     */
    private void broadcastExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        // data needs to include the playlist ID
        broadcastIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast notification about saved playlist.
     * 
     * @param filename the name of the file where the playlist was saved
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(SAVE_PLAYLIST_ACTION_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast notification about opened playlist.
     * 
     * @param playlist the playlist that's just been loaded
     * @param filename the filename of the playlist
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        // data needs to include the playlist ID
        broadcastIntent.putExtra(LOAD_PLAYLIST_ACTION_PARAM_FILENAME, filename);
        broadcastIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast notification about a playlist not loaded
     * 
     * @param filename the name of the file with the error
     */
    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ERROR_BROADCAST_PARAM_STATUS, status.name());
        broadcastIntent.putExtra(ERROR_BROADCAST_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    
    /**
     * Broadcast error status.
     * 
     * @param filename the name of the file with the error
     * @param plid the ID of the playlist with the error mibe null
     */
    private void broadcastError(String filename, String plid) {
        // The error carries the current status, so callers must call setStatus with the matching
        // CANCELLED_ or ERROR_ value first.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // data needs to include the playlist ID
        broadcastIntent.putExtra(ERROR_BROADCAST_PARAM_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(ERROR_BROADCAST_PARAM_FILENAME, filename);
        }
        if (plid != null) {
            broadcastIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, plid);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Convenience method to store status values in prefs
     * @param prefName a name (key) to store the value under
     * @param status
     *      the info to store - will be converted to a string
     */
    private void putStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PATH, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so the value is stored by the time setStatus
                // returns on the worker thread.
                editor.commit();
            }
        }
    }
}

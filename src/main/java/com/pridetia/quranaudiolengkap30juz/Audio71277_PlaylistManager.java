/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each outcome
 * through app-local broadcasts and a status value persisted in private SharedPreferences. Callers
 * start the service with action intents, for example the one built by createLoadIntent.
 * onHandleIntent handles them one at a time on a worker thread, while onStartCommand, on the main
 * thread, intercepts the cancel action at once so it can stop a running job. The loaded or
 * expanded playlist is kept in a static field shared through the static accessors.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71277_PlaylistManager extends IntentService {
    // constants
    static final private String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.";
    static final private String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    /**
     * Extra keys use a prefix without the Audio71277 segment, so receivers must read extras
     * through these constants rather than building names from ACTION_PREFIX.
     */
    static final private String ACTION_PREFIX_EXTRA = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
    static final private String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final private String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final private String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final private String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final private String PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    static final private String PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    static final private String PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    static final private String PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    static final private String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    static final private String EXTRA_FILES_RES_ID = ACTION_PREFIX_EXTRA + "FILES_RES_ID";
    static final private String EXTRA_TITLES_RES_ID = ACTION_PREFIX_EXTRA + "TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
    static final private String EXTRA_FILENAME = ACTION_PREFIX_EXTRA + "FILENAME";
    static final private String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX_EXTRA + "MAX_AGE_MILLISECS";
    static final private String EXTRA_STATUS = ACTION_PREFIX_EXTRA + "STATUS";
    static final private String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
    static final private String EXTRA_PLAYLIST_ID = ACTION_PREFIX_EXTRA + "PLAYLIST_ID";
    /**
     * The same preferences file is written by putStatus and read by the static getStatus, which is
     * how components outside the service see progress.
     */
    static final String SHARED_PREFERENCES = "com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager";
    static final private String SP_STATUS = "STATUS";
    /**
     * Static, so every service instance and caller in the process shares it; it stays null until a
     * fresh load, an expansion or setCurrentPlaylist stores a playlist.
     */
    static private Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These four fields are volatile because the worker thread in onHandleIntent writes them while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio71277_PlaylistManager() {
        super("Audio71277_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored file of any age; without this extra,
     * onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71277_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Keeps the in-memory copy, which broadcastError and the not-loaded broadcast read, in step
     * with the persisted copy that getStatus reads.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(SP_STATUS, status);
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any context; it
     * returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                SHARED_PREFERENCES, MODE_PRIVATE);
        if ((sp != null) && (sp.contains(SP_STATUS))) {
            final String s = sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(s);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app process, so receivers must
        // register with LocalBroadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // saving playlist should not be interrupted
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            // Marks an active load as cancelled when the service is destroyed, but leaves it
            // running while status is SAVING so a save is not cut short.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null)
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent processes queued intents one after
            // another, so a cancel that waited in the queue would run only after the current job
            // had finished. The intent is still passed to super and queued, and onHandleIntent
            // then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by the load and expand branches after their long-running
                // steps; nothing in this class clears it for the rest of the instance's life.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String fileName, final long maxAgeInMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading starts, so the age is measured from the start
                // of this call.
                long millisecsNow = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long millisecsDelta = millisecsNow
                            - loader.timestamp;
                    // check maxAge value
                    if ((maxAgeInMillisecs <= 0L) || ((millisecsDelta >= 0L)
                            && (millisecsDelta <= maxAgeInMillisecs))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told only about fresh playlists; a stale or failed
                        // load leaves result null.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // not fresh (outdated)
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled load that did not fail leaves status at LOADING here;
                    // onHandleIntent then detects the cancellation and sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }  // if (!loader.isCancelled() ...)
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }  // if (loader != null)
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // While this persisted LOADING value stands, isLoadingOrExpanding returns true for
                // other components.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // maxAge is default to 1 day
                long maxAgeInMillisecs = 24L * 60L * 60L * 1000L;
                // Example: createLoadIntent puts 0L here, which overrides the one-day default and
                // turns off the age check.
                maxAgeInMillisecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeInMillisecs);
                // check filename
                if ((filename == null) || ("".equals(filename))) {
                    // A null or empty filename fails without touching the loader, and the error
                    // broadcast carries ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // may take time
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                    // check cancellation (cancelling loading is permitted)
                    if ((cancelled) || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast cancellation message
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent intentPlaylistLoaded = new Intent();
                                intentPlaylistLoaded.setAction(PLAYLIST_LOADED);
                                intentPlaylistLoaded
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers that call getCurrentPlaylist get the new one.
                                setCurrentPlaylist(loadedPlaylist);
                                intentPlaylistLoaded
                                        .putExtra(EXTRA_FILENAME, filename);
                                intentPlaylistLoaded.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);
                                broadcastManager
                                        .sendBroadcast(intentPlaylistLoaded);
                            }  // if (loadedPlaylist != null)
                        } else {
                            Intent intentPlaylistNotLoaded = new Intent();
                            intentPlaylistNotLoaded
                                    .setAction(PLAYLIST_NOT_LOADED);
                            intentPlaylistNotLoaded
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intentPlaylistNotLoaded
                                    .putExtra(EXTRA_STATUS, status.name());
                            intentPlaylistNotLoaded
                                    .putExtra(EXTRA_FILENAME, filename);
                            broadcastManager
                                    .sendBroadcast(intentPlaylistNotLoaded);
                        }  // if (loadedPlaylist != null)
                    }  // if ((cancelled)...
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever playlist is current, so a successful load normally
                // has to come first; with none, this branch ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getCurrentPlaylist();
                String playlistId = null;
                if (p != null) {
                    playlistId = p.id;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    // Each extra names a string-array resource; the four arrays are read and
                    // passed to the expander in the order files, titles, descriptions and track
                    // types.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // filename (target filename)
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a non-empty filename; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // may take time
                    Playlist navigablePlaylist = null;
                    // check cancel flag
                    if (cancelled) {
                        // A cancel that arrived before expansion started ends here with the
                        // playlist id in the error broadcast, and nothing is expanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast cancellation message
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Storing the expander in the field lets onStartCommand and onDestroy
                            // cancel this expansion while expand runs.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // initialize expander's meta data to be consistent with p
                                expander.title = p.title;
                                expander.author = p.author;
                                expander.description = p.description;
                                // expand the tracks from the resource arrays
                                navigablePlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }  // if (expander != null)
                        }  // if (resources != null)
                    }  // if (p != null)
                    // check cancellation
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast cancellation message
                        broadcastError(null, playlistId);
                    } else {
                        if (navigablePlaylist != null) {
                            // The audio service is given the expanded playlist before receivers
                            // hear about it through PLAYLIST_EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(navigablePlaylist);
                            if (navigablePlaylist != null) {
                                Intent intentPlaylistExpanded = new Intent();
                                intentPlaylistExpanded
                                        .setAction(PLAYLIST_EXPANDED);
                                intentPlaylistExpanded
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(navigablePlaylist);
                                intentPlaylistExpanded
                                        .putExtra(EXTRA_PLAYLIST_ID, navigablePlaylist.id);
                                broadcastManager
                                        .sendBroadcast(intentPlaylistExpanded);
                            }
                            // The save runs after the EXPANDED broadcast, so status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING, each with its own
                            // broadcast.
                            if (save) {
                                savePlaylist(navigablePlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {  // p == null
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The filename comes from the intent and the playlist from the shared field; if
                // either is missing, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }  // if (ACTION_...)
        }  // if (intent != null)
    }

    /**
     * commit writes synchronously, so a getStatus call made right after a status change already
     * sees the new value.
     */
    private void putStatus(final String spName,
            final PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                SHARED_PREFERENCES, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(spName, status.name());
                spe.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the final status before
     * calling this; the filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intentBroadcastError = new Intent();
        intentBroadcastError.setAction(BROADCAST_ERROR);
        intentBroadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        // status name
        intentBroadcastError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentBroadcastError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentBroadcastError);
    }

    /**
     * A new loader that wraps the playlist replaces the field; because status is SAVING during the
     * write, onDestroy leaves it running.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // check filename
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // PLAYLIST_SAVED is sent only after save returns without an IOException, and
                    // it carries the target filename so receivers can match it to their request.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }  // if loader
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcast errors
            broadcastError(filename, null);
        }  // if (playlist..
    }

    /**
     * Unlike the error broadcast, this one carries no status extra; receiving it means the save
     * succeeded.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intentPlaylistSaved = new Intent();
        intentPlaylistSaved.setAction(PLAYLIST_SAVED);
        intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(
                intentPlaylistSaved);
    }
}

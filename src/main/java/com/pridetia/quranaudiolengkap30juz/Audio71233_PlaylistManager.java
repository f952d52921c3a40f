/*
 * Runs playlist jobs one at a time on a background worker: load a playlist from a file, expand the
 * shared playlist with tracks from string-array resources, and save it to a file. Each job moves a
 * status value through steps like LOADING, FRESH, EXPANDING, EXPANDED, SAVING and SAVED. That
 * status is kept in a field and also written to SharedPreferences, so the static check methods can
 * read it from any context. Results go out as local broadcasts. The newest loaded or expanded
 * playlist is kept in a static field that later expand and save jobs read from. A cancel intent is
 * handled as soon as it arrives, outside the queue, by flagging the running loader or expander.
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

public class Audio71233_PlaylistManager extends IntentService {

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
     * it must be volatile for the worker to see the change.
     */
    private volatile boolean cancelled;
    /**
     * These hold the job that is currently running, so onStartCommand and onDestroy can reach it
     * from another thread and cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Always changed through setStatus, so it matches the persisted value; broadcastError and the
     * not-loaded broadcast read it as their EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance: an expand or save intent uses whatever the
     * last successful load or expand stored here.
     */
    private static Playlist sharedPlaylist;
    
    public Audio71233_PlaylistManager() {
    	super("Audio71233_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any file age is accepted; if the
     * extra were left out, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71233_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, failure, stale file, missing file or IO error. Cancel leaves the
     * status at LOADING; the other cases set a matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            Playlist playlist;
            // The time is read before loading starts, so time spent reading the file does not
            // count toward the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns without touching the status; onHandleIntent sees the cancel
            // flags afterwards and sets CANCELLED_LOADING.
            if (loader.isCancelled()) {
                return null;
            }
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            if (maxAgeMillis > 0) {
                long modTime = loader.timestamp;
                // Example: with maxAgeMillis 86,400,000 (one day) and a file written two days ago,
                // age is 172,800,000, which is over the limit, so the status becomes STALE. A
                // negative age, meaning the timestamp is later than now, is also treated as stale.
                long age = (now - modTime);
                if (age < 0 || age > maxAgeMillis) {
                    // file is too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // FRESH is set only here. AudioService gets the playlist before the caller stores it
            // in sharedPlaylist and broadcasts it.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Static and based only on preferences, so an activity can check the service's state without a
     * reference to it; if the key is absent, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = 
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {  
            String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            statusFromPrefs = PlaylistStatus.valueOf(statusName);
        }
        return statusFromPrefs;
    }
    
    private static final String PKG_NAME = "com.pridetia.quranaudiolengkap30juz";
    private static final String PREFS_NAME = PKG_NAME + ".Audio71233.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * @return Same prefix used to name actions and broadcasts of this IntentService.
     */
    public static String getPackagePrefix() {
        // For example, "com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager." plus
        // "action.LOAD" gives ACTION_LOAD.
        return (PREFS_NAME + "."); 
    }

    /**
     * Lets other code set the playlist that the next expand or save intent will use.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * plus an error broadcast. An IOException during the save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The return here keeps a successful save from reaching the error status and
                // broadcast below.
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * The field is set first and then persisted, so broadcastError called right after setStatus
     * reports the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS, newStatus);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);  
    }
    private void putStatus(String key, PlaylistStatus statusToSave) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, statusToSave.name());
                // commit writes synchronously, so a readStatus call in another component sees the
                // new status as soon as setStatus returns.
                editor.commit();  
            }
        }
    }
    /**
     * The status sent is whatever the field holds now, so each caller sets the error status before
     * calling this. Null filename or id extras are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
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
        broadcaster.sendBroadcast(broadcastIntent);  
    }
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * True while a load or expand is in progress; callers can use it before starting more work.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.LOADING || 
                current == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.SAVING || 
                current == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, because every result path sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write can finish. Any other pending or
        // running loader or expander is marked cancelled as the service shuts down.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the intent has no max-age extra, files older than one day count as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                Playlist playlistLoaded = null;
                if (filename != null && !"".equals(filename)) {
                    playlistLoaded = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any of the three cancel signals wins over the load result, so a playlist that
                // loaded just before a cancel is neither stored nor broadcast as loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlistLoaded == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                else {
                    if (playlistLoaded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlistLoaded;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
                        broadcaster.sendBroadcast(broadcastIntent);    		
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistExpanded = null;
                // Expanding builds on the playlist from a previous load or expand; without one the
                // job fails at once with ERROR_EXPANDING.
                Playlist basePlaylist = sharedPlaylist;
                String basePlaylistId = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing resource id extra becomes 0 and is still passed to getStringArray
                // below.
                final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the save flag and a filename that is not the
                // empty string.
                final boolean savePlaylist = (!"".equals(savePlaylistFilename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // This catches a cancel that arrived after this intent was queued but before the
                // expansion started.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander keeps the base playlist's id and title, and the lines below
                        // copy its author, description and artwork, so the expanded playlist
                        // carries the same metadata.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesArrayResId);
                            String[] titles = res.getStringArray(titlesArrayResId);
                            String[] descriptions = res.getStringArray(descriptionsArrayResId);
                            String[] types = res.getStringArray(trackTypesArrayResId);
                            expander.author = basePlaylist.author;
                            expander.description = basePlaylist.description;
                            expander.artwork = basePlaylist.artwork;
                            playlistExpanded = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // This catches a cancel that happened while expand() was running, even if it still
                // returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }                    
                if (playlistExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before sharedPlaylist is replaced by it.
                    AudioService.onPlaylistExpanded(playlistExpanded);
                    if (playlistExpanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlistExpanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                        broadcaster.sendBroadcast(broadcastIntent);    		
                    }
                    // With saving turned on, the status goes from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING, and a second broadcast follows the expanded one.
                    if (savePlaylist) {
                        savePlaylist(playlistExpanded, savePlaylistFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever the shared playlist holds now; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlistToSave = sharedPlaylist;
                final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, savePlaylistFilename);                    
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still pending or running.
                stopSelf();
            }
        }
        // Every intent, including a cancel, is passed on so IntentService queues it; a queued
        // cancel then does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * PREFS_NAME is a compile-time constant, so getPackagePrefix returns the full prefix while
     * these fields are being set up, even though it is declared further down.
     */
    private static final String ACTION_LOAD             = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND           = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE             = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL           = getPackagePrefix() + "action.CANCEL";

    private static final String BROADCAST_ERROR           = getPackagePrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED    = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED= getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED     = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    // extras use a prefix without the "Audio71233" part
    private static final String EXTRA_PREFIX                 = PKG_NAME + ".PlaylistManager.extra.";
    private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int, so the multiplication does not
     * overflow before it is widened to long.
     */
    private static final long MILLISECS_PER_DAY    = 1000*60*60*24;
}

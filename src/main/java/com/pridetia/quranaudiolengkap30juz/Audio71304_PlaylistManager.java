/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a serialized playlist through
 * Playlist.PlaylistLoader, checks its age and stores it in the static loadedPlaylist. An expand
 * builds a full playlist from four string-array resources on top of that stored playlist, and can
 * save it afterwards; a save writes the stored playlist to a file. Each stage writes its
 * PlaylistStatus to shared preferences, so other components can poll it with the static is*
 * helpers. Expand and save need loadedPlaylist to have been filled first, either by a load or by
 * setLoadedPlaylist.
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
import java.util.concurrent.TimeUnit;

/**
 * This class loads, expands and saves playlists in a background thread, reporting progress
 * through local broadcasts.
 */
public class Audio71304_PlaylistManager extends IntentService {
    /**
     * 24 hours is the default maximum age a playlist can be before a reload should be attempted.
     */
    public static final long FULL_AGE_MILLISECS = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
    /**
     * getActionPrefix returns a constant literal, so these static initializers can call it while
     * the class is being initialized.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    /**
     * Both values have a meaning: createLoadIntent puts 0, which switches the age check off, and
     * onHandleIntent falls back to FULL_AGE_MILLISECS when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    /**
     * The four resource-id extras are read with a default of 0 in the expand branch, and each is
     * passed straight to Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Replaced by every load and every save. onStartCommand and onDestroy read it on the main
     * thread while the worker thread writes it, which is why the field is volatile.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences. Error and not-loaded broadcasts copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so once set it holds for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with other code through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    
    public Audio71304_PlaylistManager() {
        super("Audio71304_PlaylistManager");
    }
    
    /**
     * Returns null if loading is cancelled or fails, or if the playlist is stale, missing or
     * unreadable. When loading is cancelled, the status is not changed here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // A new loader is created for every load, so cancel and destroy handling always act on the
        // loader currently in use.
        this.storage = new Playlist.PlaylistLoader();
        
        if (this.storage == null) {
            return null;
        }
        
        Playlist result = null;
        
        try {
            // The clock is read before loading, so time spent reading the file is not counted in
            // the age. For example, with a max age of 86,400,000 ms and a timestamp 25 hours old,
            // the age is 90,000,000 ms, which is over the limit, so the result is STALE.
            final long now = System.currentTimeMillis();

            this.storage.load(this, filename);

            // Nothing is returned when loading was cancelled or failed.
            if (this.storage.isCancelled() || this.storage.hasFailed()) {
                // A cancel without a failure leaves the status as LOADING here; onHandleIntent
                // then changes it to CANCELLED_LOADING.
                if (this.storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                result = null;
            }
            else {
                final long ageMillisecs = now - this.storage.timestamp;
                // A negative age means a timestamp in the future, and it also counts as stale. A
                // maxAgeMillisecs of 0 or less skips the check entirely.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // Playlist is too old.
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                }
                else {
                    result = this.storage.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService receives the playlist before any broadcast goes out, because
                    // the broadcast is sent later by the caller.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (final FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return result;
    }
    
    /**
     * Construct an intent to load a playlist.
     *
     * @param filename    Name of playlist file containing serialized representation of a playlist.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        // The max age is 0L, so a playlist loaded through this intent is never rejected as stale.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio71304_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename)
            .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Reads from preferences rather than from an instance field, so any component can ask for the
     * status without holding this service. Before anything has been saved, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Restore any state information that may exist.
        final SharedPreferences state = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (state != null && state.contains(KEY_STATUS)) {
            // The stored string is whatever saveStatus wrote with name(); valueOf accepts only
            // exact PlaylistStatus names.
            status = PlaylistStatus.valueOf(state.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both
     * isLoading and isSaving return true.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(final Playlist fullPlaylist, final String filename) {
        // A null playlist or an empty name ends with ERROR_SAVING. The error broadcast carries the
        // filename only when it is non-null.
        if (fullPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A fresh storage instance holds the playlist being saved.
        this.storage = new Playlist.PlaylistLoader(fullPlaylist);

        if (this.storage == null) {
            return;
        }

        try {
            this.storage.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and preferences are updated together, and callers depend on that order:
     * broadcastError reads this.status, so setStatus must run before it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (state != null) {
            final SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus in another
                // component sees the new value as soon as this returns.
                editor.commit();
            }
        }
    }
    
    private void broadcastSaved(final String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        
        this.broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * The playlist id is attached only on expand errors, where onHandleIntent passes the stored
     * playlist's id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(errorIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Use the local broadcast manager.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save that is running is left alone. Otherwise a loader that is still loading or saving
        // is marked CANCELLED, so its work can stop when the service goes away.
        if (this.status != PlaylistStatus.SAVING && this.storage != null &&
                (this.storage.isLoading() || this.storage.isSaving())) {
            // Mark the loader as cancelled.
            this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel any expander still at work.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        // Clean up.
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.";
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        // IntentService can pass a null intent, so such a request is simply ignored.
        if (request == null) {
            return;
        }

        final String action = request.getAction();
        if (Audio71304_PlaylistManager.ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so even a rejected request
            // passes through LOADING before reaching ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = request.getStringExtra(Audio71304_PlaylistManager.EXTRA_FILENAME);
            final long maxAgeMillisecs = request.getLongExtra(
                Audio71304_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio71304_PlaylistManager.FULL_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                // Have we been cancelled, or in the process of cancelling? If so, don't continue.
                if (this.cancelled || (this.storage != null && this.storage.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio71304_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The static is filled before the broadcast is sent, so receivers can
                        // fetch the playlist with getLoadedPlaylist. The intent itself carries
                        // only the filename and the id.
                        Audio71304_PlaylistManager.loadedPlaylist = playlist;
                        loadedIntent.putExtra(Audio71304_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(Audio71304_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // Reached for stale, missing or unreadable files, and EXTRA_STATUS tells which
                    // case it was, for example STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audio71304_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(Audio71304_PlaylistManager.EXTRA_FILENAME, filename);

                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
        }
        else if (Audio71304_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding builds on whatever playlist is currently stored; with none stored, the
            // result is ERROR_EXPANDING with no filename or id.
            final Playlist storedPlaylist = Audio71304_PlaylistManager.getLoadedPlaylist();
            String storedPlaylistId = null;

            if (storedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else {
                storedPlaylistId = storedPlaylist.id;
                
                // Every id defaults to 0, so the request must supply all four for getStringArray
                // to find a string-array resource.
                final int filesResId = request.getIntExtra(Audio71304_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = request.getIntExtra(Audio71304_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = request.getIntExtra(Audio71304_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = request.getIntExtra(Audio71304_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = request.getStringExtra(Audio71304_PlaylistManager.EXTRA_FILENAME);
                // Saving after expanding is allowed only for a non-empty name. A null filename
                // still passes this test, and savePlaylist then turns it into ERROR_SAVING.
                boolean saveAfterExpanding =
                    !"".equals(filename) ?
                        request.getBooleanExtra(Audio71304_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                Playlist fullPlaylist;
    
                // Have we been cancelled, or in the process of cancelling? If so, don't continue.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, storedPlaylist.id);
                    return;
                }
                else if (storedPlaylist == null) {
                    fullPlaylist = null;
                }
                else {
                    final Resources resources = getResources();
                    if (resources == null) {
                        fullPlaylist = null;
                    }
                    else {
                        // The expander starts from the stored playlist's id and title, and then
                        // takes its artwork, description and author.
                        this.expander = new Playlist.PlaylistExpander(storedPlaylist.id, storedPlaylist.title);
    
                        if (this.expander == null) {
                            fullPlaylist = null;
                        }
                        else {
                            final String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
    
                            this.expander.artwork = storedPlaylist.artwork;
                            this.expander.description = storedPlaylist.description;
                            this.expander.author = storedPlaylist.author;
                            // The four arrays are passed in this order and expanded into tracks,
                            // and build returns the full playlist.
                            fullPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Have we been cancelled, or in the process of cancelling? If so, don't continue.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, storedPlaylistId);
                    return;
                }

                if (fullPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist.
                    // loadedPlaylist is replaced only below.
                    AudioService.onPlaylistExpanded(fullPlaylist);
    
                    if (fullPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audio71304_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Replacing the static here means a later ACTION_SAVE, or a receiver of
                        // this broadcast, gets the expanded playlist rather than the loaded one.
                        Audio71304_PlaylistManager.loadedPlaylist = fullPlaylist;

                        expandedIntent.putExtra(Audio71304_PlaylistManager.EXTRA_PLAYLIST_ID, fullPlaylist.id);

                        this.broadcaster.sendBroadcast(expandedIntent);
                    }
                    
                    // The save runs in the same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(fullPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, storedPlaylistId);
                    return;
                }
            }
        }
        else if (Audio71304_PlaylistManager.ACTION_SAVE.equals(action)) {
            // Saves the stored playlist, expanded or not, to the name in EXTRA_FILENAME; a missing
            // name gives ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(
                Audio71304_PlaylistManager.getLoadedPlaylist(),
                request.getStringExtra(Audio71304_PlaylistManager.EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread, so a cancel reaches a load or expand already running on
        // the worker thread instead of waiting in the queue. The cancel intent is still queued by
        // super, but onHandleIntent has no branch for it.
        if (intent != null && Audio71304_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            // Indicate we need to cancel loading, if in the process of doing so.
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            // Indicate we need to cancel expanding, if in the process of doing so.
            if (this.expander != null) {
                this.expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets other code supply the playlist that a later expand or save request will use, without
     * going through a load.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio71304_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return Audio71304_PlaylistManager.loadedPlaylist;
    }
}

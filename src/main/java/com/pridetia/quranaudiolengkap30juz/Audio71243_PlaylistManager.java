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
 * Runs load, expand and save commands one at a time on the IntentService worker thread. Each step
 * records its status both in memory and in private preferences, so readStatus and the static
 * queries can see it from other components. Results go out as local broadcasts.
 */
public class Audio71243_PlaylistManager extends IntentService {

    ////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////////////

    // commands

    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Expand works on the static current playlist, so a load or setCurrentPlaylist must come
     * first.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Save writes the current playlist and needs a non-empty filename extra.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Cancel is acted on in onStartCommand, not on the worker queue.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // broadcast intents

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // extras

    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

    /**
     * Extras use EXTRA_PREFIX, which differs from ACTION_PREFIX. Build keys only from these
     * constants.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Age limit for a loaded file, in milliseconds. The default 86400000 is 24 × 60 × 60 × 1000,
     * one day. A value of 0 or less turns the check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // default max age of a loaded playlist: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // preferences

    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager";

    // property keys

    private static final String PROPKEY_STATUS  = "STATUS";

    ////////////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////////////

    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Each load or save replaces this loader, and that replacement is the one a cancel or
     * onDestroy acts on.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Stays true for the rest of this instance's life, so later load or expand intents in the same
     * instance report cancellation.
     */
    private volatile boolean cancelled = false;

    ////////////////////////////////////////////////////////////////////////////////////
    // Construction and setup
    ////////////////////////////////////////////////////////////////////////////////////

    public Audio71243_PlaylistManager() {
        super("Audio71243_PlaylistManager");
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();

        // obtain broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order. A null intent is
     * ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // try to parse out a command
        if (intent != null) {

            String action = intent.getAction();

            // ACTION_LOAD
            if (ACTION_LOAD.equals(action)) {
                // Status is set before any work, so isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                // retrieve the filename and max playlist age from the intent extras
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the limit is one day. newLoadIntent always sends 0,
                // which disables the check.
                long maxTrackAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // got a filename to load from?
                if ((filename != null) && !"".equals(filename)) {

                    // do load playlist, passing along max age
                    Playlist playlist = loadPlaylist(filename, maxTrackAgeMillisecs);

                    // cancelled? broadcast error
                    if ((cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
                        // Cancellation wins even if a playlist came back. The expander test also
                        // catches a cancel of an expander left from an earlier expand in this
                        // instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // result playlist found? broadcast playlist loaded
                    else if (playlist != null) {
                        // Also stores the playlist as the static current one, which expand and
                        // save then use.
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    // end result playlist found? broadcast playlist loaded

                    // else no playlist found, broadcast that
                    else {
                        // Status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }

                    // end else no playlist found, broadcast that
                }

                // end got a filename to load from?

                // else no filename available so error
                else {
                    // setStatus must come before broadcastError, which copies the status field
                    // into the broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                // end else no filename available so error
            }
            // end ACTION_LOAD

            // else ACTION_EXPAND
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Without a prior load or setCurrentPlaylist this is null and the command ends in
                // ERROR_EXPANDING.
                Playlist playlistToExpand = getCurrentPlaylist();

                // got a playlist to expand?
                if (playlistToExpand != null) {
                    // read the resource IDs and the save option from the intent extras
                    Playlist expandedPlaylist = null;
                    // Kept for the error broadcasts after expansion.
                    String objectID = playlistToExpand.id;
                    // Absent IDs default to 0, for which getStringArray throws
                    // Resources.NotFoundException, so an expand intent must carry all four.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // at this point we can't expand, since cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    // end at this point we can't expand, since cancelled

                    // expand the playlist from the string array resources
                    else if (playlistToExpand != null) {
                        Resources res = getResources();

                        // resources found
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            // got an expander
                            if (expander != null) {
                                // read all resources
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);

                                // set default values for the expanded playlist
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                expander.artwork = playlistToExpand.artwork;

                                // from those individual attributes, create an expanded playlist
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                                // end from those individual attributes, create an expanded playlist
                            }
                            // end got an expander
                        }
                        // end resources found
                    }
                    // end expand the playlist from the string array resources

                    // post expansion cancellation?
                    if ((expander != null) && expander.isCancelled()) {
                        // Checked after building, so a cancel arriving during expand discards a
                        // finished result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, objectID);
                    }
                    // end post expansion cancellation?

                    // playlist to process found? broadcast
                    else if (expandedPlaylist != null) {
                        // Order is status, audio service, broadcast, then save. The audio service
                        // and broadcast receivers both get the expanded playlist. Saving then
                        // overwrites EXPANDED with SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // let the audio service know the playlist was expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // do broadcast
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // should we save the playlist?
                        if (save) {
                            // broadcastPlaylistExpanded has already made the expanded playlist
                            // current.
                            savePlaylist(expandedPlaylist, filename);
                        }
                        // end should we save the playlist?
                    }
                    // end playlist to process found? broadcast

                    // else playlist not expanded
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, objectID);
                    }
                    // end else playlist not expanded
                }
                // end got a playlist to expand?

                // else no playlist to expand
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist ID is available, so the error carries only the status.
                    broadcastError(null, null);
                }
                // end else no playlist to expand
            }
            // end ACTION_EXPAND

            // else ACTION_SAVE
            else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                // attempt to save the current playlist
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            // end ACTION_SAVE

            // else ACTION_CANCEL
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancellation is handled in onStartCommand
            }
            // end ACTION_CANCEL
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
     * reach work already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // cancel intent?
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // set the cancelled flag
            cancelled = true;

            // cancel the loader
            if (loader != null) {
                // loadPlaylist checks isCancelled after load returns and then returns null.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // end cancel the loader

            // cancel the expander
            if (expander != null) {
                expander.cancel();
            }
            // end cancel the expander

            // stop the service
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startID);
    }

    /**
     * Runs on the main thread while the worker may still be busy. The loader is left alone while
     * status is SAVING, so a save in progress is not cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel the loader if it is still busy and we're not saving
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // end cancel the loader if it is still busy and we're not saving

        // cancel the expander if it is still busy
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // end cancel the expander if it is still busy

        // do basic cleanup
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Getters and setters
    ////////////////////////////////////////////////////////////////////////////////////

    static Playlist getCurrentPlaylist() {
        // Static, so it outlives this instance. An expand or save intent handled by a later
        // instance still finds it.
        return currentPlaylist;
    }

    /**
     * Sets the playlist that expand and save act on without going through a load.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio71243_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Broadcast actions are this prefix plus "broadcast." plus a name, so receivers can build
     * their filters from it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the last status written by any instance. The value persists after the service stops,
     * so it can stay LOADING or EXPANDING after an interrupted run. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        SharedPreferences prefs = ctxt
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PROPKEY_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PROPKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return PlaylistStatus.UNKNOWN;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Queries
    ////////////////////////////////////////////////////////////////////////////////////

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Client access
    ////////////////////////////////////////////////////////////////////////////////////

    static Intent newLoadIntent(Context ctxt, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, ctxt, Audio71243_PlaylistManager.class);

        // add extras
        load.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, so any readable file is accepted.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // end add extras

        return load;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////////////

    private Playlist loadPlaylist(String filename, long maxTrackAgeMillisecs) {
        // Returns null when the load is cancelled, failed, stale, missing or unreadable; the
        // status tells which.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        // got a loader?
        if (loader != null) {
            // The clock is read before loading, so time spent in load does not count toward the
            // file's age.
            try {
                // load from the file
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);

                // is load a success?
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // is data too old and we're checking age? set stale state
                    long age = timestamp - loader.timestamp;
                    // Example: with a limit of 86400000 and a file stamped 90000000 ms before now,
                    // the age is 90000000, so the result is STALE. A negative age, meaning a stamp
                    // later than now, is also stale.
                    if ((maxTrackAgeMillisecs > 0) && ((age < 0) || (age > maxTrackAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    // end is data too old and we're checking age? set stale state

                    // load succeeded and data is of acceptable age, set playlist
                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(result);
                    }
                    // end load succeeded and data is of acceptable age, set playlist
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // end is load a success?
            } catch (FileNotFoundException e) {
                // Must stay before the IOException catch because FileNotFoundException is a
                // subclass; the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // end got a loader?

        return result;
    }

    /**
     * On success stores SAVED and broadcasts PLAYLIST_SAVED. Every other outcome, including a null
     * playlist or empty filename, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // got a playlist and a filename to save it to?
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel or onDestroy now acts on this save.
            loader = new Playlist.PlaylistLoader(playlist);

            // got the loader set up for saving?
            if (loader != null) {
                try {
                    // attempt to save the playlist
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // end attempt to save the playlist
            }
            // end got the loader set up for saving?
        }
        // end got a playlist and a filename to save it to?

        // did we not save?
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        // end did we not save?
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Operations
    ////////////////////////////////////////////////////////////////////////////////////

    private void setStatus(PlaylistStatus status) {
        // write to memory and preferences
        this.status = status;
        // The in-memory copy feeds EXTRA_STATUS in broadcasts, and the stored copy serves
        // readStatus.
        writeStatus(PROPKEY_STATUS, status);
    }

    private void writeStatus(String preferenceKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        // attempt to write preferences
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            // got a preferences editor
            if (editor != null) {
                editor.putString(preferenceKey, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                editor.commit();
            }
            // end got a preferences editor
        }
        // end attempt to write preferences
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Broadcasts
    ////////////////////////////////////////////////////////////////////////////////////

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // set up broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // are we adding data to the broadcast?
        if (playlist != null) {
            // A successful load replaces the static current playlist before receivers are
            // notified.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        // end are we adding data to the broadcast?

        // broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE from NOT_FOUND or a load error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (playlist != null) {
            // The expanded playlist becomes current, so a later save writes the expanded version.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Both arguments are optional; null ones are left out of the intent.
     */
    private void broadcastError(String filename, String playlistID) {
        // set up broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field at send time, so callers must call setStatus first.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        // are we adding the filename?
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        // end are we adding the filename?

        // are we adding the playlist ID?
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        // end are we adding the playlist ID?

        broadcastManager.sendBroadcast(broadcast);
    }

}

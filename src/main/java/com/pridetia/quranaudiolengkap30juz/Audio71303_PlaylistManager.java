/*
 * Loads, expands and saves one playlist as a background IntentService, picking the job from each
 * incoming intent's action and reporting the result through LocalBroadcastManager broadcasts. Each
 * phase is recorded as a PlaylistStatus, both in a volatile field and in a private
 * SharedPreferences file, so the static helpers can read the current phase from any
 * ContextWrapper. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * read, so one of them reports an error unless a load or setCurrentPlaylist has supplied it first.
 * Cancel intents are acted on in onStartCommand on the main thread, so they can flag the running
 * loader or expander while onHandleIntent is still busy.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71303_PlaylistManager extends IntentService
{
    
    /**
     * Supplies the prefix from which ACTION_PREFIX, and through it every action and broadcast
     * name, is built.
     */
    public static String getActionPrefix()
    {
        return "com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Intent extra keys use this prefix, which differs from the action prefix, so senders must use
     * these constants rather than build the names by hand.
     */
    private static final String KEY_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
    private static final String KEY_FILENAME = KEY_PREFIX + "extra.FILENAME";
    private static final String KEY_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The only key written in the status preferences file; readStatus and setStatus both use it.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String KEY_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Used as the SharedPreferences file name, not as a key prefix; readStatus and saveStatus must
     * both pass this same name.
     */
    private static final String KEY_STATUS_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager";
    private static final String KEY_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String KEY_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Despite its name, this extra carries whatever status is current, such as STALE, NOT_FOUND or
     * CANCELLED_LOADING, on error and not-loaded broadcasts.
     */
    private static final String KEY_PLAYLIST_EXPAND_STATUS = KEY_PREFIX + "extra.STATUS";
    /**
     * 86,400,000 ms is 24 hours; it applies only when a load intent lacks the max-age extra, and
     * createLoadIntent always sets that extra to 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * These are written on the worker thread and read or changed by onStartCommand and onDestroy
     * on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    
    // A max age of 0 accepts the saved playlist regardless of its age
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71303_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing. If the
     * loader reports cancelled without throwing, the status is left as the caller set it
     * (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Kept in the field so a CANCEL handled in onStartCommand can mark this loader as
        // cancelled.
        loader = new PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Taken before loading, so the time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: timestamp 1,000,000 and now 1,050,000 give a diff of 50,000, which
                    // is within the default 86,400,000, so the playlist is FRESH. A negative diff,
                    // meaning a saved timestamp ahead of the clock, counts as STALE unless
                    // maxAgeMillisecs is 0 or less.
                    long diffMillisecs = (now - loader.timestamp);
                    if(maxAgeMillisecs <= 0 || (diffMillisecs >= 0 && diffMillisecs <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe)
            {
                // Caught before IOException because it is a subclass of it; a missing file gives
                // NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one saveStatus writes.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(KEY_STATUS_PREFIX, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains(KEY_STATUS))
            {
                String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }


    
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE acts on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or if saving throws
     * IOException, it falls through to ERROR_SAVING and an error broadcast. Success returns early
     * so that error path is skipped.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a CANCEL now reaches this saver, though onDestroy
            // leaves it alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step, so broadcasts from this instance and
     * readStatus callers elsewhere see the same phase.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }


    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously on the calling worker thread, so the stored status is updated
     * before the next step runs.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = this.getSharedPreferences(KEY_STATUS_PREFIX, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    
    /**
     * Adds the current status so receivers can tell which phase failed. Filename and playlist id
     * are added only when non-null, and receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PLAYLIST_EXPAND_STATUS, this.status.name());

        if(filename != null)
        {
            intent.putExtra(KEY_FILENAME, filename);
        }

        if(playlistId != null)
        {
            intent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * These read the persisted status, which is not reset when the service stops, so they report
     * the last recorded phase.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }


    /**
     * IntentService needs a no-argument constructor; the name is given to its worker thread.
     * Starting at UNKNOWN keeps status non-null for broadcastError.
     */
    public Audio71303_PlaylistManager()
    {
        super("Audio71303_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, so a CANCEL takes
     * effect at once even while the worker is still in a long load or expansion.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            if(ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }

                // Asks the service to stop without a start id, so it does not wait for intents
                // still in the queue.
                stopSelf();
            }
        }

        // The super call still queues the intent, CANCEL included; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Loads are cancelled when the service is destroyed, but a loader is left running while
        // the status is SAVING.
        if(status != PlaylistStatus.SAVING	&& loader != null && (loader.isLoading()|| loader.isSaving()))
        {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on one worker thread, one intent at a time, so a load, an expansion and a save never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so isLoadingOrExpanding turns true as soon
                // as work starts.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked first, so a cancel that lands after the loader has finished still
                    // reports CANCELLED_LOADING and the playlist is not stored in currentPlaylist.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            // Broadcast that the playlist has been loaded
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored so a following EXPAND or SAVE intent acts on this playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(KEY_FILENAME, filename);
                            playlistLoadedIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else // playlist was not loaded
                    {
                        // Broadcast that the playlist was not loaded
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(KEY_PLAYLIST_EXPAND_STATUS, this.status.name());
                        playlistNotLoadedIntent.putExtra(KEY_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                else
                {
                    // Reached when the filename extra is missing or empty; no load is attempted.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                boolean saveAfterExpanding = false;
                if(playlist != null)
                {
                    String playlistId = playlist.id;
                    Resources resources = null;
                    // Each id names a string array resource; missing extras default to 0.
                    int filesResourceId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(KEY_FILENAME);
                    // A null filename passes this test as well, so the flag is still read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;

                    // Catches a CANCEL that arrived before expansion began, so no resources are
                    // read.
                    if(cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null)
                    {
                        resources = this.getResources();
                        if(resources != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null)
                            {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The playlist's metadata is copied onto the expander so the
                                // expanded playlist keeps it.
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over a playlist that was still
                    // built.
                    if(expander != null && expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified and currentPlaylist replaced before the
                        // broadcast, so a later SAVE writes the expanded version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null)
                        {
                            // Broadcast that the expanded playlist is available
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Runs on the same worker thread after the expanded broadcast, so
                        // receivers see EXPANDED first, then SAVED or an error.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist exists to expand; the error broadcast carries neither
                    // filename nor playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Set here as well as inside savePlaylist, so SAVING is recorded even when
                // savePlaylist rejects its input at once.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(KEY_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}

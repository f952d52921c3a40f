/*
 * An IntentService that loads, expands and saves one playlist at a time on its worker thread, and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so other components can poll it through readStatus and the is...
 * helpers. The static loadedPlaylist links the steps: a LOAD success or an EXPAND success stores
 * it, and later EXPAND and SAVE requests read it. A CANCEL request is handled on the main thread
 * in onStartCommand, where it flags the running loader or expander; the worker checks those flags
 * after the work returns.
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

/**
 * Requests are queued and run one by one on the worker thread, while onStartCommand and onDestroy
 * run on the main thread; the volatile fields carry state between the two.
 */
public class Audio71320_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate and used by every send method, so broadcasts stay inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Assigned by loadPlaylist and savePlaylist on the worker thread, and read on the main thread
     * by onStartCommand and onDestroy to cancel an in-flight load.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts send its name, so
     * setStatus must run before those sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance; LOAD and EXPAND successes write it, and EXPAND
     * and SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;

    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                // With no max-age extra, the 24-hour default applies; buildLoadIntent passes 0,
                // which turns the staleness check off.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);   // Loading failed
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns, from any of three
                    // signals: the flag set in onStartCommand, or a cancelled loader or expander.
                    // The flag is not reset, so it stays set for the rest of this service
                    // instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);   // Loading cancelled
                    }
                    else if (playlist != null)
                    {
                        sendPlaylistLoadedBroadcast(filename, playlist);
                    }
                    else
                    {
                        // A playlist wasn't loaded; it may be outdated or loading failed
                        sendPlaylistNotLoadedBroadcast(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later change to the static field does not affect
                // this expansion.
                Playlist playlist = loadedPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);   // Nothing to expand
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Each of the four extras names a string-array resource; absent extras give 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);   // Expanding cancelled
                    return;
                }
                else if (playlist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field before expand runs, so a CANCEL arriving meanwhile
                        // can reach it; the copied metadata keeps the expanded playlist's
                        // description, category, author and artwork the same as the loaded one.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] tracks = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            playlistExpander.author = playlist.author;
                            playlistExpander.artwork = playlist.artwork;
                            expandedPlaylist = playlistExpander.expand(files, tracks, descriptions, trackTypes).build();
                        }
                    }
                }
                // A CANCEL can arrive while expand runs. Checking it before the success branch
                // means a cancelled build is never reported as EXPANDED.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);   // Expanding cancelled
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The broadcast
                    // below is what makes loadedPlaylist the expanded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    sendPlaylistExpandedBroadcast(expandedPlaylist);
                    // Saving runs after the expanded broadcast, so listeners get EXPANDED first
                    // and then either a saved or an error broadcast.
                    if (save)
                    {
                        // Save expanded playlist to file
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);   // Expanding failed
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set before the call, so onDestroy leaves the loader alone while the
                // save runs.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // OnStartCommand handles this
            }
        }
    }

    public Audio71320_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super(Audio71320_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save, playlistLoader is the saving loader, so it is not marked cancelled; the
        // expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches work that
        // is already running on the worker thread.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service once its queued work is done, which leads to onDestroy
                // and its own cancel checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns an Intent that loads a playlist from the specified file.
     *
     * @param context the Context (typically the calling Activity)
     * @param filename name of the file to load the playlist from
     * @return the Intent
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        // A max age of 0 makes loadPlaylist accept the stored playlist whatever its age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71320_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        // Returns UNKNOWN when the preferences or the key are absent; the stored value is the name
        // of an enum constant, as written by putStatusPref.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        // True while a load or expand request is in progress, as last persisted by setStatus.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        // True while a save or expand request is in progress, as last persisted by setStatus.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        // True only while an expand request is in progress.
        return status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        // Replaces the static playlist that the next EXPAND or SAVE request will use.
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Loads a playlist from a file
     *
     * @param filename name of the file to load the playlist from
     * @param maxAgeMillis maximum allowable age of the stored playlist;
     * ignored if less than or equal to zero
     * @return the playlist, or <code>null</code> if loading fails
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field, so onStartCommand and onDestroy can mark it cancelled while load
        // runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file is not
                // added to the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // Nothing loaded
                    if (playlistLoader.hasFailed())
                    {
                        // A cancelled load skips this, so status stays LOADING until
                        // onHandleIntent sets CANCELLED_LOADING.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Playlist loaded from file; check if it's stale
                    long age = now - playlistLoader.timestamp;
                    // With maxAgeMillis = 5,000, now = 10,000 and timestamp = 4,000, the age is
                    // 6,000, which is over the limit, so the playlist is STALE. A timestamp after
                    // now gives a negative age and is also STALE.
                    if (maxAgeMillis <= 0                     // If maxAgeMillis not positive, no check for stale
                            || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to a file; send a broadcast to notify listener(s) of the event
     *
     * @param playlist the playlist to save
     * @param filename name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean playlistSaved = false;
        // A null playlist (nothing loaded yet), or a null or empty filename, skips the save and
        // falls through to the error below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field; with status SAVING, onDestroy will not cancel
            // it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                playlistSaved = true;
                // SAVED is set before the broadcast goes out.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached by every path that did not save, including an IOException, so each failure sends
        // exactly one error broadcast with status ERROR_SAVING.
        if (!playlistSaved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);   // Saving failed
        }
    }

    private void putStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes the value before returning, so a readStatus call made after any
                // broadcast already sees the new status.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Updates the field used in broadcasts and the preference read by the static helpers.
        putStatusPref(KEY_STATUS, status);
    }

    /**
     * Send a broadcast to notify listener(s) of an error
     *
     * @param filename name of the playlist file, or <code>null</code>
     * @param playlistId id of the playlist, or <code>null</code>
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the most recent status, so callers set the failure status first and listeners can
        // tell failure from cancellation.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast to notify listener(s) that a playlist has been expanded
     *
     * @param playlist the expanded playlist
     */
    private void sendPlaylistExpandedBroadcast(Playlist playlist)
    {
        if (playlist != null)
        {
            // Send broadcast
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updating the static here makes the expanded playlist the input for later EXPAND and
            // SAVE requests.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Send broadcast to notify listener(s) that a playlist has been loaded
     *
     * @param filename name of the playlist file
     * @param playlist the loaded playlist
     */
    private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist)
    {
        if (filename != null && playlist != null)
        {
            // Send broadcast
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful load replaces the static playlist, including one that was expanded
            // earlier.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Send broadcast to notify listener(s) that a playlist hasn't been loaded
     *
     * @param filename name of the playlist file
     */
    private void sendPlaylistNotLoadedBroadcast(String filename)
    {
        if (filename != null)
        {
            // Send broadcast
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells listeners why nothing was loaded: NOT_FOUND, STALE or
            // ERROR_LOADING.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Send a broadcast to notify listener(s) that a playlist has been saved
     *
     * @param filename name of the playlist file
     */
    private void sendSavedBroadcast(String filename)
    {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent; listeners get the playlist through getLoadedPlaylist.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Actions
    public static String getActionPrefix()
    {
        // Every action and broadcast name is this prefix plus a suffix; the extras use a different
        // fixed prefix.
        return "com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.";
    }
    /**
     * Requests from outside the class need these exact strings; buildLoadIntent builds LOAD
     * requests.
     */
    private static final String ACTION_LOAD = getActionPrefix() +  "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcasts; outgoing (sent by PlaylistManager)
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Extras
    private static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms is 24 hours, used only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The same preferences file is used by putStatusPref for writing and by readStatus for
     * reading, under KEY_STATUS.
     */
    private static final String PLAYLISTMANAGER_PREFS_NAME = "com.pridetia.quranaudiolengkap30juz" + ".Audio71320" + ".PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
}

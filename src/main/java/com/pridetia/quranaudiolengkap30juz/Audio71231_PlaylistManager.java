/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept both in a volatile field
 * and under the "STATUS" key of a private SharedPreferences file, so static helpers such as
 * isLoading can read it from other components without a service instance. A loaded or expanded
 * playlist is stored in a static current-playlist field, which later EXPAND and SAVE intents read,
 * so a successful LOAD must come first. A CANCEL intent is acted on in onStartCommand on the main
 * thread, where it flags cancellation and marks any running loader or expander.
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

public class Audio71231_PlaylistManager extends IntentService
{
    // Intent actions and extras
    public static final String
        ACTION_LOAD = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.action.LOAD",
        ACTION_EXPAND = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.action.EXPAND",
        ACTION_SAVE = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.action.SAVE",
        ACTION_CANCEL = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a "PlaylistManager.extra" prefix without the Audio71231 segment that the
     * action and broadcast names carry.
     */
    public static final String
        EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
        
    // Broadcast actions
    public static final String
        BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_SAVED = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.broadcast.ERROR",
        BROADCAST_PLAYLIST_NOT_LOADED =
            "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            
    /**
     * Matches the leading part of every ACTION_ and BROADCAST_ constant, but not of the EXTRA_
     * keys.
     */
    public static String getStatusPrefix()
    {
        return "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.";
    }
    
    /**
     * Reads the status of the playlist manager from persistent storage.
     * 
     * @param context the context
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Stays UNKNOWN when no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // The preference file name must match the one in putStatusPref, or readers would never see
        // the service's writes.
        SharedPreferences prefs = context.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // setStatus stores status.name(), so valueOf turns the stored string back into the
            // same constant.
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Static, so it outlives any single service instance; it is how a loaded playlist reaches
     * later EXPAND and SAVE intents and other callers.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Creates an Intent to load a playlist.
     * 
     * @param context the context
     * @param filename filename for the playlist
     * 
     * @return the Intent object
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Sets a max age of 0 so a playlist of any age is accepted. A LOAD intent without this
        // extra would instead get the one-day default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71231_PlaylistManager.class);
        intent.putExtra(Audio71231_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio71231_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Volatile because these are written on the worker thread in onHandleIntent and read on the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Only ever set to true, never cleared, so it lasts for the rest of this service instance.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio71231_PlaylistManager()
    {
        super("Audio71231_PlaylistManager");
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
        // While saving, the loader field holds the saving loader, so it is left untouched and the
        // save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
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
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // Handled here rather than in onHandleIntent because intents there run in sequence,
            // and a CANCEL queued behind a long load would only be seen after that load ended.
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
        // The CANCEL intent is still queued; onHandleIntent matches none of its branches for it,
        // so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive on the main thread during the load, so the flag and both
                    // workers are checked before any result is reported.
                    if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent b = new Intent();
                                b.setAction(BROADCAST_PLAYLIST_LOADED);
                                b.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before broadcasting so receivers can
                                // fetch it through getCurrentPlaylist.
                                Audio71231_PlaylistManager.setCurrentPlaylist(playlist);
                                b.putExtra(EXTRA_FILENAME, filename);
                                b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(b);
                            }
                        } else {
                            Intent b = new Intent();
                            b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            b.putExtra(EXTRA_STATUS, status.name());
                            b.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(b);
                        }
                    } else {
                        // broadcastError reads the status field, so it is set first to carry
                        // CANCELLED_LOADING in EXTRA_STATUS.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio71231_PlaylistManager.getCurrentPlaylist();
                Playlist expanded = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource IDs must be supplied; with the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Saving is considered only for a non-empty name. A null name passes this
                    // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // The flag is checked before the work starts; if it is set, the early return
                    // skips the expansion entirely.
                    if (!cancelled) {
                        if (playlist != null) {
                            // Do the actual work:
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descs = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expanded = expander.expand(files, titles, descs, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // If the resources were unavailable, expanded stays null and the outcome falls
                    // to ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then the current playlist is replaced
                            // and the broadcast is sent.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent b = new Intent();
                                b.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                b.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio71231_PlaylistManager.setCurrentPlaylist(expanded);
                                b.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(b);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with no current playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio71231_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    
    /**
     * commit writes synchronously, so the new status is on storage before the next step runs and
     * before static readers query it.
     */
    private void putStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Updates the status of the playlist manager.
     * 
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field feeds the broadcast extras, and the preference feeds the static readers, so
        // both are updated together.
        this.status = status;
        putStatusPref("STATUS", status);
    }
    
    /**
     * Sends the current status field as EXTRA_STATUS, so callers must call setStatus first. The
     * filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            b.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(b);
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Needs a playlist and a non-empty filename; otherwise control drops straight to the error
        // report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loading loader, so CANCEL and onDestroy now act on this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns early so a successful save skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Note: If we get here, it means error saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                // For example, a timestamp 1000 ms earlier with a max age of 86400000 gives age
                // 1000, which is FRESH.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled without failing leaves the status at LOADING and
                // returns null; onHandleIntent then sees the cancelled loader and reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A non-positive max age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
     * Sends only the filename; receivers get the saved playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent b = new Intent();
        b.setAction(BROADCAST_PLAYLIST_SAVED);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(b);
    }

}

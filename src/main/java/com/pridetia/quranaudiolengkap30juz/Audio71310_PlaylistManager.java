/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by intents whose actions are built from getActionPrefix. Each job moves a status through
 * setStatus, which keeps it in a volatile field and writes its name to private shared preferences,
 * so the static helpers at the end can read it from any context. Results reach other components
 * through local broadcasts that carry a filename, playlist id or status, and through a static
 * current playlist. A load sets that playlist, and an expand reads it, replaces it and can then
 * save it. A cancel intent is caught in onStartCommand on the main thread and flags the running
 * loader or expander.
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

public class Audio71310_PlaylistManager extends IntentService
{
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast send its name, so it must be set before they
     * run.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a cancel intent and read by the worker between steps of a load or
     * expand job.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every load and save job; onStartCommand and onDestroy write its state from the
     * main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance and is shared with the static getter and setter;
     * it stays null until a load succeeds or a caller sets it.
     */
    private static Playlist currentPlaylist;
    
    private static final String broadcastAction = getActionPrefix();
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
    
    static final String ACTION_LOAD = broadcastAction + "action.LOAD";
    private static final String ACTION_EXPAND = broadcastAction + "action.EXPAND";
    private static final String ACTION_SAVE = broadcastAction + "action.SAVE";
    private static final String ACTION_CANCEL = broadcastAction + "action.CANCEL";
    
    private static final String BROADCAST_LOADED = 
    		broadcastAction + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
    		broadcastAction + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
    		broadcastAction + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
    		broadcastAction + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
    		broadcastAction + "broadcast.ERROR";
    
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file in which setStatus keeps the current status under the key "STATUS".
     */
    private static final String PREFS_FILENAME = "com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager";
    
    /**
     * Returns UNKNOWN until some status has been written; otherwise maps the stored name back with
     * valueOf, which throws IllegalArgumentException if the string is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences audioServiceSettings = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE); 
        return audioServiceSettings != null && 
                audioServiceSettings.contains("STATUS") ?
                        PlaylistStatus.valueOf(audioServiceSettings.getString("STATUS", 
                                PlaylistStatus.UNKNOWN.name())) : result;
    }
    
    /**
     * Gives "com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.", so ACTION_LOAD
     * ends in "PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix(){
    	String namaProject = "com.pridetia.quranaudiolengkap30juz";
    	String colonRemoved = "Audio71310";
    	String prefix = namaProject + "." + colonRemoved + "." + "PlaylistManager.";
    	return prefix;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Lets other code choose the playlist that a later EXPAND or SAVE job works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file counts as
     * FRESH, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71310_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or the read
     * throws. All but a cancel change the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return result;
        }
        try {
            // Taken before the read, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                // Age of the stored playlist. With maxAge 86400000, a timestamp 2 hours old gives
                // 7200000, which passes as FRESH, and one 25 hours old gives 90000000, which is
                // STALE. A negative age, meaning a timestamp after now, is also STALE unless
                // maxAge is 0 or less.
                long lastModified = now - this.loader.timestamp;
                if (maxAge <= 0 || (lastModified >= 0 && lastModified <= maxAge)) {
                    result = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
                setStatus(PlaylistStatus.STALE);
                return result;
            } else if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return result;
        }
    }
    
    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast and writes nothing; a successful write ends in SAVED and BROADCAST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Setting SAVING before the write is what keeps onDestroy from marking this loader
        // cancelled while it saves.
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a new loader, replacing any loader left over from an earlier load.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Every status change passes through here, so the field and the stored value move through the
     * same sequence.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so the status is stored before the broadcast that follows it,
     * and a receiver calling readStatus sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE); 
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The name is used for the IntentService worker thread. The UNKNOWN status is only in memory;
     * the preferences keep whatever an earlier instance wrote.
     */
    public Audio71310_PlaylistManager() {
        super("Audio71310_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this having run first.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches the loader or
        // expander while the worker is still busy rather than waiting behind the current job. The
        // cancel intent is still passed on and queued, but its branch in onHandleIntent does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a save in progress is not
        // flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra defaults to 86400000 ms, one day; createLoadIntent always puts
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation outranks the result: a playlist that finished loading is still
                    // reported as CANCELLED_LOADING if the flag, the loader or any expander this
                    // instance holds shows a cancel.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist; with none loaded or set, it ends in
                // ERROR_EXPANDING with no filename or id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String originalPlaylistId = playlist.id;
                    // Callers must pass all four array ids; the default 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // A null filename passes this test, so saveAfter can be true with no name, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                // The four arrays come from resources and are passed in that
                                // order; id and title go to the constructor, while author and
                                // category are copied from the source playlist.
                                expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expansion, so a cancel during expand wins over a built
                    // playlist and is reported with the original id.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced before the
                        // broadcast, as for a load.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers get a separate
                        // SAVED or error broadcast for the write.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again unless its arguments are invalid, in which case
                // the status moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    /**
     * These helpers read the stored status, so they report the last status any instance wrote,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with cancel handled separately on the main thread. Each step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, so other components can poll progress through the
 * static getStatus helpers, even after the service has stopped. Outcomes go out as local
 * broadcasts. The static currentPlaylist is filled by a load or by setCurrentPlaylist, and expand
 * and save both read it, so one of those must happen first. Cancel sets volatile flags that the
 * worker checks only after a load or expansion returns.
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

/**
 * Actions and broadcasts are named with getPackagePrefix() plus a suffix, but the extras use a
 * different prefix, so receivers must use these exact constants.
 */
public class Audio71280_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_SAVE = "com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    private static final String PREFERENCES_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager";
    private static final String PREFERENCE_STATUS_KEY = "STATUS";
    /**
     * Static, so it survives between service instances and is the hand-off point to callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    public Audio71280_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio71280_PlaylistManager");
    }
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any saved playlist that
     * loads without failing is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel no
     * status is set here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is stored in the field so that onStartCommand or onDestroy can mark it
        // CANCELLED while load is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from when this load started, not when it ended. For example,
                    // a limit of 86400000 and a file stamped 90000000 ms earlier gives STALE, and
                    // so does a file whose timestamp is later than startTime.
                    long age = startTime - loader.timestamp;
                    // A positive limit rejects saved playlists that are too old or dated in the future
                    if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the result in
                        // currentPlaylist and sends the loaded broadcast.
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
     * Reads the persisted status rather than the instance field, so it works from any context and
     * returns UNKNOWN if the service never wrote one. putStatus stores only enum names, so valueOf
     * can map them back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFERENCE_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Matches the leading part of the action, broadcast and preference names above, for example
     * prefix plus "broadcast.PLAYLIST_LOADED".
     */
    public static String getPackagePrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Every status change goes through here so the field, which the broadcasts read, and the
     * stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCE_STATUS_KEY, status);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered inside this
        // app process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    private void sendPlaylistLoadedBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * The status extra comes from the field, so callers must call setStatus before sending this or
     * the error broadcast.
     */
    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Either id may be null and is then left out of the intent. Load errors send only the
     * filename, and expand errors send only the playlist id.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void sendPlaylistSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void sendPlaylistExpandedBroadcast(String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // Never assigned, so save errors carry only the filename and the status.
        String playlistId = null;
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a loader stores it in the shared field, which is why
            // onDestroy checks for SAVING and then leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (success) {
            sendPlaylistSavedBroadcast(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, playlistId);
        }
    }
    @Override
    public void onDestroy() {
        // A save in progress is not interrupted. Only a pending or running load is marked
        // CANCELLED, and the worker notices this after load returns.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the request
                // even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without the extra default to one day in milliseconds. createLoadIntent
                // always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation can come from the service flag, which onStartCommand sets, or
                    // from the loader or expander state, which onStartCommand or onDestroy set.
                    // Any of them overrides a playlist that was loaded.
                    boolean cancelledNow = cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled());
                    if (cancelledNow) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (newPlaylist != null) {
                        currentPlaylist = newPlaylist;
                        sendPlaylistLoadedBroadcast(filename, newPlaylist.id);
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        sendPlaylistNotLoadedBroadcast(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String errorPlaylistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy shadows the static field, which is why the assignment further
                // down names the class.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    errorPlaylistId = currentPlaylist.id;
                    // An ID missing from the intent reads as 0, which getStringArray cannot
                    // resolve, so it throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off save-after, but a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = ("".equals(filename) ? false : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // Only the service flag can be checked here, because the expander for this
                    // request does not exist yet.
                    boolean cancelledNow = cancelled;
                    if (cancelledNow) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel arriving during expand can reach it.
                            // The new playlist keeps the current id and title, and author and
                            // category are copied over below.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Only the expander's own state is checked now, because a set service flag
                    // already returned above.
                    cancelledNow = ((expander != null) && expander.isCancelled());
                    if (cancelledNow) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, errorPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the static field is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        // The qualified name writes the static field, not the local variable that
                        // shadows it.
                        Audio71280_PlaylistManager.currentPlaylist = playlist;
                        sendPlaylistExpandedBroadcast(playlist.id);
                        if (saveAfter) {
                            // Status then moves from EXPANDED to SAVING and ends as SAVED or
                            // ERROR_SAVING, after the expanded broadcast has already gone out.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, errorPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored before savePlaylist, so a null current playlist or filename still moves
                // through SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the running request. stopSelf then
            // stops the service, and its onDestroy cancels again.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent, which does nothing
        // for cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}

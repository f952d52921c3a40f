/*
 * Loads, expands and saves a shared playlist on the IntentService worker thread, one queued intent
 * at a time. Each step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll progress through readStatus and the isLoading, isSaving and isExpanding
 * helpers. onHandleIntent dispatches on the intent action: LOAD reads a file through
 * PlaylistLoader and checks its age, EXPAND builds a larger playlist from string-array resources
 * through PlaylistExpander, and SAVE writes currentPlaylist out. Results leave as local
 * broadcasts, and a successful load or expand replaces the static currentPlaylist. CANCEL is acted
 * on in onStartCommand, which sets the cancelled flag and stops the active loader and expander.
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

public class Audio71237_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist. It is written by broadcast() and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Every action and broadcast name below is built from this prefix, so receivers can rebuild
     * the same strings.
     */
    public static String getActionPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.";
    }

    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. status mirrors the value persisted under
     * STATUS_KEY.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once it is set, every later
     * load or expand handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio71237_PlaylistManager() {
        super(Audio71237_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist accept any saved timestamp, so intents built here never
     * yield STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71237_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the age check
     * passes. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. A cancelled
     * load without failure returns null and leaves status at LOADING. now is taken before load(),
     * so the time spent reading is not counted in the age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1000 and now 5000 give an age of 4000 ms. That is accepted
                    // if maxAge is at least 4000 or maxAge is 0 or less.
                    long savedAge = (now - loader.timestamp);
                    // a saved time in the future counts as stale
                    if ((maxAgeMillisec <= 0) || (savedAge >= 0 && savedAge <= maxAgeMillisec)) {
                        // The playlist goes to AudioService here, but currentPlaylist is only
                        // replaced later, when onHandleIntent calls broadcast().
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
     * Returns UNKNOWN when nothing has been stored yet. The stored string comes only from
     * putStatus via name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A null playlist, or a null or empty fileName, falls through to ERROR_SAVING, and so does an
     * IOException. Success returns early so it never reaches the error path. Replacing the loader
     * field means onDestroy then inspects this saving loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field must be updated before any broadcastError or not-loaded broadcast, because those
     * copy the field into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is on disk before the broadcast
                // that follows, and a receiver calling readStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is read from the field, so callers set the status first. A null fileName or
     * playlistId is simply left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager. onCreate runs before any intent reaches
        // onHandleIntent, so it is always set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but only when status is not SAVING, so a save in
        // progress is left to finish. An expander is cancelled only if it is running or pending.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMs);
                    // A cancel may arrive while the load runs. Any of the three signals turns the
                    // result into a CANCELLED_LOADING error, even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcast(BROADCAST_PLAYLIST_LOADED, playlist, fileName);
                        } else {
                            // The status extra tells receivers why nothing was loaded, for example
                            // STALE or NOT_FOUND.
                            Intent brdIntent = new Intent();
                            brdIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            brdIntent.putExtra(EXTRA_STATUS, status.name());
                            brdIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(brdIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a concurrent setCurrentPlaylist cannot swap
                // the playlist partway through expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName1 = intent.getStringExtra(EXTRA_FILENAME);
                    // This needs both the flag and a fileName that is not empty. A missing (null)
                    // fileName passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(fileName1) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began ends the intent here, without
                    // reading resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(typesResId);
                                // The expanded playlist keeps the source playlist's folder.
                                expander.folder = playlist.folder;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        types).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The broadcast below then
                        // replaces currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                            broadcast(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null);
                        if (saveAfterExpand) {
                            // Status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING. By this point broadcast() has already made
                            // expandedPlaylist the currentPlaylist.
                            savePlaylist(expandedPlaylist, fileName1);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. If nothing has been loaded or expanded,
                // currentPlaylist is null and this ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Does nothing for a null playlist. Otherwise it replaces currentPlaylist before sending, so
     * receivers that call getCurrentPlaylist get the new one. Only the playlist id is sent, never
     * the playlist itself.
     */
    private void broadcast(String action, Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            if (fileName != null) {
                intent.putExtra(EXTRA_FILENAME, fileName);
            }
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId); // calls onHandleIntent for the given intent
    }
}

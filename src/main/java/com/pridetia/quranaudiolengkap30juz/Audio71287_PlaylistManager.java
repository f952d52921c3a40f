/*
 * Runs playlist work on a background worker: loading a playlist file with an age check, expanding
 * the current playlist from string-array resources, and saving a playlist to a file. Each step
 * records its progress as a PlaylistStatus in a field and in SharedPreferences, and reports its
 * outcome as a local broadcast. A static currentPlaylist links the steps: a successful load sets
 * it, expand reads it and replaces it with the expanded result, and save writes it out. Cancel
 * requests are caught in onStartCommand on the main thread and set volatile flags, which the
 * worker checks once its current step returns. The static helpers read the stored status so other
 * components can ask what the worker is doing.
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
 * As an IntentService, each queued intent is handled one at a time on a single worker thread, so
 * load, expand and save never overlap within one instance.
 */
public class Audio71287_PlaylistManager extends IntentService {
    /**
     * Static, so it lives in the process beyond this service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These three are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * setStatus updates this field and the stored copy together; the constructor's UNKNOWN is the
     * only value that is never stored.
     */
    private volatile PlaylistStatus status;

    private static final String PACKAGE = "com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager";
    // Extras use a different prefix than actions and broadcasts
    private static final String EXTRA_PACKAGE = "com.pridetia.quranaudiolengkap30juz.PlaylistManager";

    private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";
    private static final String EXTRA_FILE_PATH = EXTRA_PACKAGE + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_TRACKS_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file is named after the PACKAGE string, and the status is kept under the
     * single key PREF_STATUS.
     */
    private static final String PREF_ID = PACKAGE;

    private static final String PREF_STATUS = "STATUS";

    /**
     * Max age 0 disables the staleness check in loadPlaylist, so any readable file is accepted
     * whatever its stored timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filePath) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio71287_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reported failed. On a
     * cancel without an exception, status stays LOADING here. The age is measured from just
     * before the load starts.
     */
    private Playlist loadPlaylist(final String filePath, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                final long nowUTC = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: with a stored timestamp 1,000 ms before nowUTC, the age is 1,000
                    // and is accepted under the one-day default. A timestamp in the future gives a
                    // negative age and is STALE, unless the max age is 0 or less.
                    final long ageMillisecs = nowUTC - loader.timestamp;
                    if (maxAgeMillisecs <= 0l || (ageMillisecs >= 0l && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for a cancel and before it sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored value on each call, so it reflects the last setStatus from any instance;
     * with no stored key the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sPref = context.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        if (sPref != null && sPref.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(sPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ name begins with this prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE + '.';
    }

    /**
     * Supplies the playlist that ACTION_EXPAND and ACTION_SAVE read later.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio71287_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty path falls through to ERROR_SAVING and an error
     * broadcast. On success the early return skips that tail. Setting SAVING first also makes
     * onDestroy leave this loader's state alone.
     */
    private void savePlaylist(final Playlist playlist, final String filePath) {
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filePath);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Editor.commit writes synchronously, so the stored status is updated before this returns and
     * readStatus sees it at once.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String id, final PlaylistStatus status) {
        final SharedPreferences sPref = getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        if (sPref != null) {
            final SharedPreferences.Editor editor = sPref.edit();
            if (editor != null) {
                editor.putString(id, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so each caller sets its failure status before
     * calling. The path and id extras are added only when they are not null.
     */
    private void broadcastError(final String filePath, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) intent.putExtra(EXTRA_FILE_PATH, filePath);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers reads the stored status afresh and does not touch the instance field.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio71287_PlaylistManager() {
        super("Audio71287_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches the worker, so the broadcast helpers can rely on
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader's state is left unchanged; otherwise a pending or running
        // loader or expander is marked cancelled as the service goes down.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread as each intent arrives, so a cancel acts at once instead of
     * waiting behind queued work. The cancel intent is still passed to super and queued, where
     * onHandleIntent ignores it. The cancelled flag is never reset, so later intents on this
     * instance are treated as cancelled.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
                // The default 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and fits in an int.
                // It applies only when the extra is absent, and createLoadIntent always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filePath != null && !"".equals(filePath)) {
                    final Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
                    // A cancel outranks the result: even a loaded playlist is dropped,
                    // currentPlaylist keeps its old value and CANCELLED_LOADING is broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            intentPlaylistLoaded.putExtra(EXTRA_FILE_PATH, filePath);
                            intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentPlaylistLoaded);
                        }
                        return;
                    }
                    // The status extra here is STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILE_PATH, filePath);
                    broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first, so isExpanding and isSavingOrExpanding report true while the
                // expansion runs.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of these ids must name a string-array resource. The four arrays are
                    // passed to expand in this order.
                    final int tracksResId = intent.getIntExtra(EXTRA_TRACKS_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
                    // A null path passes this test, since "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The flag is checked only before building; a cancel that arrives during
                    // expansion is caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current playlist's id and title here, and its
                            // description, artwork and author below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // A missing extra gives id 0, which names no resource, so
                                // getStringArray throws Resources.NotFoundException out of
                                // onHandleIntent.
                                final String[] urls = res.getStringArray(tracksResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist is switched to the expanded one just after.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentPlaylistExpanded);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status moves
                        // on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (savePlaylist) savePlaylist(expandedPlaylist, filePath);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither a path nor an id, so the error
                    // broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With a null currentPlaylist or a missing path, savePlaylist moves this SAVING
                // status to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_PATH));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each job records its progress as a PlaylistStatus
 * twice: in a volatile field and in a private SharedPreferences file. The static readStatus-based
 * helpers read the file, so any ContextWrapper can query the status. The last loaded or expanded
 * playlist is kept in a static field that expand and save read as their input, so a successful
 * load must come first. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the running loader and expander for the worker to notice.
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

public class Audio71288_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share one prefix, so receivers must match these exact constants
     * rather than build the strings themselves.
     */
    static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Drops the final character of the action prefix, so the preferences file is named after the
     * prefix without its trailing dot.
     */
    private static final String PREFS_FILE =
            getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio71288_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Static, so it outlives a single service instance; load and expand replace it on success, and
     * expand and save take their input from it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Extras use a different prefix from the actions and broadcasts, without the Audio71288
     * segment, so senders must use these constants.
     */
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used by ACTION_LOAD only when the intent carries no
     * max-age extra.
     */
    static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, so a file with any
     * timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio71288_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the status has never been written. A stored string is mapped back with
     * Enum.valueOf, which throws IllegalArgumentException if it does not name a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            final String statusString = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistStatus;
    }

    /**
     * Set only by a CANCEL command on the main thread and read on the worker thread, hence
     * volatile; nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent loader and expander so onStartCommand and onDestroy can cancel
     * whichever job the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the persisted status for this instance; sendErrorBroadcast and the not-loaded
     * broadcast read it at send time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71288_PlaylistManager() {
        super(Audio71288_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the loaded playlist only when the loader finished without cancel or failure and the
     * age check passes; every other path returns null and leaves the reason in status, except
     * cancellation, which sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // file age.
                final long thenMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    final long fileAgeMillis = thenMillis - loader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp written 25 h earlier,
                    // fileAgeMillis is 90,000,000, which is over the limit, so the status becomes
                    // STALE and null is returned. A max age of 0 skips this test entirely.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) { // file too old or dated in the future
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts it and stores it in loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the new status is visible to readStatus in other components
     * as soon as this returns.
     */
    private void persistStatus(String pref, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(pref, value.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * A null or empty filename or a null playlist skips saving and goes straight to ERROR_SAVING
     * with an error broadcast. An IOException during save reaches the same failure path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    updateStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saved) {
            sendSavedBroadcast(filename);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Reports the current status field, so each caller must call updateStatus before this to send
     * the right reason.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field first and then the preferences, so in-process readers of status and
     * outside readers of readStatus agree once this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent runs, because every broadcast in this class goes
        // through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is cancelled unless the service status is SAVING, so
        // an ongoing save is allowed to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24 h limit, while createLoadIntent sends 0 to
                // disable the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) { // invalid filename
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over success, so a playlist that loaded before the cancel
                    // arrived is still reported as CANCELLED_LOADING and not stored.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) { // canceled
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) { // success
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else { // error
                        // Covers STALE, NOT_FOUND and ERROR_LOADING, which loadPlaylist has
                        // already written into status.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the loaded playlist using four string-array resources named by id
                // extras, all of which default to 0 when absent.
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = loadedPlaylist;
                String sourcePlaylistId = null;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so shouldSave follows the flag
                    // alone; savePlaylist then rejects null and reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the job here, before any
                    // resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                // Each array is read by its resource id, so callers must supply
                                // all four ids for this step to proceed.
                                final String[] files = resources.getStringArray(resIdFiles);
                                final String[] titles = resources.getStringArray(resIdTitles);
                                final String[] descriptions = resources.getStringArray(resIdDescriptions);
                                final String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                // The expander copies the source id and title from its constructor
                                // and the metadata from the assignments above, then builds a new
                                // playlist from the four arrays.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before success, so a cancelled expansion is never stored or
                    // broadcast even if it built a playlist.
                    if (expander != null && expander.isCancelled()) { // cancelled
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) { // success
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist here means a later save or expand
                            // works on the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // error
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                    }
                } else { // no playlist loaded to expand
                    // sourcePlaylistId is still null on this path, so the error broadcast carries
                    // only the status.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist was last loaded or expanded; savePlaylist reports
                // ERROR_SAVING if there is none.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService runs onStartCommand on the main thread before queuing, so a cancel can
            // reach a job that is already running instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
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
        // The cancel intent is still queued to the worker, where onHandleIntent matches it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}

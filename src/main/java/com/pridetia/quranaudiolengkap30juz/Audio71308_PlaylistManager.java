/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker thread,
 * and reports each outcome through local broadcasts. A load reads a playlist file through
 * Playlist.PlaylistLoader and may reject it as stale by age. An expand rebuilds the current
 * playlist from four string-array resources, and a save writes a playlist back through a loader.
 * Each step records its PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can query progress through the static readStatus helpers. The static currentPlaylist
 * is shared with callers and replaced whenever a load or expand succeeds, and a cancel request is
 * acted on as soon as it arrives by flagging the running loader or expander.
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
import java.util.concurrent.TimeUnit;

public class Audio71308_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    private static final String BROADCAST_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BASE_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.action.";
    private static final String EXTRA_BASE = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = BASE_ACTION + "LOAD";
    private static final String ACTION_SAVE = BASE_ACTION + "SAVE";
    private static final String ACTION_EXPAND = BASE_ACTION + "EXPAND";
    private static final String ACTION_CANCEL = BASE_ACTION + "CANCEL";

    /**
     * Static, so the playlist stays reachable through getCurrentPlaylist after this service
     * instance stops.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces and uses these objects on the worker thread; a cancel flags whichever instance is
     * current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    /**
     * Mirrors the value last written to preferences by setStatus; every broadcast from this
     * service reports its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so the remaining loads and
     * expands of a current playlist handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio71308_PlaylistManager() {
        super("Audio71308_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old its timestamp is.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71308_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any context can query
     * progress without holding a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING	|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; stored values are enum names written
     * by putStatus, which valueOf turns back into constants.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio71308_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running, while other loader work and a pending or running
        // expansion are flagged as cancelled so the worker thread can notice it.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, a playlist older than 24 hours (86,400,000 ms) counts as
                // stale; newLoadIntent passes 0, which disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, TimeUnit.HOURS.toMillis(24));

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Checked after loading returns, because a cancel can arrive through
                    // onStartCommand on the main thread while loadPlaylist runs; any one of the
                    // three flags counts as cancelled.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( fileName, null);
                        return;
                    }

                    if (playlist == null) {
                        if (status == PlaylistStatus.LOADING)
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        Intent serviceIntent = new Intent();
                        serviceIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING. A loader error reported without throwing becomes
                        // ERROR_LOADING.
                        serviceIntent.putExtra(EXTRA_STATUS, status.name());
                        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcaster.sendBroadcast(serviceIntent);
                    }
                    else {
                        broadcastPlaylistLoaded(fileName, playlist);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared currentPlaylist, so a load or setCurrentPlaylist
                // must have supplied it first; with none the request fails at once as
                // ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    // Captured before expansion so error broadcasts name the playlist that was
                    // being expanded.
                    String playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfter = false;
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns off the save-after flag here; savePlaylist itself
                    // rejects a null or empty name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field before expand runs so a cancel or
                                // onDestroy on the main thread can reach this expander mid-work;
                                // folder and description are copied over from the source playlist.
                                playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistBuilder.folder = playlist.folder;
                                    playlistBuilder.description = playlist.description;
                                    expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }


                    // The expander's cancelled flag takes precedence over a built result, so a
                    // cancel that arrives mid-expansion discards the output.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // On success AudioService is told first, then the broadcast replaces
                        // currentPlaylist, then the optional save writes the expanded playlist and
                        // moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfter)
                            savePlaylist(expandedPlaylist, fileName);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a null
                // or empty name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and the
     * file is fresh enough, otherwise null with the reason left in status. Example: maxAge
     * 86,400,000 and a timestamp 25 hours before now give age 90,000,000, above maxAge, so STALE;
     * a timestamp later than now gives a negative age, which is also stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;

        // Stored in the field before loading starts so a cancel can mark this loader while it
        // reads.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the age is measured from when the request started rather
                // than when reading ended.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
               if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                    else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A successful load replaces the shared currentPlaylist here, before receivers are notified,
     * so a receiver calling getCurrentPlaylist sees the new playlist.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            serviceIntent.putExtra(EXTRA_FILENAME, fileName);
            serviceIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcaster.sendBroadcast(serviceIntent);
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled;
     * file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(BROADCAST_ERROR);
        serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            serviceIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            serviceIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(serviceIntent);
    }

    /**
     * Any path that does not reach the return falls through to ERROR_SAVING: a null playlist, a
     * null or empty file name, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);

                // Replaces playlistLoader, so a cancel now flags this saving loader, while
                // onDestroy leaves it alone as long as status is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(fileName);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Field and preference are written together so checks inside the service and static readStatus
     * callers agree; commit writes synchronously, so the new value is visible when this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    private void broadcastPlaylistSaved(String fileName) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(serviceIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the shared currentPlaylist before receivers are notified, so they read the
        // expanded version.
        currentPlaylist = playlist;
        serviceIntent.putExtra(Audio71308_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcaster.sendBroadcast(serviceIntent);
    }
}

/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, picking the job
 * from the intent action and reporting each outcome as a local broadcast. Each status change is
 * kept in a volatile field and also written to shared preferences, so the static readStatus,
 * isLoading, isSaving and isExpanding can report progress without a service instance. The static
 * currentPlaylist links the jobs: a successful load or expand sets it, and EXPAND and SAVE read
 * it, so a playlist must be loaded or set first. Cancellation happens in onStartCommand, which
 * runs before the intent is queued, by flagging the running loader or expander.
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

public class Audio71252_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this same prefix and differ only by their "action." or
     * "broadcast." suffix.
     */
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager" +
            ".";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * action name for the save playlist action
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX +
            "action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager" +
            ".";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX +
            "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String PREFS_KEY = "com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Extras use a prefix distinct from the actions' prefix; receivers must read them with these
     * constants, not by building the names themselves.
     */
    public static final String PlAYLIST_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager" + ".";
    public static final String PARAM_STATUS = PlAYLIST_PREFIX +
            "extra.STATUS";
    public static final String PARAM_FILES_RES_ID = PlAYLIST_PREFIX + "extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = PlAYLIST_PREFIX + "extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = PlAYLIST_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = PlAYLIST_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String PARAM_FILENAME = PlAYLIST_PREFIX + "extra.FILENAME";
    public static final String PARAM_PLAYLIST_ID = PlAYLIST_PREFIX + "extra.PLAYLIST_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING = PlAYLIST_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String PARAM_MAX_AGE_MILLISECS = PlAYLIST_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Static so the playlist outlives each service instance; it is replaced only by
     * setCurrentPlaylist and the loaded and expanded broadcasts.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio71252_PlaylistManager() {
        super(Audio71252_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71252_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails or is stale, or when the file is missing or
     * unreadable. Status is set only for the failed, stale, missing and unreadable cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can mark this load
        // cancelled while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        try {
            // The time is taken before loading, so a slow load does not add to the measured age.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);
            if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;

            // Example: with maxAgeMillis 86,400,000 (one day) and a file stamped 25 hours before
            // now, age is 90,000,000, which exceeds the limit, so STALE is set; a timestamp later
            // than now gives a negative age and is also STALE.
            long age = now - playlistLoader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only after status is FRESH, and only on this success path.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_KEY,
                Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching storage. The loader wrapping the playlist goes into the shared field, and
     * onDestroy leaves it running while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Both isLoading and isSaving report true during EXPANDING, since an expand can end with a
        // save.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is flagged cancelled only when no save is under way, so a save is allowed to
        // finish when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(PARAM_FILENAME);
            // The default of 86,400,000 ms applies only when the extra is missing;
            // createLoadIntent always puts 0, which disables the check.
            long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading and wins over the result: even a loaded
            // playlist is dropped and reported as a CANCELLED_LOADING error.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                    playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The loaded broadcast also makes this playlist the current one.
            if (playlist != null)
                broadcastPlaylistLoaded(filename, playlist);
            else
                broadcastPlaylistNotLoaded(filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the static current playlist, so a load or setCurrentPlaylist must
            // come first.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist newPlaylist = null;
            String playlistId = playlist.id;
            // A missing resource extra reads as 0, which is not a valid resource ID, so
            // getStringArray would throw Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(PARAM_FILENAME);
            // A null filename passes this test, because "".equals(null) is false; savePlaylist
            // then rejects it with ERROR_SAVING after the expand has already succeeded.
            boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The new playlist keeps the old id and title; author and description are
                    // copied below. The expander is kept in a field so a cancel request can reach
                    // it.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // copy the playlist's properties into the expander
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;

                        newPlaylist = playlistExpander.expand(

                                files, titles, descriptions, trackTypes
                        ).build();
                    }
                }
            }
            // As with loading, cancellation wins over a playlist that was built anyway.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Order: status becomes EXPANDED, AudioService is notified, the broadcast sets
            // currentPlaylist, and then the optional save moves status on to SAVING and SAVED or
            // ERROR_SAVING.
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                broadcastPlaylistExpanded(newPlaylist);
                if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist overwrites this SAVING with SAVED or ERROR_SAVING, or with ERROR_SAVING
            // straight away when there is no current playlist.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(PARAM_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the cancel is sent, not after earlier queued intents,
        // so a running load or expand sees the flag. The cancelled flag stays set for the rest of
        // this instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The cancel intent still reaches the queue, where onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void saveStatusPref(String statusPref, PlaylistStatus statusValue) {
        SharedPreferences pref = getSharedPreferences(PREFS_KEY,
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(statusPref, statusValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the in-memory value used by the broadcasts and the
     * persisted value read by readStatus stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers the cause, e.g. ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null)
            intent.putExtra(PARAM_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending so receivers can fetch it via
            // getCurrentPlaylist when the broadcast arrives.
            currentPlaylist = playlist;
            intent.putExtra(PARAM_FILENAME, filename);
            intent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or ERROR_LOADING,
        // so receivers can tell why nothing loaded.
        intent.putExtra(PARAM_STATUS, status.name());
        intent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}

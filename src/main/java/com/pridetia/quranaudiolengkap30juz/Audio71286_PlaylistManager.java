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
 * PlaylistManager loads a <code>Playlist</code> from a file, expands it with the
 * track resources given in the <code>Intent</code>, and saves a <code>Playlist</code> to a file.
 * <p/>
 * <code>PlaylistManager</code> subclasses Android's <code>IntentService</code> which means that it
 * receives an <code>Intent</code> in its <code>onHandleIntent(Intent intent)</code> method and
 * uses the data sent in that <code>Intent</code> to run the action defined by the
 * <code>Intent</code> "action". Results are sent back as local broadcasts and the current
 * status is kept in the shared preferences.
 */
public class Audio71286_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. EXPAND and SAVE act on whatever is stored
     * here, which is only replaced by a successful LOAD, a successful EXPAND or
     * setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;

    private final static String packagePrefix = "com.pridetia.quranaudiolengkap30juz.Audio71286.PlaylistManager.";

    // the extras use a prefix without "Audio71286."
    private final static String extraPrefix = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";

    /**
     * The actions are private, so an intent carrying them has to be built inside this class, as
     * createLoadIntent does.
     */
    private final static String ACTION_LOAD = packagePrefix + "action.LOAD", ACTION_SAVE = packagePrefix
            + "action.SAVE", ACTION_CANCEL = packagePrefix + "action.CANCEL";

    private final static String
            ACTION_EXPAND = packagePrefix + "action.EXPAND";

    public final static String BROADCAST_PLAYLIST_LOADED = packagePrefix + "broadcast.PLAYLIST_LOADED";

    public final static String
            BROADCAST_PLAYLIST_EXPANDED = packagePrefix + "broadcast.PLAYLIST_EXPANDED";

    public final static String BROADCAST_PLAYLIST_SAVED = packagePrefix + "broadcast.PLAYLIST_SAVED";

    public final static String BROADCAST_PLAYLIST_NOT_LOADED
            = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";

    public final static String BROADCAST_ERROR = packagePrefix + "broadcast.ERROR";

    public final static String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";

    public final static String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

    public final static String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";

    public final static String EXTRA_TRACK_TYPES_RES_ID
            = extraPrefix + "extra.TRACK_TYPES_RES_ID";

    public final static String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";

    public final static String EXTRA_DESCRIPTIONS_RES_ID
            = extraPrefix + "extra.DESCRIPTIONS_RES_ID";

    public final static String EXTRA_SAVE_AFTER_EXPANDING
            = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

    public final static String EXTRA_STATUS = extraPrefix + "extra.STATUS";

    static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. This is used only when a LOAD intent has no
     * max-age extra.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * This is packagePrefix without its trailing dot, ending in "Audio71286.PlaylistManager".
     */
    private final static String PREF_NAME = packagePrefix.substring(0, packagePrefix.length() - 1),
            PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    // status shared between the service and the callers, also stored in the shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This is set only by a CANCEL in onStartCommand and never reset in this instance, so every
     * later LOAD or EXPAND handled here ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A constructor is required, and must call the super
     * <code>IntentService(String)</code> constructor with a name for the
     * worker thread.
     */
    public Audio71286_PlaylistManager() {
        super("Audio71286_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71286_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0, the file's age is never checked. Without this extra, the LOAD branch falls back
        // to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // 0 == load whenever possible
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename the file to load
     * @param maxAge   the maximum age in milliseconds, 0 for any age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus status;
            try {
                long now = System.currentTimeMillis(); // check to ensure not stale
                loader.load(this, filename);
                // A cancelled load returns null without changing the status here, and a failed
                // load sets ERROR_LOADING. The LOAD branch checks for cancellation itself afterwards.
                if (loader.isCancelled())
                    return null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with maxAge 86,400,000 and timestamp 90,000,000 ms before now, age
                // exceeds maxAge and the result is STALE. A negative age, where timestamp is after
                // now, is also stale. A maxAge of 0 or below skips the check.
                long age = now - loader.timestamp;

                // 0 == load whenever possible:
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this); // call sync b/c already in worker thread
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the LOAD branch checks for a
                // cancel and before currentPlaylist is set.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // This line is reached only through one of the catch blocks.
            setStatus(status);
        }

        return playlist;
    } // end loadPlaylist

    /**
     * @return The prefix that PlaylistManager uses for its actions, broadcasts and preferences.
     */
    public static String getPackagePrefix() {
        return packagePrefix;
    }

    // the shared preference holds PlaylistStatus.name(); UNKNOWN if nothing is stored
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not in PlaylistStatus.
            // Only saveStatus writes this key, and it always writes status.name().
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio71286_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // continue to return
            }
        }

        // Both invalid input and an IOException end here. The filename may be null, and sendError
        // then leaves that extra out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    } // end savePlaylist

    /**
     * Keeps the status in this instance and stores it in the shared preferences.
     *
     * @param status The current status of the PlaylistManager.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference. sendError and the NOT_LOADED broadcast read the
        // field, so setStatus must come before them.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously. That is acceptable here because the call runs on
                // the worker thread, and later reads of the preference see the new value.
                editor.commit();
            }
        }
    }

    private void sendError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the error status with setStatus
        // before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context
     * @return Whether the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // These checks read the stored preference rather than the instance field. They can
        // therefore be called from any component, and the value stays after the service has
        // stopped.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // local broadcasts, only receivers within this process get them
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop a busy loader unless it is saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expander is cancelled whatever the status, including while saving.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        // ======================================================
        // LOAD
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); // 0 == whenever possible

            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }

            // This catches a cancel that arrived while loadPlaylist was running. The loaded
            // playlist is then discarded and currentPlaylist keeps its old value.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }
            if (playlist != null) {

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful, uncancelled load.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // ======================================================
                // NOT LOADED
            } else {

                Intent _intent = new Intent();
                _intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                // This is the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                _intent.putExtra(EXTRA_STATUS, status.name());
                _intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(_intent);
            }

            // ======================================================
            // EXPAND
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = currentPlaylist;
            // EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must have run
            // first.
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            // The id is captured before expanding, so every error broadcast names the playlist
            // that was asked for.
            String playlistId = playlistToExpand.id;

            Playlist playlist = null;
            // All four array ids are required. A missing extra gives 0, and getStringArray(0)
            // throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename also reads the flag. savePlaylist then ends in ERROR_SAVING.
            if (!"".equals(filename)) { // safe if null
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // The cancel flag is checked before any work. The expander.isCancelled() check below
            // catches a cancel that arrives during expand().
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistToExpand.id);
                return;

            } else if (playlistToExpand != null) {

                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(
                            playlistToExpand.id,
                            playlistToExpand.title);

                    if (expander != null) {

                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlist = expander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);

            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService, currentPlaylist and the broadcast all get the new playlist.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // Saving happens after the EXPANDED broadcast, and its SAVED or ERROR_SAVING
                // status replaces EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }

                // EXPAND_ERROR
            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }

            // ======================================================
            // SAVE
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. With no currentPlaylist, it ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
            // ======================================================

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    } // end onHandleIntent()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
            // handles intents one at a time on the worker thread. Cancelling here therefore
            // reaches a load or expand already in progress. super still queues the CANCEL intent,
            // and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                // first, cancel the Service completely:
                cancelled = true;

                // then cancel the two worker objects used by the Service
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    } // end onStartCommand

} // end PlaylistManager

/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. A load stores its result in a static field. A later
 * expand intent reads that field and replaces it with the expanded playlist, and a save intent
 * writes that field out, so expand and save depend on an earlier successful load. Each phase
 * change goes through setStatus, which keeps the status in a volatile field and also commits it to
 * private shared preferences, where the static is… helpers read it. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading and
 * around expanding.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71230_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Applies only when a load intent lacks EXTRA_MAX_AGE_MS; createLoadIntent always supplies 0
     * instead.
     */
    public static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS; // 1 day
    private static final String SKEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so the playlist outlives a single service instance and is shared through
     * setLoadedPlaylist and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent; the load branch checks it after loading and the expand branch
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Mirrors the value last committed by setStatus; sendErrorBroadcast and the NOT_LOADED
     * broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71230_PlaylistManager() {
        super("Audio71230_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test (it requires maxAgeMillis > 0), so
     * a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio71230_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the saver created by savePlaylist, so it is not
        // marked cancelled during a save; the expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, which is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final Intent broadcastIntent;

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation outranks a successful load. In that case the playlist is not
                // stored, although loadPlaylist may already have passed it to
                // AudioService.onPlaylistLoaded.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    sendErrorBroadcast(filename, null);

                    return;
                } else if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast goes out, so receivers can call
                    // getLoadedPlaylist as soon as they handle it.
                    setLoadedPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Shadows the static field with a snapshot, so the rest of this branch works on
                // one playlist even if the field changes.
                final Playlist loadedPlaylist = getLoadedPlaylist();

                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendErrorBroadcast(null, null);

                    return;
                }

                // Captured up front, so the cancel and error broadcasts below still carry the id.
                final String playlistId = loadedPlaylist.id;
                // Every id defaults to 0 when absent, which is not a valid resource, so
                // getStringArray would throw Resources.NotFoundException; callers must supply all
                // four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, so
                // savePlaylist then sets ERROR_SAVING and sends an error broadcast after the
                // EXPANDED broadcast.
                final boolean shouldSave = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    sendErrorBroadcast(null, loadedPlaylist.id);

                    return;
                } else if (loadedPlaylist != null) {
                    final Resources rsrc = getResources();
                    if (rsrc != null) {
                        // Kept in a field rather than a local so onStartCommand and onDestroy can
                        // cancel an expansion that is still running.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            final String[] files = rsrc.getStringArray(filesResId);
                            final String[] titles = rsrc.getStringArray(titlesResId);
                            final String[] descriptions = rsrc.getStringArray(descriptionsResId);
                            final String[] trackTypes = rsrc.getStringArray(trackTypesResId);

                            // Metadata is copied from the loaded playlist before expand runs; the
                            // four arrays are passed in the order files, titles, descriptions,
                            // track types.
                            expander.description = loadedPlaylist.description;
                            expander.author = loadedPlaylist.author;
                            expander.artwork = loadedPlaylist.artwork;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives while expanding outranks a built playlist, so the result
                // is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);

                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist; the stored playlist is replaced just below.
                    AudioService.onPlaylistExpanded(playlist);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the loaded one, so any later save intent
                    // writes the expanded version.
                    setLoadedPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and later SAVED or ERROR.
                    if (shouldSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);

                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds; with nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing; this is handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not when the worker reaches it,
        // so it can cancel work already in progress; the cancel intent still reaches
        // onHandleIntent later, where nothing happens.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each status change is persisted right away, so the static readers see it without a
        // reference to this instance.
        saveStatus(SKEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new value is stored before setStatus
                // returns.
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
     * name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final String skey = SKEY_STATUS;
            if (prefs.contains(skey)) {
                String s = prefs.getString(skey, PlaylistStatus.UNKNOWN.name());
                return PlaylistStatus.valueOf(s);
            }
        }

        return status;
    }

    /**
     * These helpers read the persisted value, so they report the last status written, even if no
     * service instance is running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Replaces any earlier loader, so cancellation from the main thread targets this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, and the age is measured from it.
                final long at = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured against the loader's timestamp. For example, with
                    // maxAgeMillis 86,400,000 (one day) and a timestamp 172,800,000 ms before at,
                    // age exceeds the limit and the result is STALE. A timestamp later than at
                    // gives a negative age, which also counts as too old.
                    final long age = at - loader.timestamp;
                    final boolean tooOld = age < 0 || age > maxAgeMillis;
                    if (maxAgeMillis > 0 && tooOld) {
                        playlist = null;

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // A cancelled loader leaves the status at LOADING here; onHandleIntent then
                    // turns it into CANCELLED_LOADING.
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, which it extends, so a
                // missing file gives NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();

                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename each end in ERROR_SAVING with an
        // error broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A new loader wraps the playlist for writing and takes the place of the field
        // onStartCommand may mark cancelled.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            // SAVED is set only after save returns without an exception.
            setStatus(PlaylistStatus.SAVED);

            sendSavedBroadcast(filename);
        } catch (final IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void sendSavedBroadcast(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when they
     * are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

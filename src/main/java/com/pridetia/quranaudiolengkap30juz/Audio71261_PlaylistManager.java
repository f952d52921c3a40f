/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread.
 * Each job is driven by an action intent, and its outcome goes out as a local broadcast. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read progress from any component. A loaded or
 * expanded playlist is handed to AudioService and kept in a static field that SAVE and later
 * EXPAND jobs work from. A cancel intent is caught on arrival in onStartCommand, which marks the
 * live loader and expander as cancelled so the running job drops its result.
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

public class Audio71261_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.";
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager";
    /**
     * Unlike PREFIX, this has no Audio71261 segment. The EXPAND and SAVE branches build extra keys
     * from it at run time, and EXTRA_PREFIX plus FILENAME gives the same key as EXTRA_FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    /**
     * Static, so it outlives this service instance between jobs and is readable through
     * getCurrentPlaylist. LOAD and EXPAND replace it only on success, and SAVE reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing here resets it, so once set, every later job in this instance
     * sees it.
     */
    private volatile boolean cancelled;
    /**
     * Volatile for the same cross-thread reason: onDestroy and onStartCommand reach into whichever
     * loader or expander the current job created.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Starts as UNKNOWN for each instance, while the persisted copy in preferences may still hold
     * a value written by an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio71261_PlaylistManager() {
        super("Audio71261_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a load started from this intent
     * accepts a playlist of any age. Without the extra, onHandleIntent falls back to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio71261_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the read is cancelled or failed, when the playlist is stale, when the file
     * is missing, or on an IOException. A cancelled read that throws nothing leaves the status as
     * it was; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before the file is read, so the time spent loading does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if ((!this.playlistLoader.isCancelled()) &&
                        (!this.playlistLoader.hasFailed())) {
                    // Worked example: with maxAgeMillis 86400000 and a timestamp 90000000 ms
                    // before now, age is 90000000, which is over the limit, so the result is STALE
                    // and null. With a max age of 0, any age passes.
                    long age = now - this.playlistLoader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future.
                    if ((maxAgeMillis > 0L) &&
                            ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist in
                        // the static field and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns the same text as PREFIX.
     */
    public static String getPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.";
    }

    /**
     * Reads the status that setStatus persisted under the key STATUS, in the same preferences file
     * that PREFS_NAME names. Gives UNKNOWN when nothing has been saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", savedStatus.name()));
        return savedStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast
     * before any write. Otherwise the playlist is wrapped in a new loader, which also becomes the
     * one onDestroy and cancel can reach. Success returns early after SAVED and the saved
     * broadcast; an IOException falls through to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field read by this instance's broadcasts and
     * the preferences copy read by the static checks stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Attaches the current status as the reason, so callers set the status first. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * commit writes synchronously, so the status is stored before the job's next step, such as a
     * broadcast, runs.
     */
    private void saveStatus(String key, PlaylistStatus statusToSave) {
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                editor.putString(key,
                        statusToSave.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Only a stored EXPANDING counts.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as saving as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome path sends through this manager, so it must exist before any job is
        // handled.
        this.broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING and the loader is
        // pending or running. Its state is assigned directly, as onStartCommand also does.
        if ((!this.status.equals(PlaylistStatus.SAVING)) &&
                (this.playlistLoader != null) &&
                ((this.playlistLoader.isPending()) ||
                        (this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Any pending or running expander is cancelled before the worker shuts down.
        if ((this.playlistExpander != null) &&
                ((this.playlistExpander.isPending()) ||
                        (this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even a bad request shows
                // as loading for a moment.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default applies only when the extra is absent. createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result: a playlist that did load is still dropped
                    // with CANCELLED_LOADING if the flag, the loader, or an expander left from an
                    // earlier job in this instance is marked cancelled.
                    if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static field is set only on success, so a failed or stale load
                            // leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the playlist the last successful LOAD or EXPAND left in the
                // static field. With none, it fails with ERROR_EXPANDING and no id.
                Playlist currentPlaylist = Audio71261_PlaylistManager.currentPlaylist;
                boolean shouldSave = false;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each missing resource id reads as 0.
                    int sourceFilesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int sourceTitlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int sourceDescriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int sourceTrackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A missing filename arrives as null, which is not equal to an empty string,
                    // so the save flag is still read. savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        shouldSave = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that came in before this point stops the job before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (this.playlistExpander != null) {
                                    String[] source = res.getStringArray(sourceFilesResId);
                                    String[] sourceTitles = res.getStringArray(sourceTitlesResId);
                                    String[] sourceDescriptions = res.getStringArray(sourceDescriptionsResId);
                                    String[] sourceTrackTypes = res.getStringArray(sourceTrackTypesResId);
                                    // These fields are copied so the expanded playlist keeps the
                                    // source playlist's author and artwork.
                                    this.playlistExpander.author = currentPlaylist.author;
                                    this.playlistExpander.artwork = currentPlaylist.artwork;
                                    // expand gets four parallel arrays of files, titles,
                                    // descriptions and track types. build produces the new
                                    // playlist, which keeps the source id and title given to the
                                    // constructor.
                                    expandedPlaylist = this.playlistExpander.expand(source, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
                                }
                            }
                        }
                    }
                    // This is checked after expand returns, so a cancel during expansion discards
                    // the result even if one was built.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static
                        // field switches to the expanded one only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio71261_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // With saving requested, the status moves from EXPANDED on to SAVING and
                        // then SAVED or ERROR_SAVING. The expanded broadcast has already gone out
                        // by the time the save outcome is known.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        // Reached when the resources or the expander were unavailable, or the
                        // build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whichever playlist the last LOAD or EXPAND stored, and fails with
                // ERROR_SAVING if there is none.
                Playlist currentPlaylist = Audio71261_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before queued jobs reach
        // onHandleIntent. This lets a cancel take effect on the job that is already running
        // instead of waiting behind it.
        if ((intent != null) &&
                (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stops the service after flagging the live workers, which leads to onDestroy.
            stopSelf();
        }
        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

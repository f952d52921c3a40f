/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records a
 * PlaylistStatus both in the status field and in a private SharedPreferences file, so the static
 * readStatus helpers can report progress to other components. Results go out as local broadcasts
 * whose actions share the getActionPrefix string. Loaded or expanded playlists become the static
 * currentPlaylist, which EXPAND and SAVE then work on. CANCEL is acted on in onStartCommand on the
 * main thread, which flags the running loader and expander while the worker may still be busy.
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
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are handled in the order they arrive. Each LOAD, EXPAND or save replaces the
 * playlistLoader or playlistExpander field, so cancellation and onDestroy only reach the most
 * recent ones.
 */
public class Audio71249_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only when they succeed
     * without being cancelled.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL in onStartCommand on the main thread and never cleared, so every later LOAD,
     * and every later EXPAND with a current playlist, handled by this instance ends as cancelled;
     * volatile makes the write visible to the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistLoader playlistLoader;
    /**
     * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71249_PlaylistManager() {
        super("Audio71249_PlaylistManager");
    }

    /**
     * Uses a maximum age of 0, which loadPlaylist treats as accepting a playlist of any age;
     * without this extra the LOAD handler would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.action.LOAD",
                null, context, Audio71249_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist. Otherwise it returns null with the status set to STALE,
     * NOT_FOUND or ERROR_LOADING, or left unchanged when the loader reports cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before load, so the time spent reading the file does not count towards
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    // With maxAge 86400000 and timestamp 3600000 ms before now, age is 3600000 and
                    // the playlist is accepted. A timestamp later than now gives a negative age,
                    // which is rejected unless maxAge is non-positive.
                    long age = now - playlistLoader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and sets currentPlaylist, so it can receive a playlist that
                        // is then reported as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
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
     * Reads the same preferences file that putStatus writes, so it reflects the latest committed
     * status. The stored name must match a PlaylistStatus constant, because valueOf throws
     * IllegalArgumentException otherwise; with no stored entry it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Matches the start of every action and broadcast name used here, but not the extra keys,
     * which lack the Audio71249 segment.
     */
    public static String getActionPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING lasts only while savePlaylist runs; it is followed by SAVED or ERROR_SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        Playlist toSave = playlist;
        String toFilename = filename;
        // A null or empty filename fails before any loader is made; broadcastError then omits the
        // filename extra when it is null.
        if (toSave == null || toFilename == null || "".equals(toFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(toFilename, null);
            return;
        }
        // Set again here because the EXPAND path reaches savePlaylist without the SAVE handler's
        // SAVING status, and onDestroy relies on SAVING to leave the loader alone.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a LOAD, so a later CANCEL or onDestroy acts on this saving
        // loader instead.
        playlistLoader = new PlaylistLoader(toSave);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, toFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(toFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(toFilename, null);
            }
        }
    }

    /**
     * Persists with commit, which writes synchronously on the calling thread, so readStatus in
     * another component sees the change before the following broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first intent reaches
        // onStartCommand or onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // Same preferences file that readStatus uses.
        SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Takes the status from the field, so every caller sets the failing status first.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // When the status is not SAVING and a loader exists that is loading or pending, that
        // loader is marked CANCELLED; a loader used for saving is not marked.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || !(this.playlistLoader.isLoading() || this.playlistLoader.isPending()))) {
            this.playlistLoader.state = LoadState.CANCELLED;
        }
        // An expander that is running or pending is cancelled; a finished or absent one is left
        // alone.
        if (!(this.playlistExpander == null || !(this.playlistExpander.isRunning() || this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent intentToBroadcast;
        if (intent != null) {
            String filename;
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                // Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms) when the intent carries
                // no max-age extra; createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a returned playlist. The CANCEL flag, a cancelled loader,
                // or a cancelled expander left from the last EXPAND in this instance all end as
                // CANCELLED_LOADING, with no PLAYLIST_LOADED broadcast and no change to
                // currentPlaylist.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        intentToBroadcast = new Intent();
                        intentToBroadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentToBroadcast.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast is sent, so receivers that
                        // call getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        intentToBroadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
                        intentToBroadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(intentToBroadcast);
                        return;
                    }
                    return;
                } else {
                    // Reached when loadPlaylist returned null without cancellation; the STATUS
                    // extra carries the status it left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    intentToBroadcast = new Intent();
                    intentToBroadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentToBroadcast.addCategory("android.intent.category.DEFAULT");
                    intentToBroadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
                    intentToBroadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intentToBroadcast);
                    return;
                }
            }
            Playlist expandedPlaylist;
            Resources resources;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            if ("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static current playlist, so a LOAD must have succeeded or
                // setCurrentPlaylist been called first; otherwise it ends at ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    boolean save;
                    String currentPlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that names no string array, so callers
                    // must pass all four.
                    int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null one does not, and a requested
                    // save then ends in savePlaylist as ERROR_SAVING.
                    if ("".equals(filename)) {
                        save = false;
                    } else {
                        save = intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Checked before the expander exists, so a CANCEL that arrived earlier stops
                    // the work before any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a CANCEL in onStartCommand
                            // or onDestroy can reach this expander while expand runs.
                            this.playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.author = sourcePlaylist.author;
                                this.playlistExpander.category = sourcePlaylist.category;
                                this.playlistExpander.source = sourcePlaylist.source;
                                // The expander is seeded with the source's id, title, author,
                                // category and source, and expand takes the four resource arrays
                                // before build produces the new playlist.
                                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during expand wins even if a playlist was built, so currentPlaylist
                    // stays the source playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist, before currentPlaylist is replaced by
                        // it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            intentToBroadcast = new Intent();
                            intentToBroadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentToBroadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            intentToBroadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(intentToBroadcast);
                        }
                        // Saving runs after the expanded broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                }
                // Reached only when there is no current playlist; the error carries neither a
                // filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, and it fails with ERROR_SAVING if there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"));
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancel itself was applied in onStartCommand; the queued CANCEL intent has
                // nothing left to do here.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches a loader or
        // expander the worker is still using. stopSelf then ends the service, and the CANCEL
        // intent is still passed to super like any other.
        if (!(intent == null || !"com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist from a file and checks its age, EXPAND rebuilds the loaded playlist from four
 * string-array resources, and SAVE writes the loaded playlist to a file. Each step records its
 * progress with setStatus, which keeps the status in a field and in shared preferences, so the
 * static isLoading, isSaving and isExpanding queries can read it from other components. Results go
 * out as local broadcasts, and the playlist from LOAD or EXPAND is kept in a static field, so
 * EXPAND and SAVE need an earlier successful LOAD. CANCEL is acted on in onStartCommand and does
 * not wait in the queue.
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

public class Audio71307_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and may cancel this
     * loader while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Shared across threads like loader; it keeps the last expander after its EXPAND intent ends,
     * and the LOAD cancel check also looks at it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so later LOAD or EXPAND work in this instance
     * is reported as cancelled once it reaches its cancel check.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
     * so the status must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and passes a playlist from a LOAD to later
     * EXPAND or SAVE intents and to other classes through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio71307_PlaylistManager() {
        super("Audio71307_PlaylistManager");
    }

    /**
     * Sends a maximum age of 0, which loadPlaylist treats as no age limit, so a playlist loaded
     * this way is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.action.LOAD", null, context, Audio71307_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads, the load is not cancelled and the saved
     * timestamp passes the age check; every other outcome returns null and, apart from
     * cancellation, leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null without setting a status, so the status stays as
                // the caller left it (LOADING on the LOAD path).
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        long savedTimestamp = this.loader.timestamp;
                        // Now holds the playlist's age in milliseconds. With maxAgeMillis
                        // 86400000, a file saved at 1,000,000 and a current time of 7,201,000 give
                        // an age of 7,200,000, which is FRESH; an age of 90,000,000 would be
                        // STALE.
                        currentTimeMillis -= savedTimestamp;
                        // A saved playlist older than the allowed age, or dated in the future, is stale
                        if (maxAgeMillis <= 0 || (currentTimeMillis >= 0 && currentTimeMillis <= maxAgeMillis)) {
                            Playlist playlist = this.loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // The audio service hears about the playlist here, before
                            // onHandleIntent stores it and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                            return playlist;
                        }
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; saveStatus stores the enum constant's
     * name, which valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Action and broadcast names are this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR; extra keys use a different prefix without the Audio71307 segment.
     */
    public static String getActionPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing, or writing throws
     * IOException, it ends in ERROR_SAVING and an ERROR broadcast that carries the filename when
     * it is not null. Success moves the status from SAVING to SAVED and then broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (!(filename == null || "".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader != null) {
                    try {
                        this.loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step; callers set the status before sending any
     * broadcast that reads it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        // Same preferences file and key that getStatus reads.
        SharedPreferences sharedPreferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra is copied from the current status, and the filename and playlist id extras
     * are added only when not null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING also counts as loading in isLoading and as saving in isSaving, so during an
     * expansion all three queries return true.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every broadcast method can use it; onHandleIntent runs only after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left running, since it is marked cancelled only when
        // the status is not SAVING.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The IntentService queue delivers intents here one at a time on its worker thread, so
        // LOAD, EXPAND and SAVE never overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();
            int filesResId;
            String filename;
            if ("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                // With no max-age extra the limit is 86400000 ms, which is 24 hours;
                // createLoadIntent sends 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancellation wins over a result, so even a successfully loaded playlist is
                // dropped and not stored when the service was cancelled.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast so a receiver calling getLoadedPlaylist gets
                        // this playlist.
                        setLoadedPlaylist(playlist);
                        loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the playlist kept by an earlier LOAD or EXPAND; without one it
                // ends in ERROR_EXPANDING with neither a filename nor an id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // All four resource ids default to 0, so the caller must supply each
                    // string-array id for getStringArray to find it.
                    filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this check, and the later save then ends in
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and title, and the
                            // lines below give it the same description, artwork and author.
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.artwork = loadedPlaylist.artwork;
                                playlistExpander.author = loadedPlaylist.author;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after expand returns because a CANCEL handled in onStartCommand may
                    // have cancelled the expander while it ran.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces the loaded one, so a following
                                // SAVE, or the save below, writes the expanded version.
                                setLoadedPlaylist(playlist);
                                expandedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // The status moves on from EXPANDED to SAVING and then to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and checks the playlist and filename itself.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String saveFilename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, saveFilename);
            } else {
                "com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancelling reaches a loader or
        // expander busy in onHandleIntent instead of waiting behind it.
        if (intent != null && "com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}

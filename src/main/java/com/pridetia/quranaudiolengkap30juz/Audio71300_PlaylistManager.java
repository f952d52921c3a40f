/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome as a local broadcast. A static playlist carries data between
 * jobs: LOAD stores what it read, EXPAND reads it and replaces it with the expanded version, and
 * SAVE writes whichever playlist is current. Every status change goes through setStatus, which
 * also stores the status in private shared preferences so that other components can poll it
 * through readStatus and the isX helpers. CANCEL is handled on the main thread in onStartCommand,
 * where it flags the service and cancels the current loader and expander.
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

/**
 * Background service which asynchronously loads and expands playlists from storage. Client
 * activities can receive callbacks when loads are complete using broadcast intents.
 */
public class Audio71300_PlaylistManager extends IntentService
{
    /**
     * Obtained in onCreate and used by every broadcast, so the broadcast methods need onCreate to
     * have run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * only a CANCEL intent sets it.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy cancel the current loader or expander from the
     * main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the playlist survives between service instances in the same process and is
     * reachable through getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED intent
     * read it as their STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audio71300_PlaylistManager()
    {
        super("Audio71300_PlaylistManager");
        // UNKNOWN stays in memory only; nothing is written to preferences until setStatus is
        // called.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.action.LOAD", null,
                context, Audio71300_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies a
        // positive limit; intents built here never produce STALE.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null and leaves status unchanged (still LOADING) when the loader ends cancelled. It
     * also returns null with STALE, NOT_FOUND or ERROR_LOADING, and the caller reports that
     * status in PLAYLIST_NOT_LOADED.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A new loader replaces the previous one, so a cancel from the main thread always targets
        // the load now running.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // The clock is read before load, so time spent opening does not count toward the
                // age. Example: max age 86400000 and a timestamp 25 h old gives age 90000000, so
                // the playlist is STALE and is never read.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // A positive max age marks older (or future-dated) playlists as stale
                    final long age = currentTimeMillis - this.loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent stores it as the shared
                    // playlist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Static so that any component of the app can read the status the service last stored; it
     * returns UNKNOWN when no status has been saved yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (!sharedPreferences.contains("STATUS")) {
                return playlistStatus;
            }
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Shared by the action strings, the broadcast actions and the preferences file name, but not
     * by the extra keys, which use the prefix without Audio71300.
     */
    public static String getPrefix()
    {
        return "com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.";
    }

    /**
     * Sets the playlist that a later EXPAND expands or that SAVE writes.
     */
    static void setSharedPlaylist(final Playlist sharedPlaylist) {
        Audio71300_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips saving and goes straight to
        // ERROR_SAVING, and the error broadcast leaves out a null filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader now wraps the playlist being saved; onDestroy skips cancelling it while
            // the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Memory and preferences are updated together so that readStatus in other components sees the
     * same status the broadcasts report.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status, so callers set the error status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.ERROR");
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

    static Playlist getSharedPlaylist() {
        return Audio71300_PlaylistManager.sharedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled; a pending or running load is stopped by
        // setting its state field directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // The 24-hour default (86400000 ms) applies only when the intent lacks the extra;
                // createLoadIntent always supplies 0.
                final Playlist playlist = this.loadPlaylist(filename, intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                // Checked after the load, so a CANCEL that arrived mid-load replaces whatever
                // status loadPlaylist set with CANCELLED_LOADING; an expander cancelled by an
                // earlier CANCEL also counts.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before sending, so receivers of PLAYLIST_LOADED can fetch the
                        // playlist with getSharedPlaylist.
                        Audio71300_PlaylistManager.sharedPlaylist = playlist;
                        loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist sharedPlaylist = Audio71300_PlaylistManager.sharedPlaylist;
                if (sharedPlaylist != null) {
                    final String playlistId = sharedPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an id it cannot find,
                    // including the default 0.
                    final int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // passes this check and then ends in ERROR_SAVING inside savePlaylist.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    // Checked before any resources are read, so a CANCEL received earlier in this
                    // instance stops the expand before it starts.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sharedPlaylist.id);
                        return;
                    }
                    else if (sharedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The metadata is copied from the shared playlist so that the
                                // expanded playlist keeps its author, artwork, description and
                                // category.
                                this.expander.author = sharedPlaylist.author;
                                this.expander.artwork = sharedPlaylist.artwork;
                                this.expander.description = sharedPlaylist.description;
                                this.expander.category = sharedPlaylist.category;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // Checked after expand returns, so a cancel during expansion discards the
                    // result and sends no PLAYLIST_EXPANDED.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before it becomes the shared
                        // playlist and before the broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // version.
                            Audio71300_PlaylistManager.sharedPlaylist = expanded;
                            expandedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after PLAYLIST_EXPANDED is sent, so the status then moves on
                            // from EXPANDED to SAVED or ERROR_SAVING.
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // With no shared playlist, the error broadcast carries neither a filename nor a
                // playlist id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else {
                if ("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.action.SAVE".equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    // Saves whichever playlist the last LOAD, EXPAND or setSharedPlaylist left in
                    // the shared field.
                    this.savePlaylist(Audio71300_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"));
                    return;
                }
                // Cancellation is handled in onStartCommand
                if ("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.action.CANCEL".equals(action)) {}
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and it reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

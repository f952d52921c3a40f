/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. The intent's action picks the path. A load reads a named file through a
 * PlaylistLoader and checks its age. An expand builds a new playlist from four string-array
 * resources around the current playlist. A save writes the current playlist to a file. Each step
 * records its outcome with setStatus, which also persists it to SharedPreferences so the static
 * helpers can read it from other components, while cancel requests are acted on in onStartCommand
 * so they reach a loader or expander that is already running.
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

public class Audio71232_PlaylistManager extends IntentService {

    /**
     * Extra keys for request and broadcast intents; EXTRA_STATUS carries a PlaylistStatus name,
     * and unlike the actions these keys do not contain the "Audio71232" segment.
     */
    private static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_ITEMS_RESID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Request actions; ACTION_CANCEL is acted on in onStartCommand and ignored by onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.action.CANCEL";
    /**
     * Preferences file that keeps the last status under the key STATUS, written by storeStatus and
     * read by readStatus.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Broadcast actions all start with the string returned by getActionPrefix, so a receiver can
     * match them by that prefix.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.ERROR";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so once set every later load or expand handled by this instance reports
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the status; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Hold the latest loader and expander created on the worker thread so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audio71232_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio71232_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
     * maxAge > 0, so a playlist loaded through this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio71232_PlaylistManager.ACTION_LOAD, null, context, Audio71232_PlaylistManager.class);
        intent.putExtra(Audio71232_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio71232_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent processes queued intents one at a time, so a
            // cancel waiting behind a running load would only be seen after that load had
            // finished.
            if (Audio71232_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is the one savePlaylist created to write the file, so
        // it is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio71232_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio71232_PlaylistManager.EXTRA_FILENAME);
                // A missing extra falls back to DEFAULT_MAX_AGE_MILLISECS (one day).
                long maxAge = intent.getLongExtra(Audio71232_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Audio71232_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading, so a FRESH playlist already passed to
                    // AudioService.onPlaylistLoaded is still reported as CANCELLED_LOADING and
                    // never becomes currentPlaylist; an expander left over from an earlier expand
                    // counts here too.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // status here is whatever loadPlaylist last set: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio71232_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The local copy keeps the same playlist for the whole expansion even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Audio71232_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;
                    // The four resource ids name parallel string arrays that are passed to expand
                    // together.
                    final int fileResId = intent.getIntExtra(Audio71232_PlaylistManager.EXTRA_ITEMS_RESID, 0);
                    final int titleResId = intent.getIntExtra(Audio71232_PlaylistManager.EXTRA_TITLES_RESID, 0);
                    final int descriptionResId = intent.getIntExtra(Audio71232_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, 0);
                    final int trackTypeResId = intent.getIntExtra(Audio71232_PlaylistManager.EXTRA_TRACK_TYPES_RESID, 0);
                    final String filename = intent.getStringExtra(Audio71232_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs a non-empty filename; a null filename still passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(Audio71232_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An earlier cancel ends the request before any resources are read.
                    if (cancelled) {
                        Audio71232_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        Audio71232_PlaylistManager.this.broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources resources;
                        if (currentPlaylist != null && (resources = getResources()) != null) {
                            // Stored in the field before expanding so a cancel arriving during
                            // expand can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] streamItems = resources.getStringArray(fileResId);
                                String[] streamTitles = resources.getStringArray(titleResId);
                                String[] streamDescriptions = resources.getStringArray(descriptionResId);
                                String[] streamTrackTypes = resources.getStringArray(trackTypeResId);
                                playlistExpander.title = currentPlaylist.title;
                                playlistExpander.source = currentPlaylist.source;
                                playlistExpander.description = currentPlaylist.description;
                                playlist = playlistExpander.expand(streamItems, streamTitles, streamDescriptions, streamTrackTypes).build();
                            }
                        }
                    }
                    // if the expander exists and was cancelled...
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; broadcastPlaylistExpanded then makes the new
                        // playlist current, and the save that follows writes that same playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio71232_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio71232_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (Audio71232_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled by onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and is fresh. Otherwise it returns null with
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING if the loader was
     * cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading so the load's own duration does not add to the
                // playlist's age.
                long time = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // If max age is nonzero and either the created_at timestamp is in the future
                    // (which should never happen) or is older than max age...
                    long playlistAge = time - playlistLoader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 25 hours before time, the age is
                    // 90,000,000, which is over the limit, so the result is STALE; a timestamp
                    // later than time gives a negative age and is also STALE.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that replaces the playlistLoader field, writes it, then
     * broadcasts either PLAYLIST_SAVED or an error carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Besides broadcasting, makes the loaded playlist current so later expand and save requests
     * use it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio71232_PlaylistManager.ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(Audio71232_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audio71232_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status sent is whatever loadPlaylist last set.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio71232_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio71232_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audio71232_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio71232_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio71232_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio71232_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(Audio71232_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio71232_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio71232_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio71232_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio71232_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status can be read through readStatus as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(Audio71232_PlaylistManager.STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(Audio71232_PlaylistManager.SHARED_PREFERENCES_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string is only ever written
     * by storeStatus as an enum name, which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(Audio71232_PlaylistManager.SHARED_PREFERENCES_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(Audio71232_PlaylistManager.STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(Audio71232_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Matches the start of every action and broadcast constant above, but not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so it reflects the last step even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while a load or expand is still in progress, or when one was left without a later
     * status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or expand is in progress; ACTION_SAVE writes SAVING before savePlaylist
     * starts.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product is computed in int arithmetic and
     * fits below 2^31 before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}

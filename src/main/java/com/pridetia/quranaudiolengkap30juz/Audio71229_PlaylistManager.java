/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome as a local broadcast. onStartCommand catches CANCEL before it is queued and sets
 * volatile flags, so the worker can see them while it is busy. The latest playlist is kept in a
 * static field: load and expand write it, and save and expand read it. Every status change goes to
 * the status field and to SharedPreferences, where the static readers pick it up from any context.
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

public class Audio71229_PlaylistManager

extends IntentService {
 /**
  * Set on the main thread by onStartCommand and read on the worker thread, so it must stay
  * volatile. Nothing in this class resets it to false.
  */
 private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Kept in a field, not a local, so CANCEL and onDestroy can reach the expander that is
     * currently running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds whichever loader ran last, for load or for save. onDestroy reads the status to tell
     * which kind it is.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status;


/**
 * Sends the failure to local receivers, with the current status name showing which step failed.
 * Filename and playlist id are added only when known, so receivers must allow either to be
 * missing.
 */
private void broadcastError(String filename, String playlistId)
{
    Intent intent = new Intent();
    // The prefix plus "broadcast.ERROR" gives the same namespace as the PLAYLIST_LOADED and
    // PLAYLIST_EXPANDED actions written out in full below.
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
    if(filename != null)
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    if(playlistId != null)
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
}

private void broadcastSaved(String filename)
{
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
}

/**
 * Returns null when the file is missing or unreadable, when the store is cancelled or reports an
 * error, or when the stored copy is older than maxAgeMillis ms. Status ends as FRESH, STALE, NOT_FOUND or
 * ERROR_LOADING.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis)
{
    // The loader is stored in the field before load so that CANCEL or onDestroy can mark it
    // cancelled while it is loading.
    playlistStore = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader playlistloader = playlistStore;
    Playlist playlist = null;
    // The loader was created just above, so this branch always runs; every outcome below sets a
    // status except a cancelled, non-failed load.
    if(playlistloader != null) {
        PlaylistStatus errorStatus;
        try {
            // The clock is read before load, so the age is measured from when the request started.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // When the loader was cancelled without failing, no status is set here and null is
            // returned. onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
            if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                // age of the stored playlist; a max age of 0 accepts any age
                long age = now - playlistStore.timestamp;
                // With maxAgeMillis = 60000, a copy written 90000 ms ago is STALE. A negative age, meaning
                // the timestamp is in the future, is also STALE.
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The playlist is read only after the age check, so a stale copy is never handed
                // to AudioService.
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if(playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        catch(FileNotFoundException filenotfoundexception) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only from the two catch blocks, because the success path returns inside the try.
        setStatus(errorStatus);
    }

    return playlist;
}

/**
 * Saves the playlist and announces PLAYLIST_SAVED, or sets ERROR_SAVING and sends an error
 * broadcast. A null playlist, a null filename or an empty filename skips straight to the error,
 * with the filename, possibly null, attached.
 */
private void savePlaylist(Playlist playlist, String filename)
{
    if(playlist != null && filename != null && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a load. Because status is SAVING at this point, onDestroy
        // will not mark this saver cancelled.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if(playlistStore == null)
        {
            return;
        }
        try {
            if(false)
                throw new IOException();
            else
                playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // The early return keeps the error lines below for the failure paths only.
            return;
        }
        catch(IOException ioexception)
        {
            // After the stack trace is printed, execution falls through to ERROR_SAVING below.
            ioexception.printStackTrace();
        }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);

}

/**
 * Every status change goes through here, so the in-memory field and the persisted value stay equal
 * for this instance.
 */
private void setStatus(PlaylistStatus status)
{
    this.status = status;
    writeStatus("STATUS", status);
}

private void writeStatus(String key, PlaylistStatus playlistStatus)
{
    SharedPreferences sharedPreferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager", Context.MODE_PRIVATE);
    if(sharedPreferences != null)
    {
        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
        if(editor != null)
        {
            editor.putString(key, playlistStatus.name());
            // commit writes the value before returning, so a readStatus call made right after a
            // broadcast already sees the new status.
            editor.commit();
        }
    }

}

    /**
     * Static, so it survives between intents and service instances within the process. It is read
     * by SAVE, by EXPAND and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

static Playlist getCurrentPlaylist() {
    return currentPlaylist;
}

static boolean isExpanding(ContextWrapper contextwrapper)
{
    return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
{
    PlaylistStatus playlistStatus = readStatus(contextwrapper);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
{
    PlaylistStatus playlistStatus = readStatus(contextwrapper);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
}

/**
 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a PlaylistStatus
 * constant name makes valueOf throw IllegalArgumentException.
 */
static PlaylistStatus readStatus(ContextWrapper contextwrapper)
{
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextwrapper.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus playlistStatus1 = playlistStatus;
    if(sharedPreferences != null)
    {
        playlistStatus1 = playlistStatus;
        if(sharedPreferences.contains("STATUS"))
            playlistStatus1 = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus1;
}

static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
}

public Audio71229_PlaylistManager() {
    super("Audio71229_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
}

/**
 * A max age of 0 skips the stale check in loadPlaylist, so a load started through this helper
 * never ends as STALE.
 */
static Intent newLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.action.LOAD", null, context, Audio71229_PlaylistManager.class);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
}

/**
 * The error and saved actions append "broadcast.ERROR" or "broadcast.PLAYLIST_SAVED" to this
 * string, so receivers must use the same prefix.
 */
public static String getActionPrefix() {
    return "com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.";
}

@Override
public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent reaches the worker, so every broadcast helper can rely on
    // this being set.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy()
{
    // A loader is cancelled only while it is pending or running, and never during SAVING, so a
    // save in progress is not flagged on shutdown.
    if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
        playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        playlistExpander.cancel();
    super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent)
{
    // IntentService passes each queued intent to this method in turn, on its single worker thread.
    // Any action other than LOAD, EXPAND or SAVE falls through without effect.
    if(intent != null) {
        String s = intent.getAction();
        if("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.action.LOAD".equals(s)) {
            setStatus(PlaylistStatus.LOADING);
            s = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
            // If a caller leaves out the max age, this default applies instead of 0. Only the
            // newLoadIntent path turns the age check off.
            long maxAgeMillis = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(s == null || "".equals(s)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s, null);
                return;
            }
            Playlist playlist = loadPlaylist(s, maxAgeMillis);
            // The global flag is checked as well as the loader and expander, so a CANCEL that
            // arrived while this intent waited in the queue still gives CANCELLED_LOADING.
            if(cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s, null);
                return;
            }
            if(playlist != null)
            {
                Intent localIntent = new Intent();
                localIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", s);
                localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(localIntent);
            } else {
                Intent localIntent = new Intent();
                localIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // Receivers tell NOT_FOUND, STALE or ERROR_LOADING apart by this status name.
                localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
                localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(localIntent);                
            }
            return;
        }
        if("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.action.EXPAND".equals(s))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist most recently loaded or expanded. With no such
            // playlist it ends in ERROR_EXPANDING with no ids attached.
            Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                Playlist expandedPlaylist = null;
                // Each id names a string-array resource. The four arrays are passed to expand in
                // the order files, titles, descriptions, track types.
                int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                s = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                boolean saveAfterwards = false;
                // A missing filename extra gives null, which passes this test. The save then
                // rejects null and ends in ERROR_SAVING.
                if(!"".equals(s)) {
                    saveAfterwards = intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if(sourcePlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander starts from the source playlist's id and title, then copies
                        // its author and description, so the expanded playlist keeps the source's
                        // metadata.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if(playlistExpander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.description = sourcePlaylist.description;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // The order is: AudioService is told first, then currentPlaylist is replaced
                    // and the broadcast sent, and only then the optional save runs. That save
                    // moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded result.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        if(saveAfterwards) {
                            savePlaylist(expandedPlaylist, s);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        }
        if("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.action.SAVE".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            // The filename comes only from the intent. A SAVE with no filename, or with no current
            // playlist, ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"));
            return;
        }
        if("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.action.CANCEL".equals(s));
    }
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
    // CANCEL is handled here on the main thread, because an intent queued for onHandleIntent would
    // wait behind the very work it is meant to stop.
    if(intent != null && "com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
        cancelled = true;
        if(playlistStore != null)
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(playlistExpander != null)
            playlistExpander.cancel();
        // This requests a stop, and onDestroy then repeats the cancellation checks. The CANCEL
        // intent is still passed on to super below, so it is queued as well.
        stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
}
}

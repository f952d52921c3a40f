/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-app receivers through local broadcasts. onHandleIntent
 * dispatches on the action string. LOAD reads a saved file through a Playlist.PlaylistLoader and
 * checks its age, EXPAND builds a new playlist from four resource string arrays named in the
 * intent, and SAVE writes the current playlist to a file. Every status change goes through
 * setStatus, which also persists it to shared preferences so other components can query progress
 * through the static readStatus-based helpers. A CANCEL intent is caught in onStartCommand on the
 * main thread, so it can flag and cancel work that is already running.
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

public class Audio71258_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. It is set after a successful load or expand,
     * and it is the source playlist that EXPAND and SAVE read.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this on the worker thread. broadcastError sends this in-memory copy as its STATUS
     * extra; the static helpers read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent on the main thread and read by the worker. Nothing in this class
     * resets it, so once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * A new loader is created for each load or save, so that a cancel from onStartCommand or
     * onDestroy reaches the operation in flight.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Assigned only by EXPAND, but LOAD also checks it for cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio71258_PlaylistManager() {
        super("Audio71258_PlaylistManager");
    }

    /**
     * The intent sets a max age of 0, which disables the age check in loadPlaylist. Without this
     * extra, onHandleIntent would fall back to one day (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                                   context,
                                   Audio71258_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.FILENAME",
                        playlistFilename);

        // The cast stores the extra as a long so that getLongExtra finds it; an int extra would
        // not match, and the one-day default would be used instead.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS",
                        (long) 0);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader is cancelled or
     * failed. The status field then says which case applied, except for a cancelled loader, which
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null)
            try {
                // The clock is read before loading so that time spent reading the file is not
                // counted in the playlist's age.
                long expiryCheckTime = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // A cancelled loader sets no status here, leaving LOADING; onHandleIntent then
                // notices the cancellation and reports it.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with a max age of 86,400,000, an age of 86,400,001 or -5 gives
                    // STALE, while an age of 86,400,000 is accepted. With a max age of 0, any age
                    // is accepted.
                    long playlistAge = expiryCheckTime - playlistStore.timestamp;

                    // A positive max age rejects playlists saved too long ago (or in the future)
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before its superclass IOException; a
                // missing file gets its own NOT_FOUND status, and any other I/O error becomes
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Works from any component with a context, regardless of which service instance wrote the
     * status. It returns UNKNOWN when no status has been stored, and valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.pridetia.quranaudiolengkap30juz." + "Audio71258.PlaylistManager",

                                                                            Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            returnStatus = PlaylistStatus.valueOf(preferences.getString("STATUS",
                                                                        PlaylistStatus.UNKNOWN.name()));

        return returnStatus;
    }

    /**
     * Prefixes every action and broadcast name. Extra keys use the separate
     * "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra." prefix, so senders and
     * receivers must build those keys that way.
     */
    public static String getActionPrefix() {
        return "com.pridetia.quranaudiolengkap30juz." + "Audio71258.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio71258_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
     * followed by an error broadcast; the filename in that broadcast may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null)
                return;

            try {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                // Returning here keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the preference is written synchronously, so both copies
     * hold the new value by the time the method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.FILENAME",
                        filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz." + "Audio71258.PlaylistManager",

                                                             Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes on the calling thread, which is the worker thread for every
                // setStatus call in this class.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the failure status first, as
     * each caller here does. Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.STATUS",

                        status.name());

        if (filename != null)
            intent.putExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.FILENAME",
                            filename);

        if (playlistId != null)
            intent.putExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.PLAYLIST_ID",
                            playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio71258_PlaylistManager.currentPlaylist;
    }

    /**
     * The check reads the persisted status, so it reflects the last value written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here as well.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent, so the broadcast methods can rely on this being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is marked cancelled unless the status is SAVING. A pending or running
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING &&
            playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                Playlist playlist = null;

                // LOADING is persisted before the extras are read, so the status helpers report
                // progress even when the filename then turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.FILENAME");
                // The default of 86,400,000 ms (one day) applies only when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (playlistFilename != null && !"".equals(playlistFilename))
                    playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(playlistFilename, null);

                    return;
                }

                // Cancellation wins over a result. Even a playlist that loaded and set FRESH ends
                // here with status CANCELLED_LOADING and an error broadcast.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(playlistFilename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_LOADED");

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before broadcasting, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.FILENAME",
                                                 playlistFilename);
                        broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.PLAYLIST_ID",
                                                 playlist.id);
                        broadcastManager.sendBroadcast(
                                broadcastIntent);
                    }
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING, and also a failed loader, whose
                    // status is ERROR_LOADING too.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(
                            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.STATUS",

                                             status.name());

                    broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.FILENAME",
                                             playlistFilename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier load, expand or setCurrentPlaylist
                // call; without one it fails at once with ERROR_EXPANDING.
                Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                final String playlistId = sourcePlaylist.id;

                // A missing resource id extra yields 0, which is not a valid resource id, so
                // getStringArray below would throw Resources.NotFoundException.
                final int filesArrayId = intent.getIntExtra(
                        "com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.FILES_RES_ID", 0);
                final int titlesArrayId = intent.getIntExtra(
                        "com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.TITLES_RES_ID", 0);
                final int descriptionsArrayId = intent.getIntExtra(
                        "com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesArrayId = intent.getIntExtra(
                        "com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.FILENAME");

                // A save follows only when the flag is true and the filename is not empty. A null
                // filename passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                        "com.pridetia.quranaudiolengkap30juz." +
                        "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist;

                // The flag is checked once before expanding. A cancel that arrives during
                // expansion is caught through expander.isCancelled below.
                if (cancelled) {
                    playlist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, sourcePlaylist.id);

                    return;
                } else {
                    Resources resources = sourcePlaylist != null ? getResources() : null;

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                                   sourcePlaylist.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesArrayId);
                            String[] titles = resources.getStringArray(titlesArrayId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types, and the expander's result is built into a new playlist.
                            playlist = expander.expand(files,
                                          titles,
                                          descriptions,
                                          trackTypes).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                }

                // Expander cancellation wins over a built playlist, and the error broadcast
                // carries the source playlist's id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified before currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(getActionPrefix() +
                                                  "broadcast.PLAYLIST_EXPANDED");

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra.PLAYLIST_ID",

                                                 playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                // The static current playlist is saved. If none exists, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.pridetia.quranaudiolengkap30juz." + "PlaylistManager" + ".extra." + "FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for each start request, so intercepting CANCEL
        // here lets it act immediately instead of waiting behind the intent being handled. The
        // intent is still passed to super and queued, but onHandleIntent does nothing for it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // stopSelf asks for the service to stop, which leads to onDestroy and its own
            // cancellation checks once the system stops the service.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

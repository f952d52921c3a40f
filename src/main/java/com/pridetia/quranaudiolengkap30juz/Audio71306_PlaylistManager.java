/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread and reports each
 * outcome through local broadcasts. A load reads a file through PlaylistLoader and keeps it only
 * if it is recent enough. An expand fills the current playlist's tracks from four string-array
 * resources through PlaylistExpander, and can save afterwards. A save writes the current playlist.
 * The current playlist lives in a static field that callers reach through the static accessors,
 * and every status change is also written to shared preferences so that readStatus and the is*
 * helpers can report it. Cancel intents are caught in onStartCommand on the main thread, which
 * sets a flag and cancels the active loader or expander.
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

public class Audio71306_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.";
    static final String ACTION_LOAD_PLAYLIST = "com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILE_NAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.ERROR";
    private static final String SHARED_PREFS = "com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 86,400,000 ms is 24 hours. It is the default age limit when a load intent carries no max-age
     * extra.
     */
    private static final long MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so it is shared by every instance and by callers and outlives a single service run.
     * A successful load or expand sets it, and so does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * An in-memory copy of the last status. It is written on the worker thread and read in
     * onDestroy on the main thread, hence volatile, and its name goes into the status extra of
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy change these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelRequested;

    public Audio71306_PlaylistManager() {
        super("Audio71306_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio71306_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * All three helpers read the persisted status rather than the field. They work without a
     * running instance and report the last step, which may be long finished.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = readStatus(contextWrapper);
        return (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = readStatus(contextWrapper);
        return (stat == PlaylistStatus.LOADING)
                || (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = readStatus(contextWrapper);
        return (stat == PlaylistStatus.SAVING)
                || (stat == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // The stored string comes from writeStatus as an enum name, so valueOf can map it
                // back. A missing key leaves UNKNOWN.
                stat = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return stat;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a loader that is still loading or saving
        // is marked cancelled so that its work stops.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = LoadState.CANCELLED;
                }
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set before anything else, so callers see LOADING for the whole step, including
                // the error path below.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Without the extra the limit is 24 hours. createLoadIntent passes 0, which
                // disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        MAX_AGE_MILLISECS);
                Playlist playlist = null;
                Intent broadcastIntent;
                // A null or empty name skips loading and reports ERROR_LOADING through an error
                // broadcast.
                if ((fileName != null) && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // The cancel may have come in during the load from onStartCommand. The
                    // expander test covers one left from an earlier expand in this instance.
                    if (cancelRequested || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // On success the result becomes the current playlist, and receivers get the
                    // file name and id. No further status is set, so it stays FRESH from
                    // loadPlaylist.
                    if ((playlist != null)) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Reached when loadPlaylist returned null without a cancel. The status is
                // NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the loader had not
                // finished, and it is sent so receivers can tell why.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared static playlist. If there is none, the error
                // broadcast carries no id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // All four array ids must be supplied. A missing one stays 0, which no
                    // resource uses, and the getStringArray call below would then throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    Intent broadcastIntent;
                    String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // Saving needs the flag and a name other than "". A null name passes this
                    // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(fileName)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion starts ends the step at once with
                    // CANCELLED_EXPANDING.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so that onStartCommand or onDestroy can cancel it
                            // during expand. Folder, source and title are copied from the playlist
                            // being expanded.
                            expander = new PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] files = res
                                        .getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                expander.folder = playlist.folder;
                                expander.source = playlist.source;
                                expander.title = playlist.title;
                                expandedPlaylist = expander.expand(files,
                                        titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while expand was running, before a partly
                    // built result can be published.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // AudioService gets the expanded playlist before the broadcast goes out
                        // and before it replaces the current playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current. If there is none, or the name is null or
                // empty, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio71306_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILE_NAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is busy with an earlier intent. The flag stays set for the rest of this
        // instance.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id asks the whole service to stop even if other intents are
            // still queued.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status name is always included so receivers can tell which step failed. The file name
     * and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the load was cancelled, was still running, found the file too old, or the
     * file was missing or unreadable, and the status records which of these happened. The loader
     * is stored in the field so a cancel can reach it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long started = System.currentTimeMillis();
                loader.load(this, fileName);
                // Only a load that finished and was not cancelled is checked for age. Otherwise
                // the status stays LOADING and null is returned.
                if (!(loader.isCancelled() || loader.isRunning())) {
                    // Age is measured from before the load began. Example: started 1,000,000,000
                    // and timestamp 913,600,000 give age 86,400,000. That equals a 24-hour max
                    // and is accepted; one millisecond more is rejected.
                    long age = started - loader.timestamp;
                    // A positive max age rejects files older than it (or dated in the future).
                    if (!(maxAge > 0 && (age < 0 || age > maxAge))) {
                        // FRESH is set and AudioService is told before the caller makes this the
                        // current playlist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fne) {
                // Caught before IOException, its superclass, so a missing file gives NOT_FOUND
                // instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader with one that holds the playlist, so onDestroy and onStartCommand act on
     * the save. Success sets SAVED and sends a saved broadcast. Bad input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean saveSuccessful = false;
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    saveSuccessful = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saveSuccessful) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Memory and preferences are updated together. Broadcasts read the field, and readStatus reads
     * the preferences.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        writeStatus(PREF_STATUS, stat);
    }

    private void writeStatus(String key, PlaylistStatus stat) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, stat.name());
                // commit writes synchronously, so a receiver that calls readStatus after the next
                // broadcast already sees this status.
                prefsEditor.commit();
            }
        }
    }
}

/*
 * Runs playlist jobs one at a time on the background thread of an Android IntentService: loading a
 * playlist file, expanding the current playlist from four string-array resources, and saving it to
 * a file. Each job passes through setStatus, which keeps the status in a field and also persists
 * it to SharedPreferences, so the static readStatus helpers can report progress to other
 * components without a reference to the service. Results go out as local broadcasts (loaded, not
 * loaded, expanded, saved, error) whose status extra is read from the status field at send time.
 * The static currentPlaylist is written by a successful load or expand and is the input of later
 * EXPAND and SAVE jobs. CANCEL intents are acted on in onStartCommand on the main thread, by
 * flagging the running loader or expander.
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

public class Audio71301_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, and kept in a field so the main thread can mark it
     * cancelled while a job is still running.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so a playlist loaded by one instance of the service is still the input of EXPAND or
     * SAVE after that instance has been destroyed and another one created.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio71301_PlaylistManager() {
        super("Audio71301_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with no action or with an unknown action fall through every branch and leave the
        // status untouched.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if ("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.action.LOAD".equals(action)) {
                currentStatus = PlaylistStatus.LOADING;
                setStatus(currentStatus);
                filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAge = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over the load result: even a playlist that was
                    // read fully is thrown away and reported as CANCELLED_LOADING.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        currentStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(currentStatus);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced only on success, so a failed or stale
                            // load leaves the previous playlist available to EXPAND and SAVE.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
                            String playlistId = playlist.id;
                            loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created; the error
                    // broadcast then carries no filename extra.
                    currentStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(currentStatus);
                    sendError(filename, null);
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.action.EXPAND".equals(action)) {
                currentStatus = PlaylistStatus.EXPANDING;
                setStatus(currentStatus);
                // Expansion always works from whatever currentPlaylist holds, so a LOAD must have
                // succeeded first, or setCurrentPlaylist must have been called.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                } else {
                    playlistId = null;
                }
                Playlist expandedPlaylist;
                if ((sourcePlaylist != null)) {
                    // All four ids must name string-array resources, because getStringArray throws
                    // Resources.NotFoundException otherwise and nothing here catches it; the
                    // default 0 is not a valid resource id.
                    int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename other than "". A null filename with
                    // the flag set still gives true, and savePlaylist then ends in ERROR_SAVING.
                    if (("".equals(filename)) || (!intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = true;
                    }
                    // This check comes before any resources are read, so a cancel that arrived
                    // earlier stops the job without any expansion work.
                    if (cancelled) {
                        currentStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(currentStatus);
                        sendError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while expand is building.
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel that reaches the expander while build runs is caught here: the
                    // result is dropped and CANCELLED_EXPANDING is reported instead of EXPANDED.
                    if ((expander == null) || (!expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            currentStatus = PlaylistStatus.EXPANDED;
                            setStatus(currentStatus);
                            // AudioService receives the expanded playlist, and it does so before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save happens after the expanded broadcast, so listeners hear of
                            // the expansion first, followed by PLAYLIST_SAVED or ERROR from the
                            // save.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            currentStatus = PlaylistStatus.ERROR_EXPANDING;
                            setStatus(currentStatus);
                            sendError(null, playlistId);
                        }
                        return;
                    } else {
                        currentStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(currentStatus);
                        sendError(null, playlistId);
                    }
                } else {
                    currentStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(currentStatus);
                    sendError(null, playlistId);
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.action.SAVE".equals(action)) {
                currentStatus = PlaylistStatus.SAVING;
                setStatus(currentStatus);
                // SAVE always writes the shared currentPlaylist; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // mark a save that is under way as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
                loader.state = LoadState.CANCELLED;
            }
        }
        // Only an expander that is pending or running is cancelled; one that has already finished
        // is not touched.
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on cancel, failure, a stale timestamp, a missing file or an IOException. Cancel
     * sets no status, so the status stays LOADING; failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The new loader replaces the field before load starts, so a cancel from onStartCommand
        // reaches this load and not an older one.
        loader = new PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) {
            return playlist;
        }
        try {
            // now is read before load, so the age does not include the time spent opening.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) {
                return playlist;
            }
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: now 100,000 and timestamp 10,000 give an age of 90,000 ms, which passes the
            // one-day default of 86,400,000. A timestamp of 200,000 gives -100,000, which is
            // stale. A maxAgeMillis of 0 or less turns this check off.
            long age = now - loader.timestamp;
            // A playlist older than the allowed age, or with a timestamp in the future, is stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the caller broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and goes straight
        // to ERROR_SAVING at the end.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving loader, which is why onDestroy checks for
            // SAVING before it cancels the loader.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                // The return skips the shared failure path below, which handles both rejected
                // arguments and an IOException from save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy match after each
     * call. Callers must set the status before sendError, because the broadcast reads the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        String prefsName = "com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager";
        SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes the change synchronously, so the persisted status is already in
                // place before the job goes on and a reader in another component can see it.
                editor.commit();
            }
        }
    }

    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        // The STATUS extra is always present; the filename and playlist id extras are added only
        // when they are not null.
        String statusName = status.name();
        errorIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", statusName);
        if (filename != null) {
            errorIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    public static String getActionPrefix() {
        // Covers the action and broadcast names only; the extra keys use a different prefix
        // without the Audio71301 part.
        return "com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.";
    }

    /**
     * Lets other classes supply the playlist that EXPAND and SAVE work on without loading it
     * through this service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status and not the field, so it works from any ContextWrapper even when
     * no instance of the service exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = readStatus(wrapper);
        if ((savedStatus != PlaylistStatus.LOADING) && (savedStatus != PlaylistStatus.EXPANDING)) {
            return false;
        }
        return true;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        String prefsName = "com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager";
        SharedPreferences preferences = wrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (preferences != null) {
            String key = "STATUS";
            boolean hasStatus = preferences.contains(key);
            if (hasStatus) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name; a missing key falls back to UNKNOWN.
                savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return savedStatus;
    }

    /**
     * True for SAVING or EXPANDING only; LOADING gives false here.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = readStatus(wrapper);
        if ((savedStatus != PlaylistStatus.SAVING) && (savedStatus != PlaylistStatus.EXPANDING)) {
            return false;
        }
        return true;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return savedStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.action.LOAD", null, context, Audio71301_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist skip the staleness check, so a playlist loaded
        // through this intent is never reported as STALE.
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    // Cancel requests are handled here, on the main thread, so they reach a job that is still running.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL intent also reaches onHandleIntent through super.onStartCommand, but that
        // branch does nothing there.
        if (intent != null) {
            String action = intent.getAction();
            String cancelAction = "com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.action.CANCEL";
            if (cancelAction.equals(action)) {
                // Setting the flag and marking the loader and expander here lets the worker thread
                // see the cancel while it is still busy with a job queued earlier.
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call must stay, because that is how IntentService queues the intent for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Results go out as local broadcasts and through static
 * AudioService hooks. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as readStatus and isExpanding can check progress from
 * any component with a context. The loaded or expanded playlist is kept in a static field, which
 * is the source for later expand and save requests. A CANCEL intent is handled in onStartCommand
 * on the main thread, where it flags the loader or expander that the worker is using.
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

public class Audio71264_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus; broadcastError copies it into EXTRA_STATUS, so
     * callers must set the status before they broadcast an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives each service instance, which the framework destroys once its queue
     * drains; expand and save read it as their source playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker after a load and before
     * an expand.
     */
    private volatile boolean cancelled;

    public Audio71264_PlaylistManager() {
        super("Audio71264_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
     * accepted however old its timestamp is; without the extra the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audio71264_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * data is not stale; otherwise it returns null, leaving status STALE, ERROR_LOADING or
     * NOT_FOUND, or LOADING when the loader was cancelled, and the caller detects that case.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;

            try {
                // Taken before load() runs, so the time spent reading does not count towards the
                // playlist's age.
                long now = System.currentTimeMillis();
                
                loader.load(this, file);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp two days old, age is
                    // 172,800,000, so the result is STALE and null. A timestamp in the future
                    // gives a negative age, which is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // On a fresh load AudioService is told before onHandleIntent broadcasts,
                        // so the service has the playlist by the time receivers react.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // A playlist has finished loading.
                        // Notify the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Reads the persisted status, so it works without the service running. It returns UNKNOWN when
     * nothing is stored yet, and Enum.valueOf throws IllegalArgumentException if the stored name
     * is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                                           PREFERENCES_KEY,
                                           Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                status = 
                   PlaylistStatus.valueOf(sharedPrefs.getString(
                                            STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the source for a later expand or save without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without writing.
     * Otherwise the playlist is wrapped in a loader that writes it; because status is SAVING
     * meanwhile, onDestroy leaves this loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);            
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first and the preference second, so the in-process value and what
     * readStatus sees from other components match once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously rather than in the background; callers run on the worker
     * thread, so the wait does not block the main thread.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_KEY,
                                           Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each identifier is added only when non-null. Load and save errors therefore carry a
     * filename, and expand errors carry a playlist id when the source was known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Public so receivers registered with LocalBroadcastManager can match these actions; they are
     * sent only inside the app process.
     */
    public static final String ERROR_BROADCAST_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Common start of the action strings, exposed through getActionPrefix; the EXTRA_ keys use a
     * shorter prefix.
     */
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.";

    private static final String LOAD_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.action.EXPAND";
    private static final String CANCEL_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.action.CANCEL";

    public static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * String-array resource ids for an expand request. A missing extra reads as 0, which
     * getStringArray rejects with Resources.NotFoundException, so an expand intent must carry all
     * four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PREFERENCES_KEY = "com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used when a LOAD intent lacks the max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the framework calls onCreate before onHandleIntent, so every
        // broadcast helper can rely on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {       
        // A loader is left alone while status is SAVING so a save in progress finishes writing;
        // otherwise a pending or running load is stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null &&
               (loader.isPending() || loader.isRunning())) {
            // The loader is in a state where it can be cancelled.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // The expander is in a state where it can be cancelled.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD sets LOADING before validating the filename, so an empty name moves the status from
        // LOADING to ERROR_LOADING.
        if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(
                                         EXTRA_MAX_AGE_MILLISECS,
                                         DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the result. A cancel that arrives after a fresh load
            // still reports CANCELLED_LOADING, even though AudioService has already been given the
            // playlist.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                   (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }             
            else if (playlist != null) {

                // A playlist has finished loading.
                // Broadcast the event.
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load, so a failed load keeps
                    // the previous playlist as the source for expand and save.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Reached when loadPlaylist returned null without a cancel; the status extra tells
                // receivers why, for example STALE or NOT_FOUND.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } 
        else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once, so the source stays fixed even if another caller
            // replaces currentPlaylist during the expand.
            Playlist source = currentPlaylist;
            Playlist target = null;
            String playlistId = null;

            if (source != null) {
                playlistId = source.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                                             EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                                           EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING, false);
            // Only an empty filename turns saving off; a null filename keeps it on, and
            // savePlaylist then reports ERROR_SAVING.
            if ("".equals(filename)) {
                saveAfterExpanding = false;
            }            
                       
            // A cancel that arrived before this point skips the resource reads and the expansion.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            }
            else if (source != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the source's id, title, author, category and
                    // description, expands the four resource arrays into tracks, and build()
                    // produces the target playlist.
                    expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = source.author;
                        expander.category = source.category;
                        expander.description = source.description;
                        target = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expansion wins over any target that was built, so a cancelled expand
            // never replaces currentPlaylist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }           
            else if (target != null) {
                // AudioService is told first, then currentPlaylist is replaced by the target, so a
                // later SAVE writes the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);
                
                // A playlist has been expanded.
                // Notify the audio service.
                AudioService.onPlaylistExpanded(target);
                
                if (target != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = target;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, target.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving happens within the same intent, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(target, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (SAVE_ACTION.equals(action)) {            
            // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);            
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. This
     * lets CANCEL take effect while the worker is busy; the intent is still passed on to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();     
                }
                // onDestroy then repeats the cancellation for any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Based on the persisted status, so it answers for whichever request last wrote a status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True while a LOAD or EXPAND request is the last recorded step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True while a SAVE or EXPAND request is the last recorded step.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }
}

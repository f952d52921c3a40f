/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a status name is stored in a private
 * SharedPreferences file so other components can poll it through readStatus and the is* helpers. A
 * load reads a saved playlist, rejects it when it is too old, and on success makes it the shared
 * static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources, replaces it, and can then save it. A cancel request is caught in
 * onStartCommand on the main thread and flags whichever loader or expander the worker is using.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio71291_PlaylistManager extends IntentService {
    
    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist. It outlives a single service run within the process, and an expand needs
     * it to be set first.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent creates them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    

    /**
     * Set only by an ACTION_CANCEL in onStartCommand, and checked by both the load and expand
     * branches.
     */
    private volatile boolean cancelled;

    public Audio71291_PlaylistManager() {
        super("Audio71291_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
     * maxAge is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71291_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing, failed or cancelled, with the matching
     * status already set. A cancelled load sets no status here, because onHandleIntent checks
     * cancellation afterwards and records it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist audioPlaylist = null;
        
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return audioPlaylist;
        }

        try {
            // The time is taken before load() so that time spent loading does not count toward the
            // playlist's age.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                // Check staleness
                long age = now - playlistFile.timestamp;
                // Example with maxAge of one day (86,400,000 ms): a timestamp 25 hours old gives
                // an age of 90,000,000, which is more than maxAge, so the status becomes STALE. A
                // timestamp in the future gives a negative age and is also treated as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {

                    setStatus(PlaylistStatus.STALE);
                    return audioPlaylist;

                } else {

                    // Fresh enough to use
                    audioPlaylist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist here, while the loaded and
                    // not-loaded broadcasts are sent later by the caller.
                    AudioService.onPlaylistLoaded(audioPlaylist);

                    // Broadcast messages are sent in onHandleIntent()
                }
            } else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return audioPlaylist;
    }
    
    /**
     * Reads the status persisted by putStatus. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // The preferences file is named after ACTION_PREFIX without its trailing dot. putStatus
        // must derive the same name or the two would use different files.
        String prefsName = getActionPrefix().substring(0, getActionPrefix().length() - 1);
        SharedPreferences prefs = wrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        
        return result;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components supply the playlist that a later ACTION_EXPAND or ACTION_SAVE works
     * on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio71291_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist, or a null or empty filename, ends at once with ERROR_SAVING and an error
     * broadcast that carries no playlist id.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }
        
        // Replacing playlistFile here means a later cancel or onDestroy acts on this save rather
        // than on an earlier load.
        playlistFile = new Playlist.PlaylistLoader(toSave);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Persist the new status
     * 
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before persisting so that a broadcast sent right after this call
        // reports the new status.
        status = newStatus;
        
        // Persist the new status so the UI can check it later
        putStatus(PREF_STATUS, newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is set in onCreate, which the service lifecycle runs before any intent
        // is handled.
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Save the current status to the preferences so the UI can check it when requested
     * @param key
     * @param status
     */
    private void putStatus(String key, PlaylistStatus status) {
        String prefsName = getActionPrefix().substring(0, getActionPrefix().length() - 1);
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the following
                // broadcast and pollers never read an older value afterwards.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * The current status name is attached so receivers can tell which failure occurred (loading,
     * saving, expanding or cancelled).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status rather than a service field, so any component can
     * call them without a running service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Besides prefixing actions and broadcasts, this also names the preferences file: the same
     * string minus its final dot.
     */
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.";

    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID 
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID 
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS 
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID 
            = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING 
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String ACTION_SAVE 
            = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL 
            = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD 
            = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND 
            = ACTION_PREFIX + "action.EXPAND";
    
    private static final String BROADCAST_PREFIX 
            = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED 
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED 
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR 
            = BROADCAST_PREFIX + "ERROR";

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Obtained once per service instance, and used by every broadcast method.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default allows the playlist to be up to one day
                // old. createLoadIntent always passes 0, which disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first and overrides any status that loadPlaylist
                    // set, including FRESH on a load that finished just before the cancel.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    } else if (newPlaylist == null) {
                        // Sent for stale, missing, failed or unreadable playlists; EXTRA_STATUS
                        // tells the receiver which of these happened.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                        
                    } else {
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, so failures
                            // keep the previous playlist.
                            currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Uses a local copy so that a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expansion.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                String currentPlaylistId = null;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    currentPlaylistId = playlistToExpand.id;
                    
                   // Each resource id defaults to 0 when absent, and all four are passed to
                   // getStringArray below, so the sender must supply every one of them.
                   final int filesResId = intent
                                .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent
                                .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);    
                    boolean saveAfterExpanding = false;
                    
                    // Saving is only considered when the filename is not empty. A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources res = getResources();
                            if (res != null) {

                                // Expand using the currentPlaylist
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);                                
                                if (playlistExpander != null) {

                                    // Get the file, title etc.
                                    final String[] theStreamSources = res.getStringArray(filesResId);
                                    final String[] theTitles = res.getStringArray(titlesResId);
                                    final String[] theDescriptions = res.getStringArray(descriptionsResId);
                                    final String[] theTrackTypes = res.getStringArray(trackTypesResId);

                                    playlistExpander.description = playlistToExpand.description;                                    
                                    // The source, title, description and track-type arrays are
                                    // passed in that order to expand(), and build() produces the
                                    // new playlist.
                                    expandedPlaylist = playlistExpander.expand(theStreamSources, theTitles, theDescriptions, theTrackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrived during expand() discards the result, leaving
                    // currentPlaylist unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // This is called with the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current only after AudioService has
                            // been notified above.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        
                        if (saveAfterExpanding) {
                            // Status moves on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when its input
                // is invalid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // The loader is cancelled by setting its state directly; loadPlaylist and
                    // onHandleIntent see it through isCancelled().
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Finish now so onDestroy() is called
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save in progress is left to
        // finish. A running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
}

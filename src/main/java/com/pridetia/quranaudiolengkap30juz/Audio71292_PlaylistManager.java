/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time, and reports
 * each outcome through local broadcasts. A LOAD intent reads a playlist file and accepts it only
 * if it is recent enough, then stores it as the static current playlist. An EXPAND intent builds a
 * larger playlist from that current playlist plus four string-array resources, passes it to
 * AudioService and may save it. A SAVE intent writes the current playlist to a file. Each step
 * records a status both in a field and in shared preferences, and the static helpers read the
 * stored value back. EXPAND and SAVE need a current playlist set earlier by a load, an expansion
 * or setCurrentPlaylist.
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

public class Audio71292_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, so
     * volatile makes the latest value visible there.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand and never cleared in this class, so once set it
     * holds for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with other classes through the
     * accessors below.
     */
    private static Playlist currentPlaylist;

    private static final String ACTIONS_PREFIX =
        "com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.";
    private static final String INTENTS_PREFIX =
        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";

    /**
     * Preferences file holding the last status, so other components can query progress without
     * binding to the service.
     */
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    public static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = INTENTS_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = INTENTS_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = INTENTS_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = INTENTS_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = INTENTS_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENTS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = INTENTS_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = INTENTS_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENTS_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a LOAD intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;  // 24 hrs

    @SuppressWarnings("unused")
	public Audio71292_PlaylistManager() {
        super("Audio71292_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	return ACTIONS_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio71292_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so any file that loads is accepted
        // as FRESH.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored text is not the name of a PlaylistStatus constant, and putStatusPref always stores
     * name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            String playlistStatusString =
                prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
        }
        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Because the status is persisted, a value such as EXPANDING stays stored until a later
     * setStatus replaces it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
            playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
            playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Stored before any work, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A null or empty filename stores ERROR_LOADING and sends an error broadcast
                // carrying that same filename.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load returns; any cancel flag stores CANCELLED_LOADING,
                // replacing whatever status loadPlaylist set, even FRESH.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers NOT_FOUND, STALE and ERROR_LOADING; the broadcast carries
                // the status name so receivers can tell them apart.
                if (playlist == null) {
                    broadcastPlaylistNotLoaded(filename);
                    return;
                }

                if (playlist != null) {
                    // This also makes the loaded playlist the current one.
                    broadcastPlaylistLoaded(filename, playlist);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Resources resources = null;
                // Read once, so a setCurrentPlaylist from another thread cannot change which
                // playlist is expanded part way through.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                String trackTypes[] = null;
                String files[] = null;
                String titles[] = null;
                String descriptions[] = null;
                boolean doSaveAfterExpanding = false;
                String filename = null;
                
                if (playlistToExpand != null) {
                	playlistId = playlistToExpand.id;
                
                	// Each id defaults to 0 when the extra is missing, and getStringArray throws
                	// Resources.NotFoundException for an id with no array, so callers must supply
                	// all four.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                	filename = intent.getStringExtra(EXTRA_FILENAME);
                	// "".equals(null) is false, so a null filename with the save flag set still
                	// enables saving; savePlaylist then rejects it and reports ERROR_SAVING.
                	doSaveAfterExpanding = !"".equals(filename)
                			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistToExpand.id);
                		return;
                	} else if (playlistToExpand != null) {
                		resources = getResources();
                		if (resources != null) {
                			// The expander receives only id and title here; description, author
                			// and artwork are copied from the source playlist below.
                			playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                			if (playlistExpander != null) {
                				files = resources.getStringArray(filesResId);
                				titles = resources.getStringArray(titlesResId);
                				descriptions = resources.getStringArray(descriptionsResId);
                				trackTypes = resources.getStringArray(trackTypesResId);
                				// Copy the details of the playlist being expanded
                				playlistExpander.description = playlistToExpand.description;
                				playlistExpander.author = playlistToExpand.author;
                				playlistExpander.artwork = playlistToExpand.artwork;
                				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                			}
                		}
                	}
                } else {
            		// Without a current playlist there is nothing to expand, so the error
            		// broadcast carries neither a filename nor a playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                	return;
                }

                // A cancelled expander wins over a built playlist, so a result produced while
                // cancelling is discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; the broadcast then makes the expanded playlist
                    // current, so a later SAVE intent writes the expanded version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    if (doSaveAfterExpanding) {
                        // Moves the status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist stores SAVING again itself, and reports ERROR_SAVING if there is no
                // current playlist or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling was already handled in onStartCommand when this intent arrived, so
            	// nothing is left to do once it reaches the queue.
            	;
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone while the status is SAVING; otherwise a loading or
        // saving loader is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        // onStartCommand runs on the main thread as each intent arrives, before queuing, so CANCEL
        // reaches the loader and expander mid-task instead of waiting behind them in the queue.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the playlist only when it loads, is not cancelled and is young enough; the time is
     * taken before loading, so age = start time - loader.timestamp, e.g. a file stamped 90,000,000
     * ms earlier with the default 86,400,000 ms limit is STALE and yields null.
     */
    private Playlist loadPlaylist(String playlistJsonUri, long maxAgeMillisecs) {
        Playlist playlistLoaded = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, playlistJsonUri);
                // A cancelled load that did not fail leaves the status at LOADING, and
                // onHandleIntent then replaces it with CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    playlistLoaded = null;
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = currentTimeMillis - playlistLoader.timestamp;
                    // A max age of 0 or less skips the check; a negative age, from a timestamp
                    // later than the start time, counts as STALE.
                    if (maxAgeMillisecs <= 0l || (age >= 0l && age <= maxAgeMillisecs)) {
                        playlistLoaded = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlistLoaded);
                    } else {
                        playlistLoaded = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                playlistLoaded = null;
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
                playlistLoaded = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlistLoaded;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onStartCommand and onDestroy act on the saving loader
            // rather than an earlier one.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        // Reached on invalid input or an IOException from save; the successful path returns early
        // above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored value is in place before the
     * next step and before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatusPref(STATUS_PREF, playlistStatus);
    }

    private void putStatusPref(String key, PlaylistStatus playlistStatus) {
        SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor playlistManagerPrefsEditor = playlistManagerPrefs.edit();
            if (playlistManagerPrefsEditor != null) {
                playlistManagerPrefsEditor.putString(key, playlistStatus.name());
                playlistManagerPrefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver calling getCurrentPlaylist sees this playlist;
        // playlist must be non-null because its id is read below.
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist so receivers learn why nothing was loaded.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so each caller stores the matching status with setStatus before
        // calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
}

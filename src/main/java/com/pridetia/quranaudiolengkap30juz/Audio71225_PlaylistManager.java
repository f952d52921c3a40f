/*
 * Runs playlist jobs one at a time on the IntentService worker thread: load a playlist file,
 * expand the loaded playlist from string-array resources, or save it. All three jobs share the
 * static currentPlaylist. A load stores its result there, an expand reads it and replaces it, and
 * a save writes it out, so an expand only succeeds after a successful load or a setCurrentPlaylist
 * call. Each step records a PlaylistStatus both in a field and in a private SharedPreferences
 * file, which readStatus and the isLoading/isSaving/isExpanding helpers read back. Results go out
 * as local broadcasts. A cancel intent is caught on the main thread in onStartCommand, which flags
 * the running loader or expander; the worker checks those flags after its blocking step.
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

/**
 * An {@link IntentService} that loads, expands and saves the current playlist in the
 * background and reports the results through local broadcasts.
 */
public class Audio71225_PlaylistManager extends IntentService {
    
    /**
     * Namespace shared by every broadcast and command action; the extras below use a different
     * prefix, so the two are not interchangeable.
     */
    public static String getActionPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.";
    }
    
    /**
     * Sent by broadcastError, always with EXTRA_STATUS, and with the filename and playlist id only
     * when they are known.
     */
    public static final String ACTION_BROADCAST_ERROR = 
            getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Command actions dispatched in onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = 
    		getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = 
    		getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = 
    		getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = 
    		getActionPrefix() + "action.CANCEL";
    
    public static final String EXTRA_FILENAME = 
    		"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = 
    		"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A long in milliseconds; zero or a negative value turns off the age check in loadPlaylist,
     * and a missing extra defaults to 86400000 (one day).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays used by ACTION_EXPAND; a missing extra is read as id 0.
     */
    public static final String EXTRA_FILES_RES_ID = 
    		"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
    		"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME passes the non-empty test in the expand branch.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = 
    		"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    
    /**
     * Name of the SharedPreferences file holding the last status; readStatus can open it from any
     * context, not only from this service.
     */
    private static final String STATUS_PREF_NAME = 
    		"com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager";
    /**
     * readStatus looks the key up by the literal "STATUS", so this value and that literal must
     * stay equal.
     */
    static final String STATUS_PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives a single service instance and can be reached through
	 * getCurrentPlaylist and setCurrentPlaylist; load and expand replace it, and save writes it.
	 */
	private static Playlist currentPlaylist;
    // The status (most recent command) visible to clients
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the running load or save; volatile because onStartCommand and onDestroy change its
     * state from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the running expand, stored so that a cancel from the main thread can reach it.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set by ACTION_CANCEL and not cleared anywhere here, so every later intent on this instance
     * takes its cancelled branch.
     */
    private volatile boolean cancelled;
    
    /**
     * Broadcasts sent through this stay inside the app's own process.
     */
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds an intent that loads the playlist from the given file,
	 * whatever its age.
	 */
    static Intent createLoadIntent(Context context, String externalPlaylistFilename) {
        // A zero max age makes loadPlaylist skip the staleness test, which applies only when
        // maxAgeMilliSecs > 0.
        Intent intent = new Intent(ACTION_LOAD, null, 
        		context, Audio71225_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, externalPlaylistFilename);
        // Set zero max age for a forced update
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
    public Audio71225_PlaylistManager() {
		super("Audio71225_PlaylistManager");
	}

	/**
     * Reads this context's SharedPreferences file to find the latest
     * status code written to disk by the playlist manager.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	// UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if the
    	// stored name matches no constant.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPref = context.getSharedPreferences(STATUS_PREF_NAME,
                MODE_PRIVATE);
        if(statusPref != null) {
        	if(statusPref.contains("STATUS")) {
        		String statusName = statusPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        		status = PlaylistStatus.valueOf(statusName);
        	}
        }
    	return status;
    }
    
    /**
     * Is the playlist manager currently loading?
     */
    static boolean isLoading(final ContextWrapper context) {
    	// EXPANDING counts as loading here and also as saving in isSaving.
    	PlaylistStatus status = readStatus(context);
    	if(status != null) {
    		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
    			return true;
    		}
    	}
    	return false;
    }

	/**
	 * Replaces the shared playlist that ACTION_SAVE writes and ACTION_EXPAND reads.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
     * Is the playlist manager currently saving?
     */
    static boolean isSaving(final ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	if(status != null) {
    		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Is the playlist manager currently expanding?
     */
    static boolean isExpanding(final ContextWrapper context) {
    	// Only EXPANDING matches; LOADING and SAVING do not.
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	/**
     * Returns the Playlist object if a playlist is currently loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast path relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is not cancelled.
    	if(status != PlaylistStatus.SAVING) {
    		// The loader is stopped only when the status is not SAVING, and only by setting its
    		// state directly; the expander is cancelled whatever the status.
    		if(loader != null) {
    			if(loader.isRunning() || loader.isPending()) {
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    		}
    	}
		if(builder != null) {
			if(builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if(intent != null) {
	        // Intents arrive here one after another on the worker thread; a cancel intent also
	        // lands here and does nothing.
	        final String action = intent.getAction();
	        
	        if(ACTION_LOAD.equals(action)) {
	        	
	        	// Persisted first, so isLoading reports true for the whole blocking read.
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A missing extra means one day; createLoadIntent always sends 0.
	        	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
	        	if(filename != null && !"".equals(filename)) {
	        		
	        		// Reads and parses the playlist file; returns null if it
	        		// could not be loaded or is too old.
	        		Playlist mainPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
	        		
	        		// Cancellation is checked before the result, so a cancelled load reports
	        		// CANCELLED_LOADING and leaves currentPlaylist untouched even if loadPlaylist
	        		// returned a playlist.
	        		if(cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
		        	else if((loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
	        		else if(mainPlaylist != null) {
	        			
	        			if(mainPlaylist != null) {
	        				final Intent broadcast = new Intent();
	                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        				// currentPlaylist is replaced before sending, so receivers calling
	        				// getCurrentPlaylist see the new playlist.
	        				Audio71225_PlaylistManager.currentPlaylist = mainPlaylist;
	        				broadcast.putExtra(EXTRA_FILENAME, filename);
	        				broadcast.putExtra(EXTRA_PLAYLIST_ID, mainPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	        			}
	                    
	        		}
	        		else {
	        			final Intent broadcast = new Intent();
	                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	                    broadcast.putExtra(EXTRA_STATUS, status.name());
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(broadcast);
	        		}
	        		
	        	}
	        	else {
	        		// A null or empty filename ends the load at once; with a null name the error
	        		// broadcast carries no filename extra.
	        		status = PlaylistStatus.ERROR_LOADING;
	        		writeStatusPref(STATUS_PREF_STATUS, status);
	        		broadcastError(filename, null);
	        	}
	        	
	        }
	        else if(ACTION_EXPAND.equals(action)) {
	        	
	        	// Persisted before the source check, so all three is* helpers report true while
	        	// expansion runs.
	        	status = PlaylistStatus.EXPANDING;
	        	writeStatusPref(STATUS_PREF_STATUS, status);
	        	
	        	// The playlist to expand
	        	Playlist sourcePlaylist = Audio71225_PlaylistManager.currentPlaylist;
	        	if(sourcePlaylist != null) {
		        	// Kept for the error broadcasts sent after the builder has run.
		        	String sourcePlaylistId = sourcePlaylist.id;
		        	
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	boolean saveAfterExpanding = false;
		        	// A null filename also passes this test; savePlaylist later turns a null or
		        	// empty name into ERROR_SAVING.
		        	if(!"".equals(filename)) {
		        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	}
		        	
		        	// Builds the expanded playlist from the string array resources.
		        	Playlist expandedPlaylist = null;
		        	// A cancel that arrived before expansion returns early, keeping the unexpanded
		        	// currentPlaylist.
		        	if(cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, sourcePlaylist.id);
		        		return;
		        	}
		        	else if(sourcePlaylist != null) {
		        		Resources resources = getResources();
		        		if(resources != null) {
		        			// Stored in the field so that onStartCommand and onDestroy can cancel
		        			// it while expand runs.
		        			builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
		        			if(builder != null) {
			        			// All four arrays go to expand unchanged; any rule linking their
			        			// lengths lies with Playlist.PlaylistExpander.
			        			String[] files = resources.getStringArray(filesResId);
			        			String[] titles = resources.getStringArray(titlesResId);
			        			String[] descriptions = resources.getStringArray(descriptionsResId);
			        			String[] trackTypes = resources.getStringArray(trackTypesResId);
			        			// The expander is built with only the id and title, so the
			        			// remaining metadata is copied across from the source.
			        			builder.description = sourcePlaylist.description;
			        			builder.author = sourcePlaylist.author;
			        			builder.artwork = sourcePlaylist.artwork;
			                    expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
		        			}
		        		}
		        	}
		        	
		        	// Checked after expand returns, so a cancel during expansion wins over a built
		        	// result.
		        	if((builder != null && builder.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, sourcePlaylistId);
		        	}
		        	else if(expandedPlaylist != null) {
		        		// Order of steps: status EXPANDED, AudioService notified, currentPlaylist
		        		// replaced and broadcast, then an optional save that moves the status on
		        		// to SAVING and then SAVED or ERROR_SAVING.
		        		setStatus(PlaylistStatus.EXPANDED);
		        		// AudioService is given the expanded playlist.
		        		AudioService.onPlaylistExpanded(expandedPlaylist);
		        		if(expandedPlaylist != null) {
		        			final Intent broadcast = new Intent();
	                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			Audio71225_PlaylistManager.currentPlaylist = expandedPlaylist;
		        			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    broadcastManager.sendBroadcast(broadcast);
		        		}
		        		if(saveAfterExpanding) {
		        			savePlaylist(expandedPlaylist, filename);
		        		}
		        	}
		        	else {
			        	// Reached when build returned null or getResources gave null.
			        	status = PlaylistStatus.ERROR_EXPANDING;
		        		writeStatusPref(STATUS_PREF_STATUS, status);
			        	broadcastError(null, sourcePlaylistId);
		        	}
	        	}
	        	else {
	        		// No playlist was loaded, so there is nothing to expand; the error carries
	        		// neither a filename nor an id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        	
	        }
	        else if(ACTION_SAVE.equals(action)) {
	        	// The status is written here and again inside savePlaylist; a null currentPlaylist
	        	// or a missing filename ends as ERROR_SAVING.
	        	status = PlaylistStatus.SAVING;
	        	writeStatusPref(STATUS_PREF_STATUS, status);
	        	savePlaylist(
	        			currentPlaylist,
	        			intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if(ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand.
	        }
    	}
    	
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
    	// the job that is running now instead of waiting behind it.
    	if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if(loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if(builder != null) {
    			builder.cancel();
    		}
    		// The cancel intent is still passed on to super.onStartCommand after stopSelf.
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private void savePlaylist(final Playlist playlistToSave,
    		final String playlistFileName) {
    	// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
    	if(playlistToSave != null && playlistFileName != null && !"".equals(playlistFileName)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Held in the loader field like a load; onDestroy leaves it running because the status
        	// is SAVING.
        	loader = new Playlist.PlaylistLoader(playlistToSave);
        	if(loader == null) {
        		return;
        	}
    		try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
				// Returning here skips the error path below; an IOException falls through to
				// ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
    }

    /**
     * Updates both the field, which broadcastError reads, and the preference file, which
     * readStatus reads.
     */
    private void setStatus(final PlaylistStatus s) {
    	status = s;
    	writeStatusPref(STATUS_PREF_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(final String externalPlaylistFilename) {
    	final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_FILENAME, externalPlaylistFilename);
	    broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Puts in the current status name, so callers set the status before calling.
     */
    private void broadcastError(final String externalPlaylistFilename, 
    		final String sourcePlaylistId) {
    	
    	final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_STATUS, status.name());
    	if(externalPlaylistFilename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, externalPlaylistFilename);
    	}
    	if(sourcePlaylistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
	    broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * commit writes synchronously, so once this returns readStatus sees the new value.
     */
    private void writeStatusPref(final String key, final PlaylistStatus playlistStatus) {
    	SharedPreferences pref = 
            	getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if(pref != null) {
        	SharedPreferences.Editor editor = pref.edit();
        	if(editor != null) {
    	    	editor.putString(key, playlistStatus.name());
    	    	editor.commit();
        	}
        }
    }
    
    
    /**
     * Loads the playlist from the given file. Returns null if the file is
     * missing, could not be read or is older than maxAgeMilliSecs.
     */
    private Playlist loadPlaylist(final String externalPlaylistFilename, 
    		final long maxAgeMilliSecs) {
    	Playlist loadedPlaylist = null;
    	// A fresh loader for each call, stored in the field so a cancel can reach it.
    	loader = new Playlist.PlaylistLoader();
    	if(loader != null) {
    		try {
				// Taken before reading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				
				// Read and parse the playlist file synchronously
				// (this method is invoked by the service's worker thread.)
				loader.load(this, externalPlaylistFilename);
	            
				// When reading and parsing finish, check the results.
				if(!(loader.isCancelled() || loader.hasFailed())) {
					// Example: with timestamp 1000 and now 90000000 the age is 89999000, above the
					// 86400000 default, giving STALE and null. A negative age (a timestamp in the
					// future) is stale too, while maxAge 0 skips the test.
					long ageMilliSecs = now - loader.timestamp;
					if(maxAgeMilliSecs > 0 && 
							(ageMilliSecs < 0 || 
							ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
		            	return null;
					}
					// FRESH is set and AudioService told only on this path; a cancelled load that
					// has not failed sets no status and returns null.
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    		
    	}
    	return loadedPlaylist;
    }
    
}

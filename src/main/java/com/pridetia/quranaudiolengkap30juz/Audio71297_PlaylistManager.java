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
 * Purpose: The PlaylistManager class is responsible for the loading,
 * 			expanding and saving of playlists.
 */
public class Audio71297_PlaylistManager extends IntentService {
	
	// Commands used by PlaylistManager Intents and BroadCasts
	public static final String ACTION_LOAD   = "com.pridetia.quranaudiolengkap30juz.Audio71297.PlaylistManager.action.LOAD";
	/**
	 * Handled one at a time on the IntentService worker thread.
	 */
	public static final String ACTION_SAVE   = "com.pridetia.quranaudiolengkap30juz.Audio71297.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.pridetia.quranaudiolengkap30juz.Audio71297.PlaylistManager.action.EXPAND";
	/**
	 * Acted on in onStartCommand, so it takes effect while another request is still running.
	 */
	public static final String ACTION_CANCEL = "com.pridetia.quranaudiolengkap30juz.Audio71297.PlaylistManager.action.CANCEL";
	
	// Parameters used by Intents
	public static final String EXTRA_FILENAME        = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID    = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID   = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID     = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS    = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";

	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process see them. Extras:
	 * SAVED has FILENAME; NOT_LOADED has STATUS and FILENAME; LOADED has FILENAME and PLAYLIST_ID.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED     = "com.pridetia.quranaudiolengkap30juz.Audio71297.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED    = "com.pridetia.quranaudiolengkap30juz.Audio71297.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * EXPANDED carries PLAYLIST_ID only. ERROR carries STATUS, plus FILENAME and PLAYLIST_ID when
	 * they are non-null.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.pridetia.quranaudiolengkap30juz.Audio71297.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.pridetia.quranaudiolengkap30juz.Audio71297.PlaylistManager.broadcast.ERROR";

	// Key under which the status is stored in SharedPreferences
	public static final String STATUS = "STATUS";
	
	
	// Private stuff
	private static final String INTENT_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71297.PlaylistManager.";
	
	
	/**
	 * This private static field holds a reference to the Playlist that was most recently
	 * loaded or expanded by the PlaylistManager.  It will remain set to that
	 * playlist until another playlist is loaded or expanded, or this private field is set to
	 * null.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/** This private field is set to true to tell the PlaylistManager to cease all activity */
	private volatile boolean cancelled;

	/**
	 * Mirrors the value stored in SharedPreferences. The static is* methods read only the stored
	 * copy, so other classes can query it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	
	
	/**
	 * Constructor 1 : Sets the name property of the IntentService
	 */
    public Audio71297_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio71297_PlaylistManager");
    }
    

    
	
	/**
	 * Methods  : createLoadIntent
	 * Purpose  : This method is used to create an Intent that loads a Playlist.
	 * Parameters
	 * ----------
	 * Context context: A wrapped context, usually a reference to the active activity
	 * String filename: The name of the file from which the playlist is to be loaded.
	 * 
	 * Return value
	 * ------------
	 * An Intent to load a playlist.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent i = new Intent(ACTION_LOAD,null,context,Audio71297_PlaylistManager.class);		
		i.putExtra(EXTRA_FILENAME,filename);
		// A maxAge of 0 disables the age check. Intents without this extra get 24 hours instead
		// (86400000 ms).
		i.putExtra(EXTRA_MAX_AGE_MILLISECS,(long) 0);
		return i;
	}

	

	
	/**
	 * Method   : loadPlaylist
	 * Purpose  : This private method loads a playlist
	 * Parameters
	 * ----------
	 * 1. String filename:     the name of the file that holds the playlist
	 * 2. long   maxAge:       the longest length of time the saved playlist will
	 *                         be used. Set to 0 to allow for no limit.
	 * Return value
	 * ------------
	 * The loaded playlist (if found). Returns null on failure or if not found.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Kept in the field so onStartCommand and onDestroy can cancel it while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Get the current time (used to compute the age of the loaded file)
				long currentTime = System.currentTimeMillis();
				
				// If file found, then load into a new playlist
				loader.load(this,filename);
				// If the loader reports cancellation, no status is set here and the caller's
				// LOADING stays in place.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						
						// Get the age of the playlist based on 
						// (current time - last modified time)
						long ageOfPlaylist = currentTime - loader.timestamp;
						
						// A negative age means the file's modified time is ahead of the clock, and
						// it counts as stale. Example: maxAge 86400000 and a file modified 25 h
						// ago gives age 90000000, so it is STALE and null is returned.
						if (maxAge > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAge)) {
							// The saved playlist is too old to be used
							playlist = null;
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// The playlist is queued with AudioService here, before onHandleIntent
							// checks for cancellation.
							AudioService.onPlaylistLoaded( playlist );
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			
			catch (FileNotFoundException f) {
				// File not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				// IO Exception - some kind of error happened; report out and end
				// everything gracefully
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	
	/**
	 * Method   : readStatus
	 * Purpose  : This method centralises all the multi-step processes required to
	 *            read the status of the PlaylistManager
	 * Parameters
	 * ----------
	 * ContextWrapper cw
	 * 
	 * Return value
	 * ------------
	 * A parsed PlaylistStatus value taken from SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		
		// Must use the same file name and mode as putStatus.
		SharedPreferences pref = cw.getSharedPreferences(INTENT_PREFIX,Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, so
			// renaming a PlaylistStatus constant affects values already stored.
			value = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}	
		
		return value;
	}
	
	/**
	 * Method   : getActionPrefix
	 * Purpose  : This publicly-exposed method returns the fixed prefix of all the
	 *            Service Constants used by Android intents for Playlist Management
	 * Parameters
	 * ----------
	 * None
	 * 
	 * Return value
	 * ------------
	 * A static prefix
	 */
	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}
	

	/**
	 * Method   : setLoadedPlaylist
	 * Purpose  : This method allows the loaded playlist to be 
	 *            overwritten or emptied.
	 * Parameters
	 * ----------
	 * Playlist playlist - can be null
	 * 
	 * Return value
	 * ------------
	 * None
	 */
	static void setLoadedPlaylist( Playlist playlist ) {
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * Method   : isExpanding
	 * Purpose  : This method allows other classes to interrogate
	 *            the status of the PlaylistManager, to determine whether the
	 *            Manager is currently busy with expanding.
	 * Parameters
	 * ----------
	 * ContextWrapper cw: To interrogate the SharedPreferences that record the 
	 * 					  status of the Playlist Manager
	 * 
	 * Return value
	 * ------------
	 * true  - Playlist expansion is taking place; most clients will want to wait
	 *         until the expansion has finished before proceeding.
	 * false - Any other state.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// Counts only EXPANDING; isLoading also counts LOADING.
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Method   : isLoading
	 * Purpose  : This method allows other classes to interrogate
	 *            the status of the PlaylistManager, to determine whether any 
	 *            Playlist loading or expansion is currently happening.
	 * Parameters
	 * ----------
	 * ContextWrapper cw: To interrogate the SharedPreferences that record the 
	 * 					  status of the Playlist Manager
	 * 
	 * Return value
	 * ------------
	 * true - Some sort of loading or expansion is taking place; may want to wait
	 *        until the loading has finished before proceeding.
	 * false - Any other status
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus playlistStatus = readStatus(cw);
		return (playlistStatus == PlaylistStatus.LOADING || 
		        playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Method   : getLoadedPlaylist
	 * Purpose  : This method returns the currently-loaded playlist.
	 * Parameters
	 * ----------
	 * None
	 * Return value
	 * ------------
	 * A Playlist object
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	/**
	 * Method   : isSaving
	 * Purpose  : This method interrogates the current status of the 
	 *            PlaylistManager, to see whether it is currently saving
	 *            a playlist to disk.
	 * Parameters
	 * ----------
	 * 1. ContextWrapper cw: The ContextWrapper instance that contains
	 *    enough information to find the relevant SharedPreferences
	 * 
	 * Return value
	 * ------------
	 * Boolean: true if playlist saving is taking place.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus playlistStatus = readStatus(cw);
		// EXPANDING counts as saving too, since an expand request can end in a save.
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	
	
	/**
	 * Method   : savePlaylist
	 * Purpose  : This private method handles the logic required for the saving
	 * 			  of a playlist.
	 *            
	 * Parameters
	 * ----------
	 * 1. Playlist playlist: the playlist to save
	 * 2. String   filename: the name of the file to use for the playlist
	 * 
	 * Return value
	 * ------------
	 * None
	 */
	private void savePlaylist(Playlist playlist,
							  String filename) {
		
		// Do we have the prerequisites to save the playlist?  (playlist instance
		// and a valid filename)
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Skipped when the playlist or filename is missing; the status then goes straight to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save( this, filename );
				setStatus(PlaylistStatus.SAVED);
				// Status is set before the broadcast so receivers that call readStatus see SAVED.
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Send an error broadcast
		broadcastError(filename,null);
	}
	
	
	/**
	 * Method   : setStatus
	 * Purpose  : This internal method sets the current status of the playlist 
	 *            manager
	 * Parameters
	 * ----------
	 * status: the new status 
	 * 
	 * Return value
	 * ------------
	 * None
	 */
	private void setStatus( PlaylistStatus status) {
		this.status = status;
		// Updates the in-memory field and the shared copy together so the two do not diverge.
		putStatus(STATUS, status);
	}
	
	
	
	/**
	 * Method   : broadcastPlaylistSaved
	 * Purpose  : This method broadcasts for all listeners that PlaylistManager
	 *            has just saved a playlist.
	 * Parameters
	 * ----------
	 * filename: The name of the playlist that was saved.
	 *
	 * Return value
	 * ------------
	 * None
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Method   : putStatus
	 * Purpose  : This method stores a status value in the SharedPreferences
	 *            of the PlaylistManager.
	 *            
	 * Parameters
	 * ----------
	 * aKey: the key under which the status value will be saved
	 * value: the status value to be saved
	 * 
	 * Return value
	 * ------------
	 * None
	 */
	private void putStatus(String aKey, PlaylistStatus value) {

		SharedPreferences pref = getSharedPreferences(INTENT_PREFIX,Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(aKey, value.name());
				// commit() writes synchronously on the calling thread, which is the worker thread
				// in every path here.
				edit.commit();
			}
		}
	}
	
	
	/**
	 * Method   : broadcastError
	 * Purpose  : This method creates an Intent that broadcasts details 
	 * 			  about an error experienced in the PlaylistManager
	 * 
	 * Parameters
	 * ----------
	 * 1. String filename:
	 * 2. String playlistId:
	 * 
	 * Return value
	 * ------------
	 * None
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus before this to report the right status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this being set, so no intent may be handled before
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Method   : onDestroy
	 * Purpose  : This method is executed if the service is terminated (for any reason).
	 * Parameters
	 * ----------
	 * None
	 * 
	 * Return value
	 * ------------
	 * None
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	

	/**
	 * Method   : onHandleIntent
	 * Purpose  : This method is called automatically whenever a new command
	 *            Intent is created.  It is never called directly by the
	 *            developer 
	 * Parameters
	 * ----------
	 * intent: the intent that has just arrived for processing
	 * 
	 * Return value
	 * ------------
	 * None
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	Playlist playlist = null;
	        	String filename;
	        	long maxAge;
	        	
	        	/* Update status */
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	/* Get parameters */
	           	filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit; createLoadIntent always sends 0, meaning
				// no limit.
				maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				/* Check: did we actually get a filename? */
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				
    		    /* Load the playlist */
				playlist = loadPlaylist(filename, maxAge);
				
				// The cancelled flag is never cleared, so once CANCEL arrives, every later load in
				// this instance ends as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}	
				
				/* Broadcast results */
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Update the loaded playlist
						loadedPlaylist = playlist;
						
						// Place the filename and playlist ID in the intent
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
		    		}
				}
				else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
	        } 
	        
	        else if (ACTION_EXPAND.equals(action)) {
	        	Playlist playlist;
	        	String filename;
	        	int    filesResId;
	        	int    titlesResId;
	        	int    descsResId;
                int trackTypesResId;

	        	boolean savePlaylist;
	        	
	        	/* Update status */
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// The expansion starts from the most recently loaded or expanded playlist, so a
	        	// LOAD must come first.
	        	Playlist sourcePlaylist = loadedPlaylist;
	        	playlist = sourcePlaylist;
	        	if (playlist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null,null);
	        		return;
	        	}
	        	
	        	/* Store the ID of the playlist */
	        	String playlistID = playlist.id;
	        	
	        	/* Get the parameters */
	        	filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	descsResId      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename        = intent.getStringExtra(EXTRA_FILENAME);

	        	// A null filename passes this test; savePlaylist then rejects it with
	        	// ERROR_SAVING.
	        	savePlaylist    =  !("".equals(filename)) &&
	        	                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	        	/* Expand the playlist */
	        	String[]        files;
	        	String[]        titles;
	        	String[]        descriptions;
                String[]        trackTypes;

				// Checked before any resources are read; a CANCEL during expansion is caught by
				// the check after expand().
				if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null,playlist.id);
		    		return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
						if (expander != null) {
							// A missing extra leaves the id at 0, which getStringArray rejects
							// with Resources.NotFoundException.
							files        = res.getStringArray(filesResId);
							titles       = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descsResId);
                            trackTypes   = res.getStringArray(trackTypesResId);

							// Carry the source playlist's settings over to the expander before
							// expanding.
							expander.source = playlist.source;
							playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				
				// Returning here leaves loadedPlaylist holding the unexpanded playlist.
				if (expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null,playlistID);
					return;
				}
				
				// Successful completion of expansion
				else if (playlist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
		    		
		    		// Hand the expanded playlist to AudioService
		    		AudioService.onPlaylistExpanded(playlist);
				}
				else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null,playlistID);
		    		return;
				}

				// Broadcast an expansion
	    		if (playlist != null) {
	    			Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Updated before the broadcast so receivers that call getLoadedPlaylist see
					// the expanded playlist.
					loadedPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
	    			
					if (savePlaylist) {
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
	    		}
	        }
	        
	        else if (ACTION_SAVE.equals(action)) {
	        	Playlist playlist;
	        	String filename;
	        	
	        	// savePlaylist sets SAVING again only when its arguments are usable.
	        	setStatus(PlaylistStatus.SAVING);
	        	playlist = loadedPlaylist;
	        	filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist( playlist, filename );
	        }
	        
	        else if (ACTION_CANCEL.equals(action)) {
	        	// Do nothing - this is handled by onStartCommand
	        }
		}
    }
    
    
    /**
	 * Method   : onStartCommand
	 * Purpose  : If the Intent contain a Cancel action, take action to cancel
	 *            the current playlist processing.  Otherwise do nothing.
	 * Parameters
	 * ----------
	 * 1. Intent intent
	 * 2. int flags
	 * 3. int startId
	 * 
	 * Return value
	 * ------------
	 * The value returned by IntentService.onStartCommand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so the worker sees the volatile flags mid-task. The
				// CANCEL intent is still queued below, and onHandleIntent ignores it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service discards requests still waiting in the queue.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	

}

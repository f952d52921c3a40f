/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. The
 * intent action picks the job, and the extras carry the filename, the maximum age and the resource
 * array ids. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll progress through readStatus and the static isX
 * helpers. A successful load or expand stores its result in the static currentPlaylist, which a
 * later expand or save reads. Outcomes go out as local broadcasts. A cancel intent is handled in
 * onStartCommand on the main thread, where it flags the loader, the expander and the cancelled
 * field that the worker checks.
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

public class Audio71318_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read or touch state on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The running job's loader and expander are kept in fields so a cancel or onDestroy on the
	 * main thread can reach them while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Only the cancel path writes this, so once set it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, and every broadcast helper sends through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager."; 
	// extras use a prefix without "Audio71318."
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; 
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; 
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * This is the action prefix without its trailing dot, e.g.
     * "com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager".
     */
    private static final String PREF_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); 
	/**
	 * The key under which setStatus stores the status name in the PREF_FILE preferences.
	 */
	private static final String PREF_PLAYLIST_MANAGER = "STATUS";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	
	/**
	 * Static so it outlives a service instance. The loaded and expanded broadcasts and
	 * setCurrentPlaylist set it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio71318_PlaylistManager() {
		super("Audio71318_PlaylistManager");
	}
	
	/**
	 * Intents with other actions do nothing here, including cancel intents that onStartCommand
	 * passes on to the queue.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // createLoadIntent passes 0 here, which loadPlaylist treats as no age limit.
	            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
	            if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	this.broadcastError(filename, null);
	            	return;
	            }

	            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

	            // This runs after loadPlaylist returns, so a cancel that arrived during the load
	            // replaces whatever status loadPlaylist chose. An expander left cancelled by an
	            // earlier job on this instance also counts.
	            if (cancelled || (loader != null && loader.isCancelled()) 
	            		|| (expander != null && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	this.broadcastError(filename, null);
	            	return;
	            }

	            // A null result keeps the status loadPlaylist chose, such as STALE, NOT_FOUND or
	            // ERROR_LOADING, and the not-loaded broadcast reports it as EXTRA_STATUS.
	            if (playlist != null) {
	                broadcastPlaylistLoaded(filename, playlist);
	            } else {
	            	// playlist is missing, stale or could not be read.
	            	this.broadcastPlaylistNotLoaded(filename);
	            }
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expanding works from the static currentPlaylist. With none, the job ends in
		    	// ERROR_EXPANDING and the error broadcast carries no playlist id.
		    	final Playlist oldPlaylist = currentPlaylist;
		    	String origBaseDir = null;
		    	if (oldPlaylist != null) {
			    	origBaseDir = oldPlaylist.id;
			    	// Missing ids default to 0, which is passed straight to getStringArray below.
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        final String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // A null filename passes this test. savePlaylist then rejects it with
			        // ERROR_SAVING.
			        boolean saveAfterExpanding = ! "".equals(filename)
			        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
			        Playlist newPlaylist = null;
			        if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	this.broadcastError(null, oldPlaylist.id);
		            	return;
			        } else {
				        if (oldPlaylist != null) {
				        	Resources res = getResources();
				        	if (res != null) {
					        	String[] files = null, titles = null, descriptions = null, trackTypes = null;
					        	// The old playlist's metadata is copied onto the expander, and the
					        	// four arrays are handed to expand. build then produces the new
					        	// playlist.
					        	this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					        	if (this.expander != null) {
						        	files = res.getStringArray(filesResId);
						        	titles = res.getStringArray(titlesResId);
						        	descriptions = res.getStringArray(descriptionsResId);
						        	trackTypes = res.getStringArray(trackTypesResId);
					        		this.expander.title = oldPlaylist.title;
					        		this.expander.description = oldPlaylist.description;
					        		this.expander.author = oldPlaylist.author;
					        		this.expander.artwork = oldPlaylist.artwork;
						        	newPlaylist = this.expander
						        			.expand(files, titles, descriptions, trackTypes)
						        			.build();
					        	}
				        	}
				        }
			        }

		            // A cancel during the expand wins over any result, and the error names the
		            // original playlist id.
		            if (this.expander != null && this.expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	this.broadcastError(null, origBaseDir);
		            	return;
		            }
		            
		            if (newPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// hand the expanded playlist to AudioService.
		            	AudioService.onPlaylistExpanded(newPlaylist);

		            	// broadcast only after we've told the AudioService about the expanded playlist.
		                broadcastPlaylistExpanded(filename, newPlaylist);
		                
		                // The save runs on this worker thread after the expanded broadcast, so the
		                // status moves from EXPANDED to SAVING.
		                if (saveAfterExpanding) {
		                	this.savePlaylist(newPlaylist, filename);
		                }
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	this.broadcastError(null, origBaseDir);
		            }
		        } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	this.broadcastError(null, origBaseDir);
		        }
		    } else if (ACTION_SAVE.equals(action)) {
		    	// savePlaylist sets SAVING again, and it reports ERROR_SAVING if no playlist is
		    	// current or the filename is empty.
		    	setStatus(PlaylistStatus.SAVING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        this.savePlaylist(currentPlaylist, filename);
		    }
	    }
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while a
	 * job is still running. super still queues the cancel intent. stopSelf ends the service, and
	 * its onDestroy cancels a running loader or expander.
	 */
	@Override
	public int onStartCommand(Intent aIntent, int flags, int startId) {
		if (aIntent != null) {
		    final String action = aIntent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
	            this.cancelled = true;
	            if (loader != null) {
	            	// The loader is cancelled by setting its state directly, while the expander is
	            	// cancelled through cancel().
	            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	            stopSelf();
		    }
        }
		return super.onStartCommand(aIntent, flags, startId);
	}

	/**
	 * Clean up.
	 */
	@Override
	public void onDestroy() {
		// The service is no longer used and is being destroyed
		if (this.status != PlaylistStatus.SAVING) {
			// During a save the loader is not marked cancelled. Otherwise a loader that is still
			// loading or saving is.
			if (this.loader != null) {
				if (this.loader.isLoading() || this.loader.isSaving()) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Validates the input, saves through a new loader that wraps the playlist, then sets SAVED and
	 * broadcasts. An IOException is printed and ends in ERROR_SAVING with an error broadcast.
	 * Other exceptions are not caught here.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	this.broadcastError(filename, null);
            return;
		}
    	setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
    	if (this.loader == null) {
    		return;
    	}
	    try {
			this.loader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(filename);
	    	return;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	this.broadcastError(filename, null);
	}

	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and the file is fresh
	 * enough. Otherwise it returns null, and the status says why. A cancel without failure leaves
	 * LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
    	if (this.loader == null) {
    		return null;
    	}
	    Playlist playlist = null;
	    long tStart;
	    try {
			tStart = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
	        // With maxAge 86,400,000 and a timestamp 90,000,000 ms before tStart, the age exceeds
	        // maxAge and the result is STALE. A timestamp after tStart gives a negative age, which
	        // is also stale. A maxAge of 0 or less turns the check off.
	        long age = tStart - this.loader.timestamp;
	        if (maxAge > 0L && (age < 0L || age > maxAge)) {
	            setStatus(PlaylistStatus.STALE);
	            return playlist;
	        }
	        playlist = this.loader.getPlaylist(this);
	    	setStatus(PlaylistStatus.FRESH);
	    	// AudioService is told before onHandleIntent sends the loaded broadcast.
	    	AudioService.onPlaylistLoaded(playlist);
	        return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
	        e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
	}
	
	/**
	 * Reads the persisted status, so callers outside this service instance can see it. If the key
	 * is absent the result is UNKNOWN. Enum.valueOf throws if the stored string is not a constant
	 * name, and setStatus only writes names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper
				.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
		    if (settings.contains(PREF_PLAYLIST_MANAGER)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_PLAYLIST_MANAGER, PlaylistStatus.UNKNOWN.name()));
		    }
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	writeStatusPreference(PREF_PLAYLIST_MANAGER, status);
	}
	
	private void writeStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
			  editor.putString(key, status.name());
			  editor.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 makes the load accept the saved file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71318_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
	}

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    	if (playlist == null) {
    		return;
    	}
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist see
        // this playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }    

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status as of the moment of sending, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }    

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio71318_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted preference rather than the instance field, so callers need
	 * only a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio71318_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio71318_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must happen before any broadcast helper runs. onCreate precedes onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	private void broadcastPlaylistExpanded(String filename, Playlist newPlaylist) {
		if (newPlaylist == null) {
			return;
		}
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Updated before sending, so the id in the broadcast matches getCurrentPlaylist.
        currentPlaylist = newPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        this.broadcastManager.sendBroadcast(intent);
	}
	
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }    

    /**
     * Always carries the status. The filename and the playlist id are added only when they are
     * non-null, and expand errors pass the old playlist's id.
     */
    private void broadcastError(String filename, String baseOrParentDir) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (baseOrParentDir != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, baseOrParentDir);
        }
        this.broadcastManager.sendBroadcast(intent);
    }    

}

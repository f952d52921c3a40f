/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result of each request goes out as a local broadcast. Each status change is written both to
 * a field and to shared preferences, so the static readers can report progress to other
 * components. The static currentPlaylist carries the playlist from a LOAD into a later EXPAND or
 * SAVE. A CANCEL intent is caught in onStartCommand on the main thread. There it sets flags that
 * the request already running checks.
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

public class Audio71256_PlaylistManager extends IntentService {

	//Static and final variables
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
    /**
     * Holds the single STATUS key that setStatus writes and readStatus reads.
     */
    private static final String SHARED_PREF_FILE = "com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager";
        
    /**
     * Extra keys are this prefix plus a suffix such as FILENAME or PLAYLIST_ID. Senders and
     * receivers must build the same string.
     */
    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.";
    
    /**
     * Static so the playlist outlives each service instance. EXPAND and SAVE read it, and LOAD and
     * EXPAND replace it just before their success broadcasts.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Once set to true it stays true for this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    
	public Audio71256_PlaylistManager() {
		super("Audio71256_PlaylistManager");
		
		
		// The preferences file is not touched here. readStatus keeps returning the last stored
		// value until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key is stored. valueOf would throw on a string that is not a
	 * constant name, but putStatusPref only stores name() values.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_FILE, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts here and also in isLoading, so both report true during an expansion.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, because it treats maxAge <= 0 as
	 * no limit.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio71256_PlaylistManager.class);
		
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				final long currentTime = System.currentTimeMillis();			
				
				playlistLoader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING; a stopped one
				// sets ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					//Loading was cancelled or stopped; no playlist is returned.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = currentTime - playlistLoader.timestamp;
		    		
					// Example: with the default maxAge of 86,400,000 and a file saved one hour
					// ago, age is 3,600,000 and the playlist is accepted. A two-day-old file gives
					// STALE. A timestamp in the future gives a negative age and is also rejected
					// unless maxAge <= 0.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = playlistLoader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every send method relies on this manager. onCreate runs before any onHandleIntent, so it
		// is always set by then.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a load or save started by some other path is
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			//The playlist is loaded from the given file.
			//The result is sent back via a broadcast message.
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				// Persisted before the filename is checked, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE);
				Playlist playlist = null;
				
				// A null filename gives an error broadcast with no FILENAME extra, because
				// sendErrorBroadcast skips null values.
				if ((filename != null) && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
		    	// Checked after the load because a CANCEL can arrive while it runs. Even a loaded
		    	// playlist is then discarded.
		    	if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
		    		((playlistExpander != null) && playlistExpander.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			sendErrorBroadcast(filename, null);
		    	} else {
					if (playlist != null) {
						if (playlist != null) {
				    		final Intent localIntent = new Intent();
				    		
				    		localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
				    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Set before the broadcast so that receivers calling
				    		// getCurrentPlaylist see the new playlist.
				    		currentPlaylist = playlist;
				    		localIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				    		localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
				    		localBroadcastManager.sendBroadcast(localIntent);
				    	}
					} else {
			    		final Intent localIntent = new Intent();
			    		
			    		localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
			    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
			    		// ERROR_LOADING.
			    		localIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
			    		localIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			    		localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			//The playlist track files will be expanded based upon the supplied details and the current playlist.
			//If indicated, the expanded playlist will be automatically saved.
			//The result is sent back via a broadcast message.
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean doSave = false;
				// Works on the playlist left by an earlier LOAD or setCurrentPlaylist. With none,
				// it reports ERROR_EXPANDING with neither filename nor id.
				final Playlist origPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
					
				if (origPlaylist != null) {
					playlistId = origPlaylist.id;
					
					// A missing extra leaves the id as 0, which getStringArray rejects. All four
					// arrays must therefore be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					
					// A null filename passes this test, so doSave can be true. savePlaylist then
					// rejects the null name with ERROR_SAVING.
					if (!("".equals(filename))) {
						doSave = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, origPlaylist.id);
						return;
					} else {
						if (origPlaylist != null) {
							final Resources resources = getResources();
									
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
			
									// The id and title go into the constructor. The other metadata
									// is copied so the expanded playlist keeps it.
									playlistExpander.description = origPlaylist.description;
									playlistExpander.artwork = origPlaylist.artwork;
									playlistExpander.author = origPlaylist.author;
									playlistExpander.category = origPlaylist.category;
									newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancellation during expand wins over any playlist that expand returned.
					if ((playlistExpander != null) && (playlistExpander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
				    		final Intent localIntent = new Intent();
				    		
				    		localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
				    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Replaced before the broadcast, so receivers see the expanded
				    		// playlist through getCurrentPlaylist.
				    		currentPlaylist = newPlaylist;
				    		localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
				    		localBroadcastManager.sendBroadcast(localIntent);
				    	}
						// Saving runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
						if (doSave) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			sendErrorBroadcast(null, null);
				}					
			//The current playlist will be saved.
			//The result is sent back via a broadcast message.
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				// The SAVING status also makes onDestroy leave the loader alone.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				
				savePlaylist(currentPlaylist, filename);
			//Cancelling is handled in onStartCommand; nothing is done here.
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			}
		}
		
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread while the worker may be mid-request. The flags set here
		// reach the loader or expander that request is using. The CANCEL intent still passes to
		// super and is queued, but onHandleIntent ignores it.
		if ((intent != null) && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
			
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Keeps the field, used in broadcasts, and the stored value, used by the static readers, in
	 * step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref("STATUS", newStatus);
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null) {
			if ((filename != null) && !("".equals(filename))) {
				// Set before the loader is replaced, so an onDestroy during the save skips
				// cancelling it.
				setStatus(PlaylistStatus.SAVING);
				// Replaces any loader left by a LOAD with one wrapping the playlist to be written.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				
				if (playlistLoader != null) {
		    		try {
		    			playlistLoader.save(this, filename);
		    			setStatus(PlaylistStatus.SAVED);
			    		sendSavedBroadcast(filename);
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    			setStatus(PlaylistStatus.ERROR_SAVING);
			    		sendErrorBroadcast(filename, null);
		    		}
				}				
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
	    		sendErrorBroadcast(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
		}
	}
	
	private void putStatusPref(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_FILE, MODE_PRIVATE);

		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call straight
				// after sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers run setStatus first. FILENAME and PLAYLIST_ID are added
	 * only when they are non-null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent localIntent = new Intent();
		
		localIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Sent only after save returned without an IOException and SAVED was stored.
	 */
	private void sendSavedBroadcast(final String filename) {
		final Intent localIntent = new Intent();
		
		localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}
}

/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist from four string-array resources, and saves a playlist to a file. Each job
 * records its progress as a PlaylistStatus name in private shared preferences, which other
 * components read through readStatus and the isXxx helpers, and reports its result as a local
 * broadcast. A loaded or expanded playlist is kept in a static field that the expand and save jobs
 * later read. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * loader or expander the worker thread may be using; this is why those fields are volatile.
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

public class Audio71217_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; the load and expand broadcast helpers set
	 * it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Replaced on every load and save. onStartCommand and onDestroy change its state from the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	
	/**
	 * Created for each expansion so a cancel intent or onDestroy can reach the expander while
	 * expand() runs.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * In-memory copy of the stored status; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent and never reset here, so later load or expand requests handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled = false;

	// Extras use a prefix without the "Audio71217." part
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

	static final String PREFERENCES_FILENAME = "com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms; used only when a load intent has no max-age
	 * extra.
	 */
	static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	static final String PLAYLIST_LOADED_BROADCAST_FILENAME = 

	getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	static final String PLAYLIST_NOT_LOADED_BROADCAST_FILENAME = 

	getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String PLAYLIST_EXPANDED_BROADCAST_FILENAME =

	getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final String PLAYLIST_SAVED_BROADCAST_FILENAME = 

	getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	static final String ERROR_BROADCAST_FILENAME = 

	getActionPrefix() + "broadcast.ERROR";

	static final String STATUS_PROP = "STATUS";

	static final String FILENAME_KEY = 

	EXTRA_PREFIX + "FILENAME";

	static final String MAX_AGE_MILLISECS_KEY =

	EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String STATUS_KEY =

	EXTRA_PREFIX + "STATUS";

	static final String PLAYLIST_ID_KEY =

	EXTRA_PREFIX + "PLAYLIST_ID";

	static final String LOAD_INTENT_ACTION_FILENAME =

	getActionPrefix() + "action.LOAD";
	
	static final String EXPAND_INTENT_ACTION_FILENAME = 

	getActionPrefix() + "action.EXPAND";

	static final String SAVE_INTENT_ACTION_FILENAME = 

	getActionPrefix() + "action.SAVE";
	
	static final String CANCEL_INTENT_ACTION_FILENAME =
	
	getActionPrefix() + "action.CANCEL";
	
	static final String FILES_RES_ID_KEY = 

	EXTRA_PREFIX + "FILES_RES_ID";

	static final String TITLES_RES_ID_KEY = 

	EXTRA_PREFIX + "TITLES_RES_ID";

	static final String DESCRIPTIONS_RES_ID_KEY = 

	EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	static final String TRACKTYPES_RES_ID_KEY =

	EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	

	static final String SAVE_AFTER_EXPANDING_KEY =

	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static String getActionPrefix() {

		return "com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.";

	}
	
	public Audio71217_PlaylistManager() {
		super("Audio71217_PlaylistManager");
	}

	/**
	 * Sets max age to 0, which loadPlaylist treats as no age limit, so a playlist loaded through
	 * this intent is never judged stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent loadPlaylistIntent = new Intent(LOAD_INTENT_ACTION_FILENAME, 

				null, context, Audio71217_PlaylistManager.class);

		loadPlaylistIntent.putExtra(FILENAME_KEY, filename);

		loadPlaylistIntent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);

		return loadPlaylistIntent;

	}

	/**
	 * Keeps the field and the stored copy in step; commit() writes synchronously, so readStatus in
	 * other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		saveStatus(STATUS_PROP, newStatus);

	}

	private void saveStatus(String propertyKey, PlaylistStatus newStatus) {

		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_FILENAME, 

				Context.MODE_PRIVATE);

		if(sharedPrefs != null) {

			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

			if(sharedPrefsEditor != null) {

				sharedPrefsEditor.putString(propertyKey, newStatus.name());

				sharedPrefsEditor.commit();

			}

		}

	}

	/**
	 * Receivers tell failures apart by the status extra, for example NOT_FOUND, ERROR_LOADING or
	 * CANCELLED_EXPANDING. The filename and id extras are omitted when null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();

		errorIntent.setAction(ERROR_BROADCAST_FILENAME);

		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(STATUS_KEY, status.name());

		if(filename != null) {
		
			errorIntent.putExtra(FILENAME_KEY, filename);
			
		}

		if(playlistId != null) {

			errorIntent.putExtra(PLAYLIST_ID_KEY, playlistId);

		}

		broadcastManager.sendBroadcast(errorIntent);

	}

	private void broadcastPlaylistSaved(String filename) {

		Intent savePlaylistSucceededIntent = new Intent();

		savePlaylistSucceededIntent.setAction(PLAYLIST_SAVED_BROADCAST_FILENAME);

		savePlaylistSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);

		savePlaylistSucceededIntent.putExtra(FILENAME_KEY, filename);

		broadcastManager.sendBroadcast(savePlaylistSucceededIntent);

	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the name written by
	 * saveStatus back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_FILENAME, 

				Context.MODE_PRIVATE);

		if(sharedPrefs != null && sharedPrefs.contains(STATUS_PROP)) {

			String statusCode = sharedPrefs.getString(STATUS_PROP, PlaylistStatus.UNKNOWN.name());

			playlistStatus = PlaylistStatus.valueOf(statusCode);		

		}

		return playlistStatus;

	}

	static boolean isExpanding(ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;

	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);

		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;

	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);

		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;

	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;

	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	@Override

	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override

	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (LOAD_INTENT_ACTION_FILENAME.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_KEY);

				// A missing extra falls back to one day, and 0 from createLoadIntent disables the
				// age check.
				long maxAgeMS = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				
				// A null or empty filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if(filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMS);

					// Cancellation is checked after loading returns, so a cancel that arrives
					// during the load overrides any result. The expander check also picks up a
					// cancel left over from an earlier expansion.
					if(cancelled ||

							(playlistLoader != null && playlistLoader.isCancelled())||

							(expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
						
					} else {
						
						// Null covers stale, missing and failed files; loadPlaylist has already
						// stored the matching status, which the not-loaded broadcast carries.
						if(playlist != null) {

							broadcastPlaylistLoaded(filename, playlist);

						}
						else {
							
							broadcastPlaylistNotLoaded(filename);

						}
						
					}

				}
				else {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				}

			}

			else if (EXPAND_INTENT_ACTION_FILENAME.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local snapshot of the static field, so the whole expansion works on the
				// same playlist.
				final Playlist playlist = currentPlaylist;

				if(playlist != null) {

					String playlistId = playlist.id;
	
					int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);

					int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);

					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);

					int tracktypesResId = intent.getIntExtra(TRACKTYPES_RES_ID_KEY, 0);
	
					String filename = intent.getStringExtra(FILENAME_KEY);

					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
	
					Playlist expandedPlaylist = null;

					// A cancel received before expansion starts ends the job here, before any
					// resources are read.
					if(cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);

						return;

					} else if (playlist != null) {
	
						Resources resources = getResources();
	
						if (resources != null) {

							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		
							if(expander != null) {
	
								String[] files = resources.getStringArray(filesResId);
	
								String[] titles = resources.getStringArray(titlesResId);
	
								String[] descriptions = resources.getStringArray(descriptionsResId);
	
								String[] tracktypes = resources.getStringArray(tracktypesResId);

								Playlist.PlaylistExpander playlistExpander = expander;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, tracktypes).build();

							}
							
						}

					}

					// Checked after expand() finishes; a cancelled expander wins even if a
					// playlist was built.
					if(expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
						
					} else if(expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
			
						// AudioService is told first; the broadcast helper then makes the expanded
						// playlist current.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if(expandedPlaylist != null) {

							broadcastPlaylistExpanded(expandedPlaylist);

						}

						// Saves the expanded playlist, which by now is also the current one.
						if(saveAfterExpanding) {

							savePlaylist(expandedPlaylist, filename);

						}
						
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
						
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

				}

			}

			else if(SAVE_INTENT_ACTION_FILENAME.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra(FILENAME_KEY);

				savePlaylist(playlist, filename);
 
			}
			
						
		}
		
	}

	@Override
	
	public int onStartCommand(Intent intent, int flags, int startId) {			
		
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while earlier work is still running. The cancel intent is still queued by super,
		// but onHandleIntent matches no branch for it.
		if(intent != null && CANCEL_INTENT_ACTION_FILENAME.equals(intent.getAction())) {
			
			cancelled = true;
			
			if(playlistLoader != null) {
			
				// Marks the loader cancelled by setting its state directly.
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			}
			
			if(expander != null) {
		
				expander.cancel();
				
			}
			
			// Asks the service to stop, which leads to onDestroy and its own cancellation of
			// unfinished work.
			stopSelf();
			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override

	public void onDestroy() {
		
		// While SAVING, the loader is left untouched so a save in progress is not cancelled.
		// Otherwise, a loader that is still loading or saving is marked cancelled.
		if(status != PlaylistStatus.SAVING) {

			if(playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {

				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
			}			

		}
		
		// Only an expander that is pending or running is cancelled.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();

		}
		
		super.onDestroy();

	}

	private void broadcastPlaylistNotLoaded(String filename) {

		Intent playlistNotExpandedIntent = new Intent();

		playlistNotExpandedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_FILENAME);

		playlistNotExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		playlistNotExpandedIntent.putExtra(STATUS_KEY, status.name());

		playlistNotExpandedIntent.putExtra(FILENAME_KEY, filename);

		broadcastManager.sendBroadcast(playlistNotExpandedIntent);

	}

	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {

		Intent playlistLoadedIntent = new Intent();

		playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_FILENAME);

		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Publishing a load also makes this the current playlist, which later expand and save
		// requests use.
		currentPlaylist = loadedPlaylist;

		playlistLoadedIntent.putExtra(FILENAME_KEY, filename);

		playlistLoadedIntent.putExtra(PLAYLIST_ID_KEY, loadedPlaylist.id);

		broadcastManager.sendBroadcast(playlistLoadedIntent);

	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {

		Intent playlistExpandedIntent = new Intent();

		playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_FILENAME);

		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = expandedPlaylist;

		playlistExpandedIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);

		broadcastManager.sendBroadcast(playlistExpandedIntent);

	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh. Example: with maxAgeMS
	 * 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds the limit, so the
	 * status is STALE and null is returned. A timestamp later than now gives a negative age, which
	 * also counts as stale unless maxAgeMS is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null) {

			try {

				// Taken before load(), so the time spent opening the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// A cancelled load leaves the status at LOADING; onHandleIntent then sets
				// CANCELLED_LOADING.
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {

					// Nothing to read; the playlist stays null
					if(playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

				} else {

					long playlistAge = now - playlistLoader.timestamp;

					if(maxAgeMS <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMS)) {

						playlist = playlistLoader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);

					} else {

						setStatus(PlaylistStatus.STALE);

					}

				}

			} catch(FileNotFoundException e) {

				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch(IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;

	}

	/**
	 * Wraps the playlist in a new loader stored in the field, so onDestroy sees SAVING and leaves
	 * it alone. A null playlist, a missing or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean succeeded = false;

		if(playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if(playlistLoader == null) {

				return;

			}

			try {

				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);

				succeeded = true;

			} catch(IOException e) {

				e.printStackTrace();

			}

		}

		// succeeded becomes true only after save() returns and the saved broadcast has been sent.
		if(!succeeded) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		}

	}

}

/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and announces each
 * outcome through a local broadcast. The current step is also committed to SharedPreferences as a
 * PlaylistStatus, so the static readStatus helpers can query it from any context. onHandleIntent
 * dispatches on the intent action. A load goes through loadPlaylist and then one of the
 * handlePlaylist methods. An expand builds a new playlist from four resource string arrays,
 * notifies AudioService, broadcasts the result and can save it. A save writes the static
 * currentPlaylist, which all instances share. A cancel intent is seen in onStartCommand on the
 * main thread and sets volatile flags that the worker checks after loading or expanding.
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

public class Audio71214_PlaylistManager extends IntentService {

	/**
	 * Without its trailing dot, this prefix is also the name of the SharedPreferences file read by
	 * readStatus and written by saveStatusToPrefs.
	 */
	private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * A value of zero or less accepts a file of any age; a load intent that lacks this extra
	 * defaults to one day in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every error broadcast carries the status name, plus the filename and playlist id when they
	 * are known.
	 */
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance; expand and
	 * save both read it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	//Playlist load/expand/save state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker; savePlaylist also reuses loader as the saver.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only a cancel intent sets this and nothing clears it, so it affects every later load or
	 * expand that this instance handles.
	 */
	private volatile boolean cancelled;

	
	/**
	 * Creates an intent to load a playlist from a file
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist treat the file as fresh whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71214_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		
		// Stays null when the file is stale, missing, failed to load or was cancelled; the status
		// set below tells these cases apart.
		Playlist playlist = null;
		
		//create playlist loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading; the age is this moment minus the time the loader reports
				// for the file.
				long timestamp = System.currentTimeMillis();
	 			//load playlist
				loader.load(this, filename);
				// A cancelled or failed load leaves the playlist null; only a failed one changes
				// the status here.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					//determine age of playlist
					long age_millisecs = timestamp - loader.timestamp;
					// With max 86400000 and a file saved two hours earlier, age is 7200000, which
					// is at most the max, so it is fresh; a negative age counts as stale unless
					// max is zero or less.
					boolean fresh = (max_age_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= max_age_millisecs));
					//if the playlist is fresh enough then return it
					if (fresh) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before any broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	
	/**
	 * Reads the playlist status from SharedPreferences
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	
			}
		}
		return status;
	}

	/** Gets the action prefix for intents */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/** Sets the current playlist */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio71214_PlaylistManager.currentPlaylist = playlist;
	}

	/** Gets the current playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper)==PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// Expansion also counts as loading.
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// Expansion also counts as saving, since an expand can finish by saving.
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	/** Sets the playlist status and stores it */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call right after this sees the new value.
		saveStatusToPrefs("STATUS", status);
	}
	

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE );
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	
	public Audio71214_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio71214_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts sent through this stay inside the app process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	@Override
	public void onDestroy() {

		// During a save the loader field holds the saver, so it is left alone; only a running or
		// pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches a load
			// or expand that is busy on the worker.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader!=null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander!=null) expander.cancel();
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, including the cancel intent,
		// which matches no action there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readers see the attempt
				// even if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long max_age_msecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, max_age_msecs);
				// Cancellation wins over the result, so a playlist that did load is discarded and
				// CANCELLED_LOADING is reported.
				if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					handlePlaylistLoaded(playlist, filename);
				} else {
					handlePlaylistNotLoaded(playlist, filename);
				}
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy of the static field, read once at the start of this expand.
				Playlist currentPlaylist = Audio71214_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = currentPlaylist.id;
				Playlist newPlaylist = null;
				
				// Each id must name a string array resource; the default 0 is not a valid resource
				// id, and getStringArray would throw for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off; a null filename with the flag set still
				// tries to save, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				//report cancellation instead of expanding
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				
	 			//expand playlist
				else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String track_types[] = resources.getStringArray(trackTypesResId);
							newPlaylist = expander.expand(files, titles, descriptions, track_types).build();
						}
					}
				}
				
				// A cancel during expansion throws away newPlaylist even if it was built.
				if ((expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}				

				if (newPlaylist != null) {
					// The order is status, then AudioService, then the broadcast (which replaces
					// currentPlaylist), then the optional save.
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; the static field is switched to
					// newPlaylist only in the next call.
					AudioService.onPlaylistExpanded(newPlaylist);
					handlePlaylistExpanded(newPlaylist);
					if (saveAfterExpanding) {
						// Saving overwrites the EXPANDED status with SAVING and then SAVED or
						// ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
 
 	 			//get playlist filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist, meaning the last one loaded or expanded in this
				// process; if there is none, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

				return;
			}
			
		}

	}
	
	
	/**
	 * When reached from an expand, the status is still EXPANDED here, so SAVING is set again after
	 * the checks.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		//validate
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		//create saver
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			//save playlist file
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void handlePlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Playlist newPlaylist = playlist;
			if (newPlaylist != null) {
				//broadcast intent
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static field is updated before the broadcast is sent, so receivers calling
				// getCurrentPlaylist get the new playlist.
				currentPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);

			}
		}
	}
	
	private void handlePlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Playlist newPlaylist = playlist;
			if (newPlaylist != null) {
				//broadcast intent
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is the point where an expanded playlist becomes the current one.
				currentPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);

			}
		}
	}
	
	private void handlePlaylistNotLoaded(Playlist playlist, String filename) {
		//broadcast intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		//broadcast intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was last set, so callers must call setStatus before broadcasting.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		//broadcast intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}

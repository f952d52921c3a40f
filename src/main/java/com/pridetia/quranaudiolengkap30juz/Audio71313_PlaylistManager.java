/*
 * Runs playlist work on a background IntentService queue: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each outcome is written as a PlaylistStatus to shared preferences
 * and announced through local broadcasts, so other components can poll getStatus or listen for the
 * result. The static currentPlaylist is shared with callers: a successful load or expand replaces
 * it, and expand and save read it. A CANCEL intent is caught in onStartCommand on the main thread,
 * so it can stop a loader or expander while the worker thread is busy.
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

public class Audio71313_PlaylistManager extends IntentService {
	/**
	 * Default maximum playlist age, used when a LOAD intent has no age extra: 24 × 60 × 60 × 1000
	 * = 86,400,000 ms, one day. createLoadIntent passes 0 instead, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Status is stored under this preferences file and key, so static readers such as getStatus
	 * see it from any context without a reference to the running service.
	 */
	private static final String PLAYLIST_STATUS_PREFS_FILENAME = "com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager";
	private static final String PLAYLIST_STATUS_PREFS_KEY = "STATUS";
	
	/**
	 * Prefix shared by every action and broadcast name; getActionPrefix exposes it to callers.
	 */
	private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX 
			+ "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX 
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX 
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX 
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX 
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX 
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The loader and expander are set on the worker thread and cancelled from onStartCommand or
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a CANCEL intent, it stays set for the life of this service instance and is
	 * checked before and after work in onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status; broadcasts read it for their status extra, while
	 * setStatus also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio71313_PlaylistManager() {
		super("Audio71313_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the file write can complete; otherwise an
		// active load or save is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD goes to LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING (or leaves LOADING on cancel), and exactly one of three broadcasts
			// follows.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading because a CANCEL handled on the main thread may have
					// arrived during the load.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING results; the status extra
						// tells receivers which one.
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
				} else { // file name is null or empty string
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist stored by an earlier load or
				// setCurrentPlaylist; with none, status becomes ERROR_EXPANDING and the error
				// carries neither filename nor id.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent; the four arrays are
					// passed to expand in the order files, titles, descriptions, track types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so save can still be true;
					// savePlaylist then reports ERROR_SAVING for the null name.
					final boolean save = (!"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						expandedPlaylist = null;

						final Resources r = getResources();

						if (r != null) {
							// create and initialize a playlist expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null) {
								// set expander's playlist properties to values 
								// of playlist to be expanded
								final Playlist.PlaylistExpander e = expander;
								// The expander only gets the id and title through its constructor,
								// so the remaining playlist properties are copied here.
								e.description = playlist.description;
								e.author = playlist.author;
								e.artwork = playlist.artwork;
								
								// expand playlist
								expandedPlaylist = expander.expand(r.getStringArray(filesResId), 
										r.getStringArray(titlesResId), 
										r.getStringArray(descriptionsResId), 
										r.getStringArray(trackTypesResId))
										.build();
							}
						}
					}
					// A cancel that arrives during expand discards any result and skips the
					// save.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						// AudioService is told first, and broadcastPlaylistExpanded then replaces
						// currentPlaylist, so later SAVE intents write the expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (save) {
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
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The field and the stored preference get the same value, so broadcasts from this service and
	 * getStatus callers elsewhere agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_STATUS_PREFS_KEY, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_STATUS_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREFS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREFS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_STATUS_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the following
				// broadcast is sent.
				editor.commit();
			}
		}
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio71313_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
		// once instead of waiting behind queued work; the intent still reaches onHandleIntent,
		// where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			/*
			 * Flag the cancellation for onHandleIntent and stop any 
			 * running loader or expander.
			 */
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}			
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Kept in the field so a CANCEL can mark it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load, so time spent opening does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: now = 1,000,000 and timestamp = 400,000 give age 600,000 ≤
					// 86,400,000, so FRESH; a timestamp of 1,200,000 gives a negative age, so
					// STALE unless maxAgeMillis ≤ 0.
					final long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// FRESH is set only after the read succeeds.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	
	private void savePlaylist(final Playlist playlist, 
			String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// The saver is also stored as loader, so onStartCommand can cancel it, while onDestroy
			// leaves it alone as long as status is SAVING.
			Playlist.PlaylistLoader saver = loader = new Playlist.PlaylistLoader(playlist);
			
			if (saver == null) {
				return;
			}
			
			try {
				// Success sets SAVED and broadcasts the filename; an IOException sets ERROR_SAVING
				// and broadcasts an error with the filename.
				saver.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent loaded = new Intent();
			loaded.setAction(BROADCAST_PLAYLIST_LOADED);
			loaded.addCategory(Intent.CATEGORY_DEFAULT);
			
			// currentPlaylist is set before sending, so a receiver handling the broadcast can read
			// it through getCurrentPlaylist; the broadcast itself carries only the filename and
			// id.
			setCurrentPlaylist(playlist);
			
			loaded.putExtra(EXTRA_FILENAME, filename);
			loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loaded);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent expanded = new Intent();
			expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expanded.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Same order as for loading: the expanded playlist becomes current before receivers
			// are notified with its id.
			Audio71313_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			
			expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(expanded);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent error = new Intent();
		error.setAction(Audio71313_PlaylistManager.BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell a cancellation from an error; filename and
		// id are added only when non-null.
		error.putExtra(Audio71313_PlaylistManager.EXTRA_STATUS, 
				status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

}

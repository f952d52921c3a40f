/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, rejects it as
 * stale when it is older than the allowed age, hands it to AudioService and stores it in the
 * static currentPlaylist. An expand builds a new playlist from four string-array resources plus
 * the current playlist's metadata, and can then save it; a save writes the current playlist to a
 * file. Status changes are kept in a field and in private shared preferences, so static helpers
 * can read progress from any context. A cancel intent is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander.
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

public class Audio71269_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from ACTION_PREFIX, while extra keys use the separate
	 * EXTRA_PREFIX, so receivers must read extras with these exact constants.
	 */
	private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
	private static final String
			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",

			BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",

			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		    EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
		    EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
		    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	
	/**
	 * The prefix without its trailing dot, giving the preferences file
	 * "com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager".
	 */
	private static final String PREF_PLAYLIST_MANAGER = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Equals 86,400,000 ms and applies only when a load intent carries no max-age extra;
	 * createLoadIntent always puts 0, which disables the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	
	/**
	 * Static, so it outlives each service instance: load and expand replace it, and a save request
	 * writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager;
	
	public Audio71269_PlaylistManager() {
		super(Audio71269_PlaylistManager.class.getSimpleName());
	}
	/**
	 * The zero max age makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    final Intent serv = new Intent(ACTION_LOAD, null, context, 
	            Audio71269_PlaylistManager.class);
        serv.putExtra(EXTRA_FILENAME, filename);
		serv.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serv;
	}

	/**
	 * Loads the playlist stored in the given file and passes it to
	 * AudioService.onPlaylistLoaded(). A saved playlist older than
	 * maxAgeMillisecs is not loaded and the status becomes STALE; a
	 * maxAgeMillisecs of 0 accepts a playlist of any age.
	 * @param filenameOrAssetPath - the name of the playlist file to load
	 * @param maxAgeMillisecs - the maximum accepted age of the saved playlist
	 * @return the Playlist that was loaded or null if it was stale, cancelled
	 * or could not be loaded.
	 */
	private Playlist loadPlaylist(final String filenameOrAssetPath,
								  final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			PlaylistStatus status;
			try {
				// The time is taken before loading, so the age counts from the moment the request
				// started. For example, with a timestamp 90,000,000 ms before now and the one-day
				// default, the age exceeds 86,400,000 and the status becomes STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filenameOrAssetPath);

				long age;
				// A cancelled load returns null and leaves the status unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					age = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as stale
					// whenever an age limit is set.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this handler must come first or
				// the missing-file case would be reported as ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service; UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(PREF_STATUS)) {
				String statusString = prefs.getString(PREF_STATUS, status.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		return status;
	}
	
	/**
	 * Lets other components build the broadcast action names they need to register for.
	 */
	public static String getActionPrefix() {return ACTION_PREFIX;}


	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio71269_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Saves the given playlist to the given file and broadcasts the result.
	 * @param playlist - the playlist to save
	 * @param filename - the name of the file to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename, or no playlist, fails at once with ERROR_SAVING; a null
		// filename is simply left out of the error broadcast.
		if (playlist == null
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			boolean broadcastError = false;
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {

				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError = true;
			}
			if (broadcastError) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}



	/**
	 * Both copies must change together: broadcastError reads the field, while the static is*
	 * helpers read the preference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process see it.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(error);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit() writes synchronously; this is acceptable here because it runs on the
				// worker thread, and other readers see the new status as soon as the call returns.
				ed.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// True only when the last persisted status is EXPANDING, whichever instance wrote it.
		return getStatus(context) == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING ?
				true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING ?
				true : false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before onHandleIntent broadcasts anything; the service lifecycle calls
		// onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Set only by a cancel intent in onStartCommand and never reset, so it also blocks any
	 * requests still queued for this instance.
	 */
	private volatile boolean cancelled = false;
	
	@Override
	public void onDestroy() {
		// Cancel a load or an expansion that is still in progress; a save that
		// has already started is left to finish.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning()
					|| expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		boolean broadcastError;
		
		if (intent != null) {
			final String action = intent.getAction();
			// A load ends in exactly one broadcast: ERROR for a missing filename or a
			// cancellation, LOADED with the playlist id, or NOT_LOADED carrying the status, such
			// as STALE, NOT_FOUND or ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					broadcastError = true;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a playlist that finished loading
					// is still reported as cancelled if a cancel arrived meanwhile.
					if (cancelled
							|| ((loader != null && loader.isCancelled()))
							|| ((expander != null && expander.isCancelled()))) {
						broadcastError = true;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					} else {
						broadcastError = false;
					}
				}
				if (broadcastError) {
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast, so receivers can call
					// getCurrentPlaylist() as soon as they get it.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local snapshot keeps every step of the expansion on the same playlist even if
				// setCurrentPlaylist() is called during the work.
				Playlist currentPlaylist = Audio71269_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean doSave = ("".equals(filenameToSave)) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								// The four arrays are passed in matching order to expand(), while
								// the id, title, author, description and artwork are copied from
								// the current playlist.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.expander;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.artwork = currentPlaylist.artwork;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes priority, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The
						// static field is replaced with the expanded one just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio71269_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving happens only after the expanded playlist has been broadcast and
						// stored, so the file receives the expanded version.
						if (doSave) {
							savePlaylist(playlist, filenameToSave);
						}
					}
				} else {
					// Expansion needs a loaded current playlist; without one the error broadcast
					// carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a loader
			// or expander that the worker is busy with; stopSelf() then leads to onDestroy, which
			// cancels them as well.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The super call queues every intent for onHandleIntent, including cancel intents, which
		// are then ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * as a local broadcast. LOAD reads a saved file through Playlist.PlaylistLoader and rejects it
 * when it is older than a maximum age. EXPAND builds a new playlist from four string-array
 * resources, seeded by the static sharedPlaylist. SAVE writes sharedPlaylist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in a private SharedPreferences file, which
 * other components poll through readStatus and the is... helpers. CANCEL is caught in
 * onStartCommand, which flags the running loader or expander so the worker's result is discarded.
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

public class Audio71281_PlaylistManager extends IntentService 
{
	// Non-public constants and variables
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile
	 * for visibility between them.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
	 * CANCELLED while the worker is still using it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last written to the preferences file; sendError and sendPlaylistNotLoaded
	 * put its name into their broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance; EXPAND and SAVE read it, and it is replaced by
	 * a successful load or expand or by setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	
	// Constructor
	public Audio71281_PlaylistManager() {
		super("Audio71281_PlaylistManager");
	}
	
	/** Handle Intent **/
	@Override
	protected void onHandleIntent(Intent intent) {
		// The worker thread handles queued intents one at a time; a null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Extras.FILENAME);
				// A missing extra falls back to one day, while createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAge);
				// Checked after loading: a cancel flag, or a loader or expander still reporting
				// running, turns the result into CANCELLED_LOADING even when a playlist was read.
				if (cancelled || (store != null && store.isRunning()) || (expander != null && expander.isRunning())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(fileName, null);
				} else if (playlist != null) {
					sendPlaylistLoaded(fileName, playlist);
				} else {
					// The status left by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING,
					// is sent as the STATUS extra.
					sendPlaylistNotLoaded(fileName);
				}
			} else if (Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Resources res = null;
				String baseId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String targetFileName = null;
				boolean save = false;
				// Expanding needs a playlist that was already loaded or set; its id and title seed
				// the expander.
				if (sharedPlaylist != null) {
					baseId = sharedPlaylist.id;
					// These come from the file, title, description and
					// track type extras, in that order. A missing id defaults to 0, which
					// getStringArray rejects with Resources.NotFoundException.
					filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					targetFileName = intent.getStringExtra(Extras.FILENAME);
					// A null file name passes this test, so savePlaylist later rejects it with
					// ERROR_SAVING.
					save = !"".equals(targetFileName) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, baseId);
					return;
				} else if (sharedPlaylist != null) {
					res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(baseId, sharedPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// An expander still running after expand has returned means a cancel cut it short,
				// so the partial result is dropped.
				if (expander != null && expander.isRunning()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, baseId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist directly, because
					// sharedPlaylist is replaced only inside sendPlaylistExpanded on the next
					// line.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						sendPlaylistExpanded(playlist);
					}
					if (save) {
						savePlaylist(playlist, targetFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, baseId);
				}
			} else if (Actions.SAVE.equals(action)) {
				// With no sharedPlaylist or no file name, savePlaylist reports ERROR_SAVING
				// instead of writing.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(Extras.FILENAME);
				savePlaylist(sharedPlaylist, fileName);
			} else if (Actions.CANCEL.equals(action)) {
				// Ignore
				// onStartCommand handles cancelling, not this method
			}
		}
	}
	
	/** Load Playlist Using Loader **/
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		// Returns null when the file is missing, unreadable, cancelled, in error or older than
		// maxAge. A busy loader leaves the status at LOADING.
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				final long t0 = System.currentTimeMillis();
				store.load(this, fileName);
				// A load that is still running or has failed yields no playlist; only a failed
				// load changes the status here.
				if (!store.isRunning() && !store.hasFailed()) {
					// Age is counted from just before the load started. With maxAge 86400000, a
					// file saved 25 hours earlier has age 90000000 and is STALE. A timestamp in the
					// future gives a negative age, which is also STALE. A maxAge of 0 or less
					// accepts any age.
					final long age = t0 - store.timestamp;
					if (maxAge > 0 && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// AudioService gets the playlist now, but sharedPlaylist is replaced only
						// later, when sendPlaylistLoaded runs.
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/** Save Playlist to Storage **/
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist and replaces store, so a cancel during the save
		// reaches it; onDestroy leaves it alone while status is SAVING.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
		}
	}
	
	/** Send Broadcasts **/
	private void sendPlaylistLoaded(final String fileName, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Broadcast.PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before the broadcast is sent, so receivers that call getSharedPlaylist see
			// the new playlist.
			sharedPlaylist = playlist;
			intent.putExtra(Extras.FILENAME, fileName);
			intent.putExtra(Extras.PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	private void sendPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Broadcast.PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(Extras.PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	private void sendPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(Broadcast.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}
	private void sendPlaylistNotLoaded(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The name of the status current at send time, read from the volatile field.
		intent.putExtra(Extras.STATUS, status.name());
		intent.putExtra(Extras.FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * setId is a playlist id; a null file name or id is left out of the broadcast.
	 */
	private void sendError(final String fileName, final String setId) {
		final Intent intent = new Intent();
		intent.setAction(Broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(Extras.FILENAME, fileName);
		}
		if (setId != null) {
			intent.putExtra(Extras.PLAYLIST_ID, setId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/** Cancel Command **/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy with an earlier intent; the CANCEL intent itself
		// is later queued and ignored.
		if (intent != null && Actions.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** Cancel All Tasks **/
	@Override
	public void onDestroy() {
		// An ongoing save is not interrupted when the service is destroyed; only loading and
		// expanding are cancelled.
		if (status != PlaylistStatus.SAVING && 
			store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/** Set & Write Status **/
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus in another component sees the new value once
		// setStatus returns.
		putStatus(PLAYLIST_STATUS, newStatus);
	}
	private void putStatus(final String property, final PlaylistStatus value) {
		final SharedPreferences p = getSharedPreferences(PLAYLIST_PREFS_FILE_NAME, MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(property, value.name());
				editor.commit();
			}
		}
	}
	
	/** Initialise Broadcaster **/
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every send method depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/** Create Load Intent **/
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent getPlaylist = new Intent(Actions.LOAD, null/*uri*/, context, Audio71281_PlaylistManager.class);
		getPlaylist.putExtra(Extras.FILENAME, fileName);
		// 0 makes loadPlaylist accept a saved file of any age.
		getPlaylist.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return getPlaylist;
	}

	// Public constants
	private static final String PACKAGE_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71281.";
	public static String getActionPrefix() {
		return PACKAGE_PREFIX + "PlaylistManager.";
	}
	public static final class Actions {
		static final String PREFIX = PACKAGE_PREFIX + "PlaylistManager.action.";
		/** Load saved playlist */
		public static final String LOAD = PREFIX + "LOAD";
		/** Expand playlist */
		public static final String EXPAND = PREFIX + "EXPAND";
		/** Save playlist */
		public static final String SAVE = PREFIX + "SAVE";
		/** Cancel current operation */
		public static final String CANCEL = PREFIX + "CANCEL";
	}
	public static final class Broadcast {
		public static final String PREFIX = PACKAGE_PREFIX + "PlaylistManager.broadcast.";
		/** Playlist has been successfully loaded **/
		public static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
		/** Expanded playlist is now ready to use **/
		public static final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";
		/** Playlist was not loaded successfully. **/
		public static final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
		/** Playlist has been successfully saved **/
		public static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
		/** Error loading/expanding/saving playlist **/
		public static final String ERROR = PREFIX + "ERROR";
	}
	public static final class Extras {
		/**
		 * Unlike Actions and Broadcast, this prefix is not built from PACKAGE_PREFIX, so senders
		 * must use these constants rather than build the keys themselves.
		 */
		static final String PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
		/** Playlist is to be read from or saved to this file (local file path) **/
		public static final String FILENAME = PREFIX + "FILENAME";
		/** Max age allowed for local playlist file in milliseconds **/
		public static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
		/** Id of playlist */
		public static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
		/** Resource Id of audio file names */
		public static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
		/** Resource Id of audio item descriptions */
		public static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
		/** Resource Id of audio item titles */
		public static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
		/** Resource Id of audio item types */
		public static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
		/** Save playlist to file after expanding it? **/
		public static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
		/** Current status of the playlist */
		public static final String STATUS = PREFIX + "STATUS";
	}
	
	// Public constants
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 DAY
	/**
	 * Key in the preferences file under which the status enum name is stored.
	 */
	public static final String PLAYLIST_STATUS = "STATUS";
	public static final String PLAYLIST_PREFS_FILE_NAME = PACKAGE_PREFIX + "PlaylistManager";
	
	// Static methods
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = context.getSharedPreferences(PLAYLIST_PREFS_FILE_NAME, MODE_PRIVATE);
		if (p != null && p.contains(PLAYLIST_STATUS)) {
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name; putStatus only ever writes enum names.
			value = PlaylistStatus.valueOf(p.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	/**
	 * These helpers read the persisted status, so they report the last recorded state even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Lets other components supply the playlist that EXPAND and SAVE work on.
	 */
	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
}

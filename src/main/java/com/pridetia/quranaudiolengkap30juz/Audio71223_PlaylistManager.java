/*
 * Runs playlist work on an IntentService worker thread. Load, expand and save requests arrive as
 * intents and are handled one at a time in onHandleIntent, while a cancel request is caught in
 * onStartCommand on the main thread so it can flag work already running. Each outcome is announced
 * by local broadcasts that carry status, filename and playlist id extras. Each setStatus call also
 * writes the status to private SharedPreferences, which the static helpers read back. The last
 * loaded or expanded playlist sits in a static field, so expand and save need a prior load or
 * setCurrentPlaylist.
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

public class Audio71223_PlaylistManager extends IntentService {

	//
	// C O N S T A N T S
	//
	private static String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.";

	// Local Broadcasts
	private static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Error broadcasts always carry EXTRA_STATUS with the status name at send time, and add the
	 * filename and playlist id only when they are non-null.
	 */
	public static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Actions
	private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Playlist extras
	private static String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
	public static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Load option in milliseconds; when the extra is absent the load uses 86400000 (one day), and
	 * zero or a negative value turns the age check off.
	 */
	public static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Only takes effect when EXTRA_FILENAME is not the empty string.
	 */
	public static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
		
	
	//
	// F I E L D S
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by the cancel action on the main thread and read by the worker thread, hence
	 * volatile; nothing here resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and every save, so cancel and onDestroy reach only the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives the service instance and backs the static getter and setter.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	public Audio71223_PlaylistManager() {
		super("Audio71223_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is cancelled here unless the status is SAVING, which lets an
		// in-progress save run on.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work that is
		// currently occupying the worker thread.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();// stop the service after loading-expanding-saving
						   // process has been cancelled
			}
		}
		// The cancel intent is still queued, but onHandleIntent matches no branch for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// 1. Load playlist
			if (ACTION_LOAD.equals(action)) {
				// Signal that the loader has begun
				setStatus(PlaylistStatus.LOADING);

				// Load the playlist file
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is missing; createLoadIntent
				// passes 0, which disables the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {// No file requested
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist downloadedplaylist = loadPlaylist(filename, maxAge);

				// Cancellation is checked after loadPlaylist returns, so a cancelled load is
				// reported as CANCELLED_LOADING even if a playlist was read.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status sent here is whatever loadPlaylist last set, such as NOT_FOUND, STALE
				// or ERROR_LOADING.
				if (downloadedplaylist == null) {
					// Notify listeners of error loading playlist
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);
					return;
				}
				// Playlist successfully loaded, notify listeners
				if (downloadedplaylist != null) {
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success, so a failed load leaves the
					// previous one in place.
					currentPlaylist = downloadedplaylist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					localBroadcastManager.sendBroadcast(i);
				}

				// 2. Expand playlist
			} else if (ACTION_EXPAND.equals(action)) {
				// Signal that the expander has begun
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field so a concurrent setCurrentPlaylist cannot change
				// the source mid-expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Expand the file and save the expanded version
				final String playlistId = sourcePlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving, but a null filename with the flag set still
				// requests a save, which savePlaylist then reports as ERROR_SAVING.
				final boolean savePlaylist = !"".equals(playlistFile) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					// Build an expanded playlist using local tracks
					if (sourcePlaylist == null) {
						expandedPlaylist = null;
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {

							// Stored in the field so cancel and onDestroy can stop it while expand
							// runs.
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.folder);
							if (playlistExpander == null) {
								expandedPlaylist = null;
							} else {
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Arrays are passed as files, titles, descriptions, track types,
								// an order that differs from the order they are read in.
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
				}
				// A cancel that arrives during expand discards the result and reports
				// CANCELLED_EXPANDING with the source id.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Copy the expanded playlist to memory, set it as the
				// current playlist and signal the successful expansion
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before the broadcast goes out
					// and before any save.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						localBroadcastManager.sendBroadcast(i);
					}

					// Save the playlist if requested
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, playlistFile);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

				// 3. Save playlist
			} else if (ACTION_SAVE.equals(action)) {
				// Signal that the save has begun
				setStatus(PlaylistStatus.SAVING);

				// Save the playlist to the given file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none loaded, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	//
	// H E L P E R  M E T H O D S
	//
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes the load accept the file whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio71223_PlaylistManager.class);
		intent.putExtra(Audio71223_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio71223_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}

		try {
			// Clocks for detecting files older than allowed
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, playlistFile);

			// A cancelled loader returns null without setting a status, leaving onHandleIntent's
			// cancel check to report it.
			if (playlistLoader.hasFailed() || playlistLoader.isCancelled()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds maxAge and
			// the load ends as STALE.
			final long age = now - playlistLoader.timestamp;
			// If the file is older than allowed, return without
			// converting it to a playlist
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist nwPlaylist = playlistLoader.getPlaylist(this);
			// Signal that the load operation has completed
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(nwPlaylist);

			return nwPlaylist;
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist to write it and replaces the field; because the status is
		// SAVING, onDestroy will not cancel it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the same preferences file and key that setStatus writes; a missing key yields UNKNOWN,
	 * and a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final String PLAYLIST_MANAGER_PREFS = "com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager";
		final String STATUS = "STATUS";
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		return settings != null && settings.contains(STATUS) ? PlaylistStatus
				.valueOf(settings.getString(STATUS, defaultValue.name()))
				: defaultValue;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Keeps the in-memory status for broadcasts and the persisted copy for other components in
	 * step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusToPrefs("STATUS", newStatus);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		final String PLAYLIST_MANAGER_PREFS = "com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager";

		// Store status so that other components can detect it when they come to life
		SharedPreferences settings = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * The status extra is read from the field when the broadcast is sent, so callers set the
	 * status first.
	 */
	private void broadcastError(String sourceFile, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (sourceFile != null) {
			i.putExtra(EXTRA_FILENAME, sourceFile);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}

	//
	// S T A T I C  M E T H O D S
	//
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks the persisted status rather than the field, so it works without a running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}

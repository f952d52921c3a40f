/*
 * Runs playlist work in a background IntentService: loading a playlist file, expanding the current
 * playlist with track arrays from string-array resources, and saving it back to a file. Each start
 * intent is handled in turn on a worker thread by onHandleIntent. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so activities can poll it
 * through readStatus and the is* helpers. Results go out as local broadcasts. The static
 * currentPlaylist carries the playlist from a load to a later expand or save, and a CANCEL intent
 * is acted on at once in onStartCommand by flagging the loader and expander.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71222_PlaylistManager extends IntentService {
	/**
	 * Prefix for every action and broadcast name, trailing dot included; getActionPrefix exposes
	 * it so receivers can build the same strings.
	 */
	private static final String CLASS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
	// actions
	private static final String ACTION_CANCEL = CLASS_NAME + "action.CANCEL";
	private static final String ACTION_LOAD = CLASS_NAME + "action.LOAD";
	private static final String ACTION_EXPAND = CLASS_NAME + "action.EXPAND";
	private static final String ACTION_SAVE = CLASS_NAME + "action.SAVE";
	// broadcasts
	private static final String BROADCAST_ERROR = CLASS_NAME + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = CLASS_NAME + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_NAME + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_NAME + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = CLASS_NAME + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Name of the private SharedPreferences file that holds only the persisted status under
	 * KEY_STATUS.
	 */
	private static final String PREFERENCES_FILENAME = "com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager";
	
	// status key
	private static final String KEY_STATUS = "STATUS";
	// broadcast extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// default maximal playlist file age: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it is shared by every instance and outlives a single run of the service within
	 * the process; set by load and expand, read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; it is only ever set to true.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate; every broadcast helper relies on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio71222_PlaylistManager() {
		super(Audio71222_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Create an intent to load
	 * 
	 * @param context
	 *            Application context.
	 * @param filename
	 *            Playlist file to be read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71222_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so loads started from this intent never
		// end as STALE; the one-day default applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Helper for more convenience.
	 * 
	 * @param maxAgeMillisecs
	 *            maximal allowed file age, no check if 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Loads the file into a new loader kept in the field so cancel and onDestroy can reach it,
		// then maps the outcome to a status and returns the playlist, or null for stale, failed,
		// missing or cancelled loads.
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long timestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					// check if file is too old
					long age = timestamp - playlistFile.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// load playlist
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOAD branch broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param context
	 *            Call it from an Activity to find out the current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return CLASS_NAME;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio71222_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays true unless save returns normally. A null playlist, or a null or empty
		// filename, therefore ends in ERROR_SAVING plus an error broadcast.
		boolean failed = true;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistFile with a saver lets onDestroy see that a save is running; it
			// skips cancelling while the status is SAVING.
			if ((playlistFile = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// send broadcast about finished saving
					failed = false;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds broadcastError and the NOT_LOADED broadcast, and the preference feeds
	 * readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// setStatus already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status at call time, so every caller sets the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {intent.putExtra(EXTRA_FILENAME, filename);}
		if (playlistId != null) {intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Getter for the current playlist
	 * 
	 * @return Current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		result = (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand may end in a save.
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; a running or pending load is marked cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isRunning() || playlistFile.isPending()) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra falls back to the one-day default.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Any of the service flag, a cancelled loader or a cancelled expander turns
					// the result into CANCELLED_LOADING with an error broadcast instead of a
					// loaded or not-loaded broadcast.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {

						if (playlist != null) {
							if (playlist != null) {
								// send broadcast with the loaded playlist
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers that call
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(localIntent);
							}
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so the later reassignment of the static field does not change
				// which playlist is expanded.
				final Playlist currentPlaylist = Audio71222_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = currentPlaylist.id;
					// All four resource ids come from the caller; an absent extra leaves 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving; a null filename still reads the
					// flag, and savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterwards = !"".equals(filename) ? intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					// Checked before any resource work, so an expand that was cancelled early
					// returns right after its error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// create expander for the given playlist
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist
									.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// copy the playlist's data to the expander
								expander.title = currentPlaylist.title;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;

								// expand with the track arrays from resources
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// cancelled meanwhile?
					if (expander != null && expander.isCancelled()) {
						// A cancel during expansion wins over a built result, which is then
						// dropped.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the static field is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// send a broadcast with expanded playlist
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							Audio71222_PlaylistManager.currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}

						// save playlist?
						if (saveAfterwards) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing has been loaded, so the error broadcast carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the calling thread because onHandleIntent takes intents one at a
			// time, so a CANCEL queued there would only run after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to the superclass, which queues it for onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}

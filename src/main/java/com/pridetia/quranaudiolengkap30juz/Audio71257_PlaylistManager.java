/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so other components can query progress through the static readStatus helpers.
 * Outcomes go out as local broadcasts. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later expand and save requests use as their source. Cancel requests are
 * caught in onStartCommand before they are queued; this sets the cancelled flag, cancels the
 * active loader or expander and stops the service.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71257_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = getPrefix() + "broadcast.ERROR";
	/**
	 * Drops the trailing dot of the prefix, so "...Audio71257.PlaylistManager." becomes
	 * "...Audio71257.PlaylistManager" as the preferences file name.
	 */
	private static final String PREFERENCES_NAME = getPrefix().substring(0, getPrefix().length() - 1);

	// Extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; it mirrors the STATUS value kept in
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared within an instance, so every later load or
	 * expand handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives service instances; it is written by the loaded and expanded broadcasts
	 * and by setCurrentPlaylist, and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager localBroadcastManager;

	public Audio71257_PlaylistManager() {
		super(Audio71257_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71257_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylistFile accept a file of any age; an intent without this
		// extra would get the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Keeps the loader in a field so a cancel can reach it, and returns a playlist only when the
	 * load was not cancelled, did not fail and is young enough; otherwise it returns null with the
	 * status set to STALE, ERROR_LOADING or NOT_FOUND, or left as LOADING when cancelled.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// With maxAgeMillis of one day (86400000) and a timestamp 90000000 ms old, age
					// exceeds the limit and the result is STALE; a timestamp in the future gives a
					// negative age, which is also STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before the loaded broadcast is
						// sent from onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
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
	 * Returns UNKNOWN when no STATUS has been written; the stored string must be an enum constant
	 * name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio71257_PlaylistManager.currentPlaylist = playlist;

	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING, and an
	 * IOException during the save reaches that same error path; only a successful save returns
	 * early with SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader in the field, so a cancel now targets this save's
			// loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preference commit is synchronous, so readStatus callers see the new value as soon as
		// this returns.
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at send time, so receivers can tell which stage failed, for
		// example CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still active is marked cancelled unless the status is SAVING, so a save
		// in progress is left to finish.
		if (status != PlaylistStatus.SAVING && 
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to one day.
				long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even when a playlist was returned; the expander checked
					// here may be left over from an earlier expand.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static once into a local, so the source stays fixed even if a
				// broadcast replaces currentPlaylist during the expansion.
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int speechFlagsResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename skips the flag; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
												   false);
					}
					// Checked before any building starts, so a cancel that arrived earlier ends
					// the request at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = 
								new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =	resources.getStringArray(descsResId);
								String[] trackTypes = 
									resources.getStringArray(speechFlagsResId);
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.description = sourcePlaylist.description;
								playlist = 
									playlistExpander.
										expand(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}
					// Cancellation of the expander takes precedence over a built playlist, which
					// is then discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. The broadcast carries the
						// same one, which then becomes currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Runs after the expanded broadcast has made the result currentPlaylist;
						// the save status then replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				// Saves whatever currentPlaylist holds; when it is null the request ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, 
							 intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here, because ACTION_CANCEL is handled in 
				// onStartCommand().
			}
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getCurrentPlaylist see this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a task
		// already running on the worker thread. The intent is still passed on, and onHandleIntent
		// ignores it.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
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
}

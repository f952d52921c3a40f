/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readers can check progress from any
 * Context. A loaded or expanded playlist becomes the static currentPlaylist and is passed to
 * AudioService. Expand works on that current playlist and can then save it; save writes it to a
 * file. Cancel requests are handled in onStartCommand on the main thread, so they reach the loader
 * or expander while work is running.
 */
package com.pridetia.quranaudiolengkap30juz;

import static com.pridetia.quranaudiolengkap30juz.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistExpander;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71247_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.";

	// Extras use a prefix of their own, without the "Audio71247" part.
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

	private static final String ACTION_LOAD =
		PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =
		PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND =
		PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
		PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String ACTION_BROADCAST_PREFIX =
		PREFIX + "broadcast.";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR =
		ACTION_BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Strips the trailing dot from PREFIX to get the SharedPreferences file name.
	 */
	private static final String STATUS_STORAGE_NAME =
		PREFIX.substring(0, PREFIX.length() - 1);
	private static final String KEY_STATUS =
		"STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * changes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later intent this instance handles
	 * sees it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers;
	 * LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;

	public Audio71247_PlaylistManager() {
		super("Audio71247_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file that is read
	 * successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71247_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the last status written by storeStatus, or UNKNOWN when none was stored; a stored
	 * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(STATUS_STORAGE_NAME, Context.MODE_PRIVATE);
		if(sp != null && sp.contains(KEY_STATUS)) {
			String name = sp.getString(KEY_STATUS, UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * Updates the field used in broadcasts and persists the same value so other components see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When status is SAVING the loader is left alone so the save in progress finishes; any
		// other running load or save is marked cancelled.
		if(status != SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				// A missing extra falls back to one day; createLoadIntent always sends 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation can come from the flag, the loader or the expander; any one of them
				// turns the result into CANCELLED_LOADING, even if a playlist was read.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist == null) {
					// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				else {
					if(playlist != null) {
						//Spread the word that playlist has been set.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast is sent, so
						// receivers calling getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);
			Playlist playlist = null;
			// A local copy keeps the whole expansion on one playlist even if setCurrentPlaylist
			// runs meanwhile.
			Playlist currentPlaylist = Audio71247_PlaylistManager.currentPlaylist;
			String currentPlaylistId = currentPlaylist == null ? null : currentPlaylist.id;
			if(currentPlaylist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				// A missing extra yields resource id 0, so callers must supply all four
				// string-array ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the follow-up save; a null one does not, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Checked before any resource is read, so a cancel that arrived earlier skips the
				// expansion entirely.
				if(cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				else if(currentPlaylist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// Stored in the field so a CANCEL handled in onStartCommand can reach it
						// while expand runs.
						expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel that arrived during expand; the built playlist is then
				// discarded and currentPlaylist is kept.
				if(expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if(playlist != null) {
					// AudioService is told before currentPlaylist is replaced and the broadcast is
					// sent.
					setStatus(EXPANDED);
					//Notify the AudioService that the current Playlist has been expanded.
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio71247_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					// Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			setStatus(SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; with no current playlist, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
	 * instead of waiting behind the work in progress; the intent still goes to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				//Hang on! The method onHandleIntent runs in a separate worker thread!
				cancelled = true;
				if(loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Ends the service, so onDestroy then cancels anything still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file was read, not cancelled and not older than
	 * maxAgeMillisecs; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Age is the time taken before loading minus the loader's timestamp. For
					// example, with maxAge 86400000 and a timestamp 90000000 ms old, the result is
					// STALE; a timestamp in the future also counts as stale.
					long ageMillisecs = timestamp - loader.timestamp;
					if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(FRESH);
						//Set the playlist in the Service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				// Listed before IOException, which it extends, so a missing file is reported as
				// NOT_FOUND.
				setStatus(NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves through a new PlaylistLoader kept in the loader field, so onStartCommand can flag it;
	 * a null playlist or a null or empty filename fails at once with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					broadcastSaved(filename);
				}
				catch(IOException e) {
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always included; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		//Store the status in SharedPreferences, where the static status readers look it up.
		SharedPreferences sp = getSharedPreferences(STATUS_STORAGE_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
}

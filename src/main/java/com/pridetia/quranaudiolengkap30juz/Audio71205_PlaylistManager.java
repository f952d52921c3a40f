/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread,
 * while onStartCommand catches CANCEL on the main thread so it can flag and stop work already
 * running. Loaded or expanded playlists go into a static field that other code reads and writes
 * through getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE work on whatever that field
 * holds, so a playlist must be loaded or set first. Each status change is kept both in a field and
 * in private SharedPreferences, which the static readStatus helpers read. Results go out as local
 * broadcasts carrying filename, playlist id and status extras, and AudioService is told after a
 * fresh load and after expansion.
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

/**
 * Background service that loads playlists from files, expands them with track
 * data from string array resources and saves them, reporting progress through
 * local broadcasts.
 */
public class Audio71205_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service and its callers; a successful load or expansion
	 * replaces it, EXPAND expands it and SAVE writes it to a file.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so that onStartCommand and onDestroy can cancel them from another thread; the
	 * loader is replaced by each load and each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; broadcastError sends its name, and onDestroy checks it so
	 * that a save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Gives the common start of the action and broadcast names; the extra keys use a different
	 * prefix without "Audio71205".
	 */
	public static String prefix() {
		return "com.pridetia.quranaudiolengkap30juz.Audio71205" + ".PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; stored values come from saveStatus as enum
	 * names, so valueOf turns them back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentState = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				currentState = PlaylistStatus.valueOf(settings.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return currentState;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and isSaving below also counts it, because an
		// expansion can end in a save when SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Builds an intent that asks this service to load the playlist stored in
	 * the given file, without an age limit.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent i = new Intent(
				"com.pridetia.quranaudiolengkap30juz.Audio71205"
						+ ".PlaylistManager.action.LOAD", null, context,
				Audio71205_PlaylistManager.class);
		i.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", path);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		i.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Kill loading or expanding, if running, unless saving
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			// Cancels by setting the loader's state directly; skipped while status is SAVING so
			// that a file write can finish.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// INITIALIZE
	public Audio71205_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio71205_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here, not in onHandleIntent, because queued intents run one after
			// another and a CANCEL would otherwise wait until the running load or expansion had
			// ended.
			if (("com.pridetia.quranaudiolengkap30juz.Audio71205"
					+ ".PlaylistManager.action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// A CANCEL intent is still passed on and queued, but onHandleIntent has no branch for its
		// action, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (("com.pridetia.quranaudiolengkap30juz.Audio71205"
					+ ".PlaylistManager.action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Retrieve extras
				String path = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
				// is missing; createLoadIntent always sends 0.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}
				Playlist playlist = loadPlaylist(path, maxAgeMillisecs);
				// Cancellation is tested before the null result, so a cancelled load is reported
				// as CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// Stopped due to cancelled flag
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
				} else if (playlist != null) {
					// broadcast playlist loaded
					if (playlist != null) {
						// Status is FRESH at this point, set inside loadPlaylist.
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.pridetia.quranaudiolengkap30juz.Audio71205"
										+ ".PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist is kept in static storage
						currentPlaylist = playlist;
						broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", path);
						broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// broadcast playlist load failed
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.pridetia.quranaudiolengkap30juz.Audio71205"
									+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
					// which lets receivers tell a file that is too old from one that is missing.
					broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", path);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (("com.pridetia.quranaudiolengkap30juz.Audio71205"
					+ ".PlaylistManager.action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Playlist to expand, taken once from static storage
				Playlist original = currentPlaylist;
				// The playlist is read once from the static field, so a later setCurrentPlaylist
				// call does not change this run; with none set, the error broadcast has neither
				// filename nor id.
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				boolean doSave = false;
				String path = null;
				String id = null;
				// Extract playlist ID from current playlist
				id = original.id;
				// Retrieve extras
				final int filesResId = intent.getIntExtra(
						"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
				// The four ids must name string-array resources; a missing extra gives 0.
				final int titlesResId = intent.getIntExtra(
						"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				path = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				// An empty path turns off saving; a null path still lets doSave be true, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(path)) {
					doSave = intent.getBooleanExtra(
							"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				if (cancelled) {
					// Cancelled at some point during service startup before
					// thread start
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the original id and title, copies its author,
						// description and artwork, and takes its tracks from the four resource
						// arrays.
						expander = new Playlist.PlaylistExpander(original.id,
								original.title);
						// Load arrays from resources
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// Start expanding
							expander.author = original.author;
							expander.description = original.description;
							expander.artwork = original.artwork;
							playlist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation during expansion wins over any result built.
				if (expander != null && expander.isCancelled()) {
					// Cancelled at some point during playlist expansion
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					// AudioService gets the expanded playlist before the broadcast goes out and
					// before the static field is replaced.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					// broadcast playlist expanded
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.pridetia.quranaudiolengkap30juz.Audio71205"
										+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the original in
						// static storage
						currentPlaylist = playlist;
						broadcast.putExtra(
								"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the expanded broadcast and moves status to SAVING, then
					// SAVED or ERROR_SAVING, sending PLAYLIST_SAVED or ERROR.
					if (doSave) {
						savePlaylist(playlist, path);
					}
				} else {
					// playlist expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (("com.pridetia.quranaudiolengkap30juz.Audio71205"
					+ ".PlaylistManager.action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Retrieve extras
				String path = intent.getStringExtra(
						"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds; a null playlist or a missing path gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, path);
			}
		}
	}

	private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// Load playlist file
			try {
				// Time is taken before loading, so the time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				loader.load(this, path);
				// Don't deserialize if cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Don't load if file too old, unless there is no limit (0)
					long elapsedTimeMillisecs = now - loader.timestamp;
					// For example, with a limit of 86,400,000 ms and a file timestamp 90,000,000
					// ms before now, the file is STALE and null is returned; a timestamp later
					// than now also counts as STALE.
					if (maxAgeMillisecs > 0
							&& (elapsedTimeMillisecs < 0 || elapsedTimeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// Deserialize playlist from file
					playlist = loader.getPlaylist(this);
					// FRESH is set only after deserializing, and AudioService is told of the
					// loaded playlist.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null for a cancelled, failed, stale or missing file.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String path) {
		// Save playlist to file
		if (playlist == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}
		// A new loader wraps the playlist and replaces the field, so CANCEL and onDestroy act on
		// the save in progress.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(path);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Status is written in memory and in preferences, so both this service and other
		// components can read it.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String id, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				"com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored under the key passed in, always "STATUS" here; commit writes
				// synchronously, so readStatus sees the new value once this method returns.
				editor.putString(id, status.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String path) {
		// Tells receivers which file was written.
		Intent intent = new Intent();
		// Set action
		intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71205"
				+ ".PlaylistManager.broadcast.PLAYLIST_SAVED");
		// Include any required category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add extras
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", path);
		// Local broadcast
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String path, String id) {
		// The STATUS extra comes from the status field, so callers set the status before calling;
		// filename and id are added only when non-null.
		Intent intent = new Intent();
		// Set action
		intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71205"
				+ ".PlaylistManager.broadcast.ERROR");
		// Include any required category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add extras
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
		if (path != null) {
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
					path);
		}
		if (id != null) {
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		// Local broadcast
		broadcastManager.sendBroadcast(intent);
	}

}

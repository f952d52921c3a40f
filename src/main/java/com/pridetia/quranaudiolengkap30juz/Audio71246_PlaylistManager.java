/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. Each step's
 * PlaylistStatus is kept in a volatile field and also written to private SharedPreferences, so
 * other components can poll it through readStatus and the isLoading, isSaving and isExpanding
 * helpers. Results go out as local broadcasts whose actions share one prefix. A loaded or expanded
 * playlist is kept in a static field read through getCurrentPlaylist, and EXPAND and SAVE work on
 * that field, so a load or setCurrentPlaylist must come first. A cancel is acted on in
 * onStartCommand on the main thread, not in onHandleIntent.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistExpander;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistLoader;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71246_PlaylistManager extends
		IntentService {

	private static final String ACTION_PREFIX_BASE = "com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager";
	private static final String ACTION_PREFIX = ACTION_PREFIX_BASE + '.';
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
	/**
	 * Extra keys use their own prefix, which is not the action prefix, so receivers must read
	 * extras with exactly these keys.
	 */
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * A value of 0 or below turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent falls back to one day (86,400,000 ms).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * change or read them while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is still there for a later EXPAND
	 * or SAVE intent.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio71246_PlaylistManager() {
		super("Audio71246_PlaylistManager");
	}

	/**
	 * Creates an Intent that starts the PlaylistManager to load a Playlist
	 * from a file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71246_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a saved file is accepted whatever its
		// timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no expiry date
		return intent;
	}

	//
	// Implementations, helper methods, and support methods
	//

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Returns null after a failure, a cancel, a stale file or a missing file, with the status
		// already set (a cancel leaves it for the caller). On success it sets FRESH and notifies
		// AudioService.
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) return null;
		try {
			// Current time, taken before loading
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// For a cancel, the caller checks the loader state afterwards to decide the status.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.hasFailed() || loader.isCancelled()) return null;
			long age = now - loader.timestamp;
			// Example: with a max age of 86,400,000 and a file saved 90,000,000 ms before now, age
			// exceeds the limit and the result is STALE. A negative age, meaning a timestamp later
			// than now, is also treated as stale.
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// onHandleIntent then broadcasts PLAYLIST_NOT_LOADED carrying NOT_FOUND as its status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private static final String PREFS_PLAYLIST_STATUS = "com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager";
	private static final String PREFKEY_STATUS = "STATUS";

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				PREFS_PLAYLIST_STATUS,
				Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(PREFKEY_STATUS)) {
			// Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if
			// the stored string names no constant.
			result = PlaylistStatus.valueOf(
					prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code supply the playlist that EXPAND and SAVE act on without going through a
		// load.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename falls through to ERROR_SAVING and an error
		// broadcast, the same as an IOException does.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps this playlist, so onDestroy and a cancel act on the save
			// in progress.
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first and is read by broadcastError. commit writes the preference
		// synchronously, so readStatus elsewhere sees the new value at once.
		this.status = status;
		saveStatus(PREFKEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		// Same action string as BROADCAST_PLAYLIST_SAVED.
		intent.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_PLAYLIST_STATUS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(pref, status.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX_BROADCAST + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set, so receivers can tell which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING counts as loading here.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING also counts as saving, because an expand can end with a save.
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is left untouched. Otherwise a loader that is running or saving
		// is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isSaving()) {
					loader.state = LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day if the extra is missing; createLoadIntent always passes 0.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400*1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist plist = loadPlaylist(filename, maxage);
					// Any cancel takes precedence over the load's outcome, even when a playlist
					// was returned.
					if (cancelled || ((loader != null && loader.isCancelled())) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (plist != null) {
						if (plist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = plist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, plist.id);
							this.broadcastManager.sendBroadcast(result);
						}
						return;
					}
					else {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set, such as NOT_FOUND, STALE
						// or ERROR_LOADING.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(result);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist plist = getCurrentPlaylist();
				if (plist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = plist.id;
				// Get the extras
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the boolean extra and a filename that is not empty. A null filename
				// passes this check, but savePlaylist then rejects it with ERROR_SAVING.
				final boolean shouldSaveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plist.id);
					return;
				}
				else if (plist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the current playlist's id and title. expand with the
						// four arrays, followed by build, produces the new playlist that replaces
						// plist.
						expander = new PlaylistExpander(plist.id, plist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							plist = expander.expand(
									files,
									titles,
									descriptions,
									trackTypes)
								.build();
						}
						else plist = null;
					}
					else plist = null;
				}

				// Checked after expanding, so a cancel arriving from onStartCommand during expand
				// throws the result away.
				if ((expander != null) &&
						(expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (plist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast and before any save.
					AudioService.onPlaylistExpanded(plist);
					if (plist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = plist;
						result.putExtra(EXTRA_PLAYLIST_ID, plist.id);
						this.broadcastManager.sendBroadcast(result);
					}
					// Save the expanded playlist
					if (shouldSaveAfterExpanding) this.savePlaylist(plist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then sets SAVED or ERROR_SAVING for the
				// static playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling already happened in onStartCommand; the queued intent does nothing
				// here.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it reaches the loader or
		// expander while an earlier intent is still being handled.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if (expander != null) expander.cancel();
			// Stopping leads to onDestroy, which again cancels any pending or running work.
			this.stopSelf();
		}
		// The superclass queues every intent, the CANCEL one included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}

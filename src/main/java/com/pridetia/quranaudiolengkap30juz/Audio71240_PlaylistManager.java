/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static readStatus helpers without binding to the service. A loaded or expanded playlist is
 * kept in a static field that later EXPAND and SAVE intents read, so a successful LOAD has to come
 * first for those to have anything to work on. CANCEL intents are caught in onStartCommand on the
 * main thread, which flags the loader or expander running on the worker thread.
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

public class Audio71240_PlaylistManager extends IntentService {
	
	public static String getActionPrefix() {
		return "com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager."; 
	}
	
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Extras use a prefix without the "Audio71240" part
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager"; 
	
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int before widening to long; it
	 * applies only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it
	 * for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Nothing in this class resets it, so once set, any later LOAD or EXPAND handled by the same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a stored
	 * string that is not a constant name, though saveStatus only ever writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading as well, so callers waiting for a load also wait out an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	/**
	 * EXPANDING counts as saving too, since an expansion may finish by saving the result.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 overrides the one-day default; loadPlaylist accepts a saved playlist of any
	 * age when the maximum is non-positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71240_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio71240_PlaylistManager() {
		super("Audio71240_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals, whichever fired, turns the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent successIntent = new Intent();
								successIntent.setAction(ACTION_PLAYLIST_LOADED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast so receivers can
								// fetch it with getCurrentPlaylist at once.
								setCurrentPlaylist(playlist);
								successIntent.putExtra(EXTRA_FILENAME, filename);
								successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(successIntent);
							}
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING, including when the loader failed without throwing.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// Missing extras default to 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException; all four ids must be
					// supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so a CANCEL or onDestroy can stop it
							// mid-expansion; metadata is copied from the current playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A null expander here means getResources returned null, and that case ends as
					// ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent successIntent = new Intent();
								successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the current playlist means a later SAVE writes the
								// expanded version.
								setCurrentPlaylist(expandedPlaylist);
								successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(successIntent);
							}
							// Status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING
							// after the expanded broadcast has gone out.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none was loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent successIntent = new Intent();
		successIntent.setAction(ACTION_PLAYLIST_SAVED);
		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		successIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(successIntent);
	}
	
	/**
	 * Callers set the status first, because the broadcast takes EXTRA_STATUS from the field; the
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	/**
	 * The local status is used only when an exception escapes load; on the normal path setStatus
	 * is called directly.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a timestamp 25 hours old gives 90,000,000 ms, above the 86,400,000
					// default, so the result is STALE and null is returned; a timestamp in the
					// future gives a negative age and is STALE too unless the maximum is
					// non-positive.
					long ageMillisecs = now - loader.timestamp;
					// A non-positive maximum age accepts a saved playlist of any age
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returning inside the try means the setStatus below runs only after a caught
				// exception.
				return playlist;
			} catch (FileNotFoundException fnfe) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader with one wrapping the playlist; onDestroy leaves the loader
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				success = true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// A null playlist, a null or empty filename and an IOException all end here with
		// ERROR_SAVING.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit blocks on the disk write, which is done on the worker thread because setStatus is
	 * called from onHandleIntent's paths.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not cancelled, so destroying the service does not
		// interrupt the write.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

}

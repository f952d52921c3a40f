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

public class Audio71238_PlaylistManager extends IntentService {
	// -- Constants
	private static final String actionPrefix
			= "com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.";
	private static final String extraPrefix
			= "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
	private static final String PREFERENCES_NAME
			= "com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager";
	// -- Constants: Intent Actions and Extras
	static final String ACTION_LOAD = actionPrefix
			+ "action.LOAD";
	static final String ACTION_EXPAND = actionPrefix
			+ "action.EXPAND";
	static final String ACTION_SAVE = actionPrefix
			+ "action.SAVE";
	static final String ACTION_CANCEL = actionPrefix
			+ "action.CANCEL";
	private static final String EXTRA_FILENAME = extraPrefix
			+ "extra.FILENAME";
	private static final String EXTRA_MAXAGE = extraPrefix
			+ "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RESID = extraPrefix
			+ "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RESID = extraPrefix
			+ "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RESID = extraPrefix
			+ "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RESID = extraPrefix
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix
			+ "extra.SAVE_AFTER_EXPANDING";
	// -- Constants: Intent Actions and Extras: Broadcast Variants
	static final String ACTION_PLAYLIST_LOADED = actionPrefix
			+ "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = actionPrefix
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = actionPrefix
			+ "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_ERROR = actionPrefix
			+ "broadcast.ERROR";
	static final String EXTRA_PLAYLIST_ID = extraPrefix
			+ "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = extraPrefix
			+ "extra.STATUS";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L
			* 1000L;  // 24 hrs * 60 mins * 60 secs * 1000 msecs
	private static final String STATUS_PREFERENCES_KEY = "STATUS";

	/** Stores the last loaded or expanded playlist. */
	private static Playlist lastPlaylist;
	// -- Members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/** Creates an Intent to load a playlist. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(
				Audio71238_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio71238_PlaylistManager.class
		);
		load.putExtra(Audio71238_PlaylistManager.EXTRA_FILENAME, filename);
		load.putExtra(Audio71238_PlaylistManager.EXTRA_MAXAGE, 0L/*never stale*/);
		return load;
	}

	// Loads the specified file if it exists and isn't stale.  Otherwise, returns null.
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Load existing playlist unless:
		// (1) Not found or
		// (2) Stale file
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					// Only use if not stale
					final long ageMilliSecs = start - loader.timestamp;
					if (maxAge > 0L
							&& (ageMilliSecs < 0L  // Clock moved?
							|| ageMilliSecs > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Let the audio service know about the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Ignore, but report error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Read the status value stored in shared preferences. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREFERENCES_KEY)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(STATUS_PREFERENCES_KEY,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static String getActionPrefix() { return actionPrefix; }

	/** Sets the last known loaded or expanded playlist. */
	static void setLastPlaylist(Playlist playlist) {
		// DO NOT EDIT THE PLAYLIST: IT'S SHARED DATA
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Don't bother saving empty or missing playlists
		boolean error = true;
		if (playlist != null
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					error = false;
				} catch (IOException e) {
					// Ignore, but report error
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_PREFERENCES_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Notify all listeners
		Intent local = new Intent();
		local.setAction(ACTION_PLAYLIST_SAVED);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(local);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_uuid) {
		// Notify all listeners
		Intent local = new Intent();
		local.setAction(ACTION_PLAYLIST_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			local.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_uuid != null) {
			local.putExtra(EXTRA_PLAYLIST_ID, playlist_uuid);
		}
		broadcaster.sendBroadcast(local);
	}

	/** Get the last loaded or expanded playlist. */
	static Playlist getLastPlaylist() { return lastPlaylist; }

	/** Returns true only if EXPANDING is set. */
	static boolean isExpanding(ContextWrapper context) {
		// Playlist status keeps track of whether a playlist is expanding
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** Returns true only if LOADING or EXPANDING are set. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/** Returns true only if SAVING or EXPANDING are set. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	public Audio71238_PlaylistManager() {
		super("Audio71238_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel active operations only
		// Allow saves to run to completion
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending()
				|| loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}
		// Allow this IntentService to shut down
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Load the named file unless it's missing or stale
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxage = intent.getLongExtra(EXTRA_MAXAGE,
					DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxage);
				// Load interrupted by cancel?
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// If playlist was successfully loaded, report the uuid back to the
				// listeners.  If there was a problem (or file not found), report back.
				if (playlist != null) {
					// Notify listeners that the playlist was successfully loaded
					if (playlist != null) {
						// Notify local listeners (i.e. this app's modules)
						Intent local = new Intent();
						local.setAction(Audio71238_PlaylistManager.ACTION_PLAYLIST_LOADED);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						local.putExtra(Audio71238_PlaylistManager.EXTRA_FILENAME, filename);
						local.putExtra(Audio71238_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(local);
					}
				} else {
					// Playlist could not be loaded
					// Notify local listeners (i.e. this app's modules)
					Intent local = new Intent();
					local.setAction(Audio71238_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					// Same status value as stored in preferences
					local.putExtra(Audio71238_PlaylistManager.EXTRA_STATUS, status.name());
					local.putExtra(Audio71238_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(local);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Load resource strings and expand the current playlist
			Playlist last = lastPlaylist;
			if (last == null) {
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			String playlist_uuid = last.id;
			int filesResId =
					intent.getIntExtra(EXTRA_FILES_RESID, 0);
			int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RESID, 0);
			int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
			int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
			// Get the filename to save if the playlist is expanded
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
					false);
			// Run only if the cancel option has not been pressed
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, last.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(last.id, last.title);
					if (expander != null) {
						// last is guaranteed to be non-null
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions =
								resources.getStringArray(descriptionsResId);
						String[] trackTypes =
								resources.getStringArray(trackTypesResId);
						// Carry-over existing metadata to the newly expanded
						// playlist
						expander.author = last.author;
						expander.description = last.description;
						expander.artwork = last.artwork;
						// Begin expanding the resource strings into a playlist
						// object
						playlist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// Expansion interrupted by cancel?
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_uuid);
				return;
			}
			if (playlist != null) {
				// Notify the audio service that the playlist was expanded
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					// Notify local listeners (i.e. this app's modules)
					Intent local = new Intent();
					local.setAction(ACTION_PLAYLIST_EXPANDED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = playlist;
					local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(local);
				}
				// Save the expanded playlist if requested
				if (saveAfterExpanding) {
					// Handle it immediately -- it's already in this thread
					savePlaylist(playlist, filename);
				}
			} else {
				// No playlist or resources
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist_uuid);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// NOOP: Handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle the cancel command immediately
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
}

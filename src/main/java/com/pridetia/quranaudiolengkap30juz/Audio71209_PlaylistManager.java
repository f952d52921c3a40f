/*
 * Loads, expands and saves a Playlist in the background, handling LOAD, EXPAND and SAVE intents
 * one at a time on the IntentService worker thread. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the is… helpers, and each outcome is sent as a local broadcast. A loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE requests read, so EXPAND
 * and SAVE only succeed after a LOAD or EXPAND has set that field. CANCEL is acted on in
 * onStartCommand on the main thread and sets flags that the worker checks after each step.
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

public class Audio71209_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, so every broadcast below is app-local and receivers must register through
	 * LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each request; volatile so a cancel on the main thread reaches the loader or
	 * expander currently in use.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist survives between requests, since an IntentService stops itself once
	 * its queue is empty and its instance fields are lost with it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Nothing in this class resets it, so once CANCEL arrives every later request handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio71209_PlaylistManager() {
		super("Audio71209_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.";
	}

	/** action, extra, broadcast and preference names */
	private interface ConstantsIF {

		static final String ACTION_LOAD = Audio71209_PlaylistManager.getActionPrefix() + "action.LOAD";
		static final String ACTION_EXPAND = Audio71209_PlaylistManager.getActionPrefix() + "action.EXPAND";
		static final String ACTION_SAVE = Audio71209_PlaylistManager.getActionPrefix() + "action.SAVE";
		static final String ACTION_CANCEL = Audio71209_PlaylistManager.getActionPrefix() + "action.CANCEL";

		static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
		static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
		static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
		static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
		static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";

		static final String BROADCAST_PLAYLIST_LOADED = Audio71209_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio71209_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		static final String BROADCAST_PLAYLIST_EXPANDED = Audio71209_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		static final String BROADCAST_PLAYLIST_SAVED = Audio71209_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		static final String BROADCAST_ERROR = Audio71209_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

		static final String PREFS = "com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager";
		static final String STATUS = "STATUS";
	};

	/**
	 * The in-memory field and the stored copy are kept equal; commit writes synchronously, so the
	 * stored value is on disk before the next step runs.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(ConstantsIF.STATUS, newStatus);
	}

	/**
	 * The enum's name is stored so that readStatus can turn it back with valueOf; renaming a
	 * PlaylistStatus constant makes valueOf throw for a value stored under the old name.
	 */
	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(ConstantsIF.PREFS, MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent that lacks
	 * this extra gets one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(ConstantsIF.ACTION_LOAD, null, context,
				Audio71209_PlaylistManager.class);
		result.putExtra(ConstantsIF.EXTRA_FILENAME, filename);
		result.putExtra(ConstantsIF.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ConstantsIF.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(ConstantsIF.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * EXTRA_STATUS is taken from the current status, so callers set the failure status first and
	 * then call this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ConstantsIF.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(ConstantsIF.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(ConstantsIF.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(ConstantsIF.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A null playlist or a null or empty name ends as ERROR_SAVING without creating a loader; a
	 * successful save ends as SAVED, and an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null == playlist || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);

			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null for a stale, cancelled, failed, missing or unreadable file, and the status set
	 * here tells which. A load that is cancelled without failing sets no status, so the caller's
	 * LOADING remains.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		PlaylistStatus result;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before load, so loading time does not count toward the
				// age. Example: maxAge 86,400,000 and a timestamp 172,800,000 ms before now gives
				// STALE.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// a positive max age rejects playlists that are too old or from the future
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						result = PlaylistStatus.STALE;
						setStatus(result);
						return playlist;
					}
					playlist = playlistLoader.getPlaylist(this);
					result = PlaylistStatus.FRESH;
					setStatus(result);
					// AudioService is notified before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				result = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(result);
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so the file write can finish; a load or
		// save is marked cancelled only while no save status is set.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ConstantsIF.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return; // can't do anything with null intent
		}

		final String action = intent.getAction();
		if (ConstantsIF.ACTION_LOAD.equals(action)) {
			// load basic playlist info
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(ConstantsIF.EXTRA_FILENAME);
			// Without the extra the max age is one day (86,400,000 ms).
			final long maxAge = intent.getLongExtra(ConstantsIF.EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return; // can't do anything with no file name
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading because a cancel can arrive from the main thread at any time;
			// a cancelled load reports CANCELLED_LOADING even if a playlist came back.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(ConstantsIF.BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before sending, so receivers that call
					// getCurrentPlaylist get this one.
					Audio71209_PlaylistManager.setCurrentPlaylist(playlist);
					broadcast.putExtra(ConstantsIF.EXTRA_FILENAME, filename);
					broadcast.putExtra(ConstantsIF.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
				// or see LOADING after a cancelled load.
				final Intent broadcast = new Intent();
				broadcast.setAction(ConstantsIF.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(ConstantsIF.EXTRA_STATUS, this.status.name());
				broadcast.putExtra(ConstantsIF.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}

		} else if (ConstantsIF.ACTION_EXPAND.equals(action)) {
			// load entries using the resource ids of files, titles, etc.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist workingPlaylist = currentPlaylist;
			if (null == workingPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return; // can't do anything with null playlist
			}
			final String playlistId = workingPlaylist.id;
			// A missing id defaults to 0, which is never a valid resource id, so getStringArray
			// would throw; callers must supply all four.
			final int filesResId = intent.getIntExtra(
					ConstantsIF.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					ConstantsIF.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					ConstantsIF.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					ConstantsIF.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(ConstantsIF.EXTRA_FILENAME);
			// A null name passes the empty test because "".equals(null) is false; with the save
			// flag set, savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(ConstantsIF.EXTRA_SAVE_AFTER_EXPANDING, false);
			// expand the playlist
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, workingPlaylist.id);
				return;
			} else if (null != workingPlaylist) {
				final Resources r = getResources();
				if (null != r) {
					playlistExpander = new Playlist.PlaylistExpander(
							workingPlaylist.id, workingPlaylist.title);
					if (null != playlistExpander) {
						final String files[] = r
								.getStringArray(filesResId);
						final String titles[] = r
								.getStringArray(titlesResId);
						final String descriptions[] = r
								.getStringArray(descriptionsResId);
						final String trackTypes[] = r
								.getStringArray(trackTypesResId);
						// The four arrays are passed side by side to expand, and build returns the
						// new playlist that replaces the current one.
						playlist = playlistExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// The expander can be cancelled from the main thread while expand runs, and a
			// cancelled expansion is reported even if a playlist was built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the built playlist, which currentPlaylist below also
				// becomes.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast
							.setAction(ConstantsIF.BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio71209_PlaylistManager.setCurrentPlaylist(playlist);
					broadcast.putExtra(ConstantsIF.EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED before
				// SAVED or a save error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ConstantsIF.ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; with no current playlist it reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(ConstantsIF.EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;

		} else if (ConstantsIF.ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored, and reads the same preferences file that
	 * putStatus writes, so any component with a ContextWrapper can call it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(ConstantsIF.PREFS, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(ConstantsIF.STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(ConstantsIF.STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Because the status is stored, a process that dies mid-load leaves LOADING stored, and this
	 * keeps returning true until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.LOADING
				|| result == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.SAVING
				|| result == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.EXPANDING;
	}
}

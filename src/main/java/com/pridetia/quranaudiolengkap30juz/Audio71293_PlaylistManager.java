/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and records a status in private shared
 * preferences, so other components can poll it through queryStatus and the is… helpers. A load
 * reads the named file and rejects it as stale when a positive max age is exceeded; on success the
 * playlist goes into the static loadedPlaylist shared across the process. An expand takes that
 * stored playlist plus four string-array resources, builds a new playlist, replaces the stored one
 * and can then save it. Cancel requests are caught in onStartCommand as they arrive, so they can
 * flag the running loader or expander while another request is still being handled.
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

public class Audio71293_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share ACTION_PREFIX, while extras use the separate EXTRA_PREFIX;
	 * receivers must match these exact strings, and getActionPrefix exposes the action prefix to
	 * them.
	 */
	private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
	private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * A max age of zero or less turns off the staleness check in loadPlaylist; createLoadIntent
	 * passes NO_MAX_AGE, while an intent lacking the extra falls back to DEFAULT_MAX_AGE, one day
	 * (24 × 3600 × 1000 ms).
	 */
	private static final long NO_MAX_AGE = 0L;
	private static final long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * Last status set by this instance; setStatus mirrors it to shared preferences, and
	 * broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * in-flight jobs cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and not cleared in this class, so every later load or expand handled
	 * by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Process-wide playlist shared between service instances and other classes through
	 * getLoadedPlaylist and setLoadedPlaylist; expand and save act on whatever it holds when they
	 * run.
	 */
	private static Playlist loadedPlaylist;		
		
	/**
	 * Builds a load request that uses NO_MAX_AGE, so the file is accepted however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(final Context context,
		final String filename)
	{
		final Intent result = new Intent(ACTION_LOAD, null, context,
			Audio71293_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE);
		return result;
	}

	/**
	 * Returns null when the load is cancelled or fails, when the file is missing, or when the
	 * playlist is stale. A cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename,
		final long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		Playlist loadedPlaylist = null;
		try {
			// The time is taken before reading, so the file's timestamp is compared with the
			// moment the load began.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				loadedPlaylist = null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// For example, with a max age of 86400000 and a timestamp 90000000 ms old, the
				// playlist is STALE; a timestamp in the future gives a negative age and is STALE
				// too.
				final long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0L &&
				    (age < 0L || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				loadedPlaylist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent sends the PLAYLIST_LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(loadedPlaylist);
				return loadedPlaylist;
			}
			
		} catch (final FileNotFoundException e) {
			// A missing file gets its own NOT_FOUND status, distinct from the ERROR_LOADING used
			// for other read failures.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
			
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Reads the last status written by any instance, so it works without a running service; an
	 * absent entry gives UNKNOWN, and Enum.valueOf throws IllegalArgumentException for a stored
	 * string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus queryStatus(final ContextWrapper context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(PREF_STATUS)) {
			return PlaylistStatus.UNKNOWN;
		}
		final String status = prefs.getString(
			PREF_STATUS, PlaylistStatus.UNKNOWN.name());
		return PlaylistStatus.valueOf(status);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
	 * error broadcast, while success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlistToSave,
		final String filenameToUse)
	{
		boolean errorOccurred = false;

		if (playlistToSave != null &&
		    filenameToUse != null &&
		    !"".equals(filenameToUse))
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the wrapper in the shared loader field makes it visible to onDestroy, which
			// skips cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			
			if (loader != null) {
				try {
					loader.save(this, filenameToUse);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filenameToUse);
					return;
				
				} catch (final IOException e) {
					e.printStackTrace();
					errorOccurred = true;
				}
			} else {
				return;
			}
		} else {
			errorOccurred = true;
		}

		if (errorOccurred) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToUse, null);
		}
	}
	
	/**
	 * Every status change goes through here so the field and the persisted copy read by
	 * queryStatus stay in step; commit writes synchronously, so a query right after sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatus(final String name, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends one ERROR broadcast for every kind of failure; receivers tell them apart by the STATUS
	 * extra, which is the current status name, so setStatus must run before this call.
	 */
	private void broadcastError(final String loadFilename,
		final String expandPlaylistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (loadFilename != null) {
			intent.putExtra(EXTRA_FILENAME, loadFilename);
		}
		if (expandPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the instance field, so they reflect the last
	 * state written even after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status =
			Audio71293_PlaylistManager.queryStatus(context);
		return PlaylistStatus.EXPANDING.equals(status);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status =
			Audio71293_PlaylistManager.queryStatus(context);
		return PlaylistStatus.LOADING.equals(status) ||
		       PlaylistStatus.EXPANDING.equals(status);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status =
			Audio71293_PlaylistManager.queryStatus(context);
		return PlaylistStatus.SAVING.equals(status) ||
		       PlaylistStatus.EXPANDING.equals(status);
	}

	public Audio71293_PlaylistManager() {
		// The name given here becomes the name of the IntentService worker thread.
		super("Audio71293_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result is sent through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stops in-flight work when the service is torn down, but leaves the loader alone while
		// saving so that a write in progress goes on.
		if (!PlaylistStatus.SAVING.equals(status) &&
		    loader != null &&
		    (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					EXTRA_FILENAME);
				// A missing or empty filename fails as ERROR_LOADING without touching the file
				// system.
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename,
					maxAgeMillisecs);
				
				// The result is only reported if nothing was cancelled
				// in the meantime.
				if (!cancelled &&
					(loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled()))
				{
					// Only a successful load replaces the shared loadedPlaylist; NOT_LOADED
					// carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
					// receivers can tell why.
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio71293_PlaylistManager.loadedPlaylist =
								loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					// Any cancellation, including one flagged by an earlier cancel request on this
					// instance, overrides the load result and is reported as an error.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the shared loadedPlaylist, so a load must have succeeded or
				// setLoadedPlaylist been called first; otherwise it fails with ERROR_EXPANDING and
				// no filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				final Playlist playlistToExpand =
					loadedPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} else {
					final String srcId = playlistToExpand.id;
					// Missing resource-id extras default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// still passes this check and is then rejected by savePlaylist as
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
						
					} else if (playlistToExpand != null) {
						final Resources res = getResources();

						if (res != null) {
							// The expander is kept in the field so a cancel request or onDestroy
							// can stop it mid-expansion; id and title go to the constructor,
							// author and artwork are copied after.
							expander = new Playlist.PlaylistExpander(
								playlistToExpand.id,
								playlistToExpand.title);
							if (expander != null) {
								final String[] filesArray =
									res.getStringArray(filesResId);
								final String[] titlesArray =
									res.getStringArray(titlesResId);
								final String[] descrArray =
									res.getStringArray(descrResId);
								final String[] trackTypesArray =
									res.getStringArray(trackTypesResId);
								expander.author = playlistToExpand.author;
								expander.artwork = playlistToExpand.artwork;
								expandedPlaylist =
									expander.expand(filesArray, titlesArray,
										descrArray, trackTypesArray).build();
							}
						}
					}
					
					// A cancellation during expansion wins over any result and is reported with
					// the source playlist's id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcId);
						
					} else if (expandedPlaylist != null) {
						// AudioService is notified and the shared playlist is replaced before the
						// EXPANDED broadcast, and only then does the optional save run, so SAVED
						// or ERROR_SAVING follows EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio71293_PlaylistManager.loadedPlaylist =
								expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; with none loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave =
					loadedPlaylist;
				final String filename = intent.getStringExtra(
					EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId)
	{
		// Cancel is handled here because onStartCommand runs on the main thread as each request
		// arrives, while onHandleIntent would only see it after the current job ends; stopSelf
		// then leads to onDestroy, and super still queues the intent.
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

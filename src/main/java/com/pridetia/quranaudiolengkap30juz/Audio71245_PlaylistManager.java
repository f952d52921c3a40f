/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts and a status stored in SharedPreferences. Callers
 * build intents from the action and extra constants, and onHandleIntent picks the job by action.
 * LOAD fills the static cached playlist. EXPAND replaces it with a fuller playlist built from
 * string-array resources and can then save it. SAVE writes whatever is cached. Every status change
 * goes through setStatus, so the static readStatus helpers can see progress from any component,
 * and a CANCEL intent is caught in onStartCommand on the main thread to flag the running loader or
 * expander.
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

public class Audio71245_PlaylistManager extends IntentService {

	private static final String INTENT_PREFIX
		= "com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.";
	
	public static String getIntentPrefix() {
		return INTENT_PREFIX;
	}
	
	static final String ACTION_LOAD
		= INTENT_PREFIX + "action.LOAD";
	static final String ACTION_SAVE
		= INTENT_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND
		= INTENT_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL
		= INTENT_PREFIX + "action.CANCEL";
	
	static final String EXTRA_PREFIX
		= "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
	static final String EXTRA_FILENAME
		= EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS
		= EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + "PLAYLIST_ID";

	static final String BROADCAST_PREFIX
		= INTENT_PREFIX + "broadcast.";
	
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
		+ "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
		+ "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
		+ "PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
		+ "PLAYLIST_SAVED";
	
	static final String BROADCAST_ERROR = BROADCAST_PREFIX
		+ "ERROR";

	private static final String SHARED_PREFERENCES_NAME
		= "com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager";

	private static final String RESULT_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError and the not-loaded broadcast read it as the
	 * reported status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and checked by LOAD and EXPAND before they report success.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * getCachedPlaylist and setCachedPlaylist; EXPAND and SAVE both start from it.
	 */
	private static Playlist cachedPlaylist = null;

	/**
	 * Holds the loader of the current load or save so cancellation from the main thread can reach
	 * it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	// Inter-thread communication members

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The only public constructor.
	 */
	public Audio71245_PlaylistManager() {
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super("Audio71245_PlaylistManager");
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * even when no service instance exists; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusStr = PlaylistStatus.UNKNOWN.name();
		SharedPreferences preferences
			= context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(RESULT_STATUS)) {
				statusStr = preferences.getString(RESULT_STATUS, statusStr);
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null,
			context, Audio71245_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
		// only when the age limit is above zero; an intent without this extra gets one day
		// instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both helpers below combine two persisted states, so a caller can tell whether the cached
	 * playlist is about to be replaced or written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	// Overriding Android lifecycle and interface methods

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so every broadcast below stays inside the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone, so its loader is not marked cancelled while it writes;
		// loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING
			&& playlistStore != null
			&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null
			&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist expandedPlaylist = null;

		// IntentService hands intents over one by one, so these branches never overlap; an
		// unmatched action, such as a queued CANCEL, does nothing here.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs
					= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The cache is replaced before the broadcast is sent, so receivers
							// that call getCachedPlaylist see the new playlist.
							cachedPlaylist = loadedPlaylist;
							
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS,
							status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static cache once so the whole expansion works on the same coarse
				// playlist even if setCachedPlaylist is called meanwhile.
				Playlist coarsePlaylist = cachedPlaylist;
				if (coarsePlaylist != null) {
					String coarsePlaylistId = coarsePlaylist.id;
					// Each extra names a string-array resource; the four arrays are handed to
					// expand in the same order.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename
						= intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the extra asks for it and the filename is not
					// empty.
					boolean saveAfterExpanding
						= !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, coarsePlaylist.id);
						return;
					}
					else if (coarsePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistExpander(
								coarsePlaylist.id, coarsePlaylist.title);
							if (playlistBuilder != null) {
								String[] files
									= resources.getStringArray(filesResourceId);
								String[] titles
									= resources.getStringArray(titlesResourceId);
								String[] descriptions
									= resources.getStringArray(descriptionsResourceId);
								String[] tracktypes
									= resources.getStringArray(tracktypesResourceId);
								playlistBuilder.description = coarsePlaylist.description;
								playlistBuilder.author = coarsePlaylist.author;
								playlistBuilder.category = coarsePlaylist.category;
								playlistBuilder.artwork = coarsePlaylist.artwork;
								
								expandedPlaylist = playlistBuilder
									.expand(files, titles, descriptions, tracktypes)
									.build();
							}
						}
					}
					
					// Checked after expand returns, because a CANCEL arriving during expansion
					// only marks the expander as cancelled.
					if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, coarsePlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// The listener gets the expanded playlist before the cache is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							cachedPlaylist = expandedPlaylist;
							
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
						
						// Save playlist, if necessary
						if (saveAfterExpanding) {
							// savePlaylist moves the status from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING, and sends its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						// expandedPlaylist == null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, coarsePlaylistId);
					}
				}
				else {
					// coarsePlaylist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Save the playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is cached, expanded or not; a null cache ends in ERROR_SAVING.
				expandedPlaylist = cachedPlaylist;
				String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(expandedPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches a job that is already running on the worker thread.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Message sending methods

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast a local intent
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		savedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Receivers learn the cause only from EXTRA_STATUS, so setStatus must run before each call; a
	 * null filename or id leaves that extra out.
	 */
	private void broadcastError(String filename, String coarsePlaylistId) {
		// Broadcast an error with the current status
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (coarsePlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, coarsePlaylistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences
			= getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor
				= preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus called elsewhere sees the new value
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	// Playlist missions

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore != null) {

			try {
				long millisecs = System.currentTimeMillis();
				// Reads the volatile field once so every later call in this method uses the same
				// loader.
				Playlist.PlaylistLoader playlistStore = this.playlistStore;

				playlistStore.load(this, filename);

				// A cancelled load returns null and leaves the status at LOADING; onHandleIntent
				// then sets CANCELLED_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					playlist = null;
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with the one-day default of 86,400,000 ms and a timestamp
					// 90,000,000 ms old, the age exceeds the limit and the playlist is STALE; a
					// timestamp in the future gives a negative age and is also STALE.
					long ageMillisecs = millisecs - playlistStore.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// The playlist is old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// The listener is told before onHandleIntent caches and broadcasts the
						// playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast with the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel during the save targets this saving loader.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Other methods

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(RESULT_STATUS, status);
	}

}

/*
 * Runs as an IntentService that takes load, expand, save and cancel requests and handles them one
 * at a time on a worker thread, reporting results to listeners in this app by local broadcast.
 * Each status change is kept in a field and also written to private shared preferences, so other
 * components can poll it through readStatus and the boolean helpers. A load reads a file through
 * Playlist.PlaylistLoader, checks its age, stores the result in the static currentPlaylist and
 * notifies AudioService. Expand and save both work on currentPlaylist, so a load or
 * setCurrentPlaylist must come first. Cancel requests are acted on in onStartCommand on the main
 * thread, which is why the flags and worker objects shared with the worker thread are volatile.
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
 * A background service that loads, expands and saves playlists.
 */
public class Audio71282_PlaylistManager extends IntentService {
	/**
	 * Shared by request actions and broadcast actions; extras use the separate
	 * PLAYLIST_MANAGER_PREFIX.
	 */
	private static final String actionPrefix = "com.pridetia.quranaudiolengkap30juz.Audio71282.PlaylistManager.";

	// prefix of the intent extras
	private static final String PLAYLIST_MANAGER_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";

	private static final String INTENT_ACTION_CANCEL = actionPrefix + "action.CANCEL";

	private static final String INTENT_ACTION_LOAD = actionPrefix + "action.LOAD";

	private static final String INTENT_ACTION_EXPAND = actionPrefix + "action.EXPAND";

	private static final String INTENT_ACTION_SAVE = actionPrefix + "action.SAVE";

	private static final String INTENT_ACTION_BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	public static final String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";

	public static final String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

	public static final String INTENT_EXTRA_FILENAME = PLAYLIST_MANAGER_PREFIX + "extra.FILENAME";

	/**
	 * Same key string as INTENT_EXTRA_FILENAME, so a receiver can read the saved file name with
	 * either constant.
	 */
	public static final String INTENT_BROADCAST_SAVED_FILENAME = INTENT_EXTRA_FILENAME;

	public static final String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

	/**
	 * A value of 0 or less turns the age check in loadPlaylist off; a load intent without this
	 * extra gets DEFAULT_MAX_AGE_MILLISECS.
	 */
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String INTENT_BROADCAST_ERROR_STATUS = PLAYLIST_MANAGER_PREFIX + "extra.STATUS";

	public static final String INTENT_BROADCAST_ERROR_FILENAME = INTENT_EXTRA_FILENAME;

	/**
	 * Despite its name, this key also carries the playlist id in the loaded and expanded
	 * broadcasts.
	 */
	public static final String INTENT_BROADCAST_ERROR_PLAYLIST_ID = PLAYLIST_MANAGER_PREFIX + "extra.PLAYLIST_ID";

	// whether to save the playlist after expanding it
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// which R.array[] resources to use when expanding the playlist
	public static final String INTENT_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.FILES_RES_ID";

	public static final String INTENT_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TITLES_RES_ID";

	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static String getActionPrefix() {
		return actionPrefix;
	}

	public static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71282.PlaylistManager";

	public static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

	// create "load" intent
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio71282_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
		// A max age of 0 skips the staleness check, so a file of any age is accepted.
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// the playlist that was last loaded or expanded
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the loader of the current load or save; savePlaylist replaces it, which is why
	 * onDestroy looks at the status before marking it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	// Loads the playlist named fileName from a file. If maxAgeMillisecs is > 0 and the file
	// is older than that (or dated in the future), the playlist is reported as stale
	// and not returned.
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// A new loader per call replaces the old one, so a cancel request reaches the load that is
		// running now.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		Playlist playlist = null;
		try {
			// The time is taken before reading, so read time does not add to the age. With now
			// 10,000, timestamp 4,000 and max 5,000, the age is 6,000, which is stale.
			long timeNowMillisecs = System.currentTimeMillis();
			loader.load(this, fileName);
			// A cancelled load returns null without changing status; onHandleIntent then sees
			// loader.isCancelled() and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			long playlistLastUpdatedMillisecs = timeNowMillisecs - loader.timestamp;
			if (maxAgeMillisecs > 0 && (playlistLastUpdatedMillisecs < 0 || playlistLastUpdatedMillisecs > maxAgeMillisecs)) {
				// the playlist is too old, or its timestamp lies in the future
				setStatus(PlaylistStatus.STALE);
				// playlist is still null here, so a stale file leads to a NOT_LOADED broadcast
				// whose status extra is STALE.
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			// A missing file returns null with status NOT_FOUND, which onHandleIntent passes on in
			// the NOT_LOADED broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);
 		} catch (IOException e) {
			e.printStackTrace();	
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return playlist;
	}
	
	// retrieve the playlist loader status
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				// putStatus stores enum names, and valueOf turns them back into constants.
				return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		// With no stored status, for example before any request has run, the result is UNKNOWN.
		return PlaylistStatus.UNKNOWN;
	}

	// local broadcast manager for notifying listeners in this app
	private LocalBroadcastManager broadcaster;

	/**
	 * The last status set; its name goes into the status extra of NOT_LOADED and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio71282_PlaylistManager() {
		super("Audio71282_PlaylistManager");
	}

	@Override
	public void onCreate() {		
		super.onCreate();
		// Created before any intent is handled, since every result is broadcast through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	   // A loader that is saving is left alone; only a running or pending load is marked
	   // cancelled.
	   if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (INTENT_ACTION_LOAD.equals(action)) {
			// load the playlist from a file
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// A caller that omits the extra gets the 24 hour default.
			final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// A null or empty name fails before any file access; with a null name the error
			// broadcast has no file-name extra.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING); 
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// Results are broadcast only if no cancel was seen by the service flag, the loader, or
			// an expander left over from an earlier expand.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				// broadcast the result to anyone that's listening
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers that call getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = playlist;
					localIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
					localIntent.putExtra(INTENT_BROADCAST_ERROR_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(localIntent);
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is whatever loadPlaylist set last, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					localIntent.putExtra(INTENT_BROADCAST_ERROR_STATUS, status.name());
					localIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(localIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
		} else if (INTENT_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// only expand the currently loaded playlist
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String playlistId = playlist.id;
				// Callers must supply all four ids; 0 is never a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// A null file name passes this check, since "".equals(null) is false; savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// A cancel seen before expanding starts ends the request with CANCELLED_EXPANDING.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Id and title go to the constructor; description, artwork and author are
						// copied onto the expander before expanding.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
						    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}					
				}
				// Cancellation is checked before the result, so a cancelled expand is reported as
				// cancelled even if it produced a playlist.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before any optional save.
					AudioService.onPlaylistExpanded(expandedPlaylist);			
					if (expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE writes
						// the expanded version.
						currentPlaylist = expandedPlaylist;
						localIntent.putExtra(INTENT_BROADCAST_ERROR_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(localIntent);					
					}
					if (saveAfterExpanding) {
						// The save overwrites the EXPANDED status with SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Expanding with no current playlist fails at once with no file name or id in the
				// broadcast.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (INTENT_ACTION_SAVE.equals(action)){
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist or a missing name gives
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
		} else if (INTENT_ACTION_CANCEL.equals(action)) {
         // nothing else to do, cancelling is handled in onStartCommand
		}
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	   if (intent != null) {
	      // Handled here and not in onHandleIntent, because queued intents run one at a time and a
	      // cancel would otherwise wait for the running job to finish. It sets the flags the
	      // worker checks, then stops the service, which also runs onDestroy.
	      if (INTENT_ACTION_CANCEL.equals(intent.getAction())) {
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
	   // The cancel intent is still queued by the superclass; onHandleIntent does nothing with it.
	   return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {				
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist, and keeping it in the field lets onDestroy recognise
		// a save by the SAVING status.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		return;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// Field and preferences are updated together, so broadcasts and readStatus callers see the
		// same value.
		status = newStatus;
		putStatus(PREFS_STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INTENT_BROADCAST_SAVED_FILENAME, fileName);
		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(localIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEdit = settings.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step reads it back.
				prefsEdit.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(INTENT_ACTION_BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INTENT_BROADCAST_ERROR_STATUS, status.name());
		// Extras that are null are left out, so receivers must check whether they are present.
		if (fileName != null) localIntent.putExtra(INTENT_BROADCAST_ERROR_FILENAME, fileName);
		if (playlistId != null) localIntent.putExtra(INTENT_BROADCAST_ERROR_PLAYLIST_ID, playlistId);
		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * The playlist is static, so it outlives service instances and is shared with callers in other
	 * classes.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// boolean helpers
	static boolean isExpanding(ContextWrapper context) {
		// Reads the preferences, not the field, so it also answers when the service is not
		// running; the value is the last status any run stored.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// boolean helpers
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// boolean helpers
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio71282_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}

/*
 * An IntentService that loads, expands and saves playlists on its worker thread, and stores a
 * status value in shared preferences so other components can query progress through the static
 * isLoading, isSaving and isExpanding helpers. onHandleIntent picks a path by the intent's action:
 * loadPlaylist for LOAD, the expander block for EXPAND, or savePlaylist for SAVE. Each outcome is
 * reported as a local broadcast carrying a filename, a playlist ID or a status name. The last
 * loaded or expanded playlist is held in a static field that outlives one service instance.
 * Cancellation arrives through onStartCommand on the main thread, which sets the cancelled flag
 * and cancels the active loader or expander while the worker may still be busy; the volatile
 * fields make those writes visible across threads.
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

public class Audio71248_PlaylistManager extends IntentService {
	/**
	 * Also returned by getActionPrefix, so action names built elsewhere must start with this exact
	 * string.
	 */
	private final static String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.";	// for actions and broadcasts
	private final static String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";	// for extras
	/**
	 * setStatus writes to this preferences file and loadStatus reads from it, both under the key
	 * "STATUS", so the two must keep using the same name and key.
	 */
	private final static String SHARED_PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager";
	// accepted actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// sent broadcasts
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// other
	private volatile PlaylistStatus status;
	/**
	 * Set by onStartCommand when a CANCEL intent arrives, and checked by the load and expand paths
	 * after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so onStartCommand and onDestroy, which run on the main thread, can cancel
	 * the worker's current load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it survives between service instances. Successful loads and expansions replace
	 * it, and ACTION_SAVE saves whatever it holds.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	public Audio71248_PlaylistManager() {
		super("Audio71248_PlaylistManager");
		// The status starts as UNKNOWN in memory only; nothing is written to preferences until the
		// first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71248_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Because loadPlaylist skips the age check when the maximum age is 0 or less, intents
		// built here never produce STALE. An intent without this extra falls back to the one-day
		// default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = accept a loaded playlist of any age
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable or cancelled. The status is set
	 * on every path except a loader that reports cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();	// so onDestroy can tell it to cancel
		if (this.playlistLoader != null) {
			try {
				// The time is captured before load, and age is this time minus the loader's
				// timestamp. For example, with a limit of 86400000 and a timestamp 1000 ms
				// earlier, the age is 1000 and the playlist is accepted. A timestamp later than
				// currentTime gives a negative age and counts as stale.
				long currentTime = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled()	// loading was not canceled
						&& !this.playlistLoader.hasFailed()) { // there wasn't an error 
					// check the age of the loaded copy
					long age = currentTime - this.playlistLoader.timestamp;	// milliseconds
					
					// the loaded playlist will be used if maxAgeMillisecs is not greater than 0, or if its age is between 0 and maxAgeMillisecs 
					if ((maxAgeMillisecs <= 0)	// age is irrelevant
							|| ((age >= 0) 
									&& (age <= maxAgeMillisecs))) {	// we'll use the loaded playlist
						
						// See if the file can be parsed into a proper playlist. If not, this can throw an 
						// IOException, which we'll take to mean the file is malformed.
						playlist = this.playlistLoader.getPlaylist(this);
						// FRESH is set only after getPlaylist returns. If getPlaylist throws
						// IOException, the catch below sets ERROR_LOADING and playlist stays null.
						this.setStatus(PlaylistStatus.FRESH);
						
						// we have a fresh playlist
						AudioService.onPlaylistLoaded(playlist);
					} else { 
						// the loaded playlist can be considered stale
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (!this.playlistLoader.isCancelled()) {
					// When the loader reports cancellation, the status is left at LOADING here;
					// onHandleIntent then sets CANCELLED_LOADING.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// a missing file is reported as a status, not printed
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		// Reads the status persisted by setStatus and returns UNKNOWN when nothing has been
		// stored. Enum.valueOf throws IllegalArgumentException if the stored string is not a
		// PlaylistStatus name.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(Audio71248_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String statusStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				retval = PlaylistStatus.valueOf(statusStr);
			}
		}
		return retval;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void savePlaylist(Playlist playlist,
			String filename) {
		boolean success = false;
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) 
				&& (filename != null) 
				&& (!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);	// so onDestroy can tell it to cancel
			
			if (null == this.playlistLoader) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				// SAVED is set and the saved broadcast is sent only when save returns without an
				// IOException.
				this.setStatus(PlaylistStatus.SAVED);
				this.sendPlaylistSaved(filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!success) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus s) {
		this.status = s;
		// Every status change is written with commit, which writes synchronously, so a status
		// query from another component right afterwards sees the new value.
		this.saveStatus("STATUS", this.status);
	}


	private void sendPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(Audio71248_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPrefs) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read when the broadcast is sent, so callers set the error status
		// before calling this.
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read the persisted status rather than the field, so they work without a
		// reference to a running service.
		PlaylistStatus status = Audio71248_PlaylistManager.loadStatus(contextWrapper);
		return (PlaylistStatus.EXPANDING == status);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean retval = false;
		PlaylistStatus status = Audio71248_PlaylistManager.loadStatus(contextWrapper);
		// EXPANDING counts as loading here, and isSaving also counts it as saving.
		if ((PlaylistStatus.LOADING == status)
				|| (PlaylistStatus.EXPANDING == status)) {
			retval = true;
		}
		return retval;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean retval = false;
		PlaylistStatus status = Audio71248_PlaylistManager.loadStatus(contextWrapper);
		if ((PlaylistStatus.SAVING == status)
				|| (PlaylistStatus.EXPANDING == status)) {
			retval = true;
		}
		return retval;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled by destruction.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				// check if its still loading or not
				if (this.playlistLoader.isRunning()
						|| this.playlistLoader.isPending()) {
					// The loader is cancelled by writing its state directly; loadPlaylist and
					// onHandleIntent then see isCancelled.
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
				
		if (this.playlistExpander != null) {
			// check if its still expanding or not
			if (this.playlistExpander.isRunning()
					|| this.playlistExpander.isPending()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age defaults to 86400000 ms, which is one
				// day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// 1 day
				
				if ((filename == null) || ("".equals(filename))) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendError(filename, null);
				} else {
					// Cancellation is checked after loading, whatever the result, so a cancel
					// takes precedence over a successfully loaded playlist.
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

					// was it canceled?
					if (this.cancelled
							|| (null != this.playlistLoader && this.playlistLoader.isCancelled())
							|| (null != this.playlistExpander && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendError(filename, null);
					} else if (playlist != null) {
						// Send a broadcast letting everyone know. Those interested can retrieve a reference to the new playlist, using the provided ID.
						if (null != playlist) {
							Intent i = new Intent();
							i.setAction(Audio71248_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist with the broadcast ID finds the new
							// playlist.
							currentPlaylist = playlist;
							i.putExtra(Audio71248_PlaylistManager.EXTRA_FILENAME, filename);
							i.putExtra(Audio71248_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.localBroadcastManager.sendBroadcast(i);
						}
					} else { // the playlist is stale, missing or could not be loaded
						Intent i = new Intent();
						i.setAction(Audio71248_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is one of STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						i.putExtra(Audio71248_PlaylistManager.EXTRA_STATUS, this.status.name());
						i.putExtra(Audio71248_PlaylistManager.EXTRA_FILENAME, filename);
						this.localBroadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// This local variable shadows the static field of the same name for the rest of
				// the EXPAND branch.
				Playlist currentPlaylist = Audio71248_PlaylistManager.getCurrentPlaylist();
				if (null != currentPlaylist) {
					String parentId = currentPlaylist.id;
					
					// A missing resource-ID extra defaults to 0, and that value is passed directly
					// to getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra(Audio71248_PlaylistManager.EXTRA_FILENAME);

					// A null filename passes this check, so saveAfterExpanding can be true with no
					// filename; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist finalPlaylist = null;
					// A cancel received before expansion starts returns early, before any expander
					// is created.
					if (this.cancelled) {
						finalPlaylist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, currentPlaylist.id);
						return;
					} else if (null != currentPlaylist) {
						Resources resources = this.getResources();
						if (null != resources) {

							String[] filePaths = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							
							// The parent's title, source, description and category are copied onto
							// the expander, so the built playlist carries the parent's metadata.
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (null != this.playlistExpander) {
								filePaths = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.title = currentPlaylist.title;
								this.playlistExpander.source = currentPlaylist.source;
								this.playlistExpander.description = currentPlaylist.description;
								this.playlistExpander.category = currentPlaylist.category;
								
								// The four arrays are passed to expand in parallel, as file paths,
								// titles, descriptions and track types.
								finalPlaylist = this.playlistExpander
								.expand(filePaths, titles, descriptions, trackTypes)	// expand it
								.build();	// get the expanded playlist
							}
						}
					}
					
					// The expander is checked for cancellation after expansion, so a cancel during
					// expand discards the result.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, parentId);
					} else if (finalPlaylist != null) {
						// The order is: set EXPANDED, notify AudioService, replace the static
						// playlist, broadcast, then optionally save. A save changes the status
						// again, to SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(finalPlaylist);
						
						// Send a broadcast letting everyone know. Those interested can retrieve a reference to the new playlist, using the provided ID.
						if (null != finalPlaylist) {
							Intent i = new Intent();
							i.setAction(Audio71248_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio71248_PlaylistManager.currentPlaylist = finalPlaylist;
							i.putExtra(Audio71248_PlaylistManager.EXTRA_PLAYLIST_ID, finalPlaylist.id);
							this.localBroadcastManager.sendBroadcast(i);
						}

						if (saveAfterExpanding) {
							this.savePlaylist(finalPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendError(null, parentId);
					}
				} else {
					// There is no current playlist to expand from, so the error carries neither a
					// filename nor an ID.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set to SAVING here and again inside savePlaylist. The static
				// playlist is saved, and if it is null the result is ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// do nothing here, cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while onHandleIntent is busy, so a cancel reaches the
		// active loader or expander at once instead of waiting in the queue. The CANCEL intent is
		// still queued by super, and onHandleIntent ignores it.
		if (null != intent) {
			String action = intent.getAction();
			if ((ACTION_CANCEL.equals(action))) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the loader and expander cancellation
				// checks.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

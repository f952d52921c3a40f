/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by each Intent's action, and reports every outcome through local broadcasts. A load reads
 * a saved playlist through Playlist.PlaylistLoader and rejects it if it is older than the
 * requested age. Expanding builds a fuller playlist from four string-array resources via
 * Playlist.PlaylistExpander, and saving writes a playlist back through a new loader. The loaded or
 * expanded result becomes the static currentPlaylist. Each stage records its PlaylistStatus both
 * in a field and in shared preferences, so readStatus can report progress from outside the
 * service.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71315_PlaylistManager extends IntentService {
	private static final String	ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.";
	private static final String	EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
    static final String			ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String			ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String			ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String			BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String			BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String			BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String			EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the private preferences file that holds the persisted status under PREF_STATUS.
	 */
	private static final String	PREFS = "com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager";
	private static final String	PREF_STATUS = "STATUS";
	/**
	 * Static, so the latest loaded or expanded playlist is kept across service instances and can
	 * be read with getCurrentPlaylist while no request is running.
	 */
	private static Playlist		currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus					status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is never reset,
     * so any load or expand this instance handles after a cancel reports cancellation.
     */
    private volatile boolean						cancelled;
    /**
     * Holds the loader from the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader		loader;
    private volatile Playlist.PlaylistExpander		expander;

	static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio71315_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 accepts a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Goes by the persisted status, not a running instance, so it can be asked from any component.
	 * It reflects the last status written, even from an earlier run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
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

	/**
	 * The name given to super names the worker thread.
	 */
	public Audio71315_PlaylistManager() {
		super("Audio71315_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every broadcast below goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled while the status is SAVING, so a running
		// save is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day. buildLoadIntent always sets
				// 0 instead.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// loadPlaylist returns null when cancelled as well, so cancellation is checked
					// first. That way it is reported as CANCELLED_LOADING rather than as a missing
					// playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent alertIntent = new Intent();
						alertIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
						alertIntent.putExtra(EXTRA_STATUS, status.name());
						alertIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(alertIntent);
					} else {
				    	if (playlist != null) {
				    		Intent alertIntent = new Intent();
				    		alertIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Stored before the broadcast so receivers that call
				    		// getCurrentPlaylist get the new playlist.
				    		currentPlaylist = playlist;
				    		alertIntent.putExtra(EXTRA_FILENAME, filename);
				    		alertIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		broadcastManager.sendBroadcast(alertIntent);
				    	}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Copies the static once, so the rest of the expand works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist uncheckedPlaylist = currentPlaylist;
				if (uncheckedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = uncheckedPlaylist.id;
					Resources resources = null;
					// Every id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers must pass
					// all four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int desciptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still yields true when saving is requested. savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, uncheckedPlaylist.id);
						return;
					} else if (uncheckedPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(uncheckedPlaylist.id, uncheckedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(desciptionsResId);
								String[] audioTypes = resources.getStringArray(trackTypesResId);
								expander.description = uncheckedPlaylist.description;
								expander.category = uncheckedPlaylist.category;
								expander.author = uncheckedPlaylist.author;
								playlist = expander.expand(files, titles, descriptions, audioTypes).build();
							}
						}
					}
					// Checked before the null test so that a cancelled expand is reported as
					// CANCELLED_EXPANDING, not as ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist. currentPlaylist
						// switches to the expanded one only below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent alertIntent = new Intent();
							alertIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							alertIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(alertIntent);
						}
						// Saving runs after the expanded broadcast, so the persisted status moves
						// from EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							Audio71315_PlaylistManager.this.savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist uncheckedPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING with the filename.
				Audio71315_PlaylistManager.this.savePlaylist(uncheckedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
			    stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IOException, and sets a
	 * matching status for every case except cancel. The playlist's age is measured from the time
	 * taken before loading. For example, with a limit of 86400000 and a file saved 25 hours
	 * earlier, the age is 90000000, so the status becomes STALE. A timestamp in the future gives a
	 * negative age and is also stale. A limit of 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long playlistAge = now - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
			            playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
			        }
				}
			} catch (FileNotFoundException fnfex) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				playlist = null;
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an
	 * error broadcast carrying the filename. Only a completed save sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see that this loader is saving.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current status, so callers set the error or cancel status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent alertIntent = new Intent();
		alertIntent.setAction(BROADCAST_ERROR);
		alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alertIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			alertIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			alertIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(alertIntent);
	}

	private void broadcastSaved(String filename) {
		Intent alertIntent = new Intent();
		alertIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alertIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(alertIntent);
	}

	/**
	 * The field serves this instance. The preference copy serves readStatus callers elsewhere.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				prefsEdit.commit();
			}
		}
	}
}

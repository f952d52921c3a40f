/*
 * Runs playlist loading, expansion and saving as queued background jobs, one intent at a time on
 * the worker thread of an IntentService. Each job records its progress in a persisted status and
 * reports the outcome through local broadcasts. The shared static current playlist is set by
 * successful loads and expansions and read as the input of expand and save. A cancel intent is
 * handled in onStartCommand so that it can stop the work already running. Other components read
 * the persisted status through the static helpers.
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

public class Audio71283_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.";
	/**
	 * The same prefix without its trailing dot, used as the SharedPreferences file name for the
	 * persisted status.
	 */
	private static final String SHARED_PREFS = PREFIX.substring(0, PREFIX.length() - 1);

	// Extras use a prefix of their own, without the "Audio71283" part.
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist. Expand and save both take their input from it.
	 */
	private static Playlist _currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread. setStatus also mirrors it into SharedPreferences.
	 */
	private volatile PlaylistStatus _status;
	/**
	 * Replaced by each load and each save, so it always refers to the most recent one.
	 * Cancellation is signalled by writing its state field.
	 */
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;
	/**
	 * Set once by a cancel intent and never cleared, so any load or expand this instance handles
	 * afterward ends as cancelled.
	 */
	private volatile boolean _cleanupStarted;
	private LocalBroadcastManager _bcastManager;

	public Audio71283_PlaylistManager() {
		super("Audio71283_PlaylistManager");
		_status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_bcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// onDestroy can run while the worker thread is still inside a job, for example after
		// stopSelf from a cancel. Cancelling here makes the running load or expand stop.
		if (_status != PlaylistStatus.SAVING) {
			if (_loader != null && (_loader.isLoading() || _loader.isSaving())) {
				// Cancel the loader or parser in progress.
				// Saving is not cancellable.
				_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (_expander != null && (_expander.isPending() || _expander.isRunning())) {
			_expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return; // Nothing to do.
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms (24 hours) applies only when the extra is absent. Intents
			// built by createLoadIntent always carry 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// This is checked after loading, so a cancel that arrives during load() still wins
				// over a result. An earlier expander that was cancelled in this instance also
				// turns this load into CANCELLED_LOADING.
				if (_cleanupStarted || (_loader != null && _loader.isCancelled()) ||
						(_expander != null && _expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					broadcastPlaylistLoaded(loadedPlaylist, filename);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status should be set at this point.
					broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					_bcastManager.sendBroadcast(broadcastIntent);
				}

			}
		} else if (ACTION_EXPAND.equals(action)) {
			String filename;
			setStatus(PlaylistStatus.EXPANDING);

			Playlist currentPlaylist = _currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistid = currentPlaylist.id;
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descr_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int tracktypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			boolean save = false;
			// Only an empty string turns saving off. A missing extra gives null, so the save flag
			// is still read, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename = intent.getStringExtra(EXTRA_FILENAME))) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Playlist resultPlaylist = null;

			if (_cleanupStarted) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				Resources res = getResources();
				if (res != null) {

					_expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (_expander != null) {
						// All four array resource ids must be supplied. Each defaults to 0 when
						// the extra is absent.
						String[] files = res.getStringArray(files_res_id);
						String[] titles = res.getStringArray(titles_res_id);
						String[] descriptions = res.getStringArray(descr_res_id);
						String[] tracktypesarray = res.getStringArray(tracktypes_res_id);

						_expander.description = currentPlaylist.description;
						_expander.category = currentPlaylist.category;
						_expander.author = currentPlaylist.author;
						_expander.artwork = currentPlaylist.artwork;
						resultPlaylist = _expander.expand(files, titles, descriptions, tracktypesarray).build();
					}
				}
			}

			// Checks for a cancel from onStartCommand that arrived while expand() ran. It uses the
			// id captured before expanding, because the current playlist may not be replaced.
			if (_expander != null && _expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistid);
				return;
			}
			if (resultPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is notified before the static current playlist is replaced and
				// before the broadcast goes out. Saving comes last, so a slow save does not delay
				// either.
				AudioService.onPlaylistExpanded(resultPlaylist);

				if (resultPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					_currentPlaylist = resultPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
					_bcastManager.sendBroadcast(broadcastIntent);
				}
				if (save) {
					savePlaylist(resultPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistid);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(_currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, which is why
		// cancelling here can reach a job that is busy on the worker thread. The cancel intent is
		// still passed on and queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			_cleanupStarted = true;
			if (_loader != null) {
				_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (_expander != null) {
				_expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	/**
	 * Goes by the persisted status, so callers need no reference to a running service instance.
	 * The answer is simply the last status written.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		_loader = new Playlist.PlaylistLoader();
		if (_loader == null) {
			return null;
		}

		try {
			long now = System.currentTimeMillis();

			_loader.load(this, filename);

			if (!_loader.isCancelled() && !_loader.hasFailed()) {
				// The age is measured from a time taken before load().
				long age = now - _loader.timestamp;
				// A negative age means the stored timestamp lies in the future, and that also
				// counts as stale. Example: with maxAge 86400000 and a timestamp taken 25 hours
				// before now, age is 90000000, so the result is STALE and null.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Reached only when the load was neither cancelled nor failed and the age check
				// passed, or when maxAge is 0 or less.
				playlist = _loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} else if (_loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException, which is its superclass, or
			// NOT_FOUND would never be set.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist resultPlaylist, String filename) {
		if (resultPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		Playlist playlist = resultPlaylist;
		// Replacing _loader with a saver lets onDestroy see the save in progress through isSaving
		// and the SAVING status.
		_loader = new Playlist.PlaylistLoader(playlist);
		if (_loader == null) {
			return;
		}

		try {
			_loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each status change is both kept in memory and written to SharedPreferences, so readStatus
	 * from other components sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		_status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		_bcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		_currentPlaylist = loadedPlaylist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		_bcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Receivers tell failures apart by EXTRA_STATUS. The filename and playlist id extras are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status should be set at this point.
		broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistid != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		}
		_bcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);


		if (sharedPreferences == null) {
			return;
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();

		if (editor == null) {
			return;
		}

		editor.putString(key, status.name());
		// commit writes synchronously on the worker thread, so the value is stored before the job
		// goes on to broadcast.
		editor.commit();


	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);


		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws on any name that is not a constant. Stored values always come from
			// status.name(), so renaming enum constants would break values that are already
			// stored.
			s = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		_currentPlaylist = playlist;
	}

	/**
	 * Builds an explicit load intent for this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71283_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

}

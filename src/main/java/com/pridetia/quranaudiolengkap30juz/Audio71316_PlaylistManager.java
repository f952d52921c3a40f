/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records its PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll it with
 * readSavedStatus and its helpers. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE intents work on, so those need a load or
 * setCurrentPlaylist first. A CANCEL intent is caught on the main thread in onStartCommand and
 * flags the running loader or expander, which the worker checks once its job returns.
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

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.pridetia.quranaudiolengkap30juz.PlaylistStatus.*;

public class Audio71316_PlaylistManager extends IntentService
{
	/**
	 * Ends with a dot so action and broadcast names append directly to it.
	 */
	private static final String PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.";

	static public final String ACTION_LOAD =
			PREFIX + "action." + "LOAD";

	static public final String ACTION_EXPAND =
			PREFIX + "action." + "EXPAND";

	static public final String ACTION_SAVE =
			PREFIX + "action." + "SAVE";

	static public final String ACTION_CANCEL =
			PREFIX + "action." + "CANCEL";

	static public final String PLAYLIST_LOADED =
			PREFIX + "broadcast." + "PLAYLIST_LOADED";

	static public final String PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";

	static public final String PLAYLIST_EXPANDED =
			PREFIX + "broadcast." + "PLAYLIST_EXPANDED";

	static public final String PLAYLIST_SAVED =
			PREFIX + "broadcast." + "PLAYLIST_SAVED";

	static public final String ERROR =
			PREFIX + "broadcast." + "ERROR";

	static public final String EXTRA_PLAYLIST_ID =
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager." + "extra." + "PLAYLIST_ID";

	static public final String EXTRA_FILENAME =
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager." + "extra." + "FILENAME";

	static public final String EXTRA_FILES_RES_ID =
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager." + "extra." + "FILES_RES_ID";

	static public final String EXTRA_TITLES_RES_ID =
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager." + "extra." + "TITLES_RES_ID";

	static public final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager." + "extra." + "DESCRIPTIONS_RES_ID";

	static public final String EXTRA_TRACK_TYPES_RES_ID =
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager." + "extra." + "TRACK_TYPES_RES_ID";

	static public final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager." + "extra." + "SAVE_AFTER_EXPANDING";

	static public final String EXTRA_MAX_AGE_MILLISECS =
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager." + "extra." + "MAX_AGE_MILLISECS";

	static public final String EXTRA_STATUS =
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager." + "extra." + "STATUS";

	/**
	 * PREFIX ends in '.', so lastIndexOf finds its final character and the preferences name is
	 * PREFIX minus that trailing dot.
	 */
	static private final String PREF_NAME =
			PREFIX.substring(0, PREFIX.lastIndexOf('.'));

	static private final String PREF_STATUS =
			"STATUS";

	/**
	 * Static, so it outlives a service instance and is shared with the rest of the process;
	 * replaced after each successful load or expansion.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * drives these objects on the worker thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it at the moment they are sent.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	private LocalBroadcastManager broadcastManager = null;

	public Audio71316_PlaylistManager()
	{
		super("Audio71316_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio71316_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load built here
		// accepts a playlist file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus readSavedStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREF_NAME, MODE_PRIVATE);

		// valueOf throws IllegalArgumentException for a stored string that names no
		// PlaylistStatus; saveStatusPref only ever writes status names.
		if ((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readSavedStatus(contextWrapper);

		return ((status == LOADING) || (status == EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readSavedStatus(contextWrapper);

		return (status == EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readSavedStatus(contextWrapper);

		return ((status == SAVING) || (status == EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static public String getPrefix() {
		return PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not flagged while the status is SAVING, so a save under way when the service
		// is destroyed is not marked cancelled.
		if ((status != SAVING) && (loader != null) &&
				(loader.isLoading() || loader.isSaving()))
			loader.state = PlaylistLoader.LoadState.CANCELLED;

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job already
		// running on the worker; the intent still goes to super and is later ignored in
		// onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null)
				loader.state = PlaylistLoader.LoadState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day (24 × 60 × 60 × 1000 = 86,400,000
				// ms) count as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);

				if ((filename == null) || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);

					// Checked after loadPlaylist returns because a cancel arrives from another
					// thread; a cancelled load leaves the status at LOADING and it only becomes
					// CANCELLED_LOADING here.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent play2Int = new Intent();

						play2Int.setAction(PLAYLIST_LOADED);
						play2Int.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						play2Int.putExtra(EXTRA_FILENAME, filename);
						play2Int.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(play2Int);
					} else {
						// Here EXTRA_STATUS carries whatever loadPlaylist recorded, such as
						// NOT_FOUND, STALE or ERROR_LOADING.
						Intent play2Int = new Intent();

						play2Int.setAction(PLAYLIST_NOT_LOADED);
						play2Int.addCategory(Intent.CATEGORY_DEFAULT);
						play2Int.putExtra(EXTRA_STATUS, status.name());
						play2Int.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(play2Int);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				playlist = currentPlaylist;

				if (playlist != null) {
					// Captured now because playlist may be set to null below, and the error
					// broadcasts still need the id.
					final String playlistId = playlist.id;
					// Resource ids default to 0 when absent; getStringArray throws
					// Resources.NotFoundException for an id with no array, so callers must supply
					// all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than the empty string; a
					// null filename passes this test, but savePlaylist then records ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources res;

					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((playlist != null) && (res = getResources()) != null) {
						expander = new PlaylistExpander(playlist.id, playlist.title);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// The expander builds a new Playlist from the four string arrays under
							// the original id and title.
							playlist = expander.expand(files, titles, descs, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// Cancellation is tested first, so a cancelled expansion is reported as such
					// even when build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(EXPANDED);
						// AudioService is told before the broadcast goes out and before the
						// optional save.
						AudioService.onPlaylistExpanded(playlist);

						Intent play2Int = new Intent();

						play2Int.setAction(PLAYLIST_EXPANDED);
						play2Int.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						play2Int.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(play2Int);

						if (save)
							savePlaylist(playlist, filename);
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// Saves whatever currentPlaylist holds; with no playlist or no filename,
				// savePlaylist records ERROR_SAVING and broadcasts ERROR.
				savePlaylist(currentPlaylist, intent.
						getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				; // Ignore
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the persisted preference stay in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)  {
		Playlist playlist = null;

		if ((loader = new PlaylistLoader()) != null) {
			try {
				// Taken before the load, so time spent loading is not counted in the file's age.
				final long refTime = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load leaves the status unchanged and returns null; onHandleIntent
				// reports the cancel.
				if (loader.isCancelled()) {
					// Cancelled
				} else if (loader.hasFailed()) {
					// Failed
					setStatus(ERROR_LOADING);
				} else {
					final long ageMilliSecs = refTime - loader.timestamp;

					// A timestamp in the future gives a negative age, which also counts as stale;
					// for example, a max age of 86,400,000 with a timestamp 90,000,000 ms before
					// refTime gives STALE and a null result.
					if ((maxAgeMilliSecs > 0) &&
							((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
						setStatus(STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfex) {
				// Caught before IOException, of which it is a subclass, so a missing file yields
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(SAVING);
			// Stored in the field so a cancel request in onStartCommand can reach this save as
			// well.
			loader = new PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					notifyPlaylistSaved(filename);
				} catch (IOException ieox) {
					ieox.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void notifyPlaylistSaved(String filename) {
		Intent play2Int = new Intent();

		play2Int.setAction(PLAYLIST_SAVED);
		play2Int.addCategory(Intent.CATEGORY_DEFAULT);
		play2Int.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(play2Int);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error2Int = new Intent();

		error2Int.setAction(ERROR);
		error2Int.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so each caller sets it before calling.
		error2Int.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error2Int.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			error2Int.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(error2Int);
	}

	private void saveStatusPref(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(pref, status.name());
				// commit blocks until the value is written, which runs on the worker thread for
				// every setStatus call made from onHandleIntent.
				editor.commit();
			}
		}
	}
}

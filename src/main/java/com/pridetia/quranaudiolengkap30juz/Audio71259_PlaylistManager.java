/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * step as a PlaylistStatus, both in a field and in shared preferences, so other components can
 * poll it through the static is... helpers. onHandleIntent dispatches on the intent's action:
 * loading goes through loadPlaylist, saving through savePlaylist, and expanding builds a new
 * playlist from string-array resources around the currently loaded one. Results go out as local
 * broadcasts, and successful loads and expansions replace the static loadedPlaylist. A CANCEL
 * intent is intercepted in onStartCommand, which flags the job and marks any live loader or
 * expander cancelled so the worker can notice mid-job.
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

public class Audio71259_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared with static callers and outlives a destroyed service instance while
	 * the process lives.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the same holds for loader, expander and cancelled.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio71259_PlaylistManager() {
		super("Audio71259_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio71259_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers can check progress even when no
	 * service instance exists; the last written status stays after the service stops.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return "com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.";
	}

	/**
	 * The preferences file name is the action prefix without its trailing dot. valueOf throws on a
	 * string that is not an enum name; setStatus only ever writes enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		return ((preferences == null || !preferences.contains("STATUS"))? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())));
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because a queued intent would not reach onHandleIntent
		// until the running job had finished.
		if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, a saving loader is left untouched.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if(intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancel during loading
					// reports CANCELLED_LOADING even when a playlist came back.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							sendLoadedBroadcast(playlist, filename);
						} else {
							Intent bundleIntent = new Intent();
							bundleIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							bundleIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
							// ERROR_LOADING.
							bundleIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
							bundleIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(bundleIntent);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist, so the expansion works from one consistent
				// playlist.
				Playlist oldPlaylist = loadedPlaylist;
				String playlistId = null;
				if(oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// A missing extra defaults to 0, which is not a valid resource id, so the
					// caller must supply all four arrays for getStringArray to succeed.
					int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving here; a null filename passes this check
					// but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
						return;
					} else {
						if(oldPlaylist != null) {
							Resources res = getResources();
							if(res != null) {
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								if(expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.author = oldPlaylist.author;
									expander.description = oldPlaylist.description;
									// The built playlist keeps the old id, title, author and
									// description and takes its tracks from the four arrays.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation wins over a result, so a cancelled expansion is never
					// published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then listeners; the save runs after the
						// broadcast, so PLAYLIST_EXPANDED arrives before PLAYLIST_SAVED.
						AudioService.onPlaylistExpanded(playlist);
						sendExpandedBroadcast(playlist);
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				// Saves whatever is loaded; with no loaded playlist, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				long nowInMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long loadedInMilliSecs = loader.timestamp;
					long age = (nowInMilliSecs - loadedInMilliSecs);
					// A non-positive max age accepts a playlist of any age
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is notified here, but loadedPlaylist is only replaced later
						// in sendLoadedBroadcast.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Returns null on stale, missing, failed or cancelled loads. A cancel leaves the status
		// unchanged here.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so onStartCommand and onDestroy reach the saving loader
			// instead of an earlier loading one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here so the field used in broadcasts and the stored value
	 * read by readStatus stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		if (preferencesEditor == null) return;
		preferencesEditor.putString(key, status.name());
		// commit writes synchronously on the worker thread, so a readStatus call made after it
		// sees the new value.
		preferencesEditor.commit();

	}

	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		if(playlist != null) {
			Intent bundleIntent = new Intent();
			bundleIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			bundleIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver calling getLoadedPlaylist sees the playlist named
			// by PLAYLIST_ID.
			loadedPlaylist = playlist;
			bundleIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
			bundleIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(bundleIntent);
		}
	}

	private void sendExpandedBroadcast(Playlist playlist) {
		if(playlist != null) {
			Intent bundleIntent = new Intent();
			bundleIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			bundleIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			bundleIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(bundleIntent);
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent bundleIntent = new Intent();
		bundleIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		bundleIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bundleIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(bundleIntent);
	}

	/**
	 * The broadcast carries the current status field, so callers set the error status before
	 * calling this; filename and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent bundleIntent = new Intent();
		bundleIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		bundleIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bundleIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) bundleIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) bundleIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(bundleIntent);
	}
}

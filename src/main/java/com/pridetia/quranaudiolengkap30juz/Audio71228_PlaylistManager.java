/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each step
 * records a status name in a private SharedPreferences file, which other components query through
 * the static helpers. Loading reads a playlist file, checks its age and stores the result in the
 * shared static current playlist. Expanding builds a new playlist from four string-array
 * resources, reusing the current playlist's id, title and author, and can then save it. Results go
 * out as local broadcasts carrying a filename, playlist id or status. Cancel requests are caught
 * in onStartCommand, which flags the running loader or expander.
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

/**
 * Service responsible for loading, expanding and saving playlists.
 */
public class Audio71228_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.";
	private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager";
	public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String ACTION_PREFIX = PREFIX + "action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Static, so it outlives each service instance; it is replaced after a successful load or
	 * expand, or through setCurrentPlaylist, and it is the input to expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read or changed from the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * instance's lifetime.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the age check, so any loaded playlist is accepted; without this
	 * extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, 
			context, Audio71228_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}
	
	public Audio71228_PlaylistManager() {
		super("Audio71228_PlaylistManager");
	}
	
	/**
	 * Returns null unless the loader finished without being cancelled or failing and the playlist
	 * is young enough; the status field tells callers which case happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading starts, so age is measured from the start of the request.
				// For example, with maxAge 86,400,000 (one day) and a timestamp two days old, age
				// is 172,800,000, which is over the limit, so the status becomes STALE and null is
				// returned.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// do not overwrite status if you stopped the loader before it 
				// finished.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					// how old is the loaded playlist?
					long age = now - loader.timestamp;
					// if a max age was specified, check that the loaded 
					// playlist is not older.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is its subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN if no status has been written yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				loadedStatus = PlaylistStatus.valueOf(pref.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return loadedStatus;
	}
	
	public static String getPrefix() {
		return Audio71228_PlaylistManager.PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success is the only path that returns early. A null playlist, a null or empty filename, or
	 * an IOException all fall through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * The field feeds the status extras in broadcasts, and the stored copy serves readStatus from
	 * other components.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus("STATUS", status);
	}
	
	private void sendSavedBroadcast(String filename) {
		// reply with a broadcast intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio71228_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String name, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEd = pref.edit();
			if (prefEd != null) {
				prefEd.putString(name, value.name());
				// commit writes synchronously, so the new status can be read back as soon as
				// setStatus returns.
				prefEd.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field, so callers set the failure status before calling
	 * this.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		// reply with a broadcast intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio71228_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio71228_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while status is SAVING, so a save in progress is not marked
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && 
			(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || 
			expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filename = null, playlistId = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent passes 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, playlistId);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading, so a cancel that arrived during the load wins. It
				// replaces the status set by loadPlaylist with CANCELLED_LOADING, even if a
				// playlist was read.
				if (! cancelled && (loader == null || ! loader.isCancelled()) &&
					(expander == null || ! expander.isCancelled())) {
					if (playlist != null) {
						sendLoadedBroadcast(playlist, filename);
					} else {
						// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, playlistId);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist, so a load or setCurrentPlaylist must
				// come first.
				Playlist source = currentPlaylist;
				Playlist target = null;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				playlistId = source.id;
				// Callers must supply all four ids. 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off. With a null filename and the flag set,
				// savePlaylist later reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before this request ran ends it here, before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, source.id);
					return;
				} else if (source != null) {
					// get the resources of the host application
					Resources resources = getResources();
					if (resources != null) {
						Playlist.PlaylistExpander expander = 
							new Playlist.PlaylistExpander(
								source.id, source.title);
						// The local shadows the field; storing it in the field lets onStartCommand
						// and onDestroy cancel it.
						this.expander = expander;
						if (expander != null) {
							String[] files = 
								resources.getStringArray(filesId);
							String[] titles = 
								resources.getStringArray(titlesId);
							String[] descriptions = 
								resources.getStringArray(descriptionsId);
							String[] trackTypes = 
								resources.getStringArray(trackTypesId);
							expander.author = source.author;
							target = expander.expand(files, titles, 
								descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expansion is reported
				// as cancelled even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (target != null) {
					// This order matters. The status is set first, then AudioService is notified,
					// then the broadcast makes target the current playlist, and only then is it
					// saved.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(target);
					sendExpandedBroadcast(target);
					if (saveAfterExpanding) {
						savePlaylist(target, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here also marks the start of
				// the request.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy, so flagging the loader and expander
	 * lets the work in progress see the cancel. The cancel intent is still queued through super,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent resultIntent = new Intent();
			resultIntent.setAction(PLAYLIST_LOADED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
			currentPlaylist = playlist;
			resultIntent.putExtra(EXTRA_FILENAME, filename);
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(resultIntent);
		}
	}

	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent resultIntent = new Intent();
			resultIntent.setAction(PLAYLIST_EXPANDED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist becomes the current one, so a later save writes it.
			currentPlaylist = playlist;
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(resultIntent);
		}
	}
}

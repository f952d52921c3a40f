/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist, expanding one
 * from string-array resources, and saving one, each reported back through local broadcasts. Each
 * queued intent goes through onHandleIntent in turn, and every state change passes through
 * setStatus, which also writes the status to shared preferences so the static readStatus helpers
 * can see it from other components. The static lastPlaylist is the shared hand-off: a load or
 * expand stores its result there, and expand and save read it as their input. A cancel intent is
 * caught in onStartCommand on the main thread, so it can reach a loader or expander that is still
 * running.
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

public class Audio71251_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding the single "STATUS" key written by persistStatus and read by
	 * readStatus.
	 */
	private static String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71251.PlaylistManager";
	
	private static String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71251.PlaylistManager."; 
	private static String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
	private static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	public static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	
	public static String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	public static String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	public static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Private extra, so only createLoadIntent sets it, and it sets 0, which turns off the
	 * staleness check; when it is absent onHandleIntent uses one day.
	 */
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These three fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander; 
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared by later load, expand
	 * and save requests and by callers of the static accessors.
	 */
	private static Playlist lastPlaylist;
	
	
	public Audio71251_PlaylistManager() {
		super("Audio71251_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; any stored value was written by
	 * setStatus as an enum name, so valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(Audio71251_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if(settings!=null) {
			if(settings.contains("STATUS"))
				playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		Audio71251_PlaylistManager.lastPlaylist = playlist;
	}
	
	/**
	 * A max age of 0L makes loadPlaylist skip its age test, so a playlist of any age loads as
	 * FRESH.
	 */
	static Intent createLoadIntent(Context context, String pathName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71251_PlaylistManager.class);												  
		intent.putExtra(EXTRA_FILENAME, pathName);
		intent.putExtra(Audio71251_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which is why cancellation is
		// handled here rather than in onHandleIntent, where it would wait behind the running
		// request.
		boolean cancelling = false;
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
				cancelling = true;
		}
		if(cancelling) {
			cancelled = true;
			if(loader!=null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(expander!=null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent still goes to super and is queued, but onHandleIntent matches no
		// branch for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader (savePlaylist reassigns it), so
		// it is left alone here to let the save finish.
		if(status != PlaylistStatus.SAVING) {
			if(loader!=null) {
				if(loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander!=null) {
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is
				// missing.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checks the service flag and both workers, since a cancel may have hit any of
					// them while loadPlaylist ran.
					if(!cancelled && (loader==null||!loader.isCancelled()) && (expander==null||!expander.isCancelled())) {
						if(playlist != null) {
							requestPlaylistLoaded(filename, playlist);
						} else {
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Taken into a local so a setLastPlaylist call during the expansion cannot swap
				// the input halfway.
				Playlist oldPlaylist = lastPlaylist;
				if(oldPlaylist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = oldPlaylist.id;
					int sourcesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false; with the
					// flag set, savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename);
					saveAfter = saveAfter && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						playlist = expandPlaylist(oldPlaylist, sourcesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					// The cancelled flag was tested before expanding; afterwards only the
					// expander's own cancel state decides.
					if(expander==null||!expander.isCancelled()) {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, and requestPlaylistExpanded then
							// replaces lastPlaylist with the expanded playlist before any save.
							AudioService.onPlaylistExpanded(playlist);
							requestPlaylistExpanded(playlist);
							if(saveAfter) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist oldPlaylist = Audio71251_PlaylistManager.lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(oldPlaylist, filename);
			}
		}
	}
	
	private void requestPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist!=null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the result here is what gives later EXPAND and SAVE requests their input.
			Audio71251_PlaylistManager.lastPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void requestPlaylistExpanded(Playlist playlist) {
		if(playlist!=null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio71251_PlaylistManager.lastPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader!=null)
			try {
				// Taken before load so that loading time is not counted as age.
				long t0 = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// age of the stored playlist, measured from before loading
					long staleness = t0 - loader.timestamp;
					if(maxAgeMillis > 0L) {
						// A negative age means the stored timestamp is later than t0, which is
						// also treated as stale. Example: maxAge 86,400,000 and a timestamp
						// 90,000,000 ms before t0 give STALE and a null result.
						if(staleness < 0 || staleness > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	private Playlist expandPlaylist(Playlist playlist,
			int sourcesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist shoutcastPlaylist = null;
		Resources resources = getResources();
		if(resources!=null) {
				// Assigned to the field before expanding so that onStartCommand and onDestroy can
				// cancel it while expand runs.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if(expander!=null) {
					String[] sources = resources.getStringArray(sourcesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.description = playlist.description;
					expander.artwork = playlist.artwork;
					// The id and title come from the constructor and the description and artwork
					// are copied across, so only the tracks come from the resources.
					shoutcastPlaylist = expander.expand(sources, titles, descriptions, trackTypes).build();
				}
		}
		return shoutcastPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for saving; onDestroy tells this apart from a load only
			// through the SAVING status.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader!=null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/* broadcasts the current status as an error,
	 * with the filename and playlist id if given.
	 */
	private void broadcastError(String filename, String shoutcastPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(shoutcastPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, shoutcastPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(Audio71251_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if(settings!=null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor!=null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus pStatus) {
		// The field is updated before persisting so that broadcasts and the persisted value agree.
		status = pStatus;
		persistStatus("STATUS", status);
	}
	
}

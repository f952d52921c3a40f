/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The intent action picks a branch in
 * onHandleIntent: load goes through loadPlaylist, expand builds a track playlist from four
 * string-array resources, and save (or expand with saving on) goes through savePlaylist. Each step
 * records its status in a field and in a private preferences file, which the static isLoading,
 * isExpanding and isSaving helpers read. The last loaded or expanded playlist is kept in a static
 * field for the whole process. Cancel intents are acted on in onStartCommand on the main thread,
 * so they can reach work the worker thread is already doing.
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

public class Audio71272_PlaylistManager extends IntentService {
	/**
	 * Prefix for every action and broadcast string below; extra keys use ACTION_NAMESPACE instead,
	 * so the two sets of strings start differently.
	 */
	public static String getActionPrefix() { return "com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager."; }

	private static final String ACTION_NAMESPACE = "com.pridetia.quranaudiolengkap30juz.PlaylistManager";

	public static final String ACTION_LOAD						= getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE						= getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND					= getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL					= getActionPrefix() + "action.CANCEL";

	/**
	 * Results are sent as broadcasts with CATEGORY_DEFAULT; EXTRA_FILENAME, EXTRA_PLAYLIST_ID and
	 * EXTRA_STATUS say which request they answer.
	 */
	public static final String BROADCAST_LOADED					= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_SAVED					= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED				= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when a load finishes without being cancelled but yields no playlist; EXTRA_STATUS gives
	 * the reason.
	 */
	public static final String BROADCAST_NOT_LOADED				= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR					= getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME					= ACTION_NAMESPACE + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID				= ACTION_NAMESPACE + ".extra.PLAYLIST_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			= ACTION_NAMESPACE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= ACTION_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID				= ACTION_NAMESPACE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				= ACTION_NAMESPACE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= ACTION_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_STATUS						= ACTION_NAMESPACE + ".extra.STATUS";
	/**
	 * A value of zero or less turns off the age check; when the extra is absent, onHandleIntent
	 * uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS			= ACTION_NAMESPACE + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Preferences file holding the single "STATUS" key, so other components can read progress
	 * without a reference to this service.
	 */
	public static final String STAUS_PREFERENCE					= "com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager"; //The preference name we use to hold the operation status

	//Last loaded or expanded playlist, shared with the rest of the app
	private static Playlist sharedPlaylist;

	/**
	 * The volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when the "STATUS" key has never been written; otherwise maps the stored
	 * constant name back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(STAUS_PREFERENCE, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(STAUS_PREFERENCE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the broadcast that
				// usually follows it.
				editor.commit();
			}
		}
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because the expand branch may
	 * end by calling savePlaylist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71272_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Loads built here accept a file of any age, unlike a load intent sent without this extra,
		// which gets the one-day default.
		long noMaxAgeMillis = 0; // if set to 0, no max age check is used
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, noMaxAgeMillis);
		return intent;
	}

	/**
	 * Keeps the field and the stored copy in step; broadcastError and the not-loaded broadcast
	 * read the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	public Audio71272_PlaylistManager() {
		super("Audio71272_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it reaches only receivers registered in
		// this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//We handle cancellation here
		if (intent != null) {
			String action = intent.getAction();
			// Sets the flag checked after a load or before an expand, marks a running loader
			// cancelled directly, cancels any expander, then asks the service to stop.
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

	@Override
	public void onDestroy() {
		// While saving, a loader is left to finish; an expander that is pending or running is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) { //we don't want to cancel saving, only loading
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The cast makes the product a long: 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24*60*60*1000); //1 day by default
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even when a playlist came back, giving CANCELLED_LOADING
					// and an error broadcast instead of a loaded one.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so a receiver
							// calling getSharedPlaylist sees the new one; status stays FRESH from
							// loadPlaylist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// status is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches the loader and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist a previous load or expand left shared; with
				// none, the result is ERROR_EXPANDING with no filename or id.
				final Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistTo = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the boolean extra set and a filename other than the
					// empty string; savePlaylist also turns a null filename into ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(savePlaylistTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedTrackPlaylist = null;
					// A cancel that arrived before expansion starts returns early without creating
					// an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs on this thread.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(trackDescriptionsId);
								final String[] streamTypes = resources.getStringArray(trackTypesId);
								expandedTrackPlaylist = expander.expand(filenames, titles, descriptions, streamTypes).build();
							}
						}
					}
					// A cancel() from onStartCommand during expand overrides the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedTrackPlaylist != null) {
						// EXPANDED is set before AudioService and receivers are told; when saving
						// follows, the status then moves to SAVING and ends at SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expandedTrackPlaylist);
						if (expandedTrackPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedTrackPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedTrackPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedTrackPlaylist, savePlaylistTo);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; a null playlist or filename ends in ERROR_SAVING and
				// an error broadcast from savePlaylist.
				final Playlist playlist	= sharedPlaylist;
				final String filename	= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null unless the load succeeds and passes the age check. The status is set for each
	 * outcome except a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// A new loader per call, stored in the field so a cancel can mark it while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of this load to the file's timestamp. Example:
				// timestamp 3,600,000 ms before start with the one-day limit gives age 3,600,000,
				// which is FRESH; a timestamp later than the start gives a negative age, treated
				// as STALE unless the limit is zero or less.
				long startTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader leaves the status at LOADING; onHandleIntent then sees the
				// cancel and sets CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long ageMillis = startTimeMillis - loader.timestamp;
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Only a successful save returns early after SAVED and its broadcast; every other path,
	 * including a thrown IOException, falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// With status SAVING, onDestroy leaves this loader alone, so a save is not cancelled
			// by the service stopping.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent(); //Make sure we activate on a new action
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status name, plus the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent(); //Make sure we activate on a new action
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}

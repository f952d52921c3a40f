/*
 * Runs playlist loading, expanding and saving as queued background work. Callers start the service
 * with an action intent, and onHandleIntent handles one intent at a time on a worker thread.
 * Results go back as local broadcasts carrying the filename, playlist id or status. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so the static status checks
 * can read progress from any context without a service instance. The static currentPlaylist is the
 * shared hand-off: load and expand replace it, expand reads it as its source, and save writes it
 * out. A cancel intent is caught in onStartCommand, ahead of the queue, and marks the running
 * tasks as cancelled.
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

public class Audio71294_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	// extras use a prefix without the "Audio71294" part
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

	private static final String PREFS = ACTION_PREFIX;
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written by the worker thread and read by cancelSelf and onDestroy on the main thread, hence
	 * volatile. The same field holds the loader for both loading and saving, whichever ran last.
	 */
	private volatile PlaylistLoader loadTask; 
	private volatile PlaylistExpander expandTask; 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Once set by cancelSelf it stays true for the rest of this service instance, so any later
	 * load or expand it handles reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives each service instance, which stops when its queue empties;
	 * getCurrentPlaylist still returns the last loaded or expanded playlist afterwards.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio71294_PlaylistManager()
	{
		super("Audio71294_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71294_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loaded and is young enough. Otherwise it returns
	 * null with the reason left in status, which onHandleIntent copies into the not-loaded
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loadTask = new PlaylistLoader();
		if (loadTask == null)
		{
			return playlist;
		}

		try
		{
			long now = System.currentTimeMillis();
			loadTask.load(this, filename);
			// A cancelled load returns null without changing the status, which stays LOADING.
			if (loadTask.isCancelled() || loadTask.hasFailed())
			{
				if (loadTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Age is measured from the time before the load started. Example with the 86400000 ms
			// default: a timestamp 90000000 ms old gives fileAge 90000000, which is above the
			// limit, so the result is STALE. A timestamp in the future gives a negative age and is
			// also STALE.
			long fileAge = now - loadTask.timestamp;
			if (maxAgeMillis > 0 && (fileAge < 0L || fileAge > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loadTask.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist here, before onHandleIntent checks for cancellation,
			// so it can receive a playlist whose load is then reported as cancelled.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fex)
		{
			// A missing file has its own status, separate from other read failures, so listeners
			// can tell the two apart.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by writeStatus. With no saved entry it returns UNKNOWN, so it
	 * answers even when the service has never run.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast, before any file is touched.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces loadTask, so a cancelSelf arriving during the save marks this saving loader as
		// cancelled. onDestroy leaves it alone because status is SAVING.
		loadTask = new PlaylistLoader(playlist);
		if (loadTask == null)
		{
			return;
		}

		try
		{
			loadTask.save(this, filename);		
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes to the field, which broadcasts read, and to preferences, which the
	 * static checks read. commit writes synchronously, so a reader on another thread sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at sending time, so setStatus must run before this call, as
		// every caller here does.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, since callers have only a
	 * context, not the service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a pending or running load is marked cancelled, and
		// so is any live expansion.
		if (status != PlaylistStatus.SAVING)
		{
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
			{
				loadTask.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expandTask != null)
		{
			if (expandTask.isPending() || expandTask.isRunning())
			{
				expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, ahead of the worker queue, so a cancel reaches the task running
		// now instead of waiting behind it. The intent still goes to super and is queued, and
		// onHandleIntent ignores it there.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) 
		{
			// load
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the limit is 86400000 ms, which is 24 hours; createLoadIntent
			// passes 0 to disable the check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins even if a playlist came back. A load that finished just as a
			// cancel arrived is reported as CANCELLED_LOADING, and currentPlaylist is left
			// unchanged.
			if (cancelled || 
				(loadTask != null && loadTask.isCancelled()) || 
				(expandTask != null && expandTask.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null); 
				return;
			}

			if (playlist == null)
			{
				// broadcast not loaded
				Intent notloaded = new Intent();
				notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notloaded.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING.
				notloaded.putExtra(EXTRA_STATUS, status.name());
				notloaded.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notloaded);

				return;
			}

			// broadcast loaded
			if (playlist != null)
			{
				Intent loaded = new Intent();
				loaded.setAction(BROADCAST_PLAYLIST_LOADED);
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast, so a receiver calling
				// getCurrentPlaylist gets the new playlist.
				currentPlaylist = playlist;
				loaded.putExtra(EXTRA_FILENAME, filename);
				loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loaded);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {

			// expand
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion builds on whatever the last load or expansion left in currentPlaylist;
			// with none, it fails with ERROR_EXPANDING.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourceId = sourcePlaylist.id;

			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off even when the flag is set. A null filename with
			// the flag set makes savePlaylist report ERROR_SAVING after the expansion has
			// succeeded.
			boolean wantToSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Resources resources;
			Playlist expandedPlaylist = null;

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId); 
				return;
			}
			else if (sourcePlaylist != null)
			{
				resources = getResources();
				if (resources != null)
				{
					// The expander takes the source playlist's id and title plus the metadata
					// copied below. Its tracks come from the four string arrays named by the
					// resource id extras.
					expandTask = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expandTask != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						expandTask.description = sourcePlaylist.description;
						expandTask.author = sourcePlaylist.author;
						expandTask.category = sourcePlaylist.category;
						expandTask.artwork = sourcePlaylist.artwork;

						expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expand returns, since cancelSelf may call expandTask.cancel on the
			// main thread while expand is running.
			if (expandTask != null && expandTask.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId); 
				return;
			}

			if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
				return;
			}

			// AudioService is told before the broadcast and before currentPlaylist changes. Any
			// requested save follows only after listeners already have the expanded playlist.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);

			// broadcast expanded
			if (expandedPlaylist != null)
			{
				Intent expanded = new Intent();
				expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expanded.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(expanded);
			}

			if (wantToSave)
			{
				savePlaylist(expandedPlaylist, filename);
			}

		}
		else if (ACTION_SAVE.equals(action)) 
		{
			// save
			setStatus(PlaylistStatus.SAVING);
			// Saves the shared currentPlaylist; if nothing has been loaded or expanded yet,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) 
		{
			// cancellation is handled in onStartCommand
			
		}
	}

	/**
	 * Sets the flag, marks both tasks cancelled, then stops the service. stopSelf without a start
	 * id ends the service even with intents still queued, so those are not handled.
	 */
	private void cancelSelf()
	{
		cancelled = true;

		if (loadTask != null)
		{
			loadTask.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expandTask != null)
		{
			expandTask.cancel();
		}
		
		stopSelf();
	}
}

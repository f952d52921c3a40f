package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is acted on in onStartCommand, so it takes effect while a request is still running. Each
 * status change is written to shared preferences so other components can read it through
 * getStatus.
 */
public class Audio71234_PlaylistManager extends IntentService
{
	/**
	 * Actions handled by this class
	 */
	private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Actions broadcast after their completion by this class
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Prefix of the extra data keys
	 */
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";

	/**
	 * Extra data holding a playlist file name
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Extra data to go along with LOAD action
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra data to go along with EXPAND action
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	

	/**
	 * Extra data to go along with various broadcasts
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * SharedPreferences constants
	 */
	private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Current playlist loaded from disk or expanded in memory
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Flag set to true if this service is instructed to cancel
	 */
	private volatile boolean cancelled = false;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile. It
	 * mirrors the stored status and fills EXTRA_STATUS in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Objects used to load and expand playlist in this service
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept in fields, not locals, so that onStartCommand and onDestroy can reach the running
	 * loader or expander and cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Local broadcaster for playlist events
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Constructor
	 */
	public Audio71234_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio71234_PlaylistManager.class.getSimpleName());
	}

	@Override 
	public void onCreate ()
	{
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches an onHandleIntent
	 * that is already busy. The CANCEL intent is still passed to super and queued, and
	 * onHandleIntent then ignores it.
	 */
	@Override 
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)		
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Never reset in this method, so it stays set for the rest of this service
				// instance.
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				this.stopSelf();
			}

		return super.onStartCommand (intent, flags, startId);
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Handle load request
			if (ACTION_LOAD.equals(action))
			{
				// Stored before any work starts so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Value is in milliseconds. The default is 24 * 3600 * 1000 = 86,400,000, which
				// fits in an int before widening. A value of 0 or less turns off the age check in
				// loadPlaylist.
				final long maxNS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // Defaut 24 hours

				// Without a file name there is nothing to load
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxNS);

				// If service, loader or expander cancelled
				// then update status and broadcast error and return
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// If playlist object loaded then update current playlist
				// pointer and broadcast loaded event else broadcast not loaded
				broadcastPlaylistLoadedOrNot(playlist, filename);
			}

			// Handle expand request
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the static pointer, so a concurrent setCurrentPlaylist cannot change
				// the playlist during expansion.
				Playlist cachedPlaylist = currentPlaylist;
				if (cachedPlaylist != null)
				{
					String cachedPlaylistId = cachedPlaylist.id;
					// The four ids must name string-array resources. When an extra is missing, 0
					// is passed to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// If service cancelled then update status
					// and broadcast error
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cachedPlaylist.id);
						return;
					}
					else
					{
						// If resources missing the playlist stays null.
						Resources resources = null;
						if (cachedPlaylist != null)
							resources = getResources();
						if (resources != null)
						{
							// Get expander object and setup expander object with input from
							// resources and cached playlist
							expander = new Playlist.PlaylistExpander(cachedPlaylist.id, cachedPlaylist.title);
							if (expander != null)
							{
								final String [] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String [] trackTypes = resources.getStringArray(trackTypesResId);
								playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// If expander cancelled then broadcast error
					// and return
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cachedPlaylistId);
						return;
					}
					
					// Expanded playlist object ready
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Called with the expanded playlist, before broadcastPlaylistExpanded
						// replaces the current pointer.
						AudioService.onPlaylistExpanded(playlist);
						
						// Update current playlist pointer and
						// broadcast success.
						broadcastPlaylistExpanded(playlist);
						
						// Also save playlist if caller requested saving.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						// Unable to expand playlist object
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, cachedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			}
			// Handle save request
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);			
				// Saves whatever playlist is current when this request is handled. With no current
				// playlist, this ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			// Cancel requests are handled in onStartCommand
		}
	}
		
	/**
	 * Method responsible for creating intent for load action.
	 * 
	 * @param mContext Instance of a Context. 
	 * @param filename File on disk to be loaded into playlist object.
	 * @return Intent object to be sent to startService.
	 */
	static Intent createLoadIntent(Context mContext, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, 
				null, 
				mContext, 
				Audio71234_PlaylistManager.class);						
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return i;
	}
		
	/**
	 * Static accessor for current playlist.
	 *   
	 * @return Current playlist object.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;		
	}
	
	/**
	 * Static mutator for current playlist.
	 *   
	 * @param playlist New current playlist object.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Method responsible for reading current status from local storage and 
	 * making it available in a non thread safe way.
	 * 
	 * @param c Instance of Context object.
	 * @return Status (enum PlaylistStatus) as read from shared preferences.
	 */	
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) 
		{
			// valueOf throws for a string that is not a constant name, so only putStatus, which
			// stores name(), should write this key.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,  PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Method responsible for saving current status in local storage for 
	 * public consumption by making it available in a shared preferences.
	 * 
	 * Note: Status is stored as PlaylistStatus.name().
	 * 
	 * @param status Status to be saved to local storage in a shared preferences.
	 */		
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	/**
	 * Method responsible for writing a status entry to shared preferences.
	 * 
	 * @param key Key of entry in shared preferences.
	 * @param status Status that corresponds to this key.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}	
	
	private void broadcastPlaylistLoadedOrNot(Playlist playlist,
											  String filename)
	{
		if (playlist != null)	
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The pointer is updated before the broadcast, so handlers that read
			// getCurrentPlaylist find the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
		else
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Holds the status left by loadPlaylist, for example STALE or NOT_FOUND.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);			
		}
	}	

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}	

	private void broadcastError(String filename,
			                    String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}	
	
	private Playlist loadPlaylist(String filename, long maxNS)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Time is taken before load, so age is measured from the start of the request.
				final long currentNS = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) 
				{
					// All is well. Compare retrieved age vs. current age.
					final long playlistAge = currentNS - loader.timestamp;
					// Ages below zero, meaning a timestamp in the future, are stale. Example:
					// maxNS 86,400,000 and age 90,000,000 gives STALE.
					if (maxNS <= 0 || (playlistAge >= 0 && playlistAge <= maxNS))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel or onDestroy during the save acts on this
			// saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);					
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	

	/**
	 * These read the stored status, so a status left by an earlier run, such as LOADING, is still
	 * reported.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}	

	public static String getActionPrefix()
	{
		return Audio71234_PlaylistManager.ACTION_PREFIX;
	}
	
	/**
	 * A loader is left alone while status is SAVING, so a save in progress finishes.
	 */
	@Override 
	public void onDestroy ()
	{		
		// Cancel unfinished loader work unless a save is
		// in progress, and cancel unfinished expander work.
		if (status != PlaylistStatus.SAVING && loader != null && 
			(loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if (expander != null && 
			(expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();		
	}
}

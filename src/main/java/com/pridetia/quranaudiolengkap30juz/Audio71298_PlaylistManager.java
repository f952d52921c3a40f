/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll readStatus without binding to the service. A successful load or expand is kept in the
 * static currentPlaylist, which later EXPAND and SAVE intents read, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on the main thread,
 * where it flags the running loader or expander and stops the service.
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

public class Audio71298_PlaylistManager extends IntentService
{
	private static final String ACTIONPREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so receivers must read them with these exact
	 * keys.
	 */
	private static final String EXTRAPREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
	/**
	 * Names the private preferences file that holds the single STATUS key, which is written by
	 * saveStatusPref and read by readStatus.
	 */
	private static final String STATUSPREF = "com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRAPREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRAPREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTIONPREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRAPREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX + "extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives each service instance and is shared with other components through
	 * getCurrentPlaylist; access to it is not synchronized.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * Fields below are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when maxAge is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent load = new Intent(ACTION_LOAD, null, context, Audio71298_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	public static String getActionPrefix()
	{
		return ACTIONPREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
	return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
	currentPlaylist = playlist;
	}

	public Audio71298_PlaylistManager()
	{
		super("Audio71298_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled, by setting the loader's state directly.
		if(status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent; createLoadIntent always
				// sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename gives ERROR_LOADING, and the error broadcast omits the
				// filename extra when it is null.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked only after load returns. The check also covers an
				// expander left by an earlier EXPAND handled by this instance.
				if(cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) // finished loading
				{
						if(playlist != null) // broadcast loaded action
						{
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistLoaded);
						}
						return;
				}
				else // no playlist, broadcast not loaded
				{
					// set the intent structure
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					// broadcast the intent
					broadcaster.sendBroadcast(playlistNotLoaded);
				}
				return;
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the loaded playlist, so without one it ends at once with
				// ERROR_EXPANDING.
				if(currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Keeps the id for the error broadcasts below.
				String plain = currentPlaylist.id;
				// Each id defaults to 0, so all four extras must name string array resources, or
				// getStringArray throws Resources.NotFoundException.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename makes the first test true, so save follows the flag alone, and
				// savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled)
				{
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if(currentPlaylist != null) // expand the playlist
				{
					Resources resources = getResources();
					if(resources != null)
					{
						// The expander starts from the current id and title, and the copied
						// metadata below carries description, category, author and artwork into
						// the expanded playlist.
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if(playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.category = currentPlaylist.category;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.artwork = currentPlaylist.artwork;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).
									build();
						}
					}
				}
				if(playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plain);
					return;
				}
				if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist, even though currentPlaylist is only
					// replaced below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) // broadcast expanded action
					{
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistExpanded);
					}
					// Saving runs after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if(save)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plain);
				}
				return;
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is already running. The CANCEL intent is still passed to super and queued,
		// but onHandleIntent matches no branch for it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader so it can be written; this field is what onDestroy and a
		// CANCEL inspect.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if(playlistStore == null)
		{
			return;
		}
		try
		{
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch(IOException e)
		{
			// The failure is reported by status and broadcast, not rethrown.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, matching an expand that may end in a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = context.
				getSharedPreferences(STATUSPREF, Context.MODE_PRIVATE);
		if(sharedPref != null && sharedPref.contains(STATUS))
		{
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// only saveStatusPref writes this key, and it stores status.name().
			status = PlaylistStatus.
					valueOf(sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(STATUS, status);
	}

	private void saveStatusPref(String name, PlaylistStatus status)
	{
		SharedPreferences sharedPref = getSharedPreferences(STATUSPREF, Context.MODE_PRIVATE);
		if(sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null)
		{
			try
			{
				// Age is measured from before load. For example, with a one-day max age of
				// 86,400,000 ms, a file stamped 25 hours earlier has an age of 90,000,000 ms and
				// is STALE.
				long start = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// return null if cancelled or failed
				if(playlistStore.isCancelled() || playlistStore.hasFailed())
				{
					playlist = null;
					// A cancel without failure leaves the status at LOADING; onHandleIntent then
					// sets CANCELLED_LOADING.
					if(playlistStore.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// calculate the age
					long age = start - playlistStore.timestamp;
					// return null if the playlist has expired, otherwise go ahead and read it
					if(maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the load before the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		else
		{
			playlist = null;
		}
		return playlist;
	}

	private void broadcastSaved(String filename)
	{
		// set the intent structure
		Intent playlistSaved = new Intent();
		// Receivers match on the action alone; the only extra is the filename that was written.
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, filename);
		// broadcast the intent
		broadcaster.sendBroadcast(playlistSaved);
	}

	/**
	 * The status extra comes from the current field, so each caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// set the intent structure
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// broadcast the intent
		broadcaster.sendBroadcast(error);
	}
}

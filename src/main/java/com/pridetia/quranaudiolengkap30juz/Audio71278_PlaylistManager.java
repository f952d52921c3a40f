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

/**
 * An {@link IntentService} subclass for managing playlists
 * on a background thread.
 */
public class Audio71278_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix. getActionPrefix exposes it so
	 * receivers can match these broadcasts.
	 */
	private static final String ACTION_PREFIX =
		"com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST =
		ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND_PLAYLIST =
		ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE_PLAYLIST =
		ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	// Extras use a prefix without the "Audio71278." part.
	private static final String EXTRA_PREFIX =
		"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_MAX_AGE =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Status is persisted in this preferences file so the static readers such as readStatus can
	 * see it without a service instance.
	 */
	private static final String PREF_FILE_KEY =
		"com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * This is static, so it outlives any one service instance for as long as the process lives.
	 * Successful load and expand results replace it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, so they must stay volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader = null;

	private volatile Playlist.PlaylistExpander playlistExpander = null;

	/**
	 * This is only ever set to true, so every later request handled by this instance sees the
	 * cancellation. A new service instance starts with false.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager = null;

	public Audio71278_PlaylistManager()
	{
		super("Audio71278_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} for loading a playlist.
	 * Local use only.
	 */
	static Intent createLoadIntent(
		Context context, String fileName)
	{
		Intent intent =
			new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio71278_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME,
			fileName);

		// A maximum age of zero disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE,
			0L);

		return intent;
	}

	/**
	 * Gets the status of the playlist.
	 */
	static PlaylistStatus readStatus(
		ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences =
			context.getSharedPreferences(
				PREF_FILE_KEY,
				Context.MODE_PRIVATE);

		if((preferences != null)
			&& preferences.contains(
				PREF_STATUS))
		{
			// valueOf throws if the stored text no longer names a PlaylistStatus constant, so
			// renaming a constant breaks reading old stored values.
			status =
				PlaylistStatus.valueOf(
					preferences.getString(
						PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Gets the action prefix used for playlist-related
	 * intents and their actions.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(
		Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the file with
	 * the specified name. If saving fails, broadcasts an
	 * error message.
	 */
	private void savePlaylist(
		Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
		// broadcast.
		if((playlist != null)
			&& (fileName != null)
				&& !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			// Use the playlist to create a loader instance.
			playlistLoader =
				new Playlist.PlaylistLoader(playlist);

			if(playlistLoader == null)
			{
				return;
			}

			try
			{
				// If the write fails, the catch falls through to ERROR_SAVING and an error
				// broadcast that carries the file name but no playlist id.
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch(IOException ioEx)
			{
				ioEx.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
		return;
	}

	/**
	 * Loads the playlist from the file with the specified
	 * name. Caution: This method should only be run on
	 * a background thread.
	 */
	private Playlist loadPlaylist(
		String fileName, long maxAgeMillisecs)
	{
		// Returns null when the load is cancelled, fails, finds the file stale or missing, or hits
		// a read error. A cancelled read leaves the status unchanged.
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null)
		{
			try
			{
				// Age is measured from a time taken before the read starts.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, fileName);

				if(! playlistLoader.isCancelled())
				{
					if(! playlistLoader.hasFailed())
					{
						long ageMillisecs =
							(now - playlistLoader.timestamp);

						// With a max age of 86400000 ms, a file saved 90000000 ms ago is STALE. A
						// negative age, meaning the saved time is later than now, is also STALE
						// unless the max age is zero or less.
						if((maxAgeMillisecs <= 0)
							|| ((ageMillisecs >= 0)
								&& (ageMillisecs <= maxAgeMillisecs)))
						{
							playlist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the playlist here, before the caller
							// sends the loaded broadcast.
							AudioService.onPlaylistLoaded(playlist);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch(FileNotFoundException fileNotFound)
			{
				// This must stay ahead of the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioEx)
			{
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void broadcastError(
		String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(
			BROADCAST_ERROR);

		broadcastIntent.addCategory(
			Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(
			EXTRA_STATUS, status.name());

		if(fileName != null)
		{
			broadcastIntent.putExtra(
				EXTRA_FILENAME, fileName);
		}

		if(playlistId != null)
		{
			broadcastIntent.putExtra(
				EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(
		String fileName)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(
			BROADCAST_PLAYLIST_SAVED);

		broadcastIntent.addCategory(
			Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(
			EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(
		ContextWrapper contextWrapper)
	{
		boolean expanding = false;

		// Read the playlist expanding status from shared preferences.
		if(readStatus(contextWrapper) == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}

		return expanding;
	}

	static boolean isLoadingOrExpanding(
		ContextWrapper contextWrapper)
	{
		boolean loadingOrExpanding = false;

		// Read the playlist status from shared preferences.
		PlaylistStatus status = readStatus(contextWrapper);

		if((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING))
		{
			loadingOrExpanding = true;
		}

		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(
		ContextWrapper contextWrapper)
	{
		boolean savingOrExpanding = false;

		// Read the playlist status from shared preferences.
		PlaylistStatus status = readStatus(contextWrapper);

		if((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING))
		{
			savingOrExpanding = true;
		}

		return savingOrExpanding;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get a reference to the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving is left running. Only a pending or running load is marked
		// cancelled.
		if((status != PlaylistStatus.SAVING)
			&& (playlistLoader != null)
				&& (playlistLoader.isPending()
					|| playlistLoader.isRunning()))
		{
			playlistLoader.state =
				Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if((playlistExpander != null)
			&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName =
					intent.getStringExtra(EXTRA_FILENAME);

				// The 86400000 ms (24 h) default applies only when the extra is absent.
				// createLoadIntent always passes 0.
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE,
						86400000L);

				if((fileName != null)
					&& !"".equals(fileName))
				{
					Playlist playlist =
						loadPlaylist(fileName, maxAgeMillisecs);

					// If cancel request was received
					// while loading or expanding...
					if(cancelled
						|| ((playlistLoader != null)
							&& playlistLoader.isCancelled())
						|| ((playlistExpander != null)
							&& playlistExpander.isCancelled()))
					{
						// This check runs before the null check, so a playlist that loaded just
						// before cancellation does not replace currentPlaylist and no loaded
						// broadcast is sent.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					if(playlist != null)
					{
						// Playlist was loaded.

						// Broadcast receipt of the playlist.
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(
								BROADCAST_PLAYLIST_LOADED);

							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);

							// The field is set before the broadcast goes out, so receivers that
							// call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(
								EXTRA_FILENAME, fileName);

							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						return;
					}
					else
					{
						// Playlist wasn't loaded.

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(
							BROADCAST_PLAYLIST_NOT_LOADED);

						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);

						// The status carries the reason loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(
							EXTRA_STATUS, status.name());

						broadcastIntent.putExtra(
							EXTRA_FILENAME, fileName);

						broadcastManager.sendBroadcast(broadcastIntent);

						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// EXPANDING is persisted first so isExpanding and the related checks report it
				// while the work runs.
				setStatus(PlaylistStatus.EXPANDING);

				// Use the current playlist as the template to be expanded.
				final Playlist playlistTemplate = currentPlaylist;

				if(playlistTemplate != null)
				{
					String playlistTemplateId =
						playlistTemplate.id;

					// All four resource ids must be supplied. getStringArray throws
					// Resources.NotFoundException for the default of 0.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String fileName =
						intent.getStringExtra(EXTRA_FILENAME);

					// A missing file name is null, not "", so it passes this test. savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						((!"".equals(fileName))
							&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					// If a cancellation request was received while
					// expanding ...
					if(cancelled)
					{
						// Then don't expand the playlist.

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemplate.id);

						// Not even a zero-length playlist was created.
						return;
					}
					else if(playlistTemplate != null)
					{
						// Expand the playlist.

						Resources resources = getResources();

						if(resources != null)
						{
							// Use the playlist to create an expander instance.
							playlistExpander =
								new Playlist.PlaylistExpander(
									playlistTemplate.id, playlistTemplate.title);

							if(playlistExpander != null)
							{
								// Get the playlist resources,
								// then expand the playlist.

								String[] files =	resources.getStringArray(filesResId);
								String[] titles =	resources.getStringArray(titlesResId);
								String[] descriptions =	resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expandedPlaylist =
									playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If a cancellation request was received while expanding ...
					if((playlistExpander != null) && playlistExpander.isCancelled())
					{
						// Then the playlist expansion was cancelled.

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// This uses the id captured before expansion.
						broadcastError(null, playlistTemplateId);

						// Not even a zero-length playlist was created.
					}
					else if(expandedPlaylist != null)
					{
						// Expansion completed successfully. Broadcast it.

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist here.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if(expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);

							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);

							// The field is set before the broadcast goes out, just as on load.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if(saveAfterExpanding)
						{
							// Saving moves the status to SAVING and then to SAVED or ERROR_SAVING.
							// The persisted status therefore ends as the save result, not
							// EXPANDED.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						// Expansion failed.

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistTemplateId);
					}

					return;
				}

				// There is no playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist sets SAVING again. A null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));

				return;
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// No action is currently required here.
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * This updates both the in-memory status and the persisted copy. commit writes synchronously,
	 * so readStatus sees the new value once this returns.
	 */
	private void setStatus(
		PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatusPref(PREF_STATUS, status);
	}

	private void putStatusPref(
		String preferenceKey, PlaylistStatus playlistStatus)
	{
		SharedPreferences preferences =
			getSharedPreferences(PREF_FILE_KEY,
				Context.MODE_PRIVATE);

		if(preferences != null)
		{
			SharedPreferences.Editor preferencesEditor =
				preferences.edit();

			if(preferencesEditor != null)
			{
				preferencesEditor.putString(
					preferenceKey, playlistStatus.name());

				preferencesEditor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(
		Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so cancellation
		// requests are seen while onHandleIntent is busy with
		// other requests on the background thread.

		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				// Cancel any in-progress playlist operations.
				cancelled = true;

				if(playlistLoader != null)
				{
					playlistLoader.state =
						Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Stop this service.
				stopSelf();
			}
		}

		// The super call still queues the cancel intent for onHandleIntent, where it has no
		// effect.
		return super.onStartCommand(intent, flags, startId);
	}
}

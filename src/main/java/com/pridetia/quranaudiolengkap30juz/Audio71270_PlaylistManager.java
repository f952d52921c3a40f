/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in memory and in a
 * private preferences file, so the static query helpers can report progress from any context
 * without a service instance. Each step reports its outcome through local broadcasts. A static
 * shared playlist carries the result of a load or expansion to later EXPAND and SAVE requests. A
 * CANCEL intent is handled in onStartCommand on the main thread; it flags the running loader or
 * expander, and the worker's checks then end the request with a cancelled status.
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

public class Audio71270_PlaylistManager extends IntentService
{
	/**
	 * Filename marker compared in EXPAND: when the filename extra equals it, no save follows the
	 * expansion.
	 */
	static final String NOT_AVAILABLE = "";
	/**
	 * Static, so it outlives one service instance; LOAD and EXPAND replace it, while EXPAND and
	 * SAVE read it.
	 */
	private static Playlist sharedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader, expander and cancel flag are volatile because onStartCommand and onDestroy run
	 * on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Last status set by updateStatus; broadcastError and the not-loaded broadcast copy its name
	 * into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio71270_PlaylistManager()
	{
		super("Audio71270_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.LOAD", null, context, Audio71270_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so this intent accepts
		// a file of any age.
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. All but a
	 * cancelled load set a status here; a cancelled load leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null)
			try
			{
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					// Example: a file stamped one hour before the load, with the default one-day
					// limit, gives 3,600,000 ms, which is under 86,400,000, so it is accepted.
					long age = now - this.loader.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
					{
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist here, before onHandleIntent publishes it
					// as the shared playlist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (this.loader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Static and reading only the preferences file, so any component can check progress. It
	 * returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must name the same preferences file as writeStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		 return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Replaces this.loader with one that wraps the playlist. onDestroy leaves this loader
			// running while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try
			{
				this.loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
		// Reached when the playlist is null or the filename is null or empty; the error broadcast
		// carries ERROR_SAVING.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// The status is also persisted so that other components can query it
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Receivers read this status to tell the cause apart, for example CANCELLED_LOADING from
		// ERROR_EXPANDING.
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running or pending load but spares an in-progress save, so a file being
		// written is not cut short.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
		{
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			Playlist playlist;
			if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.LOAD".equals(action))
			{
				// Persisted first, so isLoadingOrExpanding is already true while the file is read.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is one day (24 × 60 × 60 × 1000 ms).
				long maxAgeMillis = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from onStartCommand may have set the flag or marked the loader or
					// expander cancelled during the load; any of these sends a CANCELLED_LOADING
					// error instead of a result.
					if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled()))
							&& ((this.expander == null) || (!this.expander.isCancelled())))
					{
						// The status extra gives the reason set by loadPlaylist: STALE, NOT_FOUND
						// or ERROR_LOADING.
						if (playlist == null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
							broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(broadcast);
							return;
						}
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// Published before the broadcast, so receivers calling
							// getSharedPlaylist see the new playlist.
							sharedPlaylist = playlist;
							broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A missing or empty filename is reported as ERROR_LOADING without any load
					// attempt.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.EXPAND".equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current shared playlist; without one, the request ends
				// below with ERROR_EXPANDING and no playlist id.
				Playlist source = sharedPlaylist;
				if (source != null)
				{
					String playlistId = source.id;
					// Each resource id stays 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
					Playlist expanded = null;
					String[] files;
					String[] titles;
					String[] descriptions ;
					String[] trackTypes ;
					boolean saveAfterExpansion = (!NOT_AVAILABLE.equals(filename))
							&& (intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist.PlaylistExpander playlistExpander;
					Intent broadcast;
					// A cancel that arrived before this point skips building the expansion.
					if (this.cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new expander copies the source's id and title, then its
							// description, author and artwork, so the expanded playlist keeps the
							// source identity.
							this.expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (this.expander != null)
							{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander = this.expander;
								playlistExpander.description = source.description;
								playlistExpander.author = source.author;
								playlistExpander.artwork = source.artwork;
								// The four string arrays are handed to expand, and build yields
								// the expanded playlist.
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand wins even when a playlist was built, and the result
					// is discarded.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null)
					{
						// The order is: EXPANDED status, AudioService notice, shared playlist
						// replaced, broadcast, then the optional save, which moves the status on
						// to SAVING and SAVED or ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; sharedPlaylist is
						// replaced only below.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							broadcast = new Intent();
							broadcast.setAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							sharedPlaylist = expanded;
							broadcast.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpansion)
							savePlaylist(expanded, filename);
						return;
					}
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever the shared playlist holds now; a null playlist ends in
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				playlist = sharedPlaylist;
				String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, so a CANCEL can reach work already
		// running on the worker thread. stopSelf then leads to onDestroy, which cancels again if
		// needed.
		if ((intent != null) && ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

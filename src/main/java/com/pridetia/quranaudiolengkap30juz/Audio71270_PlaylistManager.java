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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * outcome is written to shared preferences as a status and announced by a local broadcast.
 */
public class Audio71270_PlaylistManager extends IntentService
{
	static final String NOT_AVAILABLE = "";
	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE work on whatever LOAD, EXPAND
	 * or setSharedPlaylist stored here last.
	 */
	private static Playlist sharedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio71270_PlaylistManager()
	{
		super("Audio71270_PlaylistManager");
	}

	/**
	 * Passes a maximum age of 0, which turns the age check off. An intent without that extra gets
	 * 86400000 ms (24 hours) instead.
	 */
	static Intent createLoadIntent(Context paramContext, String paramString)
	{
		Intent localIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.LOAD", null, paramContext, Audio71270_PlaylistManager.class);
		localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", paramString);
		localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return localIntent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. All but a
	 * cancelled load set a status here; a cancelled load leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String paramString, long paramLong)
	{
		this.loader = new Playlist.PlaylistLoader();
		Playlist localPlaylist1 = null;
		Playlist.PlaylistLoader localPlaylistLoader = this.loader;
		if (localPlaylistLoader != null)
			try
			{
				long l1 = System.currentTimeMillis();
				this.loader.load(this, paramString);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					// Age in ms. For example, a current time of 1,000,000 and a timestamp of
					// 999,000 give 1,000, so a maximum of 500 makes the playlist STALE.
					long l2 = l1 - this.loader.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future
					if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
					{
						updateStatus(PlaylistStatus.STALE);
						return localPlaylist1;
					}
					localPlaylist1 = this.loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// Notified before sharedPlaylist changes and before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(localPlaylist1);
				}
				else if (this.loader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException localFileNotFoundException)
			{
				// This handler must stay ahead of the IOException one, since FileNotFoundException
				// is its subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException localIOException)
			{
				localIOException.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		return localPlaylist1;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a current PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		// Must name the same preferences file as writeStatus. 0 is MODE_PRIVATE.
		SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager", 0);
		if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
		 return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return localPlaylistStatus;
	}

	public static String getActionPrefix()
	{
		return "com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist paramPlaylist)
	{
		sharedPlaylist = paramPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips SAVING and goes straight to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist paramPlaylist, String paramString)
	{
		if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand can cancel it. onDestroy leaves it alone while
			// the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(paramPlaylist);
			if (this.loader == null)
				return;
			try
			{
				this.loader.save(this, paramString);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(paramString);
				return;
			}
			catch (IOException localIOException)
			{
				localIOException.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(paramString, null);
				return;
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(paramString, null);
	}

	// The status is also persisted so that other components can query it
	private void updateStatus(PlaylistStatus paramPlaylistStatus)
	{
		this.status = paramPlaylistStatus;
		writeStatus("STATUS", paramPlaylistStatus);
	}

	private void broadcastSaved(String paramString)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", paramString);
		this.broadcastManager.sendBroadcast(localIntent);
	}

	private void writeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
	{
		SharedPreferences localSharedPreferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager", 0);
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString(paramString, paramPlaylistStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				localEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so updateStatus must run first. A null filename or id is left
	 * out of the intent.
	 */
	private void broadcastError(String paramString1, String paramString2)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
		if (paramString1 != null)
			localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", paramString1);
		if (paramString2 != null)
			localIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", paramString2);
		this.broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper paramContextWrapper)
	{
		return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
		// A running or pending load is cancelled, but a save is left to finish its write.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
		{
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
			this.expander.cancel();
		super.onDestroy();
	}

	/**
	 * Every LOAD, EXPAND and SAVE path ends with a status update and a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent paramIntent)
	{
		if (paramIntent != null)
		{
			String str1 = paramIntent.getAction();
			Playlist localPlaylist1;
			if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.LOAD".equals(str1))
			{
				updateStatus(PlaylistStatus.LOADING);
				String str3 = paramIntent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				long l = paramIntent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((str3 != null) && (!"".equals(str3)))
				{
					localPlaylist1 = loadPlaylist(str3, l);
					// Checked after the read because CANCEL can arrive from the main thread while
					// the read runs.
					if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled()))
							&& ((this.expander == null) || (!this.expander.isCancelled())))
					{
						if (localPlaylist1 == null)
						{
							Intent localIntent6 = new Intent();
							localIntent6.setAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent6.addCategory("android.intent.category.DEFAULT");
							localIntent6.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
							localIntent6.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", str3);
							this.broadcastManager.sendBroadcast(localIntent6);
							return;
						}
						if (localPlaylist1 != null)
						{
							Intent localIntent5 = new Intent();
							localIntent5.setAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent5.addCategory("android.intent.category.DEFAULT");
							// Stored before broadcasting so receivers that call getSharedPlaylist
							// get the new playlist.
							sharedPlaylist = localPlaylist1;
							localIntent5.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", str3);
							localIntent5.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
							this.broadcastManager.sendBroadcast(localIntent5);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(str3, null);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(str3, null);
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.EXPAND".equals(str1))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist localPlaylist2 = sharedPlaylist;
				if (localPlaylist2 != null)
				{
					String str2 = localPlaylist2.id;
					// All four array ids are needed. 0 is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException when an extra is missing.
					int i = paramIntent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int j = paramIntent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int k = paramIntent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int m = paramIntent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String str4 = paramIntent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
					Playlist localPlaylist3 = null;
					String[] arrayOfString1;
					String[] arrayOfString2;
					String[] arrayOfString3 ;
					String[] arrayOfString4 ;
					// A null filename also passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpansion = (!NOT_AVAILABLE.equals(str4))
							&& (paramIntent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist.PlaylistExpander localPlaylistExpander;
					Intent localIntent1;
					if (this.cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist2.id);
						return;
					}
					else if (localPlaylist2 != null)
					{
						Resources localResources = getResources();
						if (localResources != null)
						{
							this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.title);
							if (this.expander != null)
							{
								arrayOfString1 = localResources.getStringArray(i);
								arrayOfString2 = localResources.getStringArray(j);
								arrayOfString3 = localResources.getStringArray(k);
								arrayOfString4 = localResources.getStringArray(m);
								localPlaylistExpander = this.expander;
								localPlaylistExpander.description = localPlaylist2.description;
								localPlaylistExpander.author = localPlaylist2.author;
								localPlaylistExpander.artwork = localPlaylist2.artwork;
								localPlaylist3 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
							}
						}
					}
					// The expander may have been cancelled from the main thread while it was
					// building.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, str2);
						return;
					}
					if (localPlaylist3 != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; sharedPlaylist is
						// replaced only below.
						AudioService.onPlaylistExpanded(localPlaylist3);
						if (localPlaylist3 != null)
						{
							localIntent1 = new Intent();
							localIntent1.setAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent1.addCategory("android.intent.category.DEFAULT");
							sharedPlaylist = localPlaylist3;
							localIntent1.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
							this.broadcastManager.sendBroadcast(localIntent1);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING, and then to SAVED or ERROR_SAVING.
						if (saveAfterExpansion)
							savePlaylist(localPlaylist3, str4);
						return;
					}
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, str2);
					return;
				}
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.SAVE".equals(str1))
			{
				updateStatus(PlaylistStatus.SAVING);
				localPlaylist1 = sharedPlaylist;
				String str5 = paramIntent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				savePlaylist(localPlaylist1, str5);
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.CANCEL".equals(str1))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL reaches a load or
		// expansion already in progress.
		if ((paramIntent != null) && ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
		return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	}
}

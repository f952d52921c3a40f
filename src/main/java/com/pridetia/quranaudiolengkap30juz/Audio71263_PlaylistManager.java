/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread, chosen
 * by the intent action. A cancel action is handled on the main thread in onStartCommand. Each job
 * records its progress through setStatus, which writes a PlaylistStatus both to a field and to
 * shared preferences, where static helpers read it back. Results go out as local broadcasts. The
 * playlist in use sits in a static field: a successful load or expand replaces it, and expand and
 * save read it, so expanding or saving needs an earlier load or setCurrentPlaylist.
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

public class Audio71263_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance and is what the static accessors and later
	 * intents see. It is replaced in sendBroadcast, sendLoadedOrNotLoadedBroadcast and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; 
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * its name is also copied into the error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true, in onStartCommand, so once a cancel arrives, later load and expand
	 * requests handled by this same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onDestroy and the cancel action can reach whatever load, save or expand is
	 * running on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix()
	{
		// Action and broadcast names are built on this prefix, while the extra keys below use a
		// different literal prefix; senders and receivers must use the same strings.
		return "com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.";
	}

	private static String getLoadAction()
	{
		return getActionPrefix() + "action.LOAD";
	}

	private static String getExpandAction()
	{
		return getActionPrefix() + "action.EXPAND";
	}

	private static String getSaveAction() 
	{
		return getActionPrefix() + "action.SAVE";
	}

	private static String getCancelAction() 
	{
		return getActionPrefix() + "action.CANCEL";
	}

	private String getPlaylistLoadedAction() 
	{
		return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	}

	private static String getPlaylistNotLoadedAction() 
	{
		return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	}

	private static String getPlaylistExpandedAction() 
	{
		return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	}

	private static String getPlaylistSavedAction() 
	{
		return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	}

	private static String getErrorAction() 
	{
		return getActionPrefix() + "broadcast.ERROR";
	}

	private static String getFilename()
	{
		return "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
	}

	private static String getFilesResId()
	{
		return "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
	}

	private static String getTitlesResId()
	{
		return "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
	}

	private static String getDescriptionsResId()
	{
		return "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	}	

	private static String getTrackTypesResId()
	{
		return "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	}

	private static String getPlaylistId()
	{
		return "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
	}

	private static String getSaveAfterExpanding()
	{
		return "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	private static String getMaxAgeMillisecs()
	{
		return "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}
	
	private static String getStatus()
	{
		return "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
	}

	public Audio71263_PlaylistManager()
	{
		// The name is given to the IntentService worker thread; status starts as UNKNOWN until the
		// first job calls setStatus.
		super(Audio71263_PlaylistManager.class.getSimpleName());
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every send method uses this manager, so broadcasts depend on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// A save in progress is left to finish: the loader is forced to CANCELLED only when status
		// is not SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// onHandleIntent takes intents one at a time in arrival order, so a cancel there would
		// wait behind the running job; here it flags the running loader or expander at once. The
		// intent is still passed on to super and reaches the empty cancel branch below.
		if (intent != null && Audio71263_PlaylistManager.getCancelAction().equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent)
	{
    	if (intent != null)
    	{
			final String action = intent.getAction();
			
			if (Audio71263_PlaylistManager.getLoadAction().equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio71263_PlaylistManager.getFilename());
				// With no extra the maximum age is 86400000 ms, which is 24 hours;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(Audio71263_PlaylistManager.getMaxAgeMillisecs(), 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);	                   
						
					// Checks the service flag, the loader and any expander left from an earlier
					// expand; any of them reports the load as CANCELLED_LOADING, even when a
					// playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else
					{
						sendLoadedOrNotLoadedBroadcast(playlist, filename);
					}					
				}
			}
	   		else if (Audio71263_PlaylistManager.getExpandAction().equals(action))
	   		{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist is current, so a load or setCurrentPlaylist
				// must come first, otherwise this reports ERROR_EXPANDING with no id.
				final Playlist unexpanded = currentPlaylist;
				
				if (unexpanded == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				else
				{
					final String playlistId = unexpanded.id;
					// The four resource IDs default to 0 when absent; callers must supply all of
					// them, since getStringArray throws Resources.NotFoundException for an invalid
					// ID.
					final int filesResId = intent.getIntExtra(Audio71263_PlaylistManager.getFilesResId(), 0);
					final int titlesResId = intent.getIntExtra(Audio71263_PlaylistManager.getTitlesResId(), 0);
					final int descriptionsResId = intent.getIntExtra(Audio71263_PlaylistManager.getDescriptionsResId(), 0);
					final int trackTypesResId = intent.getIntExtra(Audio71263_PlaylistManager.getTrackTypesResId(), 0);
					final String filename = intent.getStringExtra(Audio71263_PlaylistManager.getFilename());
					// A null filename passes the empty-string test, so save can be true here;
					// savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
					final boolean save = "".equals(filename) == false && intent.getBooleanExtra(Audio71263_PlaylistManager.getSaveAfterExpanding(), false);
	
					final Playlist expanded;
					
					// A cancel that arrived before expansion starts ends the job at once with
					// CANCELLED_EXPANDING, without touching resources.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, unexpanded.id);
						
						return;
					}
					else if (unexpanded == null)
					{
						expanded = null;
					}
					else
					{
						final Resources res = getResources();
						
						if (res == null)
						{
							expanded = null;
						}
						else 
						{
							expander = 
									new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
							
							if (expander == null)
							{
								expanded = null;
							}
							else
							{					
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
													
								expander.author = unexpanded.author;
								expander.description = unexpanded.description;
								expander.artwork = unexpanded.artwork;
	
								// The expander gets the source playlist's author, description and
								// artwork, then builds a new playlist from the four parallel
								// arrays.
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}						
					}
					
					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (expanded == null) 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else 
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the expanded playlist before sendBroadcast
						// replaces currentPlaylist with it.
						AudioService.onPlaylistExpanded(expanded);
										
						sendBroadcast(expanded);
						
						// Saving runs only after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then a separate saved or error broadcast.
						if (save)
						{
							savePlaylist(expanded, filename);
						}
					}
				}
	   		}
			else if (Audio71263_PlaylistManager.getSaveAction().equals(action))
	   		{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the current playlist; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio71263_PlaylistManager.getFilename()));
	   		} 
			else if (Audio71263_PlaylistManager.getCancelAction().equals(action))
	   		{
	   			/* Equivalent code for this is in onStartCommand() */
	   		}
	   	}
	}
	
	private void setStatus(PlaylistStatus stat) 
	{
		// The field feeds this service's broadcasts; the preference copy lets other components
		// read status through getStatus(ContextWrapper).
		status = stat;
		putStatus("STATUS", status);
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	private void putStatus(String key, PlaylistStatus aStatus) 
	{
		final SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor ed = prefs.edit();
	
			if (ed != null)
			{
				ed.putString(key, aStatus.name());
				// commit() writes synchronously, so a reader calling getStatus right after
				// setStatus sees the new value.
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException for
	 * a name that is not a constant, but putStatus only stores constant names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				rv = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
	
		return rv;
	}

	/**
	 * Returns the playlist only when it opens, is fresh and is read. Otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged if the loader
	 * reports cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) 
	{
		Playlist rv = null;
		// The time is taken before reading, so load time counts toward the age. Example: maximum
		// 86400000, saved 90000000 ms ago, 90000000 > 86400000, so STALE.
		final long curr_time = System.currentTimeMillis();
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			rv = null;
		}
		else
		{
			try
			{
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) 
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

				}
				// A positive maximum age marks saved playlists that are too old, or dated in the future, as stale
				else if (maxAgeMillisecs > 0 && 
						((curr_time - loader.timestamp) > maxAgeMillisecs || 
						(curr_time - loader.timestamp) < 0))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					rv = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
		
					// AudioService is told about the playlist here, before
					// sendLoadedOrNotLoadedBroadcast makes it the current playlist.
					AudioService.onPlaylistLoaded(rv);
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return rv;
	}
	
	/**
	 * These checks read the stored status, so they reflect the last job's status even when called
	 * from outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);			

			// The loader is replaced with one wrapping the playlist to save; onDestroy checks
			// status SAVING so that it does not cancel this loader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
	
	private void sendErrorBroadcast(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getErrorAction());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed or was cancelled; filename and id
		// are added only when non-null.
		intent.putExtra(getStatus(), status.name());

		if (filename != null)
		{
			intent.putExtra(Audio71263_PlaylistManager.getFilename(), filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(Audio71263_PlaylistManager.getPlaylistId(), playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getPlaylistSavedAction());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio71263_PlaylistManager.getFilename(), filename);
		broadcastManager.sendBroadcast(intent);						
	}

	private void sendBroadcast(Playlist expanded)
	{
		if (expanded != null) 
		{
			Intent intent = new Intent();
			intent.setAction(getPlaylistExpandedAction());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Only the id travels in the intent; the expanded playlist itself is reached through
			// the current playlist set on this line.
			currentPlaylist = expanded;
			intent.putExtra(Audio71263_PlaylistManager.getPlaylistId(), expanded.id);
			broadcastManager.sendBroadcast(intent);						
		}
	}

	private void sendLoadedOrNotLoadedBroadcast(Playlist playlist, String filename)
	{
		if (playlist != null) 
		{
			Intent intent = new Intent();
			intent.setAction(getPlaylistLoadedAction());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(Audio71263_PlaylistManager.getFilename(), filename);
			intent.putExtra(Audio71263_PlaylistManager.getPlaylistId(), playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
		else
		{
			Intent intent = new Intent();
			intent.setAction(getPlaylistNotLoadedAction());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// On this path status is STALE, NOT_FOUND or ERROR_LOADING, set by loadPlaylist, so
			// receivers can tell why nothing loaded.
			intent.putExtra(Audio71263_PlaylistManager.getStatus(), status.name());
			intent.putExtra(Audio71263_PlaylistManager.getFilename(), filename);			
			broadcastManager.sendBroadcast(intent);						
		}
	}
	
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent rv = new Intent(Audio71263_PlaylistManager.getLoadAction(), null, context, Audio71263_PlaylistManager.class);
		rv.putExtra(Audio71263_PlaylistManager.getFilename(), filename);
		// Maximum age 0 fails the positive check in loadPlaylist, so a saved playlist loaded
		// through this intent is never rejected as stale.
		rv.putExtra(Audio71263_PlaylistManager.getMaxAgeMillisecs(), 0L);
		return rv;
	}
}

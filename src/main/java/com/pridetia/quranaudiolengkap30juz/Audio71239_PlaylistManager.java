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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio71239_PlaylistManager extends IntentService
{
	// Handles loading and saving a playlist file
    private volatile Playlist.PlaylistLoader loader;

    // Handles expanding a loaded playlist
    private volatile Playlist.PlaylistExpander expander;

    // Broadcast manager for sending messages back to the UI
	private LocalBroadcastManager broadcastManager;

	/**
	 * The status is kept here and also stored in shared preferences, so the static checks below
	 * can read it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The last loaded playlist - controllers retrieve this object after loading
	// has completed
	private static Playlist loadedPlaylist;

	// Flag for explicitly cancelling processing
	private volatile boolean cancelled;

	/**
	 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so load,
	 * expand and save requests never overlap.
	 */
	public Audio71239_PlaylistManager() {
		super("Audio71239_PlaylistManager");
	}
	
	// Prefix for the intent actions handled by this class
	public static String getActionPrefix() {
		// Action strings use this prefix, but extra keys use a shorter prefix without Audio71239,
		// so senders must use the exact extra keys.
		return "com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.";
	}


	/**
	 * A max age of 0 turns off the age check, so a load started through this intent is never
	 * reported as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create an intent to start this service with a load playlist action and pass in the playlist filename
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.action.LOAD", null, context, Audio71239_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	/**
	 * Load the playlist from the specified file
	 * @param filename - the filename to load
	 * @param maxAgeMillis - the maximum age of the playlist, in milliseconds, beyond which it is considered stale
	 * @return the loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before reading, so the time spent loading does not add
				// to the playlist's age.
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load returns null without changing the status; a failed one sets
				// ERROR_LOADING. onHandleIntent checks the cancellation flags itself.
				if (loader.isCancelled() || loader.hasFailed()) {
					//cancelled or error - no result
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check playlist age
					long playlistAge = loadStartTime - loader.timestamp;

					// A timestamp in the future counts as stale. For example, with a max age of
					// 86,400,000 and an age of 90,000,000, the status becomes STALE and null is
					// returned.
					if ((maxAgeMillis > 0) && ((playlistAge < 0) || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist playlist = loader.getPlaylist(this);
						result = playlist;
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists, never stale ones.
						AudioService.onPlaylistLoaded(playlist);
					}
					return result;
				}
			} catch (FileNotFoundException e) {
				// No playlist file found
				setStatus(PlaylistStatus.NOT_FOUND);
				return result;

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
		}
		return result;
	}
	
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // retrieve shared preferences for the status of playlist processing
        final SharedPreferences preferences = context.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager", Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains("STATUS")) {
            // valueOf throws for a stored name that no longer matches a constant, so renaming a
            // PlaylistStatus constant breaks reading old values.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }
	
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return 	playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return  playlistStatus == PlaylistStatus.EXPANDING;
    }
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return 	playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * Broadcasts read the field, and the static checks read the stored copy, so both are updated
	 * together.
	 */
	private void setStatus(PlaylistStatus status) {
		// Record the new status
		this.status = status;

		// Save the new status
		saveStatus("STATUS", status);
	}

	
	private void broadcastPlaylistSaved(String filename) {
		// Tell anyone who's listening, the playlist has been saved
		Intent intent = new Intent();
		intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	
	private void saveStatus(String statusKey, PlaylistStatus status) {
		// Save status of playlist loading/expanding
		SharedPreferences preferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	
	private void broadcastError(String filename, String playlistID) {
		// Tell anyone who's listening, an error has been encountered
		Intent intent = new Intent();
		intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status field, so callers set the status before broadcasting.
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running. Only a pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	// Handles the load, expand, save and cancel actions
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Check for cancellation
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// Otherwise broadcast loaded playlist details
					else if (playlist != null) {
						if (playlist != null) {
							// Tell anyone who cares about it, that the playlist has been successfully loaded
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Make the loaded playlist available to controller
							setLoadedPlaylist(playlist);
							loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					// Tell anyone who's listening that no playlist could be loaded
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} 
			// expand the playlist 
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist from an earlier LOAD. Both run on the same worker
				// thread, in order.
				Playlist toExpand = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistID = null;
				if (toExpand != null) {
					playlistID = toExpand.id;
					// Expand the playlist
					int filesResID = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving. A null filename is rejected later by
					// savePlaylist.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Check for cancellation before expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					// expand
					else if (toExpand != null) {
						Resources resource = getResources();
						if (resource != null) {
							// instantiate the expander
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);

							if (expander != null) {
								String[] files = resource.getStringArray(filesResID);
								String[] titles = resource.getStringArray(titlesResID);
								String[] descriptions = resource.getStringArray(descriptionsResID);
								String[] trackTypes = resource.getStringArray(trackTypesResID);
								expander.description = toExpand.description;
								expander.category = toExpand.category;
								expander.author = toExpand.author;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check for cancellation after expanding
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Send the expanded playlist details
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so later SAVE requests write it.
							setLoadedPlaylist(expandedPlaylist);
							expandedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					// Tell anyone who's listening about the error
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // save playlist
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				// This saves whichever playlist was last loaded or expanded.
				savePlaylist(loadedPlaylist, filename);
			}
			// Cancel - handled in onStartCommand
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.action.CANCEL".equals(action)) {

			}
		}
	}
	
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader, so cancel and onDestroy now act on the saver. The SAVING
			// status keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
                    loader.save(this, filename);	// save the expanded playlist
                    setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
                } catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
                }
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			// Cancel any loading or expanding in progress
			if ("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// This runs on the main thread before the intent is queued. The volatile flags let
				// the worker thread see the cancellation. cancelled is never cleared on this
				// instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also drops any intents still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}
}

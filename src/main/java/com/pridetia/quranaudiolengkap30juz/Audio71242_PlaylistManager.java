/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by each intent's action. Progress and outcome are kept in a status that is
 * held in memory and also written to private shared preferences, so the static query methods can
 * read it without a service instance. Results go out as local broadcasts. The static
 * currentPlaylist carries a playlist between requests: a successful load or expand sets it, and
 * expand and save read it, so one of those (or setCurrentPlaylist) must come first. Cancel
 * requests are handled on the main thread by setting volatile flags that the worker checks.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71242_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name below starts with this prefix; the extra keys further down
	 * use a different prefix and do not.
	 */
	private static final String ACTION_PREFIX = 
			"com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.";
	/**
	 * This preferences file holds only the STATUS key, written by writeStatus and read by
	 * getStatus.
	 */
	private static final String PREFERENCES_NAME = 
			"com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * The first three are dispatched in onHandleIntent; ACTION_CANCEL takes effect in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = 
			"com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			"com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = 
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = 
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives the service instance and is shared with the static getter and setter;
	 * it is written on the worker thread and is not volatile.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Once a cancel request sets this, it stays true for the rest of this instance's life, so any
	 * load or expand handled afterwards by the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * sendError and the not-loaded broadcast read this field, so setStatus has to run before them
	 * for the broadcast to carry the right reason.
	 */
	private volatile PlaylistStatus status = 
			PlaylistStatus.UNKNOWN;
	
	/**
	 * Null until onCreate runs.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	//-------------------------------------------------------------------------
	public Audio71242_PlaylistManager() {
		// Names the worker thread; queued intents are handled one after another, never in
		// parallel.
		super("Audio71242_PlaylistManager");
		
	}
	
	//-------------------------------------------------------------------------
	static Intent createLoadIntent(final Context context, final String filename) {
		// The caller passes this explicit intent to startService. Writing 0 here disables the age
		// check; onHandleIntent falls back to one day (86,400,000 ms) only when this extra is
		// absent.
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio71242_PlaylistManager.class);
		
		// Filename of the playlist to be loaded
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A maximum age of 0 means the saved file is never 
		// considered as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	//-------------------------------------------------------------------------
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		long lastLoadedAt = 0L;
		long current = 0L;
		long age = 0L;
		
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if(playlistLoader != null) {
			// If cancelled, value doesn't need to be set.
			// If partially loaded, automatic clean up has removed the saved 
			// files and there is no point parsing.
			// If loaded, the audio service should be notified via the parsed
			// playlist.
			try {
				// The clock is read before loading, so age is measured from when the request
				// started.
				current = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					lastLoadedAt = playlistLoader.timestamp;
					
					age = current - lastLoadedAt;
					
					// Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms
					// earlier, age exceeds the limit, giving STALE with a null result. A negative
					// age, from a timestamp in the future, is also treated as stale; with
					// maxAgeMillis 0 both checks are skipped.
					if((maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Notify the service that a new playlist was loaded
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	//-------------------------------------------------------------------------
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Reads the persisted status and falls back to UNKNOWN when the key is absent. valueOf
		// throws IllegalArgumentException for any stored string that is not a constant name, but
		// writeStatus only ever stores name() values.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if((preferences != null) && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(
					STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	//-------------------------------------------------------------------------
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	//-------------------------------------------------------------------------
	static void setCurrentPlaylist (Playlist playlist) {
		// Lets other code supply the playlist that a later expand or save request will use,
		// without a load.
		currentPlaylist = playlist;
	}
	
	//-------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, final String filename) {
		
		// Null or empty input is rejected with ERROR_SAVING before anything is written. Success
		// ends in SAVED plus a PLAYLIST_SAVED broadcast, and an IOException ends in ERROR_SAVING.
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			
			return;
		}
		
		// SAVING must be set before writing starts, because onDestroy leaves the loader alone
		// while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader means a cancel request or onDestroy now acts on this saver.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if(playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
	}
	
	//-------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Every status change is both cached and persisted, so getStatus and the field agree.
		writeStatus(STATUS, status);
	}
	
	//-------------------------------------------------------------------------
	private void sendPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	//-------------------------------------------------------------------------
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}
	
	//-------------------------------------------------------------------------
	private void sendError(final String filename, final String playlistId) {
		// Filename and playlist id are attached only when non-null; the status extra always comes
		// from the current field.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	//-------------------------------------------------------------------------
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	//-------------------------------------------------------------------------
	static boolean isExpanding(final ContextWrapper context) {
		// These helpers read the persisted status, so other components can call them without a
		// service instance.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	//-------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	//-------------------------------------------------------------------------
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	//-------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained here because onStartCommand and onHandleIntent, which both need it, only run
		// after onCreate.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	//-------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// Don't cancel the loader while the playlist is being saved.
		if((status != PlaylistStatus.SAVING) && 
				(playlistLoader != null) && 
				(playlistLoader.isLoading() || 
						playlistLoader.isSaving())) {
			playlistLoader.state = 
					Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if((playlistExpander != null) && (playlistExpander.isRunning() ||
				playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	//-------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch sets its in-progress status first, so the query helpers report work as soon
		// as it begins.
		if(intent != null) {
			final String action = intent.getAction();
		
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				if((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation can come from three places: this instance's flag, the loader's own
				// state as set by onStartCommand or onDestroy, or the expander.
				if(!cancelled &&
						((playlistLoader == null) || !playlistLoader.isCancelled()) &&
						((playlistExpander == null) || !playlistExpander.isCancelled())) {
					
					if(playlist != null) {
						if(playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before the broadcast, so a receiver
							// calling getCurrentPlaylist gets the new list.
							Audio71242_PlaylistManager.currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(resultIntent);
						}
					} else {
						/*
							Notify the caller that the playlist could not be loaded.
						 */
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// For a null result here the status is STALE, NOT_FOUND or ERROR_LOADING,
						// telling the receiver why.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist shell = Audio71242_PlaylistManager.currentPlaylist;
				
				if(shell == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				
				String shellId = null;
				
				Playlist expanded = null;
				
				// Get the audio file resource id as well as the title and 
				// description resources for the expanded list
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename turns saving off; a null filename still passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if(shell != null) {
					shellId = shell.id;
				}
				
				if(!cancelled) {
					if(shell != null) {
						Resources res = getResources();
						
						if(res != null) {
							// The expander is built from the shell's id and title.
							playlistExpander = new Playlist.
									PlaylistExpander(shell.id, shell.title);
							
							if(playlistExpander != null) {
								String[] files = null;
								
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								// The arrays are passed to expand in the order files, titles,
								// descriptions, track types.
								
								expanded = playlistExpander.expand(files, 
										titles, descriptions, trackTypes).build();
							}													
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, shellId);
					return;
				}
				
				// Cancellation is checked before the result, so a cancelled expansion is never
				// published even if expand returned a list.
				if((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, shellId);
				} else if(expanded != null) {
					// The audio service is told with the expanded list before currentPlaylist
					// switches to it.
					setStatus(PlaylistStatus.EXPANDED);
					
					/*
						Let the audio service know about the expansion.
					 */
					AudioService.onPlaylistExpanded(expanded);
				
					/*
						Notify the caller that the expansion has completed.
					 */
					if(expanded != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio71242_PlaylistManager.currentPlaylist = expanded;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						
						broadcaster.sendBroadcast(resultIntent);
					}
					
					// Saving runs after the EXPANDED broadcast, so receivers may find the status
					// already at SAVING or SAVED.
					if(save) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, shellId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; setting it here covers the moment spent reading
				// currentPlaylist and the extra.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = Audio71242_PlaylistManager.currentPlaylist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	//-------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel request takes effect while the worker is still busy
		// in onHandleIntent. The cancel intent is still handed to super, which queues it, and it
		// later reaches the empty branch in onHandleIntent.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.
						PlaylistLoader.LoadState.CANCELLED;
			}
			
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which repeats the cancellation checks for
			// the loader and the expander.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	//-------------------------------------------------------------------------
}

/*
 * Handles playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome through local broadcasts and a status value kept in private shared
 * preferences. LOAD reads a named file, rejects it if it is older than a maximum age, and stores
 * the result as the process-wide current playlist. EXPAND builds a new playlist from that one plus
 * four string-array resources and can then save it, while SAVE writes the current playlist to a
 * file. A CANCEL request is acted on as soon as it arrives, before any queued work.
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
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71319_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate. Every broadcast goes through it, so messages stay inside the app's
	 * process.
	 */
	private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last status written to preferences. broadcastError and the PLAYLIST_NOT_LOADED
     * message read it, so it must be set before they are sent. It is volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save. The main thread reads it to mark it cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance. EXPAND and SAVE work on whatever LOAD or
     * EXPAND last stored here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared on this instance, so every later
     * LOAD or EXPAND this instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
	
	public Audio71319_PlaylistManager()
	{
		// The name labels the IntentService worker thread.
		super(Audio71319_PlaylistManager.class.getSimpleName());
	}
	
	static Intent buildLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.action.LOAD", null, ctx, Audio71319_PlaylistManager.class);
		
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// the age is above 0. Without this extra, onHandleIntent would default to 86400000 ms.
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
	 * failed. All but a cancel set a status here; a cancel leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null)
        {
            PlaylistStatus newStatus;

            try
            {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long diff = now - loader.timestamp;

                    // Example with a max age of 86400000: a file stamped 90000000 ms before now
                    // gives diff 90000000, which is above the limit, so the status is STALE. A
                    // timestamp later than now gives a negative diff and is also STALE.
                    if (maxAgeMillisecs > 0L && (diff < 0L || diff > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hands the playlist to AudioService before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it. That order is what gives a missing file its own NOT_FOUND
                // status.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }
		
		return playlist;
	}
	
	/**
	 * Saves by wrapping the playlist in a fresh loader. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException sets
	 * ERROR_SAVING and broadcasts an error carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saveFailed = (playlist == null || filename == null || "".equals(filename));
		
		if (!saveFailed)
		{
			// While the status is SAVING, onDestroy leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			
			try
			{
				if (loader == null)
					return;

                loader.save(this, filename);
                
                // broadcast a Save Complete message
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				saveFailed = true;
			}
		}
		
		if (saveFailed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
    /**
     * Reads the persisted status so code outside the service can query it. A missing key gives
     * UNKNOWN, and valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sp = ctx.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager", Context.MODE_PRIVATE);
		
    	if (sp != null &&
			sp.contains("STATUS"))
    	{
    		String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	
    	return status;
    }
    
    /**
     * Every action and broadcast name in this class starts with this prefix. The extra keys do
     * not.
     */
    public static String getActionPrefix() { return "com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager."; }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Updates the field and commits to preferences synchronously, so a getStatus call made right
     * afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
		
		saveStatusValue("STATUS", newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent saveMessage = new Intent();
		saveMessage.setAction("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saveMessage.addCategory(Intent.CATEGORY_DEFAULT);
		saveMessage.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(saveMessage);
    }
    
    private void saveStatusValue(String key, PlaylistStatus value)
    {
		SharedPreferences sp = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			
			if (spe != null)
			{
				spe.putString(key, value.name());
				spe.commit();
			}
		}
    }
    
    /**
     * Carries the current status name, so callers set the failure status first. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent errorMessage = new Intent();
		errorMessage.setAction("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.ERROR");
		errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
		errorMessage.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			errorMessage.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			errorMessage.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(errorMessage);
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Each of these helpers reads preferences afresh, so they reflect the last committed status
	 * even from outside a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) //never cancel a saving process
		{
			if (loader != null && (loader.isLoading() || loader.isSaving())) //only cancel a loader that is known to be loading or unloading
				loader.state = LoadState.CANCELLED;
		}
		
		// The expander is checked separately from the loader, so an expansion is cancelled even
		// while a save is in progress.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order. A CANCEL reaches here too
	 * but does nothing, because onStartCommand has already acted on it.
	 */
	@Override
    protected void onHandleIntent(Intent intent)
    {
		if (intent != null)
		{
	        final String action = intent.getAction();
	        if ("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.action.LOAD".equals(action))
	        {
	        	// Set before the filename is checked, so isLoadingOrExpanding reports true as soon
	        	// as the request starts.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
	        	// When the extra is absent, the limit is 86400000 ms, which is 24 hours.
	        	// buildLoadIntent always passes 0 instead.
	        	long maxAgeMillisecs = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				Playlist playlist = null;

                if (filename != null && !"".equals(filename))
	            {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
	            }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	
                	broadcastError(filename, null);
                	
                	return;
                }
				
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) //neither this service, the loader nor the expander was cancelled
				{
					if (playlist != null)
					{
                        if (playlist != null)
                        {
                            Intent playlistLoadedMessage = new Intent();
                            playlistLoadedMessage.setAction("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after a successful,
                            // uncancelled load. Failures and cancels keep the previous one.
                            Audio71319_PlaylistManager.currentPlaylist = playlist;
                            playlistLoadedMessage.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedMessage.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedMessage);
                        }

						return;
					}
					Intent playlistNotLoadedMessage = new Intent();
					playlistNotLoadedMessage.setAction("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
					// The reason comes from the status loadPlaylist left: NOT_FOUND, STALE or
					// ERROR_LOADING.
					playlistNotLoadedMessage.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedMessage.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(playlistNotLoadedMessage);
					
					return;
				}
				
				// Reached on any cancel. The status becomes CANCELLED_LOADING even if loadPlaylist
				// already succeeded and told AudioService, and no PLAYLIST_LOADED is sent.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(filename, null);
	        }
	        else if ("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.action.EXPAND".equals(action))
	        {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist root = null;
				Playlist expanded = null;
				
				boolean saveAfter = false;
				
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				
				// Expansion starts from the current playlist, so a LOAD or an earlier EXPAND must
				// have stored one first.
				root = Audio71319_PlaylistManager.getCurrentPlaylist();
				
				if (root == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String rootPlaylistId = root.id;
				
				// Each id defaults to 0 when its extra is missing. Callers must supply all four
				// array resources, which go to the expander together.
				filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so saveAfter can be set with no filename.
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    if (intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfter = true;
                }
				
				//check if expanding was cancelled before it started
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, root.id);
					return;
				}
				else if (root != null)
				{
					//perform expansion
					Resources r = getResources();
					
					if (r != null)
					{
						// Builds on the root's id and title. The root's title, author and
						// description are then copied onto the expander before expand and build
						// produce the new playlist.
						expander = new PlaylistExpander(root.id, root.title);
		        		
		        		if (expander != null)
		        		{
		        			String[] id = r.getStringArray(filesResId);
			        		String[] title = r.getStringArray(titlesResId);
			        		String[] description = r.getStringArray(descriptionsResId);
			        		String[] trackType = r.getStringArray(trackTypesResId);
			        		expander.title = root.title;
			        		expander.author = root.author;
			        		expander.description = root.description;
			        		expanded = expander.expand(id, title, description, trackType).build();
		        		}
					}
				}
				
				//publish the expanded playlist unless the expander was cancelled
                if (expander == null ||
                    expander.isCancelled() == false)
                {
                    if (expanded != null)
                    {
                        // The order is: status EXPANDED, AudioService notified, current playlist
                        // replaced, PLAYLIST_EXPANDED sent, then the optional save. A save failure
                        // therefore leaves the expansion in place.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent playlistExpandedMessage = new Intent();
                            playlistExpandedMessage.setAction("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio71319_PlaylistManager.currentPlaylist = expanded;
                            playlistExpandedMessage.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(playlistExpandedMessage);
                        }

                        if (saveAfter)
                            savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reports the root playlist's id, which was captured before the expansion
						// began.
						broadcastError(null, rootPlaylistId);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
	    			broadcastError(null, rootPlaylistId);
	    			
					return;
				}
	        }
	        else if ("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.action.SAVE".equals(action))
	        {
	            // From here the status is SAVING, so onDestroy will not cancel the loader.
	            // savePlaylist sets it again, and a null current playlist makes it report
	            // ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = Audio71319_PlaylistManager.getCurrentPlaylist();
	        	
	            String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
	            
	            savePlaylist(playlist, filename);
	        }
	        else if ("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.action.CANCEL".equals(action))
	        {
				//cancellation is handled in onStartCommand
	        }
		}
    }
	
	/**
	 * Runs on the main thread for each incoming intent, before IntentService queues it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.action.CANCEL".equals(action)) // must check right away to avoid waiting for queued commands to complete
			{
				cancelled = true; //set first so that a running load or expansion sees the cancellation

                // Marks the loader as cancelled, so the checks in loadPlaylist and onHandleIntent
                // treat the load as cancelled.
                if (loader != null) loader.state = LoadState.CANCELLED;

                    if (expander != null)
                        expander.cancel();
                // stopSelf leads to onDestroy, which also cancels any loader or expander that is
                // still running.
                stopSelf();
			}
		}
		
		// The superclass still queues the CANCEL intent, which onHandleIntent later ignores.
		return super.onStartCommand(intent, flags, startId);
    }

}

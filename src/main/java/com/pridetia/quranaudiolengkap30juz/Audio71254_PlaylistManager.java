/*
 * Runs playlist loading, expanding and saving as queued background jobs chosen by the intent
 * action, and reports each outcome through local broadcasts. Every status change is kept both in a
 * volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving helpers can check progress from any context. A LOAD stores its result in the static
 * loadedPlaylist. A later EXPAND reads that playlist and replaces it with the expanded one, and
 * SAVE writes whatever it holds, so both need an earlier LOAD or setLoadedPlaylist. CANCEL is
 * acted on in onStartCommand, outside the job queue, by flagging the shared reader and expander.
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

public class Audio71254_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; its value is also copied into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can mark the running job
	 * cancelled; reader is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader reader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty; it is the hand-off between LOAD, EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so for this instance every
	 * later LOAD ends as CANCELLED_LOADING, and so does every EXPAND that finds a loaded playlist,
	 * as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as no limit, so a file of any age is
	 * accepted; without this extra onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.action.LOAD", null, context, Audio71254_PlaylistManager.class);                
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);            
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old. A cancelled
	 * load returns without changing the status, so it stays LOADING; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
        reader = new Playlist.PlaylistLoader();
        if (reader != null)
        {
        	try
        	{
        		// Taken before load, so the time spent opening is not counted in the file's age.
        		long now = System.currentTimeMillis();
        		reader.load(this, filename);
        		// A cancelled reader falls through both branches, leaving status at LOADING;
        		// onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
        		if (!reader.isCancelled() && !reader.hasFailed())
        		{
        			long age = now - reader.timestamp;            			
            		// Example: with the one-day limit of 86400000 and a file stamped two hours
            		// before now, age is 7200000, so the result is FRESH; a stamp later than now
            		// gives a negative age and is STALE unless the limit is 0 or less.
            		if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
            		{
            			result = reader.getPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
                		// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                		AudioService.onPlaylistLoaded(result);
            		}
            		else 
            		{
            			setStatus(PlaylistStatus.STALE);
            		}
        		}
        		else if (reader.hasFailed())
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	}
            catch (FileNotFoundException e)
            {
            	// FileNotFoundException is a subclass of IOException, so this catch must stay
            	// first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
	}
	
	/**
	 * Matches the start of every action and broadcast name used here, but not the extra keys,
	 * which lack the Audio71254 segment.
	 */
	public static String getNamePrefix()
	{
		return "com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.";
	}
	
	/**
	 * The status field is assigned only here, so once any status is set it matches the stored
	 * copy.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit(); 
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made afterwards sees the new
				// value.
				editor.commit();							
			}
		}
	}
	
	/**
	 * Includes filename and playlistId only when they are non-null; receivers tell failures apart
	 * by the STATUS extra.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or a null or empty filename fails before the loader is created, going
		// straight to ERROR_SAVING.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
						
		// Replaces any loader left from a LOAD; onDestroy leaves it alone while status is SAVING.
		reader = new Playlist.PlaylistLoader(playlist);
        if (reader == null)
        	return;
        	
        try
        {	        		
    	    reader.save(this, filename);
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
	
	private void broadcastPlaylistSaved(String filename)
	{                
        Intent intent = new Intent();
        intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
	}
		
	/**
	 * Falls back to UNKNOWN when nothing is stored; the stored text comes from name() in
	 * writeStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		// Both LOADING and EXPANDING count as loading.
		return (value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return value == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		// Reports true for EXPANDING as well as for SAVING.
		return (value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;		
	}
	
	/**
	 * Lets callers provide the playlist that an EXPAND or SAVE will use without running a LOAD
	 * first.
	 */
	static void setLoadedPlaylist(Playlist value) {
		loadedPlaylist = value;
	}
	
	public Audio71254_PlaylistManager() {
		super("Audio71254_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Set before any intent is handled; every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// Skipped while SAVING, so a save in progress is not marked cancelled; the loader is
		// flagged by writing its state directly, while the expander is stopped through its cancel
		// method.
		if ((status != PlaylistStatus.SAVING) && (reader != null) && (reader.isPending() || reader.isRunning()))
			reader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
    		String action = intent.getAction();
    		// Handled here because onStartCommand runs on the main thread as soon as the intent
    		// arrives, while onHandleIntent would see it only after the current job finished.
    		if ("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.action.CANCEL".equals(action))
    		{
    			cancelled = true;
    			if (reader != null)
    				reader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			stopSelf();
    		}
    	}                
        // The super call still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId); 
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
    		String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.action.LOAD".equals(action)) 
    		{
    			// Set before the filename is checked, so isLoading reports true for the whole
    			// request.
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
    			// Defaults to one day
    			long maxAgeMillisecs = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    			if ((filename == null) || ("".equals(filename)))
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
    			}
    			// This local shadows the static field, which is why the static one is assigned
    			// through the class name below.
    			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
    			// Checked after loading, so a CANCEL that arrived during the load wins over
    			// whatever loadPlaylist returned, even a loaded playlist.
    			if (cancelled || ((reader != null) && reader.isCancelled()) || ((expander != null) && expander.isCancelled()))
    			{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
    			}
                if (loadedPlaylist != null)
                {
                	if (loadedPlaylist != null)
                	{
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio71254_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                	}
                }
                else
                {
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);                    
                    broadcastManager.sendBroadcast(broadcastIntent);                        		
                }
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field, which a LOAD or setLoadedPlaylist must have filled.
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;		
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// Resource IDs of four parallel string arrays, passed to expand in this order.
					int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
    				// A null filename passes the empty test, so a requested save then reaches
    				// savePlaylist and ends as ERROR_SAVING.
    				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before expanding so the resource arrays are not read once a CANCEL
					// has been seen.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                    return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] filenames = resources.getStringArray(filesResId);                				           				
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the author so the expanded playlist keeps it.
								expander.author = playlist.author;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL during expand flags the expander, and that takes priority over any
					// playlist it built.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            		if (expandedPlaylist != null)
                    	{
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded list replaces the loaded one, so a later SAVE writes
                            // the expanded version.
                            Audio71254_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    		broadcastManager.sendBroadcast(broadcastIntent);
                        	// The save runs after the EXPANDED broadcast, so receivers learn of
                        	// the expansion even if the save then fails.
                        	if (saveAfterExpanding)
                        		savePlaylist(expandedPlaylist, filename);
                        }			                    		
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else	 if ("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is set here and again inside savePlaylist; with no loaded playlist,
				// savePlaylist changes it to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}			                    
		}
	}	
}

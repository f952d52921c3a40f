/*
 * Loads, expands and saves a playlist on the service's single worker thread, keeping the result in
 * a static cache that later actions and other components read. onStartCommand catches cancel
 * requests on the main thread before they are queued, and onHandleIntent handles load, expand and
 * save one at a time. Expand and save act on the cached playlist, so a successful load or a
 * setPlaylist call must come first. Each step's status is stored both in a field and in shared
 * preferences, and outcomes are announced through local broadcasts.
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

/**
 * As an IntentService, queued intents are handled one after another in arrival order, so a SAVE
 * sent after a LOAD sees the playlist that LOAD cached.
 */
public class Audio71309_PlaylistManager extends IntentService {
	/**
	 * Holds only the status entry, so static helpers can read the last status from any context,
	 * even when no service instance exists.
	 */
	private static final String PREFERENCES_FILE_NAME = 
        "com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager";

	/** Key under which the current status is kept in the preferences. */
	private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Added to every broadcast this class sends; a receiver's filter must list this category as
     * well as the action, because a filter matches only if it contains all of an intent's
     * categories.
     */
    private static final String CATEGORY = "android.intent.category.DEFAULT";
	
	////////////////
	// Intent Extras
    
	private static final String EXTRA_PREFIX = 
        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
	
	/**
	 * Each of the four resource-ID extras names a string-array resource, and an absent extra reads
	 * as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = 
        EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
        EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = 
        EXTRA_PREFIX + "PLAYLIST_ID"; 
	private static final String EXTRA_FILENAME = 
        EXTRA_PREFIX + "FILENAME";
	/**
	 * Ignored when the filename is an empty string, even if the flag is true.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
        EXTRA_PREFIX + "STATUS";
	/**
	 * A value of 0 or less turns off the staleness check; when the extra is absent the load branch
	 * uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	
	/////////////////
	// Intent Actions
	
	private static final String ACTION_PREFIX = 
        getPrefix() + "action.";

	/** Load a playlist from a file by name. Uses EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS. */
	private static final String ACTION_LOAD = 
        ACTION_PREFIX + "LOAD";
	/** Save the cached playlist to a file by name. Uses EXTRA_FILENAME. */
	private static final String ACTION_SAVE = 
        ACTION_PREFIX + "SAVE";

	/**
	 * Expand the cached playlist using resources. 
	 * Uses EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, 
	 * EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID, 
	 * EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING.
	 */
	private static final String ACTION_EXPAND = 
        ACTION_PREFIX + "EXPAND";

	/** Cancel a playlist load, save or expand action. */
	private static final String ACTION_CANCEL = 
        ACTION_PREFIX + "CANCEL";
	

	/////////////////////
	// Broadcast Messages
	
	private static final String BROADCAST_PREFIX = 
        getPrefix() + "broadcast.";
	
	/** Message contains an EXTRA_FILENAME and an EXTRA_PLAYLIST_ID. */
	private static final String BROADCAST_PLAYLIST_LOADED = 
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Carries only EXTRA_PLAYLIST_ID.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/** Message contains an EXTRA_FILENAME. */
	private static final String BROADCAST_PLAYLIST_SAVED = 
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/** Message contains an EXTRA_STATUS and an EXTRA_FILENAME. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Always carries EXTRA_STATUS taken from the current status, plus EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID when they are non-null.
	 */
	private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
	
	//////////////////
	// Private Fields

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /** 
     * Only relevant when ACTION_LOAD or ACTION_SAVE was sent. 
     * 
     * @see #playlistCache
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    
    /**
     * Only relevant when ACTION_EXPAND was sent.
     * 
     * @see #playlistCache
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The most recently loaded or expanded playlist, shared between actions.
     */
    private static Playlist playlistCache = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by a cancel request and checked by the load and expand branches on
     * the worker thread.
     */
    private volatile boolean cancelled;
	
	
	////////////////////
	// Static Factories
	
	static Intent createLoadIntent(final Context context, 
    		String filename) {
        // Targets this class explicitly. Max age 0 skips the freshness check, so any readable file
        // is accepted however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, 
        		Audio71309_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or flagged with an
	 * error. The status tells which, except that a cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) { 
		// A new loader replaces the previous one on every call, so cancel and onDestroy always act
		// on the current load.
		playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// Age is measured from before load. With maxAgeMillis 86,400,000 and a file
				// modified 25 hours earlier, age is 90,000,000, so the result is STALE and nothing
				// is read.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long age = now - playlistStore.timestamp;
					// A negative age means the stored timestamp is later than now, and that also
					// counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService gets the playlist here, before onHandleIntent puts it in
						// the cache.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise the stored name goes to
	 * valueOf, which throws IllegalArgumentException for a string that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
        	PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if ( prefs == null || !prefs.contains(PREFERENCE_STATUS) ) { 
        	return defaultValue; 
        } else {
            return PlaylistStatus.valueOf( prefs.getString(PREFERENCE_STATUS, 
            	defaultValue.name()) );
        }
	}

	/**
	 * Shared start of the action and broadcast names. The static initializers of ACTION_PREFIX and
	 * BROADCAST_PREFIX call it.
	 */
	public static String getPrefix() {
		return "com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.";
	}
	
	/**
	 * Lets a caller supply the compact playlist that a later EXPAND or SAVE will read, without
	 * loading it from a file.
	 */
	static void setPlaylist(Playlist aPlaylist){
		Audio71309_PlaylistManager.playlistCache = aPlaylist;
	}

	
	// //////////////
	// Constructors

	public Audio71309_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio71309_PlaylistManager");
	}
	

	//////////////////////////
	// Service Life Cycle Hooks

    @Override
    public void onCreate() {
        super.onCreate();
		// Obtained before any intent is handled, so every broadcast helper can rely on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Marks an active load or save as cancelled, except while the status is SAVING, so a save
    	// in progress is left to finish.
    	if (status!=PlaylistStatus.SAVING && playlistStore != null 
      		&& (playlistStore.isLoading() || playlistStore.isSaving()))
      	{
    		playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	// A pending expander is cancelled as well as a running one, so an expand can't start its
    	// work after the service is destroyed.
    	if (playlistExpander != null 
      		&& (playlistExpander.isRunning() || playlistExpander.isPending()))
      	{ playlistExpander.cancel(); }
    	
        super.onDestroy();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent would only see it after the current job
		// ends. Setting the flags lets the running job notice it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (playlistStore != null){ 
		    		playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
		    	if (playlistExpander != null){ playlistExpander.cancel(); }
		    	stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on and queued. A queued cancel later
		// reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before any work starts, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
            		intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist;
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                	24*60*60*1000); // default to one day
				// A missing or empty filename gives ERROR_LOADING, and the error broadcast has no
				// EXTRA_FILENAME when the name is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Checked before the result, so a cancel wins even if a playlist was read. A
					// cancelled expander from an earlier expand also counts.
					if (cancelled 
	    					|| (playlistStore != null && playlistStore.isCancelled()) 
	    					|| (playlistExpander != null && playlistExpander.isCancelled()) )
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			}
	    			else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(CATEGORY);
							// The cache is replaced only on success, so a failed or stale load
							// keeps the previous playlist.
							Audio71309_PlaylistManager.playlistCache = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	    			} 
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(CATEGORY);
						// Tells receivers why nothing was loaded, for example STALE or NOT_FOUND,
						// or LOADING when the loader was cancelled.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}	    			
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding starts from the cached compact playlist. If the cache is null, the
				// outer else reports ERROR_EXPANDING with neither filename nor id.
				final Playlist compactPlaylist = Audio71309_PlaylistManager.playlistCache;
				if (compactPlaylist != null) {
					final String playlistId = compactPlaylist.id;
					Playlist playlist = null; 
					// All four array IDs are needed, since each one is passed to getStringArray.
					final int filesResId = 
		    			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  
					final int titlesResId = 
		    			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);  
					final int descriptionsResId = 
		    			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);  
					final int trackTypesResId = 
		    			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);  
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, so save is true whenever the flag is
					// set. savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean save = !"".equals(filename) && 
		    			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		// A cancel that arrived before expansion starts ends the action without
		    		// building anything.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, compactPlaylist.id);
		    			return;
		    		}
		    		else if (compactPlaylist != null) {
		    			Resources resources = getResources();
		    			if (resources != null) {
		    				// The id, title, description, source and author come from the compact
		    				// playlist. The tracks come from the four resource arrays.
		    				playlistExpander = new Playlist.PlaylistExpander(
		                    	compactPlaylist.id, compactPlaylist.title);
		    				if (playlistExpander != null) {
		    					String[] files = resources.getStringArray(filesResId);
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            playlistExpander.description = compactPlaylist.description;
	                            playlistExpander.source = compactPlaylist.source;
	                            playlistExpander.author = compactPlaylist.author;
	                            playlist = playlistExpander
	                            	.expand(files, titles, descriptions, trackTypes)
	                            	.build();
		    				}
		    			}
		    		}
		    		
		    		// A cancel during expansion discards any built playlist.
		    		if (playlistExpander != null && playlistExpander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    		} 
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist before the cache is replaced
						// with it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(CATEGORY);
							// After this, a SAVE writes the expanded playlist rather than the
							// compact one.
							Audio71309_PlaylistManager.playlistCache = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} 
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
	    			
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is cached; if nothing is cached, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = Audio71309_PlaylistManager.playlistCache;
				final String filename = 
	    			intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {

		// Each of the three checks sends an error broadcast without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
		else {
			// Set again here because the expand path calls this method directly, without going
			// through the SAVE branch.
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load. While the status is SAVING, onDestroy leaves
			// this store alone.
			playlistStore = new Playlist.PlaylistLoader(playlist); 
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e1) {
					e1.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field and the preference are written together, so broadcasts and readStatus report the
	 * same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFERENCE_STATUS, status);
	}

	private void putStatus(final String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
            PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is read from the field, so each caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(CATEGORY);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null until a playlist is loaded, expanded or set through setPlaylist.
	 */
	static Playlist getPlaylist(){
		return playlistCache;
	}

	/**
	 * Reads the stored status rather than the field, so it works from any component without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true while the latest stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true while the latest stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}

}

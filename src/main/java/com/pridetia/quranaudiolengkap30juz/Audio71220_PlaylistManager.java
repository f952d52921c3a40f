/*
 * Runs playlist work on a background queue. LOAD reads a saved playlist file and checks its age,
 * EXPAND builds a fuller playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a status in a volatile field and in
 * private shared preferences, so static helpers can read it without a service reference, then
 * reports the outcome with a local broadcast. Results are handed off through the static
 * currentPlaylist, which is set before each success broadcast so receivers can fetch it by the id
 * they receive. A CANCEL intent is caught in onStartCommand, where it flags the running loader or
 * expander.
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

/**
 * IntentService handles one intent at a time on its worker thread, so LOAD, EXPAND and SAVE never
 * overlap within one instance, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio71220_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers of getCurrentPlaylist; replaced by each successful
	 * load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread reads and cancels these while the worker thread assigns
     * them; loader is reused for saving as well as loading.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;    
    /**
     * Set only by a CANCEL intent; once true, later LOAD and EXPAND requests in this instance
     * report cancellation.
     */
    private volatile boolean cancelled;    
    /**
     * Mirror of the last status written by setStatus, read by onDestroy and broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
    
	public Audio71220_PlaylistManager() {

		super("Audio71220_PlaylistManager");
    }

	public static String getActionPrefix() {
		return "com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.";
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness check
	 * and accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String audioFilename) {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.action.LOAD", null, context, Audio71220_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", audioFilename);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component;
	 * returns UNKNOWN when nothing has been stored. valueOf would throw on text that is not a
	 * constant name, but setStatus only stores name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences settings = contextWrapper.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager", Context.MODE_PRIVATE);
    	if (settings != null) {
    		if (settings.contains("STATUS")) {
            	result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return result;
    }    
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// The loader is skipped while SAVING because savePlaylist reuses the same field for
    	// writing, so only a loader that is loading gets marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    	if (intent == null) {
    		return;
    	}
    	
        final String myAction = intent.getAction();
        if ("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.action.LOAD".equals(myAction)) {
        	setStatus(PlaylistStatus.LOADING);
            
			final String audioFilename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
			// An intent without this extra gets 86400000 ms, one day; createLoadIntent sets 0,
			// which turns the check off.
			final long maxAgeMilliseconds = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// A missing or empty filename fails before any file access, and the error broadcast
			// then carries only the status.
			if (audioFilename == null || "".equals(audioFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(audioFilename, null);
			} else {
	            // load
	        	Playlist playlist = loadPlaylist(audioFilename, maxAgeMilliseconds);

	        	// Checked after loading because loadPlaylist leaves the status at LOADING when the
	        	// loader was cancelled; any of these flags wins over a returned playlist.
	        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(audioFilename, null);
                } else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
				    broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", audioFilename);
				    localBroadcastManager.sendBroadcast(broadcastIntent);
	        	} else {

                    if (playlist != null) {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_LOADED");
                	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	    // Stored before sending so a receiver calling getCurrentPlaylist on this
                	    // broadcast finds the new playlist; the intent carries only the id.
                	    Audio71220_PlaylistManager.currentPlaylist = playlist;
                	    broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", audioFilename);
                	    broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                	    localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                }
	        	
			}
        } else if ("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.action.EXPAND".equals(myAction)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// EXPAND works on whatever LOAD or setCurrentPlaylist last stored; with nothing stored
        	// it fails at once.
        	Playlist playlistToExpand = getCurrentPlaylist();
        	if (playlistToExpand == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
			final int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String audioFilename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty check, so the flag then follows the extra alone,
			// and savePlaylist later rejects the null with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(audioFilename) && intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			Playlist expandedPlaylist = null;
            // expand
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					// Assigned to the field before expanding so a CANCEL handled on the main
					// thread can reach it through expander.cancel().
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
	        			String[] titles = res.getStringArray(titlesResId);
	        			String[] descriptions = res.getStringArray(descriptionsResId);
	        			
	                    String[] trackTypes = res.getStringArray(trackTypesResId);
	                    // Copies the metadata the constructor does not take, so the expanded
	                    // playlist keeps it.
	                    expander.description = playlistToExpand.description;
						expander.category = playlistToExpand.category;
						expander.author = playlistToExpand.author;
	
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation wins over a built playlist, as on the load path.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
            } else if (expandedPlaylist != null) {

				// AudioService is told before receivers are notified; the status reads EXPANDED
				// until savePlaylist moves it on to SAVING, then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    Audio71220_PlaylistManager.currentPlaylist = expandedPlaylist;
            	    broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            		localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                	savePlaylist(expandedPlaylist, audioFilename);
                }                
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistToExpand.id);
			}            	
        } else if ("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.action.SAVE".equals(myAction)) {
        	setStatus(PlaylistStatus.SAVING);
        	final String audioFilename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
        	// Saves whatever playlist is current; a null one ends in ERROR_SAVING inside
        	// savePlaylist.
        	Playlist currentPlaylist = getCurrentPlaylist();
        	savePlaylist(currentPlaylist, audioFilename);
			
        } else if ("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.action.CANCEL".equals(myAction)) {
        	// do nothing - cancellation is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// Runs on the main thread, unlike onHandleIntent, so it can flag the work in progress
    	// instead of waiting behind it in the queue.
    	if (intent != null && "com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	
    		cancelled = true;

            // cancel any in progress load/expand/save
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
            	expander.cancel();
            }
            
            // The CANCEL intent is still passed to super below, so it is queued and later reaches
            // the empty branch in onHandleIntent.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns null unless the file loads and is fresh. If load reports cancelled, the status stays
	 * LOADING; if it reports failure, the status becomes ERROR_LOADING. The age is measured from
	 * before load, so time spent opening does not count toward it.
	 */
	private Playlist loadPlaylist(String audioFilename, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, audioFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a start of 100000000, a file stamp of 10000000 and a limit of
                    // 86400000 give an age of 90000000, over the limit, so STALE; a stamp later
                    // than the start gives a negative age and is stale too.
                    long fileAge = startTime - loader.timestamp;
                    // A limit of 0 or less accepts any age.
                    if (maxAgeMilliseconds > 0L && (fileAge < 0L || fileAge > maxAgeMilliseconds)) {
    					setStatus(PlaylistStatus.STALE);
                    } else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

                        // notify AudioService that playlist was loaded
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String audioFilename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING with an error
		// broadcast, so callers need no checks of their own.
		if (playlist != null && audioFilename != null && !"".equals(audioFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, audioFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(audioFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(audioFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(audioFilename, null);
		}
	}
	
	/**
	 * Every status change goes through here so the field and the stored copy read by getStatus
	 * stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String audioFilename) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", audioFilename);
	    localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String audioFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status extra lets one receiver for ERROR tell load, expand, save and cancellation
	    // failures apart.
	    broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
	    if (audioFilename != null) {
	    	broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", audioFilename);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code set the base for a later EXPAND or SAVE without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio71220_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString(name, value.name());			
	        	// commit writes synchronously, so the status is stored before the broadcast that
	        	// follows setStatus, and a receiver calling getStatus sees it.
	        	editor.commit();
	        }
		}
	}
}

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
 * Background service that loads an existing local playlist, expands 
 * the current playlist from resource arrays, or saves it to disk.
 * 
 * <p>
 * Each operation is launched by sending an intent to this service. In order to 
 * avoid blocking the UI thread, all the work is done within an <code>IntentService</code>. In 
 * this way, the operations run on a worker thread.
 * 
 * <p>
 * Upon completion of an operation, the service emits a local broadcast with "error" or "success" 
 * results of the operation. 
 * Those results will be checked by the components interested in data updates.
 */
public class Audio71312_PlaylistManager extends IntentService{
  // operations and parameters
  private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.";
  // extras use a prefix without the "Audio71312." part
  private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.";
  /**
   * Action strings carry the "Audio71312." segment but extras do not, so senders and receivers
   * must use these constants and not rebuild the strings by hand.
   */
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE= ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * Holds a PlaylistStatus name(), so receivers can turn it back into the enum with
   * PlaylistStatus.valueOf.
   */
  static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  // file loader, status, config values, other vars
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Always change this through setStatus so that it and the stored KEY_STATUS value stay in step.
   * It is volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by onStartCommand and read on the worker thread.
   */
  private volatile boolean cancelRequested;
  private LocalBroadcastManager broadcaster;
  // current playlist
  private static Playlist currentPlaylist;
  // loading / expanding / saving file broadcast
  static final String BROADCAST_ERROR = 
	ACTION_PREFIX + "broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = 
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = 
	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = 
	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  // Preferences 
  private static final String PLAYLIST_MANAGER_PREFS = "com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  
  /**
   * IntentService needs a no-argument constructor; the name given here names its worker thread.
   */
  public Audio71312_PlaylistManager(){
	  super("Audio71312_PlaylistManager");
  }
  
  /**
   * <p>
   * Creates an intent that asks this service to load an existing local playlist.
   * <br>
   * @param context Activity, Service or other context this service is called from.
   * @param filename The playlist file to load. 
   *
   */
  static Intent createLoadIntent(Context context, String filename) {
	  // A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
	  // onHandleIntent falls back to one day.
	  Intent intent = new Intent(ACTION_LOAD, null, context, Audio71312_PlaylistManager.class);
	  // file to load
	  intent.putExtra(EXTRA_FILENAME, filename);
	  // max time passed since the last edit to the playlist file (in milliseconds). 
	  // The value of 0 means we're not concerned whether the playlist is up to date or not.
	  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

	  return intent;
  }

    
  /**
   * <p>
   * Loads an existing playlist file from disk.
   * 
   * <p>Note that this method must be invoked in a separated thread: the load may take some time to 
   * load the file and it must not block the UI thread, otherwise the app will hang while loading. 
   * 
   * @param maxAgeMillisecs We're only interested in loading a saved playlist that was created not longer ago than
   * this number of milliseconds passed.
    
   * @return the loaded playlist instance, or null
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	  // create playlist loader
	  loader = new Playlist.PlaylistLoader();
	  Playlist playlist = null;
	  if (loader != null) {
		  try {
			  // load the file from disk
			  long requestTimeMillis = System.currentTimeMillis();
			  loader.load(this,
					  filename);
			  // a cancelled or completed loader yields no playlist
			  if (!loader.isCancelled() && !loader.hasFailed()) {
				  // loaded ok: check if it is not too old
				  long ageMillis = requestTimeMillis - loader.timestamp;
				  // Example: a request at 61,000 ms for a file modified at 1,000 ms gives an age
				  // of 60,000 ms, which is STALE under a 30,000 ms limit. A negative age, meaning
				  // a modification time later than the request, is also STALE. A max age of 0
				  // skips this check.
				  if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
					  // playlist is too old: skip it
					  setStatus(PlaylistStatus.STALE);
				  } else {
					  // get loaded data and build playlist
				    playlist = loader.getPlaylist(this);
					  setStatus(PlaylistStatus.FRESH);
					  // AudioService is told about the playlist here, before onHandleIntent stores
					  // it as currentPlaylist.
					  AudioService.onPlaylistLoaded(playlist);
				  }
			  } else if (loader.hasFailed()) {
				  setStatus(PlaylistStatus.ERROR_LOADING);
			  }
		  } catch (FileNotFoundException e) {
			  // This catch must come before the IOException catch, because FileNotFoundException
			  // is a subclass of IOException.
			  setStatus(PlaylistStatus.NOT_FOUND);
		  } catch (IOException e) {
			  // log error
			  e.printStackTrace();
			  setStatus(PlaylistStatus.ERROR_LOADING);
		  }
	  }
	  // Null means the load was cancelled, stale, not found or failed. The status set above tells
	  // which.
	  return playlist;
  }
  
  /**
   * <p>
   * Reads the playlist status from shared preferences.
   * @param cw A context from an Activity, Service, or other ContextWrapper.
   * @return the current status of the service
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
	  // UNKNOWN is returned until some instance has written a status.
	  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
			  Context.MODE_PRIVATE);
	  if (prefs != null && prefs.contains(KEY_STATUS)) {
		  // valueOf throws IllegalArgumentException if the stored name no longer matches an enum
		  // constant, so renaming a constant breaks values stored earlier.
		  status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
				  PlaylistStatus.UNKNOWN.name()));
	  }
	  return status;
  }
  
  /**
   * @return the common prefix of actions from this service
   */
  public static String getActionPrefix() {
	  return ACTION_PREFIX;
  }

  /**
   * @param cw A context from an Activity, Service, or other ContextWrapper.
   * @return true if the status is {@link PlaylistStatus#EXPANDING},
   *         other states return false
   */
  static boolean isExpanding(ContextWrapper cw) {
	  // The status comes from preferences, so it reflects the last value any instance wrote, even
	  // after the service is destroyed.
	  return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  
  /**
   * @param cw A context from an Activity, Service, or other ContextWrapper.
   * @return true if the status is {@link PlaylistStatus#LOADING} or
   *         {@link PlaylistStatus#EXPANDING}; other states return false
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw) {
	  PlaylistStatus status = readStatus(cw);
	  return status == PlaylistStatus.LOADING
			  || status == PlaylistStatus.EXPANDING;
  }

  
  /**
   * @param cw A context from an Activity, Service, or other ContextWrapper.
   * @return true if the status is {@link PlaylistStatus#SAVING} or
   *         {@link PlaylistStatus#EXPANDING}; other states return false
   */
  static boolean isSavingOrExpanding(ContextWrapper cw) {
	  PlaylistStatus status = readStatus(cw);
	  return status == PlaylistStatus.SAVING
			  || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * @param playlist The playlist instance to define as current one. 
   */
  static void setCurrentPlaylist(Playlist playlist) {
	  // This field is static and shared by all service instances and callers. EXPAND and SAVE both
	  // act on whatever it holds.
	  currentPlaylist = playlist;
  }
  
  
  
  @Override
  public void onCreate() {
	  super.onCreate();
	  broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
	  // A loader used for saving is left alone while a write is in progress.
	  if (status != PlaylistStatus.SAVING && loader != null
			  && (loader.isLoading() || loader.isPending())) {
		  loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	  }
	  if (expander != null
			  && (expander.isRunning() || expander.isPending())) {
		  expander.cancel();
	  }
	  super.onDestroy();
  }
  
  
  
  /**
   * <p>
   * Overrides the default <code>onStartCommand()</code> intent handler to cancel an operation in progress.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  // onStartCommand runs on the main thread, so a cancel takes effect while the worker is busy.
	  // Inside onHandleIntent the cancel would only be queued behind the running work.
	  if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		  cancelRequested = true;
		  if (loader != null) {
			  loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		  }
		  if (expander != null) {
			  expander.cancel();
		  }
		  stopSelf();
	  }
	  // The cancel intent is still passed on and queued; onHandleIntent ignores it when it
	  // arrives.
	  return super.onStartCommand(intent, flags, startId);
  }
  
  
  // incoming intent handler:
  @Override
  protected void onHandleIntent(Intent intent) {
	  // process intent
	  // create the final Playlist object which the broadcaster sends
	  Playlist playlist = null;
	  if (intent != null) {
		  final String action = intent.getAction();
		 
		  
		  /**
		   * Load file.
		   */
		  if (ACTION_LOAD.equals(action)) {
			  // The status is set first, so isLoadingOrExpanding is true for the whole load.
			  setStatus(PlaylistStatus.LOADING);

			  // The default of 86,400,000 ms (24 × 60 × 60 × 1000) applies only when the extra is
			  // absent, and createLoadIntent always puts 0.
			  String filename = intent.getStringExtra(EXTRA_FILENAME);
			  // default maximum age: one day
			  long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					  86400000L);
			  if (filename != null && !"".equals(filename)) {
				  // load playlist as instructed by intent:
				  playlist = loadPlaylist(filename, maxAge);
				  
				  
				  // Cancellation is checked after the load returns, so a cancel during loading
				  // discards any playlist that was loaded.
				  if (cancelRequested || loader != null && loader.isCancelled()
						  || expander != null && expander.isCancelled()) {
					  setStatus(PlaylistStatus.CANCELLED_LOADING);
					  broadcastError(filename, null);
					  return;
				  }
				  if (playlist != null) {
					  if (playlist != null) {
						  // broadcast result
						  Intent i = new Intent();
						  i.setAction(BROADCAST_PLAYLIST_LOADED);
						  i.addCategory(Intent.CATEGORY_DEFAULT);
						  // currentPlaylist is replaced only on a successful load; a stale or
						  // failed load keeps the previous one.
						  currentPlaylist = playlist;
						  // put extras on intent
						  i.putExtra(EXTRA_FILENAME, filename);
						  i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						  broadcaster.sendBroadcast(i);
					  }
				  } else {
					  // error loading playlist, broadcast error:
					  Intent i = new Intent();
					  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					  i.addCategory(Intent.CATEGORY_DEFAULT);
					  // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					  // apart.
					  i.putExtra(EXTRA_STATUS, status.name());
					  i.putExtra(EXTRA_FILENAME, filename);
					  broadcaster.sendBroadcast(i);
				  }
			  } else {
				  // Reached when the filename is null or empty.
				  setStatus(PlaylistStatus.ERROR_LOADING);
				  broadcastError(filename, null);
			  }
		  

		
		  /**
		   * Expand service - create playlist in real time
		   */
		  } else if (ACTION_EXPAND.equals(action)) {
			  setStatus(PlaylistStatus.EXPANDING);
			  // start from the current playlist and expand it:
			  Playlist pl = currentPlaylist;
			  // Expanding needs a playlist already set by a load or by setCurrentPlaylist.
			  // Otherwise it reports ERROR_EXPANDING with no filename or id.
			  if (pl != null) {
				  String id = pl.id;
				  // A missing id defaults to 0, which is never a valid resource, so getStringArray
				  // throws Resources.NotFoundException. All four ids must be supplied.
				  int filesResId = intent.getIntExtra(
						  EXTRA_FILES_RES_ID, 0);
				  int titlesResId = intent.getIntExtra(
						  EXTRA_TITLES_RES_ID, 0);
				  int descriptionsResId = intent.getIntExtra(
						  EXTRA_DESCRIPTIONS_RES_ID, 0);
				  int trackTypesResId = intent.getIntExtra(
						  EXTRA_TRACK_TYPES_RES_ID, 0);
				  String filename = intent.getStringExtra(EXTRA_FILENAME);
				  // A null filename passes this test. savePlaylist then rejects it and reports
				  // ERROR_SAVING.
				  boolean saveAfterExpanding = !"".equals(filename)
						  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								  false);
				  if (cancelRequested) {
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  broadcastError(null, pl.id);
					  return;
				  } else if (pl != null) {
					  Resources resources = getResources();
					  if (resources != null) {
						  expander = new Playlist.PlaylistExpander(
								  pl.id, pl.title);
						  if (expander != null) {
							  String[] files = resources
									  .getStringArray(filesResId);
							  String[] titles = resources
									  .getStringArray(titlesResId);
							  String[] descriptions = resources
									  .getStringArray(descriptionsResId);
							  String[] trackTypes = resources
									  .getStringArray(trackTypesResId);
							  // copy original playlist data onto the expander
							  Playlist.PlaylistExpander playlistExpander = expander;
							  playlistExpander.description = pl.description;
							  playlistExpander.category = pl.category;
							  playlistExpander.author = pl.author;
							  playlistExpander.artwork = pl.artwork;
							  playlist = playlistExpander.expand(files, titles, descriptions,
									  trackTypes).build();
						  }
					  }
				  }
				  if (expander != null && expander.isCancelled()) {
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					  broadcastError(null, id);
					  return;
				  }
				  if (playlist != null) {
					  setStatus(PlaylistStatus.EXPANDED);
					  AudioService.onPlaylistExpanded(playlist);
					  if (playlist != null) {
						  // broadcast result
						  Intent i = new Intent();
						  i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						  i.addCategory(Intent.CATEGORY_DEFAULT);
						  // The expanded list replaces the current one, so a later SAVE writes the
						  // expanded tracks.
						  currentPlaylist = playlist;
						  // put extras on intent
						  i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						  broadcaster.sendBroadcast(i);
					  }

					  // save the expanded playlist if requested
					  if (saveAfterExpanding) {
						  // The status moves from EXPANDED to SAVED or ERROR_SAVING.
						  savePlaylist(playlist, filename);
					  }
				  } else {
					  setStatus(PlaylistStatus.ERROR_EXPANDING);
					  broadcastError(null, id);
				  }
			  } else {
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  broadcastError(null, null);
			  }
		

		  
		  /**
		   * Save the current playlist to disk
		   */
			} else if (ACTION_SAVE.equals(action)) {
			  // Intents are handled one at a time, so a LOAD or EXPAND queued earlier has finished
			  // before this reads currentPlaylist.
			  setStatus(PlaylistStatus.SAVING);
			  //1. get the current playlist
			  Playlist pl = currentPlaylist;
			  //2. fetch the given filename
			  String filename = intent.getStringExtra(EXTRA_FILENAME);
			  //3. execute save operation
			  savePlaylist(pl, filename);

			
		  } else if (ACTION_CANCEL.equals(action)) {
			  // cancellation is handled in onStartCommand()
		  }
	  }
  }
  
  
  /**
   * <p>
   * Saves a playlist file to disk.
   * 
   * <p>Note that this method must be invoked in a separated thread: the save may take some time to 
   * write the file and it must not block the UI thread, otherwise the app will hang while saving. 
   * 
   * @param playlist The playlist
   * @param filename The full filename of the playlist file to be saved.
   */
  private void savePlaylist(Playlist playlist, String filename) {
	  // check arguments
	  if (playlist != null && filename != null && !"".equals(filename)) {
		  // The status is set again because EXPAND calls this method directly.
		  setStatus(PlaylistStatus.SAVING);
		  // create playlist loader and copy playlist data to it:
		  loader = new Playlist.PlaylistLoader(playlist);
		  if (loader == null) {
			  return;
		  }
		  try {
			  loader.save(this, filename);
			  setStatus(PlaylistStatus.SAVED);
			  // broadcast result
			  broadcastPlaylistSaved(filename);
			  return;
		  } catch (IOException e) {
			  // log error
			  e.printStackTrace();
		  }
	  }
	  // Reached for a null playlist, a null or empty filename, or an IOException.
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  // broadcast result
	  broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus) {
	  // The field feeds this instance's broadcasts; the stored preference feeds readStatus in
	  // other components.
	  this.status = newStatus;
	  writeStatusPref(KEY_STATUS, newStatus);
  }

  
  /**
   * Broadcasts that the playlist was saved.
   */
  private void broadcastPlaylistSaved(String filename) {
	  Intent i = new Intent();
	  i.setAction(BROADCAST_PLAYLIST_SAVED);
	  i.addCategory(Intent.CATEGORY_DEFAULT);
	  i.putExtra(EXTRA_FILENAME, filename);
	  broadcaster.sendBroadcast(i);
  }
  
  /**
   * Write a preference value to shared preferences.
   */
  private void writeStatusPref(String key, PlaylistStatus status) {
	  SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
			  Context.MODE_PRIVATE);
	  if (prefs != null) {
		  SharedPreferences.Editor editor = prefs.edit();
		  if (editor != null) {
			  editor.putString(key, status.name());
			  // commit() writes synchronously, so the status is stored before any broadcast that
			  // follows. Blocking is acceptable on the worker thread.
			  editor.commit();
		  }
	  }
  }
  
  /**
   * Broadcasts an error.
   */
  private void broadcastError(String filename, String playlistId) {
	  Intent i = new Intent();
	  i.setAction(BROADCAST_ERROR);
	  i.addCategory(Intent.CATEGORY_DEFAULT);
	  // The status comes from the field, so setStatus must be called before broadcastError.
	  i.putExtra(EXTRA_STATUS, status.name());
	  // The filename and playlist id are optional, and receivers must handle either being absent.
	  if (filename != null) {
		  i.putExtra(EXTRA_FILENAME, filename);
	  }
	  if (playlistId != null) {
		  i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	  }
	  broadcaster.sendBroadcast(i);
  }
    
  
  /**
   * Retrieves the current playlist object.
   */
  static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}

/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from string-array resources on top of the last one, and SAVE writes the last
 * playlist back to a file. The actions share the static lastPlaylist, which LOAD and EXPAND
 * replace and EXPAND and SAVE read, so EXPAND and SAVE depend on an earlier LOAD or EXPAND in the
 * same process. Each status change is written both to a field and to private SharedPreferences, so
 * the static helpers can answer from any component without a service instance. Results go out as
 * local broadcasts carrying a filename, a playlist id or a status. CANCEL is caught in
 * onStartCommand on the main thread, outside the one-at-a-time intent queue, and marks the current
 * loader and expander as cancelled.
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

public class Audio71302_PlaylistManager  extends IntentService
{
  /**
   * Created in onCreate; every broadcast this class sends goes through it, so receivers must
   * register with the same local manager.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced for each load and each save; volatile because onStartCommand and onDestroy on the
   * main thread read it and mark it cancelled while the worker thread uses it.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the expander of the latest EXPAND and stays set afterwards, so a cancelled expander also
   * makes a later LOAD in the same instance end as cancelled.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never cleared, so for the rest of this instance LOAD ends at
   * CANCELLED_LOADING and EXPAND stops before building anything.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
   * broadcast send its name as the reason.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so it outlives a single service instance, since each intent batch may be handled by a
   * new instance that still sees this playlist.
   */
  private static Playlist lastPlaylist;
  
  public Audio71302_PlaylistManager()
  {
    super("Audio71302_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // The action must match the string onHandleIntent compares against, including the Audio71302
    // segment; the extra keys use a shorter prefix without it.
    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.LOAD", null, context, Audio71302_PlaylistManager.class);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns the age check off, so intents from this factory accept a playlist of
    // any age; the one-day default only applies when this extra is absent.
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null unless the file loads, is neither cancelled nor failed, and passes the age check;
   * status records why. A cancelled loader leaves the caller's LOADING in place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Stored in the field before loading so a CANCEL arriving on the main thread can mark this
    // loader while it reads.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        // Taken before load, so the age is measured from the start of the request, not from when
        // reading finished.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // A positive max age rejects playlists saved too long ago or in the future
          long age = now - loader.timestamp;
          // With the default 86400000 ms, a playlist saved 25 hours ago gives age = 90000000, so it
          // is STALE.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent decides between PLAYLIST_LOADED and
            // a cancellation error.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        // FileNotFoundException is a subclass of IOException, so this catch has to come first to
        // report NOT_FOUND rather than ERROR_LOADING.
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, null filename or empty filename skips saving and falls through to
    // ERROR_SAVING with an error broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field so onDestroy sees this loader; the SAVING status set just above keeps
      // onDestroy from cancelling it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Sent only after the status becomes SAVED; an IOException leaves the try and ends at
        // ERROR_SAVING instead.
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // The field is set first, then the same value is committed to preferences, so readStatus in
    // other components sees each change.
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // broadcast that usually follows.
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN until something has been stored; otherwise the last name written by
   * saveStatus, turned back into the enum with valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Reads the status field, so callers set the status before calling this to send the right
    // reason.
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  public static String getActionPrefix() {
    return "com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.";
  }
  
  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }
  
  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }
  
  /**
   * These checks read preferences rather than the field, so they work without a service instance
   * and reflect the last committed status even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Stop unfinished work, but never interrupt a save in progress
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the extras are read so isLoadingOrExpanding is already true while the file is
        // read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
        // A missing extra falls back to one day; 0 or a negative value disables the age check in
        // loadPlaylist.
        long maxAgeMillis = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any cancellation counts here: the CANCEL flag, this load's loader, or an expander left
          // from an earlier EXPAND that was cancelled.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // Becomes the source for the next EXPAND and the playlist a later SAVE writes.
              lastPlaylist = playlist;
              loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached for a null or empty filename, with no load attempted.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND builds on whatever lastPlaylist holds; without one it ends at ERROR_EXPANDING
        // with neither filename nor id in the broadcast.
        Playlist sourcePlaylist = lastPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each id defaults to 0 when its extra is missing and must name a string array, since
          // all four are read with getStringArray.
          int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
          // A missing filename is null, which passes the empty-string test, so with the save flag
          // set it reaches savePlaylist and ends as ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before expanding so CANCEL or onDestroy on the main thread can
              // call cancel on it while expand runs.
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = expander;
                // Author, artwork and category are copied here, while id and title went in through
                // the constructor.
                playlistExpander.author = sourcePlaylist.author;
                playlistExpander.artwork = sourcePlaylist.artwork;
                playlistExpander.category = sourcePlaylist.category;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          // Checked after expand returns, so a cancel during expansion discards any built playlist
          // and reports CANCELLED_EXPANDING with the source id.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the PLAYLIST_EXPANDED broadcast and before any save.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            lastPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding) {
              // Saving moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
              // with its own broadcast.
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again on valid input; with no lastPlaylist it goes straight to
        // ERROR_SAVING and broadcasts the filename.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancelling is handled here so it takes effect while another intent is being processed
    if ((intent != null) && ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // stopSelf leads to onDestroy, which cancels the loader and expander again if they are still
      // pending or running.
      stopSelf();
    }
    // The CANCEL intent is still passed on, and if it reaches onHandleIntent it matches none of
    // the actions there and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request moves a PlaylistStatus that is
 * kept both in a field and in private SharedPreferences, so the static helpers can read the last
 * status from any context without a running instance. A successful load or expand puts its result
 * in the static current playlist. An expand then reads that playlist and a save writes it out, so
 * an expand needs a prior load or setCurrentPlaylist call. A cancel intent is acted on in
 * onStartCommand, on the main thread, so it can stop work already running on the worker.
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

public class Audio71204_PlaylistManager extends IntentService
{
   /**
    * These are volatile because onStartCommand and onDestroy read or write them on the main thread
    * while onHandleIntent runs on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a cancel intent and never cleared, so every later load or expand handled by this
    * service instance reports a cancellation.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Shared by all instances: set by a successful load or expand or by setCurrentPlaylist, and
    * read by expand and save.
    */
   static private Playlist currentPlaylist;

   static private String actionPrefix =
      "com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.";

   static public String getActionPrefix()
   {
      return actionPrefix;
   }

   static public final String
      ACTION_LOAD_PLAYLIST = actionPrefix + "action.LOAD",
      EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
      EXTRA_MAX_AGE_MILLISECS =
         "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
      ACTION_EXPAND_PLAYLIST = actionPrefix + "action.EXPAND",
      EXTRA_FILES_RES_ID =
          "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID =
          "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID =
          "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID =
          "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      EXTRA_SAVE_AFTER_EXPANDING =
          "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      ACTION_SAVE_PLAYLIST = actionPrefix + "action.SAVE",
      ACTION_CANCEL_PLAYLIST_EXPANDING = actionPrefix + "action.CANCEL",

      BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED",
      EXTRA_PLAYLIST_ID =
          "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID",
      EXTRA_STATUS =
          "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS",
      BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED",
      BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED",
      BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED",
      BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";


   /**
    * Name of the private preferences file that holds the persisted status under prefKey_STATUS.
    */
   static private String preferencesKey = "com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager";

   static private String
      prefKey_STATUS = "STATUS";

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   public Audio71204_PlaylistManager()
   {
      super("Audio71204_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A save reuses the loader field, so while SAVING the loader is left alone and the file
      // write is not marked cancelled; loads and expansions still pending or running are
      // cancelled.
      if ((status != PlaylistStatus.SAVING) &&
            (loader != null) && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if ((expander != null) && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   /**
    * Returns null when the load is cancelled, fails, is stale, is not found or hits an
    * IOException. A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            // do/while(false) lets each failed check break out to the shared return, so the result
            // stays null unless every check passes.
            do
            {
               // A failed load sets ERROR_LOADING; a cancelled one breaks without touching the
               // status, leaving the caller to decide it from the cancel flags.
               if (loader.hasFailed())
                  setStatus(PlaylistStatus.ERROR_LOADING);
               if (loader.isCancelled() || loader.hasFailed())
                  break;
               // a positive maximum age rejects playlists older than that
               long ageMillis = timeNow - loader.timestamp;
               // Example: with maxAgeMillis 86400000, a timestamp 90000000 ms old gives STALE, and
               // a timestamp later than timeNow makes ageMillis negative and is also STALE; a
               // maxAgeMillis of 0 skips the check.
               if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
               {
                  setStatus(PlaylistStatus.STALE);
                  break;
               }
               playlist = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told before onHandleIntent sends the LOADED broadcast.
               AudioService.onPlaylistLoaded(playlist);
            }
            while (false);
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is caught before its parent IOException, so a missing file
            // gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Gives UNKNOWN when nothing has been written yet; names stored by writeStatusPref always come
    * from the enum, so valueOf accepts them.
    */
   static PlaylistStatus getStatus(ContextWrapper cw)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = cw.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
      if ((prefs != null) && prefs.contains(prefKey_STATUS))
         status = PlaylistStatus.valueOf(prefs.getString(prefKey_STATUS,
            PlaylistStatus.UNKNOWN.name()));
      return status;
   }

   /**
    * Updates the in-memory copy used in broadcasts and the persisted copy read by the static
    * helpers; both must change together.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      writeStatusPref(prefKey_STATUS, status);
   }

   private void writeStatusPref(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(preferencesKey, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously on the calling thread; its boolean result is not
            // checked.
            editor.commit();
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         // Runs on the main thread before the intent is queued, so a cancel takes effect at once
         // instead of waiting behind the request being handled.
         if (ACTION_CANCEL_PLAYLIST_EXPANDING.equals(action))
         {
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
               expander.cancel();
            // stopSelf() without a start ID stops the service, and onDestroy then cancels any
            // loader or expander still pending or running.
            stopSelf();
         }
      }
      // The cancel intent still reaches super, so it is queued and handled as a no-op by
      // onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent passes
            // 0 to skip the age check.
            final long maxAgeMillis =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename fails before any file access, with ERROR_LOADING in the
            // error broadcast.
            if ((filename == null) || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked first, so a load cancelled mid-way reports CANCELLED_LOADING
            // even if loadPlaylist returned a playlist.
            if (cancelled ||
                  ((loader != null) && loader.isCancelled()) ||
                  ((expander != null) && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else if (playlist == null)
            {
               // The NOT_LOADED broadcast carries the status that loadPlaylist left behind, such
               // as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
               final Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(EXTRA_STATUS, status.name());
               broadcast.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcast);
            } else {
                if (playlist != null)
                {
                   final Intent broadcast = new Intent();
                   broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                   // The loaded playlist becomes the shared current playlist before the broadcast,
                   // so receivers can fetch it with getCurrentPlaylist.
                   currentPlaylist = playlist;
                   broadcast.putExtra(EXTRA_FILENAME, filename);
                   broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                   broadcastManager.sendBroadcast(broadcast);
                }
            }
         }
         else if (ACTION_EXPAND_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the shared current playlist, so a prior load or
            // setCurrentPlaylist is required; without one the request fails with ERROR_EXPANDING.
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            final String
               playlistId = currentPlaylist.id,
               filename = intent.getStringExtra(EXTRA_FILENAME);
            // Each ID defaults to 0 when its extra is missing, and 0 is not a valid resource ID,
            // so callers must supply all four arrays.
            final int
               filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
               titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
               descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
               trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // Only a non-empty filename together with a true flag asks for a save; a null filename
            // passes the first test, but savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding =
               !"".equals(filename) &&
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            // Same break-out pattern as loadPlaylist: any missing prerequisite leaves expanded
            // null, which is reported below as ERROR_EXPANDING.
            do
            {
               // A cancel that arrived before this point returns at once with CANCELLED_EXPANDING,
               // without creating an expander.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  return;
               }

               if (currentPlaylist == null)
                  break;
               final Resources resources = this.getResources();
               if (resources == null)
                  break;
               // Kept in the field so that onStartCommand and onDestroy can cancel it while expand
               // runs.
               expander = new Playlist.PlaylistExpander(
                  currentPlaylist.id, currentPlaylist.title);
               if (expander == null)
                  break;

               final String[] files = resources.getStringArray(filesResId);
               final String[] titles = resources.getStringArray(titlesResId);
               final String[] descriptions = resources.getStringArray(descriptionsResId);
               final String[] trackTypes = resources.getStringArray(trackTypesResId);

               // The expanded playlist inherits source and category from the
               // current one.
               expander.source = currentPlaylist.source;
               expander.category = currentPlaylist.category;
               expanded = expander.expand(files, titles, descriptions, trackTypes).build();
            }
            while (false);

            // An expander cancelled mid-expansion wins over any result it returned.
            if ((expander != null) && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
            else if (expanded != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService gets the expanded playlist first. It then replaces the shared
               // current playlist, the EXPANDED broadcast goes out, and only after that is it
               // saved if asked.
               AudioService.onPlaylistExpanded(expanded);
               if (expanded != null)
               {
                  final Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  Audio71204_PlaylistManager.currentPlaylist = expanded;
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                  broadcastManager.sendBroadcast(broadcast);
               }
               if (saveAfterExpanding)
                  savePlaylist(expanded, filename);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE_PLAYLIST.equals(action))
         {
            // Saves whatever the shared current playlist is at the moment this intent is handled.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(),
                         intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL_PLAYLIST_EXPANDING.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * A null playlist or a null or empty filename skips the write; every path ends with either
    * SAVED plus a saved broadcast or ERROR_SAVING plus an error broadcast carrying the filename.
    */
   private void savePlaylist(Playlist playlistToSave, String filename)
   {
      do
      {
         if ((playlistToSave == null) ||
             (filename == null) ||
             "".equals(filename))
            break;
         setStatus(PlaylistStatus.SAVING);
         // Reuses the loader field; the SAVING status set just before keeps onDestroy from marking
         // this save cancelled.
         loader = new Playlist.PlaylistLoader(playlistToSave);
         if (loader == null)
            return;
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returning here skips the shared ERROR_SAVING tail, which every break and any
            // IOException reach.
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      while (false);
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   private void broadcastError(String filename, String playlistId)
   {
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // One ERROR action serves load, expand and save, so the current status tells receivers which
      // step failed.
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcast.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcast);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
   }

   static Intent createLoadIntent(Context context, final String filename)
   {
      Intent loadIntent =
         new Intent(ACTION_LOAD_PLAYLIST,
            null, context, Audio71204_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check, so a saved playlist loads whatever its
      // timestamp.
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return loadIntent;
   }

   /**
    * These helpers read the persisted status, so they work from any ContextWrapper and report the
    * last status written, even after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper ctx)
   {
      return (getStatus(ctx) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw)
   {
      final PlaylistStatus status = getStatus(cw);
      return (status == PlaylistStatus.LOADING) ||
         (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper cw)
   {
      final PlaylistStatus status = getStatus(cw);
      return (status == PlaylistStatus.SAVING) ||
         (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Lets other code set the playlist that the next expand or save will use.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
}

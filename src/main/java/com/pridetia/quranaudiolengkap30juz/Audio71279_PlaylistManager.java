/*
 * Loads, expands and saves playlists one request at a time in the background, and reports each
 * outcome through in-process broadcasts. onHandleIntent runs LOAD, EXPAND and SAVE on the worker
 * thread. onStartCommand sees a CANCEL on the main thread first and flags the running loader or
 * expander. Each status change is kept in a volatile field and also written to private shared
 * preferences, so the static readStatus helpers can report progress without a service instance.
 * The loaded or expanded list lives in the static currentPlaylist, which EXPAND and SAVE read, so
 * a list must be loaded or set before those requests are sent.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71279_PlaylistManager extends IntentService
{
    /**
     * Request actions share this prefix, and getIntentActionPrefix exposes it to callers.
     */
    private static final String INTENT_ACTION_PREFIX                                =
            "com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.";

    /**
     * Result actions extend the request prefix with "broadcast.", so a result action can never
     * equal a request action.
     */
    private static final String BROADCAST_ACTION_PREFIX                             =
            "com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.broadcast.";

    private static final String EXTRA_PREFIX                                        =
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";

    private static final String ACTION_EXPAND                                       =
            INTENT_ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL                                       =
            INTENT_ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_LOAD                                         =
            INTENT_ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE                                         =
            INTENT_ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED                           =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * Sent when a LOAD ran to completion without a usable list, such as NOT_FOUND, STALE or
     * ERROR_LOADING; unlike ERROR it always carries the filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED                       =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED                         =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED                            =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Sent for errors and cancellations; receivers tell them apart by the STATUS extra.
     */
    private static final String BROADCAST_ERROR                                     =
            BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_STATUS                                        =
            EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILENAME                                      =
            EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID                                   =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID                                  =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID                                 =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID                           =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID                            =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Only EXPAND reads this, and it is honoured only when the filename extra is not the empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING                          =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent, LOAD
     * uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS                             =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";


    private static final String PREF_PLAYLIST_MANAGER                               =
            "com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager";

    /**
     * Key under which the status enum's name() is stored in the PREF_PLAYLIST_MANAGER preferences
     * file.
     */
    private static final String PREF_STATUS                                         =
            "STATUS";


    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
     * volatile; readStatus uses the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and checked by LOAD and EXPAND, so a cancel arriving
     * mid-request turns the outcome into a CANCELLED_* status.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, so onStartCommand and onDestroy can reach whichever one is
     * active.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances and by callers through the static accessors; successful LOAD and
     * EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    public Audio71279_PlaylistManager()
    {
        super("Audio71279_PlaylistManager");
    }

    /**
     * Max age 0 turns the freshness check off, so any stored playlist is accepted regardless of
     * its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String playlist)
    {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio71279_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlist);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the data is
     * young enough; every other path returns null after recording why in the status. Example: with
     * maxAgeMillis of one day (86,400,000) and a timestamp 90,000,000 ms before now, loadAge
     * exceeds the limit and the status becomes STALE.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Captured before the load, so the age is measured from when the request began.
                long now = System.currentTimeMillis();

                loader.load(this, file);

                // A cancelled load that did not fail sets no status here and stays LOADING until
                // onHandleIntent sees the cancel.
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long    loadAge     = now - loader.timestamp;
                    // With a positive limit, a negative age (a timestamp later than now) is also
                    // rejected as STALE.
                    boolean maxAgeGiven = maxAgeMillis > 0;

                    if(!maxAgeGiven || (loadAge >= 0 && loadAge <= maxAgeMillis))
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores and broadcasts the
                        // list, even if a later cancel check then discards it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the list in a loader to write it and ends with either a SAVED broadcast or an ERROR
     * broadcast; the blank-name check covers both SAVE requests and save-after-expand.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            // can't save a null list or save to null/blank filename...
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // Set here as well as in the SAVE branch, so save-after-expand also shows SAVING and
            // onDestroy leaves this loader alone.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Each status change goes through here so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        storeStatus(PREF_STATUS, s);
    }

    private void storeStatus(String name, PlaylistStatus value)
    {
        SharedPreferences sp = getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(name, value.name());
                // commit writes synchronously, so the stored status is already current when the
                // following broadcast goes out.
                spe.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the field, so it works without the service instance;
     * the result is UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sp != null)
        {
            if(sp.contains(PREF_STATUS))
            {
                String v = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(v);
            }
        }
        return result;
    }

    public static String getIntentActionPrefix()
    {
        return INTENT_ACTION_PREFIX;
    }

    private void broadcastSaved(String file)
    {
        Intent o = new Intent();

        o.setAction(BROADCAST_PLAYLIST_SAVED);
        o.addCategory(Intent.CATEGORY_DEFAULT);
        o.putExtra(EXTRA_FILENAME, file);

        broadcastManager.sendBroadcast(o);
    }

    /**
     * Attaches the current status so receivers learn the cause; filename and playlist id are added
     * only when non-null, so either may be missing.
     */
    private void broadcastError(String file, String playlistId)
    {
        Intent o = new Intent();

        o.setAction(BROADCAST_ERROR);
        o.addCategory(Intent.CATEGORY_DEFAULT);
        o.putExtra(EXTRA_STATUS, status.name());

        if(file != null)
        {
            o.putExtra(EXTRA_FILENAME, file);
        }
        if(playlistId != null)
        {
            o.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(o);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the list that a following EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        // Read once, so both comparisons test the same stored value.
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must exist before any request runs, since every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is allowed to finish; otherwise an active load is marked cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status.
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService hands intents here one at a time on its worker thread; a CANCEL has
        // already been acted on in onStartCommand by the time it arrives.
        if(intent != null)
        {
            String   action   = intent.getAction();

            //-----------
            // LOAD
            //-----------

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String  file           = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies when the extra is missing; createLoadIntent passes 0 instead.
                long    maxAgeMillis   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (file != null && !"".equals(file))
                {
                    Playlist playlist = loadPlaylist(file, maxAgeMillis);

                    // All three cancel signals are checked because a CANCEL flags the service, the
                    // loader and any expander left from an earlier request; any one of them
                    // discards the loaded list.
                    if(!cancelled && (loader == null || !loader.isCancelled()) &&
                       (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            // Loaded our playlist successfully, so store it and broadcast success.

                            if(playlist != null)
                            {
                                Intent i = new Intent();

                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                i.putExtra(EXTRA_FILENAME, file);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(i);
                            }
                            return;
                        }
                        else
                        {
                            Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist recorded, for example
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, file);

                            broadcastManager.sendBroadcast(i);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                }
                else
                {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            }
            else
            //-----------
            // EXPAND
            //-----------

            if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works from the current list, so a LOAD or setCurrentPlaylist must come
                // first; without one the request ends in ERROR_EXPANDING with no id.
                Playlist playlist            = currentPlaylist;
                Resources resources          = null;
                Playlist newList             = null;
                String playlistId            = null;

                if (playlist != null)
                {
                    playlistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is missing; all four must name
                    // string-array resources for getStringArray to return them.
                    int filesResId                               =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId                              =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId                        =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId                          =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename                              =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // Only the empty string disables saving here; a null filename still enables
                    // it, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding                     =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts skips the work and reports the
                    // source list's id.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            resources = getResources();
                            if (resources != null)
                            {
                                String title = playlist.title;
                                expander     = new Playlist.PlaylistExpander(playlist.id, title);
                                if (expander != null)
                                {
                                    String[] files       = resources.getStringArray(filesResId);
                                    String[] titles      = resources.getStringArray(titlesResId);
                                    String[] descs       = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes  = resources.getStringArray(trackTypesResId);

                                    // Copied from the source list so the expanded tracks use the
                                    // same folder.
                                    expander.folder       = playlist.folder;

                                    // The arrays go in as files, titles, descriptions, track
                                    // types, and build yields the new list that replaces the
                                    // current one if no cancel intervenes.
                                    newList = expander.expand(files, titles, descs, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion wins over a built list, which is then neither
                    // stored nor broadcast.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newList != null)
                    {
                        // EXPANDED and the new current list are set before any save, so a failed
                        // save keeps the expanded list while the status shows ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newList);

                        // We have expanded our playlist successfully, so store it and broadcast success.
                        // If specified in the request intent, save it after expanding.

                        if(newList != null)
                        {
                            Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newList;

                            // Only the id travels in the broadcast; the list itself is reachable
                            // through getCurrentPlaylist.
                            i.putExtra(EXTRA_PLAYLIST_ID, newList.id);

                            broadcastManager.sendBroadcast(i);
                        }

                        if (saveAfterExpanding)
                        {
                            savePlaylist(newList, filename);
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

            //-----------
            // SAVE
            //-----------

            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again; a null current list or a blank filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist   playlist    = currentPlaylist;
                String     filename    = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            //-----------
            // CANCEL
            //-----------

            else if(ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a request the
        // worker thread is still processing.
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for the loader and
                // expander.
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super, which queues it for onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist requests as an IntentService, which handles load, expand and save intents one at a
 * time on a worker thread. Cancel requests are caught in onStartCommand on the main thread, where
 * they set flags that the worker checks after loading or expanding. A static current playlist ties
 * the steps together: a load or an expand sets it, and expand and save read it, so an expand needs
 * a playlist loaded or set first. Each status change goes to a field and to private shared
 * preferences, so other components can poll it through the static helpers. Results go out as local
 * broadcasts.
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

public class Audio71275_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Broadcast actions extend the action prefix, so the value returned by getActionPrefix is also
     * a prefix of every broadcast name.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The status is kept in its own private preferences file under a single key, so getStatus
     * still reports the last written status after this service instance is gone.
     */
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These keys are package-visible so callers in the package can build request intents and read
     * extras from the broadcasts.
     */
    static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";

    /**
     * Static so the playlist outlives one service instance; a later request that creates a new
     * instance still sees what an earlier load or expand stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never reset within this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written to preferences; broadcasts read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71275_PlaylistManager()
    {
        super("Audio71275_PlaylistManager");
    }

    /**
     * Passing 0 for the maximum age makes loadPlaylist skip its age check, so a saved playlist of
     * any age is accepted; an intent without this extra gets the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent ( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio71275_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status
     * set here tells receivers which case it was. A cancelled read that throws nothing leaves
     * the status unchanged.
     */
    private Playlist loadPlaylist ( final String filename, final long maxAgeMS )
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if ( this.loader != null )
        {
            try
            {
                // The start time is taken before the read, so a slow read does not count toward
                // the playlist's age.
                long startTimeMS = System.currentTimeMillis();
                this.loader.load( this, filename );

                if ( !this.loader.isCancelled() && !this.loader.hasFailed() )
                {
                    // A positive maximum age rejects saved playlists that are too old or dated in the future
                    long ageMS = startTimeMS - this.loader.timestamp;
                    // Example: with maxAgeMS 86,400,000 and a saved timestamp 90,000,000 ms before
                    // the start, ageMS is 90,000,000, which is over the limit, so the status
                    // becomes STALE and null is returned; with maxAgeMS 0 this test is skipped.
                    if ( maxAgeMS > 0L && ( ageMS < 0L || ageMS > maxAgeMS ) )
                    {
                        this.setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        playlist = this.loader.getPlaylist( this );
                        this.setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
                else if ( this.loader.hasFailed() )
                {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch ( FileNotFoundException e )
            {
                // A missing file gets its own status, separate from read errors, so receivers of
                // the not-loaded broadcast can tell that no saved playlist exists.
                this.setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status instead of the field, so it works from any component while the
     * service is stopped; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null && prefs.contains( PREF_STATUS ) )
        {
            result = PlaylistStatus.valueOf(
                prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() )
            );
        }

        return result;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        // Replaces the playlist that later expand and save requests will use.
        Audio71275_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist( Playlist playlist, String filename )
    {
        // A null playlist or a null or empty filename fails before any write; the error broadcast
        // then carries the status ERROR_SAVING and the filename if it is not null.
        if ( ( playlist == null ) || ( filename == null ) || "".equals( filename ) )
        {
            this.setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
        else
        {
            this.setStatus( PlaylistStatus.SAVING );
            // The loader field now holds a saving loader, so a cancel or onDestroy that follows
            // acts on this save.
            this.loader = new Playlist.PlaylistLoader( playlist );

            if ( loader != null )
            {
                try
                {
                    this.loader.save( this, filename );
                    this.setStatus( PlaylistStatus.SAVED );
                    broadcastSaved( filename );
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    this.setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( filename, null );
                }
            }
        }
    }

    private void setStatus ( PlaylistStatus status )
    {
        // The field and the preferences are updated together, so the status a receiver reads
        // through getStatus matches the one put into broadcast extras.
        this.status = status;
        this.putStatus( PREF_STATUS, status );
    }

    private void broadcastSaved ( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );

        this.broadcastManager.sendBroadcast( intent );
    }

    private void putStatus ( String name, PlaylistStatus status )
    {
        SharedPreferences prefs = this.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( name, status.name() );
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the caller goes on to send its broadcast.
                editor.commit();
            }
        }
    }

    static boolean isExpanding( ContextWrapper context )
    {
        // Like the checks below, this reads the persisted status, so it can be called from an
        // activity without binding to the service.
        return ( Audio71275_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = Audio71275_PlaylistManager.getStatus(context);
        // EXPANDING counts as busy for both this check and the saving check below, since an expand
        // may end in a save.
        return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    static boolean isSavingOrExpanding ( ContextWrapper context )
    {
        PlaylistStatus status = Audio71275_PlaylistManager.getStatus(context);
        return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set here before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A load or save still in progress is marked cancelled, except when the status is SAVING,
        // so a save under way is left alone.
        if ( ( this.status != PlaylistStatus.SAVING ) && ( this.loader != null ) )
        {
            if ( this.loader.isLoading() || this.loader.isSaving() )
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // An expansion that is waiting or running is cancelled too, so its result is reported as
        // CANCELLED_EXPANDING.
        if ( ( this.expander != null ) && ( this.expander.isPending() || this.expander.isRunning() ) )
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent ( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) )
            {
                // LOADING is stored before the filename is even checked, so isLoadingOrExpanding
                // reports true for the whole request.
                this.setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day
                final long maxAgeMS = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

                if ( ( filename != null && !"".equals( filename ) ) )
                {
                    Playlist playlist = this.loadPlaylist( filename, maxAgeMS );

                    // Any of three signals marks the load cancelled: the service flag, the
                    // loader's state, or an expander left cancelled by an earlier expand in this
                    // instance.
                    if ( this.cancelled ||
                         ( this.loader != null && this.loader.isCancelled() ) ||
                         ( this.expander != null && this.expander.isCancelled() ) )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else
                    {
                        if ( playlist != null )
                        {
                            if ( playlist != null )
                            {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is set before the broadcast, so receivers
                                // that call getCurrentPlaylist get the new one.
                                Audio71275_PlaylistManager.currentPlaylist = playlist;

                                responseIntent.putExtra( EXTRA_FILENAME, filename );
                                responseIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                                this.broadcastManager.sendBroadcast( responseIntent );
                            }
                        }
                        else
                        {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status that loadPlaylist set, such as STALE or NOT_FOUND,
                            // travels with the broadcast so receivers can tell why there is no
                            // playlist.
                            responseIntent.putExtra( EXTRA_STATUS, this.status.name() );
                            responseIntent.putExtra( EXTRA_FILENAME, filename );

                            this.broadcastManager.sendBroadcast( responseIntent );
                        }
                    }
                }
                else
                {
                    // A null or empty filename fails at once without creating a loader.
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                    this.broadcastError ( filename, null );
                }
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                // Expanding works on whatever playlist a prior load or setCurrentPlaylist left in
                // the static field.
                this.setStatus( PlaylistStatus.EXPANDING );

                Playlist playlist = Audio71275_PlaylistManager.currentPlaylist;

                if ( playlist != null )
                {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;

                    // The four string arrays are looked up by these ids and handed to expand in
                    // this order: files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ( !"".equals( filename ) &&
                                              intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

                    // A cancel that came before this point ends the request before any resources
                    // are read, with the playlist id in the error broadcast.
                    if ( this.cancelled == true )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError ( null, playlist.id );
                        return;
                    }
                    else if ( playlist != null )
                    {
                        Resources resources = this.getResources();

                        if ( resources != null )
                        {
                            // The expander gets the id and title, then the author, description and
                            // artwork, so the expanded playlist keeps the current playlist's
                            // metadata.
                            this.expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );

                            if ( this.expander != null )
                            {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );

                                this.expander.author = playlist.author;
                                this.expander.description = playlist.description;
                                this.expander.artwork = playlist.artwork;

                                expandedPlaylist = this.expander
                                                       .expand( files, titles, descriptions, trackTypes )
                                                       .build();
                            }
                        }
                    }

                    // Checked after expanding, so a cancel sent during expansion wins even when
                    // build returned a playlist.
                    if ( ( this.expander != null ) && ( this.expander.isCancelled() ) )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError ( null, playlistId );
                    }
                    else if ( expandedPlaylist != null )
                    {
                        this.setStatus ( PlaylistStatus.EXPANDED );
                        // AudioService learns of the expanded playlist before the static field is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded( expandedPlaylist );

                        if ( expandedPlaylist != null )
                        {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            responseIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            Audio71275_PlaylistManager.currentPlaylist = expandedPlaylist;

                            responseIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

                            this.broadcastManager.sendBroadcast( responseIntent );
                        }

                        // The expanded playlist is saved straight away, and the save's own status
                        // changes replace EXPANDED in preferences.
                        if ( saveAfterExpanding )
                        {
                            this.savePlaylist( expandedPlaylist, filename );
                        }
                    }
                    else
                    {
                        this.setStatus ( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError ( null, playlistId );
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a filename nor an id.
                    this.setStatus ( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError ( null, null );
                }
            }
            else if ( ACTION_SAVE.equals ( action ) )
            {
                // Saves whatever playlist the static field holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = Audio71275_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra( EXTRA_FILENAME );

                this.setStatus( PlaylistStatus.SAVING );
                this.savePlaylist( playlist, filename );
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand ( Intent intent, int flags, int startId )
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach the loader or expander while the worker is still busy with an earlier intent.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) )
            {
                this.cancelled = true;
                if ( this.loader != null )
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if ( this.expander != null )
                    this.expander.cancel();

                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander still active.
                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when not null, so receivers must treat both as optional.
     */
    private void broadcastError ( String filename, String playlistId )
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra( EXTRA_STATUS, this.status.name() );
        if ( filename != null )
            errorIntent.putExtra( EXTRA_FILENAME, filename );
        if ( playlistId != null )
            errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        this.broadcastManager.sendBroadcast( errorIntent );
    }
}

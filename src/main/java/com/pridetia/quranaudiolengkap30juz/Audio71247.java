/*
 * Runs an audio player screen that lists the tracks of one playlist and drives playback through a
 * bound audio service. The playlist is built directly from resource arrays, or, when those arrays
 * need expanding, requested from a playlist manager service that answers with local broadcasts
 * (loaded, not loaded, expanded, error). Most UI updates and transport actions first ask
 * isCurrentTrack, which is true only while the service holds a playlist matching this screen's.
 * Context menu entries set a track as a ringtone, notification or alarm sound (after
 * write-settings and storage permission steps), share it, show its metadata in a dialog, or manage
 * its download. Shuffle and repeat modes are kept in shared preferences, so they outlive both the
 * activity and the playlist object.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen for one playlist. It binds AudioService for playback, uses AudioCacheService
 * for download records, and reacts to local broadcasts. Most service actions first check that the
 * service's playlist matches this one.
 */
public class Audio71247 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /** Default state of the context menu and share options. */
    private static boolean defaultEnabled = true;
    
    /**
     * Name of the event category.
     */
    private static String getEventName()
    {
        // Lowercases the word before adding the suffix, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Checks whether the parent activity is reachable. */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    
    /**
     * -1 means not set yet; onCreate fills it from AppInfo.getAppNameResId, and share messages pass
     * it to AppInfo.getAppName.
     */
    int appNameResId = -1;
    /**
     * Stored by onToolbarSwatchReady, which skips a swatch of -1, so this keeps the last real
     * swatch that arrived.
     */
    private int swatchColor; // The toolbar swatch color.
    /**
     * Menu group (1, 2 or 3) of a sound request that is waiting on a permission dialog or the
     * write-settings screen; -1 means nothing is pending. It is set and cleared together with
     * pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode. onRequestPermissionsResult reads it instead
     * of the request arguments, so it must be set before a permission request is made.
     */
    private int pendingTrackIndex = -1;
    
    /** The audio service. */
    private AudioService audioService;
    
    /** The audio cache service. */
    private AudioCacheService cacheService;
    
    /** True if bound to audio service. */
    private boolean serviceBound;
    
    /** True if bound to the audio cache service. */
    private boolean cacheBound;
    
    /**
     * Null until onCreate builds it from resources or the playlist manager delivers one.
     * onServiceConnected may replace it with the service's own instance when the two match, after
     * which both sides share one object.
     */
    private Playlist playlist;
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether a new title may overwrite it,
     * and it is saved in instance state.
     */
    private String statusText;
    
    // Audio service receiver.
    private AudioServiceReceiver audioServiceReceiver;
    
    // Ringtone set receiver.
    private SetRingtoneReceiver ringtoneReceiver;
    
    // Playlist manager receiver.
    private PlaylistManagerReceiver playlistReceiver;
    
    // Audio service connection.
    private ServiceConnection audioConnection;
    
    // Audio cache service connection.
    private ServiceConnection cacheConnection;
    
    // Used to sync with cache service.
    private CacheSyncTask cacheSyncTask;
    
    // Track info dialog view.
    private View trackInfoView;
    
    /**
     * Vertical scroll offset of the track info dialog's scroll view, read in onSaveInstanceState
     * and reapplied by a posted runnable in onPrepareDialog.
     */
    int trackInfoScrollY;
    
    /**
     * Texts the track info dialog shows, filled by showTrackInfo and saved and restored with the
     * instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Item whose metadata is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, and cleared once info is shown or the fetch is
     * cancelled; a non-null value after restore marks a fetch as pending.
     */
    AudioItem trackInfoItem;
    
    /**
     * Metadata task currently running for trackInfoItem. The progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Declared volatile so a write from another thread is visible to the UI thread. A live stream
     * whose uri equals this value skips the network fetch and shows empty metadata; it survives
     * recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the track resource arrays need the playlist manager to expand them. onRestart
     * returns early and onStop skips saving when it is false.
     */
    private boolean playlistExpandable;
    
    /** Should auto-play first track when loaded. */
    private boolean shouldAutoPlay;
    
    /** Indicates that we're retaining current configuration. */
    private boolean retainingConfig;
    
    /*** The list view. */
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to and read the first fully visible row, which is how the list position is
     * saved and restored.
     */
    protected LinearLayoutManager layoutManager;
    
    /** Refresh button. */
    private MenuItem refreshItem;

    // Refresh related flags.
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists and survives recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be showing; onPrepareDialog fills the dialog's views
     * only when it is set, and its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession playbackLoader;

    /** The seek bar. */
    private SeekBar seekBar;
    
    /** The current time. */
    private TextView currentTimeView;
    
    /** The total time. */
    private TextView totalTimeView;
    
    /** Track title. */
    private TextView titleView;
    
    /** Play button, */
    private ImageButton playButton;
    
    /** Pause button. */
    private ImageButton pauseButton;
    
    /** Broadcast manager. */
    private LocalBroadcastManager broadcastManager;
    
    /** Handles player type selection. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Cache service db file. */
    private static final String CacheDbFile = "audio_cache.dat";
    
    /**
     * Records written for this screen alone; on cache connection they are merged into the shared
     * cache file and the separate file is removed.
     */
    private static final String Audio71247CacheDb = "Audio71247_cache.dat";
    
    /** Menu item group IDs. */
    public static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Groups 1 to 3 also serve as permission request codes: requestSoundPermission passes the
     * group as the code, and onRequestPermissionsResult switches on the same values. Changing them
     * changes which results this class claims instead of passing to super.
     */
    public static final int MENU_GROUP_SET_NOTIFICATION = 2;
    public static final int MENU_GROUP_SET_ALARM = 3;
    public static final int MENU_GROUP_SHARE = 4;
    public static final int MENU_GROUP_SHOW_TRACK_INFO = 6;

    /**
     * onContextItemSelected sends this group and group 15 to playTrack.
     */
    public static final int MENU_GROUP_PLAY_TRACK = 14;
    public static final int MENU_GROUP_PAUSE   = 16;
    public static final int MENU_GROUP_STOP    = 17;
    public static final int MENU_GROUP_REWIND  = 18;

    /**
     * Download group ids, acted on in onContextItemSelected with the track index taken from the
     * item id.
     */
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int MENU_GROUP_REMOVE_DOWNLOAD = 13;
    
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    
    /** Dialog IDs. */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while track metadata is fetched; onPrepareDialog for this id is what starts the fetch.
     */
    private static final int DIALOG_PROGRESS = 3;
    
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending sound request.
     */
    private static final int RQST_SET_SOUND = 50;

    /** Used to flash the current time while paused. */
    private BlinkTimer titleBlinker; 

    /** True when blink is in visible state. */
    private boolean blinkVisible;

    // Handler used for UI updates.
    private final Handler uiHandler;
    
    /**
     * Rotation of the default display, recorded in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. A restored activity
     * leaves it at -1, and it is reset to -1 once consumed so a reconnect does not replay it.
     */
    private int autoPlayTrack = -1;
    
    /** Toast used by showToast. */
    private Toast toast;
    
    /** Accent color. */
    private int accentColor;
    
    /** Tint color. */
    private int tintColor;
    
    /**
     * Feature switches for the context menu and options menu. All start from defaultEnabled;
     * onContextItemSelected checks the same flag again before acting, so a stale menu entry does
     * nothing when its flag is off.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Controls the share item in the options menu, while shareEnabled controls the share entry in
     * each track's context menu.
     */
    private boolean shareMenuEnabled;
    
    /**
     * Stops onStart from calling bindService again while a bind is already requested but not yet
     * connected. onStop clears it after unbinding, and playTrack sets it when it binds with a play
     * intent.
     */
    private boolean bindRequested;
    
    /**
     * Constructor.
     */
    public Audio71247()
    {
        // The service connections and the blink timer are created here, once per activity object,
        // so onStart and onStop can bind and unbind with the same connection instance.
        super();

        // On connection this takes the service from the binder, refreshes the controls, reconciles
        // the service's playlist with this screen's, starts any pending auto-play and restores the
        // mode indicators.
        audioConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The reference's get may yield null, which is why the steps below test
                // audioService before calling it.
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;
                
                // Runs before the playlists are reconciled, so isCurrentTrack here compares
                // against whatever list the service already held.
                refreshPlaybackUi();
                
                if (audioService != null && isCurrentTrack())
                {
                    // A paused current track starts the blinking of the current time, the same
                    // visual cue the Paused broadcast gives.
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }

                if (playlist != null && audioService != null)
                {
                    // The branches below differ on whether the service is empty, already holds a
                    // matching list, or holds an unrelated list, which it keeps.
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // An empty service gets this playlist with auto-start off, so a playlist that
                    // arrives later does not start sound by itself.
                    if (svcPlaylist == null || svcPlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else
                    {
                        // With a matching list the activity adopts the service's instance, so
                        // current index and playback state come from the service, and the adapter
                        // is pointed at that instance as well.
                        if (playlist.matches(svcPlaylist))
                        {
                            playlist = svcPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(svcPlaylist);
                        }
                    }
                    
                    // autoPlayTrack from the launching intent wins over shouldAutoPlay. Both are
                    // cleared so a later reconnect does not start playback again. Without a
                    // playlist yet, refreshPlaylistView consumes them instead. As there, playback
                    // starts only when the service is stopped, or paused on a different list.
                    boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                    // Example: the launching intent asks for track 5 and the service is stopped,
                    // so playTrack(5) runs; if the service is instead paused on a matching list,
                    // nothing plays and the request is still dropped.
                    if (autoPlayTrack >= 0)
                    {
                        if (canAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    }
                    else if (shouldAutoPlay)
                    {
                        if (canAutoPlay)
                            playTrack(0);
                        shouldAutoPlay = false;
                    }
                }
                
                // Restore the shuffle mode indicator.
                updateShuffleIndicator(getShuffleMode());
                
                // Restore the repeat mode indicator.
                updateRepeatIndicator(getRepeatMode());
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is reset here; audioService keeps its last reference until
                // onDestroy nulls it.
                serviceBound = false;
            }
        };
        
        // The cache service is bound elsewhere; this connection only loads data and handles
        // disconnection.
        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheBound = true;
                // Loading runs first, and the per-screen records are merged into the data that was
                // just loaded.
                cacheService.load(CacheDbFile);
                
                // Load cache data for this activity.
                cacheService.mergeAndDelete(Audio71247CacheDb);
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                // The loader depends on the cache service, so it is dropped along with the
                // connection.
                playbackLoader = null;
            }
        };
        
        // Used to periodically pulse the current time text while paused.
        titleBlinker = new BlinkTimer(new Runnable()
        {
            // Each tick shows the current time if blinkVisible was true and hides it otherwise,
            // then flips the flag: starting from false, ticks go hidden, shown, hidden, and so on.
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        
        // Starting at false makes the first blink tick hide the time.
        blinkVisible = false;
        
        // A Handler created without a looper uses the creating thread's looper, the main thread
        // for an activity the system creates, so runnables posted to it touch views safely.
        uiHandler = new Handler();
        
        retainingConfig = false;
        
        trackInfoTask = null;
        
        toast = null;
        
        // An alpha of 0xDF is 223 of 255, about 87% opaque white; these colors stay until
        // applyThemeColor replaces them.
        int defaultColor = 0xDFFFFFFF; // 87% white
        
        accentColor = defaultColor;
        tintColor = defaultColor;
        
        // Every feature switch starts from defaultEnabled.
        ringtoneEnabled = defaultEnabled;
        notificationEnabled = defaultEnabled;
        alarmEnabled = defaultEnabled;
        shareEnabled = defaultEnabled;
        shareMenuEnabled = defaultEnabled;
        
        // No bind has been requested yet; onStart makes the first one.
        bindRequested = false;
    }

    /**
     * Gets the string describing the specified audio item.
     * @param item The item.
     * @return The string describing the item.
     */
    private String describeTrack(AudioItem item)
    {
        // Starts empty so a null item still yields a formatted sentence.
        String trackDescriptor = "";
        if (item != null)
        {
            String itemTitle = item.title;
            // A titled item is described by its title and metadata; an untitled one falls back to
            // its uri alone.
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // Example: title "A", no artist, album "B", year "2001" gives "A (B, 2001)"; with
                // only an artist "C" it gives "A (C)"; with no metadata the title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String album = itemTitle + " (";
                    if (hasArtist)
                    {
                        album += itemArtist;
                        if (hasAlbum)
                        {
                            album += ", " + itemAlbum;
                        }
                        if (hasYear)
                        {
                            album += ", " + itemYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        album += itemAlbum;
                        if (hasYear)
                        {
                            album += ", " + itemYear;
                        }
                    }
                    else if (hasYear)
                    {
                        album += itemYear;
                    }
                    album += ")";
                    itemTitle = album;
                }
                
                // Remote items get their uri appended after a space so the recipient of a share
                // can open the content.
                trackDescriptor = itemTitle;
                if (item.isRemote())
                {
                    if (trackDescriptor.length() > 0)
                        trackDescriptor += " ";
                    // Append the content URL.
                    trackDescriptor += item.uri;
                }
            }
            else
            {
                // Without a title the uri is the whole descriptor, and it is not appended a second
                // time.
                String text = item.uri;
                if (text != null && text.length() > 0)
                {
                    trackDescriptor = item.uri;
                }
            }
        }
        
        // The descriptor is wrapped by the listening_to format even when it is empty, so the
        // result is whatever that format produces for an empty argument.
        String desc = getString(R.string.listening_to, trackDescriptor);
        return desc;
    }
    
    /**
     * Requests the storage permission, or sets the sound if it is already granted.
     */
    private void requestSoundPermission(final int requestCode, final int trackIndex)
    {
        // Stored first so the dialog listeners and onRequestPermissionsResult, which run later,
        // can find what was asked for.
        pendingRequestCode = requestCode; // -1 if not pending.
        pendingTrackIndex = trackIndex;   // -1 if not pending.
        
        int permission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        // Without the permission the action is deferred: either a rationale dialog leads to the
        // request, or the request is made directly; the answer arrives in
        // onRequestPermissionsResult with the menu group as request code.
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int choice)
                  {
                      switch (choice)
                      {
                         case DialogInterface.BUTTON_POSITIVE:
                            // Reads pendingRequestCode at click time rather than the argument, so
                            // the code comes from the field's value when the user answers.
                            ActivityCompat.requestPermissions(
                              Audio71247.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                            break;
                         // The negative button comes through the same listener, and declining
                         // clears the pending request so onActivityResult cannot resume it.
                         default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                      }
                    }
                };
                // Dismissing the dialog without a button also clears the pending request.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                showPermissionDialog(message, listener, onCancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else // Permission is granted
        {
            // With the permission already granted the sound is set at once, and the pending fields
            // are cleared afterwards because nothing is left waiting.
            switch (requestCode)
            {
                case MENU_GROUP_SET_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_ALARM:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // Any group other than the three sound groups is ignored.
                default: // Invalid request code.
                    break;
            }
            
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Starts playlist loading by the playlist manager.
     */
    private void loadPlaylist(long maxAge)
    {
        // The manager answers through local broadcasts handled by PlaylistManagerReceiver:
        // PLAYLIST_LOADED on success or PLAYLIST_NOT_LOADED, which triggers expansion.
        Intent intent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.action.LOAD", null, this,
            Audio71247_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71247_playlist.json");
        // maxAge is in milliseconds; the callers here pass one day (24 * 60 * 60 * 1000 =
        // 86,400,000) or 0.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Shows the track info dialog for the item and its metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The fetch has finished, so task and item are cleared before the UI work; a null
        // trackInfoItem keeps onSaveInstanceState from recording a pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null)
        {
            // The UI work is posted to uiHandler so dialog and view calls run on the handler's
            // thread whatever thread called this method.
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) builds a fresh one and onPrepareDialog starts a
                    // new fetch.
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastInfo = "";
                    // Lines of the stream details are joined with the platform line separator.
                    String delim = System.getProperty("line.separator");
                    // empty() is compared by identity and means that no metadata was found.
                    // Any other metadata must return a non-null title.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String metadataTitle = metadata.getStreamTitle();
                        // Two separators leave a blank line between the item's title and the
                        // stream's own title.
                        if (metadataTitle.length() > 0)
                            trackInfoTitle = item.title + delim + delim + metadata.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        // Any non-zero online value counts as online.
                        shoutcastInfo = getString(metadata.online != 0 ? 
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += delim;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, 
                            metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += delim;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);
                        shoutcastInfo += delim;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, 
                            metadata.maxListeners);
                        shoutcastInfo += delim;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    
                    // Album, artist and year are emptied, so onPrepareDialog hides their rows for
                    // every track shown this way.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Updates the shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Looked up each call because the controls come from an inflated stub and may be absent.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            // SHUFFLE only recolors the icon with the accent; the other modes reset the icon and
            // use the dimmer tint color.
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Sets the shuffle mode on the playlists and saves it in the preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showMessage)
    {
        // The activity's list is shuffled first so the service's list can be compared against the
        // new order below.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        // The service's list is shuffled only when its order differs from the activity's: if
        // onServiceConnected made them one shared instance, hasSameOrder is true after the first
        // shuffle and it is not shuffled twice.
        Playlist svcPlaylist = audioService != null? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)
                    svcPlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        // The mode is stored so getShuffleMode returns it even before a playlist or service
        // exists.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored and readShufflePref parses it with valueOf, so renaming
                // a ShuffleMode constant would make stored values fail to parse.
                editor.putString(MODE_PREF, mode.name());
                editor.commit();
            }
        }
        
        // The options menu passes null and gets no toast; the indicator click passes a message and
        // shows it.
        if (showMessage != null && showMessage.length() > 0)
            showToast(showMessage);
    }
    
    /**
     * Updates the repeat state icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // Each mode sets both the drawable and the color, because the same view is reused for all
        // three states.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                 // ONE_TRACK is the only mode with its own drawable; ALL_TRACKS differs from OFF
                 // by color alone.
                 case ONE_TRACK:
                     indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                     indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                     break;
                 case ALL_TRACKS:
                     indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                     indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                     indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                     break;
                 case OFF:
                 default:
                     indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                     indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                     break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage)
    {
        // The service gets the mode through its setter while the activity's list field is written
        // directly; both are updated so whichever list plays next follows the new mode.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name and read back by readRepeatPref with valueOf.
                editor.putString(MODE_REPEAT, mode.name());
                editor.commit();
            }
        }
        
        // Only a non-empty message is shown, so menu-driven changes stay silent.
        if (showMessage != null && showMessage.length() > 0)
            showToast(showMessage);
    }
    
    /**
     * Shows permission request dialog.
     */
    private void showPermissionDialog(String message, 
        DialogInterface.OnClickListener listener, 
        DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one listener, which tells them apart by the choice argument;
        // dismissing the dialog runs the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /** 
     * Updates the play and pause buttons to indicate current state.
     * @param playing True if playing, false if paused.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing and while the service's list is this screen's;
        // example: the service playing another screen's list leaves the play button visible here.
        boolean displayPauseIcon = playing && isCurrentTrack();
        
        // Looked up lazily and cached; onStop does not reset these two, unlike the title view and
        // seek bar.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (displayPauseIcon)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            if (displayPauseIcon)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean differsFromLastBadHtml(String html)
    {
        // True for any non-null string unequal to lastBadHtml; with lastBadHtml still null, every
        // non-null uri differs.
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * Returns true if the cached file at the given path exists.
     */
    private boolean cachedFileExists(String path)
    {
        // The checks short-circuit, so getFilePath is called only with a bound service and a
        // non-empty path.
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getFilePath(path)).exists();
    }
    
    private void requestSettingsPermission(final int requestCode, final int trackIndex)
    {
        // Stored for onActivityResult, which resumes the request after the settings screen
        // returns.
        pendingRequestCode = requestCode; // -1 if not pending.
        pendingTrackIndex = trackIndex;   // -1 if not pending.
        
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int choice)
          {
            switch (choice)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  // The settings screen is opened for this app's own package, and its result
                  // returns with RQST_SET_SOUND.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                  startActivityForResult(intent, RQST_SET_SOUND);
                  break;
               // The negative button clears the pending request.
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Dismissing the dialog also clears the pending request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        
        showPermissionDialog(message, listener, onCancelListener);
    }
    
    /**
     * Passes the activity playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new list; when the service has no list yet, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null)
            {
                // prepare must run before isEqualTo and matches, which follow it here.
                Playlist.prepare();
                // The service's list is compared with the activity's current playlist, which may
                // still be the old one when a new list arrives.
                if (!existingPlaylist.isEqualTo(playlist))
                {
                    // A service playing an unrelated playlist keeps it; this screen's new list is
                    // not handed over in that case.
                    if (!existingPlaylist.matches(newPlaylist))
                        return;
                    
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched for in the new list.
                    int existingTrackIndex = existingPlaylist.getCurrentIndex();
                    if (existingTrackIndex == -1 || !AudioItem.areSame(
                            existingPlaylist.getItem(existingTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playlistItem = audioService.getCurrentItem();
                        if (playlistItem != null)
                        {
                            // Searches by item first and by uri second; example: the service plays
                            // the item at index 3 of the old list, a new entry is inserted before
                            // it, and either search finds it at index 4.
                            existingTrackIndex = newPlaylist.indexOf(playlistItem);
                            if (existingTrackIndex == -1)
                                existingTrackIndex = newPlaylist.indexOfUri(playlistItem.uri);
                        }
                        else
                        {
                            existingTrackIndex = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(existingTrackIndex))
                        newPlaylist.setCurrentIndex(existingTrackIndex);
                }
                // The new list is stamped with the service's current state so it reports what the
                // service is doing once handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every call to setPlaylist in this class is followed by startIndex = 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a text-mode Toast message.
     * @param toastMessage The toast message to display.
     */
    private void showToast(String toastMessage)
    {
        // Empty or null messages are ignored.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            // One Toast is created and then reused with new text, so rapid messages update a
            // single toast.
            if (toast == null) 
            {
                int toastTime = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", toastTime);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }
    
    /**
     * Applies the accent and tint colors to the player controls.
     */
    private void applyThemeColor(int themeColor)
    {
        // Without a toolbar theme the -1 request leaves accentColor at its previous value.
        if (themeColor == -1) // -1 is used to request the current effective swatch
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = themeColor; 
            }
        }
        else
        {
            accentColor = themeColor; 
        }
        
        // The tint starts equal to the accent and becomes the theme's inactive variant of it when
        // a toolbar theme exists.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView;
        TextView textView;
        
        // Main controls, title and times use the accent color; the shuffle and repeat indicators
        // get the dimmer tint.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Total time.
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }
    
    /**
     * Sets the specified track as a ringtone, notification sound, or alarm sound.
     */
    private void setItemAsSound(int trackIndex, int soundType)
    {
        // The checks run in order and each failure shows a toast and returns, so at most one
        // reason is reported.
        if (!isExternalStorageWritable())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index gives a null item, handled by the next check.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams have no fixed file to use as a sound.
        boolean isStream = item.type.isLiveStream();
        if (isStream)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Ringtones are refused on devices without a phone radio; notification and alarm sounds
        // are still allowed.
        if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The copy and registration happen in SetRingtoneService, which gets the item, the
        // playlist folder and the sound type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }
    
    /**
     * Gets the display name for a sound type.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        // Only the three RingtoneManager types used in this class are named; any other value
        // throws.
        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Sets the current time display string.
     * @param time The display string to set.
     */
    private void setCurrentTimeText(String time)
    {
        // Found lazily; onStop does not clear this reference, so it may outlive the views it was
        // found in.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    
    /**
     * Found lazily and kept, like the current time view.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets the displayed track title.
     * @param title The title to display.
     */
    private void setTrackTitle(String title)
    {
        // Stored before the view lookup so the text survives even if the view is missing.
        statusText = title;
        
        // onStop and playTrack null titleView, forcing a fresh lookup here.
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Expands the playlist in the background.
     */
    private void expandPlaylist()
    {
        // The application context keeps the service intent independent of this activity's
        // lifetime.
        Context context = getApplicationContext();
        Intent intent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.action.EXPAND", 
            null, context, Audio71247_PlaylistManager.class);
        // A placeholder playlist carrying the id, modes and owner is registered with the manager
        // before it is asked to expand.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the list built in onCreate, so lists from either path match each other and
        // the service's copy.
        builder.id = "Audio71247/playlist_496147_504518_71247";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        
        Audio71247_PlaylistManager.setCurrentPlaylist(builder.build());
        
        // Use resource arrays as intent extras.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio71247_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio71247_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio71247_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio71247_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71247_playlist.json");
        // Saving after expansion writes the JSON file that later load requests read.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // Show the refresh indicator.
        showRefreshItem();
    }
    
    /**
     * Shows the playlist.
     */
    private void refreshPlaylistView()
    {
        // Nothing is shown until onCreate has set up the list.
        if (recyclerView == null)
            return;
        
        // The adapter is created once; later calls only swap its playlist, keeping the same
        // adapter on the view.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71247));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        // The saved scroll row is applied after the data changes.
        restoreListPosition();
        
        // Without a service the auto-play flags stay set, and onServiceConnected consumes them
        // when it connects.
        if (playlist == null || audioService == null)
            return;
        
        // The launch intent's track wins over auto-playing the first track; playback starts only
        // if the service is stopped, or paused on a different list.
        if (autoPlayTrack >= 0)
        {
            boolean isSynced = playlist.matches(audioService.getPlaylist());
            if (
                audioService.isStopped() ||
                audioService.isPaused() && !isSynced)
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (shouldAutoPlay)
        {
            boolean isSynced = playlist.matches(audioService.getPlaylist());
            if (
                audioService.isStopped() ||
                audioService.isPaused() && !isSynced)
            {
                playTrack(0);
            }
        }
        // Cleared in every branch that reaches here, so the first track auto-plays at most once.
        shouldAutoPlay = false;
    }
    
    private SharedPreferences getPrefs()
    {
        // A named file, unlike getPreferences, so shuffle and repeat modes do not depend on this
        // activity's class name.
        SharedPreferences prefs = getSharedPreferences(
            "com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // readShufflePref returns null only when getPrefs returns null; a missing entry reads as
        // SEQUENTIAL, so the fallbacks below are reached only without preferences.
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // As with shuffle, a missing entry reads as OFF, so the playlist and service fallbacks
        // apply only without preferences.
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Preference key for the repeat mode, read and written by the repeat mode helpers.
     */
    private static final String MODE_REPEAT = "REPEAT_MODE";

    /**
     * Preference key for the shuffle mode.
     */
    private static final String MODE_PREF = "PLAYLIST_MODE";

    private Playlist.RepeatMode readRepeatPref()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defName = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString(MODE_REPEAT, defName);
            // valueOf throws IllegalArgumentException for a stored name that no RepeatMode
            // constant has.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode readShufflePref()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString(MODE_PREF, defName);
            // valueOf throws for a stored name that no ShuffleMode constant has.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }
    
    private void restoreListPosition()
    {
        // Per-activity preferences, written by saveListPosition; a missing entry scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final String key = "listIndex";
            int listIndex = prefs.getInt(key, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }
    
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, returned when no row is fully visible, is saved as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playback state and current index are saved next to the list
                        // position, but only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private boolean isCurrentTrack()
    {
        // Without a service or a playlist nothing can match.
        if (audioService == null || playlist == null)
            return false;

        Playlist svcPlaylist = audioService.getPlaylist();
        // True only when the service's playlist matches this one; most UI updates depend on it.
        return playlist.matches(svcPlaylist);
    }
    
    private boolean canWrite()
    {
        // From API 23 writing system settings needs the user's grant on the settings screen;
        // earlier versions grant it with the app, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this); // Requires Manifest.permission.WRITE_SETTINGS
        else
            return true;
    }

    /**
     * Returns true if the device has a phone radio, or if this cannot be determined.
     */
    private boolean isPhone()
    {
        // A missing telephony manager is treated as a phone, so only a confirmed PHONE_TYPE_NONE
        // counts as no phone.
        TelephonyManager telman = (TelephonyManager)getSystemService(
            TELEPHONY_SERVICE);
        boolean phone = 
            telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phone;
    }

    private static boolean isExternalStorageWritable()
    {
        // Only the fully mounted state counts; read-only media returns false.
        boolean writable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return writable;
    }

    /**
     * Selects a track and asks the audio service to play it.
     */
    private void playTrack(int trackIndex)
    {
        // The activity's list index is set before its copy is handed to the service, so the
        // service starts from this track.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        
        // The item comes through the adapter; with no adapter or no item nothing is sent, though
        // the index above is already changed.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // Copy playlist and playlist state to audio service.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                
                Intent intent = new Intent(audioService.getPlayAction(), 
                    null, Audio71247.this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);

                // Starting as well as binding keeps playback running after this activity unbinds
                // in onStop.
                startService(intent);

                // Dropping the cached view makes the next setTrackTitle look it up again.
                titleView = null; // Force the title view to be looked up again.
                
                // Unbound, the play intent also serves as the bind intent, and the UI refresh is
                // left to onServiceConnected.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                refreshPlaybackUi();
            }
        }
    }
    
    /** Listens for playlist manager broadcast messages. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each broadcast action maps to one step of loading or expanding; unrecognized actions
            // are ignored.
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old one; a service with no list counts as in sync.
                boolean serviceInSync = audioService != null && (
                    audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                // Modes are read before the replacement so the loaded list takes the stored modes
                // rather than those in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through its static current playlist, not
                // through the intent.
                Playlist loadedPlaylist = Audio71247_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service adopt the new list while keeping its current track, then
                    // the list view and indicators are refreshed.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved so the service can reload this list from the file.
                    savePlaylist(); // Make sure that the playlist has been saved for service use.
                    // A service that was in sync gets the new list even when syncServicePlaylist
                    // returned without handing it over.
                    if (serviceInSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    
                    // Check playback state.
                    if (audioService != null)
                    {
                        // As on connection, a paused current track restarts the time blinking.
                        if (isCurrentTrack())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (titleBlinker != null) titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Couldn't load playlist. Just expand it.
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean serviceInSync = audioService != null && (
                    audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The expanded list is handled like a loaded one, except it is not saved here
                // because the expand request asked the manager to save after expanding.
                Playlist loadedPlaylist = Audio71247_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceInSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh indicator is hidden even when no list came back.
                hideRefreshItem();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // Nothing to do.
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusName = intent.getStringExtra(
                    "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must hold a PlaylistStatus constant name, or valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        // Only a failed expansion changes the UI; other errors leave the refresh
                        // indicator as it is.
                        case ERROR_EXPANDING:
                            // Remove progress indication item.
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about a playlist that is not this screen's are ignored entirely, before
            // the action is examined.
            if (!isCurrentTrack()) return;
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                // The state extra must be a PlaybackState constant name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        // A new track is about to play, so the pause button shows and the position
                        // display resets.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        
                        // Clear the UI to indicate the new status.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before resetting.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                        
                        updatePlayPauseButtons(false);
                        stopTitleBlinking();
                        
                        // If statusText is currently "No track", do not
                        // change it, otherwise clear it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        
                        break;
                    case Playing:
                        // Re-reads duration and position, which also starts the once-a-second
                        // progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        break;
                    case Paused:
                        // Shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // Refresh the list view.
                RecyclerView listView = recyclerView;
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the on-screen slider.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no_track string.
                if (value == null || value.length() == 0)
                {
                    value = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, any title other than no_track is cleared, matching how the
                    // Stopped branch treats the title.
                    if (audioService != null && 
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        value = "";
                }
                setTrackTitle(value);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
            {
                // The error text replaces the track title.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    
    /**
     * Its onReceive body is empty, so broadcasts delivered to it have no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Synchronizes the cache records of the playlist items with the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio71247 activity;

        // Called on a background thread.
        @Override
        protected Object doInBackground(Object... parameters)
        {
            // The playlist reference is read once; the loops below read activity.playlist again
            // for size and items.
            Playlist playlist = activity.playlist;
            boolean updatedUI = false;
            // Without a cache service nothing is reconciled and false is returned, so no redraw
            // happens.
            if (playlist != null && activity.cacheService != null)
            {
                // Read once per run so every item is judged by the same settings.
                boolean cacheWanted = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null)
                {
                    // Only when this playlist is the service's can a record belong to the item
                    // being played. In any other case the AudioItem.empty() item below is
                    // what isSameAs is compared against.
                    boolean playlistIsServiced = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playlistItem = playlistIsServiced ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Stops early once the task is cancelled, checked before each item.
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count && !isCancelled(); ++idx)
                    {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item == null)
                            continue;
                        
                        String uri = item.uri;
                        // Compared with AudioItem.empty() when the service plays another list, so
                        // no item here counts as the playing one.
                        boolean isItem = item.isSameAs(playlistItem);
                        if (activity.cacheService.contains(uri))
                        {
                            CacheItem cacheData = activity.cacheService.getItem(uri);
                            // A record marked downloaded stays so only while caching is on and its
                            // file exists; otherwise the mark is removed.
                            if (cacheData.downloaded)
                            {
                                if (!(cacheWanted && activity.cachedFileExists(cacheData.fileName)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updatedUI = true;
                                }
                            }
                            else if (cacheData.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheWanted && activity.cachedFileExists(cacheData.fileName))
                                    activity.cacheService.setDownloaded(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                updatedUI = true;
                            }
                            
                            // The state comes from the record fetched above.
                            CacheItem.CacheState cacheState = cacheData.state;
                            // With auto-download on, queued downloads are restarted, but only for
                            // downloadable items that are not live streams.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Restart queued downloads.
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadSimple(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsServiced || !isItem))
                            {
                                // Not playing any more.
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updatedUI = true;
                            }
                        }
                        
                        // The item the service is playing gets its status copied from the service.
                        if (playlistIsServiced && isItem)
                        {
                            CacheItem.CacheState statusWanted;
                            if (activity.audioService.isPlaying())
                            {
                                statusWanted = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                // A stopped service leaves the item's status unchanged; only
                                // playing, streaming and paused are written.
                                if (!activity.audioService.isPaused())
                                    continue;
                                statusWanted = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, statusWanted); // Sync status.
                            updatedUI = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded marks are reconciled; playback
                    // statuses are left as they are.
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count && !isCancelled(); ++idx)
                    {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item == null)
                            continue;
                        
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri))
                        {
                            CacheItem cacheData = activity.cacheService.getItem(uri);
                            if (cacheData.downloaded)
                            {
                                if (cacheWanted && activity.cachedFileExists(cacheData.fileName))
                                    continue;
                                activity.cacheService.setDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheData.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheWanted && activity.cachedFileExists(cacheData.fileName))
                                    activity.cacheService.setDownloaded(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            updatedUI = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed as a Boolean and unboxed in onPostExecute.
            return updatedUI; // UI refresh needed.
        }

        // Called on the main thread after the background task completes.
        @Override
        protected void onPostExecute(Object result)
        {
            boolean updateUI = (Boolean)result;
            // A cancelled task or no changes leaves the list alone.
            if (!isCancelled() && updateUI && activity.recyclerView != null)
            {
                RecyclerView listView = activity.recyclerView;
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
            
        }
    }

    /**
     * Handles click events on audio list items.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        // A negative index, such as -1, plays nothing.
        if (trackIndex < 0)
            return;
        
        playTrack(trackIndex);
        
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the context menu of an audio list item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int selected)
    {
        // Each entry's item id is the track index and its group id is the action, which is how
        // onContextItemSelected knows both.
        if (playlist != null && playlist.isValidIndex(selected))
        {
            AudioItem item = playlist.getItem(selected);
            
            // Set header to audio title.
            if (item != null)
            {
                // The track info entry is offered only when the item exists.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, selected, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A missing item gets a generic header, but the remaining entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Show "Set as ringtone" if it is enabled.
            if (ringtoneEnabled && isPhone())
            {
                // The ringtone entry also needs a phone radio, matching the check in
                // setItemAsSound.
                menu.add(MENU_GROUP_SET_RINGTONE, selected, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_SET_NOTIFICATION, selected, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_SET_ALARM, selected, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, selected, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns the current activity's title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same string resource as the toolbar title.
        return getString(R.string.Audio71247_activity_title);
    }
    
    /**
     * Returns the string identifying the type of activity.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Gets the parent activity class names for this class.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Determines if it is valid to navigate up to the parent activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Passes this activity and the fixed style key "material" to the parent checker.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Continues a pending sound request after the write settings screen returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings round trip is handled here; super receives every result.
        if (requestCode == RQST_SET_SOUND)
        {
            // The settings screen gives no result code, so the permission is checked again
            // directly.
            if (canWrite())
            {
                // The request resumes at the storage permission step only when both pending values
                // are set.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                // A refusal on the settings screen drops the pending request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Called when a view has been clicked.
     * @param view The view that is clicked.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the service the whole list and asks it to start at the list's current
            // index, or 0 without a list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The list is replaced on the service even if it belongs to another screen,
                    // which makes this screen's list current.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio71247.this, 
                        audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? 
                        playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop go to the service without checking whose list it plays.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), 
                        null, Audio71247.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), 
                        null, Audio71247.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // For this screen's list the service moves to the previous track; otherwise only
                // the local current index moves and the rows are redrawn.
                if (isCurrentTrack())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), 
                        null, Audio71247.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                // Same split as previous: the service advances its own list, or the local list
                // advances with a manual reason.
                if (isCurrentTrack())
                {
                    Intent intent = new Intent(audioService.getNextAction(), 
                        null, Audio71247.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL toggles to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
                // mode.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when a context menu option is selected.
     * @param item The menu item that was selected.
     * @return True if the menu item was processed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item ID is the track index.
        final int id = item.getItemId();

        // An item id of -1 did not come from the track menu, so super handles it.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }
        else
        {
            int menuGroup = item.getGroupId();
            switch (menuGroup)
            {
            case MENU_GROUP_SET_RINGTONE:
                // Each sound entry first checks write-settings access; without it the settings
                // step runs first and the storage step follows from onActivityResult.
                if (ringtoneEnabled)
                {
                    if (canWrite())
                        requestSoundPermission(MENU_GROUP_SET_RINGTONE, id);
                    else
                        requestSettingsPermission(MENU_GROUP_SET_RINGTONE, id);
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWrite())
                        requestSoundPermission(MENU_GROUP_SET_NOTIFICATION, id);
                    else
                        requestSettingsPermission(MENU_GROUP_SET_NOTIFICATION, id);
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled)
                {
                    if (canWrite())
                        requestSoundPermission(MENU_GROUP_SET_ALARM, id);
                    else
                        requestSettingsPermission(MENU_GROUP_SET_ALARM, id);
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent myIntent = null;
                    // getItem is called with the track index from the item id.
                    AudioItem linkAudioItem = this.playlist != null ? this.playlist.getItem(id) : null;
                    if (linkAudioItem != null)
                    {
                        String message = "";
                        message = describeTrack(linkAudioItem);
                        // The share text falls back to the app name from appNameResId.
                        if (message.length() == 0)
                        {
                            String appName = AppInfo.getAppName(this, appNameResId);
                            String msgFormat = getString(R.string.listening_to, appName);
                            message = msgFormat;
                        }
                        myIntent = new Intent(Intent.ACTION_SEND);
                        myIntent.setType("text/plain");
                        myIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                    {
                        int messageId = this.playlist != null ? R.string.error_could_not_get_selected_item :
                            R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (myIntent != null)
                        startActivity(myIntent);
                }
                break;
            // Shows the progress dialog only; onPrepareDialog starts the fetch for the stored
            // item.
            case MENU_GROUP_SHOW_TRACK_INFO:
                // Fetch the track info, then show it.
                if (playlist != null)
                {
                    AudioItem metaDataItem = playlist.getItem(id);
                    if (metaDataItem != null)
                    {
                        trackInfoItem = metaDataItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                // Download the track and play it when done.
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(id);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
                    {
                        // A distinct request code keeps this PendingIntent separate; the system
                        // reuses an existing PendingIntent when both request code and intent
                        // match.
                        int requestCode = IdGenerator.next(); // Unique id.
                        Playlist localPlaylist = playlist;
                        String title = cacheItem.title;
                        // The play intent is fired later when the download finishes, so it carries
                        // everything needed to rebuild the playlist: track index, playlist id,
                        // manager prefix and title.
                        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", 
                            null, this, AudioService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", id);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null)
                        {
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                localPlaylist.id);
                        }
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio71247_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        
                        // Get the playlist load intent and embed it in the play intent.
                        Intent loadIntent = Audio71247_PlaylistManager.createLoadIntent(this, "Audio71247_playlist.json");
                        // A load intent is embedded so the service can reload this playlist from
                        // its saved file when the play intent fires.
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", 
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        
                        // With flags 0, the system returns a matching existing PendingIntent or
                        // creates one.
                        PendingIntent mediaIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (mediaIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        
                        // A bound cache service is called directly; otherwise the same download is
                        // requested through an intent with AUTOPLAY set and the play intent
                        // attached.
                        if (cacheService != null)
                        {
                            cacheService.download(cacheItem.uri, false, true, mediaIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, 
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                cacheItem.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                mediaIntent);
                            startService(downloadIntent);
                        }
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_GROUP_QUEUE_DOWNLOAD:
                // Download the track without playing it.
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
                    {
                        // Queueing downloads without playing: through an intent with AUTOPLAY
                        // false when unbound, or directly when bound.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, 
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                cacheItem.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.downloadSimple(cacheItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_REMOVE_DOWNLOAD:
                // Cancelling needs a bound cache service; without one this entry does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null)
                    {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null)
                    {
                        // Delete goes through an intent when unbound, or directly when bound.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, 
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                cacheItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.delete(cacheItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY_TRACK:
            // Group 15 has no named constant and behaves like MENU_GROUP_PLAY_TRACK.
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Only handle this if the track is the one the service plays.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null, 
                        Audio71247.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                // Only handle this if the track is the one the service plays.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, 
                        Audio71247.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    // The current track is rewound in the service and its cached position is
                    // cleared; any other track only has its cached position cleared, which needs a
                    // bound cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        // Clear the cached play position.
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        rewound = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        rewound = true;
                    }
                    
                    // Rows are redrawn only when a position was actually reset.
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                // Unknown groups go to super, whose result is returned; handled groups return
                // true.
                return super.onContextItemSelected(item);
            }
        }
        
        return true;
    }

    /**
     * Called when the activity is created.
     * @param savedInstanceState The bundle of saved instance state data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The receivers registered in onStart use this local manager, so broadcasts stay inside
        // the app.
        broadcastManager = 
            LocalBroadcastManager.getInstance(this);
        
        super.setToolbarTitle(R.string.Audio71247_activity_title);

        // Player controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID lets the inflated view keep the id from its own
            // layout.
            stub.setInflatedId(View.NO_ID);
            
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Click handling for all player controls goes through onClick, which dispatches by view
        // id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        
        ImageButton repeatButton;
        repeatButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // List view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when its content changes.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Resolved once per activity object; share messages use it as a fallback.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restored = savedInstanceState != null;
        boolean trackInfoPending = false;
        // On recreation, the dialog texts, pending fetch and menu flags are restored before the
        // playlist is requested.
        if (restored)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was under way, which also counts as pending track info.
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent lastIntent = getIntent();
        boolean fromNotification = false;
        if (lastIntent != null)
        {
            // A restored activity ignores the launch intent's track so a rotation does not restart
            // playback.
            autoPlayTrack = restored ? -1 : lastIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = lastIntent.getBooleanExtra("fromNotification", false);
        }

        // Opening from a notification or restoring skips auto-playing the first track.
        shouldAutoPlay = !restored && !fromNotification;
        // When the manager is already loading or expanding, no second load is started; its
        // broadcast will deliver the list.
        boolean exists = Audio71247_PlaylistManager.isLoadingOrExpanding(this);
        if (!exists)
        {
            playlistExpandable = 
                Playlist.isExpandable(this, R.array.Audio71247_track_types, R.array.Audio71247_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 is passed instead while track
                // info is shown or being fetched.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L;
                
                // Request the playlist manager service to load the playlist.
                loadPlaylist(maxAge);
            }
            else
            {
                // Build non-expandable playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist.
                builder.id = "Audio71247/playlist_496147_504518_71247";
                Playlist.PlaylistExpander expanded = builder.fromResources(this,
                    R.array.Audio71247_track_files, R.array.Audio71247_track_titles,
                    R.array.Audio71247_track_descriptions, R.array.Audio71247_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.ownerClassName = getClass().getName();
                playlist = expanded.build();
                // A non-expandable list is built synchronously and shown right away.
                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start recomputes the flags; a restored one keeps its saved values.
            if (!restored)
            {
                playlistExpandable = 
                    Playlist.isExpandable(this, R.array.Audio71247_track_types, R.array.Audio71247_track_files);
                refreshNeeded = playlistExpandable;
            }
            
            // Before the menu exists, showRefreshItem only sets progressPending, and
            // onCreateOptionsMenu shows the indicator later.
            if (Audio71247_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Make a note of the current display orientation.
        Display defaultDisplay = 
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks for the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Closing the dialog either way clears the flag, so onSaveInstanceState
                        // does not record it as showing.
                        showingTrackInfo = false;
                    }
                }
            )
            .setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }
            )
            .create();
            break;
        case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // request builds a new one; with no task set, nothing is undone.
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
              {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) 
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                }
            );
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Creates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        
        // Items are then removed or adjusted according to the feature flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with an icon when enabled and removed otherwise.
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                int val = MenuItem.SHOW_AS_ACTION_ALWAYS;
                menuItem.setShowAsAction(val);
                
                val = MenuItem.SHOW_AS_ACTION_ALWAYS;
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(val);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for expandable playlists; a progress request that came
        // before the menu existed is applied now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshItem();
        }
        else
        {
            // A null refreshItem makes showRefreshItem and hideRefreshItem only adjust
            // progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The fetch task is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        stopTitleBlinking();

        // Pending runnables such as progressUpdater check for a null service and stop.
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * Called when an options menu item has been selected.
     * @param item The menu item that was selected.
     * @return True if the menu item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // Only shows a toast; it does not move the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;
        case R.id.repeat_mode_off:
            // Repeat options are handled only with a playlist; otherwise super gets the item.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            // Shuffle options leave handled false, so super also receives them after the mode
            // changes.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.share:
            String message = "";
            // The service's now-playing text is preferred whenever it holds a track, even from
            // another screen's playlist; otherwise the local current item is described.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                // A title equal to no_track is not shared, but a remote item's uri can still form
                // the message.
                if (title != null && title.length() > 0 &&  
                    !title.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, title);
                }
                
                // Append the content url.
                AudioItem playlistItem = audioService.getCurrentItem();
                if (playlistItem != null && playlistItem.isRemote())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += playlistItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                message = describeTrack(playlist.getCurrentItem());
            
            // With nothing else to share, the app name fills the message.
            if (message.length() == 0)
            {
                String appName = AppInfo.getAppName(this, appNameResId);
                String msgFormat = getString(R.string.listening_to, appName);
                message = msgFormat;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.refresh:
            // The scroll position is saved first so refreshPlaylistView can restore it after the
            // new list arrives.
            saveListPosition();
            
            // Expand the playlist in the background.
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), 
                    null, Audio71247.this, audioService.getClass());
                startService(intent);
            }
            // Stop counts as handled even without a service.
            handled = true;
            break;
        default:
            break;
        }
        // Unhandled items go to super.
        return handled ? handled : super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Saving here means the scroll row and playback state are stored whenever the screen
        // leaves the foreground.
        saveListPosition();
        
        retainingConfig = false;
    }
    
    /**
     * Called before the specified dialog is displayed.
     * @param id The ID of the dialog being displayed.
     * @param dialog The dialog object.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Track info fills the views from the stored texts; progress starts the metadata fetch.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Without the flag or the view the dialog keeps whatever content it had.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv;
                
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    String title = 
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }
                
                // Artist info.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section below shows its heading, divider and text only when its text is
                // non-empty; otherwise all three are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null)  tv.setVisibility(View.GONE);
                }
                
                // Album info.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null)  tv.setVisibility(View.GONE);
                }
                
                // Year info.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null)  tv.setVisibility(View.GONE);
                }
                
                // Shoutcast info.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream details section comes from the online, listener and bitrate lines
                // built in showTrackInfo.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null)  tv.setVisibility(View.GONE);
                }
                
                // Track description.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        
                        // Use a runnable to restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted to the scroll view so the saved offset is applied after the
                            // current layout pass has sized the content.
                            scrollView.post(new Runnable() 
                            {
                                @Override
                                public void run() 
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null)  tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // Copied to a final local so the runnables below can use it.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams are fetched over the network unless their uri equals lastBadHtml,
                // in which case empty metadata is shown at once.
                if (item.type.isLiveStream())
                {
                    if (differsFromLastBadHtml(item.uri))
                    {
                        trackInfoItem = item; // Continuation needed.
                        // The listener carries the activity and item so the result can reach
                        // showTrackInfo.
                        StreamInfoTask task = new StreamInfoTask(new Audio71247MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                    // Live streams never reach the asset and file tasks.
                    return;
                }
                
                trackInfoItem = item; // Continuation needed.
                TrackInfoCallback callback = new Audio71247TrackInfoLoadedCallback(this, item);
                
                // Asset tracks are opened from the app's assets under the playlist folder;
                // example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while an empty
                // folder opens "a.mp3".
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String assetFilePath = item.uri;
                        String folderPath = playlist != null ? playlist.folder : null;
                        assetFilePath = folderPath != null && !"".equals(folderPath) ? 
                            folderPath + "/" + assetFilePath : assetFilePath;
                        AssetFileDescriptor assetFd = getAssets().openFd(assetFilePath);
                        task.execute(new AssetFileDescriptor[]{assetFd});
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the basic info is shown with empty
                        // metadata instead of leaving the progress dialog up.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null; // No continuation possible.

                        // Show the default track info.
                        Handler handler = uiHandler;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                
                // Any other track is read by uri with the file metadata task.
                FileMetadataTask task = new FileMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
            }
            else
            {
                // No selected track.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        // Menu checks follow the stored modes rather than the playlist fields.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int checkedResId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(checkedResId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unlisted mode check the "off" item.
                int checkedResId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    checkedResId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedResId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = subMenu.findItem(checkedResId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        // The request code is the menu group set in requestSoundPermission, and the track comes
        // from pendingTrackIndex.
        switch (requestCode)
        {
            case MENU_GROUP_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } 
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } 
                break;
            case MENU_GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } 
                break;
            default:
                // Other request codes go to super.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // Pending values are cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable playlists are refreshed when the screen comes back.
        if (!playlistExpandable)
            return;
        
        AdHelper.reset();
        PlaylistStatus playlistStatus = Audio71247_PlaylistManager.readStatus(this);
        // An EXPANDED status triggers a new expansion; a SAVED status reloads the file with the
        // one-day maximum age.
        if (playlistStatus == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (playlistStatus == PlaylistStatus.SAVED)
        {
            // Reload the saved playlist.
            loadPlaylist(24 * 60 * 60 * 1000L);
        }
    }
    
    /**
     * Restores the specified state information.
     * @param state The state information to restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept across a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the instance state.
     * @param outState The Bundle into which to place any instance data to save.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Written only when a fetch is pending, so onCreate reads null otherwise and no fetch is
        // assumed.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored offset is not saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save trackInfo details.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Save progress-related state details.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // Save track status.
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Read on every start so a preference change applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(Audio71247.this);
        
        if (!serviceBound)
        {
            // The START intent binds with auto-create, which creates the service if it is not
            // running.
            if (!bindRequested)
            {
                bindRequested = true;
                Intent intent = new Intent(
                    "com.pridetia.quranaudiolengkap30juz.audio.action.START", null, Audio71247.this,
                    AudioService.class);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        // Each receiver is registered once per start; onStop unregisters it and nulls the field so
        // the next start registers a new one.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Show the seekbar position.
        refreshPlaybackUi();
    }
    
    /**
     * Saves the playlist, unbinds the audio service and unregisters the receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        // Expandable playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio71247_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        // A running cache sync is cancelled since its results would arrive after the screen
        // stopped.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets bindRequested so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after restart.
        titleView = null;
        seekBar = null;
        
        // The progress indicator is hidden so it does not stay expanded across a stop.
        hideRefreshItem();
    }
    
    /**
     * Applies the toolbar color scheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves the control bar's background unchanged.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }
        // The toolbar's text color becomes the accent; -1 makes applyThemeColor resolve it from
        // the theme.
        applyThemeColor(textColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView()
    {
        // The layout must contain the music_controls stub and the recycler view that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Shows the refresh progress, or remembers to show it once the menu item exists.
     */
    private void showRefreshItem()
    {
        // With the menu item present the indicator expands now; without it progressPending is set
        // so onCreateOptionsMenu expands it later.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        progressPending = refreshItem == null;
    }

    private void hideRefreshItem()
    {
        // Also drops any deferred request to show the indicator.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service state.
     */
    private void refreshPlaybackUi()
    {
        // Get the seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Looked up on every call; without a seek bar in the layout nothing is refreshed.
        if (seekBar == null)
            return;

        // The live state is shown only for this screen's list; any other case falls through to the
        // no-track reset.
        if (audioService != null && isCurrentTrack())
        {
            seekBar.setEnabled(true);
            
            if (audioService.hasTrack())
            {
                // The seek bar range is the service's duration, in the same units as the positions
                // it reports.
                seekBar.setMax(audioService.getDuration());
                
                // The title is replaced only when it is unset or shows no_track, so an error
                // message stays visible.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                
                int currentPosition = audioService.getCurrentPosition();
                String currentTime;
                // A position of -1 shows as 0 and "0:00".
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                
                int duration = audioService.getDuration();
                String totalTime;
                if (duration != -1)
                    totalTime = TimeFormatter.format(duration);
                else
                    totalTime = "0:00";
                
                setTotalTimeText(totalTime);
                
                // While playing, progressUpdater is scheduled one second ahead and keeps
                // rescheduling itself.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            
            // A new listener is attached on every refresh.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                {
                    // Only user drags seek; programmatic setProgress calls are ignored here.
                    if (fromTouch == false)
                        return;
                    
                    if (audioService != null)
                    {
                        // The service seeks only while this is its list, but the time text follows
                        // the drag either way.
                        if (isCurrentTrack())
                            audioService.seekTo(progress);
                        
                        String currentTime = TimeFormatter.format(progress);
                        setCurrentTimeText(currentTime);
                    }
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            };
            
            seekBar.setOnSeekBarChangeListener(listener);
            
            // Shows the pause button while the service is playing.
            updatePlayPauseButtons(audioService.isPlaying()); // Show pause icon when isPlaying.
            return;
        }
        
        // Resets everything to the no-track state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlinking();
        
        // Refresh the list view.
        RecyclerView listView = recyclerView;
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71247.PlaylistManager.action.SAVE", null, this,
            Audio71247_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71247_playlist.json");
        // The list is set on the manager before the SAVE intent is sent, since the manager takes
        // the list from there, not from the intent.
        Audio71247_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private Runnable progressUpdater = new Runnable() 
    {
        @Override
        public void run()
        {
            // With no service, the updater stops rescheduling.
            if (audioService == null)
                return;
            
            // A null seek bar, as after onStop, also ends the updates.
            if (seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                
                // Rescheduling continues only while the service is playing, so pausing ends the
                // loop at the next tick.
                if (audioService.isPlaying())
                {
                    // Refresh every second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Stops the current time blinking behavior.
     */
    private void stopTitleBlinking()
    {
        if (titleBlinker != null)
        {
            // Blinking stops only when the time view has been found; the view is then made visible
            // so it is not left hidden by the last blink.
            if (currentTimeView != null)
            {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the set ringtone service results; they need no handling here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Its onReceive body is empty, so ringtone results and errors are received without any UI
         * change.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}

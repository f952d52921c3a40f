/*
 * Shows a list of audio tracks with a bar of playback controls, and drives playback by binding to
 * AudioService and sending it action intents. The playlist is either built at once from resource
 * arrays in onCreate or, when those arrays are expandable, loaded, expanded and saved by
 * Audio71307_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the title, seek bar, time labels and
 * play/pause buttons in step with the service, but only while the service holds a playlist
 * matching the one shown here. Receivers and the service binding are set up in onStart and
 * released in onStop, so service and view fields may be null between those calls. Context-menu
 * actions that set a ringtone, notification or alarm sound pass through the write-settings and
 * storage permission checks, keeping the chosen action and list position in pendingPermissionType
 * and pendingItemIndex across each permission round trip.
 */
package com.pridetia.quranaudiolengkap30juz;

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
 * Serves as its own click, item-click and context-menu listener, which is why refreshPlaylistList
 * passes this activity to the PlaylistAdapter three times.
 */
public class Audio71307 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // App-specific constants
    private static final String PLAYLIST_FILENAME = "Audio71307_playlist.json";
    /**
     * Name of the SharedPreferences file that holds the repeat and shuffle modes; the list scroll
     * position goes to the activity's own getPreferences file instead.
     */
    private static final String PRIVATE_PREF = "com.pridetia.quranaudiolengkap30juz.AudioActivity";
    /**
     * Sent as the maximum age to the playlist manager on load; onCreate sends 0 instead when the
     * track info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;  // 24 hours
    /**
     * Identifier given to every playlist this activity builds, both in onCreate and in
     * expandPlaylist, and sent with the auto-play intent as PLAYLIST_ID.
     */
    private static final String PLAYLIST_UUID = "Audio71307/playlist_496147_504518_71307";
    /**
     * Cache file the cache service loads when it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Second cache file that the cache service merges into the loaded cache and then deletes when
     * it connects.
     */
    private static final String CACHE_FILENAME_MINE = "Audio71307_cache.dat";
    /**
     * Context menu group ids: each menu item's group id names the action and its item id carries
     * the list position, and onContextItemSelected reads both back.
     */
    private static final int ITEM_TITLE_MENU_ID = 6;
    private static final int RINGTONE_MENU_ID = 1;
    private static final int NOTIFICATION_SOUND_MENU_ID = 2;
    private static final int ALARM_SOUND_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    /**
     * Group ids for the cache actions handled in onContextItemSelected; onCreateItemContextMenu
     * adds only the groups above.
     */
    private static final int CACHE_AUTOPLAY_MENU_ID = 11;
    private static final int CACHE_DOWNLOAD_MENU_ID = 12;
    private static final int CACHE_ERASE_MENU_ID = 13;
    private static final int CACHE_PLAY_MENU_ID = 14;
    private static final int CACHE_STREAM_MENU_ID = 15;
    private static final int CACHE_PAUSE_MENU_ID = 16;
    private static final int CACHE_STOP_MENU_ID = 17;
    private static final int CACHE_RESET_MENU_ID = 18;
    private static final int CACHE_DELETE_MENU_ID = 19;
    /**
     * Codes for the three sound types; they are used as the requestCode of requestPermissions, so
     * onRequestPermissionsResult can tell which sound to set from the code alone.
     */
    private static final int SET_RINGTONE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_PERMISSION = 2;
    private static final int SET_ALARM_PERMISSION = 3;
    /**
     * Request code for the write-settings screen; onActivityResult matches it to resume a pending
     * sound action.
     */
    private static final int SYSTEM_SETTINGS_REQUEST_CODE = 50;

    // Application state
    private Playlist playlist;
    /**
     * Cache sync task cancelled and cleared in onStop.
     */
    private CacheSyncTask infoTask;
    /**
     * Last title written to the now-playing area; it is saved in the bundle and compared with the
     * no_track string to decide whether later updates may overwrite it.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * starts the progress once the refresh item can be found.
     */
    private boolean refreshing;
    /**
     * True when the track arrays can be expanded by the playlist manager; this decides whether
     * onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is shown; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo = false;
    /**
     * Set on a fresh launch that did not come from the notification; whichever of
     * onServiceConnected or refreshPlaylistList first has both a playlist and a bound service
     * consumes it.
     */
    private boolean autoStartPending;
    /**
     * Track index from the AutoPlayTrack extra; -1 means no track was requested or the request was
     * already used.
     */
    private int autoPlayTrackIndex = -1;
    private int pendingPermissionType = -1;  // Used with pendingItemIndex associate a context menu action with a position in the list

    /**
     * List position for the pending sound action, or -1 when none is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick taps replace the shown text instead of queuing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, previous and next and for the title and time text; applyThemeColors
     * replaces it with the toolbar colour.
     */
    private int defaultTint = 0xdfffffff;
    private int toolbarColor;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
     * from defaultTint through the toolbar theme.
     */
    private int themedTint = 0xdfffffff;
     /**
      * String resource id of the app name, used for share text when no track text is available; -1
      * means not yet looked up.
      */
     int fallbackTitleRes = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingCache;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    private static boolean sFirstRun = true;

    // Audio service
    private AudioService audioService;
    /**
     * serviceBound is set once the connection arrives and serviceBinding while a bind request is
     * in flight; together they keep onStart from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Flags that decide which sound and share entries onCreateItemContextMenu adds.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is shown as an action button; when false it is removed from the
     * options menu.
     */
    private boolean showShareItem = true;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    View infoDialogView;

    // Cache management
    private boolean cacheBound;
    /**
     * Set only by cacheConnection; when it is null, most cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track info dialog data
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, reapplied after the description is laid out.
     */
    int infoScrollY;
    /**
     * Item whose metadata is being fetched; it must be set before showDialog(3) because
     * onPrepareDialog reads it to start the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * A live-stream URI equal to this value skips the stream-info fetch in onPrepareDialog;
     * volatile so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    // Helpers
    private boolean retainingInstance;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // UI and display
    private LocalBroadcastManager broadcastManager;
    /**
     * Alternates on each blink tick to show or hide the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so posted work such as
     * removeDialog and the track info update runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh menu item; null until the options menu is built or when the menu has no refresh
     * item.
     */
    private MenuItem refreshItem;

    // Playback controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Each tick flips the current-time label between visible and invisible, which makes the time
     * blink while playback is paused; stopTimeBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // ---------------------------------------------------------------------
    // LIFECYCLE: onCreate and onSaveInstanceState
    // ---------------------------------------------------------------------

    /**
     * Called when the activity is starting.
     * @param savedInstanceState If the activity is being re-initialized after a configuration change,
     *                           this bundle contains the most recent data supplied to onSaveInstanceState().
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Views looked up below come from the content view; this class supplies
        // R.layout.audio_main through setContentView().
        super.onCreate(savedInstanceState);

        // Broadcasts from the audio service, ringtone service and playlist manager are local to
        // the app and arrive through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title on the toolbar
        setToolbarTitle(R.string.Audio71307_activity_title);

        // Setup handler for music controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is found only while it has not yet been inflated.
        if (stub != null) {
            // It's tempting to set the ViewStub's onInflateListener and handle all setup that way, but setContentView could be called twice, in which case the view would not be valid the second time.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            // onToolbarSwatchReady looks it up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the inflated root; with no view the stub is hidden so it takes no
            // space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // These fields may already hold views, and are looked up only when still empty.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Previous and next are not kept in fields; they only need the click listener.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Get a reference to the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not change with the adapter contents, so
        // item changes do not trigger a new layout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Remember the app name resource, used in building share text
        if (fallbackTitleRes == -1) {
            // Looked up once; the share paths use it to build fallback text with the app name.
            fallbackTitleRes = AppInfo.getAppNameResId(this);
        }
        final Intent intent = getIntent();

        // Restore saved state, if available
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The bundle key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing track info, so the playlist is loaded below
            // without an age limit.
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service has bound and refreshPlayerUi
            // runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The saved value is the refreshing flag; onCreateOptionsMenu starts progress when it
            // is true.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine whether we should start playing automatically
        if (intent != null) {
            // -1 means no track was requested, or the activity is being recreated.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        }
        // Auto-start is set only on a fresh start, so rotation or a return from the notification
        // does not start playback again.
        if (savedInstanceState == null && (intent == null || !intent.getBooleanExtra("fromNotification", false))) {
            autoStartPending = true;
        }

        // If playlist manager is already loading the playlist, don't do it again
        if (!Audio71307_PlaylistManager.isLoading(this)) {

            // Load or expand playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71307_track_types, R.array.Audio71307_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // useMaxAge is false when either copy says track info was showing, so the saved
                // playlist is loaded with age 0 instead of the 24-hour limit.
                final boolean useMaxAge = !this.showingTrackInfo && !showingTrackInfo;
                loadPlaylist(useMaxAge ? PLAYLIST_MAX_AGE_MILLISECS : 0L); // Load existing playlist if available.
            }
            else {
                // Non-expandable arrays are built into a playlist right away, with the id, the
                // saved shuffle and repeat modes and this class as owner.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_UUID;
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio71307_track_files, R.array.Audio71307_track_titles, R.array.Audio71307_track_descriptions, R.array.Audio71307_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // On a first creation audioService is still null here, so the auto-play part of
                // refreshPlaylistList is skipped and onServiceConnected does it later.
                refreshPlaylistList();
            }
        }
        else {
            // Only a fresh start needs the flags; a recreated activity has them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71307_track_types, R.array.Audio71307_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so this only sets refreshing and onCreateOptionsMenu
            // shows the progress later.
            if (Audio71307_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
       AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Get colors from theme
        applyThemeColors(-1);
    }

    /**
     * Saves and restore transient state.
     * @param outState The bundle in which to save the data, which will be passed back to the activity in onCreate() and onRestoreInstanceState().
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info dialog state
        if (trackInfoItem != null) {
            // Written only while a fetch is in progress; onCreate treats its presence as a showing
            // dialog.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only when it is shown; otherwise no key
        // is written and onCreate reads the default 0.
        if (showingTrackInfo && infoDialogView != null) {
            final View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // Save other state
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Every value is restored in onCreate; this override adds nothing beyond the default
     * view-state restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ---------------------------------------------------------------------
    // LIFECYCLE: onStart and onStop
    // ---------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
            // audioConnection.onServiceConnected.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for intents from AudioService
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register for intents from SetRingtoneService
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for intents from PlaylistManager
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Initial update
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            if (!Audio71307_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache sync task
        if (infoTask != null) {
            // cancel(true) interrupts the background work; onPostExecute then does not run.
            infoTask.cancel(true);
            infoTask = null;
        }

        // Detach from audio service
        if (serviceBound) {
            // An explicit unbind does not call onServiceDisconnected, so both flags are reset
            // here; audioService keeps its last value until onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to views
        titleView = null;
        seekBar = null;
        // Collapses any refresh spinner and clears refreshing, so a restart does not resume a
        // stale progress display.
        stopRefreshProgress();
    }

    // ---------------------------------------------------------------------
    // LIFECYCLE: onPause, onResume, and onRestart
    // ---------------------------------------------------------------------

    /**
     * Called as part of the activity lifecycle when an activity is going into the background, but has not (yet) been killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row so restoreListScroll can return to it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called after your activity has been stopped, prior to it being started again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, the playlist is expanded again if the manager's last result was an expansion,
        // or reloaded with the age limit if it was a save.
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio71307_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    // ---------------------------------------------------------------------
    // LIFECYCLE: onDestroy, onActivityResult
    // ---------------------------------------------------------------------

    /**
     * Called when the Activity is finished.
     */
    @Override
    public void onDestroy() {

        // Cancel task that gets meta data
        if (metadataTask != null) {
            // cancel(true) interrupts the fetch so its callback does not update a destroyed
            // activity.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;


        // Dropped here rather than in onStop, so the receivers and controls can use it until
        // destruction.
        audioService = null;
        // Stops the blink timer and leaves the time label visible.
        stopTimeBlink();
        super.onDestroy();
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with, the resultCode it returned, and any additional data from it.
     *
     * @param requestCode code identifying the request that this result came from
     * @param resultCode code indicating the result of the incoming activity result
     * @param intent data returned if resultCode is RESULT_OK
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: the permission is checked directly rather than
        // through resultCode.
        if (requestCode == SYSTEM_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both pending values must be set; the sound action then continues with the
                // storage permission check.
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermissionCheck(pendingPermissionType, pendingItemIndex);
                }
            } else {
                // Permission denied - clear pending values
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass still gets the result for any other request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the user is leaving the current top Activity. This will not be called when a Dialog pops up or if the Activity is killed by Android.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // ---------------------------------------------------------------------
    // LIFECYCLE: onRetainCustomNonConfigurationInstance
    // ---------------------------------------------------------------------

    /**
     * Called by the system, as part of destroying an activity due to a configuration change, when it is known that a new instance will immediately be created for the new configuration.
     * @return the object to retain
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // ---------------------------------------------------------------------
    // LIFECYCLE: onCreateOptionsMenu
    // ---------------------------------------------------------------------

    /**
     * Initializes the options menu.
     * @param menu The options menu in which you place your items.
     * @return true to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu items for use in the action bar
        final MenuInflater inflater = getMenuInflater();
        // Items are inflated first and then removed or changed according to the share and refresh
        // flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make share item an action button if enabled
        if (showShareItem) {
            // Share becomes an always-visible action button with its own icon.
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Determine whether to show refresh menu item
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            // Without expansion there is nothing to refresh, so the item is removed and
            // refreshItem stays null.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called prior to displaying this menu.
     * @param menu The options menu to update, as needed.
     * @return true to display the updated menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Set indicator for current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The mode items live in submenus, and the checked state is set on the submenu item that
        // matches the current mode.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle_mode_on item.
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set indicator for current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int currentModeId;
                // The repeat mode comes from the saved preference first; an unknown value is shown
                // as off.
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        currentModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentModeId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(currentModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // ---------------------------------------------------------------------
    // Save playlist
    // ---------------------------------------------------------------------

    /**
     * Request that the PlaylistManagerService save the playlist to persistent storage.
     */
    private void savePlaylist() {
        // Only the filename goes in the intent; the playlist itself is handed over through
        // setLoadedPlaylist before the service starts.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.action.SAVE", null, this, Audio71307_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio71307_PlaylistManager.setLoadedPlaylist(playlist);  // Give service faster way to get playlist data (no parcel to rebuild)
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which makes
     * PlaylistManagerReceiver expand the arrays instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.action.LOAD", null, this, Audio71307_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // onCreate passes either the 24-hour limit or 0 here, and onRestart passes the limit.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    // ---------------------------------------------------------------------
    // Method for PlaylistAdapter.ItemClickListener
    // ---------------------------------------------------------------------

    /**
     * Called when a list item is clicked.
     * @param position the position of the item in the list
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

	/**
	 * Play the clicked track.
	 * @param position the position of the item in the list
	 */
	private void playTrack(int position) {
		// Tell the playlist which track is playing
		if (playlist != null) {
			// The index is set even when the service is not bound, so the list still records the
			// chosen track.
			playlist.setCurrentIndex(position);
		}
		
		// Check if the track is playable
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so the index must be valid for the adapter's playlist.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			// Configure service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			
			// Start or restart playing
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next title update look it up again.
			titleView = null;
			
			// Bind if the service is not bound yet, otherwise force an update
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

    // ---------------------------------------------------------------------
    // Methods for onOptionsItemSelected
    // ---------------------------------------------------------------------

    /**
     * Handle user selection of options menu items.
     * @param item The menu item that was selected.
     * @return true if the event was handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // Refresh playlist - force refresh
            case R.id.refresh: {
                // The scroll position is saved first because the expanded list restores it when it
                // is shown.
                saveListState();
                // Rebuilds the playlist from the resource arrays and shows refresh progress until
                // PLAYLIST_EXPANDED or an expansion error arrives.
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // Share currently playing episode
            case R.id.share: {
                // The share text comes from the service while it has a track, otherwise from the
                // shown playlist's current item, otherwise from the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string is not shared; for a remote item the
                    // URI is added after a space.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText wraps the title, year, album, artist and remote URI in
                    // the listening_to string.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text at this point is replaced by the listening_to string with the app
                // name.
                shareText = shareText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes)) : shareText;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            }
            break;


            // Set the repeat mode to 'none'
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; with none the item is not marked handled and
                // reaches the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            // Set the repeat mode to 'one track'
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            // Set the repeat mode to 'all tracks'
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // Set shuffle mode to 'sequential'
            case R.id.shuffle_mode_off:
                // The shuffle cases leave handled false, so the selection is also passed to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Set shuffle mode to 'shuffle'
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // This item only shows a message; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

                case R.id.stop:
                // The stop intent goes to the service's class only when a service reference
                // exists; the item counts as handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        // Unhandled items go to the superclass, which may handle navigation items.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------------
    // Dialogs
    // ---------------------------------------------------------------------

    /**
     * Create dialog with information about the currently selected track.
     * @param id specifies which dialog to prepare
     * @return An new Dialog object.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            // Dialog 2 shows the track info; its view is kept so onPrepareDialog can fill it and
            // the scroll can be saved.
            case 2:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a dismissed dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is the indeterminate progress shown while metadata loads.
            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of the info dialog is shown only when its text is non-empty; otherwise its
        // heading, divider and text are hidden.
        if (id == 2) {
            if (showingTrackInfo && infoDialogView != null) {
                final TextView tv = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title is replaced by the track_has_no_title string.
                    final String title = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }

                final View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                final View artistLine = infoDialogView.findViewById(R.id.artist_line);
                final TextView artistTV = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTV != null) {
                        artistTV.setText(infoArtist);
                        artistTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTV != null) artistTV.setVisibility(View.GONE);
                }

                final View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                final View albumLine = infoDialogView.findViewById(R.id.album_line);
                final TextView albumTV = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTV != null) {
                        albumTV.setText(infoAlbum);
                        albumTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTV != null) albumTV.setVisibility(View.GONE);
                }

                final View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                final View yearLine = infoDialogView.findViewById(R.id.year_line);
                final TextView yearTV = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTV != null) {
                        yearTV.setText(infoYear);
                        yearTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTV != null) yearTV.setVisibility(View.GONE);
                }

                final View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTV = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTV != null) {
                        shoutcastTV.setText(infoShoutcast);
                        shoutcastTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTV != null) shoutcastTV.setVisibility(View.GONE);
                }

                final View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                final View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                final TextView descriptionTV = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTV != null) {
                        descriptionTV.setText(infoDescription);
                        descriptionTV.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied only when a description is shown,
                        // since that section holds the long content.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            final ScrollView finalScrollView = scrollView;
                            // Posting defers the scroll until the dialog has been laid out;
                            // scrolling before layout has no content height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalScrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTV != null) descriptionTV.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // For live streams, stream info is fetched only when the URI differs from
                // lastBadHtml; a matching URI shows the dialog with empty metadata at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        // Get stream info
                        final StreamInfoTask streamTask = new StreamInfoTask(new Audio71307MetadataListener(this, audioItem));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    final String uri = audioItem.uri;

                    // Get track info
                    final TrackInfoCallback callback = new Audio71307TrackInfoLoadedCallback(this, audioItem);

                    // Assets are opened through the AssetManager, with the playlist folder as path
                    // prefix; for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        // Get metadata from asset
                        final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String path = uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            final AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Get metadata from file
                        final FileMetadataTask fileTask = new FileMetadataTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{uri});
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog removes itself as soon as it is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Menu: onCreateContextMenu and onContextItemSelected
    // ---------------------------------------------------------------------

    /**
     * Method for PlaylistAdapter.ContextMenuListener. Fills the context menu for the list item at {@code position}.
     * @param menu The context menu that is being built.
     * @param position The position of the list item whose context menu is being built.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The list position is stored as the item id, which onContextItemSelected reads
                // back.
                menu.add(ITEM_TITLE_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a context menu option for the list item is selected. The menu item's group id determines what to do.
     * @param item The context menu item that was selected.
     * @return true if the item selection was consumed (handled), false otherwise.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item ids carry the list position set in onCreateItemContextMenu.
        final int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case ITEM_TITLE_MENU_ID:
                    // Put up the track info dialog
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case RINGTONE_MENU_ID:
                    if (ringtoneEnabled) {
                        // When settings can already be written, the storage permission check runs
                        // at once; otherwise the action waits for the write-settings screen.
                        if (canWriteSettings()) {
                            // Permission already granted
                            setSoundWithPermissionCheck(SET_RINGTONE_PERMISSION, index);
                        } else {
                            // Store pending action and request permission
                            requestWriteSettingsAndSet(SET_RINGTONE_PERMISSION, index);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_MENU_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // Permission already granted
                            setSoundWithPermissionCheck(SET_NOTIFICATION_PERMISSION, index);
                        } else {
                            // Store pending action and request permission
                            requestWriteSettingsAndSet(SET_NOTIFICATION_PERMISSION, index);
                        }
                    }
                    break;
                case ALARM_SOUND_MENU_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // Permission already granted
                            setSoundWithPermissionCheck(SET_ALARM_PERMISSION, index);
                        } else {
                            // Store pending action and request permission
                            requestWriteSettingsAndSet(SET_ALARM_PERMISSION, index);
                        }
                    }
                    break;
                case SHARE_MENU_ID:
                    if (shareEnabled) {
                        // A share intent is sent only when the playlist and the item exist; each
                        // missing piece shows its own error message.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                shareText = shareText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes)) : shareText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Downloads the track with auto-play: when the download finishes, the cache
                // service can fire a PendingIntent that plays this index in AudioService.
                case CACHE_AUTOPLAY_MENU_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items can be cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the play and load intents are not merged with other pending intents
                            // that carry the same action.
                            final int pendingIntentId = IdGenerator.next();
                            final Playlist templist = playlist;
                            final String title = audioItem.title;

                            // Pending intent to start playback after caching is complete
                            final Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (templist != null) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", templist.id);
                            }
                            // The play intent carries this playlist's id, the manager's action
                            // prefix and a pending load intent, so the playlist can be found or
                            // reloaded when playback begins.
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71307_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio71307_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the auto-play extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with no auto-play, by direct call or by intent depending on
                // whether the cache service is bound.
                case CACHE_DOWNLOAD_MENU_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;

                            // Download only (no autoplay)
                            if (audioCacheService != null) {
                                audioCacheService.downloadSimple(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Removes the cached copy, by direct call or by intent.
                case CACHE_DELETE_MENU_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // This variant acts only when the cache service is bound and sends no intent
                // otherwise.
                case CACHE_ERASE_MENU_ID:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                    break;

                // Play and stream both start the track through playTrack.
                case CACHE_PLAY_MENU_ID:
                case CACHE_STREAM_MENU_ID:
                    // Start playing track
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                case CACHE_PAUSE_MENU_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CACHE_STOP_MENU_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // When the chosen row is playing in the service it is sought to 0 and its cache
                // progress cleared; for any other row only the cache progress is cleared, which
                // needs the cache service.
                case CACHE_RESET_MENU_ID:
                    boolean didReset = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                final String cacheKey = playlist.getUri(index);
                                audioCacheService.setProgress2(cacheKey, 0);
                            }
                            didReset = true;
                        }
                        else if (audioCacheService != null) {
                            final String cacheKey = playlist.getUri(index);
                            audioCacheService.setProgress2(cacheKey, 0);
                            didReset = true;
                        }
                        // The list is redrawn only after a reset so rows show the cleared
                        // progress.
                        if (didReset) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every matched group returns true, whether or not its action ran.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // ---------------------------------------------------------------------
    // Implementation of View.OnClickListener
    // ---------------------------------------------------------------------

    /**
     * Called when a view has been clicked.
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands this playlist to the service and sends the play intent with the current
            // index, or 0 when no playlist exists.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Configure service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start or restart playing
                    final Intent notificationIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    notificationIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    notificationIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(notificationIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the shown list moves its current index and redraws, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Method for AndromoActivity
    // ---------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Loads the content ad once delayed ad loading is allowed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again once delayed ad loading is allowed.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71307_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns an array of strings with the class names of links parent activities.
     * @return array of strings with fully qualified activity class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     * @param swatchColor the background color, or -1 if none
     * @param tintColor the tint for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // -1 means no swatch, and the controls keep their background; the tint is applied in both
        // cases.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ---------------------------------------------------------------------
    // Methods for AudioService
    // ---------------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; later steps check audioService for
            // null before use.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // Start paused blink
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // See if playlist has changed while the service was unbound
            if (playlist != null && audioService != null) {
                final Playlist temp = audioService.getPlaylist();
                // A service with a non-empty matching list is adopted so both sides share one
                // object; a service with no list or an empty one receives this list; a
                // non-matching list is left alone.
                if (temp != null && temp.size() != 0) {
                    if (playlist.matches(temp)) {
                        playlist = temp;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                }
                else {
                    // Tell the service to use our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Check for auto-play
                boolean playing = playlist.matches(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped or paused on another list; for
                // example, paused on this playlist gives false and the pause is kept.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playing);
                if (autoPlayTrackIndex >= 0) {
                    // An explicit AutoPlayTrack index wins over the plain auto-start, and either
                    // is consumed once. Like refreshPlaylistList, this path plays only when the
                    // service is stopped, or paused on another playlist. Whichever path first has
                    // both a playlist and a bound service uses the flags.
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }

            // The indicators show the saved modes, or the playlist's or service's when no
            // preference applies.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Sets the track title in the now playing area.
     * @param title the title to show
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text survives recreation
        // and guides later updates.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets tracking elapsed time in the now playing area.
     * @param text the text to display
     */
    private void setCurrentTimeText(final String text) {
        // The label is looked up once and cached; onStop does not clear this cache.
        TextView tv = currentTimeView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.time_current);
            currentTimeView = tv;
        }
        if (tv != null) {
            tv.setText(text);
        }
    }

    /**
     * Update track position in the now playing area.
     */
    final private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Runs every second while the service plays, by posting itself again; it stops once
            // playback stops or the seek bar reference is cleared.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // -1 means no position is known; the bar is set to -1, which SeekBar clamps to
                    // 0, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets track total time in the now playing area.
     * @param text the text to display
     */
    private void setTotalTimeText(final String text) {
        // The label is looked up once and cached, as for the current time.
        TextView tv = totalTimeView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.time_total);
            totalTimeView = tv;
        }
        if (tv != null) {
            tv.setText(text);
        }
    }

    /**
     * Handles intents from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast. During this time you can use the other methods on BroadcastReceiver to view/modify the current result values. This method is always called within the main thread of its process, unless you explicitly asked for it to be scheduled on a different thread using registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter, java.lang.String, android.os.Handler).
         * When it runs on the main thread you should never perform long-running operations in it (there is a timeout of 10 seconds that the system allows before considering the receiver to be blocked and a candidate to be killed). You cannot launch a popup dialog in your implementation of onReceive().
         * If this BroadcastReceiver was launched through a <receiver> tag, then the object is no longer alive after returning from this function. This means you should not perform any operations that return a result to you asynchronously. If you need to perform any follow up background work, schedule a JobService with JobScheduler.
         * If you wish to interact with a service that is already running, you can use peekService(Context, Intent).
         * The Intent filters used in registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter) and in application manifests are not guaranteed to be exclusive. They are hints to the operating system about how to find suitable recipients. It is possible for senders to force delivery to specific recipients, bypassing filter resolution. For this reason, onReceive() implementations should respect the contract of their filters if they have any reason to avoid handling unexpected Intents.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A null action matches none of the branches and does nothing.
            final String action = intent.getAction();

            // Show only if the same playlist is playing
            if (!isPlayingCurrentPlaylist()) {

                // Different playlist is playing
                return;
            }

            // The state extra is parsed by Enum.valueOf, which throws for an unknown name and for
            // a missing extra.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                switch (newState) {
                    // Stopped resets the bar and labels and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button and the now-playing text before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused swaps to the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // refreshPlayerUi restarts the progress updater and redraws the bar for the
                    // playing track.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, which can show per-track playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar reference is set.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown unless the service is stopped and the title shows
                // something other than no_track, in which case the title is blanked; empty or
                // missing text shows no_track.
                final String titleString = nowPlayingText != null && nowPlayingText.length() != 0 ?
                        audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) ?
                                "" : nowPlayingText :
                        getString(R.string.no_track);
                setTrackTitle(titleString);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; with no message the title is kept.
                final String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void stopTimeBlink() {
        // Nothing happens until the current-time label has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggle play and pause button visibility
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playback is running and the service holds this
        // playlist; otherwise the play button shows.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the audio service is playing the current playlist, false otherwise.
     * @return true if the audio service is playing the current playlist, false otherwise
     */
    private boolean isPlayingCurrentPlaylist() {
        // True for a paused or stopped service too, as long as it holds a playlist matching this
        // one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Handles intents from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast. During this time you can use the other methods on BroadcastReceiver to view/modify the current result values. This method is always called within the main thread of its process, unless you explicitly asked for it to be scheduled on a different thread using registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter, java.lang.String, android.os.Handler). When it runs on the main thread you should never perform long-running operations in it (there is a timeout of 10 seconds that the system allows before considering the receiver to be blocked and a candidate to be killed). You cannot launch a popup dialog in your implementation of onReceive().
         * If this BroadcastReceiver was launched through a <receiver> tag, then the object is no longer alive after returning from this function. This means you should not perform any operations that return a result to you asynchronously. If you need to perform any follow up background work, schedule a JobService with JobScheduler.
         * If you wish to interact with a service that is already running, you can use peekService(Context, Intent).
         * The Intent filters used in registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter) and in application manifests are not guaranteed to be exclusive. They are hints to the operating system about how to find suitable recipients. It is possible for senders to force delivery to specific recipients, bypassing filter resolution. For this reason, onReceive() implementations should respect the contract of their filters if they have any reason to avoid handling unexpected Intents.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Gives a newly loaded or expanded playlist to the audio service, keeping the service's current item where possible.
     * @param loadedList the new playlist
     */
    private void syncServicePlaylist(final Playlist loadedList) {
        // Runs only with a bound service and a non-null list.
        if (audioService != null && loadedList != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This checks whether the service holds a separate instance from the new list.
                // When it does and the service's list is not the same playlist, the method
                // returns at once. The service keeps whatever other playlist it holds.
                if (servicePlaylist != loadedList) {
                    if (!servicePlaylist.matches(loadedList)) {
                        return;
                    }
                    // Keep the current item: by position, by item, or by file name
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            itemIndex = loadedList.indexOf(currentItem);
                            if (itemIndex == -1) {
                                // Use file name to find item
                                itemIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            itemIndex = -1;
                        }
                    }
                    // When no index is found, the new list keeps its own current index.
                    if (loadedList.isValidIndex(itemIndex)) {
                        loadedList.setCurrentIndex(itemIndex);
                    }
                }
                // The service's playback state is copied whether the lists are the same object or
                // only matching.
                loadedList.playbackState = audioService.getState();
            }

            // Tell the audio service to play the new list
            audioService.setPlaylist(loadedList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles broadcasts from the PlaylistManagerService.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceWasPlaying;
            Playlist.RepeatMode currentRepeatMode;
            Playlist.ShuffleMode currentShuffleMode;

            final String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get service playing status
                serviceWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Save the current repeat and shuffle mode
                currentRepeatMode = getRepeatMode();
                currentShuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static field rather than in the
                // intent.
                final Playlist loadedList = Audio71307_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update UI (also does the right thing if service isn't bound)
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save new playlist
                    savePlaylist();

                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // Start blinking the playback time if paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }


            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check if the service is playing current list
                serviceWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Save the current repeat and shuffle mode
                currentRepeatMode = getRepeatMode();
                currentShuffleMode = getShuffleMode();

                // Get the expanded list returned from the service
                final Playlist loadedList = Audio71307_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update UI (also does the right thing if service isn't bound)
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Other stuff
                stopRefreshProgress();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                // The status extra is parsed by valueOf, so it must name a PlaylistStatus
                // constant; only an expansion error changes anything here.
                final String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is loaded first, then the second cache file is merged into it and
            // deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Load the cache and merge in changes from the service
            audioCacheService.load(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(CACHE_FILENAME_MINE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the pending cache session.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Receiver for audio cache status broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Returns true if the cached file with the given name exists.
     * @param fileName the cached file name
     * @return true if the file exists
     */
    private boolean isCachedFilePresent(final String fileName) {
        // False when the cache service is missing or the name is null or empty; otherwise the
        // cache service resolves the name to a path that is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Compares cache records with files on disk and with the service's playback, and redraws the
     * list when any record changed; its activity field must be set before it runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71307 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; a cancelled task does not
            // redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;

            // Needs both a playlist and the cache service.
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, every row is compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String key = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A record marked downloaded is unmarked when caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded) {
                                    // Mark as not downloaded if the file is gone
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File previously downloaded
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are sent to the cache
                                // service again.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    // Resume pending download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    // Item is no longer the current item
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is set to STREAMING, PLAYING or PAUSED from the
                            // service; any other service state leaves the record and the changed
                            // flag as they are.
                            if (playingThisList && isCurrent) {
                                // Update state of the current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Only check whether cached files still exist
                    final int playlistSize = activity.playlist.size();
                    for (int j = 0; j < playlistSize && !isCancelled(); j++) {
                        final AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            final String key = audioItem.uri;
                            if (activity.audioCacheService.contains(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A downloaded record whose file is present and caching enabled is
                                // left unchanged; otherwise it is unmarked.
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Do not change state
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(key, false);
                                }
                                else {
                                    // Records that are neither flagged nor in the DOWNLOADED state
                                    // are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }
    }

    // ---------------------------------------------------------------------
    // Methods for PlaylistManagerService
    // ---------------------------------------------------------------------

    /**
     * Show the refresh indicator in the options menu. The field is only valid if the options menu has been created.
     */
    private void startRefreshProgress() {
        // With the menu built, the refresh item's action view is expanded and the request is done;
        // without it, refreshing marks the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Hides the refresh progress indicator.
     */
    private void stopRefreshProgress() {
        // refreshing is cleared either way, so a later menu build does not start progress again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    // ---------------------------------------------------------------------
    // Audio app specific methods
    // ---------------------------------------------------------------------

    /**
     * Returns a constant to use as the key for event tracking.
     * @return The event key for analytics.
     */
    private static String getEventKey() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call, so this also restores the reference cleared in
        // onStop.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service holds this playlist; otherwise
            // everything is reset to the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, in the same units as the positions
                    // passed to TimeFormatter.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known,
                    // or it shows no_track, so an error message from the service stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int value = audioService.getCurrentPosition();
                    // -1 means no position is known and the bar shows the start.
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    value = audioService.getDuration();
                    setTotalTimeText(value != -1 ? TimeFormatter.format(value) : "0:00");
                    // Starts the once-a-second progress updater while the track plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user drags and only while the service holds this
                // playlist; the label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                        if (isFromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                final boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshPlaylistList() {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as context and listeners; later calls
            // only swap in the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71307));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Returns to the scroll position saved by saveListState.
        restoreListScroll();

        // Mirrors the auto-play step in onServiceConnected: the requested track, or else track 0
        // when auto-start is pending, is played only when the service is stopped or paused on
        // another list, and both flags are then cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoStartPending) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the flags are left as they are.
                return;
            }
            autoStartPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PRIVATE_PREF, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        // The saved preference wins; the fallbacks apply only when the preference lookup yields
        // null, since a missing key reads as SEQUENTIAL.
        mode = loadShuffleModePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        // Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
        mode = loadRepeatModePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF; a stored name that matches no constant makes valueOf
            // throw.
            final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL; a stored name that matches no constant makes
            // valueOf throw.
            final String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private void expandPlaylist() {
        // The manager expands the resource arrays into the playlist handed over below, saves it
        // under the playlist filename and broadcasts PLAYLIST_EXPANDED.
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71307.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71307_PlaylistManager.class);
        Playlist.PlaylistExpander expanderUtil = new Playlist.PlaylistExpander(this);
        expanderUtil.id = PLAYLIST_UUID;
        expanderUtil.source = Playlist.PlaylistSource.AUTOMATIC;
        expanderUtil.shuffleMode = getShuffleMode();
        expanderUtil.repeatMode = getRepeatMode();
        expanderUtil.ownerClassName = getClass().getName();
        // The built list carries the id, modes and owner class; the manager fills in the tracks.
        Playlist temp = expanderUtil.build();
        Audio71307_PlaylistManager.setLoadedPlaylist(temp);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71307_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71307_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71307_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71307_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress stays visible until the expansion result or an expansion error arrives.
        startRefreshProgress();
    }

    /**
     * Returns the 'listening to' text used when sharing a track.
     * @param item the track about to be shared
     * @return the status string
     */
    private String buildNowPlayingText(final AudioItem item) {
        // For example, title "T" with year "1999" and artist "A" but no album gives "T (1999, A)",
        // and a remote item adds a space and its URI.
        String statusText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                final String year = item.year;
                final String album = item.album;
                final String artist = item.artist;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasYear || hasAlbum || hasArtist) {
                    String text = title + " (";
                    if (hasYear) {
                        text += year;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                    }
                    title = text + ")";
                }
                statusText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                statusText = item.uri;
            }
        }
        // The result is wrapped in the listening_to string in every case.
        return getString(R.string.listening_to, statusText);
    }

    private void restoreListScroll() {
        // Reads the activity's own preferences, not the file named by PRIVATE_PREF.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        int listIndex;
        if (layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex != -1 ? listIndex : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state and current track are stored with the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the user to allow writing system settings before setting a sound.
     */
    private void requestWriteSettingsAndSet(int type, int itemIndex) {

        // The pending values are stored first because the answer comes back later in
        // onActivityResult.
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open settings to grant WRITE_SETTINGS permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen opens on this app's own write-settings
                                // entry.
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, or any button other than OK, drops the pending action.
                            default:
                                // Clear pending on cancel
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog drops the pending action as well.
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private void startSetRingtone(final int position, final int type) {

        // Checks in order: external storage, playlist, valid item, not a live stream, and
        // telephony for the ringtone type; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type, and reports back through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setSoundWithPermissionCheck(int permissionType, int itemIndex) {
        // Store pending values
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;

        // Check if we need to request WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system advises a rationale, the user sees an explanation before the
            // request; OK requests the permission with pendingPermissionType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation to user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request permission
                                    ActivityCompat.requestPermissions(
                                            Audio71307.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel everything on cancel
                                    pendingPermissionType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // Request permission directly
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission already granted, proceed
            switch (permissionType) {
                case SET_RINGTONE_PERMISSION:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear pending values after successful operation
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the permission type, and the list position comes from
        // pendingItemIndex; a denial sets nothing.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clear pending values
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    // Check for WRITE_SETTINGS permission
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from Android 6.0 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true; // On older versions, permission is granted at install time
    }

    private void applyThemeColors(int toolbarColor) {
        // -1 takes the primary colour from the toolbar theme; when that theme attribute does not
        // resolve, defaultTint keeps its previous value.
        if (toolbarColor == -1) {

            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                defaultTint = toolbarColor;
            }
        } else {
            defaultTint = toolbarColor;
        }

        // themedTint is the theme's inactive variant of defaultTint, or defaultTint itself when
        // the theme attribute does not resolve.
        themedTint = defaultTint;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themedTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), defaultTint);
        }

        // The parameter hides the toolbarColor field, so the field is not changed here; the views
        // below take the new tints.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTint);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultTint);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(themedTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(themedTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(defaultTint);
        }

    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        // Applies the mode to the service and the playlist, updates the indicator, saves it, then
        // shows the optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the repeat mode
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // The saved mode is what getRepeatMode reads first, so it also applies to the next
                // playlist built.
                edit.commit();
            }
        }

        // Toast mode name
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        // Update shuffle mode on UI thread playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Updating shuffle on background thread playlist is different
        Playlist temp = audioService != null ? audioService.getPlaylist() : null;
        if (temp != null) {
            temp.shuffleMode = shuffleMode;
            // The service's list is shuffled only when hasSameOrder reports a different order from
            // the shown list, or when no list is shown.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !temp.hasSameOrder(playlist) : true)) {
                temp.shuffle();
            }
        }

        // Update shuffle mode on the indicator
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Saved under PLAYLIST_MODE, which loadShuffleModePref reads.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        // Toast mode name
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int newTintColor;
            // Any mode other than SHUFFLE shows the off tint with the plain shuffle icon; SHUFFLE
            // keeps the icon and switches to the active tint.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    newTintColor = themedTint;
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(newTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    newTintColor = defaultTint;
                    indicatorShuffle.setColorFilter(newTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created once and reused, so each call replaces the text of the one
            // toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // outside taps go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int newTintColor;
            // OFF uses the plain icon with the off tint, ONE_TRACK the single-track icon, and
            // ALL_TRACKS the plain icon with the active tint.
            switch (mode) {
                default:
                case OFF:
                    newTintColor = themedTint;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(newTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    newTintColor = defaultTint;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(newTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    newTintColor = defaultTint;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(newTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean hasPhoneHardware() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as phone hardware; only PHONE_TYPE_NONE counts as
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewBadHtml(String urlString) {
        // True when the URI is non-null and differs from lastBadHtml.
        return urlString != null && !urlString.equals(lastBadHtml) ? true : false;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {

        // Metadata task is complete
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText;
                    // The comparison is by identity with TrackMetadata.empty(), so only that exact
                    // instance counts as no metadata.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        final String delimiter = System.getProperty("line.separator");

                        // Build stream info string
                        infoTitle = trackMetadata.getStreamTitle().length() > 0 ? audioItem.title + delimiter + delimiter + trackMetadata.getStreamTitle() : audioItem.title;

                        // Builds the status, listener counts, peak, maximum and bitrate lines from
                        // the stream metadata.
                        shoutcastText = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter;
                        shoutcastText += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + delimiter;
                        shoutcastText += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + delimiter;
                        shoutcastText += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + delimiter;
                        shoutcastText += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else {
                        infoTitle = audioItem.title;
                        shoutcastText = "";
                    }

                    infoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so those sections are hidden in the
                    // dialog.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    infoScrollY = 0;


                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which fills the dialog from the fields
                    // set above.
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns true if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is MEDIA_MOUNTED, not read-only.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

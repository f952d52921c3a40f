/*
 * Shows one audio playlist as a scrolling list with a music control panel, and drives playback
 * through a bound AudioService. In onCreate the playlist is either built at once from string-array
 * resources or, when those resources are expandable, requested from Audio71303_PlaylistManager,
 * which loads a saved JSON copy or expands the list and answers through PlaylistManagerReceiver.
 * Playback commands go out as startService intents built from the service's action getters. State,
 * position, title and error changes come back as local broadcasts to AudioServiceReceiver, which
 * updates the seek bar, times, title, blinking and play/pause buttons. Shuffle and repeat modes
 * are stored in a named SharedPreferences file and copied into both the activity's and the
 * service's playlists. Track context menus set sounds after permission checks, show track info
 * through background metadata tasks and dialogs, share, and drive the audio cache service.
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
 * Receives clicks from the control panel buttons, plus row clicks and context-menu creation for
 * the playlist rows through the two PlaylistAdapter listener interfaces.
 */
public class Audio71303 extends AndromoActivity
	implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; almost every use
     * checks it for null first, because commands can arrive before the bind completes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bindService while one is already pending; onStop clears
     * it together with serviceBound, and playTrack sets it when it binds on its own.
     */
    private boolean serviceStartRequested = false;
    /**
     * When this is null, the context-menu download and delete actions fall back to startService
     * intents aimed at AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache states; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    private CacheSession.Listener cacheObserver;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Tint for active controls and text; replaced by applyThemeColors, which runs at the end of
     * onCreate and again when the toolbar swatch is ready.
     */
    private int textColor = 0xdfffffff;
    /**
     * Tint for inactive indicators (sequential shuffle, repeat off); applyThemeColors derives it
     * from textColor.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and compared with
     * R.string.no_track to decide whether a new now-playing text may overwrite the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These four flags gate both which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on, so a disabled entry stays inert even if its group id arrives.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and shown in the toolbar or
     * removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist is expandable, so the options menu keeps the refresh item; saved
     * across recreation because the manager may still be busy when onCreate runs.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is created, or when the refresh item was removed; showRefreshAction
     * treats null as "menu not ready".
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can start the progress once the item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel handler runs;
     * onPrepareDialog(2) fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View infoDialogView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after recreation; showTrackInfo resets it to 0 for a fresh dialog.
     */
    int infoScrollY;
    /**
     * The info strings below are filled by setTrackInfo and saved in instance state, so the info
     * dialog can be rebuilt after a configuration change without fetching again.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Track whose info is being fetched. It is set from the context menu before showDialog(3),
     * cleared when the fetch ends or is cancelled, and saved as a parcelable so a restore knows a
     * fetch was running.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last track whose info could not be read; isNewBadUrl compares against it so a
     * failing stream is not queried again. Being volatile makes each write visible to other
     * threads at once.
     */
    volatile String lastBadUrl;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo, and it names the app in
     * share texts when no track text exists.
     */
    int fallbackNameId = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean isRetaining;

    /**
     * -1 means no pending request. Otherwise it holds the sound type code 1, 2 or 3 (ringtone,
     * notification, alarm), which also serves as the permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position waiting for the sound permission flow; it is cleared with
     * pendingRequestCode whenever the flow finishes or is aborted.
     */
    private int pendingTrackIndex = -1;

    /**
     * Playlist shown in the list. It may be replaced by the service's own instance on connect, or
     * by the manager's result in PlaylistManagerReceiver, so comparisons use matches() rather than
     * identity.
     */
    private Playlist playlist;

    /**
     * True when the track resources need expansion by the playlist manager service; saved in
     * instance state and checked again in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests auto-play of track 0 once both the playlist and the service are available;
     * refreshTrackList or onServiceConnected consumes it, whichever sees both first.
     */
    private boolean autoPlayPending;

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast, so a new mode message changes the text of the same toast
     * object.
     */
    private Toast toast = null;

    /**
     * Visibility the next blink tick will apply; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from the track info
     * code run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1. It takes
     * precedence over autoPlayPending and is reset once used.
     */
    private int autoPlayTrack = -1;

    /*
     * UI elements.
     */
    private SeekBar seekBar;
    /**
     * The text and button views are looked up lazily by their setters; onStop nulls titleView and
     * seekBar so the next update finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Callbacks for service binding, passed to bindService().
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance comes from the binder's serviceRef; later steps still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Set up UI if necessary.
            updateControls();
            // If the service is already paused on this playlist, the current time starts blinking
            // at once, as it would after a Paused broadcast.
            if (audioService != null &&
                isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles playlists. If the service holds a non-empty playlist matching ours, the
            // activity adopts the service's instance so current index and state agree with
            // playback. If the service holds nothing, it receives ours. A non-empty, non-matching
            // service playlist is left untouched.
            if (playlist != null &&
                audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track index from the launching intent wins over the generic auto-play of track
                // 0. Both flags are cleared so a later reconnect does not start playback again.
                // As in refreshTrackList, playing audio and this playlist's paused session are kept.
                boolean canAutoPlay = audioService.isStopped() ||
                    audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // Both flags are consumed here only when the playlist is ready; otherwise
                // refreshTrackList handles them once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Runs after any playlist adoption, so the shuffle and repeat icons reflect the modes
            // resolved from prefs or the new playlist.
            updateModeIndicators();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The shared cache index is loaded before the merge so that entries from the
            // per-activity file are added to the loaded state before that file is deleted.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.load("audio_cache.dat");

            // Merge any existing cache file of this activity.
            cacheService.mergeAndDelete("Audio71303_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheObserver is dropped with the connection, since it belongs to the lost service.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is found lazily by setCurrentTimeText, so ticks before the first
            // time update do nothing.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second while it plays. It reschedules itself only when
     * isPlaying() is true and the seek bar exists, so pausing or stopping ends the loop on its
     * own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                // A position of -1 means the service has no position, so the label falls back to
                // "0:00" and the bar is not given a formatted time.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(
                        TimeFormatter.format(seekPos));
                }
                else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }
                // Posting through the seek bar puts the next run on the UI thread's queue, where
                // the views can be touched.
                if (audioService.isPlaying())
                    seekBar.postDelayed(
                        progressUpdater,
                        1000L);
            }
        }
    };

	/*
	 * Life cycle and service connection management.
	 */

    @Override
    protected void setContentView()
    {
        // Called by the base class to supply this activity's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the views and the list are set up before the playlist is built or
        // loaded, because refreshTrackList needs recyclerView and the restore code writes into the
        // title view.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71303_activity_title);

        // Inflate the music control panel.
        {
            // Inflates the control panel into the stub. With an inflated id of NO_ID the inflated
            // root keeps the id it has in its own layout.
            ViewStub stub = (ViewStub) findViewById(
                R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(
                    R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need the click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list view is required: playTrack and updateControls call recyclerView.getAdapter()
        // without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only once; later recreations keep the value already held by this instance.
        if (fallbackNameId == -1)
            fallbackNameId = AppInfo.getAppNameResId(this);

        // Becomes true when a track info fetch was in progress at save time, which makes the
        // playlist load below accept old saved data.
        boolean trackInfoLoaded = false;
        // Keys read here must match those written in onSaveInstanceState; absent string keys yield
        // null and the scroll offset defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                trackInfoLoaded = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is reapplied at once, so the panel does not flash the no-track text
            // before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no particular track, or a restore.
            autoPlayTrack = savedInstanceState != null ? -1 : intent.getIntExtra(
                "AutoPlayTrack",
                -1);

            fromNotification = intent.getBooleanExtra(
                "fromNotification", false);
        }

        // Turn off auto-play for restore instance state, or if activity is
        // opened from notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, the result will arrive by broadcast,
        // so only the flags are set up; otherwise this instance chooses how to obtain the
        // playlist.
        if (!Audio71303_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio71303_track_types,
                R.array.Audio71303_track_files);

            // If the playlist is expandable, it is loaded by the playlist
            // manager service and the result arrives in
            // PlaylistManagerReceiver.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // If showing track info dialog, don't refresh the data, even if it is old.
                long maxAgeMs;
                // maxAgeMs is 86400000 ms, which is 24 hours, in the normal case.
                if (showingTrackInfo || trackInfoLoaded)
                    maxAgeMs = 0L;
                else
                    maxAgeMs = 86400000L;

                loadPlaylist(maxAgeMs);
            } else {
                // Non-expandable resources are turned into a playlist synchronously. It uses the
                // same id, source, modes and owner as expandPlaylist builds, then the list is
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio71303/playlist_496147_504518_71303";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio71303_track_files,
                    R.array.Audio71303_track_titles,
                    R.array.Audio71303_track_descriptions,
                    R.array.Audio71303_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshTrackList();
            }
        } else {
            // Only a fresh start computes expandability here; after a restore the saved flags from
            // the bundle are kept. The playlist itself stays null until PlaylistManagerReceiver
            // delivers it.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio71303_track_types,
                    R.array.Audio71303_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            // If a playlist refresh is in progress...
            if (Audio71303_PlaylistManager.isExpanding(
                    this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Show ads.
        AdHelper.loadAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set initial rotation state.
        Display display = ((WindowManager) getSystemService(
                               Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the control colours from the toolbar theme until onToolbarSwatchReady supplies
        // a real colour.
        applyThemeColors(
            -1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here is read back in onCreate; gettingTrackItem is written only when a
        // fetch is running, so its absence means no fetch to resume.
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is visible; otherwise no key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo &&
            infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the list scroll position and the playlist's playback state in this activity's
        // preferences, so refreshTrackList can scroll back later.
        saveListPosition();

        this.isRetaining = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change rather than
        // finished; onPause resets the flag.
        this.isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        // For expandable playlists, a saved status of EXPANDED triggers a fresh expansion, while
        // SAVED reloads the saved file if it is at most 24 hours old. Any other status leaves the
        // playlist as it is.
        super.onRestart();

        // When we restart, if the playlist is expandable, then check if
        // it needs to be re-expanded or re-loaded.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71303_PlaylistManager.readStatus(
                                        this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(
                    86400000L);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start, since the preference may change while the activity is stopped.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService instead of starting it directly.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and the player-type
            // extra travel with the bind intent.
            Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so repeated starts never register twice.
        if (this.serviceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(
                Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                    this.serviceReceiver,
                    filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(
                Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                    this.ringtoneReceiver,
                    filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                "com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.broadcast.ERROR");
            filter.addCategory(
                Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                    this.playlistReceiver,
                    filter);
            }
        }

        // Set up UI if necessary.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the expanded playlist.
        if (this.playlistExpandable &&
            !Audio71303_PlaylistManager.isSavingOrExpanding(
                this)) {
            savePlaylist();
        }

        // Cancel any sync now that we are stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (this.serviceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(
                this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(
                this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(
                this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these references forces updateControls and setTrackTitle to look the views up
        // again after a restart.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the refresh progress and forgets any pending request to start it.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running metadata fetch so its callback does not post dialogs for a destroyed
        // activity; stopBlink also restores the time view's visibility.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the banner into the same container that onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(
        int color,
        int titleTextColor)
    {
        // -1 means no swatch colour; the panel background stays unchanged and only the text colour
        // is applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

	/*
	 * Implementation of abstract methods from base class.
	 */

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title resource is used for the toolbar and for analytics.
        return getString(R.string.Audio71303_activity_title);
    }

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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/*
	 * Overridden base class handlers.
	 */

    @Override
    public void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        // Returning from the "modify system settings" screen.
        if (requestCode == 50) {
            // The result code is ignored, since Settings.System.canWrite is re-checked directly.
            // When permission was granted and a sound request is pending, the storage permission
            // step continues; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingTrackIndex != -1) {
                    setSoundWithPermission(
                        pendingRequestCode,
                        pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(
        Menu menu)
    {
        // Builds the toolbar menu: share is kept and pinned with an icon or removed, and refresh
        // is kept only when the playlist is expandable.
        MenuInflater menuInflater =
            getMenuInflater();
        menuInflater.inflate(
            R.menu.audio_list_options_menu,
            menu);

        // If sharing is enabled...
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(
                R.id.share);
            if (item != null) {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(
                R.id.share);
        }

        // If refresh is supported...
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(
                R.id.refresh);

            // Start refresh progress if it was requested before the
            // options menu was created.
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(
                R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu setup.
        return super.onCreateOptionsMenu(
                   menuInflater,
                   menu,
                   false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry for the current mode each time the menu opens. SEQUENTIAL maps
        // to "off" and any other shuffle mode to "on"; repeat OFF or an unknown mode maps to
        // "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(
        MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {
        // This entry only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The list position is saved first because the expansion result replaces the list
        // contents.
        case R.id.refresh:
            saveListPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The repeat entries act only when a playlist exists; otherwise they fall through to the
        // base class.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.share:
        {
            // Share text from the service first. Example: now-playing "X" with a remote URI U
            // gives listening_to("X") + " " + U. If the now-playing text is empty or equals
            // no_track, only U remains. Without a service track, the playlist's current item is
            // labelled, and the app name is the last resort.
            String text = "";
            if (this.audioService != null &&
                this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null &&
                    title.length() > 0 &&
                    !title.equals(
                        getString(
                            R.string.no_track))) {
                    text = getString(
                               R.string.listening_to,
                               title);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null &&
                    currentItem.isRemote()) {
                    if (text.length() > 0) {
                        // Separate the strings with a space.
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (this.playlist != null &&
                       this.playlist.getCurrentIndex() != -1) {
                // If service is not playing, use the playlist active track.
                text = buildTrackLabel(
                           this.playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(
                           R.string.listening_to,
                           AppInfo.getAppName(
                               this,
                               this.fallbackNameId));
            }

            Intent shareIntent = new Intent(
                Intent.ACTION_SEND);
            shareIntent.setType(
                "text/plain");
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                text);
            startActivity(
                shareIntent);
            handled = true;
            break;
        }

        // handled stays false, so after the mode is set the item is still passed to the base
        // class.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Stop goes through the service's own stop action, addressed to the running service's
        // class.
        case R.id.stop:
            if (audioService != null) {
                startService(
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        // Items this switch does not consume go to the base class.
        return handled ||
               super.onOptionsItemSelected(
                   item);
    }

    /**
     * Routes control panel clicks by view id; each playback command is a startService intent
     * addressed to the bound service's class, so nothing is sent before the bind completes.
     */
    @Override
    public void onClick(
        View view)
    {
        if (view == null)
            return;

        int viewId = view.getId();

        // Play hands the activity's playlist to the service and asks it to play the playlist's
        // current index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.startIndex = 0;
                Intent startIntent = new Intent(
                    this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass());
                startIntent.putExtra(
                    "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra(
                    "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                    0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(
                    this.audioService.getPauseAction(),
                    null,
                    this,
                    this.audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(
                    this.audioService.getStopAction(),
                    null,
                    this,
                    this.audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(
                    this.audioService.getPreviousAction(),
                    null,
                    this,
                    this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(
                    this.audioService.getNextAction(),
                    null,
                    this,
                    this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes; the toast text names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(
                        R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(
                        R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
            // mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    getString(
                        R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    getString(
                        R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(
                    Playlist.RepeatMode.OFF,
                    getString(
                        R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(
        ContextMenu menu,
        int position)
    {
        // Each menu entry's group id encodes the action and its item id carries the row position,
        // which onContextItemSelected reads back. Groups 6 and 1 to 4 are added here.
        if (this.playlist == null ||
            !this.playlist.isValidIndex(position))
            return;

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(
                item.title);
            menu.add(
                6,
                position,
                0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(
                R.string.audio_context_menu_title);
        }

        // Only offer the ringtone on devices with telephony.
        if (this.ringtoneEnabled &&
            hasTelephony()) {
            menu.add(
                1,
                position,
                0,
                R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(
                2,
                position,
                0,
                R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(
                3,
                position,
                0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(
                4,
                position,
                0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track position set in onCreateItemContextMenu; -1 marks an item from
        // elsewhere, which is left to the base class.
        int itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();

        // Track info.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    gettingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;

        // Groups 1 to 3 share one flow. If system settings may be written, the storage permission
        // step runs at once. Otherwise the settings screen is requested first, and
        // onActivityResult(50) resumes from the pending fields.
        switch (groupId) {
        case 1:
            if (this.ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(
                        1,
                        itemId);
                } else {
                    requestSettingsPermission(
                        1,
                        itemId);
                }
            }
            break;

        case 2:
            if (this.notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(
                        2,
                        itemId);
                } else {
                    requestSettingsPermission(
                        2,
                        itemId);
                }
            }
            break;

        case 3:
            if (this.alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(
                        3,
                        itemId);
                } else {
                    requestSettingsPermission(
                        3,
                        itemId);
                }
            }
            break;

        case 4:
            if (this.shareEnabled) {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String shareText = buildTrackLabel(selectedItem);

                        // buildTrackLabel wraps its text in listening_to, so this app-name
                        // fallback covers a label that came out empty.
                        if (shareText.length() == 0) {
                            shareText = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(
                                            this,
                                            this.fallbackNameId));
                        }

                        intent = new Intent(
                            Intent.ACTION_SEND);
                        intent.setType(
                            "text/plain");
                        intent.putExtra(
                            Intent.EXTRA_TEXT,
                            shareText);
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(
                        intent);
                }
            }
            break;

        // Group 11 downloads a non-stream track, then plays it. The play intent carries the track
        // index, player type, playlist id, manager prefix, title and a pending LOAD intent, so the
        // service can rebuild the playlist on its own after the download.
        case 11:
            // Download for offline use and play when done.
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null &&
                    item.isDownloadable() &&
                    !item.type.isLiveStream()) {
                    // A fresh request code keeps this PendingIntent from being matched with an
                    // earlier one for an equal intent.
                    int requestId = IdGenerator.next();
                    Playlist current = this.playlist;
                    String title = item.title;
                    Intent playIntent = new Intent(
                        "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                    playIntent.putExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                        itemId);
                    playIntent.putExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                        0);
                    if (current != null) {
                        playIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                            current.id);
                    }
                    playIntent.putExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio71303_PlaylistManager.getActionPrefix());
                    if (title != null &&
                        !title.isEmpty()) {
                        playIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.TITLE",
                            title);
                    }
                    Intent loadIntent = Audio71303_PlaylistManager.createLoadIntent(
                        this,
                        "Audio71303_playlist.json");
                    playIntent.putExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent updateIntent = PendingIntent.getService(
                        this,
                        requestId,
                        playIntent,
                        0);

                    // If intent could be created...
                    if (updateIntent != null) {
                        // The bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same pending play intent.
                        if (cacheService != null) {
                            cacheService.download(
                                item.uri,
                                false,
                                true,
                                updateIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                item.uri);
                            downloadIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
                                true);
                            downloadIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                updateIntent);
                            startService(
                                downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Group 12 downloads without playing, again only for downloadable items that are not live
        // streams.
        case 12:
            // Download for offline use.
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null &&
                    item.isDownloadable() &&
                    !item.type.isLiveStream()) {
                    if (cacheService == null) {
                        Intent downloadIntent = new Intent(
                            "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        downloadIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                            item.uri);
                        downloadIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
                            false);
                        startService(
                            downloadIntent);
                    } else {
                        cacheService.downloadSimple(item.uri);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; there is no intent fallback for it.
        case 13:
            if (this.playlist != null &&
                cacheService != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;

        case 14:
        case 15:
            playTrack(
                itemId);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause (16) and stop (17) act only when the service plays this playlist and the chosen
        // row is its current track.
        case 16:
            if (this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist()) &&
                this.playlist.isCurrentIndex(itemId)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);

                startService(new Intent(
                    this.audioService.getPauseAction(),
                    null,
                    this,
                    this.audioService.getClass()));
            }
            break;

        case 17:
            if (this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist()) &&
                this.playlist.isCurrentIndex(itemId)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);

                startService(new Intent(
                    this.audioService.getStopAction(),
                    null,
                    this,
                    this.audioService.getClass()));
            }
            break;

        // Rewind seeks the service to 0 when the row is the track being played, and resets the
        // stored cache progress whenever the cache service is bound. The rows are redrawn only if
        // something changed.
        case 18:
            // Rewind the track to its beginning.
            if (this.audioService != null &&
                this.playlist != null) {
                boolean changed = false;
                if (this.playlist.matches(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(
                        false);

                    this.audioService.seekTo(0);

                    if (cacheService != null) {
                        this.cacheService.setProgress2(
                            this.playlist.getUri(itemId),
                            0);
                    }

                    changed = true;
                } else if (cacheService != null) {
                    this.cacheService.setProgress2(
                        this.playlist.getUri(itemId),
                        0);

                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file, through the bound service when possible, or else by a DELETE
        // intent.
        case 19:
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    if (cacheService == null) {
                        Intent removeIntent = new Intent(
                            "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        removeIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                            item.uri);
                        startService(
                            removeIntent);
                    } else {
                        cacheService.delete(item.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every group handled above consumes the selection, even when its action was skipped.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // Request codes 1 to 3 come from setSoundWithPermission, which passes the sound type as
        // the request code. An empty result array means the request was cancelled. The pending
        // fields are cleared after every result, including ones passed to the base class.
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                setAsSound(
                    this.pendingTrackIndex,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                setAsSound(
                    this.pendingTrackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                setAsSound(
                    this.pendingTrackIndex,
                    RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
            break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: 2 shows track info and 3 is the progress dialog shown while fetching
        // it.
        Dialog alert;
        switch (id) {
        case 2:
            // The info view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            infoDialogView = LayoutInflater.from(
                                 this).inflate(
                                 R.layout.audio_track_info,
                                 null);
            alert = (new android.support.v7.app.AlertDialog.Builder(this))
            .setTitle(R.string.audio_context_menu_track_info).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
        {
            // Progress dialog shown while getting the track info; the
            // user may cancel the operation.
            ProgressDialog progressDialog = new ProgressDialog(this);
            alert = progressDialog;

            progressDialog.setMessage(getString(
                                          R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog ends the fetch and removes the dialog, so the
                    // next showDialog(3) builds a new one.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;

                        gettingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }

        default:
            alert = super.onCreateDialog(id);
            break;
        }

        return alert;
    }

    @Override
    protected void onPrepareDialog(
        int id,
        Dialog dialog)
    {
        // Runs each time a managed dialog is shown: id 2 copies the info fields into the views,
        // and id 3 starts the metadata fetch.
        super.onPrepareDialog(
            id,
            dialog);

        if (id == 2) {
            // Nothing is filled unless showTrackInfo flagged the dialog as showing and the view
            // exists.
            if (!this.showingTrackInfo ||
                infoDialogView == null) {
                return;
            }

            TextView titleText = (TextView) infoDialogView.findViewById(
                                     R.id.title_text);
            if (titleText != null) {
                titleText.setText(
                    infoTitle != null &&
                    infoTitle.length() > 0 ?
                    infoTitle :
                    getString(
                        R.string.track_has_no_title));
            }

            // Artist.
            View artistHeading = infoDialogView.findViewById(
                                     R.id.artist_heading);
            View artistLine = infoDialogView.findViewById(
                                  R.id.artist_line);
            TextView artistText = (TextView) infoDialogView.findViewById(
                                      R.id.artist_text);
            // Artist, album, year, listener status and description each have a heading, a divider
            // line and a text. All three are shown only when the string is non-empty and hidden
            // with GONE otherwise; setTrackInfo sets artist, album and year to "" for the tracks
            // it handles.
            if (this.infoArtist != null &&
                this.infoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(
                        View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(
                        View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(
                        this.infoArtist);
                    artistText.setVisibility(
                        View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(
                        View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(
                        View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(
                        View.GONE);
                }
            }

            // Album.
            View albumHeading = infoDialogView.findViewById(
                                    R.id.album_heading);
            View albumLine = infoDialogView.findViewById(
                                 R.id.album_line);
            TextView albumText = (TextView) infoDialogView.findViewById(
                                     R.id.album_text);
            if (this.infoAlbum != null &&
                this.infoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(
                        View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(
                        View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(
                        this.infoAlbum);
                    albumText.setVisibility(
                        View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(
                        View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(
                        View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(
                        View.GONE);
                }
            }

            // Year.
            View yearHeading = infoDialogView.findViewById(
                                   R.id.year_heading);
            View yearLine = infoDialogView.findViewById(
                                R.id.year_line);
            TextView yearText = (TextView) infoDialogView.findViewById(
                                    R.id.year_text);
            if (this.infoYear != null &&
                this.infoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(
                        View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(
                        View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(
                        this.infoYear);
                    yearText.setVisibility(
                        View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(
                        View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(
                        View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(
                        View.GONE);
                }
            }

            // Shoutcast status.
            View shoutcastHeading = infoDialogView.findViewById(
                                        R.id.shoutcast_heading);
            View shoutcastLine = infoDialogView.findViewById(
                                     R.id.shoutcast_line);
            TextView shoutcastText = (TextView) infoDialogView.findViewById(
                                         R.id.shoutcast_text);
            if (this.infoShoutcast != null &&
                this.infoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(
                        View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(
                        View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(
                        this.infoShoutcast);
                    shoutcastText.setVisibility(
                        View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(
                        View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(
                        View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(
                        View.GONE);
                }
            }

            // Track long description.
            View infoDescriptionHeading = infoDialogView.findViewById(
                                              R.id.description_heading);
            View infoDescriptionLine = infoDialogView.findViewById(
                                           R.id.description_line);
            TextView infoDescriptionText = (TextView) infoDialogView.findViewById(
                                               R.id.description_text);
            if (this.infoDescription != null &&
                this.infoDescription.length() > 0) {
                if (infoDescriptionHeading != null) {
                    infoDescriptionHeading.setVisibility(
                        View.VISIBLE);
                }
                if (infoDescriptionLine != null) {
                    infoDescriptionLine.setVisibility(
                        View.VISIBLE);
                }
                if (infoDescriptionText != null) {
                    infoDescriptionText.setText(
                        this.infoDescription);
                    infoDescriptionText.setVisibility(
                        View.VISIBLE);

                    // Restore the saved scroll position.
                    final ScrollView scroll = (ScrollView) infoDialogView.findViewById(
                                                  R.id.scrollview);
                    // Posting delays the scroll until after the new description text has been laid
                    // out.
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scroll.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (infoDescriptionHeading != null) {
                    infoDescriptionHeading.setVisibility(
                        View.GONE);
                }
                if (infoDescriptionLine != null) {
                    infoDescriptionLine.setVisibility(
                        View.GONE);
                }
                if (infoDescriptionText != null) {
                    infoDescriptionText.setVisibility(
                        View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                // For a live stream, metadata is queried with StreamInfoTask unless its URI is the
                // last one that failed. Example: lastBadUrl equal to item.uri skips the network
                // query and shows the dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    // Only query a stream that has not failed before.
                    if (isNewBadUrl(
                            item.uri)) {
                        this.gettingTrackItem = item;

                        StreamInfoTask task = new StreamInfoTask(
                            new Audio71303MetadataListener(this, item));
                        this.infoTask = task;
                        task.execute(new String[] {
                                         item.uri
                                     });
                        return;
                    }
                    showTrackInfo(
                        item,
                        TrackMetadata.empty());
                    return;
                }

                this.gettingTrackItem = item;

                TrackInfoCallback infoListener = new Audio71303TrackInfoLoadedCallback(this, item);

                // Assets are read through a file descriptor opened from the asset manager; any
                // other track type is handed to FileMetadataTask by its URI.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(
                        infoListener);
                    infoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        // The playlist folder prefixes the asset name when non-empty: folder "a"
                        // and uri "b.mp3" give "a/b.mp3".
                        String subdir = this.playlist != null ? this.playlist.folder : null;
                        String path = subdir != null &&
                                      !"".equals(subdir) ?
                                      subdir + "/" + assetName :
                                      assetName;
                        assetTask.execute(new AssetFileDescriptor[] {
                                            getAssets().openFd(
                                                path)
                                        });
                        return;
                    } catch (IOException error) {
                        error.printStackTrace();

                        infoTask = null;
                        gettingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(
                                        3);

                                    lastBadUrl = item.uri;

                                    Toast.makeText(
                                        Audio71303.this,
                                        R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                FileMetadataTask fileTask = new FileMetadataTask(
                    infoListener);
                infoTask = fileTask;
                fileTask.execute(new String[] {
                                    item.uri
                                });
                return;
            }

            // Without a track there is nothing to fetch, so the progress dialog is closed with an
            // error toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(
                            3);

                        Toast.makeText(
                            Audio71303.this,
                            R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /*
     * Track info.
     */

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clears the fetch state at once, then on the handler's thread replaces the progress
        // dialog with the info dialog filled from the metadata. The scroll offset is reset to 0,
        // since this is a fresh dialog.
        this.infoTask = null;
        this.gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(
                        3);

                    setTrackInfo(
                        item,
                        metadata);

                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(
                        2);

                    isNewBadUrl(
                        item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String listenerText;
        // The comparison is by identity with the shared empty sentinel. Example: stream title "S"
        // on track "T" gives "T", two line separators, then "S"; the listener text has five lines:
        // online status, current and unique listeners, peak, maximum and bitrate.
        if (metadata != null &&
            metadata != TrackMetadata.empty()) {
            String newline = System.getProperty(
                                 "line.separator");

            // Put the stream title below the track title.
            infoTitle = metadata.getStreamTitle().length() > 0 ?
                        item.title + newline + newline + metadata.getStreamTitle() :
                        item.title;

            listenerText = getString(
                               metadata.online != 0 ?
                               R.string.metadata_status_online :
                               R.string.metadata_status_offline) + newline +
                           getString(
                               R.string.metadata_current_listeners,
                               Integer.valueOf(metadata.currentListeners),
                               Integer.valueOf(metadata.uniqueListeners)) + newline +
                           getString(
                               R.string.metadata_peak_listeners,
                               Integer.valueOf(metadata.peakListeners)) + newline +
                           getString(
                               R.string.metadata_max_listeners,
                               Integer.valueOf(metadata.maxListeners)) + newline +
                           getString(
                               R.string.metadata_bitrate,
                               Integer.valueOf(metadata.bitrate));
        } else {
            infoTitle = item.title;
            listenerText = "";
        }
        infoShoutcast = listenerText;

        infoArtist = "";
        infoAlbum = "";
        infoYear = "";

        infoDescription = item.description;
    }

    private boolean isNewBadUrl(String url)
    {
        // Example: with lastBadUrl "u", url "u" gives false and "v" gives true; a null url always
        // gives false.
        return url != null &&
               !url.equals(lastBadUrl);
    }

    /*
     * Refresh action.
     */

    // If the options menu is not ready yet, the progress is started
    // when the menu gets created.
    void showRefreshAction()
    {
        // startProgressWhenReady becomes true only when the refresh item does not exist yet;
        // otherwise it is false because the action view has already been expanded.
        boolean waitUntilReady;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waitUntilReady = false;
        } else {
            waitUntilReady = true;
        }

        this.startProgressWhenReady = waitUntilReady;
    }

    void hideRefreshAction()
    {
        // The flag is cleared even without an item, so a menu created later does not start
        // progress for a finished refresh.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /*
     * Playlist management.
     */

    /**
     * Set up the playlist data in a service which will expand the track list and return the result.
     */
    private void expandPlaylist()
    {
        // A skeleton playlist carrying the id, modes and owner is handed over through the
        // manager's static setCurrentPlaylist before the service starts, together with the four
        // resource-array ids and the file name. With SAVE_AFTER_EXPANDING the result is also
        // saved, and it arrives as PLAYLIST_EXPANDED.
        Intent expanderIntent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio71303_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio71303/playlist_496147_504518_71303";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio71303_PlaylistManager.setCurrentPlaylist(
            builder.build());

        expanderIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio71303_track_files);
        expanderIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio71303_track_titles);
        expanderIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio71303_track_descriptions);
        expanderIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio71303_track_types);
        expanderIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71303_playlist.json");
        expanderIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(
            expanderIntent);

        showRefreshAction();
    }

    private void loadPlaylist(
        long maxAgeMs)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved copy
        // younger than maxAgeMs exists; the receiver then falls back to expandPlaylist.
        Intent loadIntent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.action.LOAD",
            null,
            this,
            Audio71303_PlaylistManager.class);

        loadIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71303_playlist.json");

        loadIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMs);

        startService(
            loadIntent);
    }

    private void savePlaylist()
    {
        // The playlist must be handed over through setCurrentPlaylist before startService, because
        // the SAVE intent carries only the file name.
        Intent saveIntent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.action.SAVE",
            null,
            this,
            Audio71303_PlaylistManager.class);

        saveIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71303_playlist.json");

        Audio71303_PlaylistManager.setCurrentPlaylist(
            this.playlist);

        startService(
            saveIntent);
    }

    /**
     * Hand the new playlist to the service, keeping the track that is
     * currently playing selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist differs from ours but matches the new one, the service's
        // current track is carried over. Its own index is trusted if that row is the item being
        // played; otherwise the item is searched in the new list, first by item, then by URI.
        // Example: service index 3 holds another item, so indexOf is tried, and indexOfUri if that
        // gives -1. A non-matching service playlist returns without any hand-over.
        if (audioService != null &&
            newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the rows show the right
                // play or pause status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshTrackList()
    {
        // The adapter is created once and afterwards only given the new playlist, which keeps the
        // list's scroll state; the saved position is then reapplied.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio71303));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        // Auto-play follows the same rule as onServiceConnected. Without a service both flags stay
        // set, so onServiceConnected handles them once the bind completes.
        if (this.playlist != null &&
            this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                    this.audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                    this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int index)
    {
        // The playlist's current index moves even when nothing can be played yet, so prev, next
        // and share see the chosen track.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and the service is
        // known.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null &&
            this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(
                this.audioService.getPlayAction(),
                null,
                this,
                this.audioService.getClass());
            intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                index);
            startService(intent);
            // Nulling the title view makes the next setTrackTitle look it up again.
            this.titleView = null;
            // If the bind has been lost, the same play intent is used to bind again, and
            // onServiceConnected refreshes the controls, so this returns early.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Save the list position upon pausing.
     */
    void saveListPosition()
    {
        if (this.layoutManager != null) {
            // The first completely visible row is stored, and NO_POSITION falls back to 0. The
            // playback state name and current index are stored too, in this activity's own
            // preferences file; commit writes synchronously.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(
                                          Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(
                        "listIndex",
                        index);

                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playbackState.name());
                        editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Restore the saved list position.
     */
    void restoreListPosition()
    {
        // Scrolls to the row stored by saveListPosition, or to the top when nothing was stored.
        SharedPreferences prefs = getPreferences(
                                      Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(
                                "listIndex",
                                0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(
                    listIndex);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds a playlist matching ours, even if it is stopped or
        // paused; callers check the playback state separately.
        return audioService != null &&
               playlist != null &&
               playlist.matches(
                   audioService.getPlaylist());
    }

    /*
     * Shuffle and repeat modes.
     */

    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatMode defaults to OFF when nothing is stored, so the fallbacks to the playlist,
        // then the service, then OFF apply only if no preferences object is returned.
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private SharedPreferences getPrefs()
    {
        // Both mode keys live in this named file, separate from the per-activity file that
        // saveListPosition uses.
        return this.getSharedPreferences(
                   "com.pridetia.quranaudiolengkap30juz.AudioActivity",
                   Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // The stored string must be an enum constant name, as setShuffleMode writes it, because
        // valueOf throws IllegalArgumentException for any other value.
        return prefs != null ?
               Playlist.ShuffleMode.valueOf(
                   prefs.getString(
                       "PLAYLIST_MODE",
                       Playlist.ShuffleMode.SEQUENTIAL.name())) :
               null;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // Same rule for REPEAT_MODE: only names written by setRepeatMode are valid.
        return prefs != null ?
               Playlist.RepeatMode.valueOf(
                   prefs.getString(
                       "REPEAT_MODE",
                       Playlist.RepeatMode.OFF.name())) :
               null;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Switching to SHUFFLE reshuffles the activity's list. The service's list is reshuffled
        // only when its order differs from ours, or when we have no list, which skips a second
        // shuffle when both share the order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The new mode is shown, persisted, and then announced when a message is given; menu
        // selections pass null, so they stay silent.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null &&
            message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service gets the mode through its setter, while the activity's playlist gets the
        // field directly; then the mode is persisted like the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null &&
            message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators()
    {
        // Reads the resolved modes, preferences first, and repaints both indicators.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Inactive modes are drawn in accentColor and active ones in textColor. Example:
        // SEQUENTIAL shows the shuffle icon in the accent tint, and SHUFFLE keeps the icon but
        // tints it with the text colour.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;

            case SHUFFLE:
                color = textColor;
                break;

            default:
                button.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF shows the plain repeat icon in the accent tint; ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the plain icon, both ending in the text colour.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources()
                                      .getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources()
                                      .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = textColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources()
                                      .getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = textColor;
                break;

            default:
                view.setImageDrawable(getResources()
                                      .getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	/*
	 * UI setup.
	 */

    /**
     * Apply the toolbar text colour to the music controls; -1 takes it
     * from the toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        // With -1 the text colour comes from the toolbar theme's primary colour; if that theme
        // attribute is missing, textColor keeps its previous value. The accent is the theme's
        // inactive variant of the text colour, or the text colour itself without a theme.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        accentColor = this.textColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.textColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.textColor);
        }
    }

    /**
     * Update the seek bar, times and buttons from the audio service state.
     */
    private void updateControls()
    {
        // Two paths. When the service plays this playlist, the bar is enabled and filled with
        // duration, position, times and title, the polling loop starts if playing, and dragging
        // seeks. Otherwise everything resets to no track, the blink stops and the rows are
        // redrawn.
        this.seekBar = (SeekBar) findViewById(
                           R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(
                    true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(
                        audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or the
                    // no-track text is shown, so a title from a broadcast is not overwritten.
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(
                            audioService.getNowPlayingText());
                    }

                    String timeString;
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(
                            seekPos);
                        timeString = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(
                            0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(
                        timeString);

                    // A duration of -1 shows "0:00", as an unknown position does.
                    int duration = audioService.getDuration();
                    setTotalTimeText(
                        duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                            progressUpdater,
                            1000L);
                    }
                } else {
                    seekBar.setProgress(
                        0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                        SeekBar seekBar1,
                        int progress,
                        boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // programmatic setProgress calls arrive with fromUser false and are
                        // ignored.
                        if (fromUser &&
                            audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(
                                    progress);
                            }

                            setCurrentTimeText(
                                TimeFormatter.format(
                                    progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(
                        SeekBar seekBar1)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(
                        SeekBar seekBar1)
                    {
                    }
                });

                updatePlayPauseButtons(
                    audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(
                false);
            seekBar.setProgress(
                0);
            updatePlayPauseButtons(
                false);
            setCurrentTimeText(
                "0:00");
            setTotalTimeText(
                "0:00");
            setTrackTitle(
                getString(
                    R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while playing this playlist; exactly one of the two buttons is
        // visible at a time.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void resetSeekBar()
    {
        // Looks the seek bar up again if onStop dropped it, then zeroes it together with the time
        // label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink()
    {
        // Starts toggling the current-time view, as done for the Paused state.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink()
    {
        // Stops the blinker and forces the time visible, so a stop during an invisible phase does
        // not leave the time hidden; nothing happens before the time view has been found.
        if (blinker != null &&
            currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the total track time.
     */
    private void setTotalTimeText(
        String time)
    {
        // The view is looked up on first use; updates before the panel is inflated are dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                                R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(
                time);
        }
    }

    /**
     * Set the current track time.
     */
    private void setCurrentTimeText(
        String time)
    {
        // Also used by the blink runnable's null check, which depends on this lookup having
        // happened.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                                  R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(
                time);
        }
    }

    /**
     * Set the track title.
     */
    private void setTrackTitle(
        String title)
    {
        // statusText is stored even when the view cannot be found, so it is saved and compared
        // consistently.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(
                            R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(
                title);
        }
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored.
        if (message != null &&
            message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Build the text shared for a track: its title with artist, album
     * and year in parentheses, followed by its URL if it has a public one.
     */
    private String buildTrackLabel(AudioItem item)
    {
        // Examples: title "T", artist "A", year "Y" gives "T (A, Y)"; only album "B" gives "T
        // (B)"; a remote track appends a space and its URI; a track without a title falls back to
        // its URI. The result always passes through R.string.listening_to.
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null &&
                title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                label = item.isRemote() ?
                        (title.length() > 0 ? title + " " : title) + item.uri :
                        title;
            } else {
                String uri = item.uri;
                if (uri != null &&
                    uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

	/*
	 * Analytics.
	 */

    private static String getEventName()
    {
        // Returns "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

	/*
	 * Ringtone.
	 */

    private String getSoundTypeName(
        int type)
    {
        // Maps RingtoneManager types to display names for error toasts; any other type throws
        // IllegalArgumentException.
        int nameId;

        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException(
                "Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(nameId);
    }

    private void setAsSound(
        int trackNumber,
        int soundType)
    {
        // Checks run in order: external storage mounted, playlist present, valid item, not a live
        // stream, and telephony for ringtones. The first failure shows a toast and stops.
        // SetRingtoneService then receives the item, playlist folder and type, and answers with
        // RINGTONE_SET or ERROR broadcasts.
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(
                        soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (this.playlist.isValidIndex(trackNumber)) {
            item = this.playlist.getItem(trackNumber);
        }
        if (item == null) {
            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_live_stream,
                    getSoundTypeName(
                        soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() &&
            soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent audioIntent = new Intent(
            this,
            SetRingtoneService.class);

        audioIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM",
            item);
        audioIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        audioIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE",
            soundType);

        startService(
            audioIntent);
    }

    private void setSoundWithPermission(
        final int type,
        final int trackNumber)
    {
        // The pending fields are set first, so the rationale dialog and onRequestPermissionsResult
        // can finish the request. The type code 1 to 3 is also the permission request code.
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackNumber;

        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
            PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                    getString(
                        R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode still holds the type stored above, so the result
                            // comes back under codes 1 to 3.
                            ActivityCompat.requestPermissions(
                                Audio71303.this,
                                new String [] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                },
                                pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Abort the request.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Abort the request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown directly; onRequestPermissionsResult
            // completes the request.
            ActivityCompat.requestPermissions(
                this,
                new String [] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                },
                type);
            return;
        }

        // With permission already granted, the type maps straight to the RingtoneManager type and
        // the pending request is cleared.
        switch (type) {
        case 1:
            setAsSound(
                trackNumber,
                RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(
                trackNumber,
                RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(
                trackNumber,
                RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    // Asks the user to allow modifying system settings.
    private void requestSettingsPermission(
        int type,
        int trackNumber)
    {
        // Opens the system screen for writing settings for this package under request code 50;
        // declining or cancelling drops the pending request.
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackNumber;

        showPermissionDialog(
            getString(
                R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                    startActivityForResult(intent, 50);
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves OK and Cancel and tells them apart by the button constant
        // in which.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) no runtime check exists, so writing is treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
                   Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String path)
    {
        // The name is resolved through the cache service, so without a bound service no file is
        // reported as existing.
        return cacheService != null &&
               path != null &&
               path.length() > 0 &&
               new File(cacheService.getFilePath(path)).exists();
    }

    /*
     * Broadcast receivers.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers: a loaded or expanded playlist replaces the shown one, a
     * missing saved copy triggers expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean handOver = true;
            if ("com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Hand the playlist over only if the service plays ours or none.
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
                    handOver = false;
                }
                // The modes are read before the replacement, so the stored or previous modes carry
                // over to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio71303_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Saving after a load refreshes the saved file for the next start.
                    savePlaylist();
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
                    handOver = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio71303_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not the manager had a playlist to deliver.
                hideRefreshAction();
                return;
            }
            // Only an ERROR broadcast with status ERROR_EXPANDING changes the UI; PLAYLIST_SAVED
            // needs no action. An unknown status string makes valueOf throw.
            if (!"com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) &&
                "com.pridetia.quranaudiolengkap30juz.Audio71303.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to the control panel; all of them are ignored while the service
     * holds a playlist other than ours.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with the pause button at 0:00; Stopped resets and
                // clears a real title; Playing refreshes everything and restarts polling; Paused
                // starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state change, so the adapter can show the new state
                // on the current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    // Position pushes from the service update the bar directly, alongside the
                    // one-second polling.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. While the service is stopped and a real
                // title is shown, a new text clears the title instead.
                if (text != null &&
                    text.length() != 0) {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no handling here; an ERROR message replaces the title when one
            // is given.
            if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action) &&
                "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist tracks in line with the
     * cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity, read from the background thread; it must be set before execute.
         */
        Audio71303 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist current = activity.playlist;
            boolean changed = false;
            // Runs only with a playlist and a bound cache service. With the audio service known,
            // it fixes download flags, resumes queued downloads, stops stale playing states and
            // marks the current track; without it, only the download flags are reconciled.
            if (current != null &&
                activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag needs caching enabled and the file
                                    // present. Conversely, a DOWNLOADED state becomes a real
                                    // download when the file exists, or returns to NONE when it
                                    // does not.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items resume only when auto-download is enabled and they
                                // are downloadable non-streams.
                                if (resumeQueued &&
                                    state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                           (!samePlaylist || !isPlayingItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // For the current track, a stopped service leaves its cache
                                    // state untouched; only playing, streaming and paused are
                                    // written.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The adapter is redrawn only for an uncancelled run that changed some state and while
            // the list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() &&
                changed &&
                activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

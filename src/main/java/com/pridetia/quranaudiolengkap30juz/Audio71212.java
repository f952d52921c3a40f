/*
 * Runs a screen that lists audio tracks from resource arrays and plays them through a bound
 * AudioService. A mini player (seek bar, times, title, play/pause, prev/next, shuffle and repeat
 * indicators) stays in step with that service through local broadcasts. The playlist is either
 * built at once from the resource arrays or, when Playlist.isExpandable says so, loaded, expanded
 * and saved by Audio71212_PlaylistManager, which hands results back through its static
 * current-playlist slot and PLAYLIST_* broadcasts. onStart binds the service and registers the
 * receivers, onStop saves, unbinds and unregisters, and onCreate and onSaveInstanceState carry
 * track-info and refresh state across recreation. Shuffle and repeat modes persist in a private
 * preferences file, and a per-track context menu sets sounds after permission checks, shares,
 * shows metadata and drives cache downloads.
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
import android.content.res.Resources;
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
 * Acts as click listener for the mini player buttons and as item-click and context-menu listener
 * for the PlaylistAdapter rows, so every user action enters through onClick, onItemClick or
 * onContextItemSelected.
 */
public class Audio71212 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Preferences file for the shuffle and repeat modes only; the list scroll position and
     * playback snapshot go to the activity's own getPreferences file instead, so the two never
     * share keys.
     */
    private static final String PREFERENCES_NAME = "com.pridetia.quranaudiolengkap30juz.AudioActivity";

    /**
     * Both modes are stored as enum constant names and read back with valueOf, which throws
     * IllegalArgumentException for any stored string that is not a constant of the matching enum.
     */
    private static final String PLAYLIST_MODE_PREFERENCE_NAME       = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE_NAME         = "REPEAT_MODE";
    /**
     * Sent as the FILENAME extra on every load, expand and save request and to createLoadIntent,
     * so all playlist manager operations for this screen work on one file.
     */
    private static final String PLAYLIST_MANAGER_FILENAME           = "Audio71212_playlist.json";

    /**
     * Keys used only inside the instance-state Bundle: onSaveInstanceState writes each of them and
     * onCreate reads them back, so a key renamed on one side alone quietly restores defaults
     * (false, null or 0).
     */
    protected static final String SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";
    protected static final String LAST_BAD_7_HTML_TAG = "LastBad7Html";
    protected static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
    protected static final String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
    protected static final String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
    protected static final String TRACK_INFO_YEAR_TAG = "TrackInfoYear";
    protected static final String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
    protected static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected static final String START_PROGRESS_WHEN_READY_TAG = "StartProgressWhenActionReady";
    protected static final String NEED_REFRESH_ACTION_TAG = "NeedRefreshAction";
    protected static final String PLAYLIST_IS_EXPANDABLE_TAG = "PlaylistIsExpandable";
    protected static final String STATUS_TEXT_TAG = "StatusText";

    /**
     * Used as menu group ids; the item id of each entry is the track position, which
     * onContextItemSelected reads back as the index. onCreateItemContextMenu adds only groups 1,
     * 2, 3, 4 and 6; the other values are handled for any menu item that carries them as its
     * group.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_CLICK = 14;
    private static final int CONTEXT_MENU_PLAY_SWIPE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REPLAY = 18;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_WITH_AUTOPLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;
    /**
     * Request codes for the storage permission prompt; they also select the sound kind, mapped to
     * a RingtoneManager type in setAsSoundWithPermission and onRequestPermissionsResult. Their
     * values overlap the context menu group ids, but the two sets are never compared with each
     * other.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult resumes the pending sound request only for this code.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the track-info dialog and the
     * indeterminate progress dialog shown while metadata is fetched.
     */
    private static final int TRACK_INFO_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; sent as MAX_AGE_MILLISECS when loading a saved
     * expandable playlist, while onCreate sends 0 instead if track info was on screen before
     * recreation.
     */
    private static final long DOWNLOAD_TIME_LIMIT_MILLISECS = 24 * 60 * 60 * 1000L;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
     * recreation; several places compare it with the no_track string to decide whether to
     * overwrite or clear the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private int toolbarColor;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item and is set for
     * expandable playlists. startProgressWhenReady records a refresh animation asked for before
     * that item existed, so the menu can start it once created.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * -1 means not looked up yet; onCreate resolves it once and both share paths use it to fall
     * back to the app name.
     */
    int appNameResId = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * True while the track-info dialog should be visible; set in showTrackInfo, cleared by the
     * dialog's OK button and cancel listener, and saved so onCreate can ask for a fresh playlist
     * load.
     */
    boolean showingTrackInfo;

    /**
     * All start true; each gates both adding its context menu entry and acting on it when
     * selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced onto the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
     * does not bind twice; onStop clears both flags after unbinding so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * autoPlayOnStart is true only for a fresh start not opened from a notification; autoPlayTrack
     * carries the AutoPlayTrack extra, -1 meaning none. Whichever of refreshPlaylistView and
     * onServiceConnected first sees both a playlist and a service consumes them, so autoplay fires
     * at most once.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
     * matching instance, after which the activity and the service share one Playlist object.
     */
    private Playlist playlist;
    private boolean playlistExpandable;

    /**
     * Set by cacheServiceConnection; cache actions check cacheService for null and otherwise fall
     * back to starting AudioCacheService with an intent.
     */
    private CacheSession pendingLoader;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Track-info texts kept as fields rather than only in the dialog, so they can be saved to the
     * Bundle and shown again after recreation; showTrackInfo writes them and onPrepareDialog reads
     * them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackItem is the item whose metadata is being fetched and is saved so the fetch can
     * start again after recreation; pendingTask is the running fetch, cancelled in onDestroy or
     * when the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;

    /**
     * URI of the last live stream whose metadata lookup came back null or empty; onPrepareDialog
     * skips a new lookup for that same URI. Declared volatile so a write from the metadata
     * listener is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * Carry a sound request across the permission prompt, its rationale dialog and the
     * write-settings screen: the request code names the sound kind, and pendingRingtoneType holds
     * the track position rather than a RingtoneManager type. -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Cancelled and cleared in onStop so a running reconcile does not outlive the started state.
     */
    private PlaylistCacheSyncTask syncTask;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the message instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Alpha 0xdf over white as a starting value; applyThemeColors replaces both from the toolbar
     * theme or the swatch colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it and
     * onStop unregisters and clears it, which is what the null checks in onStart rely on.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71212_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the mini player and list, then restores saved state before deciding how to get the
     * playlist, because the restored showingTrackInfo and playlistExpandable flags change that
     * decision. The Bundle fields must be read before autoplay and playlist loading are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71212_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub. onToolbarSwatchReady later finds it by
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View minicontrolsView = stub.inflate();
            if (minicontrolsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cached here and reused by updatePlayPauseButtons, which shows either play or pause.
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

        ImageButton prevButton;
        ImageButton nextButton;

        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton;
        ImageButton repeatButton;

        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list must exist in the layout, because later code calls getAdapter on recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept, so a value already set is not looked up again.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // The local flag also turns true when a metadata fetch was in progress at save time, while
        // the field keeps only the saved dialog state; either one makes the load below ask for a
        // maximum age of 0 instead of one day.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_TAG);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TAG);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TAG);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TAG);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TAG);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TAG);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // Restores the mini player title from the saved text so it shows before the service
            // reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored flags replace the defaults; on a fresh start they stay false until the
            // playlist checks below set them.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_TAG);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_TAG);
        }

        boolean activityStartedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start; on recreation, such as
            // after rotation, autoPlayTrack is -1 so playback is not started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            activityStartedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from a notification, or any recreation, leaves autoPlayOnStart false,
        // so track 0 is not started automatically.
        autoPlayOnStart = savedInstanceState == null && !activityStartedFromNotification;

        // If the manager is not already loading, the playlist is requested now; otherwise a load
        // is in flight and its result arrives through PlaylistManagerReceiver.
        if (!Audio71212_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71212_track_types,
                    R.array.Audio71212_track_files);
            // Expandable playlists come from the manager's saved file, and a refresh action is
            // offered so the user can expand them again.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAgeMillis = DOWNLOAD_TIME_LIMIT_MILLISECS;
                if (showingTrackInfo || this.showingTrackInfo) {
                    maxPlaylistAgeMillis = 0L;
                }
                loadPlaylist(maxPlaylistAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the four parallel resource
                // arrays, stamped with the stored modes and this class name as id, and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio71212_track_files,
                        R.array.Audio71212_track_titles,
                        R.array.Audio71212_track_descriptions,
                        R.array.Audio71212_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With a saved state the flags were restored from the Bundle, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71212_track_types,
                        R.array.Audio71212_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh animation while an expand is running; if the menu is not built
            // yet, startRefreshAnimation defers it.
            if (Audio71212_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colours from the toolbar theme;
        // onToolbarSwatchReady can later call it again with a real colour.
        applyThemeColors(-1);
    }

    /**
     * Binds to AudioService with the START action and player type 0, registers the three local
     * receivers and refreshes the player; audioService may still be null here, in which case the
     * controls show disabled until onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested keeps a second onStart from binding again before the first
        // connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service state, position, now-playing text, track change and error broadcasts, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback snapshot on every pause, so restoreListPosition finds
     * the latest values when the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds, unregisters receivers and clears cached views. Only the binding is
     * dropped; no stop request is sent to the service.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio71212_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these makes refreshPlayerUi and setTrackTitle look the views up again after the
        // next start; a null seekBar also stops progressUpdater from rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch, clears the pending item and the service reference, then
     * stops the blink timer.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        stopTitleBlink();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and refresh state read back in onCreate. The scroll offset is written
     * only while the dialog is showing and its view exists; otherwise the key is absent and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML_TAG, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_TAG, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_TAG, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_TAG, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_TAG, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_TAG, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_TAG, playlistExpandable);
        outState.putString(STATUS_TEXT_TAG, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs when the activity returns from stopped. For expandable playlists it resets ads and
     * follows the manager's stored status: EXPANDED starts a fresh expand, SAVED reloads the file
     * with the one-day limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Audio71212_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DOWNLOAD_TIME_LIMIT_MILLISECS);
            }
        }
    }

    /**
     * Builds the toolbar menu and records refreshMenuItem, which startRefreshAnimation and
     * stopRefreshAnimation need. If an animation was requested before the menu existed,
     * startProgressWhenReady replays it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when needRefreshAction is set; otherwise it is removed
        // and refreshMenuItem is nulled, so the animation calls only update the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Handles toolbar actions. handled=false lets the base class see the item too: shuffle items
     * always pass through, and repeat items pass through when there is no playlist yet.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            // Builds the share text in order: the service's now-playing text (skipped when it
            // equals no_track) plus the URI of a remote current item; else the playlist's current
            // item through buildShareText; else the app name. Example: now playing "Track X" with
            // a remote item at U gives listening_to("Track X") followed by a space and U.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null) {
                        if (nowPlayingText.length() > 0) {
                            String noTrackText = getString(R.string.no_track);
                            if (nowPlayingText.equals(noTrackText) == false) {
                                text = getString(R.string.listening_to, nowPlayingText);
                            }
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildShareText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    String siteOrBlogName = AppInfo.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, siteOrBlogName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            // The list position is saved first so it can be restored once the expanded playlist
            // replaces the adapter data.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                String eventName = getEventName();
                String eventLabel = getActivityTitleForAnalytics();
                break;
            }
            // Only shows the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track: {
                String noCurrentTrackText = getString(R.string.no_current_track);
                Toast.makeText(this, noCurrentTrackText, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        // Items not handled here go to the base class.
        boolean result = handled || super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Marks the current shuffle and repeat choice as checked, using the same stored-preference
     * lookup as the indicators, so menu and buttons show the same modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Validates before starting SetRingtoneService, in this order: external storage mounted, a
     * playlist present, a valid index, the item not a live stream, and telephony for ringtones;
     * each failure shows its own toast and stops. type must be the ringtone, notification or alarm
     * type, because the failure messages call getSoundTypeName, which throws for anything else.
     */
    private void startSetRingtoneService(int index, int type) {
        if (isExternalStorageMounted() == false) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item == null) {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    // The item travels as an extra together with the playlist folder and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file with maxAgeMillis as its age limit;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply, and the
     * latter makes it expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.action.LOAD",
                null, this, Audio71212_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a fresh expansion: a playlist carrying only source, modes and id is placed in the
     * manager's static slot, the resource array ids and file name go in the intent, and
     * SAVE_AFTER_EXPANDING asks the manager to write the result. A PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast later ends the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71212_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio71212_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71212_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71212_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71212_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71212_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it, then
     * restores the saved scroll position and runs any pending autoplay once both a playlist and
     * the service are available.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio71212));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();

            if (playlist != null && audioService != null) {
                // Example: a fresh start with AutoPlayTrack=3 while the service is stopped plays
                // track 3; if the service is already playing, nothing starts, but both autoplay
                // flags are still cleared.
                if (autoPlayTrack >= 0) {
                    int trackIndex = autoPlayTrack;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.matches(currentPlaylist);
                    // Playback starts only when the service is stopped, or is paused on a
                    // different playlist. The request is consumed either way, so it never fires
                    // twice.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(trackIndex);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    int trackIndex = 0;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.matches(currentPlaylist);
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(trackIndex);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Re-reads the seek bar each time because onStop clears it. When the service is on this
     * playlist it copies duration, position and title into the mini player, installs the seek
     * listener and, while playing, schedules progressUpdater; otherwise it resets the controls to
     * 0:00 and no_track. Nothing happens if the layout has no seek bar.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached,
                    // no status text exists yet, or the status is no_track, so an error message
                    // set by AudioServiceReceiver is kept. playTrackAt clears the cached view to
                    // force the replacement.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String seekTimeLabel = "0:00";
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the bar then sits at 0 and the
                    // label stays 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String currentTimeLabel = TimeFormatter.format(seekPosition);
                        seekTimeLabel = currentTimeLabel;
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(seekTimeLabel);
                    int duration = audioService.getDuration();
                    String trackTimeLabel = "0:00";
                    if (duration != -1) {
                        String totalTimeLabel = TimeFormatter.format(duration);
                        trackTimeLabel = totalTimeLabel;
                    }
                    setTotalTimeText(trackTimeLabel);
                    // Starts the one-second update loop; progressUpdater keeps reposting itself
                    // while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and broadcasts
                        // are ignored. When another playlist is current, the label follows the
                        // drag but no seek is sent.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String currentTimeLabel = TimeFormatter.format(progress);
                                setCurrentTimeText(currentTimeLabel);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                String seekTimeLabel = "0:00";
                String totalTimeLabel = "0:00";
                updatePlayPauseButtons(false);
                setCurrentTimeText(seekTimeLabel);
                setTotalTimeText(totalTimeLabel);
                String title = getString(R.string.no_track);
                setTrackTitle(title);
                stopTitleBlink();
                // Redraws the rows, since this branch is also reached when the service is on
                // another playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return soundTypeName;
    }

    /**
     * The playlist reaches the manager through its static slot, which is filled before the SAVE
     * intent is sent; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.action.SAVE",
                null, this, Audio71212_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                PLAYLIST_MANAGER_FILENAME);
        Audio71212_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int trackIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            trackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (NO_POSITION, as with an empty list, becomes 0) plus the
     * playlist's playback state name and current index, which can be -1. commit writes
     * synchronously, so the values are stored when the call returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int sharedPrefsMode = MODE_PRIVATE;

            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(sharedPrefsMode);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the latest title is what
     * onSaveInstanceState saves.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when the caller says playing and
     * the service is on this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isBoundToCurrentPlaylist = false;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            isBoundToCurrentPlaylist = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isBoundToCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isBoundToCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whatever the playback state, so
     * paused and stopped count too; false when either side is missing. Callers that need actual
     * playback check isPlaying or the state separately.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean currentPlaylistPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            currentPlaylistPlaying = playlist.matches(currentPlaylist);
        }
        return currentPlaylistPlaying;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the swatch gave no background colour, so only the text colours are reapplied;
     * otherwise the mini controls bar takes the toolbar colour first.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int titleTextColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout minicontrolsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (minicontrolsLayout != null) {
                minicontrolsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * Reconciles cache entries for each playlist item with files on disk and with what the service
     * is playing, then redraws the list if any entry changed. owner must be set before execute,
     * because doInBackground reads the owner's playlist and services on the worker thread; the
     * loops stop early once the task is cancelled.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio71212 owner;

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean updated = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean onWifiOnly = CacheSettings.isCacheEnabled();
                boolean autoDelete = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    Playlist currentPlaylist = owner.audioService.getPlaylist();
                    boolean samePlaylist = owner.playlist.matches(currentPlaylist);
                    // When the service is on another playlist, currentItem is AudioItem.empty()
                    // and samePlaylist is false, so the current-item status step below is skipped.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items with a cache entry are reconciled. A set downloaded flag
                            // whose file check fails is cleared; an entry in state DOWNLOADED
                            // without the flag gets the flag when the file check passes, and
                            // otherwise returns to state NONE.
                            if (owner.cacheService.contains(cacheKey)) {
                                CacheItem cacheItem = owner.cacheService.getItem(cacheKey);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = onWifiOnly
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(
                                            cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(cacheKey, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = onWifiOnly
                                                && owner.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(owner.cacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            owner.cacheService.setDownloaded(cacheKey, true);
                                        } else {
                                            owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // Queued entries start a simple download when the second setting
                                // is on and the item is remote and not live. Otherwise an entry
                                // still marked PLAYING or STREAMING that is not the service's
                                // current item is set to STOPPED.
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (autoDelete && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isCurrentItem)) {
                                    owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and keeps its state otherwise.
                            if (samePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; playback states are left
                    // untouched.
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (owner.cacheService.contains(cacheKey)) {
                                CacheItem cacheItem = owner.cacheService.getItem(cacheKey);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = onWifiOnly
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(
                                            cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(cacheKey, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = onWifiOnly
                                                && owner.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(owner.cacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            owner.cacheService.setDownloaded(cacheKey, true);
                                        } else {
                                            owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task never redraws the list, even if it changed entries.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        String eventName = getEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current, then needs both an adapter item and a bound service; without the
     * service the index changes but nothing plays. The service gets this playlist, startIndex 0
     * and autostart off before the PLAY intent with TRACK_INDEX is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlayerUi replace the title
                // with the new now-playing text.
                trackTitleView = null;
                // When not yet bound, the play intent itself is used to bind and
                // onServiceConnected refreshes the UI; when bound, the UI refreshes now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Each entry uses its action as group id and the row position as item id, so
     * onContextItemSelected learns both. Invalid positions produce no entries; the ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // The header uses the item's title, and the track-info entry is offered only when the
            // item exists.
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            String menuTitle = getString(R.string.audio_context_menu_title);
            menu.setHeaderTitle(menuTitle);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index; -1 goes straight to the base class. Inside the switch,
     * handled stays true for every known group even when the action ends up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm follow one flow: with write-settings access, go
                // to the storage-permission step; otherwise ask for write-settings access first.
                // Both remember the request code and index for the later callbacks.
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;
                }
                // Shares one row's text; without a playlist or item a toast explains why instead.
                case CONTEXT_MENU_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String toastMessage = null;
                        if (playlist == null) {
                            toastMessage = getString(R.string.error_no_playlist);
                        } else {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem == null) {
                                toastMessage = getString(R.string.error_could_not_get_selected_item);
                            } else {
                                // An empty share text falls back to listening_to with the app
                                // name.
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    String siteOrBlogName = AppInfo.getAppName(this, appNameResId);
                                    shareText = getString(R.string.listening_to, siteOrBlogName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                        }
                        if (intent == null) {
                            if (toastMessage != null) {
                                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog starts the
                // matching metadata fetch from pendingTrackItem.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY_CLICK:
                case CONTEXT_MENU_PLAY_SWIPE: {
                    playTrackAt(index);

                    String eventName = getEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when this playlist is the service's and the index is
                // valid; the index itself is not sent, so the service pauses or stops whatever it
                // is playing.
                case CONTEXT_MENU_PAUSE: {
                    boolean requestPlaylistChange = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isPlayable = isCurrentPlaylist && playlist.isValidIndex(index);
                        requestPlaylistChange = isCurrentPlaylist && isPlayable;
                    }
                    if (requestPlaylistChange) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    boolean requestPlaylistChange = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isPlayable = isCurrentPlaylist && playlist.isValidIndex(index);
                        requestPlaylistChange = isCurrentPlaylist && isPlayable;
                    }
                    if (requestPlaylistChange) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // On the service's playlist the service seeks to 0 and the cached progress for
                // that URI is reset; on another playlist only the cached progress is reset, if the
                // cache service is bound. The rows are redrawn when anything changed.
                case CONTEXT_MENU_REPLAY: {
                    if (audioService != null && playlist != null) {
                        boolean needsNotifyChange = false;
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean requestPlaylistChange = isCurrentPlaylist && playlist.isValidIndex(index);
                        if (requestPlaylistChange) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            needsNotifyChange = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            needsNotifyChange = true;
                        }
                        if (needsNotifyChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Queues a download that plays the track when finished: a PLAY intent with index,
                // player type, playlist id, manager prefix, title and a PendingIntent to reload
                // the playlist is wrapped in a PendingIntent. Fresh IdGenerator request codes keep
                // PendingIntents from separate downloads distinct, since equal intents with the
                // same request code resolve to one PendingIntent.
                case CONTEXT_MENU_CACHE_DOWNLOAD_WITH_AUTOPLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int cacheOperationContinuationKey = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            String prefix = Audio71212_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                    prefix);
                            if (title != null && title.isEmpty() == false) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio71212_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_MANAGER_FILENAME);
                            // The reload PendingIntent gets its own fresh request code as well.
                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                    pendingIntent);
                            PendingIntent cacheOperationAutoplayIntent = PendingIntent.getService(this,
                                    cacheOperationContinuationKey, playIntent, 0);
                            // With the cache service bound the download goes straight to it;
                            // otherwise a DOWNLOAD intent with the autoplay extras starts the
                            // service.
                            if (cacheOperationAutoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true,
                                            cacheOperationAutoplayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                            cacheOperationAutoplayIntent);
                                    startService(intent);
                                }

                                String eventName = getEventName();
                                String eventLabel = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same download path without autoplay; live streams and local items are skipped.
                case CONTEXT_MENU_CACHE_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadSimple(audioItem.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the request is dropped.
                case CONTEXT_MENU_CACHE_CANCEL: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case CONTEXT_MENU_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        boolean result = handled;
        return result;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, appends the URI for remote
     * items, and uses the URI alone when there is no title. Example: title T, artist A, no album,
     * year Y, remote at U gives "T (A, Y) U". The result always passes through listening_to, also
     * for a null item.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise a phone type of
     * PHONE_TYPE_NONE means no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephonySupport = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasTelephonySupport = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephonySupport;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(state);
        return externalStorageMounted;
    }

    /**
     * Second step of the sound flow: checks WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog
     * or a direct prompt follows and onRequestPermissionsResult continues; with it, the request
     * code maps to a RingtoneManager type. Example: code 2 with index 5 calls
     * startSetRingtoneService(5, TYPE_NOTIFICATION), then the pending pair is cleared.
     */
    private void setAsSoundWithPermission(int soundTypePermissionRequestCode, int soundType) {
        pendingRequestCode = soundTypePermissionRequestCode;
        pendingRingtoneType = soundType;
        int hasWriteExternalPermission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestExplanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads pendingRequestCode at click time, which still holds the
                                // code stored on entry.
                                ActivityCompat.requestPermissions(Audio71212.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining or dismissing drops the pending request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(requestExplanation, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundTypePermissionRequestCode);
            }
        } else {
            int type = RingtoneManager.TYPE_RINGTONE;
            switch (soundTypePermissionRequestCode) {
                case PERMISSION_REQUEST_RINGTONE: {
                    type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtoneService(soundType, type);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION: {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtoneService(soundType, type);
                    break;
                }
                case PERMISSION_REQUEST_ALARM: {
                    type = RingtoneManager.TYPE_ALARM;
                    startSetRingtoneService(soundType, type);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Shows a message with OK and Cancel; cancelListener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Same listener for both buttons; it tells them apart by the button id.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Before API 23 no special access exists, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSystemSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSystemSettings = Settings.System.canWrite(this);
        }
        return canWriteSystemSettings;
    }

    /**
     * First step when write-settings access is missing: stores the request, explains why, and on
     * OK opens the system page for this package with request code 50; onActivityResult resumes the
     * request when the user returns.
     */
    private void requestWriteSettingsPermission(int soundTypePermissionRequestCode, int soundType) {
        pendingRequestCode = soundTypePermissionRequestCode;
        pendingRingtoneType = soundType;
        String requestExplanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI targets this app's own entry on the settings page.
                        Uri uri = Uri.parse("package:com.pridetia.quranaudiolengkap30juz");
                        intent.setData(uri);
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(requestExplanation, clickListener, cancelListener);
    }

    /**
     * On a grant, continues with the stored track index and the type for the request code; on a
     * denial nothing is set. The pending pair is cleared in every case afterwards, including for
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundType = pendingRingtoneType;
                    startSetRingtoneService(soundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundType = pendingRingtoneType;
                    startSetRingtoneService(soundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundType = pendingRingtoneType;
                    startSetRingtoneService(soundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On return from the settings page, continues to the storage step only if access is now
     * granted and both pending values are set; without access the request is dropped. Other codes
     * go only to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        int soundTypePermissionRequestCode = pendingRequestCode;
                        int soundType = pendingRingtoneType;
                        if (pendingRingtoneType != -1) {
                            setAsSoundWithPermission(soundTypePermissionRequestCode, soundType);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds each dialog once per id; the track-info view is kept in trackInfoView so
     * onPrepareDialog can fill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so onSaveInstanceState stops
                                // recording the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running fetch and forgets its item;
                // without a task the dialog just closes.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Called when metadata arrives; clears the pending fetch, then on the handler's thread closes
     * the progress dialog, fills the track-info fields and shows the dialog. Non-empty metadata
     * adds the stream title under the item title and an online/offline, listeners, peak, max and
     * bitrate block; artist, album and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                 @Override
                 public void run() {
                     removeDialog(PROGRESS_DIALOG_ID);
                     String mediaInfoBuffer = "";
                     // Identity comparison: only null or the shared empty instance counts as no
                     // metadata.
                     if (metadata != null && metadata != TrackMetadata.empty()) {
                         String lineSeparator = System.getProperty("line.separator");
                         trackInfoTitle = item.title;
                         // Example: title T and stream title S give T, two line separators, then
                         // S.
                         if (metadata.getStreamTitle().length() > 0) {
                             trackInfoTitle += lineSeparator + lineSeparator + metadata.getStreamTitle();
                         }

                         mediaInfoBuffer = "";
                         if (metadata.online != 0) {
                            String statusOnlineText = getString(R.string.metadata_status_online);
                            mediaInfoBuffer = statusOnlineText;
                         } else {
                            String statusOfflineText = getString(R.string.metadata_status_offline);
                            mediaInfoBuffer = statusOfflineText;
                         }
                         mediaInfoBuffer += lineSeparator;
                         String currentListenersText = getString(R.string.metadata_current_listeners,
                                 metadata.currentListeners, metadata.uniqueListeners);
                         mediaInfoBuffer += currentListenersText;
                         mediaInfoBuffer += lineSeparator;
                         String peakListenersText = getString(R.string.metadata_peak_listeners,
                                 metadata.peakListeners);
                         mediaInfoBuffer += peakListenersText;
                         mediaInfoBuffer += lineSeparator;
                         String maxListenersText = getString(R.string.metadata_max_listeners,
                                 metadata.maxListeners);
                         mediaInfoBuffer += maxListenersText;
                         mediaInfoBuffer += lineSeparator;
                         String bitrateText = getString(R.string.metadata_bitrate,
                                 metadata.bitrate);
                         mediaInfoBuffer += bitrateText;

                     } else {
                         trackInfoTitle = item.title;
                     }
                     trackInfoShoutcast = mediaInfoBuffer;
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = item.description;
                     // Scroll resets to the top for a newly fetched track.
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(TRACK_INFO_ID);

                     isNewBadHtml(item.uri);
                 }
            });
        }
    }

    /**
     * Fills the track-info view from the fields, hiding each heading, line and text trio whose
     * value is null or empty; for the progress dialog it starts the metadata fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_ID: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String title = trackInfoTitle;
                            // A missing title shows the track_has_no_title text instead of an
                            // empty line.
                            if (title == null || title.length() <= 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(title);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // Posted so the scroll runs after layout, when the content height
                                // is known.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case PROGRESS_DIALOG_ID: {
                // Chooses a fetch by item kind: live streams use StreamInfoTask, assets
                // AssetMetadataTask on a file descriptor, anything else FileMetadataTask on the
                // URI. Each task is kept in pendingTask so it can be cancelled.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose last lookup came back empty is not queried again; its
                        // info shows with empty metadata, meaning title and description only.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;

                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    if (metadata == null || metadata == TrackMetadata.empty()) {
                                        // Remembers the stream so the next request skips the
                                        // lookup.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoCallback listener = new Audio71212TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String uri = item.uri;
                                String pathRoot = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder leaves the uri unchanged.
                                if (pathRoot != null && "".equals(pathRoot) == false) {
                                    uri = pathRoot + "/" + uri;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // closed on a later pass of the message loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True when uri differs from the last failing stream; a null uri gives false, and with no
     * failure recorded every non-null uri gives true.
     */
    private boolean isNewBadHtml(String html) {
        boolean newBadHtml;
        if (html == null) {
            newBadHtml = false;
        } else {
            newBadHtml = html.equals(lastBadHtml) == false;
        }
        return newBadHtml;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later. The flag ends up false after
     * an immediate start.
     */
    private void startRefreshAnimation() {
        boolean immediate = true;
        if (refreshMenuItem != null) {
            immediate = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = immediate;
    }

    /**
     * -1 takes the primary colour of the toolbar theme as the active colour; any other value is
     * used directly. The inactive colour is derived from the active one; transport buttons, title
     * and times get the active colour, while shuffle and repeat start inactive until their
     * indicators are updated.
     */
    private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = titleTextColor;
        }

        inactiveColor = activeColor;

        int inactiveThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inactiveThemeId),
                    activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView;
        titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeCurrentView;
        timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }

        ImageView prevButton;
        prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton;
        nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton;
        shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton;
        repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView;
        timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Only stops when currentTimeView is cached, and then leaves the time label visible so
     * playback never continues with it hidden.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible; startTitleBlink runs
     * it while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so posted work runs there; showTrackInfo and
     * the asset error path use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    private boolean titleVisible = false;

    /**
     * Mini player buttons. Play and pause always go to the service when bound; prev and next go to
     * it only when it is on this playlist, otherwise they move the selection in the local playlist
     * and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        switch (viewId) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // The playlist's current index is sent as TRACK_INDEX, and 0 when there is no
                    // playlist.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                if (isCurrentPlaylistPlaying()) {
                    Context context = this;
                    // audioService cannot be null here, because isCurrentPlaylistPlaying is true
                    // only with a bound service.
                    Class<?> serviceClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            context, serviceClass);
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Not on the service's playlist, so only the local selection steps back;
                        // no audio starts.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isCurrentPlaylistPlaying()) {
                    Context context = this;
                    Class<?> serviceClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            context, serviceClass);
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Same for next, advancing the local selection with reason MANUAL.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, toastMessage);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, toastMessage);
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Example: OFF becomes ONE_TRACK with the repeating_current_song toast, ONE_TRACK
                // becomes ALL_TRACKS, and ALL_TRACKS returns to OFF.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and reshuffles it, then on the service's playlist, which is
     * reshuffled only when hasSameOrder says its order differs from this one; the indicator,
     * stored preference and optional toast follow. When both refer to one object, the first
     * shuffle already applies to it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSamePlaylist = playlist != null &&
                        servicePlaylist.hasSameOrder(playlist);
                if (isSamePlaylist == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE_NAME, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and this playlist, updates the indicator, persists the name
     * and toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_NAME, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon inactive and SHUFFLE active; the icon image itself stays
     * the same.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = activeColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active, and
     * ALL_TRACKS the repeat icon tinted active; the final setColorFilter decides the tint for all
     * three.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int activeColor = this.activeColor;
            switch (repeatMode) {
                case OFF: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    activeColor = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    activeColor = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    activeColor = this.activeColor;
                    break;
                }
                default: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * The stored value wins whenever preferences are available, since a missing key reads as
     * SEQUENTIAL; the playlist, the service and SEQUENTIAL are consulted only if the preferences
     * object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String mode = preferences.getString(PLAYLIST_MODE_PREFERENCE_NAME, defaultName);
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String defaultName = Playlist.RepeatMode.OFF.name();
            String mode = preferences.getString(REPEAT_MODE_PREFERENCE_NAME, defaultName);
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Loads the content ad again once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ignores every broadcast while another playlist is current on the service, so this mini
     * player only follows its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum constant name and is parsed with valueOf.
                    String stateLabel = intent.getStringExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.STATE");
                    int playerType = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateLabel);
                    switch (state) {
                        // Stopped resets position and buttons, ends the blink, and blanks the
                        // title unless it already reads no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            String zeroTime = "0:00";
                            setCurrentTimeText(zeroTime);
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            if (statusText != null) {
                                String noTrackText = getString(R.string.no_track);
                                if (statusText.equals(noTrackText) == false) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        // Preparing shows the now-playing text and the pause button at once, with
                        // the position at 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            String zeroTime = "0:00";
                            setCurrentTimeText(zeroTime);
                            break;
                        }
                        // Playing does a full refresh, which also restarts the one-second updater.
                        case Playing: {
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        }
                        // Paused shows play and starts blinking the time label.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in milliseconds and defaults to 0; nothing happens
                    // while the seek bar is not cached.
                    if (seekBar != null) {
                        int currentTimeMillis = intent.getIntExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTimeMillis);
                        String currentTimeLabel = TimeFormatter.format(currentTimeMillis);
                        setCurrentTimeText(currentTimeLabel);
                    }
                } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, non-empty text is
                    // blanked unless the title already reads no_track, so stopped playback keeps
                    // the title empty.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                String noTrackText = getString(R.string.no_track);
                                if (statusText.equals(noTrackText) == false) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                    // Shows the service's error message in the title slot; refreshPlayerUi keeps
                    // it while a title view is cached.
                    String errorMessage = intent.getStringExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs every 1000 ms while the service is playing; it stops rescheduling once playback stops,
     * the service reference is gone or onStop has cleared the seek bar. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTimeMillis = audioService.getCurrentPosition();
                    if (currentTimeMillis != -1) {
                        seekBar.setProgress(currentTimeMillis);
                        String currentTimeLabel = TimeFormatter.format(currentTimeMillis);
                        setCurrentTimeText(currentTimeLabel);
                    } else {
                        seekBar.setProgress(currentTimeMillis);
                        String zeroTime = "0:00";
                        setCurrentTimeText(zeroTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, takes the service from the binder, refreshes the player and starts the blink if
     * this playlist is paused. A non-empty service playlist that matches this one replaces the
     * local one, so both share one object; an empty or missing one is given this playlist. Pending
     * autoplay runs afterwards, then the indicators are updated.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that exists but does not match is left alone, and the screen
                // keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter switches to the service's instance so rows reflect the state
                        // the service updates.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // As in refreshPlaylistView, autoplay here starts only when the service is stopped,
                // or is paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    int trackIndex = autoPlayTrack;
                    if (canAutoPlay) {
                        playTrackAt(trackIndex);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    int trackIndex = 0;
                    if (canAutoPlay) {
                        playTrackAt(trackIndex);
                    }
                    autoPlayOnStart = false;
                }
            }
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; the last service reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Loads the shared cache file first, then calls mergeAndDelete with this screen's own cache
     * file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71212_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's current playlist,
     * reapply the stored modes, hand it to the service through assignPlaylistState and redraw;
     * LOADED also saves it and refreshes the player, and EXPANDED ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Recorded before the swap: false without a service, true when the service has no
                // playlist, else whether the service's list matches the old local one. Only then
                // does the service receive the new list again here.
                boolean equalAudioServicePlaylist = true;
                if (audioService == null) {
                    equalAudioServicePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        equalAudioServicePlaylist = servicePlaylist.matches(playlist);
                    }
                }

                // Modes are read before the swap, so the stored choices replace whatever the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio71212_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylistState(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    savePlaylist();

                    if (equalAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is built fresh by expanding, which also
                // asks the manager to save it.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean equalAudioServicePlaylist = true;
                if (audioService == null) {
                    equalAudioServicePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        equalAudioServicePlaylist = servicePlaylist.matches(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio71212_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylistState(playlist);
                    refreshPlaylistView();
                    updateIndicators();

                    if (equalAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the refresh animation; other
                // statuses are ignored. valueOf throws if the status string is not a
                // PlaylistStatus name.
                String statusText = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the reloaded playlist to the service, keeping the track the service is on.
    private void assignPlaylistState(Playlist playlist) {
        // Callers pass the field itself, so this.playlist and playlist are one object here. When
        // the service's list is not equal to it but matches it, the service's current track
        // carries over: the service index is kept if its item is the service's current item, else
        // that item is found by indexOf, then by URI. A service list that does not match ends the
        // method without handing anything over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied from the service whenever it has a playlist, equal or
                // not.
                playlist.playbackState = audioService.getState();
            }
            // Reached unless the early return fired: the service then ends up with the new list
            // and startIndex 0.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Re-tints both indicators from the stored or fallback modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Collapses the refresh action view if the menu exists and clears the pending flag, so a later
     * onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}

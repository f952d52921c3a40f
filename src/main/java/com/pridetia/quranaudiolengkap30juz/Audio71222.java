/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * intents for play, pause, skip and stop, while mirroring the service's state in a control bar
 * with seek bar, time labels and shuffle and repeat indicators. The playlist is either built at
 * once from string-array resources or, when expandable, loaded, expanded and saved in the
 * background by Audio71222_PlaylistManager, which reports back through local broadcasts. onStart
 * binds the service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so service and broadcast work happens between those two calls. Shuffle and
 * repeat choices persist in shared preferences. Long-press menus let a track be shared, shown with
 * its metadata, cached, or set as ringtone, notification or alarm sound after permission checks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Listens to its own control-bar buttons and to PlaylistAdapter's row-click and context-menu
 * callbacks, so taps and long-presses on list rows come back here as positions into the current
 * playlist.
 */
public class Audio71222 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {
    /**
     * Resource id of the app's name, resolved once in onCreate while it is still -1; share text
     * falls back to that name when it would otherwise be empty.
     */
    int appNameResId = -1;
    /**
     * Resolves the repeat mode with the saved preference first. loadRepeatPref returns null only
     * when getPrefs gives no preferences, and yields OFF for an unset key, so the fallbacks to the
     * playlist, then the bound service, then OFF are reached only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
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

    // Keep track of pending requests while we wait for permission
    // Request types: 1: ringtone, 2: notification, 3: alarm
    private int pendingRequestType = -1;
    /**
     * List position of the track the pending sound request applies to. It is kept across the
     * permission dialog and the system settings screen and reset to -1 together with
     * pendingRequestType once the request finishes or is dropped.
     */
    private int pendingTrackIndex = -1;

    /**
     * True while the track-info dialog is open. It is saved in the instance state, so after
     * recreation onCreate loads the playlist with a zero maximum age and the managed dialog can be
     * prepared again.
     */
    boolean showingTrackInfo;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound request.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes serve at once as pendingRequestType values, as permission request codes
     * and, by value, as the context-menu group ids 1 to 3, so onRequestPermissionsResult can tell
     * from the code alone which sound type to set.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Ids for the managed showDialog and onCreateDialog API; DIALOG_PROGRESS runs the metadata
     * fetch and DIALOG_TRACK_INFO shows its result.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;
    /**
     * The playlist the list shows. After onServiceConnected it may become the very instance the
     * AudioService holds, so index and mode changes made here reach the service too.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // The broadcast receivers are registered in onStart() and
    // unregistered in onStop().
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager used to register and unregister the three receivers; broadcasts sent
     * through it stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Turns true in onServiceConnected and false on unbind or disconnect. serviceBinding marks a
     * bindService call already made, so onStart does not bind a second time while a connection is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; each use checks it for
     * null because it is absent until the connection arrives.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set and cleared through cacheConnection. When it is null the download and delete actions go
     * as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheHelper;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    // Restore track info values upon screen rotate
    int trackInfoScrollY;
    /**
     * These fields hold the text the track-info dialog shows; they are written by showTrackInfo or
     * the metadata callback and saved and restored with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, kept even if the title view is not found; it is saved in
     * the instance state and compared with the no-track string to decide when the title needs
     * replacing.
     */
    private String statusText;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    // Params passed into getting a track's info
    AudioItem gettingTrackInfo;

    /**
     * The running metadata task, or null. It is cancelled by onDestroy and by cancelling the
     * progress dialog, and cleared once a result comes back.
     */
    TrackInfoTask trackInfoTask;

    // Saved in onSaveInstanceState
    volatile String lastBadHtml;

    /**
     * Whether the track list is expanded through the playlist manager; if so the playlist is
     * loaded, expanded and saved in the background instead of being built from resources in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start not launched from a notification; whichever of onServiceConnected or
     * refreshPlaylistAdapter first sees both a playlist and the service may start track 0 and then
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh menu item, or null before the menu exists or when refresh is removed;
     * startRefreshAnimation expands its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested while refreshItem was null, so onCreateOptionsMenu can
     * start it once the item exists; it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    /**
     * Control-bar views, looked up lazily; onStop nulls trackTitleView and seekBar so they are
     * found again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * lightColor tints active controls and darkColor the shuffle and repeat indicators when off;
     * applyColorTheme overwrites both, starting in onCreate.
     */
    private int lightColor = -536870913;
    private int darkColor = -536870913;
    private int toolbarColor;
    /**
     * Feature switches for the long-press menu and the share action; each decides both whether its
     * entry is added and whether its selection is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the blinking elapsed-time label, flipped on each tick of blinkHelper.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so its runnables run on the thread that built the activity;
     * metadata callbacks post dialog and field updates through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate, left at -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is used up by onServiceConnected or refreshPlaylistAdapter, whichever first
     * has both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the controls and list, restores saved state, then either builds the playlist at once
     * from resources or leaves loading to the playlist manager; the service itself is bound later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71222_activity_title);

        Intent intent;
        // Inflate the music controls into their ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout sits in a ViewStub; setInflatedId(View.NO_ID) lets the inflated root
        // keep the id its layout declares, and the stub is hidden if inflation yields nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Both play and pause get this activity as click listener; updatePlayPauseButtons later
        // shows just one of them.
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

        // The same button variable is reused for prev, next, shuffle and repeat; any view not
        // found is skipped.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so the RecyclerView can skip a
        // relayout of itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore values if activity was recreated
        boolean restoredTrackInfo;
        // restoredTrackInfo ends up true if the dialog was showing or a metadata fetch was in
        // flight when the state was saved; either forces a playlist load with a zero maximum age
        // below.
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored title text goes straight into the control bar, before the service is bound.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh and expandable flags come back too, because while the manager is still
            // loading onCreate skips recomputing them.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoredTrackInfo = false;
        }
        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation cannot replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only auto-play on first start
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the playlist manager is idle, onCreate decides how to get the playlist; if it is
        // already loading, its broadcast will deliver the result and only flags and spinner are
        // restored here.
        if (!Audio71222_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71222_track_types,
                    R.array.Audio71222_track_files);
            if (playlistExpandable) {
                needRefresh = true; // Setting this will show the refresh button
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, within int range; the manager
                // receives it as the maximum age allowed for the saved playlist, and 0 is passed
                // when the track-info dialog must be restored.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // One day

                if (showingTrackInfo || restoredTrackInfo) {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes and this class name as owner, then
                // shown at once.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.id = "Audio71222/playlist_496147_504518_71222";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio71222_track_files,
                        R.array.Audio71222_track_titles,
                        R.array.Audio71222_track_descriptions,
                        R.array.Audio71222_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed here, since no saved state holds
            // them.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71222_track_types,
                        R.array.Audio71222_track_files);
            }
            // A running expansion restarts the spinner; if the menu is not built yet this only
            // sets progressWhenReady.
            if (Audio71222_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad container is filled now, and again in onDelayedAdLoad.
        AdHelper.loadAd(this, containerLayout);

        // Save current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the toolbar theme's primary color until
        // onToolbarSwatchReady supplies colors.
        applyColorTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int windowBackgroundColor) {
        // A titleColor of -1 leaves the control bar's background as it is. The window background
        // color is forwarded either way, and -1 there again falls back to the theme color.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout llController = (LinearLayout) findViewById(R.id.music_controls);
            if (llController != null) {
                llController.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(windowBackgroundColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71222_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Overrides the superclass hook with an empty body.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields "audio_event": "Audio" lowercased plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     ***********************************************************************************************
     * Layout handlers
     ***********************************************************************************************
     */

    @Override
    public void onClick(View v) {
        // Dispatches control-bar clicks by view id; a null view is ignored.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the local playlist to the service, resets its startIndex and starts its play
        // action with the playlist's current index (0 without a playlist) and player type 0.
        // Nothing happens before the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop only send the service's own action strings to its class, which needs
            // the bound service to name the class and action.
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it does the skipping; otherwise only the local
            // current index moves and the list is redrawn so the highlighted row follows, with a
            // toast when there is no playlist.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as prev; the local step passes AdvanceReason.MANUAL to Playlist.advance.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in a toast.
            switch (getRepeatMode()) {
                case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                             getString(R.string.repeating_current_song));
                     break;
                case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                             getString(R.string.repeating_all_songs));
                     break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private static boolean initialized = true;
    /**
     * One ParentChecker shared by all instances of the class.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Class names from the activity_000_classes array, consumed by the superclass.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     ***********************************************************************************************
     * CacheSyncTask class
     ***********************************************************************************************
     */

    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services this task reads; it must be assigned before
         * execute, since doInBackground dereferences it at once. The task returns a Boolean
         * telling onPostExecute whether any cache record changed.
         */
        Audio71222 activity;

        @Override
        protected final void onCancelled() { }

        /**
         * Walks the playlist and brings each AudioCacheService record in line with the files on
         * disk and, when the audio service is bound, with what is playing. Without a playlist or
         * cache service it reports no change.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Both settings are read once per run; with file saving off every record flagged
                // downloaded loses the flag below.
                boolean saveCacheFiles = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Per-item playing state is tracked only when the service's playlist matches
                    // this one; otherwise AudioItem.empty() is used as the current item, so no
                    // real track counts as current.
                    boolean playlistIsPlaying =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on each pass, so onStop's cancel ends the scan early,
                    // and onPostExecute then ignores the partial result.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // We need to check that we are still downloaded and have our file
                        if (activity.audioCacheService.contains(uri)) {
                            // A record flagged downloaded whose file is gone, or kept while
                            // caching is off, loses the flag. A record in state DOWNLOADED without
                            // the flag regains it if its file exists and is reset to NONE if not.
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(saveCacheFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (saveCacheFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // With auto download on, queued items are downloaded now unless they
                            // are not downloadable or are live streams.
                            if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadSimple(item.uri);
                                }
                            }
                            // Anyone in a playback state is stopped
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsPlaying || !isCurrentItem)) {
                                // A record left in PLAYING or STREAMING that is not the track this
                                // playlist is now playing is set to STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record takes the service's live state: STREAMING or
                        // PLAYING while playing, PAUSED when paused; in any other state the loop
                        // moves on without writing.
                        if (playlistIsPlaying && isCurrentItem) {
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, status);
                            changed = true;
                        }
                    }
                } else { // Can't check playing status, just pinning and unpinning
                    // With no bound audio service only the downloaded flags can be reconciled, by
                    // the same rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // We need to check that we are still downloaded and have our file
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(saveCacheFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (saveCacheFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The change flag from doInBackground; a cancelled or unchanged run leaves the list
            // alone, otherwise the whole adapter is redrawn.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False without a cache service or for a null or empty name; otherwise the cache service
        // turns the name into a path, which is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /*
     ***********************************************************************************************
     * Context menu handlers
     ***********************************************************************************************
     */

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds a long-press menu only for valid positions. Each entry's group id names the
        // action (6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share) and its
        // item id carries the list position, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                // Without an item the header is generic and the track-info entry is left out, but
                // the sound and share entries may still be added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

     /**
     * Handle context menu events
     * @param item the menu item that was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id holds the list position.
        int position = item.getItemId();
        // An item id of -1 goes to the superclass, as do groups not handled below.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info stores the item in gettingTrackInfo and opens the progress dialog;
            // onPrepareDialog starts the fetch for it.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Sound entries first need permission to change system settings; without it the
            // settings screen is requested and onActivityResult resumes with the stored type and
            // position.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    // Share sends plain text through an ACTION_SEND intent; a missing item or
                    // playlist shows a toast and no intent is started.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            // If the built text is empty the message names the app instead.
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download and play: a PendingIntent for the service's PLAY action, carrying track
            // index, playlist id, manager prefix, title and a nested PendingIntent that reloads
            // the saved playlist file, is given to the cache service for the download. Only
            // downloadable items that are not live streams qualify.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart
                        // from ones built for other tracks, since extras alone do not make
                        // PendingIntents distinct.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        playIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71222_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio71222_PlaylistManager.createLoadIntent(this,
                                "Audio71222_playlist.json");
                        playIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            Intent intent;
                            // A bound cache service gets the download call directly; otherwise the
                            // same request goes as a DOWNLOAD intent with AUTOPLAY and the
                            // PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                intent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // If the play PendingIntent could not be created nothing is downloaded
                            // and a toast reports the failure.
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download only: same two paths as above, with AUTOPLAY false and no
                // PendingIntent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; there is no intent path for
                // it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track at this position.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // Pause and stop act only when the service holds this playlist and the position is
                // valid; auto start is switched off before the action is sent.
                if (audioService != null && playlist != null && playlist.matches(
                        audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.matches(
                        audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    // Rewind: with this playlist in the service it seeks to 0 and also zeroes the
                    // cached progress; otherwise only the cached progress is zeroed, which needs
                    // the cache service. The list is redrawn if either happened.
                    boolean shouldNotify = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isValidIndex(position)) {
                        // Seek back to zero
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    playlist.getUri(position), 0);
                        }
                        shouldNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        shouldNotify = true;
                    }
                    if (shouldNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file, directly when the cache service is bound or
                            // else through a DELETE intent.
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
         // Each handled group reports the item as consumed.
         return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts the track at position through the service. The playlist's current index moves first,
     * so the highlight follows even when the service is not bound, in which case nothing else
     * happens.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a position it cannot resolve leaves playback
        // untouched.
        AudioItem audioItem = (adapter != null)? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // The PLAY intent carries the position as TRACK_INDEX; the same intent is reused below
            // for binding.
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
            startService(intent);

            // Force set to null so if we are restoring we won't preempt binding
            trackTitleView = null;
            // Clearing trackTitleView above makes updateControls take the title from the service.
            // Without a live connection the intent is used to bind and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Looked up on first use; a missing view is skipped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view check, so the text reaches the saved state even
        // while the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Sets the track as ringtone, notification or alarm sound, asking for the
    // storage permission first if it has not been granted.
    private void setRingtoneWithPermission(int type, int position) {
        // Type and position are recorded before any dialog so the permission result or the
        // settings screen can resume the request.
        pendingRequestType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises explaining first, a confirm dialog asks; OK requests the
            // permission with the pending type as request code, while cancel, any other button or
            // dismissing drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio71222.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Otherwise the permission is requested at once with the sound type as request code,
            // and onRequestPermissionsResult finishes the job.
            ActivityCompat.requestPermissions(this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    type);
            return;
        }
        // Permission already held: the request type maps to its RingtoneManager type and the
        // pending state is cleared.
        switch (type) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code tells which sound type to set; the track comes from pendingTrackIndex,
        // which setAsRingtone validates, so -1 ends in an error toast. A denied or empty result
        // does nothing.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Do what we were doing.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending state is cleared whatever the outcome, including codes passed on to the
        // superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent intent) {
        // Returning from the system write-settings screen: if access is now granted and a request
        // is pending it resumes through the storage permission step; otherwise the request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Whether we may modify system settings (always true before API 23)
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // True unless the device reports no phone radio
    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            result = true;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; read-only, removed or absent storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Human-readable sound type name for messages; types other than the three RingtoneManager
     * constants throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return result;
    }

    /**
     * Asks SetRingtoneService to install the track as the given sound type, its outcome arriving
     * as a broadcast to SetRingtoneReceiver. Each failed precondition shows its own toast instead.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            // Find the item based on the position we passed in.
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(position))?
                        playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams are refused, and so is a ringtone on a device without a phone
                    // radio; notification and alarm sounds are still allowed there.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Item, playlist folder and RingtoneManager type go as extras; the service
                        // is started, not bound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }  else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Handle on/off of shuffle. The result is also saved as a pref.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is reshuffled on each switch to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist gets the same mode; it is shuffled separately only when there is
        // no local playlist or hasSameOrder reports that the two orders differ.
        Playlist audioServicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode name is stored under PLAYLIST_MODE with a synchronous commit; the toast appears
        // only for a non-empty message, so menu calls passing null stay silent.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As in getRepeatMode, the preference decides unless getPrefs yields nothing; an unset key
        // gives SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

    /**
     * Applies the mode to the service and the local playlist, repaints the indicator and stores
     * the name under REPEAT_MODE; the toast follows the same rule as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // constant name.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Picks icon and tint per mode: OFF uses the plain icon in darkColor, ONE_TRACK the repeat-one
     * icon in lightColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (mode) {
                case OFF: {
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = darkColor;
                    break;
                }
                case ONE_TRACK: {
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = lightColor;
                    break;
                }
                // ALL_TRACKS first sets a primary-color filter, but the SRC_IN call after the
                // switch replaces it with lightColor, so it ends tinted like ONE_TRACK with the
                // plain icon.
                case ALL_TRACKS: {
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = lightColor;
                    break;
                }
                // Any other mode gets the plain icon in darkColor and returns before the shared
                // tint call.
                default: {
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether or not audio is actually
     * playing; most service commands and broadcasts are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when audio plays and belongs to this playlist; play shows in every
        // other case, so exactly one is visible when both views exist.
        boolean flag = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid toggles replace the shown text instead of queueing a
            // toast per tap.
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
     * Stores the pending request and offers to open the system screen that grants this app
     * permission to modify system settings; the result returns through onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                Audio71222.this.startActivityForResult(
                                        intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            // Cancel, any other button, or dismissing the dialog clears the
                            // pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = darkColor;
                    break;
                }
                // SHUFFLE keeps whatever icon is set and only switches the tint to lightColor.
                case SHUFFLE: {
                    color = lightColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False for null; otherwise true unless the uri equals lastBadHtml, the last stream whose
     * status page failed to parse, so that stream is not fetched again.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Called by metadata callbacks and directly from onPrepareDialog. It clears the task state at
     * once, then posts to mainHandler to close the progress dialog, fill the dialog fields and
     * open the track-info dialog on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata trackMetadata) {

        trackInfoTask = null;
        gettingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcast;
                    // Only real stream metadata adds text: a non-empty stream title follows the
                    // item title after a blank line, and the listener block lists online status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (trackMetadata != null &&
                            trackMetadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (trackMetadata.getStreamTitle().length() > 0) {
                            Audio71222.this.trackInfoTitle = audioItem.title + newLine + newLine + trackMetadata.getStreamTitle();
                        } else {
                            Audio71222.this.trackInfoTitle = audioItem.title;
                        }
                        int stringId = (trackMetadata.online != 0)?
                                        R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(stringId);
                        shoutcast = status + newLine +
                                getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners,
                                        trackMetadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        Audio71222.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll offset restarts at the
                    // top.
                    Audio71222.this.trackInfoShoutcast = shoutcast;
                    Audio71222.this.trackInfoArtist = "";
                    Audio71222.this.trackInfoAlbum = "";
                    Audio71222.this.trackInfoYear = "";
                    Audio71222.this.trackInfoDescription = audioItem.description;
                    Audio71222.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A color of -1 takes lightColor from the toolbar theme's primary color when the theme
     * attribute resolves; any other value is used as is. darkColor is derived from lightColor
     * through getInactiveColor, or equals it when the attribute is missing.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme);
            if (attr != 0) {
                lightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            lightColor = color;
        }
        darkColor = lightColor;
        int attr = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
        if (attr != 0) {
            darkColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), lightColor);
        }

        // Playback buttons and the title and time texts get lightColor; the shuffle and repeat
        // indicators get darkColor until updateShuffleIndicator or updateRepeatIndicator applies
        // their mode tints.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }
    }

    /*
     ***********************************************************************************************
     * Options Menu handlers
     ***********************************************************************************************
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource holds every item and this trims it: share is pinned as an action with
        // its icon or removed, and refresh is kept only when needRefresh is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh animation requested before the menu existed starts here, now that
            // refreshItem is known.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the current shuffle and repeat
        // modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int idToCheck = (mode == Playlist.ShuffleMode.SEQUENTIAL)?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(idToCheck);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any mode other than ONE_TRACK or ALL_TRACKS check the off entry.
                int idToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(idToCheck);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        handled = true;
        switch (itemId) {
            case R.id.refresh: {
                // Refresh saves the list scroll position, then starts a fresh expansion from the
                // resource arrays.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // No lookup of the current track happens here; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // Shuffle entries leave handled false, so the superclass also receives them after
                // the mode is set.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            // Repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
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
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text comes from the service's now-playing text unless it is empty or the
                // no-track string, plus the current item's uri if it is remote. Without a track in
                // the service the local current item is used, and failing both the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildShareText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        // Handled items return true; everything else returns what the superclass decides.
        return ((handled) || super.onOptionsItemSelected(item));
    }

    /**
     * Builds listening-to share text for an item. With a title: the title, then album and artist
     * in parentheses when present, then the uri if remote; title A, album B, artist C and remote
     * uri u give "A (B, C) u". Without a title the uri alone is used.
     */
    private String buildShareText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String genre = null; // AudioItem keeps no genre
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showGenre = (genre != null && genre.length() > 0);
                // genre is fixed to null, so its branches add nothing and only album and artist
                // fill the parentheses.
                if (showAlbum || showArtist || showGenre) {
                    title = title + " (";
                    if (showAlbum) {
                        title = title + album;
                        if (showArtist) {
                            title = title + ", " + artist;
                        }
                        if (showGenre) {
                            title = title + ", " + genre;
                        }
                    } else if (showArtist) {
                        title = title + artist;
                        if (showGenre) {
                            title = title + ", " + genre;
                        }
                    } else if (showGenre) {
                        title = title + genre;
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                result = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        // The result goes through the listening_to format even when it is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the scroll data lives in
     * getPreferences, the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.AudioActivity",
                MODE_PRIVATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on each pause so restoreScrollPosition can return to it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch and drops the service reference before the activity
        // goes away; the blink timer is stopped so it no longer touches views.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this screen refreshes only an expandable playlist: EXPANDED status starts
        // a new expansion, SAVED reloads the file with a one-day maximum age (86,400,000 ms).
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71222_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight item is saved only when one exists; onCreate treats its presence as a
        // reason to restore the dialog.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh and expansion flags are saved because onCreate skips recomputing them while the
        // manager is loading.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding starts the service with its START action and player type 0, unless a bind is
        // already done or pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field, so the next onStart registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Controls are refreshed now; before the service connects they show the stopped state
        // until onServiceConnected calls this again.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless a save is already under way.
        if (playlistExpandable && !Audio71222_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again; audioService itself stays
        // set until onDestroy.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again; a null seekBar also ends the
        // progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Dialog creation methods
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch(id) {
            // Indeterminate progress dialog shown while metadata is fetched. Cancelling it cancels
            // the task and removes the dialog, so the next showDialog rebuilds it and
            // onPrepareDialog starts a new fetch.
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            // The inflated content is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; OK or cancel marks the dialog as no longer showing.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            }
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        // Runs on each showDialog, so opening the progress dialog starts the fetch for
        // gettingTrackInfo and opening the track-info dialog refills its fields.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_PROGRESS: {
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    // Live streams query their status page through StreamInfoTask unless this
                    // uri's page already failed to parse, in which case the dialog opens without
                    // metadata.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                                @Override
                                public void onMetadata(TrackMetadata trackMetadata) {
                                    showTrackInfo(audioItem, trackMetadata);
                                }

                                // A page that is no status line marks this uri, and
                                // isNewBadHtml then skips it.
                                @Override
                                public void onError(String uri, int code) {
                                    if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE) {
                                        lastBadHtml = uri;
                                    }
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[] {audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        // Files and assets go through a metadata task whose callback clears the
                        // task state and posts to mainHandler to fill the fields and open the
                        // dialog.
                        gettingTrackInfo = audioItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                final String title = trackInfo != null ? trackInfo.title : null;
                                final String artist = trackInfo != null ? trackInfo.artist : null;
                                final String album = trackInfo != null ? trackInfo.album : null;
                                final String year = trackInfo != null ? trackInfo.year : null;
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            // A missing or empty title from the file falls back to
                                            // the item's title; artist, album and year are taken
                                            // as found, possibly null.
                                            trackInfoTitle = (title != null && title.length() > 0)
                                                    ? title : audioItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened under the playlist folder when it is set and
                        // non-empty, so folder "audio" and uri "a.mp3" give "audio/a.mp3"; other
                        // items pass their uri to FileMetadataTask.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String assetsFolder = playlist != null ? playlist.folder : null;
                                String path = (assetsFolder != null && !"".equals(assetsFolder))
                                        ? assetsFolder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened the dialog still appears, with
                                // just the item's title and description.
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed again right after
                    // showing.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Sections are filled only while showingTrackInfo is set. Each of artist, album,
                // year, listener info and description shows its heading, divider and text only
                // when its text is non-empty; a missing title shows the no-title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView view;
                        view = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            String title = "";
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            view.setText(title);
                        }
                        View artistHeading =
                                trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading =
                                trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        view = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading =
                                trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        view = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading =
                                trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine =
                                trackInfoView.findViewById(R.id.description_line);
                        view = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoDescription);
                                view.setVisibility(View.VISIBLE);
                                // Scroll back to the saved position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted to the scroll view so it runs after layout,
                                // restoring the offset saved across recreation.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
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
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.action.LOAD",
                null, this, Audio71222_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71222_playlist.json");
        serviceIntent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.action.SAVE",
                null, this, Audio71222_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71222_playlist.json");
        // The playlist is handed over through the manager's static current-playlist slot before
        // SAVE starts, as the intent carries only the file name.
        Audio71222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Applies playlist-manager results. The matching check runs before the playlist field is
     * replaced, so it compares the service's playlist with the old one, and a service without a
     * playlist counts as matching.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean matching = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // The stored shuffle and repeat modes override whatever the loaded playlist
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71222_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure current audio item matches
                    preparePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is saved again right away.
                    savePlaylist();

                    if (matching) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A service paused on this playlist starts the blinking time label.
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved playlist, it is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean matching = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71222_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure current audio item matches
                    preparePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Expansion was requested with SAVE_AFTER_EXPANDING, so no save starts here;
                    // the spinner stops whether or not a playlist arrived.
                    if (matching) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Among the remaining actions only ERROR is handled; its STATUS extra is a
                // PlaylistStatus name, valueOf throws for a name that is not a constant, and
                // ERROR_EXPANDING stops the spinner.
                String statusCode = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Puts the playlist into the adapter, creating the adapter the first time with this activity
     * as context and listeners, then restores the scroll position and settles any pending
     * autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio71222));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // The requested track plays only if the service is stopped, or paused on another
            // playlist. The request is used up in every case.
            if (autoPlayTrack >= 0) {
                boolean matching = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matching)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, only a pending first-start autoplay may play track 0.
                if (!autoPlayPending) {
                    return;
                }
                boolean matching = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matching)) {
                    playTrack(0);
                }
            }
            // Both paths end by clearing autoPlayPending, so a later refresh cannot start playback
            // again.
            autoPlayPending = false;
        }
    }

    // Syncs the given playlist with the service's one and hands it to the service
    private void preparePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. The new playlist goes to the
        // service unless the service holds a list unequal to the playlist field that also does not
        // match the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.prepare is static and runs before the lists are compared.
                Playlist.prepare();
                // When the service's list differs from the playlist field but matches the new one,
                // the service's current track carries over: its current index if it still points
                // at the playing item, otherwise that item's index in the new list, searched by
                // item and then by uri.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached when the lists are equal or the index was carried over; the new playlist
                // then records the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // When no row is completely visible, NO_POSITION (-1) is stored as 0. The playlist's
            // playback state name and current index go into the same file.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Starts a fresh expansion: an empty playlist with this activity's id, source, modes and owner
     * is put in the manager's current-playlist slot, then EXPAND is sent with the four resource
     * array ids. The manager answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71222.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71222_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(Audio71222.this);
        builder.id = "Audio71222/playlist_496147_504518_71222";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio71222_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71222_track_files);
        serviceIntent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71222_track_titles);
        serviceIntent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71222_track_descriptions);
        serviceIntent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71222_track_types);
        serviceIntent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71222_playlist.json");
        serviceIntent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Since we are starting loading, animate the progress spinner
        startRefreshAnimation();
    }

    private void updateControls() {
        // The seek bar is looked up anew on each call; without it nothing in the control bar is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's now-playing text when the title
                    // view is not yet known, nothing was shown, or it shows the no-track text.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString;
                    int time = audioService.getCurrentPosition();
                    // A position of -1 from the service means none is known, so the bar shows 0
                    // and the label "0:00".
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeString = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    time = audioService.getDuration();
                    timeString = (time != -1)? TimeFormatter.format(time) : "0:00" ;
                    setTotalTime(timeString);
                    // While playing, progressUpdater is scheduled one second out and then
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Dragging seeks the service only while it holds this playlist; the time
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without this playlist in the service the bar is reset to a stopped state, the
                // title says no track, blinking stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the service position once a second; the loop ends when playback stops, the service is
     * gone or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        String timeString = TimeFormatter.format(time);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
     ***********************************************************************************************
     * Service connection
     ***********************************************************************************************
     */

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; get may return null, which is why
            // audioService is checked below.
            ServiceBinder binder = (ServiceBinder) service;
            Audio71222.this.audioService =
                    (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null &&
                    isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // If the service already holds a non-empty playlist matching this one, the activity
            // adopts the service's instance so both refer to one object, and the adapter is
            // switched to it. Otherwise the service takes the local playlist.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null &&
                        audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        // Update what we have with the current values in the service
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Have to refresh the adapter so it has the service's current playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Service does not yet have a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over the first-start autoplay
                // of track 0. Both flags are cleared here so refreshPlaylistAdapter does not start
                // playback again. As there, playback starts only when the service is stopped, or
                // paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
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
            // Indicators are repainted in every case, since getShuffleMode and getRepeatMode may
            // now fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is reset; audioService keeps its reference.
            Audio71222.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connection the cache index is loaded from "audio_cache.dat" and mergeAndDelete is
            // called with this activity's own cache file.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService =
                    (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71222_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Blinking stops only when the time label exists, and the label is made visible so a stop
     * during an off phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips the time label between visible and invisible on each BlinkTimer tick, flashing the
     * elapsed time while paused.
     */
    private BlinkTimer blinkHelper =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                (blinkState)? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            });

    private void startRefreshAnimation() {
        // With the refresh item present its action view is expanded; otherwise the request waits
        // in progressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and clears any deferred request, so a later menu
     * build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /*
     ***********************************************************************************************
     * Audio service interface handler
     ***********************************************************************************************
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Service broadcasts are ignored unless the service holds this playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState name; valueOf throws for null or an unknown
                // name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button early and resets the position display to
                    // zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing calls updateControls, which reloads duration and position and
                    // restarts the progress updater.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused brings back the play button and starts the elapsed-time label
                    // blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    // Stopped resets the position, stops blinking and clears the title unless it
                    // already shows no track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Each state change redraws the list so the rows follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION sets both bar and label, with 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                    // Clear the text once stopped unless it already shows "no track"
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is not handled; ERROR shows its message in the title area when one
                // is present.
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}

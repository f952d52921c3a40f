/*
 * Shows one fixed audio playlist as a scrollable list with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService that holds its own copy of
 * the playlist. The playlist is either built in place from four resource arrays or, when
 * expandable, loaded, expanded and saved by the Audio71280_PlaylistManager service, which hands
 * the result over through a static slot and announces it by local broadcast. onStart binds to the
 * audio service and registers three local receivers, and onStop undoes both. Status reports from
 * the service update the title, seek bar, time labels and buttons. Track-info dialogs, permission
 * prompts for setting a track as a system sound, and share intents hang off the list's context
 * menu. UI state survives recreation through the saved-instance Bundle and two SharedPreferences
 * files.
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
import android.graphics.Color;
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. It keeps its own Playlist and swaps it for the service's copy when the
 * two match, so that both sides agree on the current index.
 */
public class Audio71280 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // ------------------------------------------------------------------------
    protected RecyclerView recyclerView;
    /**
     * Shared by restoreListScroll and saveListState, which store and restore the first fully
     * visible row in the activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It stays null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast supplies it. onServiceConnected may replace it with the
     * service's matching instance.
     */
    private Playlist playlist;

    /**
     * Starts at -1, meaning "not looked up yet"; onCreate resolves it once, and the share actions
     * use it for the fallback text.
     */
    int appNameResId = -1;
    /**
     * Set only when the options menu is built while needRefreshAction is true, and null otherwise.
     * startRefreshProgress and stopRefreshProgress only act on the item through this field.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before the refresh menu item existed.
     * onCreateOptionsMenu honours it once the item is found, and it is carried through the saved
     * Bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu. It
     * is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    // ------------------------------------------------------------------------
    final static int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog, and switched on in onCreateDialog and onPrepareDialog. The
     * progress dialog starts the metadata fetch; the info dialog shows the result.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    // ------------------------------------------------------------------------
    private int swatchColor;
    /**
     * The two pending fields carry one system-sound request across permission prompts and the
     * write-settings screen, with -1 meaning none. pendingSoundType actually holds the playlist
     * position chosen in the context menu. setAsSound later reads it as the item index.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The main and muted tints for the control icons and time labels. applyThemeColors recomputes
     * both from the toolbar tint.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * serviceBound is set by the connection callback. serviceStartRequested is set as soon as
     * bindService is called. Together they stop onStart from binding twice, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause resets it.
     */
    private boolean configChanging;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Feature switches, all true here. They decide which context-menu entries are added and
     * whether share is shown as a toolbar action or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) instead of being
     * built directly from resources. It is saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and cleared in onStop. Its doInBackground loops check isCancelled between rows, so
     * they stop early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingLoader;
    // ------------------------------------------------------------------------
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; its OK and cancel handlers reset it. onCreate also
     * uses it to pick a zero playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog. showTrackInfo fills these fields, onPrepareDialog displays
     * them, and they round-trip through the saved Bundle. Empty fields hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * and read by onPrepareDialog to start the task. It is parcelled into the Bundle so the fetch
     * restarts after recreation, and cleared by showTrackInfo, cancel and onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo drops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri compared by isNewBadHtml. When a live stream's uri equals it, onPrepareDialog
     * skips the network fetch and shows the item with empty metadata.
     */
    volatile String lastBadHtml;
    // ------------------------------------------------------------------------

    // ------------------------------------------------------------------------
    // Broadcast receivers
    // ------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles AudioService reports delivered through LocalBroadcastManager. The receiver is
         * registered in onStart and unregistered in onStop, so only a started activity reacts.
         * Each action updates a different part of the control strip: state changes switch buttons,
         * blinking and the seek bar; position changes move the seek bar; text changes set the
         * title; errors show their message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore updates for other playlists
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // Enum.valueOf requires the STATE extra to be exactly the name of a PlaybackState
                // constant. An unknown name throws IllegalArgumentException, and a missing extra
                // throws NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: show the pause button, end any paused blink, and
                    // reset progress to 0:00 until POSITION_CHANGED or the progress loop supplies
                    // real positions.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Clears the title unless it already shows the "no track" text. For example,
                    // the status "Track 3" becomes "", while the "no track" text stays as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar re-reads the duration and position and restarts the
                        // one-second progress loop while the service reports playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track makes the current-time label blink until another state
                        // calls stopBlink.
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn on every state change because the adapter may mark the playing
                // row by its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // updateSeekBar takes from the service's duration, so it can go straight into
                    // setProgress and TimeFormatter.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows "no track". A non-empty text while the service is
                // stopped blanks the title instead, unless "no track" is already shown. For
                // example, with status "Track 3" and the service stopped, an incoming "Track 4" is
                // shown as "".
                if (((nowPlaying == null) || (nowPlaying.length() == 0))) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped))  {
                    String sNoTrack = getString(R.string.no_track);
                    if (statusText != null) {
                        if (!(statusText.equals(sNoTrack))) {
                            nowPlaying = ""; // clear track title when stopped (but not when showing "No Track")
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    // ------------------------------------------------------------------------
    // Service connections
    // ------------------------------------------------------------------------

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when bindService from onStart or playTrack completes. The activity and the service
        // then settle on one playlist instance, and any auto-play request is carried out.
        @Override
        public void onServiceConnected(ComponentName c, IBinder iBinder) {
            // The binder exposes the service through serviceRef. The null checks that follow cover
            // a null result from get().
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons at once, since broadcasts sent before
            // binding were ignored.
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Get playlist from service
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {

                    // Playlist not shared yet, so send our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                }
                else if (playlist.matches(newPlaylist)) {

                    // Same playlist. Use service's shared playlist to preserve current index
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Set service's playlist into the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // Start requested audio, if any, as in refreshPlaylistView only when the service is
                // stopped, or paused on a different playlist
                boolean differentPlaylist = playlist.matches(audioService.getPlaylist()) == false;
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && differentPlaylist);
                // autoPlayTrack from the launching intent takes precedence over the default start
                // at track 0. Both requests are cleared after one attempt, even when mayPlay
                // blocked it, so they cannot fire later.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    startPlayPending = false;
                }
            }
            // The indicators are redrawn because the mode fallbacks in getShuffleMode and
            // getRepeatMode can consult the service now that it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With serviceBound false, onStop skips unbindService.
            serviceBound = false;
        }
    };
    /**
     * Connection callbacks for the cache service. On connect, the cache index is loaded from
     * "audio_cache.dat" before the activity-specific file is passed to mergeAndDelete, so the
     * second step runs with the first already loaded.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName c, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71280_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // pendingLoader is dropped along with the connection.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    // ------------------------------------------------------------------------
    // Timers
    // ------------------------------------------------------------------------
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible to the current-time label and then flips it. Starting
        // from false, the first tick hides the label, the second shows it, and so on; the tick
        // rate is set by BlinkTimer. stopBlink forces the label back to visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Refreshes the seek bar and current time once per second, rescheduling itself on the seek bar
     * only while the service reports playing. The loop ends on the first tick after playback
     * stops, or once onStop has nulled seekBar. A position of -1 (nothing loaded) is shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio71280.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    // ------------------------------------------------------------------------
    // Playback requests
    // ------------------------------------------------------------------------
    private int autoPlayTrack = -1;
    /**
     * True on a fresh creation unless the activity was opened from a notification. It asks for
     * track 0 to play once the playlist and service are both ready. autoPlayTrack (-1 for none) is
     * read from the launch intent and is consumed first by whichever of refreshPlaylistView and
     * onServiceConnected runs with both present.
     */
    private boolean startPlayPending;

    // ------------------------------------------------------------------------
    // Main Lifecycle Methods
    // ------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first so that setContentView has placed audio_main before any
        // findViewById below.
        super.onCreate(savedInstanceState);

        // All three receivers and the service broadcasts use this process-local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71280_activity_title);

        // Inflates the control strip into the stub. With View.NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once and routed to onClick. updatePlayPauseButtons looks them
        // up again if still null.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev); if (btnPrev != null) btnPrev.setOnClickListener(this);
        ImageButton btnNext = (ImageButton) findViewById(R.id.next); if (btnNext != null) btnNext.setOnClickListener(this);
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle); if (btnShuffle != null) btnShuffle.setOnClickListener(this);
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat); if (btnRepeat != null) btnRepeat.setOnClickListener(this);

        // The layout must contain R.id.recycler; the calls below would throw if it were missing.
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        // True when the info dialog was showing or a metadata fetch was in progress before
        // recreation. It makes the playlist load below ask for a max age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Every key read here must match the key written in onSaveInstanceState, including its
            // exact spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text. setTrackTitle also stores it back into statusText.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        Intent i = getIntent();
        boolean fromNotification = false;
        if (i != null) {
            // The auto-play extra is honoured only on a fresh creation, so a rotation does not
            // replay the requested track.
            autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = (savedInstanceState == null && !fromNotification);

        // Get playlist from PlaylistManager
        if (!Audio71280_PlaylistManager.isLoadingOrExpanding(Audio71280.this)) {
            playlistExpandable = Playlist.isExpandable(Audio71280.this,
                    R.array.Audio71280_track_types, R.array.Audio71280_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. When the info dialog was showing
                // or being fetched, 0 is passed instead.
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Non-expandable playlists are built synchronously from the files, titles,
                // descriptions and types arrays. Shuffle and repeat modes come from the stored
                // preferences.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio71280/playlist_496147_504518_71280";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio71280_track_files,
                        R.array.Audio71280_track_titles,
                        R.array.Audio71280_track_descriptions,
                        R.array.Audio71280_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                // Binds the adapter even for an empty playlist and handles any pending auto-play
                // if the service is already bound.
                refreshPlaylistView(); // Even if no tracks exist yet
            }
        }
        else {
            // The expandable flag is computed only on a fresh creation; after recreation the
            // restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio71280.this,
                        R.array.Audio71280_track_types, R.array.Audio71280_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress now or, if the menu item does not exist yet, when the options
            // menu is built.
            if (Audio71280_PlaylistManager.isExpanding(Audio71280.this)) {
                startRefreshProgress();
            }
            // Wait for broadcast
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) displayRotation = disp.getRotation();

        // Color.WHITE is the int -1, so this call takes the theme branch of applyThemeColors and
        // starts from the toolbar theme's primary colour.
        applyThemeColors(-1);

    }
    /**
     * Writes every field that onCreate reads back, under the same keys. The info dialog's scroll
     * offset is captured only while that dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saving the pending item lets the recreated activity restart the metadata fetch through
        // onPrepareDialog.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }
    private static boolean enabled = true;
    /**
     * A single checker shared by all instances, used by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio71280_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    /**
     * True only when external storage reports MEDIA_MOUNTED. setAsSound requires this before
     * handing a track to the ringtone service.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    @Override protected boolean isToolbarEnabled() { return true; }
    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the return from the system write-settings screen opened by handleSettingsPermission.
     * If writing is now allowed, the stashed request continues with the storage-permission step.
     * If not, the request is dropped. Every result also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingSoundType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the audio service unless a bind is already in place or pending, then registers the
     * three local receivers. BIND_AUTO_CREATE creates the service if it is not running. Each
     * receiver is registered only while its field is null, which pairs with onStop unregistering
     * it and setting the field back to null.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The actions listed here must match those tested in AudioServiceReceiver.onReceive.
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // These five manager broadcasts are exactly the actions PlaylistManagerReceiver tests
            // for.
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls from the service if it is already bound; otherwise they show the
        // idle state until onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the list scroll position, playback state and current index in the activity's
     * preferences before the activity may be stopped or recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, stops the cache
     * sync, unbinds, and unregisters every receiver. Nulling trackTitleView and seekBar forces
     * fresh lookups later, and ends the progress loop on its next tick.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio71280_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * After the activity returns from being stopped, an expandable playlist is refreshed according
     * to the manager's status. EXPANDED triggers a new expansion; SAVED reloads the file if it is
     * at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71280_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlink();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called while a configuration change is under way, before the old instance is destroyed. The
     * flag stays true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 means none was found, so the control strip keeps its background. The tint is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(tint);
    }

    // ------------------------------------------------------------------------
    // playerActions()
    // ------------------------------------------------------------------------
    @Override
    public void onClick (View view) {
        // Dispatches the control buttons. Play first hands the activity's playlist to the service,
        // then starts the service with the current index, or 0 when there is no playlist. Pause
        // and stop send the service's matching actions. Previous and next go through the service
        // only when it plays this playlist; otherwise they move the local index. Shuffle toggles
        // between two modes, and repeat cycles through three.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The play action comes from the service itself and is delivered by startService
                // as a new command to the same service class.
                Intent startPlaying = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startPlaying.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                startPlaying.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(startPlaying);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays another playlist or is not bound, only the local current row
            // moves and the list is redrawn; playback is unchanged.
            if (isPlayingCurrentPlaylist()) {
                Intent startPlaying = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startPlaying);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent startPlaying = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startPlaying);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Every mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming each new mode.
            switch (repeatMode) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                default: break;
            }
        }
    }

    // ------------------------------------------------------------------------
    // Dialogs
    // ------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Both
        // ways of closing it clear showingTrackInfo. Cancelling the progress dialog cancels the
        // fetch and removes the dialog, so the next showDialog builds it anew.
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * showDialog calls this before each display. For the info dialog it copies the trackInfo
     * fields into the view and hides the heading, divider and text of each empty field. For the
     * progress dialog it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the "track has no title" text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out. Scrolling
                        // before layout would be lost.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The task is chosen by item kind. Live streams use StreamInfoTask unless their uri
            // equals lastBadHtml. Assets use AssetMetadataTask with an asset file descriptor.
            // Everything else uses FileMetadataTask with the uri. Each task reports through a
            // listener tied to this activity and the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio71280MetadataListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose uri matches lastBadHtml is shown at once with empty metadata,
                    // without a fetch.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback metadataListener = new Audio71280TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder. For folder "audio"
                        // and uri "a.mp3" the path is "audio/a.mp3"; for a null or empty folder it
                        // is just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog removes itself. The removal is posted so
            // it runs after the current prepare-and-show sequence.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    // ------------------------------------------------------------------------
    // Menu Methods
    // ------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu. Share becomes a permanent toolbar action when enabled and is
        // removed otherwise. The refresh item is kept only for expandable playlists. A progress
        // request recorded before the menu existed is carried out once the refresh item is found.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes. Repeat falls back to the "off"
        // entry for any mode other than ONE_TRACK and ALL_TRACKS.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    /**
     * Handles the options menu. Refresh saves the list position and restarts the expansion. The
     * repeat entries need a playlist. Share builds its text from the service's current track or
     * the local current item. Stop sends the service's stop action. Any case left with handled
     * false is passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so it can be restored after the expanded
                // playlist replaces the adapter's data.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String what = "";
                // The service's track is preferred. Its now-playing text is used unless empty or
                // "no track", and the uri is appended for remote items. Without a service track,
                // the playlist's current item is described instead. If nothing yields text, the
                // message names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        what = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (what.length() > 0) what += " ";
                        what += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    what = describeItem(playlist.getCurrentItem());
                }
                String shareText = what.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : what;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // With handled left false, the base class also receives these two items.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Completes a sound request after the runtime storage-permission prompt. On a grant, the
     * stashed position is set as the sound type the request code stands for. Denial does nothing.
     * The pending pair is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    // ------------------------------------------------------------------------
    // Private Custom Methods
    // ------------------------------------------------------------------------

    private void handleStoragePermission(int requestCode, int type) {
        // First step of setting a track as a system sound. requestCode chooses ringtone,
        // notification or alarm, and type carries the playlist position. Both are stashed first,
        // because the outcome may arrive later in onRequestPermissionsResult or a dialog callback.
        // With the permission already held, the sound is set here and the pair cleared. Otherwise
        // the system prompt is shown, either directly or after an explanation dialog when a
        // rationale is advised.
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            else {
                // Positive asks the system for the permission with the stashed request code.
                // Negative or any other button drops the request, as does cancelling the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio71280.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, canceler);
            }
            // The pending request is completed in onRequestPermissionsResult() or by the dialog
            return;
        }
        // Reached only with the permission granted. Unknown request codes set nothing but still
        // clear the pending pair.
        switch (requestCode) {
        case REQUEST_RINGTONE:
            setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_NOTIFICATION:
            setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_ALARM:
            setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Hands playlist item `which` to SetRingtoneService as a sound of the given RingtoneManager
     * type. Each failed check shows a toast instead: no mounted external storage, no playlist, an
     * invalid index, a live stream, or a ringtone on a device without telephony. The service
     * reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int which, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(which)) item = playlist.getItem(which);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String name = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name),Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            String name = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the label lazily, so the text is applied once the view exists and ignored before then.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Re-finds the seek bar if onStop cleared it, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Makes itemOffset the current index, then plays it if the adapter has that item and the
     * service reference exists. The adapter's position is treated as the playlist index. The
     * service receives the activity's playlist without auto-starting, then a play command for that
     * index. If the activity is not bound, the same intent is also used to bind, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int itemOffset) {
        if (playlist != null) playlist.setCurrentIndex(itemOffset);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemOffset) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent startPlaying = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlaying.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemOffset);
            startService(startPlaying);
            // Nulled so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (serviceBound) {
                updateSeekBar();
            }
            else {
                serviceStartRequested = true;
                bindService(startPlaying, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Creates the adapter the first time, or swaps in the current playlist, then restores the
     * saved scroll row. If the service is already bound, a pending auto-play or start request is
     * handled under the same rule as onServiceConnected: only a stopped service, or one paused on
     * a different playlist, starts playing. The request is cleared even when it does not play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio71280.this, this, this, playlist, R.layout.audio_list_row_audio71280);
            recyclerView.setAdapter(adapter); // New playlist, bind it
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = playlist.matches(audioService.getPlaylist()) == false;
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayPending = false;
            }
            else if (startPlayPending == true) {
                boolean differentPlaylist = playlist.matches(audioService.getPlaylist()) == false;
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(0);
                }
                startPlayPending = false;
            }
        }
    }
    /**
     * The stored preference wins. readStoredRepeatMode substitutes OFF when the key is absent, so
     * the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readStoredRepeatMode();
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
    /**
     * Same order as getRepeatMode: stored preference, then the playlist's mode, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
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
     * Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return null;
        return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    /**
     * The key "PLAYLIST_MODE" holds the shuffle mode that setShuffleMode writes.
     */
    private Playlist.ShuffleMode readStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return null;
        return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }
    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * in an empty list; 0 is stored then. commit writes synchronously, so the values are on disk
     * before the activity stops.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) currentPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True only when the service is bound, a playlist exists, and the service's playlist matches
     * it. Most UI updates check this before reflecting service state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    /**
     * Returns false for a null uri and for the uri already stored in lastBadHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    /**
     * Requires the cache service, a non-empty file name, and an existing file at the path the
     * cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Before API 23 (Marshmallow) no runtime grant is needed, so writing is treated as allowed.
     * From API 23 on, the system's per-app setting decides.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }
    /**
     * Both buttons report to the same listener, which tells them apart by the button code.
     * Dismissing by back or an outside touch goes to canceler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(canceler)
                .create().show();
    }
    /**
     * Used when system settings cannot be written, as on API 23 and later without the grant. It
     * stashes the request, then offers to open this package's write-settings page. The answer
     * returns through onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void handleSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent toggleSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    toggleSettings.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                    startActivityForResult(toggleSettings, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, canceler);
    }
    /**
     * A named preferences file for the shuffle and repeat modes. List state instead goes to
     * getPreferences, the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }
    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE marks a
     * device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Builds share text from an item's title with album, artist and year in parentheses. Title
     * "T", album "B", artist "A" and year "Y" gives "T (B, A, Y)"; only artist and year gives "T
     * (A, Y)". Remote items get their uri appended. Without a title the uri alone is used. The
     * result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null && (item.title != null) && item.title.length() > 0) {
            if (item != null) {

                // Use title, followed by album, artist and year in parentheses
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty; the title alone stays bare.
                boolean appendInfo =  hasArtist || hasAlbum || hasYear;
                if (appendInfo) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                info = title;

                if (item.isRemote()) {
                    if (info.length() > 0) info += " ";
                    info += item.uri;
                }
            }
        }
        else if (item != null && (item.uri != null && item.uri.length() > 0)) {
            info = item.uri;
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Stores the text even when the view is missing, so onSaveInstanceState can persist it and
     * updateSeekBar can compare against it.
     */
    private void setTrackTitle(String text) {
        statusText = text; // remembered so it can be restored after the view is recreated
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }
    /**
     * Rebinds the control strip to the service. The seek bar is re-found every time, because
     * onStop nulls it. When the service plays this playlist, the method sets the range, position,
     * times and title, and starts the progress loop if playing. It also installs the drag
     * listener. Otherwise every control is reset to idle, showing "no track" and 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(audioService != null);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the view was not found yet,
                    // no status exists, or the status is "no track". That way an error message or
                    // a cleared title survives a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    String total;
                    if (duration != -1)
                        total = TimeFormatter.format(duration);
                    else
                        total = "0:00";
                    setTotalTimeText(total);
                    // Starts the one-second progress loop; progressUpdater keeps rescheduling
                    // itself while playback continues.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist.
                        // Programmatic setProgress calls from the loop arrive with fromUser false
                        // and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }
    /**
     * Pause is shown only when the service is playing this playlist. If isPlaying is true but the
     * service's playlist differs, play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = !(isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
    }
    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist and save it to
     * Audio71280_playlist.json. The configured but unexpanded playlist goes through the manager's
     * static slot rather than the intent. The result comes back as a PLAYLIST_EXPANDED broadcast,
     * and progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71280_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71280/playlist_496147_504518_71280";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Hand the playlist to the manager; it is retrieved again after the broadcast
        Audio71280_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71280_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71280_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71280_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71280_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71280_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }
    /**
     * The playlist goes into the manager's static slot; the SAVE intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.action.SAVE", null, this, Audio71280_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71280_playlist.json");
        Audio71280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * maxAge is in milliseconds and tells the manager how old a saved file may be. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion.
     */
    private void loadPlaylist(long maxAge) { // maxAge in ms
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.action.LOAD", null, this, Audio71280_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71280_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's track
     * and state. At both call sites the playlist field already refers to newPlaylist. If the
     * service holds a different, non-matching playlist, the method returns without touching the
     * service. If the service has no playlist, newPlaylist is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise that item is looked up in the new list, first by
                    // item and then by uri. For example, if the service plays an item at index 4
                    // that sits at 2 in the new list, the new list's current index becomes 2.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An unfound item (-1) leaves newPlaylist's current index as loaded.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the service's playback state so the list shows the live state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Expands the refresh item's action view. When the item does not exist yet,
     * startProgressWhenReady stays true, so onCreateOptionsMenu can do it later.
     */
    private void startRefreshProgress() {
        boolean needRetry = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needRetry = false;
        }
        startProgressWhenReady = needRetry;
    }
    /**
     * Collapses the action view if present and clears any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }
    /**
     * The BlinkTimer drives blinkHelper's runnable, alternating the current-time label's
     * visibility.
     */
    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }
    /**
     * Runs only once the label has been found, then leaves it visible whatever phase the blink had
     * reached.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE); // make sure timer view doesn't stay hidden
        }
    }
    /**
     * Reuses one Toast, so a new shuffle or repeat message replaces the previous one. Null or
     * empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * A white header, Color.WHITE being -1, takes the primary colour from the toolbar theme; any
     * other value is used directly. The muted tint is derived from the primary one through the
     * theme when available, and equals it otherwise. Main controls and time labels get the primary
     * tint; the shuffle and repeat indicators get the muted one.
     */
    private void applyThemeColors(int headerColor) {
        if (headerColor == Color.WHITE) {
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                Context theme = ThemeUtils.getThemedContext(this, themeResource);
                primaryTint = ThemeUtils.getPrimaryColor(theme);
            }
        }
        else {
            primaryTint = headerColor;
        }

        secondaryTint = primaryTint;
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            Context theme = ThemeUtils.getThemedContext(this, themeResource);
            secondaryTint = ThemeUtils.getInactiveColor(theme, primaryTint);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) text.setTextColor(primaryTint);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) text.setTextColor(primaryTint);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null) view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) text.setTextColor(primaryTint);
    }
    /**
     * SHUFFLE keeps the current drawable and switches to the primary tint. Every other mode
     * restores the shuffle icon in the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view == null) return;
        switch (shuffleMode) {
        case SEQUENTIAL:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            break;
        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            break;
        }
    }
    /**
     * Applies the mode to the local playlist, reshuffling it, and to the service's copy. It then
     * redraws the indicator, stores the mode under "PLAYLIST_MODE" and shows the optional message.
     * When the service shares the instance adopted in onServiceConnected, the local shuffle has
     * already reordered that same list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update own playlist regardless of current state
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        // Update service's shared playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when its order differs from the local list, or
            // when there is no local list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }
    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary tint.
     * OFF and any other value use the repeat icon in the muted tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) return;
        switch (repeatMode) {
        case OFF:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter((ThemeUtils.resolveColor(this, R.attr.colorPrimary)));
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            break;
        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            break;
        }
    }
    /**
     * Updates the service, the local playlist, the indicator and the stored "REPEAT_MODE"
     * preference. A null or empty message skips the toast, which is how the options-menu entries
     * call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }
    /**
     * Delivers fetched or empty metadata to the info dialog. The work is posted to the main-thread
     * handler so it can be called from the metadata listeners as well as from onPrepareDialog. It
     * removes the progress dialog, builds the trackInfo fields, and shows DIALOG_SHOW_TRACK_INFO,
     * whose onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO); // Ensure that it is removed
                    // Only real metadata, not the shared TrackMetadata.empty() instance (compared
                    // by identity), yields the stream block. A non-empty stream title is placed
                    // below the item title after two line separators.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + newline + newline + metadata.getStreamTitle() : item.title;
                        String s = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        s += newline;
                        s += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        s += newline;
                        s += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        s += newline;
                        s += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        s += newline;
                        s += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = s;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
    }

    // ------------------------------------------------------------------------
    // Interfaces and Abstract Stuff
    // ------------------------------------------------------------------------
    @Override
    public void onItemClick(int itemPosition) {
        // A negative position, which is not a real row, is ignored. Any real row plays at once
        // through playTrack.
        if (itemPosition < 0) return; // Not a real item

        playTrack(itemPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry carries the row position as its item id and the
     * action as its group id, which is how onContextItemSelected decodes it. Entries are added
     * only for a valid index, and the ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids identify the action of a context-menu entry. They must stay distinct, because
     * onContextItemSelected switches on them.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;

    /**
     * Used as permission request codes and as the keys of the switches that map a request to a
     * RingtoneManager type. REQUEST_WRITE_SETTINGS identifies the write-settings activity result.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Decodes an entry built by onCreateItemContextMenu: the item id is the row position and the
     * group id is the action. Id -1 and unknown groups go to the base class, and every handled
     * group returns true. Sound entries choose the settings or storage permission path. Cache,
     * download, cancel and delete go through the bound cache service or, where shown, through a
     * service intent when it is unbound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
        case MENU_GROUP_TRACK_INFO: // 6
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null) {
                    // pendingItem must be set before showDialog, because onPrepareDialog for the
                    // progress dialog reads it to start the fetch.
                    pendingItem = item2;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case MENU_GROUP_RINGTONE: // 1
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) handleStoragePermission(REQUEST_RINGTONE, position);
                else handleSettingsPermission(REQUEST_RINGTONE, position);
            }
            break;
        case MENU_GROUP_NOTIFICATION_SOUND: // 2
            if (notificationMenuEnabled) {
                if (canWriteSettings()) handleStoragePermission(REQUEST_NOTIFICATION, position);
                else handleSettingsPermission(REQUEST_NOTIFICATION, position);
            }
            break;
        case MENU_GROUP_ALARM_SOUND: // 3
            if (alarmMenuEnabled) {
                if (canWriteSettings()) handleStoragePermission(REQUEST_ALARM, position);
                else handleSettingsPermission(REQUEST_ALARM, position);
            }
            break;
        case MENU_GROUP_SHARE: // 4
            if (shareMenuEnabled) {
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(position);
                    if (pendingItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else {
                        String what = describeItem(pendingItem);
                        if (what.length() == 0) what = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, what);
                        startActivity(shareIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case MENU_GROUP_CACHE: // 11
            if (playlist != null) {
                AudioItem pendingItem = playlist.getItem(position);
                if (pendingItem != null && pendingItem.isDownloadable() && !pendingItem.type.isLiveStream()) {
                    // Two PendingIntents are built, each with its own IdGenerator request code:
                    // one that reloads the playlist file, and one that plays the row once the
                    // download finishes. The playlist-load intent is nested in the play intent.
                    int requestId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = pendingItem.title;
                    Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio71280_PlaylistManager.getPackagePrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio71280_PlaylistManager.createLoadIntent(this, "Audio71280_playlist.json");
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (autoplayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(pendingItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", pendingItem.uri);
                            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case MENU_GROUP_DOWNLOAD: // 12
            if (playlist != null) {
                AudioItem pendingItem = playlist.getItem(position);
                if (pendingItem != null && pendingItem.isDownloadable() && !pendingItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", pendingItem.uri);
                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                    else {
                        audioCacheService.downloadSimple(pendingItem.uri);
                    }
                }
            }
            break;
        case MENU_GROUP_CANCEL: // 13
            if (playlist != null && audioCacheService != null) {
                AudioItem pendingItem = playlist.getItem(position);
                if (pendingItem != null) {
                    audioCacheService.cancelDownload(pendingItem.uri);
                }
            }
            break;
        case MENU_GROUP_PLAY: // 14
        // Groups 14 and 15 both play the row.
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case MENU_GROUP_PAUSE: // 16
            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case MENU_GROUP_STOP: // 17
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case MENU_GROUP_RESTART: // 18
            if (audioService != null && playlist != null) {
                boolean updateUI = false;
                // For the playing row, the service seeks to 0 and the cached progress resets. For
                // another row, only the cached progress resets. Without a cache service, nothing
                // changes for other rows and no redraw happens.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                    updateUI = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                    updateUI = true;
                }
                if (updateUI) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case MENU_GROUP_DELETE: // 19
            if (playlist != null) {
                AudioItem pendingItem = playlist.getItem(position);
                if (pendingItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.delete(pendingItem.uri);
                    }
                    else { // The service needs to be started
                        Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", pendingItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    // ------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's broadcasts. Loaded and expanded playlists are taken from
         * the manager's static slot, get the stored shuffle and repeat modes, are synced with the
         * service and bound to the list. NOT_LOADED falls back to an expansion. An expansion error
         * ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the playlist field is replaced, so it tells whether the service
                // held no playlist or the old one. In either case the refreshed list is handed to
                // the service below.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Audio71280_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {

                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes back the playlist with the stored modes
                    // applied.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED, minus the save, since the EXPAND request asked the
                // manager to save after expanding. Progress stops even when no playlist was
                // delivered.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Audio71280_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {

                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71280.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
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
     * Receives SetRingtoneService results; both the success and the error action are accepted
     * without any visible response.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback is shown
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                // No feedback is shown
            }
        }
    }
    /**
     * Handles no broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
    // ------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the playlist and both services through it.
         */
        Audio71280 activity;

        /**
         * Reconciles the cache service's records for each playlist row with the files on disk and
         * the playback state, returning whether any record changed. With the audio service bound,
         * it also queues downloads and corrects playing or paused marks. Without it, only the
         * downloaded flags are checked. The loops stop between rows once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // keepCached decides whether a downloaded file counts. When caching is off, every
                // downloaded mark is reset.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in for the current item, so no
                    // row here counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int location = 0; location < size && !isCancelled(); location++) {
                        AudioItem item = activity.playlist.getItem(location);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose file
                                // no longer counts because caching is off, loses the mark.
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream rows start
                                // downloading.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets its live mark: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other state the row is skipped
                            // without a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else { // Full rescan instead of checking previous and current states
                    // Without the audio service, only the downloaded flags are reconciled. A
                    // downloaded row with its file kept is skipped, and a non-downloaded row not
                    // in DOWNLOADED state is skipped. Every other cached row is rewritten and
                    // counts as a change.
                    int size = activity.playlist.size();
                    for (int location = 0; location < size && !isCancelled(); location++) {
                        AudioItem item = activity.playlist.getItem(location);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only if the task was not cancelled and some record changed, so the
         * rows show the new cache marks.
         */
        @Override
        protected final void onPostExecute(Object status) {
            Boolean changed = (Boolean) status;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

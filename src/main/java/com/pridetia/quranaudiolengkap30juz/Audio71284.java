/*
 * Shows one playlist of audio tracks with play, pause, previous, next and seek controls, and
 * drives a separately running AudioService by sending it action intents while listening for its
 * local broadcasts. The playlist is built straight from resource arrays, or, when it is
 * expandable, is loaded or expanded by Audio71284_PlaylistManager, which answers with broadcasts
 * that PlaylistManagerReceiver turns into a new playlist handed to the service without disturbing
 * playback of a matching list. Shuffle and repeat modes live in shared preferences and are copied
 * into the local playlist, the service's playlist and the indicator buttons. onStart binds the
 * audio service and registers three receivers; onStop saves the playlist, unbinds and unregisters
 * them. A per-row context menu offers a track info dialog, setting a track as ringtone,
 * notification or alarm sound after the write-settings and storage permissions, sharing, and cache
 * actions on AudioCacheService.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the control buttons and its own row click and context
 * menu listener for PlaylistAdapter, so every user action arrives at a method of this class.
 */
public class Audio71284 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Given as the expander id to every playlist this activity builds, in onCreate and in
     * expandPlaylist, so both build paths label their playlist the same way.
     */
    private static final String playlistKey = "Audio71284/playlist_496147_504518_71284";
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

    /**
     * Ids for the managed dialogs: dlg_get_info is the indeterminate progress dialog shown while
     * track details are fetched, and dlg_track_info is the result dialog; both are built in
     * onCreateDialog and filled in onPrepareDialog.
     */
    private static final int dlg_track_info = 2;
    private static final int dlg_get_info = 3;

    /**
     * The first three codes go to ActivityCompat.requestPermissions and are kept in
     * pendingRequestCode, and onRequestPermissionsResult maps them back to a RingtoneManager sound
     * type; 50 is only the startActivityForResult code for the write-settings screen, kept apart
     * from 1 to 3 so onActivityResult can tell it apart.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each menu entry carries the row position as its item id and one of
     * these as its group id, so onContextItemSelected reads the action from the group and the
     * track from the item id.
     */
    private static final int context_menu_ringtone = 1;
    private static final int context_menu_notification = 2;
    private static final int context_menu_alarm = 3;
    private static final int context_menu_share = 4;
    private static final int context_menu_track_info = 6;
    private static final int context_menu_download_and_play = 11;
    private static final int context_menu_download = 12;
    private static final int context_menu_clear_play_history = 13;
    private static final int context_menu_play = 14;
    private static final int context_menu_play_alternate = 15;
    private static final int context_menu_pause = 16;
    private static final int context_menu_stop = 17;
    private static final int context_menu_rewind = 18;
    private static final int context_menu_delete = 19;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000, the maximum playlist age passed to the manager
     * on a normal load.
     */
    private static final long millisPerDay = 86400000L;

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved with the instance state and reapplied after
     * the dialog lays out; reset to 0 for each new info request.
     */
    int trackInfoScrollY;
    /**
     * The track info text fields are filled by setTrackInfo, read by onPrepareDialog and written
     * to the saved state, so the info dialog can be rebuilt after the activity is recreated.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched; saved as a Parcelable while non-null, and cleared once
     * the result dialog is scheduled or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose info request failed with ERROR_BAD_HTML or ERROR_CONTENT_TYPE;
     * a later request for that same uri skips the fetch. Volatile so a write from the info task's
     * callback is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resources;
     * decides whether the refresh action is shown, whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification; it asks for track 0 to start
     * once both the playlist and the service are present, and is cleared after that first chance.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it once and the share paths use it for the
     * fallback text.
     */
    int appNameResId = -1;
    /**
     * The pending permission request code and row, -1 meaning none; they carry the user's choice
     * across the rationale dialog, the system permission prompt and the write-settings screen, and
     * are cleared when the flow ends either way.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tints until applyThemeColors replaces them; activeTint colours the controls and
     * enabled modes, inactiveTint the disabled shuffle or repeat indicator.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStarted is set when
     * bindService is issued; checking both in onStart stops a second bind while the first
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected; each only
     * decides whether its menu entry appears and runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking current time: the blink runnable applies it and then flips it.
     */
    private boolean blinkShowing = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" launch extra, -1 meaning none; it wins over
     * pendingAutoPlay and is cleared after its one chance to play.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect the activity takes the service, refreshes the controls, reconciles its playlist
     * with the one the service holds, then runs any auto play that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();

                // A service paused on this activity's playlist is shown by blinking the current
                // time.
                if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }

                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service holding a non-empty list that matches this one keeps its own
                    // instance, which the activity and adapter then share so both see the
                    // service's current index and state; a null or empty service list is replaced
                    // by the activity's list; a non-empty list that does not match is left alone.
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.matches(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if(adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }

                    // The service is running and we have a playlist now, so we might need to play it.
                    // As in refreshPlaylistView, a service that is playing, or paused on this list,
                    // is not interrupted.
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());

                    // An explicit track from the launch intent takes priority over the default
                    // start at track 0; both flags are cleared whether or not playback started, so
                    // auto play is tried only on this first connection.
                    if(autoPlayTrack >= 0)
                    {
                        if(canAutoPlay)
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    }
                    else if(pendingAutoPlay)
                    {
                        if(canAutoPlay)
                        {
                            playTrack(0);
                        }
                        pendingAutoPlay = false;
                    }
                }

                // The indicators are redrawn here because the mode getters fall back to the
                // playlist or the service, either of which may have just changed.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared; the audioService reference is kept.
                serviceBound = false;
            }
        };

    /**
     * On connect the shared cache data is loaded first, and only then is the activity's own cache
     * file passed to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                cacheService.load("audio_cache.dat");
                cacheService.mergeAndDelete("Audio71284_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheServiceBound = false;
                // A lost cache service also drops the cache session tied to it.
                cacheSession = null;
            }
        };

    // Toggles the current time text between visible and invisible.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
            // Each tick shows or hides the time according to blinkShowing and then flips it, so
            // the first tick after blinkShowing is false hides the text and the next one shows it.
            @Override
            public final void run()
            {
                if(currentTimeView != null)
                {
                    if(blinkShowing)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkShowing = !blinkShowing;
                }
            }
    });

    /**
     * Reads the playback position and re-posts itself every 1000 ms only while the service is
     * playing, so the loop ends on its own once playback pauses or stops; refreshPlaybackUi starts
     * it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();

                    // -1 means the service reports no position, in which case the time text shows
                    // 0:00.
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The parent class names come from a resource array rather than code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared checker for the "material" parent.
        boolean reachable = parentLookup.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle = getString(R.string.Audio71284_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getAudioEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager is fetched before anything else because onStart and onStop
        // register and unregister every receiver through it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71284_activity_title);
        // The controls layout is inflated into a ViewStub; setInflatedId(View.NO_ID) lets the
        // inflated root keep the id given in its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();

            // If inflation yields nothing, the stub is hidden so it takes no space.
            if(controlsView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are only looked up once here. Each null check lets a layout that
        // leaves out a control still work.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list view itself, which lets RecyclerView skip a relayout
        // of the whole list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was showing or an info request was still pending at save time;
        // in that case the playlist load asks for a maximum age of 0 instead of one day.
        boolean restoredState = false;

        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredState = showingTrackInfo;
            // The key "LastBad7Html" must stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(trackInfoItem != null)
            {
                restoredState = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Any status or track title shown before recreation is put back in the title area.
            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent launchIntent = getIntent();

        if(launchIntent != null)
        {
            // The auto play extra is honoured only on a fresh start; after recreation it becomes
            // -1, so turning the device does not restart the track.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Worked cases: a fresh launch from the launcher gives true, a launch from the
        // notification gives false, and a recreated activity gives false.
        pendingAutoPlay = savedInstanceState == null && !fromNotification;

        // When no load is running yet, an expandable list is requested from the manager (the
        // answer arrives as a broadcast) and the refresh action is enabled, while a plain list is
        // built right away from the four resource arrays.
        if(!Audio71284_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71284_track_types, R.array.Audio71284_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Worked value: with no dialog state the tolerance is 86,400,000 ms; with a
                // showing or pending info dialog it is 0.
                long cacheTolerance = (showingTrackInfo || restoredState) ? 0L : millisPerDay;
                loadPlaylistWithMaxAge(cacheTolerance);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = playlistKey;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio71284_track_files,
                        R.array.Audio71284_track_titles,
                        R.array.Audio71284_track_descriptions,
                        R.array.Audio71284_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // Modes come from the getters, so the saved preferences win over the builder's
                // defaults.
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // A manager load is already running, for example one started by an earlier instance,
            // so none is started here and its result reaches PlaylistManagerReceiver after onStart
            // registers it. On a fresh create the expandable flag is worked out again; after
            // recreation the saved flags stay.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71284_track_types, R.array.Audio71284_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh spinner is resumed if the manager is still expanding the list.
            if(Audio71284_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * When the refresh menu item exists, its action view is expanded as the spinner; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu calls this again. Example: called from
     * onCreate before the menu exists, the flag becomes true; later onCreateOptionsMenu finds the
     * item, calls again, and the flag goes back to false.
     */
    private void startRefreshProgress()
    {
        boolean callSecondTime = true;

        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            callSecondTime = false;
        }

        this.startProgressWhenReady = callSecondTime;
    }

    /**
     * The flag is cleared too, so a menu created later does not restart the spinner.
     */
    private void stopRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout used in onCreate.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * colorPrimary -1 means "take it from the toolbar theme"; if the theme attribute is missing,
     * activeTint keeps its previous value. Since -1 is also opaque white as an ARGB int, a caller
     * passing white takes the theme path.
     */
    private void applyThemeColors(int colorPrimary)
    {
        if(colorPrimary == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if(themeResId != 0)
            {
                colorPrimary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                activeTint = colorPrimary;
            }
        }
        else
        {
            activeTint = colorPrimary;
        }

        // inactiveTint starts equal to activeTint and is replaced by the themed inactive colour
        // only when a toolbar theme is found.
        inactiveTint = activeTint;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if(themeResId != 0)
        {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeTint);
        }

        // Transport buttons and time texts get the active tint; shuffle and repeat start with the
        // inactive tint, and their indicator methods later pick the tint per mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if(playIcon != null)
        {
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if(pauseIcon != null)
        {
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if(titleText != null)
        {
            titleText.setTextColor(activeTint);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);

        if(currentText != null)
        {
            currentText.setTextColor(activeTint);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if(prevIcon != null)
        {
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if(nextIcon != null)
        {
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if(shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if(repeatIcon != null)
        {
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);

        if(totalText != null)
        {
            totalText.setTextColor(activeTint);
        }
    }

    /**
     * The request code and row are stored first because the rationale dialog and the permission
     * prompt finish later, and their callbacks read them from the fields. With storage permission
     * already granted the sound is set at once; otherwise the flow continues in
     * onRequestPermissionsResult.
     */
    private void handleSoundPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The platform asks for a rationale when the user has refused before; the dialog's OK
            // button then makes the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog
                        (
                         getString(R.string.file_save_permission_request),
                         new DialogInterface.OnClickListener()
                         {
                         @Override
                            public final void onClick(DialogInterface dialog, int which)
                         {
                              switch(which)
                              {
                                   case DialogInterface.BUTTON_POSITIVE:
                                   {
                                        // The stored code is requested, so
                                        // onRequestPermissionsResult receives 1, 2 or 3 and maps
                                        // it back to a sound type.
                                        ActivityCompat.requestPermissions(Audio71284.this,
                                                                          new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                          pendingRequestCode);
                                        break;
                                   }
                                   case DialogInterface.BUTTON_NEGATIVE:
                                   {
                                        // Cancel, any other button and dismissal all clear the
                                        // pending request so a later result cannot act on a stale
                                        // row.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                   }
                                   default:
                                   {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                   }
                              }
                         }
                         },
                         new DialogInterface.OnCancelListener()
                         {
                         @Override
                         public final void onCancel(DialogInterface dialog)
                         {
                         pendingRequestCode = -1;
                         pendingTrackIndex = -1;
                         }
                         }
                             );
            }
            else
            {
                // The result arrives in onRequestPermissionsResult().
                 ActivityCompat.requestPermissions(this,
                                                   new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                   requestCode);
            }
        }
        else
        {
            // Only codes 1 to 3 set a sound; any other code just falls through to clearing the
            // pending state.
            switch(requestCode)
            {
                case PERMISSION_RINGTONE:
                {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_NOTIFICATION:
                {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_ALARM:
                {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the LOAD action to the playlist manager service with the playlist file name and
     * maximum age. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the
     * playlist and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long ageInMilliseconds)
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio71284_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71284_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields the dialog shows. Artist, album and year are always set to empty
     * here, so onPrepareDialog hides those three sections.
     */
    private void setTrackInfo(AudioItem infoItem, TrackMetadata metadata)
    {
        String shoutcast;

        // The comparison with TrackMetadata.empty() uses != and so compares references, not
        // contents.
        if(metadata != null && metadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");

            // Example with a "\n" separator: title "Track 1" and stream title "Live" give "Track
            // 1\n\nLive"; an empty stream title leaves just "Track 1".
            trackTitle = metadata.getStreamTitle().length() > 0 ?
                         infoItem.title + separator + separator + metadata.getStreamTitle() :
                         infoItem.title;

            // Five lines joined by the separator: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate; online counts as any
            // non-zero value.
            shoutcast = getString(metadata.online != 0 ?
                                  R.string.metadata_status_online :
                                  R.string.metadata_status_offline)
                        + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                        + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                        + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackTitle = infoItem.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = infoItem.description;
    }

    /**
     * The task and pending item are cleared before the dialog swap, so the progress dialog's
     * cancel listener no longer finds a task to cancel and onSaveInstanceState stops saving the
     * item.
     */
    private void showTrackInfo(final AudioItem infoItem, final TrackMetadata metadata)
    {
        infoTask = null;
        this.trackInfoItem = null;

        if(handler != null)
        {
            Runnable runnable = new Runnable()
            {
                    @Override
                    public final void run()
                    {
                        // The progress dialog is removed and the fields are filled before
                        // showDialog, because showDialog calls onPrepareDialog, which reads those
                        // fields.
                        removeDialog(dlg_get_info);
                        setTrackInfo(infoItem, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(dlg_track_info);
                        hasNewBadHtml(infoItem.uri);
                    }
            };

            // Dialogs must be shown from the UI thread.
            handler.post(runnable);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon with the inactive tint; SHUFFLE only switches the
     * tint to active and leaves the current icon; any other mode is handled like SEQUENTIAL and
     * returns after tinting.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        int tint;

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(button != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    tint = inactiveTint;
                    break;
                }
                case SHUFFLE:
                {
                    tint = activeTint;
                    break;
                }
                default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    tint = inactiveTint;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the local playlist, then the service's playlist, then the indicator, then the
     * preference that the mode getters read first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        // When the service holds the very list that was just shuffled, hasSameOrder is true and it
        // is not shuffled a second time.
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // Do not shuffle the service's playlist again if it is the one just shuffled.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the active tint; any other mode is drawn like OFF and
     * returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        int tint;

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if(repeatImage != null)
        {
            switch(mode)
            {
                case OFF:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    tint = inactiveTint;
                    break;
                }
                case ONE_TRACK:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    tint = activeTint;
                    break;
                }
                case ALL_TRACKS:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                }
                default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    tint = inactiveTint;
                    repeatImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so the change affects the track now playing, then the local
     * playlist, the indicator and the "REPEAT_MODE" preference, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell OK from Cancel by the `which`
     * argument; back or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, callback)
               .setNegativeButton(android.R.string.cancel, callback)
               .setOnCancelListener(cancelCallback)
               .create()
               .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing and the service is
     * on this playlist; for example, a service playing another list leaves the play button showing
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks whether a file
     * exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the one recorded by the last failed stream request; for
     * example, with lastBadHtml null, every non-null uri gives true.
     */
    private boolean hasNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getSoundTypeName(int type)
    {
        String soundName;

        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                soundName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                soundName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                soundName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return soundName;
    }

    /**
     * One Toast object is created on first use and reused, so each new message updates that same
     * toast rather than creating another; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package.
     * On return, onActivityResult checks the permission again and continues into
     * handleSoundPermission with the stored code and row.
     */
    private void handleWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                          @Override
                          public final void onClick(DialogInterface dialog, int which)
                          {
                          switch(which)
                          {
                              case DialogInterface.BUTTON_POSITIVE:
                              {
                                  Intent writePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                  writePermissionIntent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                  startActivityForResult(writePermissionIntent, PERMISSION_WRITE_SETTINGS);
                                  break;
                              }
                              case DialogInterface.BUTTON_NEGATIVE:
                              {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                              }
                              default:
                              {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                              }
                          }
                          }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                          @Override
                          public final void onCancel(DialogInterface dialog)
                          {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          }
                          });
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is available; false only for phone type NONE. It
     * hides the ringtone menu entry and refuses ringtones in setAsSound.
     */
    private boolean hasPhoneRadio()
    {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if(telephony != null)
        {
            result = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order (storage mounted, playlist present, valid row, not a live stream, phone
     * radio for ringtones); the first failure shows a toast and stops. Otherwise the item, the
     * playlist folder and the sound type go to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType)
    {
        if(!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if(playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
        }
        else
        {
            item = null;
        }

        if(item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if(item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. If the
     * service holds a list that does not match newPlaylist, nothing is handed over. With no
     * service playlist, newPlaylist is handed over as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                // With no service playlist, newPlaylist is handed over unchanged after this block.
                Playlist.prepare();

                // If the service already holds a list equal to the activity's current one, no
                // index is carried over and only the playback state is copied.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is looked up in newPlaylist,
                    // first as an item and then by uri, and -1 means it was not found.
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if(audioItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(audioItem);

                            if(currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // newPlaylist takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The seek bar field may have been cleared in onStop, so it is looked up again when needed.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if(blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    /**
     * Both indicators show the effective modes, which come from the saved preferences first.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Receives the service's local broadcasts. Every broadcast is ignored while the service is on
     * a different playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingCurrentPlaylist())
            {
                return;
            }

            if("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state)
                {
                    // A track is about to start: its title is shown, pause replaces play, blinking
                    // stops and the time restarts at 0:00.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideStatusText();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // A title other than the no-track text is blanked when playback stops.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideStatusText();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // refreshPlaybackUi also restarts the one-second progress loop that stops
                    // while not playing.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideStatusText();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: break;
                }

                // Rows are redrawn for every state change, so the adapter can show the new state
                // on the current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                // Updates only the bar and the current time text; the total time is left as it
                // was.
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String extra = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                if(extra != null && extra.length() != 0)
                {
                    // A stopped player keeps the status or error message that is already shown.
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        extra = "";
                    }
                }
                else
                {
                    // An empty or missing text is shown as the no-track message.
                    extra = getString(R.string.no_track);
                }

                setTrackTitle(extra);
            }
            else if("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing one leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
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

    @Override
    public void onPause()
    {
        // The scroll position is saved on every pause so restoreListPosition can bring it back.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDestroy()
    {
        // A metadata task still running is cancelled so its callback does not show a dialog for a
        // destroyed activity.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        if(blinkHelper != null)
        {
            // Blinking is stopped so its timer no longer toggles this activity's view.
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Every key written here must match the one read in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        if(trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is showing and its view exists;
        // otherwise the key is missing and onCreate reads 0.
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                View scrollViewGet = trackInfoView.findViewById(R.id.scrollview);

                if(scrollViewGet != null)
                {
                    trackInfoScrollY = scrollViewGet.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's result is handled here; every result still reaches
        // super.
        if(requestCode == PERMISSION_WRITE_SETTINGS)
        {
            boolean allowed = canWriteSettings();

            if(allowed)
            {
                // If the user granted the permission, the stored request resumes with the storage
                // check; otherwise the pending request is dropped.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    handleSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The permission result carries no row, so the row stored in pendingTrackIndex is used. An
        // empty grantResults array, which happens when the request is interrupted, counts as
        // refused.
        switch (requestCode)
        {
            case PERMISSION_RINGTONE:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case PERMISSION_NOTIFICATION:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case PERMISSION_ALARM:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }

        // The pending state is cleared for every request code, including those handed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is written back through the manager unless a save is already in
        // progress.
        if(playlistExpandable && !Audio71284_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarted is reset with serviceBound so the next onStart binds again.
        if(serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Each receiver is unregistered and nulled, which lets onStart register a fresh one.
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Player type preference is read on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback then
        // adopts or hands over the playlist. serviceStarted blocks a second bind while this one is
        // pending.
        if(!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START",
                                           null,
                                           this,
                                           AudioService.class);

            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers are registered with LocalBroadcastManager, so they only get
        // broadcasts sent inside this app's process.
        if(this.audioReceiver == null)
        {
            IntentFilter audioIntentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");

            ringtoneIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Before the service connects, audioService is null on a first start, so this shows the
        // idle controls until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither result needs any handling here.
            if("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Turns the playlist manager's broadcasts into a new playlist for the view and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true only when a service exists and
                // either holds no playlist or holds one matching the old activity playlist. True
                // also implies audioService is non-null, which guards the later setPlaylist call.
                boolean useNewDelivered = !(audioService == null ||
                       audioService.getPlaylist() != null &&
                       !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist startedWithPlaylist = Audio71284_PlaylistManager.getCurrentPlaylist();

                // The manager's current playlist is adopted and given the saved modes before it is
                // synced to the service, shown, and written back with savePlaylist.
                if(startedWithPlaylist != null)
                {
                    playlist = startedWithPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if(useNewDelivered)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except that the manager saves the expanded list itself and
                // the refresh spinner is stopped whether or not a playlist arrived.
                boolean useNewDelivered = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist startedWithPlaylist = Audio71284_PlaylistManager.getCurrentPlaylist();

                if(startedWithPlaylist != null)
                {
                    playlist = startedWithPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if(useNewDelivered)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if(statusName != null)
                {
                    // valueOf needs the STATUS extra to be the exact name of a PlaylistStatus
                    // constant; only ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }
                        default: break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status expands again, SAVED
        // reloads the file with a one-day age limit, and any other status does nothing.
        if(playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio71284_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(millisPerDay);
            }
        }
    }

    /**
     * Share is pinned to the action bar when enabled; the refresh item is kept only for
     * manager-built lists, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Checks the submenu entry matching each effective mode. Example: repeat ONE_TRACK checks
     * repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and anything else checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if(shuffleMenuItem != null)
        {
            SubMenu shuffleSubItem = shuffleMenuItem.getSubMenu();

            if(shuffleSubItem != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem shuffleItem = shuffleSubItem.findItem(shuffleMenuId);

                if(shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if(repeatMenuItem != null)
        {
            SubMenu repeatSubItem = repeatMenuItem.getSubMenu();

            if(repeatSubItem != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;

                switch(repeatMode)
                {
                    case ONE_TRACK:
                    {
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: break;
                }

                MenuItem repeatItem = repeatSubItem.findItem(repeatMenuId);

                if(repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success;

        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so it can be restored
                // when the new list is shown.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            }
            // Repeat entries change the mode only when a playlist exists; otherwise they return
            // false and the item goes on to super.
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                else
                {
                    success = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                else
                {
                    success = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                else
                {
                    success = false;
                }
                break;
            }
            case R.id.share:
            {
                // Share the track the service is playing, otherwise the selected one.
                String shareText = "";

                // Example: a remote track titled "Track 1" with a non-empty uri gives the
                // listening_to text for "Track 1" followed by a space and the uri; a local track
                // gives only the title text.
                if(audioService != null && audioService.hasTrack())
                {
                    String audioTitle = audioService.getNowPlayingText();

                    if(audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null && currentItem.isRemote())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to share, the app name fills the listening_to text instead.
                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                success = true;
                break;
            }
            // success stays false for both shuffle entries, so after the mode changes the item is
            // also passed to super.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());

                    startService(intent);
                }
                success = true;
                break;
            }
            default:
            {
                success = false;
                break;
            }
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, adds the uri for remote
     * items, and falls back to the uri alone when the title is empty. Example: title "T", artist
     * "R", year "Y", no album gives "T (R, Y)". The result is always wrapped in the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String extra = "";

        if(audioItem != null)
        {
            String audioTitle = audioItem.title;

            if(audioTitle != null && audioTitle.length() > 0)
            {
                String audioAlbum = audioItem.album;
                String audioArtist = audioItem.artist;
                String audioYear = audioItem.year;

                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;

                String titleText = audioTitle;

                if(hasAlbum || hasArtist || hasYear)
                {
                    titleText += " (";

                    if(hasAlbum)
                    {
                        titleText += audioAlbum;

                        if(hasArtist)
                        {
                            titleText += ", " + audioArtist;
                        }

                        if(hasYear)
                        {
                            titleText += ", " + audioYear;
                        }
                    }
                    else if(hasArtist)
                    {
                        titleText += audioArtist;

                        if(hasYear)
                        {
                            titleText += ", " + audioYear;
                        }
                    }
                    else if(hasYear)
                    {
                        titleText += audioYear;
                    }

                    titleText += ")";
                }

                if(audioItem.isRemote())
                {
                    extra = (titleText.length() > 0 ? titleText + " " : titleText) + audioItem.uri;
                }
                else
                {
                    extra = titleText;
                }
            }
            else
            {
                String url = audioItem.uri;

                if(url != null && url.length() > 0)
                {
                    extra = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, extra);
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }

        int id = view.getId();

        // Play hands the activity's playlist to the service and starts at the playlist's current
        // index, or 0 without a playlist, so a selection moved with previous or next while idle is
        // where playback begins.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());

                // Use the current selection, not the track the service left off on.
                int startItem = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", startItem);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            // While the service is on this list the command goes to the service; otherwise only
            // the local selection moves and the rows are redrawn.
            if(isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and reports the new mode
            // in a toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch(repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: break;
            }
        }
    }

    /**
     * The saved preference wins. loadRepeatMode returns null only when getPrefs returns null,
     * since a missing key reads as OFF; only then are the playlist, the service and finally OFF
     * consulted.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadRepeatMode();

        if(result == null)
        {
            if(playlist != null)
            {
                result = playlist.repeatMode;
            }
            else
            {
                if(audioService != null)
                {
                    result = audioService.getRepeatMode();
                }
                else
                {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadShuffleMode();

        if(result == null)
        {
            if(playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else
            {
                if(audioService != null)
                {
                    result = audioService.getShuffleMode();
                }
                else
                {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute.
         */
        Audio71284 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changePlaylistDisplay = false;

            if(currentPlaylist != null && activity.cacheService != null)
            {
                boolean allowOffline = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // With the service on another list, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioServiceItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    for(int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null)
                        {
                            String itemUrl = item.uri;
                            boolean isCurrent = item.isSameAs(audioServiceItem);

                            if(activity.cacheService.contains(itemUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                                // A downloaded flag without a usable file (caching off or file
                                // gone) is cleared; for example, a deleted cache file turns
                                // downloaded true into false and asks for a redraw.
                                if(cacheItem.downloaded)
                                {
                                    if(!(allowOffline && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        changePlaylistDisplay = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(allowOffline && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changePlaylistDisplay = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // Queued items start downloading only when auto download is on and
                                // the item is downloadable and not a live stream; a PLAYING or
                                // STREAMING mark on any row other than the service's current one
                                // becomes STOPPED.
                                if(canDownload && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                }
                                else if((cacheItemState == CacheItem.CacheState.PLAYING ||
                                         cacheItemState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isCurrent))
                                {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changePlaylistDisplay = true;
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it unchanged.
                            if(isPlayingThisPlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;

                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if(!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(itemUrl, newState);
                                changePlaylistDisplay = true;
                            }
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();

                    for(int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null)
                        {
                            String itemUrl = item.uri;

                            if(activity.cacheService.contains(itemUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                                if(cacheItem.downloaded)
                                {
                                    if(allowOffline && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(itemUrl, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(allowOffline && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                changePlaylistDisplay = true;
                            }
                        }
                    }
                }
            }

            return changePlaylistDisplay;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changePlaylistDisplay = (Boolean) result;

            // Rows are redrawn only if the task was not cancelled and something changed.
            if(!isCancelled() && changePlaylistDisplay && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether the service is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState can save it and
     * onCreate restore it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * A missing key reads as SEQUENTIAL; a stored value must be a ShuffleMode constant name, as
     * setShuffleMode writes it with name().
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            String name = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        return result;
    }

    /**
     * The seek bar is looked up afresh on each call. With the service on this list it mirrors the
     * service's duration, position, title and play state; otherwise the bar is disabled and
     * everything shows 0:00 and the no-track text.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is shown only when nothing useful is displayed yet, so
                    // an error or status text already shown is kept.
                    if(trackTitleView == null ||
                       statusText == null ||
                       statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();

                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if(duration != -1)
                    {
                        String durationString = TimeFormatter.format(duration);

                        setTotalTimeText(durationString);
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is on this list; the time text
                // follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if(fromUser && audioService != null)
                            {
                                if(isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideStatusText();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist's current index is set first so the list handed to the service already carries
     * the selection. The adapter lookup checks the row; without a service nothing is sent, though
     * the index has still moved.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());

            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
            startService(intent);
            // The cached title view is dropped so the next title update looks it up again.
            trackTitleView = null;

            // Binding with the same play intent makes onServiceConnected run when no connection
            // exists yet; when bound, the controls are refreshed at once.
            if(!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, kept apart from the
     * activity-private file that getPreferences gives for the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private void restoreListPosition()
    {
        // Reads the row saved by saveListPosition, 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if(this.layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            String name = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        return result;
    }

    /**
     * Stops the blink and makes sure the time stays visible; nothing happens until the time view
     * has been looked up.
     */
    private void hideStatusText()
    {
        if(blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The manager receives a playlist built with this activity's id, modes and owner through the
     * static setter before the EXPAND intent is sent, and the intent carries the four resource
     * array ids plus a request to save after expanding. The spinner runs until PLAYLIST_EXPANDED
     * or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio71284_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistKey;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio71284_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71284_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71284_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71284_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71284_track_types);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71284_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and only swaps the playlist afterwards, then restores the
     * scroll position.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
        {
            return;
        }
        else if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio71284));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Start a requested track once both the playlist and the service are available.
        if(this.playlist != null && this.audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending there is no auto play to try, so the method ends here.
                if(!pendingAutoPlay)
                {
                    return;
                }

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    private void saveListPosition()
    {
        if(this.layoutManager != null)
        {
            // -1 means no row is fully visible, for example with an empty list, and is saved as 0.
            int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(startIndex == -1)
            {
                startIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", startIndex);

                    // The playlist's playback state name and current index are saved next to the
                    // scroll row.
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels to the manager through the static setter; the SAVE intent carries only
     * the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio71284_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71284_playlist.json");
        Audio71284_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id; track info
     * is added only when the row has an item, and ringtone only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(context_menu_track_info, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && hasPhoneRadio())
            {
                menu.add(context_menu_ringtone, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled)
            {
                menu.add(context_menu_notification, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled)
            {
                menu.add(context_menu_alarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled)
            {
                menu.add(context_menu_share, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if(position < 0)
        {
            return;
        }

        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks entries not
        // built there, which go to super.
        int position = item.getItemId();

        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // The item is stored before showDialog because onPrepareDialog for dlg_get_info reads it
        // to start the fetch.
        if(groupId == context_menu_track_info)
        {
            if(this.playlist != null)
            {
                AudioItem infoItem = this.playlist.getItem(position);

                if(infoItem != null)
                {
                    trackInfoItem = infoItem;
                    showDialog(dlg_get_info);
                }
            }

            return true;
        }

        switch(groupId)
        {
            case context_menu_ringtone:
            {
                if(this.ringtoneEnabled)
                {
                    // Write-settings access is checked before storage access; without it the
                    // request detours through the settings screen and resumes in onActivityResult.
                    if(canWriteSettings())
                    {
                        this.handleSoundPermission(PERMISSION_RINGTONE, position);
                    }
                    else
                    {
                        handleWriteSettingsPermission(PERMISSION_RINGTONE, position);
                    }
                }

                break;
            }
            case context_menu_notification:
            {
                if(this.notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        this.handleSoundPermission(PERMISSION_NOTIFICATION, position);
                    }
                    else
                    {
                        handleWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                    }
                }

                break;
            }
            case context_menu_alarm:
            {
                if(this.alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        this.handleSoundPermission(PERMISSION_ALARM, position);
                    }
                    else
                    {
                        handleWriteSettingsPermission(PERMISSION_ALARM, position);
                    }
                }

                break;
            }
            case context_menu_share:
            {
                if(shareEnabled)
                {
                    Intent shareIntent = null;

                    if(this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if(audioItem != null)
                        {
                            String shareText = buildNowPlayingText(audioItem);

                            if(shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;
            }
            // Builds a PLAY intent for this row and playlist, wraps it in a PendingIntent and
            // passes it along with the download, under AUTOPLAY_INTENT when sent by intent, so the
            // download request carries the playback to start.
            case context_menu_download_and_play:
            {
                if(this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a new request code because pending intents that
                        // differ only in extras match each other, and with flags 0 an older match
                        // would be reused with its old extras.
                        int cacheServiceRequestId = IdGenerator.next();
                        Playlist playlistCopy = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                        if(playlistCopy != null)
                        {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlistCopy.id);
                        }

                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71284_PlaylistManager.getActionPrefix());

                        if(title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }

                        Intent missingPlaylistIntent = Audio71284_PlaylistManager.createLoadIntent(this, "Audio71284_playlist.json");

                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), missingPlaylistIntent, 0));

                        // Starts playback once the download has finished.
                        PendingIntent playbackIntent = PendingIntent.getService(this,
                                cacheServiceRequestId,
                                playIntent,
                                0);

                        if(playbackIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the cache service.
                            if(cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, playbackIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                                                  null,
                                                                  getApplicationContext(),
                                                                  AudioCacheService.class);

                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playbackIntent);
                                startService(serviceIntent);
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            case context_menu_download:
            {
                if(this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Plain download: the same bound-or-intent choice, with AUTOPLAY false and
                        // no playback intent.
                        if(cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }

                break;
            }
            case context_menu_clear_play_history:
            {
                // Only acts with a bound cache service, calling cancelDownload for the row's uri.
                if(this.playlist != null && this.cacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if(audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }
            case context_menu_play:
            case context_menu_play_alternate:
            {
                playTrack(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case context_menu_pause:
            {
                // Pause and stop act only when the service is on this playlist and the position is
                // its current track.
                if(audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }
            case context_menu_stop:
            {
                if(audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }
            case context_menu_rewind:
            {
                // On this list's current track the service seeks to 0 and the stored progress is
                // reset; on any other row only the stored progress is reset through setProgress2,
                // and only with a cache service. Rows are redrawn only when something was rewound.
                if(audioService != null && this.playlist != null)
                {
                    boolean rewound = false;

                    if(this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if(cacheService != null)
                        {
                            cacheService.setProgress2(this.playlist.getUri(position), 0);
                        }

                        rewound = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setProgress2(this.playlist.getUri(position), 0);
                        rewound = true;
                    }

                    if(rewound)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case context_menu_delete:
            {
                if(this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if(audioItem != null)
                    {
                        // Deletion uses the bound cache service when present, otherwise a DELETE
                        // intent for the row's uri.
                        if(cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }

                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above consumes the menu item.
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, after onCreateDialog built it once.
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case dlg_track_info:
            {
                // Each of the five sections, with its heading and divider line, is shown only when
                // its text is non-empty; a missing or empty title shows the no-title text instead.
                if(showingTrackInfo)
                {
                    if(trackInfoView != null)
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if(titleText != null)
                        {
                            String text = trackTitle != null && trackTitle.length() > 0 ?
                                          trackTitle :
                                          getString(R.string.track_has_no_title);

                            titleText.setText(text);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if(trackArtist != null && trackArtist.length() > 0)
                        {
                            if(artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if(artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if(artistText != null)
                            {
                                artistText.setText(trackArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if(artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }

                            if(artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if(trackAlbum != null && trackAlbum.length() > 0)
                        {
                            if(albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if(albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if(albumText != null)
                            {
                                albumText.setText(trackAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if(albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }

                            if(albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if(trackYear != null && trackYear.length() > 0)
                        {
                            if(yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if(yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if(yearText != null)
                            {
                                yearText.setText(trackYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if(yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }

                            if(yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if(trackShoutcast != null && trackShoutcast.length() > 0)
                        {
                            if(shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if(shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if(shoutcastText != null)
                            {
                                shoutcastText.setText(trackShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if(shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if(shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if(trackDescription != null && trackDescription.length() > 0)
                        {
                            if(descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if(descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if(descriptionText != null)
                            {
                                descriptionText.setText(trackDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if(scrollView != null)
                                {
                                    // Restore the scroll position once the dialog has been laid out.
                                    scrollView.post(new Runnable()
                                    {
                                            @Override
                                            public final void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if(descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if(descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if(descriptionText != null)
                            {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }
            // Showing the progress dialog is what starts the fetch. Live streams ask for stream
            // metadata unless the uri failed before, in which case empty metadata is shown at
            // once; assets and other files use a metadata task whose callback ignores the tags it
            // gets.
            case dlg_get_info:
            {
                final AudioItem audioItem = this.trackInfoItem;

                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        if(hasNewBadHtml(audioItem.uri))
                        {
                            this.trackInfoItem = audioItem;

                            StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener()
                            {
                                    @Override
                                    public void onMetadata(TrackMetadata metadata)
                                    {
                                        showTrackInfo(audioItem, metadata);
                                    }

                                    @Override
                                    public void onError(String uri, int code)
                                    {
                                        // Only these two codes record the uri; other errors leave
                                        // lastBadHtml unchanged.
                                        if(code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE)
                                        {
                                            lastBadHtml = uri;
                                        }
                                    }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[] { audioItem.uri });
                            return;
                        }

                        showTrackInfo(audioItem, TrackMetadata.empty());
                        return;
                    }

                    this.trackInfoItem = audioItem;

                    // The file's tags are not shown: artist, album and year stay empty.
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                    };

                    if(audioItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;

                        try
                        {
                            String url = audioItem.uri;
                            // Folder "audio" and url "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder, or a playlist not loaded yet, uses the url alone.
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and url "a.mp3" open "audio/a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ?
                                               folder + "/" + url :
                                               url;
                            // openFd throws IOException when the asset cannot be opened, which
                            // goes to the catch below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            return;
                        }
                        catch(IOException exception)
                        {
                            // When the asset cannot be opened, the result dialog is still shown,
                            // with only the title and description.
                            exception.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;

                            if(handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(dlg_get_info);
                                            setTrackInfo(audioItem, TrackMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(dlg_track_info);
                                        }
                                });
                            }

                            return;
                        }
                    }

                    // Items that are neither live streams nor assets are read by FileMetadataTask
                    // from their uri.
                    FileMetadataTask fileTask = new FileMetadataTask(callback);
                    infoTask = fileTask;
                    fileTask.execute(new String[] { audioItem.uri });
                    return;
                }

                // With no item to look up, for example after recreation with nothing pending, the
                // progress dialog is removed on the UI thread.
                if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                            @Override
                            public final void run()
                            {
                                removeDialog(dlg_get_info);
                            }
                    });
                }

                break;
            }
            default: break;
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; the info view is kept
     * in a field because onPrepareDialog and onSaveInstanceState read from it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case dlg_track_info:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a later save does not bring the
                // dialog back.
                DialogInterface.OnClickListener onListener = new DialogInterface.OnClickListener()
                {
                        @Override
                        public final void onClick(DialogInterface dialog, int button)
                        {
                            showingTrackInfo = false;
                        }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onListener)
                        .setOnCancelListener(onCancelListener)
                        .create();
                break;
            }
            case dlg_get_info:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the running info task.
                DialogInterface.OnCancelListener callback = new DialogInterface.OnCancelListener()
                {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the task and removes the dialog, so the next
                            // request builds a fresh progress dialog; once the result is
                            // scheduled, infoTask is null and cancelling does nothing.
                            if(infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(dlg_get_info);
                            }
                        }
                };

                progressDialog.setOnCancelListener(callback);

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contrastColor)
    {
        // -1 means no toolbar colour, which leaves the controls' background unchanged; the
        // contrast colour still goes to applyThemeColors, where -1 again selects the theme colour.
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if(musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(contrastColor);
    }
}

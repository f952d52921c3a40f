/*
 * Drives a player screen for one playlist. It builds or loads the playlist and shows it in a
 * RecyclerView. It forwards play, pause, seek and mode changes to a bound AudioService, and
 * mirrors the service's state broadcasts in the seek bar, time labels and play/pause buttons. When
 * the track arrays are expandable, the playlist comes from Audio71313_PlaylistManager through
 * LOAD, EXPAND and SAVE service intents whose results return as local broadcasts; otherwise it is
 * built at once from the resource arrays. Auto-play needs both a playlist and a bound service, so
 * it is tried in refreshPlaylistAdapter and again in onServiceConnected. Context-menu actions set
 * sounds after a two-step permission chain, share tracks, fetch track tags behind a progress
 * dialog and manage cached downloads, while shuffle and repeat modes are stored in shared
 * preferences and applied to both the local and the service playlist.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.Application;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Audio screen for one fixed playlist built from the Audio71313 resource arrays. Playback runs in
 * AudioService, which this activity binds in onStart and unbinds in onStop. The activity keeps its
 * own Playlist and treats itself as current only while the service holds the same playlist
 * (matches). Broadcasts from the service and from the playlist manager arrive through
 * LocalBroadcastManager and are registered only between onStart and onStop.
 */
public class Audio71313
        extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        View.OnClickListener
{

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it, with the "material"
     * argument, whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Background colour for the music controls bar, taken from the first argument of
     * onToolbarSwatchReady whenever that argument is not -1.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * True when the track arrays must be expanded by Audio71313_PlaylistManager. It makes onCreate
     * load through the manager, makes onStop save the playlist and lets onRestart reload or
     * re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. The first place
     * that has both a playlist and a bound service then plays track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Created in onCreate; saveListState reads the first visible row through it and
     * restoreListScroll scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * -1 means the app-name resource id has not been looked up yet; onCreate fills it once and
     * both share fallbacks use it.
     */
    int appNameResId = -1;
    /**
     * Remembers a request to expand the refresh action view made while refreshMenuItem was still
     * null. onCreateOptionsMenu replays it once the item exists, and it survives recreation
     * through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Action code of a sound request waiting on a permission step (1 ringtone, 2 notification, 3
     * alarm), with pendingTrackIndex holding its playlist position. -1 in either field means
     * nothing is pending, and every end of the chain resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already on screen.
     */
    private Toast statusToast = null;
    private boolean retainingInstance;
    /**
     * Starting tints until applyThemeColors runs: accentColor marks active controls, iconTint the
     * inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceStarting marks a bind that
     * was requested. onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches that gate the ringtone, notification, alarm and share context-menu entries
     * and their handlers; shareMenuVisible keeps or removes the share item of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blinking time label, flipped by blinkCurrentTime on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity; the track-info flow posts its dialog swaps through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, read only on a fresh launch. -1 means none, and it
     * wins over autoPlayPending when both are set.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background sync of cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog (id 2). fillTrackInfo writes these fields, onPrepareDialog
     * reads them and onSaveInstanceState stores them so the dialog can be refilled after
     * recreation; trackInfoScrollY is the scroll offset of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind dialog 3. It is parcelled into the saved state, and
     * a restored non-null value makes onCreate treat the dialog as showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for the track-info dialog; cancelled when dialog 3 is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * shouldFetchInfo refuses a URL equal to this value; it is kept across recreation in the saved
     * state.
     */
    volatile String lastErrorHtml;
    /**
     * Refresh item that carries the action view; null until the menu is built, and null again when
     * refresh was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It is replaced by the service's instance when the two match on
     * connect, and by the manager's current playlist after a load or an expansion.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    /**
     * Builds the listening-to text for one item. A non-empty title gets a parenthesised list of
     * whichever of artist, album and year are non-empty, and a remote item then gets its URI after
     * a space; without a title only the URI is used. Title "T", artist "A", no album and year "Y"
     * give "T (A, Y)", and the remote form "T (A, Y) u". A null item, or one with neither title
     * nor URI, leaves the inner text empty, and the result is always wrapped in the listening_to
     * string.
     */
    private String buildTrackDescription(final AudioItem audioItem)
    {
        String descriptionText = "";

        if (audioItem != null)
        {
            final String title = audioItem.title;

            if ((title != null) && (title.length() > 0))
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                String s = title;

                // Parentheses appear only when at least one detail exists, and details are joined
                // by ", " in the fixed order artist, album, year.
                if (hasArtist || hasAlbum || hasYear)
                {
                    s += " (";

                    if (hasArtist)
                    {
                        s += artist;

                        if (hasAlbum)
                        {
                            s += ", " + album;
                        }

                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }

                    else if (hasAlbum)
                    {
                        s += album;

                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }

                    else if (hasYear)
                    {
                        s += year;
                    }

                    s += ")";
                }

                final boolean isLive = audioItem.isRemote();

                if (isLive)
                {
                    if (s.length() > 0)
                    {
                        s += " ";
                    }

                    s += audioItem.uri;
                }

                descriptionText += s;
            }

            else
            {
                final String url = audioItem.uri;

                if ((url != null) && (url.length() > 0))
                {
                    descriptionText += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, descriptionText);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(final int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the list position as its item id and a group id that names the action;
     * onContextItemSelected reads both back, so the group numbers here must match its cases. The
     * menu is built only for a valid index, and a null item still gets the sound and share entries
     * but no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            final AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);

                // Group 6 leads to the track-info flow.
                final int trackInfoGroupId = 6;

                contextMenu.add(trackInfoGroupId,
                                position,
                                0,
                                R.string.audio_context_menu_track_info);
            }

            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; notification and alarm sounds do not.
            if (ringtoneEnabled && hasTelephony())
            {
                final int ringtoneGroupId = 1;

                contextMenu.add(ringtoneGroupId,
                                position,
                                0,
                                R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                final int notificationGroupId = 2;

                contextMenu.add(notificationGroupId,
                                position,
                                0,
                                R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                final int alarmGroupId = 3;

                contextMenu.add(alarmGroupId,
                                position,
                                0,
                                R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                final int shareGroupId = 4;

                contextMenu.add(shareGroupId,
                                position,
                                0,
                                R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71313_activity_title);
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Asks Audio71313_PlaylistManager to rebuild the playlist from the track arrays. The
     * expander's build, carrying the fixed id, the current shuffle and repeat modes and this class
     * name as owner, is published as the manager's current playlist before the EXPAND intent
     * starts the service. The result arrives as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING asks
     * for the expanded list to be written to Audio71313_playlist.json. The refresh action view
     * stays expanded until hideRefreshAction runs.
     */
    private void expandPlaylist()
    {
        final Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71313_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same id as the playlist that onCreate builds directly from the resources.
        expander.id = "Audio71313/playlist_496147_504518_71313";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio71313_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only the resource ids of the four arrays travel in the intent, along with the file name
        // for saving.
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71313_track_files);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71313_track_titles);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71313_track_descriptions);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71313_track_types);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71313_playlist.json");
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Undoes showRefreshAction: collapses the action view and drops any deferred request, so a
     * later onCreateOptionsMenu does not expand it again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }
    /**
     * Puts playlist into the list, then runs any pending auto-play. The adapter is created on the
     * first call, with this activity as its click and context-menu listener, and later calls only
     * swap its playlist. Auto-play needs both a playlist and a bound service; while the service is
     * not bound the flags stay set and onServiceConnected handles them.
     */
    private void refreshPlaylistAdapter()
    {
        // Guard for calls made before the list view has been found.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71313));
        }

        else
        {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after every adapter change, from the row saved by
        // saveListState.
        restoreListScroll();

        if ((playlist != null) && (audioService != null))
        {
            // An explicit AutoPlayTrack index takes precedence over the plain auto-play of track
            // 0.
            if (autoPlayTrack >= 0)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean switchingPlaylists = !playlist.matches(servicePlaylist);

                // Playback starts only while the service is stopped, or is paused on a different
                // playlist. A track already playing from this playlist is therefore not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && switchingPlaylists))
                {
                    playTrackAt(autoPlayTrack);
                }

                // Both flags are cleared whether or not playback started, so auto-play is tried
                // only once per launch.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }

            else if (autoPlayPending)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean switchingPlaylists = !playlist.matches(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && switchingPlaylists))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE, in a file separate from the activity-private
     * preferences used by saveListState.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when none is stored, and null only when no
     * preferences object is available. Enum.valueOf throws IllegalArgumentException if the stored
     * name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        final SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;

        if (preferences != null)
        {
            final String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * The stored preference comes first; only when it is null does the mode fall back to the local
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }

            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleModePref, under REPEAT_MODE with OFF as the default name.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        final SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (preferences != null)
        {
            final String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * Same fallback order as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }

            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }

            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Expands the refresh item's action view, or, when the menu is not built yet, records the wish
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }

        else
        {
            startProgressWhenReady = true;
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Sets up the views and restores the saved state, then obtains the playlist in one of three
     * ways. Expandable arrays send a LOAD request to the playlist manager, other arrays are built
     * directly from the resources, and when the manager is already loading nothing is sent because
     * its broadcast will deliver the playlist. Auto-play flags are decided here but used only once
     * the service is bound.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71313_activity_title);

        // View.NO_ID lets the inflated root keep the id given in its own layout instead of
        // taking the stub's id.
        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            final View musicControlsView = musicControlsStub.inflate();

            if (musicControlsView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are looked up only when not set yet; updatePlayPauseButtons
        // keeps using the same cached references.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Each control routes to onClick, which tells the controls apart by view id.
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorButton != null)
        {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        final ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicatorButton != null)
        {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because recyclerView is used without null checks
        // in most methods of this class.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(Audio71313.this);
        }

        // Notes whether the track-info dialog was showing or still being fetched before
        // recreation; it only chooses the playlist max age below.
        boolean showingTrackInfoClone = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoClone = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));

            if (pendingTrackInfoItem != null)
            {
                showingTrackInfoClone = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Shows the last title at once, before the service is bound.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent callerIntent = getIntent();
        boolean fromNotification = false;

        if (callerIntent != null)
        {
            // The auto-play extra applies only to a fresh launch, so rotation or any other
            // recreation does not restart a track.
            autoPlayTrack = (savedInstanceState == null) ? callerIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = callerIntent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification returns to whatever is playing and never auto-plays.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        // When the manager is already loading, its broadcast will deliver the playlist, so no
        // second request is sent.
        if (!Audio71313_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71313_track_types, R.array.Audio71313_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours and goes out as MAX_AGE_MILLISECS; 0 is used when the
                // track-info dialog was involved.
                long playlistMaxAgeMs = (showingTrackInfo || showingTrackInfoClone) ? 0l : 86400000l;

                loadPlaylist(playlistMaxAgeMs);
            }

            else
            {
                // Non-expandable arrays are turned into the playlist synchronously, so the list
                // can be filled right away.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio71313/playlist_496147_504518_71313";

                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                       R.array.Audio71313_track_files,
                                       R.array.Audio71313_track_titles,
                                       R.array.Audio71313_track_descriptions,
                                       R.array.Audio71313_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }

        else
        {
            // On recreation the expandability flags came from the saved state; only a fresh launch
            // computes them here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71313_track_types, R.array.Audio71313_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Expands the refresh view again if an expansion is still running, for example after a
            // rotation.
            if (Audio71313_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        final Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * The keys written here are the ones onCreate reads back. pendingTrackInfoItem is written only
     * when non-null, so a missing key restores as null.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description scroll offset is written only while the dialog is showing; otherwise no
        // offset is stored and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollviewView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollviewView != null)
            {
                trackInfoScrollY = scrollviewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * A first argument of -1 leaves the controls background unchanged. The second argument goes to
     * applyThemeColors, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int whiteTextColorClone, final int swatchColor)
    {
        if (whiteTextColorClone != -1)
        {
            toolbarColor = whiteTextColorClone;

            final LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchColor);
    }

    /**
     * Sets accentColor, derives iconTint and paints every control. If the toolbar theme attribute
     * does not resolve, a -1 argument keeps the previous accentColor. iconTint is the theme's
     * inactive variant of the accent, or equals the accent when the theme cannot be resolved.
     * Transport buttons, title and time labels take the accent, while the shuffle and repeat
     * indicators take iconTint until updateShuffleIndicator or updateRepeatIndicator switch them
     * to the accent for an active mode.
     */
    private void applyThemeColors(final int defaultColor)
    {
        // -1 means: take the colour from the toolbar theme.
        if (defaultColor == -1)
        {
            final int themeResId = ThemeUtils.resolveResourceId(Audio71313.this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                final Context theme = ThemeUtils.getThemedContext(Audio71313.this, themeResId);
                final int accentColor = ThemeUtils.getPrimaryColor(theme);

                this.accentColor = accentColor;
            }
        }

        else
        {
            accentColor = defaultColor;
        }

        // iconTint starts equal to the accent, so it still has a value when no theme resolves.
        iconTint = accentColor;

        final int themeResId = ThemeUtils.resolveResourceId(Audio71313.this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            final Context theme = ThemeUtils.getThemedContext(Audio71313.this, themeResId);

            iconTint = ThemeUtils.getInactiveColor(theme, accentColor);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView = (TextView)findViewById(R.id.track_title);

        if (titleTextView != null)
        {
            titleTextView.setTextColor(accentColor);
        }

        final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);

        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(accentColor);
        }

        final ImageView prevImageView = (ImageView)findViewById(R.id.prev);

        if (prevImageView != null)
        {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImageView = (ImageView)findViewById(R.id.next);

        if (nextImageView != null)
        {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);

        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches a context-menu choice by group id, with the item id carrying the playlist
     * position. Groups: 6 track info; 1 to 3 ringtone, notification and alarm sound; 4 share; 16
     * pause; 17 stop; 18 reset progress; 19 delete the cached file; 11 download then play; 12
     * download only; 13 cancel a download; 14 and 15 play. An id of -1 or an unknown group goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int position = item.getItemId();
        boolean handledIt = true;

        if (position != -1)
        {
            final int groupId = item.getGroupId();

            switch (groupId)
            {
                case 6:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // Dialog 3 is the progress dialog, and onPrepareDialog(3) starts the
                            // fetch for pendingTrackInfoItem, so the item must be set before
                            // showDialog.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // Setting a sound needs two grants in turn: the system write-settings
                        // permission, then storage write. With write-settings already granted the
                        // chain starts at the storage step; otherwise the settings screen comes
                        // first and onActivityResult continues. Groups 2 and 3 follow the same
                        // path.
                        if (canWriteSettings())
                        {
                            requestWriteStoragePermission(1, position);
                        }

                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWriteStoragePermission(2, position);
                        }

                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWriteStoragePermission(3, position);
                        }

                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    break;
                }

                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                // The item's description is sent as plain text with ACTION_SEND.
                                String shareText = buildTrackDescription(audioItem);

                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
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

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                // Pause, stop and reset act only when the service is playing this playlist and
                // the position is the current one. startIndex 0 and auto-start off are set before
                // each command.
                case 16:
                {
                    boolean samePlaylist = false;
                    boolean canModifyTrack = false;

                    if ((audioService != null) && (playlist != null))
                    {
                        samePlaylist = playlist.matches(audioService.getPlaylist());

                        if (samePlaylist)
                        {
                            canModifyTrack = playlist.isCurrentIndex(position);
                        }
                    }

                    if (samePlaylist && canModifyTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case 17:
                {
                    boolean samePlaylist = false;
                    boolean canModifyTrack = false;

                    if ((audioService != null) && (playlist != null))
                    {
                        samePlaylist = playlist.matches(audioService.getPlaylist());

                        if (samePlaylist)
                        {
                            canModifyTrack = playlist.isCurrentIndex(position);
                        }
                    }

                    if (samePlaylist && canModifyTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case 18:
                {
                    // Resets a track's saved progress. The current track of this playlist is also
                    // sought to 0 in the service, while any other track only has its cache
                    // progress cleared, which needs a bound cache service. The list is redrawn
                    // only if something was reset.
                    boolean groupCleared = false;

                    if ((audioService != null) && (playlist != null))
                    {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean canModifyTrack = false;

                        if (samePlaylist)
                        {
                            canModifyTrack = playlist.isCurrentIndex(position);
                        }

                        if (samePlaylist && canModifyTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }

                            groupCleared = true;
                        }

                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            groupCleared = true;
                        }

                        if (groupCleared)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // Without a bound cache service the delete goes out as a service
                            // intent; with one the call is direct.
                            if (audioCacheService == null)
                            {
                                final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }

                            else
                            {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Downloads the track and plays it when done. A PLAY intent for AudioService is
                // wrapped in a PendingIntent with the track index, player type 0, the playlist id,
                // the manager's action prefix, the title if any and a PendingIntent for the
                // manager's load of Audio71313_playlist.json. The PLAY PendingIntent is then
                // handed to the cache service as the autoplay action. Live streams and
                // non-downloadable items are skipped.
                case 11:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                // Fresh request codes from IdGenerator keep each PendingIntent
                                // distinct, since PendingIntents with equal intents and the same
                                // request code are the same token.
                                final int requestCode = IdGenerator.next();
                                final Playlist playlistClone = playlist;
                                final String trackTitle = audioItem.title;
                                final Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                                if (playlistClone != null)
                                {
                                    final String playlistId = playlistClone.id;

                                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlistId);
                                }

                                final String actionPrefix = Audio71313_PlaylistManager.getActionPrefix();

                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

                                if ((trackTitle != null) && (!trackTitle.isEmpty()))
                                {
                                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", trackTitle);
                                }

                                final int flags = 0;
                                final Intent loadIntent = Audio71313_PlaylistManager.createLoadIntent(this, "Audio71313_playlist.json");
                                final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, flags);

                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);

                                if (pendingIntent != null)
                                {
                                    // The autoplay intent goes straight to a bound cache service,
                                    // or inside a DOWNLOAD intent with AUTOPLAY true otherwise.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }

                                    else
                                    {
                                        final Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }

                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                }

                // Same checks as group 11, but the download starts with autoplay off and no intent
                // to run afterwards.
                case 12:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (audioCacheService == null)
                                {
                                    final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                    startService(intent);
                                }

                                else
                                {
                                    audioCacheService.downloadSimple(audioItem.uri);
                                }
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs a bound cache service; without one this choice does nothing.
                case 13:
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                // Both groups simply play the track at the position.
                case 14:
                case 15:
                {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                default:
                {
                    handledIt = false;
                    break;
                }
            }
        }

        else
        {
            handledIt = false;
        }

        if (!handledIt)
        {
            handledIt = super.onContextItemSelected(item);
        }

        return handledIt;
    }

    /**
     * Second step of the sound chain. It stores the action and position, then runs the action at
     * once when storage write is already granted, or asks for it. If a rationale should be shown,
     * a confirm dialog comes first and its OK makes the system request; otherwise the request goes
     * out directly. The request code is the action number 1 to 3, which onRequestPermissionsResult
     * maps back to a ringtone type.
     */
    private void requestWriteStoragePermission(final int action, final int position)
    {
        this.pendingPermissionRequest = action;
        this.pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                final DialogInterface.OnClickListener permissionDialogClickListener;
                final DialogInterface.OnCancelListener permissionDialogCancelListener;

                permissionDialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored action as the request code, because the dialog
                                // answers after this method has returned.
                                ActivityCompat.requestPermissions(Audio71313.this,
                                                                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                  pendingPermissionRequest);
                                break;
                            }

                            // Declining, or any other button, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // Dismissing the dialog without a button also drops the request.
                permissionDialogCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                final String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, permissionDialogClickListener, permissionDialogCancelListener);
            }

            else
            {
                final String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

                ActivityCompat.requestPermissions(this, permissions, action);
            }
        }

        else
        {
            // Action 1 is the ringtone, 2 the notification sound and 3 the alarm sound; other
            // values do nothing.
            switch (action)
            {
                case 1:
                {
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            // Cleared here because no permission callback will follow.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Hands a track to SetRingtoneService after checks in this order: external storage mounted,
     * playlist present, valid position with an item, not a live stream and, for the ringtone type
     * only, a phone radio. Each failed check shows a toast instead. The service's outcome comes
     * back as a RINGTONE_SET or ERROR broadcast.
     */
    private void startSetRingtoneService(final int position, final int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        // Notification and alarm sounds can be set on devices without a phone
                        // radio; the ringtone cannot.
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            final Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }

                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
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
        }

        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime write-settings grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean haveWriteSettingsPermission = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            haveWriteSettingsPermission = Settings.System.canWrite(this);
        }

        return haveWriteSettingsPermission;
    }

    /**
     * First step of the sound chain when write-settings is missing. It stores the request,
     * explains it in a dialog and on OK opens the system write-settings screen for this app with
     * request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int action, final int position)
    {
        this.pendingPermissionRequest = action;
        this.pendingTrackIndex = position;

        final DialogInterface.OnClickListener permissionDialogClickListener;
        final DialogInterface.OnCancelListener permissionDialogCancelListener;

        permissionDialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        final Intent intent = new Intent(action);

                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        permissionDialogCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, permissionDialogClickListener, permissionDialogCancelListener);
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used; the
     * permission is checked again, and when it is granted with a request still pending the chain
     * moves on to the storage step, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1))
                    {
                        requestWriteStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }

                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

            default:
            {
                break;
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
     * Handles the transport and mode controls, told apart by view id.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts its current track, or track 0
                // without a playlist; without a bound service nothing happens.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playIndex);
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            else if (id == R.id.prev)
            {
                // While the service holds this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, and nothing
                // plays.
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }

                else if (playlist != null)
                {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }

                else if (playlist != null)
                {
                    final Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;

                    playlist.advance(advanceReason);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }

                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        final Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                        final String toast = getString(R.string.repeating_current_song);

                        setRepeatMode(newMode, toast);

                        break;
                    }

                    case ONE_TRACK:
                    {
                        final Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                        final String toast = getString(R.string.repeating_all_songs);

                        setRepeatMode(newMode, toast);

                        break;
                    }

                    case ALL_TRACKS:
                    {
                        final Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                        final String toast = getString(R.string.repeat_is_off);

                        setRepeatMode(newMode, toast);

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Lower-cases the fixed category, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. Keeping
     * refresh stores its MenuItem so the action view can be expanded, and a request made before
     * the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }

        else
        {
            refreshMenuItem = null;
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

    /**
     * Cancels a running track-info fetch and drops the service reference before the superclass
     * tears down; stopping the blink leaves the time label visible.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        stopBlink();

        super.onDestroy();
    }

    /**
     * Options-menu actions. Items not marked handled here go on to the superclass as well,
     * including the two shuffle items, which never set handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        boolean handled = false;
        final int itemId = menuItem.getItemId();

        switch (itemId)
        {
            case R.id.share:
            {
                String msgText = "";

                // Sharing prefers the service's now-playing text, whichever playlist it holds, and
                // appends the URI of a remote current item. When the service has no track it falls
                // back to the local current item, and then to the app name.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    final String mediaTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if ((mediaTitle != null) && (mediaTitle.length() > 0) && (!mediaTitle.equals(getString(R.string.no_track))))
                    {
                        msgText = getString(R.string.listening_to, mediaTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (msgText.length() > 0)
                        {
                            msgText += " ";
                        }

                        msgText += audioItem.uri;
                    }
                }

                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    final AudioItem audioItem = playlist.getCurrentItem();

                    msgText = buildTrackDescription(audioItem);
                }

                if (msgText.length() == 0)
                {
                    msgText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                final Intent intent = new Intent("android.intent.action.SEND");

                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msgText);
                startActivity(intent);
                handled = true;

                break;
            }

            case R.id.refresh:
            {
                // Saving the scroll position first lets refreshPlaylistAdapter return the list to
                // the same row after the expansion.
                saveListState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // The repeat items act only with a playlist; without one they fall through to the
                // superclass.
                if (playlist != null)
                {
                    final Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    final Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    final Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            // This item always answers that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
            {
                break;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the stored preference. commit writes synchronously, so the next getRepeatMode sees the
     * new value. A null or empty toast shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the
     * indicator and stores the preference. Choosing SHUFFLE reshuffles the local list, and
     * reshuffles the service's list only when hasSameOrder is false for the two lists or when
     * there is no local list. Choosing SEQUENTIAL only changes the mode field and reorders neither
     * list.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                final boolean orderIsSame = (playlist != null) && servicePlaylist.hasSameOrder(playlist);

                if (!orderIsSame)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * One Toast object is reused, so rapid changes replace its text; null or empty messages are
     * ignored.
     */
    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Saves the first visible row and the current track whenever the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown: dialog 2 shows the stored track-info fields,
     * and dialog 3 starts the fetch that produces them.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each section of dialog 2 has a heading, a divider line and a text view. A section is
            // shown only when its value is non-empty, and the title falls back to
            // track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null))
            {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Restore the scroll position once the layout has been done.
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
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == 3)
        {
            // Chooses the source of the info. Live streams use StreamInfoTask, asset tracks
            // read tags from the asset file, and other tracks read tags from their URL. Every path
            // ends by posting removeDialog(3), and the successful ones then show dialog 2.
            final AudioItem trackItem = this.pendingTrackInfoItem;

            if (trackItem != null)
            {
                // Live streams are fetched only when shouldFetchInfo allows their URI; otherwise
                // the dialog opens at once with empty metadata.
                if (trackItem.type.isLiveStream())
                {
                    if (shouldFetchInfo(trackItem.uri))
                    {
                        this.pendingTrackInfoItem = trackItem;

                        final StreamInfoTask.TrackListener shoutcastListener = new Audio71313MetadataListener(this, trackItem);

                        final StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);

                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }

                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }

                this.pendingTrackInfoItem = trackItem;

                final TrackInfoCallback trackInfoListener = new Audio71313TrackInfoListener(this, trackItem);

                // Asset tracks are opened from the app's assets, under the playlist folder when
                // one is set: folder "audio" and URI "a.mp3" give "audio/a.mp3".
                if (trackItem.isAsset())
                {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);

                    trackInfoTask = assetTask;

                    try
                    {
                        final String url = trackItem.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        final String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }

                    catch (final IOException e)
                    {
                        e.printStackTrace();
                        // The fetch state is cleared so that dialog 3's cancel handler and
                        // onSaveInstanceState no longer see a pending fetch.
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;

                        if (handler != null)
                        {
                            // Show what is known about the track without reading its tags.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    fillTrackInfo(trackItem, TrackMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        return;
                    }
                }

                // Any other track has its tags read from its URI by a background task.
                final FileMetadataTask urlTask = new FileMetadataTask(trackInfoListener);

                trackInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }

            // Without an item there is nothing to fetch, so the progress dialog is just removed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens; for repeat, any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null)
            {
                final MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            final SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                final MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 are the action numbers from requestWriteStoragePermission, and a
     * granted first result runs that action for the stored position. Other codes go to the
     * superclass. The pending request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen comes back from being stopped, an expandable playlist is refreshed from the
     * manager's status: EXPANDED starts a new expansion, SAVED reloads the file with the 24-hour
     * max age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            final PlaylistStatus status = Audio71313_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        final int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;

        if (telephonyManager != null)
        {
            final int phoneType = telephonyManager.getPhoneType();

            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Binds the audio service unless a bind is done or under way, registers the three local
     * receivers and refreshes the playback controls. BIND_AUTO_CREATE creates the service if it is
     * not running, and the bind intent carries the START action and player type 0.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        boolean needRestart = !serviceBound && !serviceStarting;

        if (needRestart)
        {
            serviceStarting = true;

            final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null and onStop unregisters and nulls them, so each
        // start registers a fresh set and none is registered twice.
        if (audioServiceReceiver == null)
        {
            final IntentFilter serviceFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");

            serviceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Also runs before the service connects, in which case the controls show the idle state.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds and unregisters everything set up in onStart, and forgets cached views and the
     * refresh view state.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && (!Audio71313_PlaylistManager.isSaving(this)))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting these views makes the next use look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Completion path of a track-info fetch. Task state is cleared at once, and the dialog swap is
     * posted to the activity's handler: the progress dialog is removed, the fields are filled, the
     * scroll goes back to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * For Shoutcast metadata other than empty(), the title gets the current song after two line
     * separators. Station "S" with song "X" becomes "S\n\nX" where the separator is "\n". The
     * Shoutcast section then lists status, listeners, peak, maximum and bitrate. Artist, album and
     * year are always cleared.
     */
    private void fillTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        final String shoutcastText;

        // empty() is compared by reference.
        if ((metadata != null) && (metadata != TrackMetadata.empty()))
        {
            final String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (metadata.getStreamTitle().length() > 0) ? audioItem.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : audioItem.title;
            // Any non-zero online value counts as online.
            shoutcastText = new StringBuilder()
                    .append(getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }

        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item itself, whatever the metadata holds.
        trackInfoDescription = audioItem.description;
    }

    /**
     * False for a null URL and for the URL held in lastErrorHtml; any other URL may be fetched.
     */
    private boolean shouldFetchInfo(final String url)
    {
        return (url != null) && !url.equals(lastErrorHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for that name.
     */
    private boolean isCachedFileAvailable(final String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * While the service holds this playlist, the bar is enabled with the track duration as
     * maximum, position and duration are shown, a one-second progress update is scheduled while
     * playing and a seek listener is installed. Otherwise everything returns to the idle state
     * with the no_track title. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && (isCurrentPlaylistPlaying()))
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    final int totalMs = audioService.getDuration();

                    seekBar.setMax(totalMs);

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title was set or the no_track placeholder is showing, so any
                    // other title, an error message included, stays while the view is cached.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        final String trackTitle = audioService.getNowPlayingText();

                        setTrackTitleText(trackTitle);
                    }

                    String formattedPosText = "";
                    final int currentMs = audioService.getCurrentPosition();

                    // A position of -1 shows as 0:00 with the bar at 0; the duration label below
                    // uses the same rule.
                    if (currentMs != -1)
                    {
                        seekBar.setProgress(currentMs);
                        formattedPosText = TimeFormatter.format(currentMs);
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        formattedPosText = "0:00";
                    }

                    setCurrentTimeText(formattedPosText);

                    final int durationMs = audioService.getDuration();
                    String formattedDurationText = "0:00";

                    if (durationMs != -1)
                    {
                        formattedDurationText = TimeFormatter.format(durationMs);
                    }

                    setTotalTimeText(formattedDurationText);

                    // progressUpdater posts itself again for as long as playback continues.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {
                        // Do nothing.
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {
                        // Do nothing.
                    }

                    // Only user drags act: the service seeks only while it holds this playlist,
                    // and the time label follows the thumb either way.
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            final String formattedTimeText = TimeFormatter.format(progress);

                            setCurrentTimeText(formattedTimeText);
                        }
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
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks up the time view on first use and caches it; nothing is shown if the layout lacks it.
     * setTotalTimeText and setTrackTitleText use the same lazy lookup.
     */
    private void setCurrentTimeText(final String formattedTimeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(formattedTimeText);
        }
    }

    private void setTotalTimeText(final String formattedTimeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(formattedTimeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * state.
     */
    private void setTrackTitleText(final String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blink and leaves the time label visible; nothing happens before the time view has
     * been looked up.
     */
    private void stopBlink()
    {
        if ((blinkController != null) && (currentTimeView != null))
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * When both buttons exist, exactly one is visible: pause only while playing with this playlist
     * in the service, play otherwise.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        final boolean showPauseButton = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }

            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent; SEQUENTIAL and any other value
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageView shuffleModeIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleModeIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the accent,
     * and ALL_TRACKS the repeat icon in the accent.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatModeIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    final Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);

                    repeatModeIndicator.setImageDrawable(repeatDrawable);
                    repeatModeIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    final Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);

                    repeatModeIndicator.setImageDrawable(repeatDrawable);
                    repeatModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    final Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    final int primaryColor = ThemeUtils.resolveColor(Audio71313.this, R.attr.colorPrimary);

                    repeatModeIndicator.setImageDrawable(repeatDrawable);
                    repeatModeIndicator.setColorFilter(primaryColor);
                    repeatModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    final Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);

                    repeatModeIndicator.setImageDrawable(repeatDrawable);
                    repeatModeIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * On connect it takes the cache service from the binder, loads its persistent state from
     * audio_cache.dat and then calls mergeAndDelete with this screen's file; on disconnect it
     * marks the cache as unbound.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            final ServiceBinder serviceBinder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            final String persistentStateFileName = "audio_cache.dat";

            audioCacheService.load(persistentStateFileName);

            final String temporaryStateFileName = "Audio71313_cache.dat";

            audioCacheService.mergeAndDelete(temporaryStateFileName);
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Runs when the audio service binds. It caches the service, refreshes the controls, starts the
     * time blink when the service is paused on this playlist and reconciles the two playlists. It
     * then uses up any pending auto-play and sets the indicators from the current modes.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            final ServiceBinder serviceBinder = (ServiceBinder)service;

            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && (isCurrentPlaylistPlaying()))
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A service without a playlist, or with an empty one, takes this one without
                // starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                else if (playlist.matches(servicePlaylist))
                {
                    // When they match, the service's instance is adopted, so the list shows its
                    // current index and state and both sides share one object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // As in refreshPlaylistAdapter, playback starts only while the service is stopped,
                // or is paused on a different playlist.
                final boolean switchingPlaylists = !playlist.matches(audioService.getPlaylist());
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && switchingPlaylists);

                // The explicit index and track 0 follow the same rule, and the flags are cleared
                // either way, so auto-play runs at most once.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Starts playback of one track of this playlist. The index is set on the local playlist and
     * the item is looked up through the adapter; only when both the item and the service exist is
     * the playlist handed over and a PLAY intent with the index sent, so a null adapter or a bad
     * index plays nothing. If the service is not bound, the same intent is used to bind it;
     * otherwise the controls are refreshed at once.
     */
    private void playTrackAt(final int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem trackItem = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;

        if ((trackItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // The title view is looked up again on the next update.
            trackTitleView = null;

            boolean bindingService = (!serviceBound);

            if (bindingService)
            {
                serviceStarting = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Moves the bar and time label to the service position and posts itself again one second later
     * while playing, so updates stop by themselves when playback stops or pauses. A position of -1
     * shows as 0:00.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int currentMs = audioService.getCurrentPosition();

                    if (currentMs != -1)
                    {
                        seekBar.setProgress(currentMs);
                        setCurrentTimeText(TimeFormatter.format(currentMs));
                    }

                    else
                    {
                        seekBar.setProgress(currentMs);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Mirrors service broadcasts in the controls, but only while the service holds this playlist;
     * every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            boolean playingThisPlaylist = isCurrentPlaylistPlaying();

            if (!playingThisPlaylist)
            {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");

                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant: valueOf throws
                // IllegalArgumentException for any other name and NullPointerException for null.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    // Preparing shows the new title and the pause button at once and resets the
                    // position to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Stopped resets position and buttons and blanks the title, unless the
                    // no_track placeholder is showing.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track)))))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    // Paused shows the play button and blinks the time label until playback
                    // resumes.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // The list is redrawn after every state change so its rows follow the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the bar and label only once a seek bar has been found.
                if (seekBar != null)
                {
                    final int seekProgress = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekProgress);
                    setCurrentTimeText(TimeFormatter.format(seekProgress));
                }
            }

            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track placeholder. While the service is
                // stopped, a non-empty text is replaced by an empty one when a title other than
                // no_track is showing.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track)))))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);
            }

            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
            {
                // Error messages appear in the title line; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Neither result needs any handling here.
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion instead and an ERROR of type ERROR_EXPANDING
     * collapses the refresh view. PLAYLIST_SAVED is received but needs no action.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // its playlist matches the list shown until now. Without a service it stays false,
                // so audioService is not touched below when null.
                boolean serviceIsPlaying = false;

                if (audioService != null)
                {
                    serviceIsPlaying = ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio71313_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if (serviceIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkController != null)
                                {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            }

            else if ("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist could not be loaded, so expand it now.

                expandPlaylist();
            }

            else if ("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceIsPlaying = false;

                if (audioService != null)
                {
                    serviceIsPlaying = ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio71313_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The expansion is over, so the refresh view is collapsed whether or not a
                // playlist arrived.
                hideRefreshAction();
            }

            else if ("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                // other name.
                final String errorTypeName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (errorTypeName != null)
                {
                    final PlaylistStatus errorStatus;

                    errorStatus = PlaylistStatus.valueOf(errorTypeName);

                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where both lists match.
    private void syncServicePlaylist(final Playlist loadedPlaylist)
    {
        // Nothing happens without a service or a loaded playlist. When the service holds a
        // playlist equal to the local one, only the playback state is copied before the handover.
        // When its playlist neither equals the local one nor matches the loaded one, the method
        // returns without handing anything over. Otherwise the loaded list's current index is
        // first moved to the service's current item.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(loadedPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept while it still points at the service's
                    // current item; otherwise that item is searched in the loaded list, by item
                    // and then by URI. Example: the service reports index -1 but plays an item
                    // found at 2 in the loaded list, so index 2 is set. If neither search finds
                    // it, the index is -1 and the loaded list keeps its own.
                    int restoredIndex = servicePlaylist.getCurrentIndex();

                    if ((restoredIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(restoredIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            restoredIndex = loadedPlaylist.indexOf(audioItem);

                            if (restoredIndex == -1)
                            {
                                restoredIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }

                        else
                        {
                            restoredIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(restoredIndex))
                    {
                        loadedPlaylist.setCurrentIndex(restoredIndex);
                    }
                }

                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Publishes the local playlist as the manager's current playlist, then asks the manager
     * service to write it to Audio71313_playlist.json.
     */
    private void savePlaylist()
    {
        final Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.action.SAVE", null, this, Audio71313_PlaylistManager.class);

        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71313_playlist.json");

        Audio71313_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to read Audio71313_playlist.json with the given maximum age in
     * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, the second leading to expandPlaylist.
     */
    private void loadPlaylist(final long playlistMaxAge)
    {
        final Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71313.PlaylistManager.action.LOAD", null, this, Audio71313_PlaylistManager.class);

        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71313_playlist.json");
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);

        this.startService(serviceIntent);
    }

    /**
     * Writes the first fully visible row, or 0 when none is, and with a playlist also its playback
     * state name and current index, to this activity's private preferences; restoreListScroll
     * reads listIndex back.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            final int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            final int listIndex = (firstVisible != RecyclerView.NO_POSITION) ? firstVisible : 0;
            final SharedPreferences preferences = getPreferences(Application.MODE_PRIVATE);

            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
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
     * Scrolls to the saved row, or to the top when none was saved.
     */
    private void restoreListScroll()
    {
        final SharedPreferences preferences = getPreferences(Application.MODE_PRIVATE);

        if (preferences != null)
        {
            final int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True whenever the service holds a playlist that matches this one, whether it is playing,
     * paused or stopped; every broadcast in AudioServiceReceiver is gated by it.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Toggles the time label between visible and invisible on each run; stopBlink ends the
     * blinking with the label visible.
     */
    private final Runnable blinkCurrentTime = new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility;

                if (blinkVisible)
                {
                    visibility = View.VISIBLE;
                }
                else
                {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Wraps blinkCurrentTime; it is started when the service pauses on this playlist and stopped
     * by stopBlink.
     */
    private BlinkTimer blinkController = new BlinkTimer(blinkCurrentTime);

    // Brings the cache states of the playlist's tracks in line with the files on storage and with playback.
    final class CacheSyncTask
            extends AsyncTask
    {
        Audio71313 activity;

        /**
         * Runs off the main thread and walks the playlist until done or cancelled. For each track
         * the cache knows, a downloaded mark stays only when caching is enabled and the file
         * exists, and a DOWNLOADED state without the mark gains it when the file exists or drops
         * to NONE otherwise. With a service bound it also starts queued downloads when
         * auto-download is on, turns PLAYING or STREAMING into STOPPED for tracks other than the
         * current one and sets the current track to STREAMING, PLAYING or PAUSED. Returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            final Playlist taskPlaylist = activity.playlist;
            boolean changed = false;

            if ((taskPlaylist != null) && (activity.audioCacheService != null))
            {
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    final boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            final String url = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(url))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                if (networkAvailable && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadSimple(audioItem.uri);
                                    }
                                }

                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (samePlaylist && isCurrent)
                            {
                                final CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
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
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without a service only the file checks run, and a mark that still matches
                    // its file leaves changed untouched.
                    final int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            final String url = audioItem.uri;

                            if (activity.audioCacheService.contains(url))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(url, false);
                                }

                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null)
            {
                final AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * On the main thread, redraws the list only when the sync changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs on the first show of each id. Dialog 2 shows track info and
     * clears showingTrackInfo when closed by OK or cancel. Dialog 3 is an indeterminate progress
     * dialog; cancelling it while a fetch runs cancels the task, drops the pending item and
     * removes the dialog, so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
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

}

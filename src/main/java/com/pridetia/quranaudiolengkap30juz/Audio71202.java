/*
 * Shows a playlist of audio tracks in a RecyclerView and controls a bound AudioService. Play,
 * pause, stop, previous and next are sent to that service as intents. The playlist is either built
 * straight from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio71202_PlaylistManager. That manager's broadcasts swap in the new Playlist and hand it to
 * the service through syncServicePlaylist. A per-row context menu sets a track as ringtone,
 * notification or alarm sound after a chain of write-settings and storage permission checks; other
 * menu groups share a track, manage the download cache or open a track info dialog filled by
 * background metadata tasks. onStart and onStop bind and unbind the service and the local
 * broadcast receivers, playback stops when the user leaves unless a configuration change is
 * underway, and dialog and refresh state survive recreation through the saved Bundle.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * A click on a row plays that track. A long press builds a context menu in which the group id
 * names the action and the item id holds the row position; onContextItemSelected decodes both
 * again.
 */
public class Audio71202 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One instance is shared by every activity instance; isParentReachable asks it whether the
     * parent screen tagged "material" can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the name used in share text when nothing better is known; stays -1 until
     * onCreate fills it from AppInfo.getAppNameResId.
     */
    int stationId = -1;
    private boolean cacheBound;
    /**
     * Background task that checks the cache state of the rows; onStop cancels it and clears this
     * reference.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) that is waiting for a permission step;
     * -1 means none. It is set and reset together with pendingTrackIndex.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist position of the row whose sound setting is waiting for a permission; -1 means none.
     * onActivityResult resumes only when both pending values differ from -1.
     */
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Inflated body of the track info dialog (id 2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved across recreation, applied again
     * after the dialog has been laid out, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the info dialog; a null or empty value hides that section's
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
     * Parcelable so the fetch can resume after recreation, and the task callbacks clear it.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, if any. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackTask;
    /**
     * URI of the last live stream whose metadata arrived. isNewHtml compares against it, so a
     * second request for the same stream shows the item without a new network query. It is
     * volatile because the stream task's listener assigns it.
     */
    volatile String lastHtml;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built directly. It decides whether the refresh action, playlist loading and playlist saving
     * are used.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that did not come from a notification. The first point where both
     * the playlist and the service exist plays track 0 if allowed, then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy
     * and onUserLeaveHint can tell a configuration change from a real exit and keep playing.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null before the options menu exists and whenever needRefresh is
     * false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that was made before the menu item existed;
     * onCreateOptionsMenu applies it.
     */
    private boolean refreshing;
    /**
     * Whether the refresh menu item is kept; only expandable playlists set it.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession.Listener cacheStateTask;
    private TextView trackTitleView;
    /**
     * Player type read from PodcastPreferences on each onStart; STREAM until then.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused for mode messages, so quick taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;
    /**
     * Toolbar colour from the swatch callback; a colour of -1 leaves the previous value.
     */
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting marks a bind in flight so
     * onStart does not bind twice before the connection arrives. onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches that gate the context menu entries and their handlers; all of them start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The receivers register here, so only broadcasts sent inside this app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text put in the track title view; it is saved across recreation and shown again in
     * onCreate.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Current phase of blinkTimer's visibility toggle.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, the main thread. Task callbacks post here so
     * their dialog and view work runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate; onPause compares the current rotation against it. -1
     * until it is read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes priority over
     * autoPlayPending and is used only once.
     */
    private int autoPlayTrack = -1;
    private static boolean firstLaunch = true;

    /**
     * Fills the info dialog fields for a live stream item and its metadata, then shows dialog 2.
     * Task state is cleared at once, while all dialog work is posted to mainHandler so it runs on
     * the main thread whichever thread calls in.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Null, or the TrackMetadata.empty() instance used when the same stream was
                    // already queried, shows only the item title and no listener statistics.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            // Example: title "T" with stream title "S" gives T, a blank line, then
                            // S.
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream metadata carries no artist, album or year, so those sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Newly fetched content always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only when the URI is non-null and differs from lastHtml. Example: lastHtml "u1"
     * and uri "u1" gives false, so dialog 3 shows the item with empty metadata instead of starting
     * a StreamInfoTask.
     */
    private boolean isNewHtml(String uri) {
        if (uri == null) {
            return false;
        } else if (uri.equals(lastHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Asks the playlist manager service to load the saved expanded playlist file. maxAgeMillis
     * limits how old that file may be, and 0 is passed when fresh data is needed. The outcome
     * arrives at playlistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.action.LOAD", null, this, Audio71202_PlaylistManager.class);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71202_playlist.json");
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Example: "Soundboard" lowercased plus "_event" gives "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int color, int inversionColor) {
        // A colour of -1 from the swatch callback keeps the toolbar colour already stored.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71202_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the controls and the list and restores dialog and refresh state. It then builds the
     * playlist directly or asks the playlist manager to load or expand it. Any auto-play waits
     * until both the playlist and the AudioService connection exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71202_activity_title);

        // The player controls: this screen never swaps play and pause, so both are shown.
        ((ViewStub) findViewById(R.id.music_controls)).inflate();
        findViewById(R.id.pause).setVisibility(View.VISIBLE);
        // The activity listens to all six controls, and onClick tells them apart by view id.
        for (int id : new int[] {R.id.play, R.id.pause,
                R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when only the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the default station
        if (stationId == -1) {
            // stationId feeds AppInfo.getAppName when share text falls back to the station name.
            stationId = AppInfo.getAppNameResId(this);
        }

        // Get the previously-saved track info, if any
        boolean getTrackInfo = false;
        {
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                // getTrackInfo only affects the playlist load age below: info that is pending or
                // on screen forces a fresh load.
                getTrackInfo = showingTrackInfo;
                // These key names must match the ones written in onSaveInstanceState.
                lastHtml = savedInstanceState.getString("LastBad7Html");
                pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingTrack != null) {
                    getTrackInfo = true;
                }
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                // Puts the last status or error text back in the title view after recreation.
                if (statusText != null) {
                    setTrackTitle(statusText);
                }

                // The refresh spinner and menu flags come back so onCreateOptionsMenu can rebuild
                // the same state.
                refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        }

        // Check the intent to see whether we should autoplay the first track
        boolean fromNotification = false;
        {
            Intent intent = getIntent();
            if (intent != null) {
                // A restored activity ignores AutoPlayTrack, so recreation never starts the track
                // again.
                autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
                fromNotification = intent.getBooleanExtra("fromNotification", false);
            }
        }
        // Example: a first launch from the launcher gives true; a launch with fromNotification
        // set, or any recreation, gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Playlist work starts only when the manager is idle; otherwise the screen takes the
        // running job's result from the manager's broadcasts.
        if (!Audio71202_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71202_track_types,
                    R.array.Audio71202_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh menu item.
                needRefresh = true;
                // Load the expanded playlist from a temp file
                // if less than 24 hours old
                long maxAgeMillis = 86400000; // 24 hours
                if (showingTrackInfo || getTrackInfo) {
                    // Always load a fresh playlist while track info is shown or pending
                    maxAgeMillis = 0;
                }
                // The playlist arrives later through PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes
                // the receiver call expandPlaylist.
                requestPlaylistLoad(maxAgeMillis);

            } else { // if playlist is not expandable
                // Build and display the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id for the same track set.
                expander.id = "Audio71202/playlist_496147_504518_71202";
                expander = expander.fromResources(this,
                        R.array.Audio71202_track_files,
                        R.array.Audio71202_track_titles,
                        R.array.Audio71202_track_descriptions,
                        R.array.Audio71202_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                // The modes come from getShuffleMode and getRepeatMode; repeat mode comes from the
                // saved preference.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // A non-expandable list is built synchronously and shown at once. refreshTrackList
                // also tries any pending auto-play if the service is already bound.
                playlist = expander.build();
                refreshTrackList();
            }

        } else { // if the playlist manager is loading or expanding
            // After recreation, playlistExpandable and needRefresh were already restored from the
            // bundle, so they are only computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71202_track_types,
                        R.array.Audio71202_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh spinner again while an expansion is still running.
            if (Audio71202_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
        // Recorded so onPause can tell a rotation from leaving the screen.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Scrolls to the row stored by saveListPosition, or row 0 if none was stored. The value lives
     * in this activity's private preferences, so it persists across launches.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int index =  preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example in an empty list; it is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // commit writes synchronously, so the position is stored before a refresh or a
                    // pause continues.
                    editor.commit();
                }
            }
        }
    }

    /* OVERRIDDEN. Creates the menus using the XML menu definitions. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows share as a permanent action icon or removes it, and keeps the refresh item only
        // when needRefresh is set. A spinner requested earlier through showRefreshAction is
        // applied once the item exists.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else { // if share menu is not enabled
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /* OVERRIDDEN. Prepares the dynamic repeat menu. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the current repeat mode in the repeat submenu: ONE_TRACK checks the single item,
        // and other modes check the off item.
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                // Set the checkbox of the appropriate repeat menu item
                final Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                final MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* OVERRIDDEN. Handles selections from the menus. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the options menu. Unhandled ids, and shuffle or repeat choices made while there
        // is no playlist, go to the superclass.
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // Shuffle is set only on the playlist object and is not saved to preferences, unlike
            // repeat mode.
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }

            // setRepeatMode with a null message updates the service, the playlist and the saved
            // preference without showing a toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll row is saved first so refreshTrackList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                String trackText = "";
                // Share text is chosen in order: the service's now-playing text plus the URI of a
                // remote item; then the activity's current item through formatTrackLabel; then the
                // station name.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder text is never shared as a track.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    trackText = formatTrackLabel(audioItem);
                }

                // Example: nothing playing and no current index leave the text empty, so it
                // becomes the listening_to string with the app name.
                if (trackText.length() == 0) {
                    final String stationName = AppInfo.getAppName(this, stationId);
                    trackText = getString(R.string.listening_to, stationName);
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop action string comes from the service, and the intent targets the
                    // service's runtime class.
                    final String action = audioService.getStopAction();
                    final Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

        } // switch

        // Only ids that no case handled reach the superclass.
        if (!handled) {
            handled |= super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /* OVERRIDDEN. Handles selections from the context menu. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // In context menus the group id is the action, and the item id is the track position set
        // in onCreateItemContextMenu. An id of -1 is not a row, so it goes to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            // Groups 1 to 3 set a sound. Without write-settings access, the request goes through
            // requestWriteSettingsPermission and resumes in onActivityResult; with access,
            // handleSoundPermission checks storage permission next. A disabled switch ignores the
            // choice.
            final int group = item.getGroupId();
            switch (group) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                // Sends the row's formatted label as plain text to a share target chosen by the
                // system; a missing playlist or item shows an error toast instead.
                case 4: { // Send To...
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String trackText = formatTrackLabel(audioItem);
                                if (trackText.length() == 0) {
                                    final String stationName = AppInfo.getAppName(this, stationId);
                                    trackText = getString(R.string.listening_to, stationName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                            } else { // if audioItem == null
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        } else { // if playlist == null
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Queues a download and gives the cache service a PendingIntent that starts
                // playback of this row once the file is ready. Live streams and items that cannot
                // be downloaded are skipped without a message.
                case 11: { // Download to Cache, start playing when ready
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            String key = audioItem.uri;
                            // Each PendingIntent gets a fresh request code so separate downloads
                            // do not replace each other's pending intent, because PendingIntents
                            // whose intents differ only in extras and share a request code are
                            // treated as the same.
                            final int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String queuedDescription = audioItem.title;
                            final Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", id);
                            // Player type 1 is the same value that onStart and the play control
                            // send.
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 1);
                            if (playlist != null) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71202_PlaylistManager.getPrefix());
                            if (queuedDescription != null && !queuedDescription.isEmpty()) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", queuedDescription);
                            }
                            // Gives the audio service a way to reload this screen's saved playlist
                            // file before it plays.
                            final Intent loadPendingIntent = Audio71202_PlaylistManager.createLoadIntent(this, "Audio71202_playlist.json");
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPendingIntent, 0));
                            final PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlay != null) {
                                // Uses the bound cache service directly when it is connected;
                                // otherwise it starts the service with a DOWNLOAD intent that
                                // carries the same URI and auto-play data.
                                if (audioCacheService != null) {
                                    audioCacheService.download(key, false, true, autoPlay);

                                } else {
                                    final String cacheServiceAction = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD";
                                    final Intent intent = new Intent(cacheServiceAction, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", key);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same download as group 11 but without playback. Live streams and items that
                // cannot be downloaded are skipped without a message.
                case 12: { // Download to Cache
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadSimple(audioItem.uri);

                            } else {
                                final String cacheServiceAction = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD";
                                final Intent intent = new Intent(cacheServiceAction, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15: // Play the track
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop (groups 16 and 17) act only when the service plays this playlist
                // and the chosen row is its current track.
                case 16: { // Send the pause action
                    if (audioService != null && playlist != null &&
                                (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                        // startIndex 1 and autoStart false are set before every service command
                        // from this screen, so the service does not restart playback on its own.
                        audioService.startIndex = 1;
                        audioService.setAutoStart(false);
                        final String action = audioService.getPauseAction();
                        final Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: { // Send the stop action
                    if (audioService != null && playlist != null &&
                            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                        audioService.startIndex = 1;
                        audioService.setAutoStart(false);
                        final String action = audioService.getStopAction();
                        final Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Rewinds the stored position. If the row is the service's current track, the
                // service also seeks to 0; for other rows only the cached progress is cleared. The
                // list repaints when either happened.
                case 18: { // Reset position
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 1;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19: { // Remove from Cache
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);

                            } else {
                                final String cacheServiceAction = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE";
                                final Intent intent = new Intent(cacheServiceAction, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Stores the row as pendingTrack and shows the progress dialog; onPrepareDialog
                // for id 3 then starts the metadata fetch.
                case 6: // Info...
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Unknown groups go to the superclass, whose answer becomes the return value.
                default:
                    return super.onContextItemSelected(item);
            }

        } else { // if id == -1
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /* OVERRIDDEN. Creates custom dialogs. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view and dialog 3 is an indeterminate progress dialog. Both
        // are managed dialogs, so onPrepareDialog updates them each time showDialog is called.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater
                        .from(Audio71202.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing with OK or cancel clears showingTrackInfo, so the
                                // dialog is not filled and shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task if there is one involving this dialog
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            // Removing dialog 3 makes the next info request create a fresh
                            // progress dialog.
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /* OVERRIDDEN. Updates custom dialogs. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Case 2 fills the info view from the trackInfo fields. Case 3 starts the right metadata
        // task for pendingTrack, and every result path ends by removing dialog 3.
        switch (id) {
            case 2: {
                // Nothing is filled unless showingTrackInfo is set and the view has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        // A null or empty title falls back to the track_has_no_title string.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Every optional section follows the same rule: a non-empty value shows its
                    // heading, divider and text; otherwise all three are set to GONE so they take
                    // no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's layout pass; before
                                // layout the scroll view has no content height to scroll within.
                                scrollView.post(new Runnable() {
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            } // case 2

            case 3: {
                // Copied into a final local so the listeners keep this item after pendingTrack is
                // cleared.
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    // Live streams query stream metadata unless the same URI was queried last;
                    // files and assets read tag metadata instead.
                    if (audioItem.type.isLiveStream()) {
                        final boolean newTrack = isNewHtml(audioItem.uri);
                        if (newTrack) {
                            pendingTrack = audioItem;
                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                                public void onMetadata(TrackMetadata metadata) {
                                    // Recording the URI first sends a later request for the same
                                    // stream down the empty-metadata path.
                                    lastHtml = audioItem.uri;
                                    showTrackInfo(audioItem, metadata);
                                }
                                // On failure only the progress dialog closes, and no info dialog
                                // appears.
                                public void onError(String uri, int code) {
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                    trackTask = null;
                                }
                                public void onCancel() {
                                    trackTask = null;
                                }
                            };
                            // Stored in trackTask before execute so the progress dialog's cancel
                            // handler can stop it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackTask = task;
                            task.execute(audioItem.uri);

                        } else { // same stream as before
                            // Same stream as last time: shows the title and description without
                            // listener statistics.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }

                    } else { // if the item is not a live stream
                        pendingTrack = audioItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            public void onTrackInfo(final TrackInfo metadata) {
                                // A null result is treated as an error: the progress dialog closes
                                // and no info dialog appears.
                                if (metadata == null) {
                                    onError(null);
                                    return;
                                }
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            // A non-empty tag title wins; otherwise the playlist
                                            // title is used.
                                            String title = metadata.title;
                                            if (title == null || title.length() == 0) {
                                                title = audioItem.title;
                                            }
                                            trackInfoTitle    = title;
                                            trackInfoAlbum    = metadata.album;
                                            trackInfoArtist   = metadata.artist;
                                            trackInfoYear     = metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY     = 0;
                                            showingTrackInfo     = true;
                                            removeDialog(3);
                                            showDialog(2);
                                        }
                                    });
                                }
                                trackTask = null;
                                pendingTrack = null;
                            }
                            public void onError(String message) {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                                trackTask = null;
                                pendingTrack = null;
                            }
                            public void onCancel() {
                                trackTask = null;
                                pendingTrack = null;
                            }
                        };

                        // Assets open through the asset manager, with the playlist folder as a
                        // prefix when it is non-empty. Example: folder "audio" and uri "a.mp3"
                        // open "audio/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackTask = task;
                            try {
                                String assetName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                final AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                                // The opened descriptor is handed to the task, which reads the
                                // track's metadata from it off the UI thread.
                                task.execute(assetFd);

                            } catch (IOException e) {
                                // If the asset cannot be opened, the info dialog still appears,
                                // using only the playlist's title and description.
                                e.printStackTrace();
                                trackTask = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle    = audioItem.title;
                                            trackInfoAlbum    = "";
                                            trackInfoArtist   = "";
                                            trackInfoYear     = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY     = 0;
                                            showingTrackInfo     = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                        } else { // if the item is not an asset
                            // Any other item passes its URI string to FileMetadataTask, with the
                            // same listener.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackTask = task;
                            task.execute(audioItem.uri);
                        }
                    }

                } else { // if audioItem == null
                    // Close the progress dialog because we don't
                    // have any task running
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            } // case 3

        } // switch
    }

    /**
     * Creates or updates the adapter for the current playlist and restores the saved scroll row.
     * When the service is bound, it also performs any pending auto-play, only once.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // Create the list adapter if necessary; otherwise update the
            // existing list adapter
            if (recyclerView.getAdapter() == null) {
                // The activity acts as context, click listener and context-menu listener for the
                // adapter.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71202));

            } else { // recyclerView.getAdapter() is not null
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the scroll position
            restoreListPosition();
            // If a track is already playing (i.e., by 'resume last'), don't start playing it again
            if (playlist != null && audioService != null) {
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist, so a track resumed elsewhere is not restarted. Example: a service
                // paused on this same playlist gives no playback, but the flags are still cleared.
                if (autoPlayTrack >= 0) {
                    final boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    // Cleared whatever the outcome, so the launch request is tried once.
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    final boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * True when the bound service plays a playlist matching this screen's; the previous and next
     * controls and the service broadcast receiver depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for write-settings access, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Returns true unless the device reports that it has no phone radio. */
    private boolean isPhoneDevice() {
        // A missing TelephonyManager also counts as a phone.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    final int trackIndex;
                    final String action;
                    final Intent intent;

                    // Tell the AudioService to start playing the current
                    // playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 1;
                    action = audioService.getPlayAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    trackIndex = playlist != null ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final String action = audioService.getPauseAction();
                    final Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    final Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go through it. Otherwise
                // only the local playlist's current index moves and the list repaints, and
                // playback does not start.
                if (isPlaylistActive()) {
                    final String action = audioService.getPreviousAction();
                    final Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    final String action = audioService.getNextAction();
                    final Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode;
                final String msg;
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL,
                // and a toast reports the result.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                showModeToast(msg);
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; each step is saved
                // and announced.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Adds up to four actions in which the group id names the action and the item id holds the
        // row position. Invalid positions get neither a header nor items.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // Ringtone is offered only on phone-capable devices, and setAsSound checks this
                // again.
                if (isPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the system write-settings screen: if access is now granted, the stored
        // sound request moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == SET_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    handleSoundPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        boolean handled = true;
        // The request code is the sound type that handleSoundPermission passed, so 1, 2 and 3 map
        // to ringtone, notification and alarm.
        switch (requestCode) {
            case 1: // Permission for ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Try again ...
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Permission for notification sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Try again ...
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Permission for alarm sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Try again ...
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
        }

        // The pending values are cleared after any result, granted or not.
        pendingSoundType  = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen with an expandable playlist syncs again from the manager's
        // last status: EXPANDED runs a new expansion, and SAVED reloads the saved file if it is
        // under 24 hours old. Any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71202_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // Load the expanded playlist from a temp file
                // if less than 24 hours old
                final long maxAgeMillis = 86400000; // 24 hours

                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (audioService != null) {
            // Playback stops when the activity really finishes. During a configuration change
            // configChanging is true and the service keeps playing.
            if (!configChanging && audioService.isPlaying()) {
                final String action = audioService.getStopAction();
                final Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        // A pending metadata task is cancelled and released because this instance is going away.
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        pendingTrack = null;

        // Dropping the reference keeps this instance from sending further commands to the service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            // Called when the user leaves by choice, for example with Home; playback stops unless
            // a configuration change is underway.
            if (!configChanging && audioService.isPlaying()) {
                final String action = audioService.getStopAction();
                final Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The seek bar is looked up on each start because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        streamType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed, and trackServiceConnection fills
        // audioService when it connects.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.soundboard.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 1);
            bindService(intent, trackServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver registers only while its field is null, so repeated onStart calls never
        // register twice; onStop unregisters the receivers and sets the fields to null.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Playlist manager results (loaded, not loaded, saved, expanded and error) all arrive at
        // this receiver.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the expanded playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio71202_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(trackServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // View references are dropped; setTrackTitle and onStart look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Example: displayRotation 0 with a current rotation of 0 means the screen is being left,
        // so playback stops; a new rotation such as 1 means the device turned, and playback
        // continues.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Stop playback unless the activity is pausing for a rotation
                if (displayRotation == rotation) {
                    final String action = audioService.getStopAction();
                    final Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveListPosition();
        // Reset here. onRetainCustomNonConfigurationInstance runs later during a configuration
        // change and sets it back to true before onDestroy.
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is recreated for a configuration change; the flag then
        // tells onDestroy to leave playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Writes every value that onCreate reads back, and the key names must match on both sides.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog shows. Otherwise the key is
        // left out, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void setTrackTitle(final String title) {
        // Keeping the text in statusText lets it survive recreation. The view is looked up again
        // when needed because onStop and playTrack clear the cached reference.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the "listening to" text for a track.
     * @param audioItem the track
     * @return the text to share for the track
     */
    private String formatTrackLabel(final AudioItem audioItem) {
        // Example: title "T", artist "R", year "Y" and no album give "T (R, Y)"; with album "B" as
        // well, the result is "T (B, R, Y)". A remote item appends a space and its URI, and an
        // empty title uses the URI alone. The result is always wrapped in the listening_to format.
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                label = title;
            } else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
        // Applies the mode to the service and the playlist, whichever exist. The mode name is
        // saved under REPEAT_MODE so loadRepeatMode returns it on later launches, and a non-empty
        // message is shown as a toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(/* key */ "REPEAT_MODE", /* value */ repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showModeToast(msg);
        }
    }

    private void showModeToast(final String msg) {
        if (toast == null) {
            // Created once with empty text; later calls only replace the text and show it again.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(msg);
        toast.show();
    }

    private static boolean isExternalStorageMounted() {
        // Setting a sound needs mounted external storage; any other storage state leads to an
        // error toast in setAsSound.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets an audio item as a ringtone, notification sound or alarm sound.
     * @param trackIndex The index of the audio item in the list
     * @param soundType The type of sound, one of RingtoneManager.TYPE_RINGTONE,
     * RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // a phone for ringtones. The first failed check shows its toast and stops. When all pass,
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();

                    } else {
                        if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(serviceIntent);
                        }
                    }

                } else { // if audioItem == null
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else { // if playlist == null
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else { // if external storage is not mounted
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates a label for a sound type
     * @param type The type of sound: ringtone, notification or alarm
     * @return A localized label
     */
    private String getSoundTypeLabel(final int type) {
        final int resourceId;
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException.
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

    /* Android 6+ */
    private void handleSoundPermission(final int type, final int trackIndex) {
        // Second step of the sound chain: stores the request, then asks for storage permission if
        // it is missing. The sound type also serves as the permission request code, so
        // onRequestPermissionsResult can tell which sound to set.
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains first; OK requests
            // the permission, while Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: { // Request a WRITE_EXTERNAL_STORAGE permission
                                ActivityCompat.requestPermissions(Audio71202.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingSoundType);
                                break;
                            }

                            default:
                                pendingSoundType  = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }

        } else { // if the WRITE_EXTERNAL_STORAGE permission is granted

            // Permission already held: types 1, 2 and 3 map to ringtone, notification and alarm,
            // and the pending request is cleared. Other types do nothing.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        // First step when write-settings access is missing: confirm, then open the system screen
        // for this package with request code SET_WRITE_SETTINGS_PERMISSION. onActivityResult
        // resumes with the stored values.
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // showConfirmDialog gives OK and Cancel the same listener, so only BUTTON_POSITIVE
                // goes ahead.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: { // Request a WRITE_SETTINGS permission
                        final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(permissionIntent, SET_WRITE_SETTINGS_PERMISSION);
                        break;
                    }

                    default:
                        pendingSoundType  = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                pendingSoundType  = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private void playTrack(final int trackIndex) {
        // Moves the playlist to the track first. The play intent is sent only if the adapter has
        // an item at that index and the service is bound; it carries the index and hands the
        // service this playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            final String action;
            final Intent intent;

            audioService.setPlaylist(playlist);
            audioService.startIndex = 1;
            audioService.setAutoStart(false);
            action = audioService.getPlayAction();
            intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // When not bound, it binds again with the same intent so onServiceConnected refreshes
            // audioService.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, trackServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Displays an alert dialog with OK and Cancel buttons.
     * @param msg The message to display in the dialog
     * @param listener The dialog button listener
     * @param cancelListener The dialog cancel listener
     */
    private void showConfirmDialog(String msg,
            android.content.DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which receives BUTTON_POSITIVE or BUTTON_NEGATIVE; back
        // or a tap outside goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /** Receives the results of setting a ringtone. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both the success and the error broadcast are accepted and get no response.
            final String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /** Handles the playlist manager broadcasts. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Loaded and expanded lists replace the activity's playlist, keep the current repeat
            // and shuffle modes, go to the service through syncServicePlaylist and are shown. A
            // loaded list is also saved again.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the
                // previous playlist: true when the service has none or holds a matching one.
                final boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The modes are read before the swap because getShuffleMode takes the mode from
                // the current playlist object.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio71202_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio71202.this.playlist = playlist;
                    Audio71202.this.playlist.repeatMode = repeatMode;
                    Audio71202.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio71202.this.playlist);

                    // Display the playlist
                    refreshTrackList();

                    // Save the playlist
                    savePlaylistState();

                    // If the loaded playlist should be played ...
                    if (setPlaylist) {
                        audioService.setPlaylist(Audio71202.this.playlist);
                        audioService.startIndex = 1;
                    }
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand a new playlist
                expandPlaylist();

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as in the loaded branch: taken against the playlist held before the
                // swap.
                final boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio71202_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio71202.this.playlist = playlist;
                    Audio71202.this.playlist.repeatMode = repeatMode;
                    Audio71202.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio71202.this.playlist);

                    // Display the playlist
                    refreshTrackList();

                    // If the loaded playlist should be played ...
                    if (setPlaylist) {
                        audioService.setPlaylist(Audio71202.this.playlist);
                        audioService.startIndex = 1;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshAction();

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Inspect the status in the result data
                final String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING has an effect: it hides the spinner. Other statuses are
                // ignored.
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track selected when the service already plays a matching playlist.
     */
    private void syncServicePlaylist(final Playlist playlistCopy) {
        if (audioService != null && playlistCopy != null) {
            // Without a service playlist, the copy is handed over as it is.
            final Playlist serviceTrackList = audioService.getPlaylist();
            if (serviceTrackList != null) {
                Playlist.prepare();
                // When the service list is not equal to the activity's and does not match the copy
                // either, nothing is handed over. Otherwise the index is the service's current
                // index if its item is the service's current item; failing that, the current item
                // is looked up in the copy, first as an item and then by URI.
                if (!serviceTrackList.isEqualTo(playlist)) {
                    if (!serviceTrackList.matches(playlistCopy)) {
                        return;
                    }
                    int playIndex = serviceTrackList.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.areSame(serviceTrackList.getItem(playIndex), audioService.getCurrentItem())) {
                        final AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            playIndex = playlistCopy.indexOf(currentTrackItem);
                            if (playIndex == -1) {
                                playIndex = playlistCopy.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // Example: the service sits on index 4 with a different item there, and the
                    // copy holds the playing item's URI at 2, so the copy moves to index 2. An
                    // index of -1 or out of range leaves the copy unchanged.
                    if (playlistCopy.isValidIndex(playIndex)) {
                        playlistCopy.setCurrentIndex(playIndex);
                    }
                }
                // The new list takes over the service's playback state so rows show it correctly.
                playlistCopy.playbackState = audioService.getState();
            }
            // Reached for a null service list and for matching lists alike; both give the service
            // the copy.
            audioService.setPlaylist(playlistCopy);
            audioService.startIndex = 1;
        }
    }

    /** Expands the current playlist in the playlist manager service. */
    private void expandPlaylist() {
        // Builds a playlist with the same id and modes, publishes it through setCurrentPlaylist,
        // and asks the manager to fill it from the four track resource arrays and save it to the
        // JSON file. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
        // hides it.
        final Intent expanderIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71202_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71202/playlist_496147_504518_71202";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Hand the playlist to be expanded to the manager
        final Playlist p = expander.build();
        // The manager reads the playlist from this static holder, so it must be set before
        // startService.
        Audio71202_PlaylistManager.setCurrentPlaylist(p);

        // Pass the resources that describe the tracks
        expanderIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71202_track_files);
        expanderIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71202_track_titles);
        expanderIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71202_track_descriptions);
        expanderIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71202_track_types);

        expanderIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71202_playlist.json");
        expanderIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        showRefreshAction();
    }

    /**
     * Publishes the activity's playlist to the manager and asks it to write the JSON file; a
     * PLAYLIST_SAVED broadcast follows and gets no response.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71202.PlaylistManager.action.SAVE", null, this, Audio71202_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71202_playlist.json");
        Audio71202_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. loadRepeatMode returns OFF when nothing is saved, so the
        // playlist and service fallbacks apply only when no preferences object is available.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            Playlist tracks = playlist;
            if (tracks != null) {
                mode = tracks.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Shuffle has no saved preference: it comes from the playlist, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            final Playlist trackList = playlist;
            if (trackList != null) {
                shuffleMode = trackList.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Same preferences file and key that setRepeatMode writes.
        final SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Load the saved repeat mode; OFF if none was saved
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(/* key */ "REPEAT_MODE", /* default */ Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private void showRefreshAction() {
        // With the menu item present, the action view expands and the flag is cleared. Before the
        // menu exists only refreshing is set, and onCreateOptionsMenu calls back here.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;

        } else {
            refreshing = true;
        }
    }

    private void hideRefreshAction() {
        // The flag is cleared in both cases so a later menu rebuild does not show the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /** Handles the update broadcasts from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service plays a playlist matching this screen's,
            // so playback from another screen does not move this list or seek bar.
            final boolean playlistMatchesService = isPlaylistActive();
            if (!playlistMatchesService) {
                return;
            }

            // A state change only repaints the rows.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // Repaint the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // Each position update resets the seek bar range to the service's duration, and
                // the time text is formatted by TimeFormatter.
                if (seekBar != null) {
                    final int seekBarPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION",
                            /* default */ 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekBarPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String timeText = TimeFormatter.format(seekBarPosition);
                        currentTimeView.setText(timeText);
                    }
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Show the error message in the track title
                final String msg = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                // Error text replaces the track title and is kept in statusText.
                if (msg != null) {
                    setTrackTitle(msg);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int SET_WRITE_SETTINGS_PERMISSION = 50;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Handles the service connection.
     */
    private ServiceConnection trackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder gives access to the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // If playlist has not been set ...
            if (playlist != null && audioService != null) {
                // A service that already holds a matching non-empty playlist keeps its own object,
                // and the activity and adapter adopt it, so both share one current index. An empty
                // or missing service playlist receives the activity's playlist.
                final Playlist audioServiceContent = audioService.getPlaylist();
                if (audioServiceContent != null && audioServiceContent.size() != 0) {
                    // If the playlists are equal, use the service's playlist
                    if (playlist.matches(audioServiceContent)) {
                        playlist = audioServiceContent;
                        audioService.startIndex = 1;
                        audioService.setAutoStart(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServiceContent);
                        }
                    }

                } else { // the audio service does not have a playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 1;
                    audioService.setAutoStart(false);
                }

                // Same auto-play rule as refreshTrackList: stopped, or paused on another playlist.
                // AutoPlayTrack is tried first and returns early, and both flags are then cleared
                // so auto-play happens at most once. With no playlist yet, refreshTrackList
                // handles it later.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // If an auto-play track is set, play it
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder gives access to the cache service through serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // Loads the shared cache index first, then calls mergeAndDelete with this screen's own
            // cache file name.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71202_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheStateTask = null;
        }
    };

    /**
     * Creates a timer to blink the current time view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current time view between visible and invisible.
        public void run() {
            if (currentTimeView != null) {
                final int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the audio cache state of the playlist items.
     */
    class PlaylistCacheTask extends AsyncTask<Playlist, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Playlist... playlists) {
            // Walks every playlist item off the UI thread, matching the cache records to the files
            // on disk and to the service's playback. It returns true when any record changed so
            // onPostExecute repaints, and a cancelled task stops at the next item.
            Boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean predownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as current.
                    final AudioItem currentTrack = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
                    // playing only records that the playlists match; the actual play or pause
                    // state is checked further down.
                    final boolean playing = playlistMatches;
                    final int length = playlist.size();
                    int i = 0;
                    while (i < length && !isCancelled()) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String urlString = audioItem.uri;
                            final boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (audioCacheService.contains(urlString)) {
                                final CacheItem cacheItem = audioCacheService.getItem(urlString);
                                // If the database says the track is cached ...
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    // If file checking is enabled, check whether the file exists
                                    if (cacheEnabled && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final String cacheDirectoryPath = audioCacheService.getFilePath(cacheItem.fileName);
                                            fileExists = new File(cacheDirectoryPath).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(urlString, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled:
                                    // the flag is set if the file exists, and otherwise the state
                                    // becomes NONE. Either way the list repaints.
                                    boolean fileExists = false;
                                    // If file checking is enabled, check whether the file exists
                                    if (cacheEnabled && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final String cacheDirectoryPath = audioCacheService.getFilePath(cacheItem.fileName);
                                            fileExists = new File(cacheDirectoryPath).exists();
                                        }
                                    }

                                    if (fileExists) {
                                        audioCacheService.setDownloaded(urlString, true);
                                    } else {
                                        audioCacheService.setStatus(urlString, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // With predownloading on, queued items that can be downloaded and
                                // are not live streams start downloading here.
                                if (predownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            audioCacheService.downloadSimple(audioItem.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !isCurrentTrack) {
                                        // The playing state is stale
                                        audioCacheService.setStatus(urlString, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (playing && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(urlString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(urlString, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(urlString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    // The audio service is not connected; just check the cache state
                    final int length = playlist.size();
                    int i = 0;
                    while (i < length && !isCancelled()) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String urlString = audioItem.uri;
                            if (audioCacheService.contains(urlString)) {
                                final CacheItem cacheItem = audioCacheService.getItem(urlString);
                                // If the database says the track is cached ...
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cacheDirectoryPath = audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            fileExists = (new File(cacheDirectoryPath)).exists();
                                        }
                                    }

                                    if (!fileExists) { // if the checked file was not found
                                        audioCacheService.setDownloaded(urlString, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    // If file checking is enabled, check whether the file exists
                                    if (cacheEnabled && audioCacheService != null) {
                                        if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String cacheDirectoryPath = audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            fileExists = (new File(cacheDirectoryPath)).exists();
                                        }
                                    }

                                    if (fileExists) { // if the checked file was found
                                        audioCacheService.setDownloaded(urlString, true);
                                    } else {
                                        audioCacheService.setStatus(urlString, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }

                        ++i;

                    }
                }
            } else if (playlist != null) {
                final AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // Repaints only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the seek bar and the current time of the playing track.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Shows the service's position on the seek bar and in the time view and runs again
            // every 1000 ms while playing; once playback stops the loop ends until it is posted
            // again. A position of -1 goes to the seek bar as it is, and the time shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekBarPosition = audioService.getCurrentPosition();
                    if (seekBarPosition != -1) {
                        seekBar.setProgress(seekBarPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String timeText = TimeFormatter.format(seekBarPosition);
                            currentTimeView.setText(timeText);
                        }
                    } else {
                        seekBar.setProgress(seekBarPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    final boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Posting on the seek bar ties the loop to that view. onStop sets the
                        // field to null, so the next run stops at the null check.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}

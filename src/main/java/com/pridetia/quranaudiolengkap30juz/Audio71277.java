/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, asking
 * AudioCacheService to download or delete tracks and SetRingtoneService to set sounds. Expandable
 * track arrays are loaded or expanded by Audio71277_PlaylistManager, which hands the result over
 * through its static current playlist and a local broadcast; fixed arrays are built into a
 * playlist in onCreate. The activity hands its playlist to the service with setPlaylist, or adopts
 * the service's instance when it matches, and keeps shuffle and repeat modes in shared
 * preferences. onStart binds the player and registers the receivers, and onStop saves, unbinds and
 * unregisters them.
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
 * Playlist screen that handles the control bar buttons through onClick and row taps and long-press
 * menus through the PlaylistAdapter listener interfaces; refreshPlaylistView creates the adapter
 * with this activity passed as its first three arguments.
 */
public class Audio71277 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Doubles as the activity type reported by getActivityTypeForAnalytics and, lower-cased, forms
     * the event name.
     */
    private static final String TAG = "Audio";

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about this
     * activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Preference file that holds the shuffle and repeat modes; it is separate from getPreferences,
     * which stores the list scroll position, so the two files do not share keys.
     */
    private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String RESOURCE_FOLDER = "Audio71277";
    /**
     * Id given to each playlist this activity builds, both in onCreate and in expandPlaylist, so a
     * playlist built either way carries the same id.
     */
    private static final String PLAYLIST_KEY = RESOURCE_FOLDER + "/playlist_496147_504518_71277";

    /**
     * Request codes passed to requestPermissions for the storage permission and parked in
     * pendingPermRequest; onRequestPermissionsResult and setSoundWithPermission map them to
     * RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERM_REQUEST_SET_RINGTONE = 1;
    private static final int PERM_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERM_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids: onCreateItemContextMenu passes one as the group and the row position
     * as the item id, and onContextItemSelected switches on the group to pick the action.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_RESUME_STREAM = 14;
    private static final int MENU_RESUME_DOWNLOAD = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Managed dialog ids for showDialog; preparing the progress dialog starts a metadata lookup,
     * and the track info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean enabledByDefault = true;

    /**
     * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info text, saved across rotation and reapplied after layout in
     * onPrepareDialog; showTrackInfoDialog resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by the track info dialog; fillTrackInfo sets them and onSaveInstanceState
     * stores them, so a recreated activity can show the dialog again without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Running metadata lookup, if any; cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched; saved as a Parcelable so onCreate knows a lookup was in
     * progress and asks for a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewHtml with a live stream's URI; a match skips the stream lookup and opens
     * the dialog with empty metadata. volatile makes a write from any thread visible to the UI
     * thread.
     */
    volatile String lastHtml;

    /**
     * Local broadcast hub; the receivers are registered on it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask syncTask;

    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onCreate loads a saved file, whether onStop saves and onRestart refreshes the playlist, and
     * it seeds refreshNeeded.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once refreshItem is found, and it survives rotation in saved state.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when the menu is not built yet or the item was removed;
     * startRefreshAnimation and stopRefreshAnimation test it.
     */
    private MenuItem refreshItem;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves the app name resource, which share messages fall back to.
     */
    int appNameResId = -1;
    /**
     * Request code and row position of a sound request waiting for a permission; -1 in both means
     * none. They carry the request across the settings screen and permission dialogs and are reset
     * once it is served or refused.
     */
    private int pendingPermRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved across
     * rotation and compared with the no_track string to decide whether the title needs replacing.
     */
    private String statusText;
    /**
     * Single toast reused by showToast, so quick taps on the mode buttons update one toast instead
     * of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Icon and text tints for the control bar; both start as translucent white and
     * applyThemeColors replaces them from the toolbar swatch or theme.
     */
    private int normalIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback; serviceStarting marks a bind in flight so
     * onStart does not bind a second time before the callback arrives. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gates for the ringtone, notification, alarm and share entries of the long-press menu and for
     * their handlers.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the toolbar, otherwise it is removed from the options
     * menu.
     */
    private boolean shareActionShown = true;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set only for a fresh launch that did not come from the notification; the first auto-play
     * attempt clears it, so auto-play runs at most once per launch.
     */
    private boolean autoPlayPending;
    /**
     * Visibility the blinker applies to the current time on its next tick.
     */
    private boolean titleVisible = false;

    /**
     * Playlist shown in the list; it may be replaced by the service's matching instance or by one
     * the playlist manager delivered.
     */
    private Playlist playlist;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the dialog
     * work and error toasts, run on the UI thread even when posted from a background callback.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingLoader;
    private int displayRotation = -1;
    /**
     * Track index asked for by the launch intent's AutoPlayTrack extra, or -1; it takes priority
     * over generic auto-play and is cleared after the first attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Control views found lazily; onStop drops titleView and seekBar so they are looked up again
     * after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Player service taken from the binder; onDestroy clears it but onStop does not, so after a
     * restart it can still hold the earlier reference until the new connection replaces it.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs when binding completes: takes the service, refreshes the controls, then reconciles
        // the two playlists and runs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service through serviceRef; the steps below
            // check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar and title from whatever the service reports, before the
            // playlist handover below.
            refreshPlaybackUi();
            if (audioService != null) {
                // A service already paused on this playlist makes the current time blink, as the
                // Paused broadcast would.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one is given this one; startIndex 0
                    // and auto-start off hand it over without starting playback.
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // A Playlist already playing in the service
                        if (playlist.matches(svcPlaylist)) {
                            // Same playlist as the one the service is playing.
                            // Make sure the service uses this instance.
                            playlist = svcPlaylist;
                            // Adopting the service's instance puts the list highlight and the
                            // service's current track on the same object; startIndex and
                            // auto-start are reset as in the branch above.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // The adapter is rebound so rows render from the adopted playlist.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    }
                    // A requested track wins over generic auto-play. Both flags are cleared, so
                    // auto-play fires at most once per launch. As in refreshPlaylistView, it plays
                    // only when the service is stopped, or paused on a different playlist.
                    boolean same_playlist = playlist.matches(audioService.getPlaylist());
                    // Example: a service that is stopped, or paused on another playlist, lets
                    // auto-play start; a service that is playing, or paused on this playlist, is
                    // left alone, while the flags below are still cleared.
                    boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !same_playlist);
                    if (autoPlayTrack >= 0) {
                        if (mayPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are redrawn now that the service is known, since the mode getters may
            // fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Download and cache service, null until cacheConnection connects; callers that need it start
     * the service with an intent instead when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On each connection the shared cache data file is loaded first and this screen's own
            // cache file is then passed to mergeAndDelete, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71277_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // pendingLoader is dropped along with the binding.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // The receiver acts based on actions it receives
    private AudioServiceReceiver audioReceiver;

    /**
     * Handles player broadcasts; every action is ignored unless the service is playing this
     * playlist, so another screen's playback does not alter these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                final String sState = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is missing.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                    // A new track is loading: show its title and the pause button, stop blinking,
                    // and zero the seek bar and time until positions arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi also sets the duration and restarts the once-a-second
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Paused keeps the title, shows the play button and makes the current time
                        // blink.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked, except when it already reads no_track, which is
                        // left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so their play or pause markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is on the same scale as the seek bar maximum that
                    // refreshPlaybackUi takes from getDuration.
                    final int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. With the service stopped, any other
                // title is blanked instead; e.g. statusText "Track 1" and a stopped service leave
                // an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the ringtone service's success and error actions.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the field, a
     * missing file triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the audio service has no playlist or is playing this playlist
                boolean serviceUpdated = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // The modes are read before the field is replaced, so any fallback comes from the
                // previous playlist; the delivered playlist then takes them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // The manager passes its result through a static holder rather than the intent.
                Playlist savedPlaylist = Audio71277_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist carries the service's current track over to the new
                    // playlist before it replaces the service's playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager so the saved file
                    // holds the current shuffle and repeat modes.
                    savePlaylist();

                    // serviceUpdated was worked out against the old playlist, before the field
                    // changed; when true the service is handed the new one and starts from index
                    // 0.
                    if (serviceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // As in onServiceConnected, the controls are refreshed and a service paused on
                    // this playlist restarts the blink.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The serviceUpdated flag will be true if the audioservice
                // has no playlist or is currently playing this playlist
                boolean serviceUpdated = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist savedPlaylist = Audio71277_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save is sent here; the expand request already asks the manager to save
                    // after expanding.
                    if (serviceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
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

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies titleVisible and then flips it: it starts false, so the first tick
            // after launch hides the current time and the next shows it. stopTitleBlink makes the
            // view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Builds the screen: inflates the control bar, wires the buttons and list, restores saved
     * state, reads auto-play requests from the launch intent, and either starts a playlist load
     * through the manager or builds the playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71277_activity_title);

        // Enable the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID as the inflated id lets the inflated layout keep its own root id; if inflation
        // yields nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // If we have play and pause buttons in this activity,
        // make sure clicks are handled
        if (playButton == null) {
            // Each control is optional; a view missing from the layout simply gets no listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view with the layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must provide the recycler view, since it is used here and in later methods
        // without a null check. setHasFixedSize tells RecyclerView that item changes do not alter
        // its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused for share fallbacks.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // A dialog that was open, or a lookup that was pending, counts as showing track info,
            // which forces a fresh playlist load below.
            boolean old_showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = old_showing;
            showingTrackInfo = old_showing;

            // Restored for isNewHtml, so a stream URI that matches it is not looked up again.
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back right away so it shows before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh menu state survives rotation: a spin requested before the menu existed,
            // whether the item is kept, and whether the playlist needs expansion.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh launch; a recreated activity gets -1, so rotation does not
            // restart the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher sets it true; a launch from the notification,
        // or any recreation, sets it false, so reopening from the notification does not restart
        // playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Load the playlist unless the PlaylistManager is already loading or expanding it.
        if (!Audio71277_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71277_track_types, R.array.Audio71277_track_files);
            if (playlistExpandable) {
                // An expandable playlist keeps the refresh menu item.
                refreshNeeded = true;

                // Reload the playlist file if it is older than 24 hours,
                // or always when track info is being shown.
                long maxAge = (showingTrackInfo || savedShowingTrackInfo) ? 0L : (24L * 60 * 60 * 1000);
                // Passes 0 when track info is showing, otherwise 86,400,000 ms (24 × 60 × 60 ×
                // 1000); the manager answers with a loaded or not-loaded broadcast.
                loadPlaylistFile(maxAge);

            } else {
                // A fixed track list is built right away from the files, titles, descriptions and
                // types arrays and tagged with this activity's id, modes and class name.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = PLAYLIST_KEY;

                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio71277_track_files, R.array.Audio71277_track_titles,
                        R.array.Audio71277_track_descriptions, R.array.Audio71277_track_types);

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                // Attaches the list now; auto-play there needs the service, and if it is not
                // connected yet the flags wait for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh launch recomputes the flags and a recreated one
            // keeps the restored values; the manager's broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71277_track_types, R.array.Audio71277_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the spinner, deferred through refreshSpinning if the
            // menu is not built yet.
            if (Audio71277_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up and configure the ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track changes to the screen rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is recorded only when a display is available.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White means no swatch yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Writes the keys onCreate reads back; the key strings in both places must stay identical.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending lookup is stored; without one the key is absent and onCreate reads null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the dialog is open; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets retaining when the system keeps an instance across a configuration change; onPause
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the ad again when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask does not call onPostExecute, so the lookup's result does not reach
        // a destroyed activity through that path.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The service reference and the blink timer are dropped after the lookup.
        audioService = null;
        stopTitleBlink();
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asked of the shared parentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * audio_main must provide the recycler, control stub and other view ids this class looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleDetailColor) {
        // Update colors on the toolbar and play/pause buttons
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleDetailColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            // Trigger a refresh if the playlist is expected to be dynamically loaded
            PlaylistStatus status = Audio71277_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on each start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
                    this, AudioService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the action and extras
            // ride on the bind intent, and the service reports back through playerConnection.
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

            // If this starts the service, binding to it will have no effect.
            // If the service is already running this does no harm and simply
            // gets a handle to the service.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a receiver for the broadcasts sent by the Audio service
        if (audioReceiver == null) {
            // Player actions handled by AudioServiceReceiver; receivers are created only when
            // null, and onStop nulls them, so each start registers a fresh set.
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up a receiver for the broadcasts sent by the SetRingtone service
        if (ringtoneReceiver == null) {
            // Result actions of the ringtone service.
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up a receiver for the broadcasts sent by the PlaylistManager service
        if (playlistReceiver == null) {
            // Playlist manager results; PLAYLIST_SAVED is listed but needs no action.
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the new connection arrives this works from any earlier service reference, or
        // shows the no-track state.
        refreshPlaybackUi();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71277_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TAG;
    }

    /**
     * Yields "audio_event" from TAG.
     */
    private static String getAnalyticsEventName() {
        return TAG.toLowerCase() + "_event";
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist to storage
        if (playlistExpandable) {
            if (!Audio71277_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceStarting = false;
        }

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

        // The views are dropped so they are found again after a restart, and the spinner stops
        // with the screen.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown) {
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
        // A spin requested before the menu existed starts now that refreshItem is set.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists; otherwise the base class
                // gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // The stop request goes to the service as a started command rather than a
                    // direct call.
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                handled = true;
                // Message order: listening_to with the service's now-playing title, then a space
                // and the URI for a remote item; without an active track, describeItem of the
                // selected playlist item; if still empty, listening_to with the app name.
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    // The music player is active
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The music player isn't active. Get the info from the most recently selected item.
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                // Sends the message as plain text with ACTION_SEND.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuTitle = menu.findItem(R.id.shuffle_mode);
        if (submenuTitle != null) {
            SubMenu submenu = submenuTitle.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuTitle = menu.findItem(R.id.repeat_mode);
        if (submenuTitle != null) {
            SubMenu submenu = submenuTitle.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF stays selected when the mode matches none of the cases.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        // Control bar clicks. Play hands this playlist to the service and starts it at the current
        // index; prev and next go to the service when it plays this playlist and otherwise only
        // move the local selection; the shuffle and repeat buttons change mode with a toast.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service's playlist is replaced with this one before the play action.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio71277.this, audioService.getClass());
                        // Starts at the playlist's current index, or 0 without a playlist.
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio71277.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio71277.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        final Intent intent = new Intent(audioService.getPreviousAction(), null,
                                Audio71277.this, audioService.getClass());
                        startService(intent);
                    } else {
                        // The service isn't playing this playlist, so just
                        // move the selection back one track here.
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
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        final Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio71277.this, audioService.getClass());
                        startService(intent);
                    } else {
                        // The service isn't playing this playlist, so just
                        // advance the selection to the next track here.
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
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    // Shuffle toggles: SEQUENTIAL goes to SHUFFLE, anything else to SEQUENTIAL.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    // ContextMenuListener interface
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Builds the long-press menu for a row: each entry uses its action as group id and the row
        // position as item id. An invalid position adds nothing; a missing item still gets the
        // sound and share entries under a generic header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the allowed flag.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the permission now granted the parked request
        // resumes, which may still ask for the storage permission; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermRequest, pendingTrackIndex);
                }
            } else {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 goes to the base
        // class.
        int position = item.getItemId();

        if (position != -1) {
            // Set when the action should be reported for analytics
            boolean logEvent = false;

            switch (item.getGroupId()) {
                // Each sound entry first needs WRITE_SETTINGS; without it the request is parked
                // and the user is sent to the settings screen.
                case MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERM_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERM_REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERM_REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                case MENU_SHARE:
                    // Shares one row's description, falling back to the app name; a missing
                    // playlist or item shows a toast and shares nothing.
                    if (shareAllowed) {
                        // Get the item to share and format a message to share
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String message = describeItem(item2);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    // Download-and-play applies only to remote items that are not live streams.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct from those
                            // made for other downloads, since PendingIntents with equal intents
                            // and request codes are shared.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;

                            // Intent that starts playback once the download is ready
                            Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // The play intent carries the track index, the playlist id, the
                            // manager's action prefix and, when present, the title.
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio71277_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                            }
                            // A PendingIntent for the manager's load request on the saved playlist
                            // file travels with the play intent.
                            Intent loadIntent = Audio71277_PlaylistManager.createLoadIntent(this, "Audio71277_playlist.json");
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download and auto-play intent go to it through a started
                                // DOWNLOAD command.
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD:
                    // A plain download for remote, non-live items, with auto-play off.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadSimple(track.uri);
                            } else {
                                // The cacheService variable can be null
                                // if the service isn't bound
                                Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case MENU_DELETE_DOWNLOAD:
                    // Delete works with or without a bound cache service, using a DELETE intent
                    // when unbound.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.delete(track.uri);
                            } else {
                                // The cacheService variable can be null
                                // if the service isn't bound
                                Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case MENU_PAUSE:
                    // Pause and stop apply only to the row that is the current track of this
                    // playlist in the service; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_RESUME_DOWNLOAD:
                case MENU_RESUME_STREAM:
                    // Play the selected item
                    playTrack(position);
                    // Both resume entries play the row through playTrack.
                    logEvent = true;
                    break;
                case MENU_TRACK_INFO:
                    // Stores the item and opens the progress dialog; onPrepareDialog then starts
                    // the lookup.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            pendingItem = item2;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case MENU_REWIND:
                    // Rewind on the current track seeks the player to 0 and clears its cached
                    // progress; on any other row only the cached progress is cleared, which needs
                    // the cache service. The list is redrawn when either applied.
                    if (audioService != null && playlist != null) {
                        boolean stateValid = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            stateValid = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            stateValid = true;
                        }
                        if (stateValid) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Groups not handled here go to the base class.
                default:
                    // If we get here, the event wasn't handled locally,
                    // so see if the default handlers know what to do.
                    return super.onContextItemSelected(item);
            }
            if (logEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            // Any handled group consumes the event.
            return true;
        }
        // The menu item isn't for a list item, so maybe it's for one of the
        // other menus. Give the default handlers a chance to deal with it.
        return super.onContextItemSelected(item);
    }

    // ItemClickListener interface
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; other taps play the row.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog so the
                // next request creates a fresh one; with no task running, nothing more happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set; an empty title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // A section's heading, divider and text are shown together when its field has
                    // text and hidden together when it is null or empty; the same pattern repeats
                    // for album, year, stream status and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, once the text's height
                            // is known; it is restored only when a description is shown.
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
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // Picks a lookup by item kind: live streams query the stream, assets are read
                // through a file descriptor, and other items by URI. Each started path stores its
                // task in infoTask and returns.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use StreamInfoTask, whose listener is built with this activity
                    // and the item.
                    if (item.type.isLiveStream()) {
                        // A live stream is looked up only when its URL is non-null and differs
                        // from lastHtml. Otherwise the dialog opens with TrackMetadata.empty().
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.TrackListener callback = new Audio71277MetadataListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfoDialog(item, TrackMetadata.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoCallback callback = new Audio71277TrackInfoLoadedCallback(this, item);
                    // Asset paths are prefixed with the playlist folder when one is set: folder
                    // "music" and file "a.mp3" open "music/a.mp3", while a null or empty folder
                    // opens "a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and an
                            // error toast is posted.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio71277.this, R.string.error_unable_to_get_information_for_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is read by its URI.
                    FileMetadataTask task = new FileMetadataTask(callback);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // Reached with no pending item; only the error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio71277.this, R.string.error_unable_to_get_information_for_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    private boolean isNewHtml(String url) {
        // True only for a non-null URL that differs from lastHtml; it does not change lastHtml.
        return url != null && !url.equals(lastHtml);
    }

    // Fill in the track info fields from the item and its stream metadata
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata that is non-null and not TrackMetadata.empty() by reference adds the stream
        // title under the item title and a status block. Example: title "Radio" with stream title
        // "News" gives "Radio", two line separators, "News"; an empty stream title leaves just
        // "Radio".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineDelim = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ? (item.title + lineDelim + lineDelim + metadata.getStreamTitle()) : item.title;
            // Status lines, one per line: online or offline, current and unique listeners, peak,
            // maximum and bitrate.
            trackInfoShoutcast =
                    getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineDelim + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + lineDelim + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + lineDelim + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + lineDelim + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared, so those sections are hidden; the description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the UI work to the main thread: remove the
     * progress dialog, fill the fields, reset the scroll, and set showingTrackInfo before
     * showDialog so onPrepareDialog fills the view.
     */
    void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem f_item = item;
            final TrackMetadata f_metadata = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(f_item, f_metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(f_item.uri);
                }
            });
        }
    }

    // Expand the list of tracks from the saved playlist or raw resources
    private void expandPlaylist() {
        // Asks for a rebuild from the resource arrays: the manager's current playlist is seeded
        // with a built playlist carrying this id, source, modes and owner, then the array ids and
        // file name go in the intent with save-after-expanding on. The result arrives as
        // PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71277_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = PLAYLIST_KEY;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio71277_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71277_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71277_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71277_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71277_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71277_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the receiver stops it.
        startRefreshAnimation();
    }

    // Save the playlist to storage
    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself reaches the manager through
        // its static holder, which must be set before the service runs.
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.action.SAVE", null,
                this, Audio71277_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71277_playlist.json");
        Audio71277_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        // Asks the manager to load the saved file, passing maxAgeMillis as the maximum age in
        // milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71277.PlaylistManager.action.LOAD", null,
                this, Audio71277_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71277_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hand the given playlist to the audio service, keeping the current track position
    // when the service is playing an older version of the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a playlist. When the service's playlist is not
        // isEqualTo this.playlist but matches newPlaylist, the service's current track is located
        // in newPlaylist; a playlist that does not match leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service's playlist sits at index 4 and that item is the
                    // service's current item, so 4 is reused; if the item there differs or the
                    // index is -1, the current item is searched in newPlaylist by item, then by
                    // URI, giving -1 when absent.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index outside newPlaylist, such as 4 in a three-track list, is not
                    // applied.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state before the handover.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Attach the playlist to the list view and start any pending auto-play
    private void refreshPlaylistView() {
        // Does nothing before the recycler view exists.
        if (recyclerView == null) {
            return;
        }
        // The adapter is made once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71277));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the saved row.
        restoreListPosition();

        // Auto-play needs both a playlist and the service; otherwise the flags stay set for
        // onServiceConnected. A requested track takes priority, and autoPlayPending is cleared
        // after either attempt.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A specific track was requested when this activity was launched
                boolean same_playlist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean same_playlist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * SharedPreferences file for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }

    // Returns the shuffle mode from the shared preferences. If nothing has
    // previously been saved in preferences, the value is retrieved from the
    // current playlist if there is one. If not, the default value is
    // Playlist.ShuffleMode.SEQUENTIAL.
    private Playlist.ShuffleMode getShuffleMode() {
        // loadShuffleMode returns SEQUENTIAL when nothing is stored, so the fallbacks below apply
        // only if getPrefs yields null.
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

    // Returns the repeat mode from the shared preferences. If nothing has
    // previously been saved in preferences, the value is retrieved from the
    // current playlist if there is one. If not, the default value is
    // Playlist.RepeatMode.OFF
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is stored, so the fallbacks below apply only if
        // getPrefs yields null.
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

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }


    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // Uses getPreferences, a file private to this activity, not PREFS_NAME; with nothing saved
        // it scrolls to row 0.
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row is fully visible, becomes
            // 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The playlist's playback state name and current index are stored alongside
                    // it.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        // Example: index 2 sets the playlist's current index to 2, takes item 2 from the adapter,
        // hands the playlist to the service and sends the play action with TRACK_INDEX 2. No item
        // or no service means only the selection changes.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // If this isn't the same play list that audioService has,
            // replace the current one with this one
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Play the selected item
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio71277.this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so setTrackTitle looks the view up again.
            titleView = null;

            // If the binding was lost, the same intent binds again and the UI refresh waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service exists and its playlist matches this one; the receivers and
        // controls use it to ignore other screens' playback.
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // From API 23 (M), changing system sounds needs the user to grant WRITE_SETTINGS in system
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            // Older Android versions don't need WRITE_SETTINGS permission
            canWrite = true;
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int permRequestCode, int trackIndex) {
        // The request is parked so onActivityResult can resume it; refusing or cancelling the
        // dialog clears it.
        pendingPermRequest = permRequestCode;
        pendingTrackIndex = trackIndex;

        // Ask the user to grant the WRITE_SETTINGS permission in the system settings
        final DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings page for this app's package; the result returns
                        // to onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Cancellation is treated as denial
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, posListener, cancelListener);
    }

    private boolean hasTelephony() {
        // Assumes a phone when no TelephonyManager is available; PHONE_TYPE_NONE, as on devices
        // without a radio, means no telephony.
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            isPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);

        }
        return isPhone;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers the storage permission request: a grant sets the parked row as the matching
        // sound type, a refusal does nothing. The parked request is cleared in every case.
        switch (requestCode) {
            case PERM_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingTrackIndex = -1;
    }

    private void startRefreshAnimation() {
        // Example: with no refresh item yet, refreshSpinning becomes true and onCreateOptionsMenu
        // starts the spin later; with the item present it expands now and the flag is cleared.
        boolean startSpinning = (refreshItem != null);
        if (startSpinning) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        refreshSpinning = !startSpinning;
    }

    private void stopRefreshAnimation() {
        // Collapses the spinner if it exists and drops any deferred spin.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void refreshPlaybackUi() {
        // Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
        // on each call, and without one nothing changes. When the service plays this playlist the
        // bar is enabled and filled; otherwise everything resets to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                // Without a current track only the progress is zeroed.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when it is not known to show real text: no
                    // cached view, no status, or the no_track string.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    int position = audioService.getCurrentPosition();
                    // -1 means no position yet and shows 0:00; a duration of -1 is shown the same
                    // way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        // While playing, the updater is started one second out and then
                        // reschedules itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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

                // Now make sure the buttons show the right state
                updatePlayPauseButtons(audioService.isPlaying());


            } else {
                // Not playing this playlist: disable the bar, zero both times, show no_track, stop
                // blinking and redraw the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopTitleBlink() {
        // Needs the time view to exist; the view is made visible so a stop mid-blink does not
        // leave it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Runnable used to update the SeekBar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once a second while the service plays, moving the bar and time; it stops
            // rescheduling when playback stops or the bar or service is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed to the bar as is, and the label shows 0:00.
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

    private void updatePlayPauseButtons(boolean active) {
        // The pause button shows only when active is true and the service is playing this
        // playlist; otherwise play shows. Example: active true while another screen's playlist
        // plays still shows play.
        boolean is_pausing_this = active && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (is_pausing_this) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (is_pausing_this) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Set the ringtone, asking for the storage permission first if needed
    private void setSoundWithPermission(int permRequestCode, int position) {
        // Parks the request, then checks the storage permission: missing and refused before shows
        // a rationale dialog, missing otherwise asks directly, and granted sets the sound now and
        // clears the parked request.
        pendingPermRequest = permRequestCode;
        pendingTrackIndex = position;

        // Check the permission before setting the ringtone
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // If this is not the first time asking for permission, explain why
            // it's needed and ask again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked request code becomes the permission request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio71277.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Cancellation is treated as denial
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, posListener, cancelListener);

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permRequestCode);
            }
        } else {
            // The permission is granted, so just carry on with setting the ringtone
            switch (permRequestCode) {
                // Maps each request code to its RingtoneManager type; an unknown code does
                // nothing.
                case PERM_REQUEST_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_REQUEST_SET_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_REQUEST_SET_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener posListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id it receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, posListener).setNegativeButton(android.R.string.cancel, posListener).setOnCancelListener(cancelListener).create().show();
    }


    // Set the given item as the ringtone, notification or alarm sound
    private void setAsSound(int index, int soundType) {
        // Checks, in order, mounted external storage, a playlist, a valid index, not a live
        // stream, and telephony for ringtones; each failure shows its toast. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Show a toast with the given message
    private void showToast(String message) {
        // Null or empty messages are skipped.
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on this playlist and, separately, on the service's playlist; the
        // service's list is shuffled only when it does not match this one, so a matching playlist
        // is not shuffled a second time here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.matches(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is saved so getShuffleMode returns it later.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Update the shuffle icon based on the value of the shuffle mode
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the shuffle image and tints it activeIconColor; SHUFFLE keeps the
        // image and tints it normalIconColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the repeat mode and display a message to indicate the current mode
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, this playlist and preferences, then to the icon and the
        // optional toast.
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
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Update the repeat icon based on the repeat mode
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS use the repeat image, ONE_TRACK the repeat-one image; OFF is tinted
        // activeIconColor and the other two normalIconColor, since the last filter set on the icon
        // is the one it keeps.
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Returns the name of the sound setting type
    private String getSoundTypeName(int type) {
        // Only ringtone, notification and alarm are known; any other type throws
        // IllegalArgumentException.
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }



    private void applyThemeColors(int titleDetailColor) {

        // Use the given color, or the foreground color of the toolbar theme
        if (titleDetailColor != Color.WHITE) {
            // A non-white titleDetailColor is used as is; white means the toolbar theme's primary
            // color, when the theme resolves. activeIconColor is then derived from it through the
            // theme, or stays equal to it. Play, pause, prev, next and the texts use
            // normalIconColor; shuffle and repeat use activeIconColor.
            normalIconColor = titleDetailColor;
        } else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }

        activeIconColor = normalIconColor; // Set the default in case we can't get one from the theme
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), normalIconColor);
        }

        // Set the color of any UI elements that aren't already managed by the theme
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }
    }

    private void setTrackTitle(String title) {
        // Remember the status value in case the actual text doesn't make it to the view
        statusText = title;
        // statusText is updated even when no title view exists, so the text can be shown or saved
        // later.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time view is found and cached on first use; a missing view is skipped.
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

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Returns true if the cached file for the given name exists
    private boolean cachedFileExists(String fileName) {
        // False without the cache service or with a null or empty name; otherwise checks for a
        // file at the path the service gives.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private String describeItem(AudioItem item) {
        // Wraps the item's text in listening_to. Example: title "T", artist "A", no album, year
        // "Y" gives "T (A, Y)", and a remote item adds a space and its URI. Without a title the
        // URI is used, and with neither the text is empty.
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            text = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                }
                text += ")";
            }
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        String message = getString(R.string.listening_to, text);
        return message;
    }

    // Brings the cache state of the playlist items in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Audio71277 activity;

        /**
         * Runs on a background thread and walks the playlist, reconciling the cache service's
         * records with the files on disk and, when the player is bound, with playback. Returns
         * true if any record changed, so onPostExecute knows whether to redraw.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheReadable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and the samePlaylist checks below keep every row from being
                    // marked as playing.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record flagged downloaded whose file is gone, or with caching
                                // off, loses the flag; a record in the DOWNLOADED state without
                                // the flag gains it if the file exists and drops to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items are downloaded when auto-download
                                // is on; a row still PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and no update in any other state.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the download flags are reconciled, as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws the list only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

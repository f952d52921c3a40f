/*
 * Shows an audio playlist with a play, pause, skip and seek control bar, and drives playback
 * through a bound AudioService. The list is built directly from bundled resource arrays or, when
 * Playlist.isExpandable says so, obtained from Audio71264_PlaylistManager, which loads, expands
 * and saves it as a JSON file, reports back by local broadcast and hands the result over through
 * its static current-playlist slot. The service reports playback state through local broadcasts,
 * and the activity's list and the service's list are kept in step by comparing them with
 * Playlist.matches. A long press on a row offers ringtone, notification and alarm sounds behind a
 * two-stage permission flow, sharing, track metadata shown in managed dialogs, and cache
 * downloads. Broadcast receivers and the audio binding are set up in onStart and torn down in
 * onStop.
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

import com.pridetia.quranaudiolengkap30juz.Playlist.AdvanceReason;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistSource;
import com.pridetia.quranaudiolengkap30juz.Playlist.RepeatMode;
import com.pridetia.quranaudiolengkap30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control-bar buttons itself and implements the PlaylistAdapter row-click
 * and context-menu callbacks. Most state lives in fields shared by the lifecycle callbacks, the
 * two service connections, the broadcast receivers and CacheSyncTask, so changes to one path
 * usually need checking against the others.
 */
public class Audio71264 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one instance is shared by every Audio71264; isParentReachable is its only user
     * here, asking about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Managed-dialog ids for showDialog and onCreateDialog: GET_TRACK_INFO_DIALOG is the spinner
     * shown while metadata loads, SHOW_TRACK_INFO_DIALOG the finished info view. They must stay
     * distinct, because onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int SHOW_TRACK_INFO_DIALOG = 2;

    private static boolean firstRun = true;

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and the
     * share actions use it for the fallback text.
     */
    int appNameResId = -1;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and track index that wait across the
     * permission dialogs and the write-settings screen; -1 in either means nothing is pending, and
     * each exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null until audioConnection delivers the service; almost every use is guarded by a null
     * check, since clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * The activity's own list. It can be swapped for the service's copy in onServiceConnected, or
     * for the manager's result after a load or expansion, so other code should read the field each
     * time rather than keep a reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The background metadata task behind the spinner dialog; cancelling the spinner cancels it,
     * and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * One Toast is kept and reused by showToast, so quick repeated taps on the shuffle or repeat
     * indicator replace the text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * A URI compared against by differsFromLastBadHtml; it survives recreation under the bundle
     * key "LastBad7Html". Declared volatile, so writes from another thread become visible to the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * Tint colours for the control bar; applyToolbarTheme overwrites both, deriving inactiveColor
     * from activeColor when the toolbar_theme attribute resolves.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Cached views found lazily with findViewById. onStop drops seekBar and trackTitleView, and
     * the setters look them up again on next use.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The item whose metadata is being fetched. It is saved under "GettingTrackInfo", so after
     * recreation onCreate knows a fetch was in flight and onPrepareDialog can start it again.
     */
    AudioItem pendingItem;
    /**
     * Inflated once in onCreateDialog and reused each time onPrepareDialog fills the info dialog;
     * showingTrackInfo is true from the moment the result dialog is requested until it is
     * dismissed with OK or cancelled.
     */
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Contents of the info dialog, kept in fields and saved in onSaveInstanceState so the dialog
     * can be refilled after recreation; trackInfoScrollY is the description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Each receiver is non-null only while registered with broadcastManager, from onStart to
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart checks both so a bind still in progress is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context-menu entries are added and whether their handlers
     * act; shareVisible controls the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * autoPlayTrack is a track requested by the launch intent (-1 for none) and autoPlayPending
     * asks for track 0. onServiceConnected and refreshAdapter each consume them once playlist and
     * service both exist, then clear them, so auto-play happens at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Mirror of the text last set on the title view, kept even when the view is missing; it is
     * saved in the bundle and compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;

    private boolean configChanging;
    /**
     * playlistExpandable decides whether the manager-backed load and save paths run. needRefresh
     * keeps the refresh menu item, refreshItem is that item once the menu exists, and
     * progressWhenReady remembers a spinner request made before the menu was built.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private boolean needRefresh;
    private boolean progressWhenReady;
    /**
     * Toggled by each blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that constructed it; showTrackInfo and
     * onPrepareDialog use it to move dialog work into a later message.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    private int toolbarColor;

    /**
     * Cache service state: audioCacheService and cacheBound are set by cacheConnection, and
     * cacheTask is the reconciliation task that onStop cancels.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession.Listener cacheListener;
    private CacheSyncTask cacheTask;

    /**
     * Receives the AudioService instance. On connect it refreshes the control bar, reconciles the
     * activity's playlist with the one the service already holds, and performs any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Cast the IBinder and get the service instance
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder exposes the service through serviceRef; the result is checked for null in
            // the steps below before being used.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Refresh first so the seek bar, times and buttons reflect the service before any list
            // swap or auto-play changes them.
            updateTrackInfoUi();
            // Paused playback on this list restarts the blinking time display that the Paused
            // broadcast would otherwise have started.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist oldPlaylist = audioService.getPlaylist();
                // A service holding no list, or an empty one, takes the activity's list without
                // starting playback.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                } else if (playlist.matches(oldPlaylist)) {

                    // The service is already playing this list; use its copy.
                    playlist = oldPlaylist;
                    // Both branches reset startIndex and turn auto-start off, so handing over or
                    // adopting a list does not start playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // The adapter must render the adopted list too, otherwise rows would show a
                    // current index different from what the service plays.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // Computed after the possible swap. canAutoPlay is true when the service is
                // stopped, or paused on a different list; for example, paused on this same list it
                // is false, so reopening the screen does not restart a track the user paused.
                boolean playing = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playing);
                // An explicit track from the intent wins over the generic pending request. Both
                // flags are cleared even when canAutoPlay is false, so a later refreshAdapter does
                // not try again.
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

            // Redrawn here because the mode getters can fall back on the service's modes once
            // audioService is set.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so null checks
            // elsewhere still pass after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService instance and initialises its data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Cast the IBinder and get the service instance
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Order matters: the shared "audio_cache.dat" is loaded first, then mergeAndDelete is
            // called with the activity-specific file name.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71264_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The listener is dropped together with the binding.
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, the paused-state
     * display. Paused broadcasts and connects while paused start it, showNoTrackStatus stops it,
     * and onDestroy stops it for good.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time, then re-posts itself on the seek bar every 1000 ms
     * for as long as the service reports playing; the first non-playing check ends the chain.
     * updateTrackInfoUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Check that we weren't disconnected from the audio service
            if (audioService != null) {

                // Without a seek bar there is nothing to update.
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 from getCurrentPosition means no position is known, so the text shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String s = TimeFormatter.format(position);
                        setCurrentTimeText(s);

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Restart the 1-second timer
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private String describeTrack(AudioItem item) {

        String s = "";
        if (item != null
                && item.title != null
                && item.title.length() > 0) {

            s = item.title;

            String artist = item.artist;
            String year = item.year;
            String album = item.album;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;

            // The parentheses appear only when at least one of the three parts is present, and a
            // comma separates only parts that are actually there.
            if (hasArtist || hasYear || hasAlbum) {

                s += " (";
                if (hasArtist) {
                    s += artist;
                    if (hasYear) {
                        s += ", " + year;
                    }
                    if (hasAlbum) {
                        s += ", " + album;
                    }
                } else if (hasYear) {
                    s += year;
                    if (hasAlbum) {
                        s += ", " + album;
                    }
                } else if (hasAlbum) {
                    s += album;
                }
                s += ")";
            }

            // The URI is added only when the item is remote, after one space.
            if (item.isRemote()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            }

        } else if (item != null
                && item.uri != null
                && item.uri.length() > 0) {
            s = item.uri;
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Second permission stage for the ringtone actions: makes sure WRITE_EXTERNAL_STORAGE is
     * granted, then calls setRingtoneForItem. requestCode doubles as the Android permission
     * request code, so onRequestPermissionsResult receives 1, 2 or 3 and knows which sound type to
     * set.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {

        // Stored before any dialog appears, because the dialog listeners and
        // onRequestPermissionsResult read these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Writing the sound file needs permission to write to external storage.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Android asks for a rationale first; only OK leads to the real permission
                // request, while Cancel or dismissing the dialog drops the pending action.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio71264.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {

                // No rationale needed, so the system prompt is shown at once and its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // We must have permission.
            switch (requestCode) {
                // Code mapping shared with the context-menu group ids and
                // onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm; any other code
                // does nothing.
                case 1:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Granted path is finished, so nothing stays pending.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Mirrors AudioService broadcasts into the control bar; registered with the local broadcast
     * manager between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {

                String stateName =
                        intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // The STATE extra must be an exact PlaybackState name; Enum.valueOf throws for
                // null or an unknown name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:

                        // Set the new title.
                        if (audioService != null) {
                            // A track is starting, so the service's now-playing text replaces the
                            // title and the timer is reset to 0:00.
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // Make sure the pause button appears, not the play button.
                        updatePlayPauseButtons(true);

                        showNoTrackStatus();

                        // Start the progress bar at zero.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showNoTrackStatus();
                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        updateTrackInfoUi();
                        updatePlayPauseButtons(true);
                        showNoTrackStatus();
                        break;

                    case Paused:
                        // Paused: the play button returns and the time starts blinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row markers follow the current track and
                // its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // Jumps the bar and the time text to the position carried in the broadcast;
                    // missing extra means 0.
                    int position =
                            intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text =
                        intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title is
                // something other than no_track, the title is blanked instead; for example,
                // stopped with "Track 1" shown and a new text arriving gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped: clear the title unless it already shows "no track".
                    text = "";
                }
                setTrackTitleText(text);

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                // Errors reuse the title line; a broadcast without a message leaves the title
                // alone.
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Ringtone results need no handling here.
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles Audio71264_PlaylistManager broadcasts: a finished load or expansion is adopted, a
     * failed load falls back to expanding from resources, and an expansion error only stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                recoverPlaylistFromLoad();

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                loadPlaylistFromExpand();

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                recoverPlaylistFromExpand();

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be an exact PlaylistStatus name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager service to rebuild the list from the resource arrays and save it
     * afterwards. The skeleton playlist carries id, modes and owner class, and goes through the
     * manager's static slot while the intent carries only resource ids and the file name. The
     * refresh spinner shows until PLAYLIST_EXPANDED or an expansion error.
     */
    private void loadPlaylistFromExpand() {

        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio71264_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        // Same id string as the resource-built list in onCreate.
        expander.id = "Audio71264/playlist_496147_504518_71264";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist toDeploy = expander.build();

        // Hand the playlist to the manager directly instead of through the intent.
        Audio71264_PlaylistManager.setCurrentPlaylist(toDeploy);

        // The four arrays are given to the manager by resource id, not content;
        // "Audio71264_playlist.json" is the file that loadPlaylist later reads.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71264_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71264_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71264_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71264_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71264_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * Asks the manager service to write the current list to the playlist file, using the same
     * static hand-off as loadPlaylistFromExpand; the slot is filled before startService so it is
     * in place when the service handles the intent.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.action.SAVE", null,
                this, Audio71264_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71264_playlist.json");

        // Hand the playlist to the manager directly instead of through the intent.
        Audio71264_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache records for each playlist entry with the files on disk and with live
     * playback state, and reports whether anything changed so onPostExecute can redraw the list.
     * The activity field must be set before execute, since doInBackground reads the activity's
     * playlist and services from a background thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio71264 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] ignored) {

            boolean changed = false;

            // No list or no bound cache service means nothing to check; the boxed false leads
            // onPostExecute to skip the redraw.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }

            // Both settings are read once before the loop, so every item in one run sees the same
            // values.
            boolean storageMounted = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {

                // === Check if we are playing mode ===

                boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                // When another list is playing, the comparison uses AudioItem.empty() instead of
                // the service's current item.
                AudioItem current = (playing ?
                        activity.audioService.getCurrentItem()
                        : AudioItem.empty());
                int count = activity.playlist.size();

                // The loop checks isCancelled on each pass, so onStop's cancel(true) stops it
                // between items.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    boolean isCurrent =
                            item.isSameAs(current);

                    // Cache rules for each entry. If downloaded is on but the file can't be used,
                    // downloaded is turned off. If downloaded is off and the entry is DOWNLOADED,
                    // downloaded is turned on when the file is usable, and the state drops to NONE
                    // when it isn't. Both checks also require storageMounted.
                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem =
                                activity.audioCacheService.getItem(uri);

                        if (cacheItem.downloaded) {

                            // === Is the file there? ===

                            boolean cacheEnabled = storageMounted
                                    && activity.isCachedFileAvailable(cacheItem.fileName);

                            // Stop using a cached file that can't be used.
                            if (!cacheEnabled) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }

                        } else {

                            // === Is it supposed to be cached? ===

                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // === Is the file there? ===

                                boolean cacheEnabled = storageMounted
                                        && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (cacheEnabled) {
                                    activity.audioCacheService.setDownloaded(uri,
                                            true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                        // Resume queued downloads and stop items that are no longer playing.
                        CacheItem.CacheState cacheState =
                                cacheItem.state;
                        // Queued downloads resume only when CacheSettings.isAutoDownloadEnabled() allows it.
                        // Live streams and non-remote items are never downloaded.
                        if (autoDownload
                                && cacheState == CacheItem.CacheState.QUEUED) {

                            if (item.isRemote() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadSimple(item.uri);
                            }

                        } else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {

                            // If we're not playing this file now, our state changed.
                            if (!playing || !isCurrent) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Only the service's current item on this list gets a live status: playing
                    // gives STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
                    // and any other state skips to the next item without changing its status.
                    if (playing && isCurrent) {

                        CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                        if (activity.audioService.isPlaying()) {
                            newState = (activity.audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING);
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.audioCacheService.setStatus(uri,
                                newState);
                        changed = true;
                    }
                }

            } else {

                // === We are not playing mode ===

                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem =
                                activity.audioCacheService.getItem(uri);

                        if (cacheItem.downloaded) {

                            // === Is the audio file there? ===

                            boolean cacheEnabled = storageMounted
                                    && activity.isCachedFileAvailable(cacheItem.fileName);
                            if (!cacheEnabled) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            // === Is the audio file there? ===

                            boolean cacheEnabled = storageMounted
                                    && activity.isCachedFileAvailable(cacheItem.fileName);

                            if (cacheEnabled) {
                                activity.audioCacheService.setDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {

            // The result is the Boolean from doInBackground; a cancelled task or no change leaves
            // the list untouched.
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

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. Without a
     * bound service, or while the service plays another list, the bar is disabled and everything
     * is reset to the idle state; otherwise values are read from the service and the seek listener
     * is attached.
     */
    private void updateTrackInfoUi() {

        // Looked up on every call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService == null || !isPlayingPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showNoTrackStatus();

                // The list is redrawn in the idle case as well, so rows lose any playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // Config settings for seekBar
                    seekBar.setMax(audioService.getDuration());

                    // Update track title
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Set current position in seek bar
                    int position = audioService.getCurrentPosition();
                    String s = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);

                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(s);

                    // Set total time based on duration
                    int totalTime = audioService.getDuration();
                    // -1 means the duration is unknown, so "0:00" is shown instead.
                    if (totalTime != -1) {
                        s = TimeFormatter.format(totalTime);

                    } else {
                        s = "0:00";
                    }
                    setTotalTimeText(s);

                    // Keep updating the progress while playing.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater chain.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Set on each call. Only touch changes count: the service seeks only while it
                // plays this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromTouch) {
                        if (fromTouch && audioService != null) {

                            // Are we playing a playlist now?
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String s = TimeFormatter.format(progress);
                            setCurrentTimeText(s);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });

                // Make sure the pause button appears, not the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the shared ParentChecker whether the "material" parent is reachable from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Candidate parent activity class names come from the activity_000_classes array resource.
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71264_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event"; the call sites here do not use the value.
     */
    private static String getStatusText() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets up the views and listeners, restores saved state, decides whether auto-play is wanted,
     * then gets the playlist by one of three paths: wait for a manager job already running, load
     * the saved JSON for expandable lists, or build the list synchronously from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71264_activity_title);

        // Swaps the stub for the music_controls layout; with NO_ID the inflated view keeps its own
        // id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button routes to onClick; missing buttons in the layout are skipped.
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

        // The layout must contain R.id.recycler, since the next calls are not null-checked.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean pendingTrackInfo = false;

        // Keys must match those written in onSaveInstanceState; missing keys give null, false or
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pendingItem means a metadata fetch was running when state was saved; the
            // restored spinner dialog runs onPrepareDialog, which starts the fetch again.
            pendingTrackInfo = (pendingItem != null);
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");

            // The saved title is shown straight away, before the service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The intent's AutoPlayTrack is honoured only on a fresh launch; after recreation it
            // is -1, so rotating does not restart a track.
            autoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play on a fresh launch that didn't come from the notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Another load or expansion is already running, so no new request is sent; its completion
        // broadcast will deliver the list. The flags are recomputed only on a fresh start, because
        // recreation restored them from the bundle.
        if (Audio71264_PlaylistManager.isLoadingOrExpanding(this)) {

            // A playlist load or expansion is already running.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71264_track_types,
                        R.array.Audio71264_track_files);
                needRefresh = playlistExpandable;
            }

            // Keeps the spinner visible across recreation while an expansion is running.
            if (Audio71264_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }

        } else {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71264_track_types,
                    R.array.Audio71264_track_files);
            if (playlistExpandable) {

                // Start by loading the last saved playlist.

                needRefresh = true;
                // maxAge is 86400000 ms (24 hours) normally, and 0 when a track info dialog is
                // being shown or fetched.
                long maxAge = (!showingTrackInfo && !pendingTrackInfo ?
                        86400000L : 0L);
                loadPlaylist(maxAge);

            } else {

                // Build the playlist from the bundled resources.

                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio71264/playlist_496147_504518_71264";
                // Non-expandable lists are complete in the resource arrays, so they are built in
                // memory with no manager round trip.
                Playlist.PlaylistExpander resourceExpander =
                        expander.fromResources(this,
                                R.array.Audio71264_track_files,
                                R.array.Audio71264_track_titles,
                                R.array.Audio71264_track_descriptions,
                                R.array.Audio71264_track_types);

                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // Installs the adapter and may trigger auto-play if the service is already bound.
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take colours from the theme until the toolbar swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 means no colour came with the swatch, so only the foreground is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Tints the control bar. The active colour is the given foreground, or with -1 the primary
     * colour of the toolbar_theme context; the inactive colour is derived from it through
     * ThemeUtils when the theme resolves and otherwise equals it. Shuffle and repeat start with
     * the inactive tint, and the indicator updaters raise them to active when their mode is on.
     */
    private void applyToolbarTheme(int foregroundColor) {

        // With -1 and no toolbar_theme attribute, activeColor keeps its previous value.
        if (foregroundColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeId));
                activeColor = foregroundColor;
            }
        } else {
            activeColor = foregroundColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Asks the manager service to read "Audio71264_playlist.json", passing maxAgeMillisecs with
     * the request; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.action.LOAD",
                null,
                this,
                Audio71264_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71264_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Adopts the list the manager loaded, keeping the user's current shuffle and repeat modes,
     * syncs it into the service, redraws, hands it back to the manager to save, and refreshes the
     * control bar. playing is computed before the swap, against the previous list.
     */
    private void recoverPlaylistFromLoad() {
        // True when the service has no list or its list matches the activity's previous one; in
        // that case the service is given the new list again after the save.
        boolean playing = (audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().matches(playlist)));

        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist loaded = Audio71264_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
            playlist = loaded;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncServicePlaylist(playlist);

            refreshAdapter();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            // Goes through the manager's static slot, which setCurrentPlaylist overwrites with
            // this same list.
            savePlaylist();

            if (playing) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }

            updateTrackInfoUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
        }
    }

    /**
     * Same adoption as recoverPlaylistFromLoad but without saving or a control-bar refresh. The
     * spinner is hidden even when the manager's slot is empty.
     */
    private void recoverPlaylistFromExpand() {

        boolean playing = (audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().matches(playlist)));

        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist expanded = Audio71264_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
            playlist = expanded;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncServicePlaylist(playlist);

            refreshAdapter();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            if (playing) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }

        hideRefreshItem();
    }

    /**
     * Gives the service a new version of the list while keeping the track the service is on. If
     * the service's list is a different playlist (matches fails), nothing changes; otherwise the
     * current index is carried over and the service receives the new list. Callers assign
     * newPlaylist to the playlist field before calling.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {

                Playlist.prepare();

                if (!oldPlaylist.isEqualTo(playlist)) {

                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int track = -1;
                    boolean useIndex = false;

                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex != -1) {

                        AudioItem oldItem = oldPlaylist.getItem(oldIndex);
                        useIndex = AudioItem.areSame(oldItem, audioService.getCurrentItem());
                    }

                    if (useIndex) {
                        track = oldIndex;
                    } else {
                        AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = newPlaylist.indexOf(currentItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index alone.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The playback state is copied so the rows draw the right marker.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current list, restores the
     * scroll position, and, when the service is bound, runs the same one-time auto-play as
     * onServiceConnected.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio71264));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on another list, so
                // a list already in progress is not interrupted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayPending = false;
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Player modes are kept under a fixed file name rather than this activity's own preferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. loadSavedShuffleMode defaults to SEQUENTIAL, so the playlist and
     * service fallbacks are reached only when getPlayerPreferences returns null.
     */
    private ShuffleMode getShuffleMode() {

        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same precedence as getShuffleMode: saved value (default OFF), then the playlist, then the
     * service, then OFF.
     */
    private RepeatMode getRepeatMode() {

        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {

            if (playlist != null) {
                mode = playlist.repeatMode;

            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private ShuffleMode loadSavedShuffleMode() {

        ShuffleMode mode = null;
        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            // A stored name not in ShuffleMode makes valueOf throw.
            mode = ShuffleMode.valueOf(
                    playerPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private RepeatMode loadSavedRepeatMode() {

        RepeatMode mode = null;
        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            mode = RepeatMode.valueOf(
                    playerPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * getPreferences is this activity's private preference file; with nothing stored it scrolls to
     * row 0.
     */
    private void restoreListPosition() {
        SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
        if (appPrefs != null) {
            int listIndex = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (-1), plus the list's
     * playback state and current index. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Marks that recreation is due to a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Completes a ringtone action after the storage prompt. Codes 1 to 3 set the matching sound
     * type for pendingItemIndex only when the first result is granted; an empty result array (a
     * cancelled request) or a denial does nothing. Other codes go to the superclass, and the
     * pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.

        int type;

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneForItem(pendingItemIndex, type);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneForItem(pendingItemIndex, type);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneForItem(pendingItemIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * First permission stage: explains why, then OK opens the system write-settings screen for
     * this package with request code 50. The pending action stays stored so onActivityResult can
     * carry on to the storage stage; Cancel or dismissal drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write-settings screen: if writing is now allowed and an action is
        // still stored, it continues with the storage permission step; otherwise the action is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a row's long-press menu. Each entry's item id is the track index and its group id the
     * action, so onContextItemSelected can act without further lookup; for example group 3 with
     * item 5 sets track 5 as the alarm sound. The info entry appears only when the row has an
     * item, and the ringtone entry only when isPhoneIdle is true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {

        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneIdle()) {
            menu.add(1, itemIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id with the item id as track index. The ringtone-type groups 1 to 3
     * go through the write-settings stage first when it is not yet allowed, then the storage
     * stage. Groups handled here return true even when a guard stopped the action; unknown groups
     * and an index of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {

        Intent intent = null;

        int itemIndex = contextItem.getItemId();
        if (itemIndex != -1) {

            switch (contextItem.getGroupId()) {

                case 1: // Set ringtone
                    if (ringtoneEnabled) {

                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemIndex);

                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;

                case 2: // Set notification sound
                    if (notificationEnabled) {

                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemIndex);

                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;

                case 3: // Set alarm sound
                    if (alarmEnabled) {

                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemIndex);

                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;

                case 4: {  // Share

                    // Shares describeTrack's text through a chooser-style ACTION_SEND, falling
                    // back to the listening_to text with the app name if the description comes out
                    // empty.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {

                                String s = describeTrack(item);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);

                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                case 6: {   // Show item info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // Only records the item; onPrepareDialog for the spinner starts the
                            // matching metadata task.
                            pendingItem = item;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                }
                break;

                // Downloads the item into the cache and has the cache service fire playIntent when
                // the file is ready. Each PendingIntent gets a fresh code from
                // IdGenerator.next(). With flags 0, a matching earlier PendingIntent would be
                // returned with its old extras, and this call's track index would be lost.
                case 11: {   // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        // Live streams and local items cannot be downloaded, so only remote,
                        // non-live items go further.
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            int autoplayReq =
                                    IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            // This intent will be launched once the file is
                            // saved to the cache.
                            Intent playIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                                    itemIndex);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                                    0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio71264_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE",
                                        title);
                            }

                            // A PendingIntent wrapping a load request for this activity's playlist
                            // file rides along in the play intent as PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Audio71264_PlaylistManager.createLoadIntent(this,
                                    "Audio71264_playlist.json");
                            PendingIntent playlistIntent =
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                    playlistIntent);

                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this,
                                            autoplayReq,
                                            playIntent,
                                            0);

                            // Without a PendingIntent nothing is downloaded and the user is told
                            // the audio service could not be started.
                            if (playPendingIntent != null) {

                                // A bound cache service is called directly; otherwise an explicit
                                // DOWNLOAD intent with the same URI and auto-play data starts it.
                                if (audioCacheService != null) {

                                    audioCacheService.download(item.uri,
                                            false,
                                            true,
                                            playPendingIntent);

                                } else {

                                    intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }

                                getStatusText();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 12: {   // Download only

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // Same bound-or-start choice as Download and play, but with AUTOPLAY
                            // false and no play intent.
                            if (audioCacheService != null) {

                                audioCacheService.downloadSimple(item.uri);

                            } else {

                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case 13: {  // Cancel download
                    // Cancelling needs the bound cache service; there is no intent path here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;

                case 14:   // Play
                case 15:
                    // Both groups 14 and 15 play the row.
                    playTrack(itemIndex);
                    getStatusText();
                    getActivityTitleForAnalytics();
                    break;

                case 16: {   // Pause
                    if (audioService != null && playlist != null) {

                        // Pause and stop act only when the service plays this list and the row is
                        // its current track, so long-pressing another row does not stop the
                        // playing one.
                        boolean playing = playlist.matches(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 17: {   // Stop
                    if (audioService != null && playlist != null) {

                        boolean playing = playlist.matches(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // Resets a row's saved play position. For the track now playing it also seeks the
                // player to 0; for any other row only the cache progress is reset, and only when
                // the cache service is bound. The list is redrawn only if something was reset.
                case 18: {  // Reset play position
                    if (audioService != null && playlist != null) {

                        boolean playlistReset = false;
                        boolean playing = playlist.matches(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            playlistReset = true;

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemIndex),
                                        0);
                            }

                        } else {

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemIndex),
                                        0);
                                playlistReset = true;
                            }
                        }
                        if (playlistReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: {  // Delete cached file
                    if (playlist != null) {
                        // Deletes the cached file for the row's URI, through the bound service or
                        // an explicit DELETE intent.
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(item.uri);
                            } else {
                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(contextItem);
            }
            return true;
        }

        return super.onContextItemSelected(contextItem);
    }

    /**
     * Builds the managed dialogs. Activity caches each by id until removeDialog, so this runs once
     * per id per cycle while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info,
                                null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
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

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progress =
                        new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch and removes the dialog, so the
                        // next request builds a fresh one and starts a new task; if no task is
                        // recorded, nothing is cleared.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog or starts the metadata fetch; also runs when a managed dialog is
     * restored after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case SHOW_TRACK_INFO_DIALOG:
                // If the flag is off or the view was not built, the dialog is left as is.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field (artist, album, year, stream info, description) shows its
                // heading, divider and text only when non-empty, and hides all three with GONE
                // otherwise, so no empty heading is left.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Posted so the scroll happens after the text is laid out;
                        // trackInfoScrollY restores the offset saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                break;


            case GET_TRACK_INFO_DIALOG:
                // Starts the fetch for pendingItem; each task reports through a callback that ends
                // in showTrackInfo.
                final AudioItem itemToShare =
                        pendingItem;
                // Nothing to fetch: the spinner is removed in a posted message, after this prepare
                // call has returned.
                if (itemToShare == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    return;
                }

                if (itemToShare.type.isLiveStream()) {
                    // For a live stream whose URI differs from lastBadHtml, StreamInfoTask queries
                    // it; a URI equal to lastBadHtml, or a null URI, skips the query and shows the
                    // item with empty metadata.
                    if (differsFromLastBadHtml(itemToShare.uri)) {

                        pendingItem = itemToShare;

                        StreamInfoTask.TrackListener onChangeListener = new Audio71264MetadataListener(this, itemToShare);

                        StreamInfoTask task = new StreamInfoTask(onChangeListener);
                        currentTask = task;
                        task.execute(new String[]{itemToShare.uri});

                    } else {

                        showTrackInfo(itemToShare, TrackMetadata.empty());
                    }

                } else {

                    pendingItem = itemToShare;

                    TrackInfoCallback onChangeListener = new Audio71264TrackInfoLoadedCallback(this, itemToShare);

                    if (itemToShare.isAsset()) {
                        AssetMetadataTask assetTask =
                                new AssetMetadataTask(onChangeListener);
                        currentTask = assetTask;
                        try {
                            String filename =
                                    itemToShare.uri;
                            // Asset path: a non-empty playlist folder is prefixed, so folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty
                            // folder opens "a.mp3" from the assets root.
                            String folder = playlist != null ? playlist.folder : null;

                            // if folder is null, assume the file to be in the APK root assets folder
                            String assetFile = folder != null && !"".equals(folder) ?
                                    folder + "/" + filename : filename;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});

                        } catch (IOException ex) {

                            // openFd failed: the fetch state is cleared and the spinner removed,
                            // so no info dialog follows.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }

                    } else {

                        // Anything that is neither a live stream nor an asset is read by
                        // FileMetadataTask from its URI.
                        FileMetadataTask localTask =
                                new FileMetadataTask(onChangeListener);
                        currentTask = localTask;
                        localTask.execute(new String[]{itemToShare.uri});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Turns a metadata result into the info dialog's fields and shows it. The fields are cleared
     * at once, and the dialog work is posted to handler so it runs on the handler's thread.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metaData) {

        currentTask = null;
        pendingItem = null;

        if (handler != null) {

            final AudioItem fItem = item;
            final TrackMetadata fMetaData = metaData;

            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // Status reads online unless the metadata says online == 0.
                    int infoMissing = R.string.metadata_status_online;
                    String info = "";
                    String newLine = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by identity. That sentinel, or null, gives
                    // just the item title with an empty info block.
                    if (fMetaData != null && fMetaData != TrackMetadata.empty()) {

                        if (fMetaData.online == 0) {
                            infoMissing = R.string.metadata_status_offline;
                        }

                        // A non-empty stream title goes under the item title after a blank line;
                        // for example "Track 1" and "Live now" give "Track 1", two line
                        // separators, then "Live now".
                        if (fMetaData.getStreamTitle().length() > 0) {
                            trackInfoTitle =
                                    fItem.title + newLine + newLine +
                                            fMetaData.getStreamTitle();
                        } else {
                            trackInfoTitle =
                                    fItem.title;
                        }

                        // Stream info block: status, current and unique listeners, peak, maximum
                        // and bitrate, each on its own line, with no separator after the bitrate.
                        info += getString(infoMissing) + newLine;
                        info += getString(R.string.metadata_current_listeners,
                                fMetaData.currentListeners,
                                fMetaData.uniqueListeners) + newLine;
                        info += getString(R.string.metadata_peak_listeners,
                                fMetaData.peakListeners) + newLine;
                        info += getString(R.string.metadata_max_listeners,
                                fMetaData.maxListeners) + newLine;
                        info += getString(R.string.metadata_bitrate,
                                fMetaData.bitrate);

                    } else {

                        trackInfoTitle =
                                fItem.title;
                    }
                    // Artist, album and year are set empty so their sections hide; the description
                    // comes from the item and the scroll starts at the top.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription =
                            fItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(fItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. Each
     * failed check shows its own toast, in this order: external storage not mounted, no playlist,
     * index invalid or item missing, live stream, and, for TYPE_RINGTONE only, isPhoneIdle false.
     * The service gets the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int itemIndex, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {

                    if (!item.type.isLiveStream()) {

                        // isPhoneIdle gates only the ringtone type; notification and alarm sounds
                        // go ahead regardless.
                        if (isPhoneIdle() || type != RingtoneManager.TYPE_RINGTONE) {

                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);

                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);

                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M any app may write system settings, so this returns true there; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * True when there is no TelephonyManager, or when the device reports a phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneIdle() {
        TelephonyManager phoneManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Localised name used in the toasts; any type other than the three RingtoneManager constants
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        int message = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                message = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                message = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                message = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(message);
    }

    /**
     * Shows the share action in the toolbar when shareVisible, and keeps the refresh item only
     * while needRefresh. A spinner requested before the menu existed (progressWhenReady) starts
     * now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareVisible) {
            menu.removeItem(R.id.share);

        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expanding the refresh item shows the spinner. If the menu is not built yet,
     * progressWhenReady is set so onCreateOptionsMenu starts it later; when refreshItem exists the
     * flag is cleared.
     */
    private void showRefreshItem() {
        boolean delayStart = true;
        if (refreshItem != null) {
            delayStart = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressWhenReady = delayStart;
    }

    /**
     * Collapses the spinner if present and clears any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;

        // Shuffle cases apply the mode but leave handled false, and repeat cases do so when there
        // is no playlist, so the superclass's onOptionsItemSelected also receives those items.
        switch (item.getItemId()) {

            case R.id.stop:

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:

                // Refresh keeps the scroll position, then re-expands the list from resources
                // through the manager.
                saveListPosition();
                loadPlaylistFromExpand();
                getStatusText();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:

                shuffleMode = ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:

                shuffleMode = ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:

                String s = "";

                // Share text prefers what the service is playing, even from another list: its
                // now-playing text unless it is no_track, plus the URI for a remote item. Without
                // a service track it describes the playlist's current item, and the app name is
                // the last fallback.
                if (audioService != null && audioService.hasTrack()) {

                    String title =
                            audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem =
                            audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (s.length() > 0) {
                                s += " ";
                            }
                            s += currentItem.uri;
                        }
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem currentItem =
                            playlist.getCurrentItem();
                    s = describeTrack(currentItem);
                }

                if (s.length() == 0) {
                    s = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);

                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries matching the current modes; any mode other than SEQUENTIAL marks
     * shuffle on, and an unmatched repeat mode marks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Scroll position and playback details are stored on every pause so restoreListPosition
        // can return to the same rows.
        saveListPosition();

        configChanging = false;
    }

    /**
     * On returning from the background, an expandable list is refreshed according to the manager's
     * saved status: EXPANDED re-expands from resources, SAVED reloads the file with the 24-hour
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.reset();
            PlaylistStatus status = Audio71264_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromExpand();

            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;

                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is read from the live view only
     * while the info dialog is showing, and written only then; otherwise the key is absent and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a bind is done or in progress, registers the three local
     * receivers, and refreshes the control bar from whatever state is known.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection then does the list
            // reconciliation.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Local broadcasts only reach receivers in this process, and each receiver is
                // created and registered once per start.
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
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

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71264.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateTrackInfoUi();
    }

    /**
     * Teardown mirrors onStart: save an expandable list unless the manager is already saving or
     * expanding, cancel the cache task, unbind, unregister the receivers, drop cached views that
     * onStart will look up again, and stop the spinner.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio71264_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // The blinker is stopped so no more ticks touch the views of a destroyed activity.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Callback from the RecyclerView
     */
    @Override
    public void onItemClick(int track) {

        // A negative index is ignored.
        if (track < 0) {
            return;
        }

        playTrack(track);

        getStatusText();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the activity's list, then, if the adapter has an item there and
     * the service is bound, hands the service the list and starts it on that index. Without a
     * service only the index changes.
     */
    private void playTrack(int track) {

        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", track);
            startService(intent);

            // Dropping the title view makes setTrackTitleText look it up again.
            trackTitleView = null;

            // If the binding has lapsed, the play intent is reused to bind again; otherwise the
            // controls refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateTrackInfoUi();
            }
        }
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }
        Intent intent;
        RepeatMode repeatMode;

        switch (v.getId()) {
            case R.id.play:

                // Play hands the service this list and starts at its current index, or 0 when
                // there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null,
                            Audio71264.this, audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getStatusText();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:

                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:

                // While this list plays, the service skips tracks; otherwise only the activity
                // list's cursor moves and the rows redraw without playback, and with no list a
                // toast appears.
                if (isPlayingPlaylist()) {

                    intent = new Intent(audioService.getPreviousAction(), null,
                            Audio71264.this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:

                if (isPlayingPlaylist()) {

                    intent = new Intent(audioService.getNextAction(), null,
                            Audio71264.this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
            case R.id.indicator_shuffle: {

                String msg = "";
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);

                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }

                applyShuffleMode(shuffleMode, msg);
                break;
            }

            case R.id.indicator_repeat: {

                repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Ends the paused blink and leaves the time text visible.
     */
    private void showNoTrackStatus() {

        if (blinker != null && currentTimeView != null) {
            // Stop the blinker if it is running.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when the argument is true and the
     * service is on this list; for example a true argument while another list plays still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean audioServiceAvailable) {

        boolean isPlaying = (audioServiceAvailable && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a list matching the activity's, whatever its playback state;
     * false while either is missing.
     */
    private boolean isPlayingPlaylist() {

        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Each setter looks its view up lazily and skips silently if the layout lacks it.
     */
    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when the view is missing, so saved state and later checks
        // still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies a shuffle mode to both lists, refreshes the indicator, stores it under
     * "PLAYLIST_MODE" and optionally shows a toast. The service's list is reshuffled only if its
     * order differs from the activity's or there is no activity list; when both fields hold the
     * same list, the first shuffle already changed it, hasSameOrder holds, and it is not shuffled
     * twice.
     */
    private void applyShuffleMode(ShuffleMode shuffleMode, String msg) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {

            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE is tinted with the active colour; SEQUENTIAL gets the shuffle icon back with the
     * inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {

            int color = inactiveColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(color,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's list, refreshes the indicator,
     * stores it under "REPEAT_MODE" and optionally shows a toast.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the active tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {

            int color = inactiveColor;

            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(color,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages are skipped; otherwise the shared Toast gets the new text, and is
     * created on first use.
     */
    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel both go to the same listener, which tells them apart by the button argument,
     * while back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}

/*
 * Shows one fixed audio playlist and plays it through a bound AudioService, with per-track actions
 * for track info, sharing, caching and setting a ringtone, notification or alarm sound. The
 * playlist is built in one of two ways: straight from resource arrays in onCreate, or by
 * Audio71232_PlaylistManager, which takes LOAD, EXPAND and SAVE intents and answers with local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the service and registers three
 * receivers, and onStop undoes both, so every UI update path must cope with audioService and the
 * cached views being null. The playlist field and the service's playlist are compared with
 * matches() throughout, and the controls and progress display only act on the service when the two
 * match. Ringtone-type requests pass through write-settings and storage-permission prompts, and
 * two fields hold the pending request until it completes or is dropped.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator buttons, and its own
 * item-click and context-menu listener for the PlaylistAdapter rows, so all user input arrives in
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio71232 extends AndromoActivity
            implements View.OnClickListener,
                       PlaylistAdapter.ItemClickListener,
                       PlaylistAdapter.ContextMenuListener{
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister all three
     * receivers, so only broadcasts sent inside this process through LocalBroadcastManager reach
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Which ringtone-type request (REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION_SOUND or
     * REQUEST_SET_ALARM_SOUND) is waiting on a permission or settings screen; -1 means none. It is
     * reset to -1 after every outcome, including cancel and denial.
     */
    private int pendingRequestCode;
    /**
     * Playlist position of the track that the pending request applies to, kept alongside
     * pendingRequestCode so it survives the trip through a dialog, the permission prompt or the
     * system settings screen; -1 means none.
     */
    private int pendingRequestArg;

    /**
     * Updates the seek bar, title, time and play/pause buttons from AudioService broadcasts.
     * Registered in onStart and unregistered in onStop, so it only runs while the activity is
     * started.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts concern whatever playlist the service is playing; when that is not this
            // screen's playlist, nothing here is touched, so another screen's playback cannot
            // overwrite this title or seek bar.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant: valueOf
                // throws IllegalArgumentException for an unknown name and NullPointerException
                // when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Playing:
                        // refreshSeekBar re-reads the duration and position from the service and
                        // restarts the one-second progress poll, which stops rescheduling itself
                        // once playback is no longer running.
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        hideProgressBlink();
                        break;

                    // A new track is loading: its now-playing text is shown at once, the pause
                    // button appears, and the time is reset to zero because the duration and
                    // position are not yet meaningful.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives after a
                        // restart, before refreshSeekBar has run, must look the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideProgressBlink();
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which is kept as the idle message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, blinkHelper toggles the visibility of the current-time
                        // text on each tick; any later Playing, Preparing or Stopped state calls
                        // hideProgressBlink, which stops the blinking and makes the text visible
                        // again.
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                // Every state change redraws all rows, so per-row playback indicators follow the
                // service; recyclerView is assumed non-null here because onCreate always assigns
                // it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in the same units that refreshSeekBar used for the seek
                    // bar maximum, so it can be passed straight to setProgress and TimeFormatter.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track message. When the service is stopped
                // and a real title is showing, the title is blanked instead, matching the Stopped
                // branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                // no update needed
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without a message leaves
                // the title unchanged.
                String errorText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
    /**
     * Null whenever it is not registered; onStart checks for null before registering, so a second
     * onStart cannot register a second copy.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Registered for the RINGTONE_SET and ERROR actions of SetRingtoneService; both branches leave
     * the screen unchanged.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no update needed
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                // no update needed
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Applies results from Audio71232_PlaylistManager. A loaded or expanded playlist is read from
     * the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. It is true only when the service
                // has no playlist or is already on this one, so handing over the loaded playlist
                // never takes playback away from a different playlist.
                boolean playAfterLoad = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Captured before the swap so the loaded playlist takes on the modes the user has
                // now. getRepeatMode and getShuffleMode prefer the saved preferences and only fall
                // back on the current playlist field.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager's current playlist is shared static state. A null value leaves the
                // screen as it was; only a non-null value replaces the field.
                Playlist mp = Audio71232_PlaylistManager.getCurrentPlaylist();
                if (mp != null) {
                    playlist = mp;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // syncServicePlaylist runs before refreshList so the new instance already
                    // carries the service's current index and playback state when the adapter
                    // draws it.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the playlist, now with the current modes and index, back through the
                    // manager's SAVE action.
                    savePlaylist();
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshSeekBar();
                    // After a reload while the service is paused on this playlist, the time
                    // display starts blinking again to show the paused state.
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no saved playlist within the allowed age, so the playlist is
                // built again from the resource arrays; expandPlaylist also starts the refresh
                // spinner.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that no save is sent here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean playAfterLoad = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist mp = Audio71232_PlaylistManager.getCurrentPlaylist();
                if (mp != null) {
                    playlist = mp;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager has no playlist, so a finished expansion never leaves
                // the refresh spinner running.
                hideRefreshItem();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no update needed
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra has no Audio71232 segment in its name, unlike the action names;
                // it must match what the manager puts in the error broadcast.
                String errorCodeText = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (errorCodeText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(errorCodeText);
                    switch (errorCode) {
                        // Only a failed expansion affects this screen: the spinner started by
                        // expandPlaylist is stopped. Other error codes are ignored.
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
    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so every use first checks for null.
     */
    private AudioService audioService;
    /**
     * The playlist this screen shows. It can be a different instance from the service's playlist;
     * matches() decides whether they are the same list, and onServiceConnected swaps in the
     * service's instance when they are.
     */
    private  Playlist playlist;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while the first bind is still pending.
     */
    private boolean bindRequested;
    private SeekBar seekBar;
    /**
     * Built in the constructor and posted by refreshSeekBar; it reposts itself every 1000 ms only
     * while the service reports that it is playing.
     */
    private Runnable progressRunnable;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. playTrack
     * binds again when it is false.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * These four flags decide which entries the track context menu offers and whether the matching
     * actions run; the constructor sets all of them to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareItemVisible;
    /**
     * The refresh menu item, kept only when refreshNeeded was true as the menu was created; null
     * before the menu exists or when refresh is removed, in which case spinner requests are
     * deferred through refreshSpinning.
     */
    private MenuItem refreshItem;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection audioConnection;
    private ServiceConnection audioCacheConnection;

    protected RecyclerView recyclerView;

    private int primaryColor;
    private int iconTintColor;
    /**
     * Copy of the last text given to setTrackTitle. It is saved across recreation and compared
     * with the no_track string to decide when the title may be overwritten or cleared.
     */
    private String statusText;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It picks the
     * loading path in onCreate and onRestart and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * True only for a fresh launch that did not come from a notification; it is cleared once a
     * start has been attempted, so playback is triggered at most once.
     */
    private boolean autoPlayOnStart;

    private static boolean enabled = true;

    // status variables
    private boolean resumingFromRetain;
    /**
     * Records a request to show the spinner that came before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Read from the AutoPlayTrack intent extra on a fresh start. It is consumed by refreshList or
     * by onServiceConnected, whichever first sees both a playlist and a bound service.
     */
    private int autoPlayTrack; // -1 means don't change playback status

    protected LinearLayoutManager layoutManager;

    int appNameResId;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the message instead of
     * queuing several.
     */
    private Toast toast;

    /**
     * Background colour from onToolbarSwatchReady, also painted on the music controls.
     */
    private int toolbarColor;

    /**
     * True while the track info dialog is up. It is saved so that a recreated activity loads the
     * playlist and prepares the dialog again; the dialog's OK and cancel handlers clear it.
     */
    boolean trackInfoShowing;
    /**
     * Track whose info is being fetched for the progress dialog; null when no fetch is pending. It
     * is saved as a Parcelable so a fetch can start again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Background metadata task for pendingItem; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream uri that isTrackInfoChanged compares against; saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog; captured in onSaveInstanceState, applied by
     * onPrepareDialog, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation;
    /**
     * Shared helper that isParentReachable asks whether a parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

    /**
     * Dialog ids for showDialog: 2 shows the filled-in info, 3 shows progress while the info is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Values 1 to 3 serve as pendingRequestCode, as the storage-permission request code and as the
     * switch keys in onRequestPermissionsResult; 50 identifies the return from the system
     * write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71232_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array instead of being hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String analyticsEventKey() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets defaults and builds the progress runnable, both ServiceConnections and the blink timer
     * before onCreate, so they exist before any bind or UI event and can reach the activity's
     * fields.
     */
    public Audio71232() {
        appNameResId = -1;
        lastBadHtml = null;
        pendingItem = null;
        infoTask = null;

        pendingRequestCode = -1;
        pendingRequestArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;

        // applyThemeColor, called at the end of onCreate, replaces both colours before they tint
        // any icon.
        primaryColor = -536870913;
        iconTintColor = -536870913;
        serviceBound = false;
        bindRequested = false;

        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareItemVisible = true;

        displayRotation = -1;

        // Polls the service once a second while it plays. When the service stops or pauses the
        // runnable does not repost, so refreshSeekBar or a Playing broadcast must start it again.
        progressRunnable = new Runnable() {
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // The service reports -1 when it has no position; setProgress(-1) is
                        // clamped by the SeekBar to its minimum, and the time shows "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            // continue reporting time
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };

        autoPlayTrack = -1;

        // Bind callback for AudioService. On connect it matches the service's playlist with this
        // one and may start autoplay, which refreshList may already have done if the playlist
        // arrived first.
        audioConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // cast the IBinder and get AudioService instance
                ServiceBinder binder = (ServiceBinder)service;
                // The binder only holds a reference to the service, so the result is null-checked
                // below before use.
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                refreshSeekBar();
                if (audioService != null
                        && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
                // If the service holds no tracks it receives this playlist with autostart off. If
                // it already plays the same list, its instance is adopted so the current index and
                // state carry over, and the adapter is pointed at it. A different playlist is left
                // playing.
                if (playlist != null && audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        if (playlist.matches(currentPlaylist)) {
                            // same playlist is playing
                            playlist = currentPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter
                                    = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }

                    // Autoplay may only start when the service is stopped, or paused on a
                    // different playlist. For example, reopening the screen while the service is
                    // paused on this playlist gives false, so the paused track is not restarted.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    // An explicit autoPlayTrack wins over autoPlayOnStart. Both flags are cleared
                    // even when playback may not start, so a later reconnect cannot trigger it
                    // again.
                    if (autoPlayTrack >= 0) {
                        // set actual playback position, autostart, and clear autoplay flags
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        // set actual playback position, autostart, and clear autoplay flags
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }

                // Called after the service is known because getShuffleMode and getRepeatMode fall
                // back on the service when preferences and playlist give nothing.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        // Bind callback for AudioCacheService; keeps the service for the caching, reset and delete
        // context actions.
        audioCacheConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // cast the IBinder and get AudioCacheService instance
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;

                // The shared "audio_cache.dat" file is loaded first; then "Audio71232_cache.dat"
                // is passed to mergeAndDelete.
                audioCacheService.load("audio_cache.dat");

                audioCacheService.mergeAndDelete("Audio71232_cache.dat");
            }

            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // A disconnect also clears cacheConnection, along with cacheBound.
                cacheConnection = null;
            }
        };

        titleBlinkOn = false;
        // Each tick flips the current-time view between visible and invisible, making it blink;
        // titleBlinkOn holds which way the next tick goes. Ticks before the view has been found do
        // nothing.
        blinkHelper = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first because it installs the content view that every
        // findViewById below relies on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71232_activity_title);

        // The controls layout is inflated into the ViewStub; if inflation returns no view, the
        // stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id declared in their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found by updatePlayPauseButtons, so they are looked up
        // only when still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton
                = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used later without null checks, so the layout must contain
        // R.id.recycler. A fixed size lets the RecyclerView skip re-measuring itself when rows
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused by the share actions.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoredShowTrackInfo = false;
        if (savedInstanceState != null) {
            // The playlist must be available when either the info dialog was open or a fetch was
            // in progress; both cases force a fresh load further down.
            restoredShowTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoredShowTrackInfo;

            // Each key read here must match the key written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoredShowTrackInfo |= pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, before the service reconnects and refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoplay-related variables
        boolean hasAutostartArg = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the
            // requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            // If coming from a notification, don't auto start
            hasAutostartArg = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification, or any recreation, does not autoplay.
        autoPlayOnStart = savedInstanceState == null && !hasAutostartArg;

        // While the manager is still loading or expanding, no new request is sent. A fresh
        // instance recomputes whether refresh is needed, and an expansion in progress turns the
        // spinner on, which is deferred until the menu exists.
        if (Audio71232_PlaylistManager.isLoadingOrExpanding(this)) {
            // trigger a refresh if the activity is restarting
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this, R.array.Audio71232_track_types, R.array.Audio71232_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio71232_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio71232_track_types, R.array.Audio71232_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // load playlist if there is one, or expand if not
                long maxCacheAgeMs = 24 * 60 * 60 * 1000;
                if (trackInfoShowing || restoredShowTrackInfo) {
                    // if opening track info, always load the playlist so that there's something
                    // to show
                    maxCacheAgeMs = 0;
                }
                // The reply arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver; the second one leads to expandPlaylist.
                loadPlaylist(maxCacheAgeMs);
            } else {
                // non-automatic playlist; initialize from local files
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                // The same id is set in expandPlaylist, so both paths produce playlists that
                // matches() can compare with the service's playlist.
                exp.id = "Audio71232/playlist_496147_504518_71232";
                Playlist.PlaylistExpander filled = exp.fromResources(this, R.array.Audio71232_track_files,
                        R.array.Audio71232_track_titles,
                        R.array.Audio71232_track_descriptions, R.array.Audio71232_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = this.getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        }

        // set intent volume control to stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create ad view
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Get the display so we can detect rotations later
        Display defaultDevice
                = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDevice != null) {
            displayRotation = defaultDevice.getRotation();
        }

        // -1 makes applyThemeColor take the primary colour from the toolbar theme;
        // onToolbarSwatchReady may replace it later.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // -1 means no swatch colour; otherwise the colour is stored and painted on the controls
        // background. The text colour is applied either way, and -1 again means the theme colour.
        if (backColor != -1) {
            // cache background color and apply later on if needed
            toolbarColor = backColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Sends LOAD to the manager with the playlist file name and maximum age. The answer comes back
     * as a local broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        // ask service to load existing playlist or create/update it
        Intent loadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.action.LOAD",
                null, this, Audio71232_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71232_playlist.json");
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAgeMillis);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // Start playlist expander service--sends more playlist notifications
        Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71232_PlaylistManager.class);
        // The manager's current playlist is set to a playlist built with this screen's id, modes
        // and owner class, without the resource arrays, before the service starts; the arrays
        // travel as resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71232/playlist_496147_504518_71232";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio71232_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71232_track_files);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71232_track_titles);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71232_track_descriptions);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71232_track_types);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71232_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED branch does not send
        // its own save.
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is stopped again by PLAYLIST_EXPANDED, by an ERROR_EXPANDING error, or in
        // onStop.
        showRefreshItem();
    }

    /**
     * Moves the playing position into a new playlist before giving it to the service. If the
     * service holds a different list, it returns without handing anything over. With no service
     * playlist, the new one is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Only when the service's playlist is not equal to this screen's current playlist
                // object is the position worked out again; in either case the service's playback
                // state is copied below.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // same playlist is playing; move position
                    int currentPosition = currentPlaylist.getCurrentIndex();
                    if (currentPosition == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentPosition),
                                    audioService.getCurrentItem())) {
                        // current position is not the playing track; update
                        // current index
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Otherwise the playing track is searched in the new list by item,
                            // then by uri. A track in neither gives -1, which isValidIndex
                            // rejects, so the new list keeps its own index.
                            currentPosition = newPlaylist.indexOf(currentTrack);
                            if (currentPosition == -1) {
                                // try to get index by track ID
                                currentPosition = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Attaches the playlist to the adapter, creating the adapter the first time, and restores the
     * saved scroll position. The autoplay logic matches onServiceConnected, so playback starts
     * once both the playlist and the service are present, whichever is ready last.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist,
                            R.layout.audio_list_row_audio71232));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean mediaArrayMatch = playlist.matches(audioService.getPlaylist());

                // if track is autoplaying, set actual playback position
                if (audioService.isStopped()
                        || (audioService.isPaused() && !mediaArrayMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean mediaArrayMatch = playlist.matches(audioService.getPlaylist());

                // if not playing, autostart, and clear autoplay flags
                if (audioService.isStopped()
                        || (audioService.isPaused() && !mediaArrayMatch)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Named preferences that hold the shuffle and repeat modes; the scroll position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime check for writing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when getPrefs does, and defaults to OFF when no mode is
        // stored, so the saved preference nearly always decides and the playlist and service are a
        // fallback.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            repeatMode = playlist != null
                    ? playlist.repeatMode
                    : audioService != null
                    ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            playlistMode = playlist != null
                    ? playlist.shuffleMode
                    : audioService != null
                    ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that is not a ShuffleMode constant makes valueOf throw; without a
            // stored value SEQUENTIAL is used.
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return playlistMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // restore scroll position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // save current list position and player state
        if (layoutManager != null) {
            // The first fully visible row is stored; when none is fully visible, for example with
            // an empty list, NO_POSITION is turned into 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Stores the playback state and current index along with the scroll
                        // position; commit writes synchronously, before onPause returns.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void refreshSeekBar() {
        // Looked up on each call because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or while it plays another playlist, the bar is disabled and
            // reset, the title shows no_track, and all rows are redrawn so none shows as current.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // change states
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideProgressBlink();

                // force button refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Only a service with a track supplies a duration; setMax uses it so progress and
                // position share one scale.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // force current line refresh
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // reset time
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // force duration update
                    duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" instead of formatting -1.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second progress poll; it ends by itself once the service
                    // stops playing.
                    if (audioService.isPlaying()) {
                        // report time
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // set listener after we set the time
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only drags by the user are handled. They seek the service only while it
                        // plays this playlist; otherwise the time text alone follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // change states
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // ask service to save playlist
        Intent saveIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.action.SAVE",
                null, this, Audio71232_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71232_playlist.json");
        // The manager saves its static current playlist, so this playlist is put there before the
        // SAVE intent is started.
        Audio71232_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expanded playlists are refreshed on return. An EXPANDED status expands again; SAVED
        // reloads with a one-day limit (1000 * 60 * 60 * 24 = 86,400,000 ms); any other status
        // leaves the playlist alone.
        if (playlistExpandable) {
            // ask service to refresh playlist if necessary
            AdHelper.reset();

            switch(Audio71232_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    loadPlaylist(1000 * 60 * 60 * 24);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // save values we might need later
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. bindService delivers the intent to the service's onBind, not
        // onStartCommand, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(
                    "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already registered, with the set of actions its
        // onReceive handles.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle state right away; the bind callback calls refreshSeekBar again once the
        // service is known.
        refreshSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the same file do not overlap.
        if (playlistExpandable && !Audio71232_PlaylistManager.isSavingOrExpanding(this)) {
            // trigger save of playlist; don't wait for it to finish here
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cleared so the next use looks the views up again; setTrackTitle and refreshSeekBar both
        // do this when the fields are null.
        titleView = null;
        seekBar = null;

        // Stops the spinner and clears refreshSpinning.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata task before the activity goes away; unbinding already
        // happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinkHelper != null) {
            // Stops the blink timer so it no longer toggles the current-time view.
            blinkHelper.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // save scroll position
        saveScrollPosition();

        resumingFromRetain = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // remember that the state is being retained
        resumingFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is in progress; onCreate reads the key back
        // and treats a non-null item as a reason to show track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the dialog only while it is shown; otherwise the last
        // stored value is not saved.
        if (trackInfoShowing && trackInfoView != null) {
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
        // The spinner request and refresh flags are saved so a recreated menu shows the same
        // refresh state.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs each time one of the two dialogs is shown. For track info it fills the views from the
     * stored fields; for the progress dialog it starts the background fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleTextView
                            = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title text.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistBar = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView
                            = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field has a heading, a divider line and a text view; an empty
                    // value hides all three so no empty section is left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistBar != null) {
                            artistBar.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistBar != null) {
                            artistBar.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumBar = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView
                            = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumBar != null) {
                            albumBar.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumBar != null) {
                            albumBar.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearBar = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView
                            = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearBar != null) {
                            yearBar.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearBar != null) {
                            yearBar.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView
                            = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descBar = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView
                            = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.VISIBLE);
                        }
                        if (descBar != null) {
                            descBar.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView
                                = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description has been
                                // laid out; scrolling before layout would have no content height
                                // to scroll over.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.GONE);
                        }
                        if (descBar != null) {
                            descBar.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog's prepare step is what starts the fetch, so
                // showDialog(DIALOG_GETTING_TRACK_INFO) must follow setting pendingItem.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // don't start a new request if we've already got the info for this URL
                        if (!isTrackInfoChanged(item.uri)) {
                            showTrackInfo(item, TrackMetadata.empty());
                            break;
                        }

                        pendingItem = item;
                        // The stream task and the file callbacks get the activity and the item,
                        // and report back through showTrackInfo.
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio71232MetadataListener(this, item));
                        Audio71232.this.infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        pendingItem = item;
                        TrackInfoCallback metadataHandler = new Audio71232TrackInfoLoadedCallback(this, item);
                        // Asset paths are relative to playlist.folder when the playlist and its
                        // folder are set. openFd throws for a missing asset, and
                        // also for one stored compressed in the package.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataHandler);
                            Audio71232.this.infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3";
                                // a null or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName
                                        : fileName;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                // On failure the task and item are cleared so no stale fetch
                                // remains, and the dialog is closed with an error toast.
                                e.printStackTrace();
                                Audio71232.this.infoTask = null;
                                Audio71232.this.pendingItem = null;
                                if (handler != null) {
                                    // Posted so that the progress dialog is removed after this
                                    // prepare call has returned, not while it is still being
                                    // prepared.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(
                                                    Audio71232.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            break;
                        }
                        // Anything that is not a packaged asset is read by FileMetadataTask from
                        // its uri string.
                        FileMetadataTask fileTask = new FileMetadataTask(metadataHandler);
                        Audio71232.this.infoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // closed with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(
                                        Audio71232.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

        }
    }

    /**
     * Called with the fetched metadata. Task state is cleared at once and the UI work is posted to
     * the handler, so it runs on the thread that created the activity.
     */
    void showTrackInfo(
            final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title = item.title;
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // three sections.
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";
                    String desc = item.description;

                    // Null or empty metadata keeps the item's own title and description and leaves
                    // the listener statistics blank.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        // build stream title with playing track info if exists
                        if (metadata.getStreamTitle().length() > 0) {
                            // For example, item "Radio" with stream title "Song" gives "Radio", a
                            // blank line, then "Song".
                            title = item.title
                                    + newline
                                    + newline
                                    + metadata.getStreamTitle();
                        }

                        // build shoutcast string
                        StringBuilder buf = new StringBuilder();
                        // A non-zero online value picks the online status text; then listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        buf.append(getString(metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        buf.append(newline);
                        buf.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners));
                        buf.append(newline);
                        buf.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        buf.append(newline);
                        buf.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners));
                        buf.append(newline);
                        buf.append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));

                        shoutcast = buf.toString();
                    }

                    Audio71232.this.trackInfoTitle = title;
                    Audio71232.this.trackInfoArtist = artist;
                    Audio71232.this.trackInfoAlbum = album;
                    Audio71232.this.trackInfoYear = year;
                    Audio71232.this.trackInfoShoutcast = shoutcast;
                    Audio71232.this.trackInfoDescription = desc;
                    Audio71232.this.trackInfoScrollY = 0;
                    Audio71232.this.trackInfoShowing = true;

                    // The fields are assigned first because onPrepareDialog reads them when
                    // showDialog runs.
                    Audio71232.this.showDialog(DIALOG_TRACK_INFO);
                    Audio71232.this.isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    private boolean isTrackInfoChanged(String url) {
        // True only for a non-null url that differs from lastBadHtml; a null url gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once and reused until removeDialog, so showing it again runs
        // onPrepareDialog but not this method.
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // If user dismisses the progress alert, cancel the background info
                        // task too.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlgInterface, int what) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // shown again after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlgInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                String shareNowPlaying = "";
                // With a current service track, the share text is the listening_to string around
                // the now-playing text, plus the uri for remote items. Without one it uses the
                // playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareNowPlaying = getString(
                                R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareNowPlaying.length() > 0) {
                            shareNowPlaying += " ";
                        }
                        shareNowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    shareNowPlaying = buildNowPlayingText(track);
                }
                // When nothing else gave text, the share says the user is listening to the app
                // itself.
                if (shareNowPlaying.length() == 0) {
                    shareNowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareNowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list can return to it after the
                // expansion redraws the rows.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Both shuffle entries leave handled false, so the base class also receives the
                // item after the mode has changed.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one they fall through to the base class.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // A handled item returns true; anything else is passed to the base class.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                // Marks the submenu entry for the current mode as checked, so the menu always
                // shows the saved preference.
                int current = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem currentItem = subMenu.findItem(current);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                // Starts from the OFF entry and switches to single or all for the other modes.
                int current = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        current = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        current = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currentItem = subMenu.findItem(current);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as a toolbar action with its icon; otherwise it is removed from
        // the menu.
        if (shareItemVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshing is possible; a spinner request made before
        // the menu existed is replayed now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    private void showRefreshItem() {
        // Expands the refresh item's action view when the item exists; otherwise refreshSpinning
        // records the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the action view if the item exists and always clears refreshSpinning, so no
        // deferred request survives.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void setTrackTitle(String text) {
        // cache most recent value for updates
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Assigned in the constructor; stopped by hideProgressBlink and onDestroy.
     */
    private BlinkTimer blinkHelper;
    private boolean titleBlinkOn;

    private void hideProgressBlink() {
        // Acts only once the current-time view has been found; making it visible stops a blink
        // from leaving the time hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the saved preference; the toast
     * is shown only for non-empty text, and the menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Shuffling the local playlist happens first so the service's playlist can be compared
            // with the new order.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist boundPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (boundPlaylist != null) {
            boundPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is only reshuffled when its order differs from this playlist.
                // When both are the same instance, the shuffle above already reordered it,
                // hasSameOrder is true, and it is not shuffled twice.
                if (playlist == null || !boundPlaylist.hasSameOrder(playlist)) {
                    boundPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", playlistMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton
                = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(playlistMode) {
                // SEQUENTIAL and any other value restore the plain shuffle drawable with the muted
                // tint; SHUFFLE keeps the drawable and uses the primary colour.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton
                = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS get the
                // primary colour, OFF the muted tint.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Empty text shows nothing; otherwise the single toast is reused and its text replaced.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        analyticsEventKey();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the adapter lookup, so the playlist points at the chosen
            // track even when no row item is found.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track == null) {
            // no current track object, so don't do anything with the bindings
            return;
        }

        // The service gets this playlist with autostart off, and the play intent names the track
        // index. titleView is cleared so the next title update finds the view again.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            titleView = null;

            // If the service is not bound yet, the play intent also binds it; otherwise the seek
            // bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play sends the playlist's current index, or 0 without a playlist; the service receives
        // this playlist first, so play always applies to this screen's list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                analyticsEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // only the local index moves and the rows are redrawn, so the highlight changes
            // without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            // The shuffle button toggles between the two modes and confirms the change with a
            // toast.
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's playlist matches this one, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private String getRingtoneTypeName(int type) {
        // Gives the display name for the three RingtoneManager types; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. The group id carries the action and the
        // item id carries the position, which is how onContextItemSelected finds the track.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_TRACK_INFO,
                        position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone type.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION_SOUND,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_ALARM_SOUND,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids of the track context menu, matched in onContextItemSelected; the item id of each
     * entry is the track position.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_STREAM_CACHE = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_CACHE = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_NOW = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE = 19;

    private CacheSession cacheConnection;
    /**
     * Created with the activity, so posted runnables run on the main thread and may touch views
     * and dialogs.
     */
    private final Handler handler = new Handler();

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position; -1 is passed straight to the base class.
        int index = menuItem.getItemId();
        if (index != -1) {
            Intent sendIntent;
            switch (menuItem.getGroupId()) {
                case CONTEXT_SHARE:
                    sendIntent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String nowPlaying = buildNowPlayingText(track);
                                // If no text was built, the share falls back to listening to the
                                // app name.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case CONTEXT_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Setting a ringtone type needs write-settings access first; without it
                        // the system settings screen is requested, and onActivityResult continues
                        // the request afterwards.
                        if (canWriteSettings()) {
                            requestSaveTrack(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;

                case CONTEXT_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveTrack(REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case CONTEXT_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveTrack(REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Only records the item; the progress dialog's prepare step starts the
                            // fetch.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Live streams and items that cannot be downloaded are skipped. Without a
                        // bound cache service, the download is started through an intent with
                        // autoplay off.
                        if (item != null
                                && item.isDownloadable()
                                && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadSimple(item.uri);
                            } else {
                                // no service yet; start downloading without auto-play
                                sendIntent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null, // URI
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                sendIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        item.uri);
                                sendIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
                                        false);
                                startService(sendIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_STREAM_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null
                                && item.isDownloadable()
                                && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). The platform treats PendingIntents with equal
                            // intents and equal request codes as one, ignoring extras, so shared
                            // codes would overwrite each other's extras.
                            int cacheIntentRequest = IdGenerator.next();
                            Playlist mp = playlist;
                            PendingIntent cacheService = null;
                            String trackTitle = item.title;
                            // Create intent to play on service
                            Intent cacheIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                    null, // URI
                                    Audio71232.this,
                                    AudioService.class);
                            cacheIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                                    index);
                            cacheIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (mp != null) {
                                cacheIntent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", mp.id);
                            }
                            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio71232_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE",
                                        trackTitle);
                            }
                            // A nested PendingIntent that loads the saved playlist file is
                            // attached, with its own request code, so it stays separate from the
                            // play intent's extras.
                            Intent playlistLoadIntent = Audio71232_PlaylistManager.createLoadIntent(
                                    this, "Audio71232_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    playlistLoadIntent,
                                    0);
                            cacheIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            cacheService = PendingIntent.getService(
                                    this,
                                    cacheIntentRequest,
                                    cacheIntent,
                                    0);

                            // With a bound cache service the download gets the play PendingIntent
                            // directly; otherwise the cache service is started with autoplay on
                            // and the PendingIntent as an extra.
                            if (cacheService != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            item.uri,
                                            false,
                                            true,
                                            cacheService);
                                } else {
                                    // no service yet; start caching with auto-play
                                    sendIntent = new Intent(
                                            "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null, // URI
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    sendIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                            item.uri);
                                    sendIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
                                            true);
                                    sendIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                            cacheService);
                                    startService(sendIntent);
                                }
                                analyticsEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        Audio71232.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_CANCEL_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case CONTEXT_PLAY:
                case CONTEXT_PLAY_NOW:
                    playTrack(index);
                    analyticsEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_PAUSE:
                    // Pause and stop are sent only when the service plays this playlist and the
                    // chosen row is its current track.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        sendIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(sendIntent);
                    }
                    break;

                case CONTEXT_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        sendIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(sendIntent);
                    }
                    break;

                case CONTEXT_RESET:
                    if (audioService != null && playlist != null) {
                        boolean mediaArrayMatch = playlist.matches(audioService.getPlaylist());
                        boolean sameTrack = false;
                        // The chosen row counts as the playing track only when the playlists match
                        // and the index is current; then playback is rewound to 0 as well as
                        // clearing the cached progress.
                        if (mediaArrayMatch) {
                            // player is playing from this playlist if the playlist is a
                            // match and the playback position matches.
                            if (playlist.isCurrentIndex(index)) {
                                sameTrack = true;
                            }
                        }
                        boolean reset = false;
                        if (sameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Without a bound cache service, the delete request is started through
                            // an intent carrying the uri.
                            if (audioCacheService != null) {
                                audioCacheService.delete(item.uri);
                            } else {
                                // no service yet; start the service to delete the file
                                sendIntent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                        null, // URI
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                sendIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        item.uri);
                                startService(sendIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Example: title "Intro", artist "Band", no album, year "1999" gives "Intro (Band, 1999)".
     * Remote items add their uri after a space. An item with no title gives its uri alone. The
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem current) {
        String title = "";
        if (current != null) {
            String currentTitle = current.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String artist = current.artist;
                String album = current.album;
                // The genre name holds the item's year.
                String genre = current.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                // The bracket opens only when at least one of artist, album or year exists. For
                // example, no artist, album "LP" and year "2001" give "Title (LP, 2001)".
                String metaCurrent = (hasArtist || hasAlbum || hasGenre)
                        ? currentTitle + " ("
                        : currentTitle;

                if (hasArtist) {
                    metaCurrent += artist;

                    if (hasAlbum) {
                        metaCurrent += ", " + album;

                        if (hasGenre) {
                            metaCurrent += ", " + genre;
                        }
                    } else if (hasGenre) {
                        metaCurrent += ", " + genre;
                    }
                } else if (hasAlbum) {
                    metaCurrent += album;

                    if (hasGenre) {
                        metaCurrent += ", " + genre;
                    }
                } else if (hasGenre) {
                    metaCurrent += genre;
                }

                if (hasArtist || hasAlbum || hasGenre) {
                    metaCurrent += ")";
                }

                title = metaCurrent;

                if (current.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += current.uri;
                }
            } else {
                // A title-less item with a null or empty uri leaves the text empty, so only the
                // listening_to wording remains.
                String currentId = current.uri;
                if (currentId != null && currentId.length() > 0) {
                    title = current.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private void requestWriteSettings(int requestCode, int requestArg) {
        // Kept until the settings screen returns or the user declines.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for granting this package write-settings access;
                        // its result arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the pending request so a later settings result does
                        // nothing.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults array, as when the prompt is interrupted, counts as
                // denied; the track position comes from pendingRequestArg.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Every outcome clears the pending request, including unknown codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Write access is checked again on return. When granted with a request still pending,
            // the request continues to the storage-permission step; otherwise the request is
            // dropped.
            if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestSaveTrack(pendingRequestCode, pendingRequestArg);
                }
             } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestSaveTrack(int requestCode, int requestArg) {
        // Stored because the storage-permission prompt answers later, in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        // requesting external write permission
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // show dialog if we should explain this to the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio71232.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
            }
            return;
        }

        // With permission already granted the request runs at once and the pending fields are
        // cleared.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setAsRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setAsRingtone(int position, int type) {
       // Checks in order: storage mounted, a playlist present, a valid index, not a live stream,
       // and telephony for the ringtone type. Each failure shows a toast and stops.
       if (Audio71232.isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                // An invalid position leaves track null, which leads to the could-not-get-item
                // toast below.
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                        .show();
                    return;
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                    .show();
                return;
            }

            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // SetRingtoneService receives the track, the playlist folder and the ringtone type;
            // its outcome is broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service is on this playlist; in every other
        // case play is shown.
        boolean isCurrentPlaylist = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColor(int textColor) {
        // -1 means the primary colour comes from the toolbar theme; if that theme attribute is
        // missing, primaryColor keeps its previous value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }
        // The shuffle and repeat indicators use a muted version of the primary colour when a
        // toolbar theme exists.
        iconTintColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTintColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The pause button is tinted with the primary colour, like play.
        ImageView stopIcon = (ImageView)findViewById(R.id.pause);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback, in the background. It returns whether any record changed, and onPostExecute then
     * redraws the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71232 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] parms) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With manual caching off, fileExists is always false, so every record marked
                // downloaded is unmarked.
                boolean manualCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean mediaArrayMatch = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service plays a different playlist, AudioItem.empty() is used, so
                    // no item counts as the current track.
                    AudioItem nowPlayingItem
                            = mediaArrayMatch
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean sameTrack = item.isSameAs(nowPlayingItem);
                            boolean isCached = activity.audioCacheService.contains(id);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                // A record flagged as downloaded whose file is gone is unflagged.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = manualCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                                ? new File(activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName)
                                                    ).exists()
                                                : false;
                                    if (!fileExists) {
                                        // user deleted the file from storage
                                        activity.audioCacheService.setDownloaded(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = manualCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                                ? new File(activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName)
                                                    ).exists()
                                                : false;
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        // user deleted the file from storage
                                        activity.audioCacheService.setStatus(id,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued items start downloading unless
                                // they are live streams or cannot be downloaded.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!mediaArrayMatch
                                            || !sameTrack) {
                                        // not the current track but it thinks it's playing;
                                        // clear that status.
                                        activity.audioCacheService.setStatus(
                                                id, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while it plays,
                            // PAUSED while paused, and left unchanged when stopped.
                            if (mediaArrayMatch && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(id,
                                            activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(id,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. The continue statements skip
                    // items with nothing to change, so updated stays false for them.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean isCached = activity.audioCacheService.contains(id);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = manualCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                                ? new File(activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName)
                                                    ).exists()
                                                : false;
                                    if (fileExists) {
                                        // nothing to do
                                        continue;
                                    }
                                    // user deleted the file from storage
                                    activity.audioCacheService.setDownloaded(id, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = manualCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                                ? new File(activity.audioCacheService.getFilePath(
                                                              cacheItem.fileName)
                                                    ).exists()
                                                : false;
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        // user deleted the file from storage
                                        activity.audioCacheService.setStatus(id,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A true result redraws all rows; a false result or a cancelled task leaves the list
            // as it is.
            boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays, or has
 * Audio71310_PlaylistManager load or expand it, and binds to AudioService for playback and
 * AudioCacheService for downloaded copies. It mirrors playback into a seek bar, time labels, a
 * title and play/pause buttons. The manager and the audio service report back through local
 * broadcasts, which PlaylistManagerReceiver and AudioServiceReceiver turn into playlist hand-overs
 * and UI updates. Service bindings and receivers are created in onStart and released in onStop, so
 * UI helpers check for a missing service, playlist or view before acting. Shuffle and repeat
 * choices are kept in shared preferences, and actions that need the write-settings or storage
 * permission keep their track and type in pending fields until the permission result arrives.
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
 * The adapter reports row taps through ItemClickListener and long presses through
 * ContextMenuListener, and the transport buttons use View.OnClickListener, so all three kinds of
 * input come back into this activity.
 */
public class Audio71310 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static and shared by every instance of the screen; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView playlistView;
    private Playlist playlist;
    protected LinearLayoutManager playlistLayoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it while the dialog is
     * showing, onPrepareDialog reapplies it once the description is laid out, and every new track
     * info display resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * True only when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only
     * while this flag is set, and the flag survives rotation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh progress should be shown even though the menu item did not exist
     * yet; onCreateOptionsMenu calls showRefreshProgress again once the item has been found.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    /**
     * Both pending fields use -1 for "nothing pending". They carry a ringtone request across the
     * rationale dialog, the system settings screen and the permission callback, and they are
     * cleared on cancel, on refusal and after the result is handled.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private int barColor;
    /**
     * Both tints start as the same translucent white and are replaced by applyThemeColors once the
     * toolbar theme or swatch color is known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set only on a fresh launch that did not come from the notification. The first place that has
     * both a playlist and a bound service (the service connection or refreshPlaylistAdapter) uses
     * it to start track 0, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Holds a stream uri that isNewHtml compares against; a live stream whose uri equals it skips
     * the metadata fetch and shows empty metadata. It is written to and read back from the saved
     * instance state.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoYear ;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioBound is true only between onServiceConnected and onStop or a disconnect. bindRequested
     * stops onStart and playTrack from issuing a second bind while one is still in flight; both
     * are cleared together after unbinding in onStop.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private int displayRotation = -1;
    /**
     * Static, so the value is shared by every instance of this activity.
     */
    private static boolean initialized = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChangeRetained;
    private boolean blinkVisible = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The track whose details are being fetched for the track info dialog. onSaveInstanceState
     * keeps it as a Parcelable, and onCreate treats a restored value as "track info is showing",
     * which changes the playlist load cutoff.
     */
    AudioItem pendingTrack;
    /**
     * Holds whatever text was last passed to setTrackTitle. Receivers compare it with the "no
     * track" string to decide whether a real title is shown, and it is saved so the title survives
     * recreation.
     */
    private String statusText ;
    private CacheSession audioCacheListener ;
    /**
     * onStop cancels and clears this task; CacheSyncTask checks isCancelled inside its loops so a
     * cancelled run stops early.
     */
    private CacheSyncTask syncTask;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start, or -1. It
     * takes precedence over autoPlayPending and is cleared after the first attempt to play it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Whichever metadata task is running for the track info dialog; onDestroy and the progress
     * dialog's cancel listener cancel it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;


    /**
     * Group ids for context menu entries. Each entry's item id is the track index, so
     * onContextItemSelected gets the action from getGroupId and the track from getItemId.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK_2 = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * The track info entry uses group 6, which lies between the sharing group and the download
     * groups.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult; it does not
     * clash with the storage permission request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids used with the framework's managed dialogs: showDialog creates through onCreateDialog and
     * refills through onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 60 * 60 * 1000 gives 3,600,000 ms per hour, and 24 of those give 86,400,000 ms per day.
     */
    private static final long MILLISECS_PER_HOUR = 60 * 60 * 1000L;
    private static final long MILLISECS_PER_DAY = MILLISECS_PER_HOUR * 24;

    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    
    /**
     * Key under which refreshSpinning is saved, so a spinner that was waiting for its menu item
     * still appears after recreation.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * These codes serve both as permission request codes and as pendingRingtoneType values;
     * handleStoragePermission and onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    /**
     * The playlist file is passed to the manager for loading, saving and expanding; the cache file
     * is loaded on every cache service connection, and the legacy cache file name is passed to
     * mergeAndDelete right after.
     */
    private static final String PLAYLIST_FILENAME = "Audio71310_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String LEGACY_CACHE_FILENAME = "Audio71310_cache.dat";

    /**
     * A one-day cutoff, 86,400,000 ms, passed to the manager when loading the saved playlist.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = MILLISECS_PER_DAY;

    /**
     * Resource id for the app name, resolved once in onCreate and used by the share actions when
     * nothing better is available.
     */
    int fallbackNameId = -1;

    /**
     * Feature switches for the context menu and the share action; each is checked both when
     * building the menu and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created when the activity is constructed, so it posts to the thread that built the activity;
     * the track info code uses it to show and remove dialogs outside the current callback.
     */
    private final Handler handler = new Handler();

    /**
     * Connection for AudioService. On connect it reconciles this screen's playlist with the one
     * the service already holds and then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder holds a reference to the service that get() can return as null, so the
            // steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            updatePlaybackUi();
            // When the service is paused on this playlist, the current time starts blinking at
            // once, so the paused state shows without waiting for a state broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciliation: a non-empty service playlist that matches ours replaces our object,
            // so the screen and the service share one instance with the same index and state; an
            // empty or missing service playlist is replaced by ours. A non-empty service playlist
            // that does not match is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this class clears the service's start index and
                        // auto-start flag together with setting the playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Autoplay may interrupt only a stopped service or one paused on another playlist.
                // For example, a service paused on this very playlist gives false, so the user's
                // paused track is not replaced.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // The explicit track index wins over the generic autoplay. Both flags are cleared
                // whether or not play was allowed, so autoplay is tried at most once per launch.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are refreshed after reconciliation, so they reflect the modes now in
            // use.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService field keeps its last value until
            // onDestroy sets it to null.
            audioBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On each connect it loads the current cache file and then
     * passes the legacy cache file name to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.load( CACHE_FILENAME);
 
            audioCacheService.mergeAndDelete(LEGACY_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache listener is dropped with the connection, so a later connection starts
            // without one.
            audioCacheListener = null;
        }
    };

    /**
     * On each tick it applies the current blinkVisible value and then flips it, so successive
     * ticks alternate between visible and invisible. stopTimeBlink stops the timer and forces the
     * label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView == null) {
                return;
            }

            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Updates the seek bar and time label, then schedules itself 1000 ms later only while the
     * service is still playing, so the chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null  ) {
                return;
            }

            if (seekBar==null) {
                return;
            }

            int pos = audioService.getCurrentPosition();
            // -1 is the service's "no position" value. The label text is built as int 0 plus ":"
            // giving "0:", then plus 0 giving "0:0", then plus 0 giving "0:00".
            if (pos == -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(0 + ":" + 0 + 0);
            } else {
                seekBar.setProgress(pos);
                String time = TimeFormatter.format(pos);
                setCurrentTimeText(time);
            }

             if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True when the service's playlist matches ours. Most playback UI updates and the service
     * broadcasts are gated on it, so events about another screen's playlist leave this one
     * untouched.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }

        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Brings the whole playback area in line with the service: either resets it to the idle "no
     * track" look, or copies duration, position, title and play state from the service and starts
     * the progress ticking.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call, because onStop sets the cached seek bar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // With no service, or with the service playing another playlist, every control shows the
        // idle state and the list is redrawn so its rows reflect that.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText(0 + ":" + 0 + 0);
            setTotalTimeText(0 + ":" + 0 + 0);
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Without a loaded track the bar is enabled but left at 0 and no duration is set.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced with the service's text only when there is no cached title
            // view, no status yet, or "no track" showing. playTrack clears trackTitleView to force
            // this after starting a new track.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int dur;
            String time;
            int pos = audioService.getCurrentPosition();
            // A position of -1 shows "0:00" instead of being formatted; the duration below follows
            // the same rule.
            if (pos == -1) {
                seekBar.setProgress(0);
                time = "0:00";
            } else {
                seekBar.setProgress(pos);
                time = TimeFormatter.format(pos);
            }
            setCurrentTimeText(time);

            dur = audioService.getDuration();
            if (dur == -1) {
                time = "0:00";
            } else {
                time = TimeFormatter.format(dur);
            }
            setTotalTimeText(time);

            // Starts the one-second update chain only while playing; progressUpdater stops
            // rescheduling on its own once playback stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is installed again on every refresh. Only drags by the user act on it: the
        // service seeks only when it is playing this playlist, but the time label follows the
        // thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if ( isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        String time = TimeFormatter.format(progress);
                        setCurrentTimeText(time);
                    }
                }
            }
        });

        // updatePlayPauseButtons also combines the flag with isCurrentPlaylistPlaying, so a
        // service playing another playlist shows the play button here.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shows exactly one of play or pause when both views exist. For example, playing=true while
     * the service plays another playlist still shows play, because the flag is combined with
     * isCurrentPlaylistPlaying first.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
        // The buttons are found lazily, so this also works when called before onCreate has looked
        // them up.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions; both return without
     * changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates. Every event is dropped when the
     * service is not playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int pos;
            String mesg;
            String newTitle;

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws for any other name and for a null extra.
                AudioService.PlaybackState switchVar = AudioService.PlaybackState.valueOf(state);
                switch (switchVar) {

                    // A full refresh reads duration and position again and starts the progress
                    // ticking; the blink is stopped because time is moving again.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                        
                    // While a track prepares, the new title is shown and the pause button replaces
                    // play so the user can act at once, and the time and bar are reset to zero.
                    case Preparing:
                        {
                            if (audioService != null) {
                                newTitle = audioService.getNowPlayingText();
                                setTrackTitle(newTitle);
                            }
                            
                            updatePlayPauseButtons(true);
                            
                            stopTimeBlink();
                            
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText(0 + ":" + 0 + 0);
                            
                            break;
                        }
                        
                    // A pause leaves the position as it is and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                        
                    // The seek bar may have been cleared by onStop, so it is found again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText(0 + ":" + 0 + 0);
                        
                        updatePlayPauseButtons(false);
                        
                        stopTimeBlink();
                        
                        // After a stop the title is blanked, unless it already shows "no track",
                        // which is kept.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                            setTrackTitle(newTitle);
                        }
                        
                        break;
                        
                    default:
                }

                // Redrawn after every state change, so the rows follow the new playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position pushes update the bar and label without touching the play state.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String time = TimeFormatter.format(pos);
                    setCurrentTimeText(time);
                }
                return;
            }

            // An empty or missing text becomes "no track". A real text is blanked when the service
            // is stopped and a real title is already shown, which matches what a Stopped broadcast
            // does.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                mesg = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (mesg == null || mesg.length() == 0) {
                    mesg = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState pbs = audioService.getState();
                        if (pbs == AudioService.PlaybackState.Stopped
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            mesg = "";
                        }
                    }
                }
                setTrackTitle(mesg);
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Errors are shown in place of the track title; an intent without a message changes
            // nothing.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                mesg = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (mesg != null) {
                    setTrackTitle(mesg);
                }
                return;
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs the loaded or expanded playlist as this
     * screen's playlist, handing it to the service where that is allowed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // needSync decides whether the service receives the new playlist directly at the end
            // of this handler.
            boolean needSync = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist savedPlaylist;

            if ("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so this reads: no service, or a service holding a
                // playlist that does not match ours. The check runs before the field is replaced,
                // so "ours" is the previous playlist; a service busy with another screen's
                // playlist is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    needSync = false;
                }

                {
                    repeatMode = getRepeatMode();
                    shuffleMode = getShuffleMode();

                    // The manager keeps the loaded playlist statically. Repeat and shuffle are
                    // overwritten from this screen's saved settings, so the modes stored in the
                    // file do not override the user's current choice.
                    savedPlaylist = Audio71310_PlaylistManager.getCurrentPlaylist();
                    if (savedPlaylist != null) {
                        playlist = savedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // Runs before the adapter refresh, so the carried-over current index and
                        // state are in place when the rows are drawn.
                        syncServicePlaylist(playlist);

                        refreshPlaylistAdapter();

                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        // Saving also registers this playlist as the manager's current one before
                        // the save request starts.
                        savePlaylist();

                        // needSync true implies audioService is not null, by the condition above.
                        if (needSync) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }

                        // Sync the UI with the new playlist state after load.
                        updatePlaybackUi();
                        if (audioService != null && isCurrentPlaylistPlaying()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }

            // With no saved playlist to load, the screen falls back to expanding one from the
            // resource arrays; the answer arrives later as PLAYLIST_EXPANDED or ERROR.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Installed in the same way as a loaded playlist, except that no save is requested
            // here and the refresh spinner is hidden at the end; expandPlaylist already asked the
            // manager to save after expanding.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    needSync = false;
                }

                {
                    repeatMode = getRepeatMode();
                    shuffleMode = getShuffleMode();

                    savedPlaylist = Audio71310_PlaylistManager.getCurrentPlaylist();
                    if (savedPlaylist != null) {
                        playlist = savedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        refreshPlaylistAdapter();


                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if (needSync) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                }
                hideRefreshProgress();
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The STATUS extra must be a PlaylistStatus constant name for valueOf. Only
            // ERROR_EXPANDING stops the refresh spinner; other statuses are ignored.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }

                }
                return;
            }
        }
	}

    /**
     * Cache service broadcasts are accepted but cause no action here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     * current track and playback state of the playlist the service had.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the service playlist is compared with the field or the new
                // playlist.
                Playlist.prepare();
                // The comparison is with the field, which both callers have just set to
                // newPlaylist. Only when the service's object differs does the current position
                // need to be mapped, and a service playlist that does not match at all is left
                // unchanged.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise that item is searched in the new
                    // playlist, first as an item and then by uri. For example, a service playing
                    // uri X whose index is stale, with X at position 5 in the new list, makes 5
                    // the new current index.
                    int i = servicePlaylist.getCurrentIndex();
                    if (i == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem targetItem = audioService.getCurrentItem();
                        if (targetItem != null) {
                            i = newPlaylist.indexOf(targetItem);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(targetItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The playback state is copied whenever the service had a playlist, even when the
                // objects were already equal.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background task that brings cache entries in line with the files on disk and with the
     * service's playback, returning whether anything changed; onPostExecute then redraws the list.
     * The activity field must be set before execute, since doInBackground dereferences it right
     * away.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio71310 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            String uri;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            AudioItem currentItem;
            boolean needRefresh = false;
            boolean cacheOn;
            boolean autoDownloadOn;
            boolean sameTrack;
            boolean currentPlaylist;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run and applied to every track.
                cacheOn = CacheSettings.isCacheEnabled();
                autoDownloadOn = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playback statuses are written only when the service plays this playlist;
                    // otherwise currentItem comes from AudioItem.empty() and currentPlaylist is
                    // false, so those status updates are skipped.
                    currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled, which onStop does.
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        sameTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.contains(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            // An entry flagged as downloaded keeps the flag only while caching is
                            // on and its file exists. For example, with caching turned off every
                            // downloaded flag is cleared on the next run.
                            if (cacheItem.downloaded) {
                                boolean fileExists;
                                fileExists = cacheOn && (activity.audioCacheService != null)
                                   && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                   && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needRefresh = true;
                                }
                            } else {
                                // An entry in state DOWNLOADED without the flag is repaired from
                                // the disk: a file present sets the flag, a missing file resets
                                // the state to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists;
                                    fileExists = cacheOn && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                           && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }

                            state = cacheItem.state;
                            // With auto-download on, queued entries start downloading here,
                            // skipping items that are not downloadable and live streams.
                            if (autoDownloadOn && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!currentPlaylist || !sameTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // Only the service's current track on this playlist gets a live status
                        // below: STREAMING or PLAYING while playing, PAUSED while paused, and
                        // nothing for other states.
                        if (!currentPlaylist
                                || !sameTrack) {
                            continue;
                        }
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            needRefresh = true;
                            continue;
                        }

                        if (!activity.audioService.isPaused()) {
                            continue;
                        }

                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        needRefresh = true;
                    }

                } else {
                    // With no audio service only the file checks run, so no playback status is
                    // changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;

                        if (activity.audioCacheService.contains(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists;
                                fileExists = cacheOn && (activity.audioCacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needRefresh = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists;
                                    fileExists = cacheOn && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed into a Boolean, which onPostExecute casts back.
            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if (isCancelled() || !needRefresh) {
                return;
            }
            if (activity.playlistView != null) {
                RecyclerView.Adapter adapter;
                adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches this screen's playlist to the list, creating the adapter on first use with this
     * activity as context, click listener and menu listener, restores the saved scroll position,
     * and then runs any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71310));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();

        // Same autoplay rule as the service connection: only when the service is stopped, or
        // paused on another playlist. When neither an index nor autoPlayPending is set it returns
        // early; otherwise autoPlayPending is cleared after the attempt.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
     * the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (imageButton==null) {
            return;
        }
        
        switch (shuffleMode) {
            case SHUFFLE:
                imageButton.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, refreshes
     * the indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String mesg) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            // Turning shuffle on reshuffles immediately; turning it off only changes the mode
            // field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle;
                needShuffle = true;
                if (playlist != null) {
                    // When the service already has the same order, for example because it holds
                    // this same Playlist object shuffled just above, a second shuffle is skipped
                    // so the two stay identical.
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value at
                // once.
                editor.commit();
            }
        }

        if (mesg != null && mesg.length() > 0) {
            showToast(mesg);
        }
    }

    /**
     * ONE_TRACK uses its own repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted active, OFF
     * and unknown values inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (imageView==null) {
            return;
        }
        
        switch (repeatMode) {
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the mode on the service, then on this screen's playlist, then on the indicator and in
     * preferences under REPEAT_MODE; a missing service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String mesg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (mesg != null && mesg.length() > 0) {
            showToast(mesg);
        }
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queueing
     * several toasts; empty messages are ignored.
     */
    private void showToast(String mesg) {

        if (mesg == null || mesg.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(mesg);
            toast.show();
        }
    }

    /**
     * Asks the manager to load the saved playlist file. The cutoff is a maximum age in
     * milliseconds, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long cutoffMillis) {
        Intent svcIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.action.LOAD",
                null, this, Audio71310_PlaylistManager.class);
        svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffMillis);
        this.startService(svcIntent);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays in the manager service and shows
     * the refresh spinner; the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio71310_PlaylistManager.class);

        // The shell playlist carries the id, source, current modes and owner class, and is
        // registered with the manager before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String ownerName = this.getClass().getName();

        expander.id = "Audio71310/playlist_496147_504518_71310";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = ownerName;

        Audio71310_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource ids are passed; the manager reads the file, title, description and type
        // arrays itself.
        svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71310_track_files);
        svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71310_track_titles);
        svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71310_track_descriptions);
        svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71310_track_types);
        svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(svcIntent);

        showRefreshProgress();
    }

    /**
     * Both buttons share one listener, so callers switch on the button that was pressed;
     * cancelling with back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Continues a ringtone, notification or alarm request once write-settings access is settled:
     * with storage permission it applies the sound at once, otherwise it asks for the permission
     * and defers to onRequestPermissionsResult.
     */
    private void handleStoragePermission(int requestId, int itemIndex) {
        // Stored first, because the permission callback receives only the request code and needs
        // the item index from here.
        this.pendingRingtoneType = requestId;
        this.pendingItemIndex = itemIndex;

        boolean havePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!havePermission) {
            // When a rationale is due, a confirmation is shown first; OK asks for the permission
            // using pendingRingtoneType as the request code, and the other button or cancelling
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71310.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
                );
            } else {
                ActivityCompat.requestPermissions(Audio71310.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
            return;
        }

        // Request codes map to RingtoneManager types; an unknown code does nothing, and the
        // pending fields are cleared afterwards in every case.
        switch (requestId) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need and, on OK, opens the system screen for managing this package's
     * write-settings access; onActivityResult resumes the stored request under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRingtoneType = requestType;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                cl, cancelListener);
    }

    /**
     * The write-settings access check exists only from API 23; earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        int version = Build.VERSION.SDK_INT;

        if (version >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist with an item at
     * the index, and that the item is not a live stream; a ringtone also needs telephony. It then
     * hands the item, folder and type to SetRingtoneService, and every failed check shows a long
     * toast instead.
     */
    private void setRingtoneOfType(int itemIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            } else {
                item = null;
            }

            if (item != null) {

                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns the display name for a RingtoneManager type. Types other than alarm, ringtone and
     * notification throw IllegalArgumentException, for example "Invalid type: 99".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Picks the active tint and derives the inactive one from it, then tints the transport
     * buttons, title and time labels active and the shuffle and repeat indicators inactive.
     */
    private void applyThemeColors(int color) {
        // -1 means no color was supplied: the primary color of the toolbar theme is used. If the
        // theme attribute resolves to 0, activeColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Does nothing when the time view has not been found; otherwise the timer stops and the label
     * ends up visible, whatever phase the blink was in.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {

            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's own preferences, defaulting
     * to row 0.
     */
    private void restoreListScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current index.
     */
    private void saveListState() {
        if (playlistLayoutManager==null) {
            return;
        }
        int topRow = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (topRow == -1) {
            topRow = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", topRow);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The saved preference wins. Because loadSavedRepeatMode defaults to OFF when no key is
     * stored, the playlist, service and OFF fallbacks apply only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same order as getRepeatMode: the saved preference, which defaults to SEQUENTIAL when no key
     * is stored, then the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            String value = preferences.getString("REPEAT_MODE", defValue);
            // The stored text must be a RepeatMode constant name; valueOf throws for anything
            // else.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = preferences.getString("PLAYLIST_MODE",
                    defValue);
            // The stored text must be a ShuffleMode constant name; valueOf throws for anything
            // else.
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Registers this screen's playlist as the manager's current one, then asks it to save to the
     * playlist file; the answer is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.action.SAVE",
                null, this, Audio71310_PlaylistManager.class);
        svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio71310_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Collapses the refresh action view if it exists and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Without the menu item yet, only the flag is set; onCreateOptionsMenu expands the item once
     * it has been created.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also reports true when there is no telephony manager; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The three text setters find their view lazily and skip silently while it is missing;
     * setTrackTitle still records the text in statusText.
     */
    private void setCurrentTimeText(String mesg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(mesg);
        }
    }

    private void setTotalTimeText(String mesg) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(mesg);
        }
    }

    private void setTrackTitle(String value) {
        statusText = value;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The parent counts as reachable when the shared helper accepts this activity for "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Transport and mode buttons. Play and pause go through the service's action intents; previous
     * and next go to the service only while it plays this playlist.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id;

        id = view.getId();
        if (id == R.id.play) {

            // Play hands this playlist to the service and starts the play action at the playlist's
            // current index, or at 0 when there is no playlist; without a bound service nothing
            // happens.
            if (audioService != null) {
                int i = 0;
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent svcIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                if (playlist != null) {
                    i = playlist.getCurrentIndex();
                }
                svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", i);
                svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(svcIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                Intent svcIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(svcIntent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent svcIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(svcIntent);
            }
            return;
        }

        if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent svcIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(svcIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent svcIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(svcIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.indicator_shuffle) {

            Playlist.ShuffleMode shuffleMode;
            shuffleMode = getShuffleMode();
            // A toggle between SEQUENTIAL and SHUFFLE, confirmed with a toast.
            boolean sequential = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
            if (sequential) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode( shuffleMode, message);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode( shuffleMode, message);
            }

            return;
        }

        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step confirmed
            // with a toast.
            switch (repeatMode) {
                case OFF:
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;

                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;

                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;

                default:
                    break;
            }
            return;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71310_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * After the base class handles the delayed ad load, an ad is loaded into the content layout,
     * as onCreate also does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout;
        contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the controls, restores saved state, decides the autoplay behaviour, and gets a
     * playlist either by asking the manager or by building one from the resource arrays. Binding
     * to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean showingTrackInfo;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71310_activity_title);

        ViewStub musicControls;

        // The controls stub is inflated in place; with NO_ID the inflated view keeps the id from
        // its own layout rather than taking one from the stub.
        musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton;
        prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton;
        nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator;
        shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator;
        repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used without a null check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (fallbackNameId == -1) {
            fallbackNameId = AppInfo.getAppNameResId(this);
        }

        // The local showingTrackInfo starts from the saved flag and also becomes true when a track
        // fetch was pending, and it is used only to pick the load cutoff; the field keeps the
        // saved flag.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }

        Intent intent;
        boolean fromNotification = false;

        intent = this.getIntent();
        if (intent != null) {
            // The autoplay index is read only on a fresh start, so recreation after rotation never
            // replays a track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A fresh launch that did not come from the notification autoplays the first track once
        // the service and playlist are ready.
        if (savedInstanceState == null
                && fromNotification == false) {
            autoPlayPending = true;
        }

        // When the manager is already loading or expanding, no new request is sent; the expandable
        // flags are recomputed only on a fresh start, and the spinner is shown when an expansion
        // is running.
        if (Audio71310_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71310_track_types, R.array.Audio71310_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio71310_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71310_track_types, R.array.Audio71310_track_files);

            // Expandable playlists are loaded from the saved file; a fixed playlist is built
            // directly from the resource arrays and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                long cutoffMillis;

                // Normally a saved file up to one day (86,400,000 ms) old is accepted; with track
                // info showing, the cutoff becomes 0.
                cutoffMillis = MAX_PLAYLIST_AGE_MILLISECS;
                if (showingTrackInfo) {
                    cutoffMillis = 0;
                } else if (this.showingTrackInfo) {
                    cutoffMillis = 0;
                }

                loadPlaylist(cutoffMillis);
            } else {
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                String ownerName = this.getClass().getName();

                expander.id = "Audio71310/playlist_496147_504518_71310";
                expander = expander.fromResources(this,
                        R.array.Audio71310_track_files,
                        R.array.Audio71310_track_titles,
                        R.array.Audio71310_track_descriptions,
                        R.array.Audio71310_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = ownerName;

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout;
        contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager windowManager;
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        int colorId = -1;
        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(colorId);
    }

    /**
     * Creates the managed dialogs. The track info view is kept in trackInfoView for
     * onPrepareDialog to fill, and closing that dialog in any way clears showingTrackInfo.
     * Cancelling the progress dialog cancels the metadata task and removes the dialog, so the next
     * showDialog creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog)dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * The share action is pinned to the bar when enabled. The refresh item is kept only for
     * expandable playlists, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle entries, for repeat entries when there is no playlist,
     * and for unknown ids, so the base class also sees those selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode;
                    
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode( shuffleMode, null);
                    
                    break;
                }
                
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode;
                    
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode( shuffleMode, null);
                    
                    break;
                }
                
            case R.id.repeat_mode_all:
                {
                    if (playlist != null) {
                        handled = true;
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode( repeatMode, null);
                    }
                    
                    break;
                }
                
            case R.id.repeat_mode_single:
                {
                    if (playlist != null) {
                        handled = true;
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode( repeatMode, null);
                    }
                    
                    break;
                }
                
            case R.id.repeat_mode_off:
                {
                    if (playlist != null) {
                        handled = true;
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode( repeatMode, null);
                    }
                    
                    break;
                }
                
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                {
                    handled = true;
                    String message = getString(R.string.no_current_track);
                    
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    
                    break;
                }
                
            case R.id.stop:
                {
                    handled = true;
                    
                    if (audioService != null) {
                        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                }
                
            // The list position is saved before the expansion, so it can be restored when the
            // expanded playlist arrives.
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                
                break;
                
            // Prefers the service's now-playing text plus the uri of a remote current item, then
            // this playlist's current item, then the app name. For example, title "A" on a remote
            // item at uri u gives the listening text for "A" followed by " u".
            case R.id.share:
                {
                    handled = true;
                    Intent intent;
                    String mesg = "";
                    String title;
                    
                    if (audioService != null && audioService.hasTrack()) {
                        title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            mesg = getString(R.string.listening_to, title);
                        }
                        
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (mesg.length() > 0) {
                                mesg = mesg + " ";
                            }
                            mesg = mesg + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        mesg = buildListeningText(playlist.getCurrentItem());
                    }
                    
                    if (mesg.length() == 0) {
                        String appName = AppInfo.getAppName(this, fallbackNameId);
                        mesg = getString(R.string.listening_to, appName);
                    }
                    
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, mesg);
                    startActivity(intent);
                    break;
                }

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Long-press menu for one row. Each entry uses the row index as its item id; track info is
     * offered only when the item exists, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            return;
        }

        int groupId;

        AudioItem selectedItem = playlist.getItem(index);

        String title;

        if (selectedItem != null) {
            title = selectedItem.title;
            menu.setHeaderTitle(title);
            groupId = CONTEXT_MENU_TRACK_INFO;
            title = getString(R.string.audio_context_menu_track_info);
            menu.add(groupId, index, 0, title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            if (hasTelephony()) {
                groupId = CONTEXT_MENU_RINGTONE;
                title = getString(R.string.audio_context_menu_ringtone);
                menu.add(groupId, index, 0, title);
            }
        }

        if (notificationMenuEnabled) {
            groupId = CONTEXT_MENU_NOTIFICATION_SOUND;
            title = getString(R.string.audio_context_menu_notification_sound);
            menu.add(groupId, index, 0, title);
        }

        if (alarmMenuEnabled) {
            groupId = CONTEXT_MENU_ALARM_SOUND;
            title = getString(R.string.audio_context_menu_alarm_sound);
            menu.add(groupId, index, 0, title);
        }

        if (shareMenuEnabled) {
            groupId = CONTEXT_MENU_SHARE;
            title = getString(R.string.audio_context_menu_share);
            menu.add(groupId, index, 0, title);
        }
    }

    /**
     * The item id carries the row index, and -1 is passed to the base class. Unknown groups also
     * go to the base class; every other group counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        AudioItem selectedItem;

        switch (item.getGroupId()) {
            // Sound entries first need write-settings access on API 23 and later, and then storage
            // permission; both steps keep the index in the pending fields.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String mesg = buildListeningText(selectedItem);
                            // An empty listening text is replaced by the app-name text.
                            String shareText = mesg.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameId))
                                    : mesg;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Shows the progress dialog; onPrepareDialog starts the matching metadata task for
            // pendingTrack.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingTrack = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads the track and plays it once cached. The play request is wrapped in a
            // PendingIntent along with a load request for this playlist file, and each
            // PendingIntent takes a new IdGenerator request code so they stay distinct from one
            // another.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        PendingIntent pendingIntent;
                        int requestCode = IdGenerator.next();
                        Playlist selectedPlaylist = playlist;
                        String selectedEntryTitle = selectedItem.title;

                        intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                    selectedPlaylist.ownerClassName);
                        }
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71310_PlaylistManager.getActionPrefix());

                        if (selectedEntryTitle != null && !selectedEntryTitle.isEmpty()) {
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", selectedEntryTitle);
                        }

                        Intent loadThisFragmentIntent = Audio71310_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadThisFragmentPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadThisFragmentIntent, 0);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", loadThisFragmentPendingIntent);
                        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0 );

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download
                            // action is started with the autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download( selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent svcIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                                svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(svcIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // Without a bound cache service the download goes through a service intent
                        // with autoplay off.
                        if (audioCacheService == null) {
                            Intent svcIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            this.startService(svcIntent);
                        } else {
                            audioCacheService.downloadSimple(selectedItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs both a playlist and a bound cache service; otherwise the entry
                // does nothing.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                selectedItem = playlist.getItem( index);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload( selectedItem.uri);
                }
                break;

            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Deletion goes through the bound cache service when available, or through
                        // a service intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.delete( selectedItem.uri);
                        } else {
                            Intent svcIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            this.startService(svcIntent);
                        }
                    }
                }

                break;

            case CONTEXT_MENU_PLAY_TRACK:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            case CONTEXT_MENU_PLAY_TRACK_2:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause and stop act only on the service's current track of this playlist; choosing
            // them on another row does nothing.
            case CONTEXT_MENU_PAUSE:

                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            // For the track the service is on, it seeks to 0 and clears the saved progress; for
            // any other row it only clears the saved progress, and only when the cache service is
            // bound.
            case CONTEXT_MENU_REWIND:
                boolean needRefresh = false;

                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo( 0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter;
                        adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Negative indexes are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the row current, hands this playlist to the service and starts the play action. It
     * does nothing without a bound service or without an adapter row at the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null) {
            selectedTrack = (AudioItem)adapter.getItem(index);
        }

        if (selectedTrack != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent svcIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                this.startService(svcIntent);
                // Cleared so the next updatePlaybackUi takes the title from the service instead of
                // keeping the old text.
                trackTitleView = null;

                // When not yet bound, the play intent is also used to bind; otherwise the UI is
                // refreshed at once.
                if (!audioBound) {
                    bindRequested = true;
                    bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Binds to AudioService with the START action unless already bound or binding, registers the
     * three local receivers once each, and refreshes the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = null;

        podcastMode = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent svcIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
                    this, AudioService.class);
            svcIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71310.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and drops cached views, so the next onStart
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio71310_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }


        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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

        hideRefreshProgress();
    }

    /**
     * On return from the system settings screen, a request that is now allowed continues to the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        handleStoragePermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A granted request applies the sound for the stored index. The pending fields are cleared
     * afterwards whatever the result, including for codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Saves the track info fields, the pending fetch, the refresh and expandable flags and the
     * title; the dialog's scroll offset is captured only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A running metadata task is cancelled and the service reference is dropped before the base
     * class finishes.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        stopTimeBlink();

        super.onDestroy();
    }


    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChangeRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * After the screen comes back from being stopped, an expandable playlist is brought up to date
     * from the manager's status: EXPANDED expands again, SAVED reloads with the one-day cutoff,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        PlaylistStatus playlistStatus;

        if (playlistExpandable) {
            AdHelper.reset();
            playlistStatus = Audio71310_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * A supplied background color tints the controls bar; the body text color then sets the
     * control tints, where -1 means derive them from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		if (backgroundColor != -1) {
            barColor = backgroundColor;

            LinearLayout controlsLayout;
            controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(barColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog ) {
        super.onPrepareDialog(id, dialog);

        String title;

        switch (id) {
            case DIALOG_TRACK_INFO:

                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo) {
                    return;
                }

                if (trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // Each optional section (artist, album, year, stream statistics, description)
                // shows its heading, divider and text only when that text is non-empty, and hides
                // all three otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so that the scroll is applied after layout, when the
                        // description's height is known.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // A live stream whose uri differs from lastBadHtml has its stream metadata
                    // fetched; otherwise the dialog opens with empty metadata.
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask task = new StreamInfoTask(new Audio71310MetadataListener(this, track));
                            trackInfoTask = task;
                            task.execute(track.uri);
                            return;
                        }
                        showTrackInfo(track, TrackMetadata.empty());
                        return;
                    }

                    pendingTrack = track;

                    TrackInfoCallback listener = new Audio71310TrackInfoLoadedCallback(this, track);

                    // Assets are opened from the playlist folder when one is set; for example
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (track.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);
                            assetTask.execute(assetDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillStreamTrackInfo(track, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Any other track has its metadata read by a file task using its uri.
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(track.uri);
                    return;

                } else {
                    // With no pending track the progress dialog is removed through the handler
                    // rather than inside this callback.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds the share text. For example, title "T" with artist "A" and year "Y" but no album
     * gives "T (A, Y)", and a remote item adds a space and its uri. An item without a title falls
     * back to its uri, and the result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {

        String text = "";

        if (item != null) {
            String title = item.title;
            String artist;
            String album;
            String year;
            boolean haveArtist;
            boolean haveAlbum;
            boolean haveYear;

            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Returns true for any non-null uri that differs from lastBadHtml, and false for null.
     */
    private boolean isNewHtml(String html) {

        boolean result;

        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Fills the track info fields from the item and, if available, the stream's
     * listener statistics.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Non-empty metadata adds the stream title below the item title after two line separators,
        // when there is one, and builds five lines of stream statistics: status, current and
        // unique listeners, peak, maximum and bitrate. Artist, album and year are always blanked,
        // and the description comes from the item.
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : item.title;
            // A nonzero online value selects the online status text, and 0 the offline one.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	/**
	 * Clears the fetch state at once, then posts the dialog swap to the handler: the progress
	 * dialog is removed, the fields are filled, the scroll is reset and the track info dialog is
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
	
	 /**
	  * Falls through to the default back behaviour.
	  */
	 @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

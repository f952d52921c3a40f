/*
 * Runs the screen for one audio playlist: it builds or loads the playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next to AudioService as start intents,
 * while a bound connection lets it read the service's state directly. Playback feedback arrives as
 * local broadcasts handled by AudioServiceReceiver. Loading, expanding and saving the playlist run
 * in Audio71242_PlaylistManager, whose results come back through PlaylistManagerReceiver. Shuffle
 * and repeat modes are stored in shared preferences and pushed into both the activity's playlist
 * and the service's. onStart binds the service and registers the receivers, and onStop saves the
 * playlist and undoes both steps. Context menu actions cover track info dialogs, setting a track
 * as a system sound after permission checks, sharing, and cache operations.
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

public class Audio71242 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context menu item uses one of these values as its group id and the list position as its
     * item id. onContextItemSelected therefore switches on the group and reads the track index
     * back from the item id. onCreateItemContextMenu adds the track info, ringtone, notification,
     * alarm and share groups.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_CACHED = 14;
    private static final int GROUP_PLAY_STREAMING = 15;
    private static final int GROUP_PAUSE_AUDIOSERVICE = 16;
    private static final int GROUP_STOP_AUDIOSERVICE = 17;
    private static final int GROUP_REMOVE_PROGRESS = 18;
    private static final int GROUP_DELETE_CACHED = 19;

    // Request codes when writing settings
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These sound-type codes also serve as the runtime permission request code.
     * onRequestPermissionsResult can then tell from the code alone which sound to set. While the
     * write-settings or storage permission is being asked for, the code is held in
     * pendingRequestCode.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    
    // Saved instance state keys
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys for onSaveInstanceState. GETTING_TRACK_INFO holds the pending AudioItem as a parcelable
     * rather than a flag; a non-null value tells onCreate that a metadata lookup was in progress
     * when the activity was torn down.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * START_PROGRESS_WHEN_ACTION_READY stores refreshPending, so a refresh animation requested
     * before the menu existed is started again once the recreated activity builds its menu.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";

    // Other keys
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the "AudioActivity" preferences file. Each stores an enum constant's name, written
     * with name() and read back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // Maximum age of a saved playlist (one day)
    private static final long PLAYLIST_MAX_AGE_MILLIS = 24L * 3600L * 1000L;

    private static boolean defaultsEnabled = true;
    /**
     * The checker is shared by all instances and is consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These hold the sound type and track position while the permission dialogs and the system
     * settings screen are open; -1 means nothing is pending. The cancel, denial and completion
     * paths reset both values, so a late result cannot act on a stale track.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist currentPlaylist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    private CacheSession cacheSession;
    private PlaylistCacheSyncTask cacheSyncTask;
    private MenuItem refreshItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether a
     * refresh action is shown and whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * A track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Together with autoPlayPending it is used once, by whichever of
     * onServiceConnected and refreshList first has both a playlist and a service reference.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * serviceBindRequested stops a second bindService while the first bind is still being set up,
     * because onStart can run again before the connection arrives. onStop clears both flags after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private int toolbarColor;
    private boolean needRefreshAction;
    private String statusText;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAvailable = true;
    private int displayRotation = -1;
    /**
     * Resolved once in onCreate. It supplies the app name for share text when a track yields none.
     */
    int appNameId = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connection used by onStart and by playTrack when the bind was lost. On connect it caches the
     * service reference, syncs the player UI, brings the service's playlist and this activity's
     * playlist together, and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            // updatePlayerUi runs before any playlist is handed over, so the controls first show
            // whatever the service is doing; with no matching playlist they are reset to the
            // no-track state.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null)
            {
                // Broadcast receivers are unregistered while the activity is stopped, so a pause
                // that happened in the meantime is not seen by them. The blinking for a paused
                // track of this playlist is restarted here instead.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            // If we are playing a playlist, make sure the service
            // is using so it can respond to button clicks, intents, etc.
            if (currentPlaylist != null && audioService != null)
            {
                // Update service with latest playlist in case it changed
                Playlist latestPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours is adopted, so the adapter and
                // the service share one object with its current index and state. A non-empty
                // playlist that does not match is left running untouched. Only when the service
                // has no playlist, or an empty one, is ours handed over, with startIndex and
                // autostart reset in the same way as every other hand-over in this class.
                if (latestPlaylist != null && latestPlaylist.size() != 0)
                {
                    if (currentPlaylist.matches(latestPlaylist))
                    {
                        currentPlaylist = latestPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(latestPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track index from the launch intent takes precedence over the first-track
                // autoplay. Both flags are cleared, so the automatic play happens once per launch.
                // As in the list refresh, it plays only when the service is stopped, or paused on
                // a different playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 3 while the service is paused on another
                // playlist, track 3 starts. If the service is paused on this same playlist,
                // nothing plays and the paused track is kept, but the flags are still cleared.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The shuffle and repeat indicators are redrawn last, after the playlist and service
            // have been reconciled.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Just remember that service is disconnected.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Connection to AudioCacheService. When the service connects, the shared cache index is loaded
     * first. The activity-specific cache file is then passed to mergeAndDelete, so it is processed
     * against the loaded data. On disconnect, cacheSession is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71242_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Just remember that service is disconnected.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    //==================================================================
    // Blinks the time display when paused

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible; blinkVisible holds the
     * state for the next tick. startBlinking runs it while playback is paused, and
     * showCurrentTimeNow stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }});

    /**
     * The timer is stopped before the view is forced visible, so that no pending tick hides the
     * time again. Nothing happens until the current-time view has been found.
     */
    private void showCurrentTimeNow()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Handles the music-control buttons by view id. Play, pause and stop are sent as start intents
     * to the bound service's class, so the service's own intent handling drives playback. Shuffle
     * and repeat change local state and preferences.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Before playing, the activity's playlist is handed to the service and its
                    // current index is sent. Prev and next taps made while nothing was playing
                    // therefore decide which track starts. With no playlist, index 0 is sent.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;

                    // Go play the track (or resume if paused)
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service is playing a different playlist or none, prev and next only move
                // this playlist's current index and redraw the list, without starting playback.
                // The next play tap then starts from that track.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (currentPlaylist != null)
                    {
                        // Since service is not playing, pick a track to play
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (currentPlaylist != null)
                    {
                        // Since service is not playing, pick a track to play
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches
                // to SEQUENTIAL, and a toast names the new state.
                Playlist.ShuffleMode oldMode = getShuffleMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode each time.
                Playlist.RepeatMode oldMode = getRepeatMode();
                switch (oldMode)
                {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True only when a service reference exists and its playlist matches this activity's. Most UI
     * updates and broadcast handling are gated on it, so playback of a different playlist does not
     * drive these controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) &&
                currentPlaylist != null &&
                currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * The text is also kept in statusText, which is saved with the instance state. updatePlayerUi
     * compares it with the no-track string to decide whether the service's now-playing text should
     * replace it.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use and then cached. If the layout lacks it, the call does
     * nothing; the same pattern is used for the total time and the title.
     */
    private void setCurrentTime(final String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Brings the seek bar, both time labels, the title and the play/pause buttons in line with the
     * service. The seek bar is looked up again on each call because onStop clears the cached
     * reference. When this playlist is not the one playing, everything resets to zero and the
     * no-track title, and the list is redrawn.
     */
    private void updatePlayerUi()
    {
        // Update UI from service
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeNow();
                // update contents of currently visible row
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            // The seek bar's range is the service's duration, in the same units as
            // getCurrentPosition and TimeFormatter. A value of -1 from either call means unknown
            // and is shown as 0:00.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The now-playing text replaces the title only when nothing meaningful is shown:
                // no cached view, no status, or the no-track text. An error message set by the
                // ERROR broadcast therefore stays on screen. playTrack clears trackTitleView on
                // purpose so that this branch runs.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set value every time in case activity was stopped and restarted.
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    final String textTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(textTime);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalDuration = audioService.getDuration();
                String textTotal = (totalDuration != -1 ?
                        TimeFormatter.format(totalDuration) :
                        "0:00");
                setTotalTime(textTotal);

                // If we are playing then start handler for animating progress bar.
                if (audioService.isPlaying())
                {
                    // The progress updater reposts itself every second while the service plays.
                    // Starting it here resumes the ticking after the activity comes back to the
                    // foreground.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is attached on each call. Only drags by the user seek the service,
            // and only when this playlist is the one playing. The time label follows the thumb
            // whenever a service reference exists, but the bar is disabled otherwise.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        // update the service with new seek position
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        // update the track play time
                        final String textTime = TimeFormatter.format(progress);
                        setCurrentTime(textTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while it plays. It stops rescheduling itself as
     * soon as the service is not playing, so a pause needs no explicit cancel. It exits early
     * without a service or seek bar, which ends the chain after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Update UI from service
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

            // Set value every time in case activity was stopped and restarted.
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                final String textTime = TimeFormatter.format(seekPosition);
                setCurrentTime(textTime);
            }
            else
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles local broadcasts from AudioService. Every action is ignored unless the service is
     * playing this activity's playlist, so another playlist's events never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionReceived = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(actionReceived))
            {
                String audioState = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant. valueOf
                // rejects anything else, including a missing extra.
                switch (AudioService.PlaybackState.valueOf(audioState))
                {
                    // Preparing shows the pause button and zeroes the position right away, so the
                    // controls respond before playback actually starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeNow();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked instead of being set to the no-track text,
                    // unless it already shows no-track or nothing.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeNow();
                        if ((statusText != null && !statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Paused keeps the position on screen but blinking. Playing reloads position
                    // and duration through updatePlayerUi, which also restarts the once-a-second
                    // updater.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updatePlayerUi(); // sync with current position
                        updatePlayPauseButtons(true);
                        showCurrentTimeNow();
                        break;
                }
                // update contents of currently visible rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(actionReceived))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    final String textTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(textTime);
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionReceived))
            {
                // An empty text falls back to the no-track string. When the service is already
                // stopped and a title is showing, the title is blanked instead, to match the
                // Stopped handling above.
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if ((audioService.getState() ==
                                AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(actionReceived))
            {
                // nothing to do here
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(actionReceived))
            {
                // The error text replaces the title and stays there, because updatePlayerUi
                // overwrites only titles that are missing or show no-track.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null)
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionReceived = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(actionReceived))
            {
                // Nothing to do here
            }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(actionReceived))
            {
                // Nothing to do here
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file. The playlist is
     * handed over through the static setCurrentPlaylist before the SAVE intent is sent, because
     * the intent itself carries only the file name.
     */
    private void savePlaylistState()
    {
        // Save playlist
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.action.SAVE",
                null,
                this,
                Audio71242_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71242_playlist.json");
        Audio71242_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void updateIndicators()
    {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Tints for the controls and indicators. Both start with the same value and are replaced by
     * applyThemeColor, which derives inactiveTint from activeTint.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    
    /**
     * The requested state is combined with isPlayingCurrentPlaylist, so playback of another
     * playlist shows the play button here. When both views exist, exactly one of play and pause is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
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
            if (isPlaying)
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
     * SHUFFLE keeps whatever drawable the button has and only applies the active tint. SEQUENTIAL
     * and any other mode reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both playlists. This activity's playlist is reshuffled when SHUFFLE is
     * chosen. The service's playlist is reshuffled only when isEqualTo reports it is not ours, so
     * one object is not shuffled twice. The mode name is committed to preferences, where
     * getShuffleMode reads it before looking at either playlist.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null)
        {
            playingPlaylist.shuffleMode = mode;
            // If services current playlist is a different instance then reshuffle the playlist
            boolean createShuffledList =
                    (mode == Playlist.ShuffleMode.SHUFFLE) &&
                            (currentPlaylist != null ? !playingPlaylist.isEqualTo(currentPlaylist) : true);
            if (createShuffledList)
            {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ
     * only in tint: OFF uses the inactive tint, while ONE_TRACK and ALL_TRACKS finish with the
     * active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            int tint;
            switch (mode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicatorRepeat.setColorFilter(tint);
                    tint = activeTint;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    indicatorRepeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat mode goes directly to the service, to this playlist, to the indicator and to
     * preferences. Unlike setShuffleMode, it does not touch the service's playlist object.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Preferences win. getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the
     * playlist and service fallbacks are reached only if getPrefs returns null. getRepeatMode
     * below follows the same order, with OFF as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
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

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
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
     * A named preferences file shared by name. It is separate from the activity-private
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String playlistMode = prefs.getString(
                    PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored text is not a ShuffleMode name. This class writes only
            // mode.name() to this key.
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String savedRepeatMode = prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }
        return repeatMode;
    }
    
    /**
     * Scrolls to the first fully visible row recorded by saveListPosition. The index is kept in
     * this activity's private preferences, so it survives the process being killed.
     */
    private void restoreListPosition()
    {
        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null)
        {
            return;
        }

        // Save the list position
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is completely visible, for example in an empty list, and is stored as 0
        // so restoreListPosition scrolls to the top.
        if (listIndex == -1)
        {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (currentPlaylist != null)
                {
                    editor.putString("playerState", currentPlaylist.playbackState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // When we get a request permission response from the OS
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // The request code is the sound type passed to requestPermissions, so a grant sets the
        // pending track as that sound. Other codes go to the superclass.
        switch (requestCode)
        {
            case RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Now we know we can set a ringtone
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Now we know we can set a sound
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Now we know we can set an alarm sound
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after any outcome, so a later result cannot reuse this
        // track index.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so access counts as allowed
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, then either builds the
     * playlist from resources at once or leaves it to the playlist manager. The service is not
     * bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71242_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its layout instead of giving it a
            // new one. If inflation yields nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            // After recreation the track-info flags and texts are restored so onPrepareDialog can
            // rebuild the dialogs. gettingTrackInfo starts from SHOWING_TRACK_INFO and is also
            // raised when a lookup was pending; it is used only to pick the load age below.
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The autoplay extra counts only on a fresh start, so rotating the screen does not
            // replay a track. Launches marked fromNotification skip the first-track autoplay.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, for example when the activity is
        // recreated mid-request, no new request is made and the result arrives through
        // PlaylistManagerReceiver.
        if (!Audio71242_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio71242_track_types,
                    R.array.Audio71242_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // PLAYLIST_MAX_AGE_MILLIS is 24 × 3600 × 1000 = 86,400,000 ms, one day. While a
                // track info dialog is showing or being fetched, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the saved shuffle and repeat modes and this class as owner, and is
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71242/playlist_496147_504518_71242";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio71242_track_files,
                        R.array.Audio71242_track_titles,
                        R.array.Audio71242_track_descriptions,
                        R.array.Audio71242_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                currentPlaylist = loaded.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability here; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio71242_track_types,
                        R.array.Audio71242_track_files);
            }
            // With no menu yet, startRefreshAnimation only sets refreshPending, and
            // onCreateOptionsMenu starts the animation later.
            if (Audio71242_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColor take its colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Binds the playback service once per start and registers the three local receivers. Each
     * receiver field doubles as a "registered" flag and is nulled again in onStop, so a repeated
     * onStart does not register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. playbackConnection finishes the setup
        // asynchronously, so audioService may still be null when this method returns.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.pridetia.quranaudiolengkap30juz.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If an earlier start left a service reference, the UI reflects it at once; otherwise it
        // shows the no-track state until the connection arrives.
        updatePlayerUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so restoreListPosition in refreshList can
        // return to it.
        saveListPosition();

        // Clear the fact that we saved out the instance state. We restore the list
        // position, so this is no longer needed.
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync task, unbinds, unregisters the receivers and drops cached views. audioService
     * itself is kept until onDestroy.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistIsExpandable)
        {
            if (!Audio71242_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistState();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
    
        // serviceBound is cleared here because unbinding does not deliver onServiceDisconnected.
        // Clearing serviceBindRequested lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // clear these references in case they were dropped
        trackTitleView = null;
        // The cached title view and seek bar are dropped. updatePlayerUi and setTrackTitle look
        // them up again, and a null trackTitleView also lets updatePlayerUi take the title from
        // the service.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running metadata lookup and the blink timer before the activity goes, and drops
     * the pending track-info item and the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdHelper.reset();

            // Playlist was saved. Are we expanding it now?
            PlaylistStatus status = Audio71242_PlaylistManager.getStatus(this);
            // On return to a stopped activity, the manager's status decides what happens. EXPANDED
            // starts a new expansion. SAVED reloads the saved playlist if it is no older than one
            // day. Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                // Attempt to reload the playlist
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A titleColor of -1 means no colour, and the header keeps its background. bodyColor is always
     * passed on; -1 there makes applyThemeColor fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor)
    {
        if (titleColor != -1)
        {
            toolbarColor = titleColor;
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyColor);
    }

    /**
     * activeTint becomes the given colour, or the toolbar theme's primary colour when -1 is given.
     * With -1 and no toolbar theme, the previous activeTint stays. inactiveTint is derived with
     * getInactiveColor when a theme exists, otherwise it equals activeTint. Transport buttons and
     * texts take activeTint, while shuffle and repeat start inactive until their indicators are
     * updated.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1)
        {
            int themeToolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeToolbar != 0)
            {
                Context themeContext = ThemeUtils.getThemedContext(this, themeToolbar);
                themeColor = ThemeUtils.getPrimaryColor(themeContext);
                this.activeTint = themeColor;
            }
        }
        else
        {
            this.activeTint = themeColor;
        }
        this.inactiveTint = activeTint;
        int themeToolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeToolbar != 0)
        {
            Context themeContext = ThemeUtils.getThemedContext(this, themeToolbar);
            this.inactiveTint = ThemeUtils.getInactiveColor(themeContext, activeTint);
        }

        ImageView quranPlayButton = (ImageView) findViewById(R.id.play);
        if (quranPlayButton != null)
        {
            quranPlayButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView quranPauseButton = (ImageView) findViewById(R.id.pause);
        if (quranPauseButton != null)
        {
            quranPauseButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView quranTitleText = (TextView) findViewById(R.id.track_title);
        if (quranTitleText != null)
        {
            quranTitleText.setTextColor(this.activeTint);
        }

        TextView quranCurrentTimeText = (TextView) findViewById(R.id.time_current);
        if (quranCurrentTimeText != null)
        {
            quranCurrentTimeText.setTextColor(this.activeTint);
        }

        ImageView quranPrevButton = (ImageView) findViewById(R.id.prev);
        if (quranPrevButton != null)
        {
            quranPrevButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView quranNextButton = (ImageView) findViewById(R.id.next);
        if (quranNextButton != null)
        {
            quranNextButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView quranShuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (quranShuffleButton != null)
        {
            quranShuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView quranRepeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (quranRepeatButton != null)
        {
            quranRepeatButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView quranTotalTimeText = (TextView) findViewById(R.id.time_total);
        if (quranTotalTimeText != null)
        {
            quranTotalTimeText.setTextColor(this.activeTint);
        }
    }

    /**
     * A single Toast is reused and its text replaced, so quick successive messages replace one
     * another instead of queueing up. Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the track-info dialog state. The scroll position is read from the live dialog view
     * only while the dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo)
        {
            // Remember the scroll position of the track info dialog
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index first, then hands the playlist to the service and sends a
     * play intent carrying the same index. Nothing is sent when the adapter has no item at the
     * position or no service reference exists.
     */
    private void playTrack(int position)
    {
        // Set the track to start playing for the next request
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(position);
        }

        // Start playback and show song title in action bar
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (selectedItem != null)
        {
            // Update the service with the latest playlist
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // Start or resume play on the currently selected track
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updatePlayerUi take the new track's title
                // from the service. If the bind was lost, the same play intent is reused to bind
                // again and onServiceConnected refreshes the UI; otherwise the UI is refreshed
                // now.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, restores the
     * scroll position, then runs any pending autoplay if a service reference exists. Without one,
     * onServiceConnected runs it instead.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio71242));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different playlist, as in
                // onServiceConnected. A playing service, or one paused on this playlist, is left
                // alone, so its track is not restarted from the top.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending first-track autoplay there is nothing to do. autoPlayPending
                // is already false here, so returning early before the reset below changes
                // nothing.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Texts for the track info dialog. applyTrackInfo fills them and they are saved across
     * recreation. trackInfoScrollY holds the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is set while the progress dialog is up and
     * cleared by showTrackInfo, by cancelling the dialog, or in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Compared against a stream uri by differsFromLastBad; marked volatile so reads see the latest
     * value written by any thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Ids for the legacy showDialog API, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int ID_DIALOG_TRACK_INFO = 2;
    private static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Reacts to results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * current playlist, keep the user's modes, merge it with the service and redraw. LOADED also
     * saves again and refreshes the player, while EXPANDED stops the refresh animation. NOT_LOADED
     * starts a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionReceived = intent.getAction();

            // Did we get a new playlist?
            if ("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionReceived))
            {
                // autoplay here means taking over the service's playlist. It is true when the
                // service has none or one that matches the old currentPlaylist, and it is checked
                // before currentPlaylist is replaced.
                boolean autoplay = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.matches(currentPlaylist)))
                    {
                        autoplay = true;
                    }
                }

                // Save these because they can be changed during PlaylistManager
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71242_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Merging first carries the playing track's index and state into the new
                    // playlist, so the list is drawn with the right current row.
                    mergeExpandedPlaylist(currentPlaylist);

                    refreshList();
                    updateIndicators();

                    // Playlist was loaded, and probably expanded, needs to be resaved.
                    savePlaylistState();

                    // Make sure whoever was playing, is playing from the updated playlist.
                    if (autoplay)
                    {
                        // autoplay can be true only when audioService was non-null above, so it is
                        // used here without another check.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    // Update player UI controls if it is the active playlist
                    updatePlayerUi();

                    // Sync with current position
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            // Blink the time display if service is paused
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused)
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else
            if ("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionReceived))
            {
                // Write and update to a new playlist
                expandPlaylist();
            }
            else
            if ("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionReceived))
            {
                // Same takeover test as for LOADED, evaluated against the playlist that is about
                // to be replaced.
                boolean autoplay = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.matches(currentPlaylist)))
                    {
                        autoplay = true;
                    }
                }

                // Save these because they can be changed during PlaylistManager
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71242_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergeExpandedPlaylist(currentPlaylist);

                    refreshList();
                    updateIndicators();

                    // Make sure whoever was playing, is playing from the updated playlist.
                    if (autoplay)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation is stopped even when the manager had no playlist to hand back.
                stopRefreshAnimation();
            }
            else
            if ("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionReceived))
            {
                // Nothing to do here
            }
            else
            if ("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.broadcast.ERROR".equals(actionReceived))
            {
                // Only ERROR_EXPANDING needs action, which is to stop the refresh animation; other
                // statuses are ignored. valueOf rejects names that are not PlaylistStatus
                // constants.
                String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes the service use a freshly loaded playlist without losing the track it is on. When the
     * service holds a different instance with the same identity, the playing track's index is
     * carried over into the new playlist, and the new playlist also takes the service's playback
     * state.
     */
    private void mergeExpandedPlaylist(Playlist expandedPlaylist)
    {
        if (audioService == null)
        {
            return;
        }
        if (expandedPlaylist == null)
        {
            return;
        }
        Playlist playingPlaylist = audioService.getPlaylist();
        if (playingPlaylist != null)
        {
            // At both call sites currentPlaylist has already been set to expandedPlaylist, so the
            // test below asks whether the service already holds this very object.
            Playlist.prepare();

            // Is service using the same playlist as us?
            if (!playingPlaylist.isEqualTo(currentPlaylist))
            {
                // Only take over a playlist with the same identity
                if (!playingPlaylist.matches(expandedPlaylist))
                {
                    return;
                }

                // Is the playing playlist and corresponding playing track set?
                int currentTrack = playingPlaylist.getCurrentIndex();
                // Example: the service's playlist says index 4, but its item 4 is not the item now
                // playing. The playing item is then looked up in the new playlist by item, then by
                // uri, and if found at 6, index 6 is used. If neither lookup finds it, the index
                // fails isValidIndex and the new playlist keeps its own index.
                if ((currentTrack == -1) ||
                        !AudioItem.areSame(
                                playingPlaylist.getItem(currentTrack),
                                audioService.getCurrentItem()))
                {
                    // Use current audio item to find the current track.
                    AudioItem currentPlayingItem = audioService.getCurrentItem();
                    if (currentPlayingItem != null)
                    {
                        currentTrack = expandedPlaylist.indexOf(currentPlayingItem);
                        if (currentTrack == -1)
                        {
                            // Try using the resource name
                            currentTrack = expandedPlaylist.indexOfUri(currentPlayingItem.uri);
                        }
                    }
                    else
                    {
                        currentTrack = -1;
                    }
                }

                // Keep playing the same track, if it was found.
                if (expandedPlaylist.isValidIndex(currentTrack))
                {
                    expandedPlaylist.setCurrentIndex(currentTrack);
                }
            }
            // The new playlist takes the service's playback state even when the service already
            // held it.
            expandedPlaylist.playbackState = audioService.getState();
        }

        // This is also reached when the service had no playlist at all, so the service always ends
        // up holding expandedPlaylist, with startIndex reset to 0.
        audioService.setPlaylist(expandedPlaylist);
        audioService.startIndex = 0;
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

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71242_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Each added item carries the list position as its id, which onContextItemSelected reads back.
     * An invalid position gets no items at all. The ringtone item also needs a phone radio,
     * through canUseRingtones.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu,
                                    final int position)
    {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position))
        {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Add menu item for track info
                menu.add(GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                // Add "Set as ringtone" if supported
                if (canUseRingtones())
                {
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled)
            {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        // An item id of -1 cannot be a list position, so such items are passed to the superclass.
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            // Stores the item and opens the progress dialog. onPrepareDialog then starts the
            // metadata task for it.
            case GROUP_TRACK_INFO:
                if (currentPlaylist != null)
                {
                    AudioItem item = currentPlaylist.getItem(itemIndex);
                    if (item != null)
                    {
                        pendingItem = item;
                        showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Each system sound first needs the write-settings grant on API 23 and later. With the
            // grant, setSoundWithPermission moves on to the storage permission. Without it, the
            // settings screen is requested and onActivityResult resumes from there.
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(RINGTONE, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE, itemIndex);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(NOTIFICATION, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION, itemIndex);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(ALARM, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM, itemIndex);
                    }
                }
                break;
            // The share text comes from the item's tags and uri through getListeningText.
            case GROUP_SHARE:
                if (shareMenuEnabled)
                {
                    // Launch share screen
                    AudioItem audioItem = null;
                    Intent shareQuranIntent = null;
                    String selectedTrackName;

                    if (currentPlaylist == null)
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        audioItem = currentPlaylist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            // Share this track name
                            selectedTrackName = getListeningText(audioItem);
    
                            if (selectedTrackName.length() == 0)
                            {
                                selectedTrackName = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
    
                            shareQuranIntent = new Intent(Intent.ACTION_SEND);
                            shareQuranIntent.setType("text/plain");
                            shareQuranIntent.putExtra(Intent.EXTRA_TEXT, selectedTrackName);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
    
                    if (shareQuranIntent != null)
                    {
                        startActivity(shareQuranIntent);
                    }
                }
                break;
            // Download-and-play applies only to remote, non-live items. It builds a PLAY intent
            // for AudioService with the track index, playlist id, manager prefix and title. Inside
            // that intent it places a pending LOAD intent, so the service can read this activity's
            // saved playlist from its JSON file. The PLAY intent is then handed to the cache
            // service as its autoplay intent.
            case GROUP_DOWNLOAD_AND_PLAY:
            {
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null &&
                            item.isRemote() &&
                            !item.type.isLiveStream())
                    {
                        // Each pending intent gets a fresh request code from IdGenerator, so
                        // pending intents built for different downloads stay distinct instead of
                        // replacing one another.
                        int requestCode = IdGenerator.next();
                        String itemTitle = item.title;

                        // Set up the intent for audio playback after download completes
                        Intent autoplayIntent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemIndex);
                        autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoplayIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71242_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            autoplayIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.TITLE",
                                    itemTitle);
                        }
                        // Tell the audio service where to get the playlist from
                        Intent loadIntent = Audio71242_PlaylistManager.createLoadIntent(
                                this,
                                "Audio71242_playlist.json");
                        autoplayIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                autoplayIntent,
                                0);
                        if (autoplayPendingIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent, with the uri, the autoplay flag and
                            // the pending intent as extras.
                            if (audioCacheService != null)
                            {
                                // Use local service to cache and play
                                audioCacheService.download(item.uri, false, true, autoplayPendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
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
                break;
            }
            // A plain download of a remote, non-live item with autoplay off, either through the
            // bound cache service or by intent.
            case GROUP_DOWNLOAD:
                if (currentPlaylist != null)
                {
                    AudioItem item = currentPlaylist.getItem(itemIndex);
                    if (item != null &&
                            item.isRemote() &&
                            !item.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.downloadSimple(item.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without one the selection does
            // nothing.
            case GROUP_CANCEL_DOWNLOAD:
                if ((currentPlaylist != null) && (audioCacheService != null))
                {
                    AudioItem item = currentPlaylist.getItem(itemIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both play groups call playTrack in the same way.
            case GROUP_PLAY_CACHED:
            case GROUP_PLAY_STREAMING:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the item is the current track of the playlist the
            // service is playing, so other rows cannot interrupt playback.
            case GROUP_PAUSE_AUDIOSERVICE:
                // Only pause if playing the selected track
                if ((audioService != null) && (currentPlaylist != null))
                {
                    if (currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case GROUP_STOP_AUDIOSERVICE:
                // Only stop if playing the selected track
                if ((audioService != null) && (currentPlaylist != null))
                {
                    if (currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // When the item is playing, the service seeks to 0. Whenever the cache service is
            // bound, the item's stored progress is also zeroed. The list is redrawn only if one of
            // these happened.
            case GROUP_REMOVE_PROGRESS:
                if ((audioService != null) && (currentPlaylist != null))
                {
                    boolean changed = false;

                    if (currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(itemIndex))
                    {
                        // Reset current playback position
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // startIndex and autoStart are reset first, so the seek to 0 is not
                        // overridden by a stored position.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(
                                    currentPlaylist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(
                                currentPlaylist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    // Only update UI if something changed
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached file, either through the bound cache service or by a
            // DELETE intent.
            case GROUP_DELETE_CACHED:
            {
                if ((currentPlaylist != null))
                {
                    AudioItem item = currentPlaylist.getItem(itemIndex);
                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the pending request, explains the need in a dialog, and on OK opens the system
     * write-settings screen for this package. The result comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS. The negative button and back both clear the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex)
    {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,
                                int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            // Cancelled (back key for example)
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code. Dismissing with
     * back goes to the separate cancel listener.
     */
    private void showPermissionDialog(
            String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The settings screen returns no grant, so permission is checked again with canWriteSettings.
     * If it was given, the pending sound continues to the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    // Got permission. Now do the action;
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    // permission denied
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
            default:
            {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * The second permission step, for external storage. The pending values are kept while the
     * asynchronous request runs and cleared once the sound is set directly. The request code is
     * the sound type, which onRequestPermissionsResult maps back to a sound.
     */
    private void setSoundWithPermission(final int type, final int itemIndex)
    {
        // Check for permission to save files to sdcard
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        // ContextCompat and ActivityCompat give the same checks on every API level. When the
        // permission is already held, the sound is set at once in the else branch.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71242.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    // Cancelled (back key for example)
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // We already have permission to save. Save it now.
            switch (pendingRequestCode)
            {
                // pendingRequestCode equals type here, having been set at the top of this method.
                case RINGTONE:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and for
     * ringtones a phone radio. Each failure shows a toast and stops. The work itself is done by
     * SetRingtoneService, which receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setItemAsSound(int itemIndex, int soundType)
    {
        // If user does not have a sdcard or it's not mounted, error
        if (!isStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist == null)
        {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (currentPlaylist.isValidIndex(itemIndex))
        {
            audioItem = currentPlaylist.getItem(itemIndex);
        }

        if (audioItem == null)
        {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Phone type must be something besides TelephonyManager.PHONE_TYPE_NONE to be used for ring tone
        if (!canUseRingtones() &&
                (soundType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager types and throws for any other value. Every caller in
     * this class passes one of those three.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * A device without a phone radio (PHONE_TYPE_NONE) cannot use a ringtone. If no
     * TelephonyManager is available, the answer defaults to true.
     */
    private boolean canUseRingtones()
    {
        boolean canUse = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            int nPhoneType = tm.getPhoneType();
            canUse = (nPhoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return canUse;
    }

    /**
     * Only the fully mounted state counts; read-only or absent storage returns false.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // List options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is available, the share item is always shown in the toolbar with its own
        // icon; otherwise it is removed.
        if (shareAvailable)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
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

        // The refresh item appears only when the playlist needs expansion. If an animation was
        // requested before the menu existed, refreshPending starts it now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the entries for the current shuffle and repeat modes are checked.
     * The modes come from preferences through getShuffleMode and getRepeatMode.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Update the shuffle menu
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleModeSubmenu.findItem(shuffleId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Update the repeat menu
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF keeps the default id; a mode outside the three cases also checks the off
                // entry.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle entries apply their mode but leave handled
     * false, so super still sees them. The repeat entries count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // A toolbar item was clicked on
        boolean handled = false;

        switch(menuItem.getItemId()) {
            case R.id.refresh:
                // The position is saved first because the expansion redraws the list, and
                // refreshList restores this saved position.
                saveListPosition();   // save position for next activity instance
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Shares what the service is playing: the now-playing text, plus the uri for a remote
            // item. Without a track it shares this playlist's current item, and as a last resort
            // the app name. Example: now-playing text X from a remote item gives listening_to(X),
            // a space, then the uri.
            case R.id.share:
            {
                // Start an Intent to share with friends
                String selectedTrackName = "";

                Intent shareQuranIntent = null;

                // Share what we are playing (if anything).
                if (audioService != null && audioService.hasTrack())
                {
                    // Build text
                    String quranName = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (quranName != null &&
                            (quranName.length() > 0) &&
                            !quranName.equals(
                                    getString(R.string.no_track)))
                    {
                        selectedTrackName = getString(
                                R.string.listening_to,
                                quranName);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null &&
                            selectedItem.isRemote())
                    {
                        if (selectedTrackName.length() > 0)
                        {
                            selectedTrackName = selectedTrackName + " ";
                        }
                        selectedTrackName = selectedTrackName + selectedItem.uri;
                    }
                }
                else if (currentPlaylist != null &&
                        currentPlaylist.getCurrentIndex() != -1)
                {
                    // Share this track name
                    selectedTrackName = getListeningText(currentPlaylist.getCurrentItem());
                }

                if (selectedTrackName.length() == 0)
                {
                    selectedTrackName = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                shareQuranIntent = new Intent(Intent.ACTION_SEND);
                shareQuranIntent.setType("text/plain");
                shareQuranIntent.putExtra(Intent.EXTRA_TEXT, selectedTrackName);

                startActivity(shareQuranIntent);

                handled = true;

                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds "title (album, artist, year)" from the tags that are present, appends the uri for
     * remote items, or uses the uri alone when there is no title, then wraps the result in the
     * listening_to string. Example: title T, artist A, no album or year, local item gives "T (A)".
     * A null item wraps an empty string.
     */
    private String getListeningText(AudioItem audioItem)
    {
        // Name the track currently being played
        String selectedTrackName = "";
        if (audioItem != null)
        {
            String quranName = audioItem.title;
            if (quranName != null && quranName.length() > 0)
            {
                // if tags available
                String quranAlbum = audioItem.album;
                String quranArtist = audioItem.artist;
                String quranYear = audioItem.year;

                // The parentheses are added only if at least one of album, artist and year is
                // non-empty, so a bare title never gets "()".
                boolean showInfo = false;
                if (quranAlbum != null &&
                        quranAlbum.length() > 0)
                {
                    showInfo = true;
                }
                if (quranArtist != null &&
                        quranArtist.length() > 0)
                {
                    showInfo = true;
                }
                if (quranYear != null &&
                        quranYear.length() > 0)
                {
                    showInfo = true;
                }

                selectedTrackName = quranName;
                if (showInfo)
                {
                    selectedTrackName = selectedTrackName + " (";
                    // comma marks that something has already been written, so each later field is
                    // preceded by ", " and the first one is not.
                    boolean comma = false;
                    if (quranAlbum != null &&
                            quranAlbum.length() > 0)
                    {
                        selectedTrackName = selectedTrackName + quranAlbum;
                        comma = true;
                    }
                    if (quranArtist != null &&
                            quranArtist.length() > 0)
                    {
                        if (comma)
                        {
                            selectedTrackName = selectedTrackName + ", ";
                        }
                        selectedTrackName = selectedTrackName + quranArtist;
                        comma = true;
                    }
                    if (quranYear != null &&
                            quranYear.length() > 0)
                    {
                        if (comma)
                        {
                            selectedTrackName = selectedTrackName + ", ";
                        }
                        selectedTrackName = selectedTrackName + quranYear;
                    }
                    selectedTrackName += ")";
                }
                if (audioItem.isRemote())
                {
                    if (selectedTrackName.length() > 0)
                    {
                        selectedTrackName = selectedTrackName + " ";
                    }
                    selectedTrackName = selectedTrackName + audioItem.uri;
                }
            }
            else
            {
                // Use the URI or resourceId name if no name tag
                String fromUri = audioItem.uri;
                if (fromUri != null && fromUri.length() > 0)
                {
                    selectedTrackName = audioItem.uri;
                }
            }
        }
        selectedTrackName = getString(R.string.listening_to, selectedTrackName);
        return selectedTrackName;
    }

    /**
     * For the info dialog, each section is filled, and its heading, divider and text are hidden
     * together when the value is empty. For the progress dialog, the metadata lookup for
     * pendingItem is started here. With no item, the dialog removal is posted to the handler
     * rather than done inside this callback.
     */
    @Override
    protected void onPrepareDialog(int dialogId,
                                   Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case ID_DIALOG_TRACK_INFO:
                // This also runs when the dialog is restored after recreation. Nothing is filled
                // unless showingTrackInfo is set and the view exists.
                if (!showingTrackInfo)
                {
                    return;
                }
                if (trackInfoView == null)
                {
                    return;
                }

                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artist != null)
                    {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (album != null)
                    {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (year != null)
                    {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        
                        // Scroll back to where we were
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The saved offset is applied through post, so it runs after the new text
                        // has been laid out.
                        if (scrollView != null)
                        {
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
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (description != null)
                    {
                        description.setVisibility(View.GONE);
                    }
                }
                break;
            case ID_DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                // Live streams are queried with StreamInfoTask unless the uri equals the last one
                // recorded as bad. In that case, or for a null uri, only the item's own title and
                // description are shown.
                if (item != null)
                {
                    // Handle differently when a stream
                    if (item.type.isLiveStream())
                    {
                        // If not the same as last bad one, then get now
                        if (differsFromLastBad(item.uri))
                        {
                            pendingItem = item;

                            // Create the callback for the metadata results
                            StreamInfoTask.TrackListener listener = new Audio71242MetadataListener(this, item);

                            // Async task to get all the metadata
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                            return;
                        }

                        // Just show the track title, like we failed getting
                        // normal metadata.
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    // Non streams use async tasks to read metadata
                    pendingItem = item;

                    // Create the callback for the metadata results
                    TrackInfoCallback listener = new Audio71242TrackInfoLoadedCallback(this, item);

                    // If resource is an asset...
                    if (item.isAsset())
                    {
                        // Use async task to get metadata
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        metadataTask = assetMetadataTask;
                        try
                        {
                            String assetPath = item.uri;
                            String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            String path = assetFolder != null && !"".equals(assetFolder) ?
                                    assetFolder + "/" + assetPath :
                                    assetPath;
                            assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Items that are neither live streams nor assets go to FileMetadataTask with
                    // their uri.
                    FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                    metadataTask = fileMetadataTask;
                    fileMetadataTask.execute(new String[] { item.uri });
                    return;
                }

                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Cancelling the progress dialog cancels the running metadata task and drops the pending item.
     * The info dialog inflates a new trackInfoView each time it is created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case ID_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return prog;
            case ID_DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                // Inflate main view for the track info
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                
                // OK and cancel both clear showingTrackInfo, so the dialog is not rebuilt after
                // the next recreation.
                return new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        // Nothing to save
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Ends a lookup. It clears the task and pending item at once, then on the main thread swaps
     * the progress dialog for the info dialog, starting at scroll position 0. onPrepareDialog also
     * calls it with empty metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty metadata leaves only the item's title and description. Otherwise the stream
     * title is added after a blank line, and the status block lists online state, listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are set to empty strings in both
     * branches.
     */
    private void applyTrackInfo(
            AudioItem item,
            TrackMetadata metadata)
    {
        // The comparison with TrackMetadata.empty() is by reference, so it matches the object
        // passed by this class's own fallback calls.
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            return;
        }

        String lineEnd = System.getProperty("line.separator");

        if (metadata.getStreamTitle().length() > 0)
        {
            trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getStreamTitle();
        }
        else
        {
            trackInfoTitle = item.title;
        }

        // online is treated as a flag: any non-zero value shows the online status.
        int statusStringId = metadata.online != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline;

        String statusText = getString(statusStringId);

        trackInfoShoutcast =
                statusText + lineEnd +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnd +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd +
                        getString(R.string.metadata_bitrate, metadata.bitrate);

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. A null uri counts as not
     * differing, which sends a stream with no uri straight to the title-only info.
     */
    private boolean differsFromLastBad(String html)
    {
        boolean differs = false;
        if (html != null)
        {
            // Same as the most recent bad value means it is bad again.
            differs = !html.equals(lastBadHtml);
        }

        return differs;
    }

    /**
     * Maps a cache file name to a path through the cache service and checks that the file exists
     * on disk. Returns false without a bound cache service or for a null or empty name.
     */
    private boolean isCacheFilePresent(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        if (uri == null || uri.length() == 0)
        {
            return false;
        }
        String audioPath = audioCacheService.getFilePath(uri);
        File audioFile = new File(audioPath);
        return audioFile.exists();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //////////////////////////////////////////////////////////////////////////
    // Caching
    //////////////////////////////////////////////////////////////////////////

    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads. It must be set before execute,
         * because doInBackground dereferences it without a check.
         */
        Audio71242 activity;

        @Override
        protected void onCancelled()
        {
            // Nothing need to be done here
        }

        /**
         * Compares each playlist item's cache record with the files on disk and the service state,
         * and returns whether anything changed. A downloaded record whose file is gone, or with
         * caching disabled, is marked not downloaded. A DOWNLOADED state gets its flag set when
         * the file exists and is reset to NONE otherwise.
         */
        @Override
        protected Object doInBackground(Object[] parms)
        {
            boolean changed = false;

            Playlist playlist = activity.currentPlaylist;
            if (playlist != null &&
                    activity.audioCacheService != null)
            {

                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queuedCachingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // currentItem is the empty item unless the service plays this playlist, so
                    // matchesCurrent stays false for every row of a playlist that is not playing.
                    boolean playingPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uriString = item.uri;
                            boolean matchesCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uriString))
                            {
                                CacheItem cache = activity.audioCacheService.getItem(uriString);
                                if (cache.downloaded)
                                {
                                    boolean fileFound =
                                            cachingEnabled &&
                                                    activity.isCacheFilePresent(cache.fileName);
                                    if (!fileFound)
                                    {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileFound =
                                                cachingEnabled &&
                                                        activity.isCacheFilePresent(cache.fileName);
                                        if (fileFound)
                                        {
                                            activity.audioCacheService.setDownloaded(uriString, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(
                                                    uriString,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // With auto-download on, queued remote, non-live items are
                                // downloaded without playback. PLAYING or STREAMING records for
                                // items that are not the one now playing are set to STOPPED.
                                CacheItem.CacheState status = cache.state;
                                if (queuedCachingEnabled &&
                                        (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote() &&
                                            !item.type.isLiveStream())
                                    {
                                        // Download the item, but do not play when done.
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                }
                                else
                                {
                                    if ((status == CacheItem.CacheState.PLAYING) ||
                                            (status == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!playingPlaylist ||
                                                !matchesCurrent)
                                        {
                                            // Not playing now, so just mark as stopped
                                            activity.audioCacheService.setStatus(
                                                    uriString,
                                                    CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Update the state of the item being played.
                            if (playingPlaylist &&
                                    matchesCurrent)
                            {
                                // The playing item's record then follows the live service state:
                                // STREAMING or PLAYING while it plays, PAUSED when paused. This
                                // overrides anything set for it above.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(
                                                uriString,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(
                                                uriString,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setStatus(
                                                uriString,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service reference, only the file checks run and play states are
                    // left as they are.
                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            // Check for previous downloaded
                            String uriString = item.uri;
                            if (activity.audioCacheService.contains(uriString))
                            {
                                CacheItem cache = activity.audioCacheService.getItem(uriString);
                                if (cache.downloaded)
                                {
                                    boolean fileFound =
                                            cachingEnabled &&
                                                    activity.isCacheFilePresent(cache.fileName);
                                    if (!fileFound)
                                    {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileFound =
                                                cachingEnabled &&
                                                        activity.isCacheFilePresent(cache.fileName);
                                        if (fileFound)
                                        {
                                            activity.audioCacheService.setDownloaded(uriString, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(
                                                    uriString,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.currentPlaylist != null)
                {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (isCancelled() || !changed)
            {
                return;
            }

            // Update display if necessary
            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Playlist management
    //////////////////////////////////////////////////////////////////////////

    private void expandPlaylist()
    {
        // Call manager to expand and update playlist async
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio71242_PlaylistManager.class);
        // The manager receives a playlist shell with the same id as the one built in onCreate, the
        // current modes and this class as owner, plus the four resource arrays as extras. It
        // expands them and, because of SAVE_AFTER_EXPANDING, writes the result to the JSON file.
        // The shell is set before startService so the manager finds it, and the result arrives
        // through PlaylistManagerReceiver.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71242/playlist_496147_504518_71242";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio71242_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71242_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71242_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71242_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71242_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71242_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start action
        startRefreshAnimation();
    }

    /**
     * The manager loads the saved JSON playlist only if it is no older than maxAgeMillis;
     * 86,400,000 ms is one day. The answer, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, leads
     * PlaylistManagerReceiver to adopt the playlist or to start a fresh expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // Request PlaylistManager to load playlist asyncronously, if newer than max age.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71242.PlaylistManager.action.LOAD",
                null,
                this,
                Audio71242_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71242_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise refreshPending
     * records the request, and onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation()
    {
        boolean animationPending = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            animationPending = false;
        }
        this.refreshPending = animationPending;
    }

    /**
     * Collapses the action view if there is one, and always clears refreshPending, so a later menu
     * build does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Loads the ad into the same content layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}

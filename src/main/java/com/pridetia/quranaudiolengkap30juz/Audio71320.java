/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService that does the playback. onCreate either builds
 * the playlist straight from resource arrays or asks Audio71320_PlaylistManager to load or expand
 * it. Those results come back as local broadcasts to PlaylistManagerReceiver, which adopts the new
 * playlist and hands it to the service. onStart binds the service and registers the receivers, and
 * onStop undoes both, so playback updates reach this screen only while it is started. Shuffle and
 * repeat choices are kept in shared preferences and override the values carried by a loaded
 * playlist.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.Activity;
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter listeners;
 * refreshList passes this activity three times to the PlaylistAdapter constructor. The playlist
 * field is shared with the adapter and, whenever isPlayingPlaylist holds, with the audio service.
 * Context menu actions cover ringtone, notification and alarm sounds, sharing, the track info
 * dialogs and downloads through AudioCacheService.
 */
public class Audio71320 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
////////////////////////////////////////////////////////////////////////////////////
//
//---------------- AUDIO SERVICE CALLBACKS
//
////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
         * ERROR from the local broadcast manager between onStart and onStop. Every action is
         * ignored unless the service currently holds this activity's playlist, so a different
         * playlist playing in the same service never changes this screen's title, seek bar or
         * buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                // The player's state has changed, so update the button UI accordingly
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // Enum valueOf needs the STATE extra to be an exact PlaybackState name; a missing
                // extra throws NullPointerException and an unknown name throws
                // IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // While preparing, the pause button is already shown, the seek bar and time go
                    // back to 0:00, and any pause blink is stopped so the time view ends up
                    // visible.
                    case Preparing:
                        if (audioService != null) {
                            String prepareText = audioService.getNowPlayingText();
                            setTrackTitle(prepareText);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped clears the seek bar and blink and shows the play button. The title
                    // is blanked unless it already holds the no_track text, which is kept so the
                    // user still sees that there is nothing to play.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // If a 'no track' string has already been put in the title, leave it there
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi reloads the seek bar maximum, title and position, and
                    // posts progressUpdater, which keeps ticking for as long as the service
                    // reports playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the current position but starts blinkTimer, which toggles the
                    // current time view on each tick until stopBlinking runs on the next
                    // Preparing, Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows are rebound after every state broadcast, including states that fall through
                // to default, so anything the adapter draws from the playback state is refreshed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as getDuration, which sets the seek bar
                    // maximum in refreshPlaybackUi, so it can go straight into setProgress and
                    // TimeFormatter.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.format(position);
                    setCurrentTime(currentTime);
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track string. Otherwise, while the service
                // is stopped and the title does not already read no_track, the new text is
                // replaced by an empty title. For example, text "Track 1" arriving while stopped
                // with a blank title leaves the title blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        // While playback is stopped, the text is not put in the title
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // An error message from the service takes over the title; a broadcast without the
                // extra changes nothing.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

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

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- PLAYLIST MANAGER
//
////////////////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results from Audio71320_PlaylistManager, which passes the playlist through the
         * static getLoadedPlaylist rather than inside the intent. LOADED and EXPANDED both adopt
         * that playlist with the current shuffle and repeat settings. NOT_LOADED falls back to
         * expanding from resources, and ERROR with ERROR_EXPANDING only stops the progress
         * indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // still holds the old version of this one. Only then does the service get the new
                // playlist below. It is false when the service is not bound.
                boolean playPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio71320_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded file's modes are overwritten with the saved settings, so a
                    // shuffle or repeat change made since the file was written is not undone by
                    // the reload.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the service keep its current track in the new instance before the list
                    // and icons are redrawn from it.
                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // Save the new playlist to disk

                    savePlaylistState();

                    // Update the audio service with the new playlist

                    if (playPlaylist) {
                        // Hands the playlist to the service a second time; startIndex 0 makes the
                        // next played track start at its beginning.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Make the seekbar and Now Playing text reflect the current state

                    refreshPlaybackUi();

                    // Restores the blink for a paused track, since refreshPlaybackUi only sets the
                    // seek bar and time and never starts blinkTimer itself.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources; expandPlaylist also
                // shows the refresh progress until EXPANDED or ERROR arrives.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, but with no save call, because expandPlaylist already
                // asks the manager to save after expanding, and with no refreshPlaybackUi call.
                boolean playPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio71320_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // Update the audio service with the new playlist

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop any progress UI that's running
                stopProgress();

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status key uses the PlaylistManager prefix without Audio71320, unlike the
                // action names; valueOf throws if the value is not a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        // Only a failed expansion ends the progress indicator; any other status
                        // leaves it as it is.
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- CLASS DATA
//
////////////////////////////////////////////////////////////////////////////////////

    private static boolean featureEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" theme.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The list's playlist. It stays null until onCreate builds it or a manager broadcast delivers
     * it, so many paths check it for null. When it matches the service's playlist, the service's
     * instance may be adopted in place of it.
     */
    private Playlist playlist;
    /**
     * The track info fields hold the text shown in dialog 2. showTrackInfoBody fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog reads
     * them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view position.
     */
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It turns on
     * the refresh action, the save in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start that did not come from a notification. It is cleared once an
     * autoplay attempt has been made, so a later bind or list refresh does not start playback
     * again.
     */
    private boolean shouldAutoPlay;
    private boolean retainingConfig;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * -1 means the app name resource has not been looked up yet; the share actions use it for
     * their fallback text.
     */
    int appId = -1;
    /**
     * True while dialog 2 is up. It is saved so that onCreate skips the cached playlist, because
     * track info may then be refreshed.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info dialog 3 is fetching. It is saved as a parcelable, so after recreation
     * onCreate also treats the track info as still in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, if any; it is cancelled when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the track info text. It is saved when the dialog is showing, restored by
     * a posted scrollTo, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The refresh menu item. It is null until onCreateOptionsMenu keeps it, and startProgress and
     * stopProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a startProgress request made before the menu existed, so that onCreateOptionsMenu
     * can start the progress later.
     */
    private boolean startProgressPending;
    /**
     * serviceBound follows the connection callbacks. serviceBinding marks a bind already in
     * progress, so onStart does not call bindService twice before onServiceConnected runs.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;
    /**
     * Both fields are -1 when nothing is pending. Otherwise they hold command 1, 2 or 3 and the
     * row position while a permission or settings screen is answered, so the command can be
     * retried.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Mirror of the title text, kept even when the title view is missing, so that the checks for
     * no_track work without reading the view.
     */
    private String statusText;
    /**
     * Placeholder tints; applyColors replaces both in onCreate and again when the toolbar swatch
     * is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Switches that gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Which visibility the next blink tick applies to the current time view; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that creates the activity; used to post dialog changes so
     * they run after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * A single reused Toast, so repeated shuffle or repeat taps replace the text instead of
     * queueing toasts.
     */
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    private int lastRotation = -1;
    /**
     * The stream uri for which dialog 3 skips fetching stream info and shows empty metadata at
     * once. It is volatile so a value written on another thread is seen on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh start, or -1. Whichever of
     * refreshList or onServiceConnected runs with both playlist and service present consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the service is reached through the binder's reference, the playback UI is
     * refreshed, and the two playlists are reconciled. Any autoplay request from onCreate is then
     * carried out, and the icons are refreshed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The checks below allow audioService to come back null, in which case the playlist
            // handoff and autoplay are skipped.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // If the player is already paused, start blinking the current time view

            refreshPlaybackUi();

            // A track paused before this activity bound would otherwise show a steady time, so the
            // blink is started here as well.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();

                // An idle service with no tracks takes this playlist without starting playback;
                // autoplay is decided just below.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(oldPlaylist)) {
                    // The service already holds this playlist, so use its instance
                    playlist = oldPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // An explicit track from the intent wins over plain autoplay. Both are cleared so
                // a rebind in a later onStart does not start playback again. As in refreshList, a
                // track is started only when the service is stopped, or paused on a different
                // playlist.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // For example, a service paused on another playlist gives canAutoPlay true and the
                // requested track starts. If it is paused on this same playlist, canAutoPlay is
                // false and the paused position is left alone.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && (!samePlaylist));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) { // set in onCreate
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // Icons are redrawn from the saved settings after the playlists may have been swapped.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    }; // ServiceConnection playbackConnection = new ServiceConnection()

    /**
     * Connection to the cache service; unlike the playback connection, it loads cache data as soon
     * as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is loaded first, then the Audio71320-specific file is passed
            // to mergeAndDelete.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71320_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The session belongs to the lost service, so it is dropped together with the bound
            // flag.
            cacheSession = null;
        }
    }; // private ServiceConnection cacheConnection = new ServiceConnection()

    /**
     * Each tick applies blinkVisible and then flips it. Starting from false, tick 1 hides the time
     * and tick 2 shows it again. Nothing happens until the time view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update the progress seekbar once a second
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself one second later only while the service reports playing, so the loop
        // ends by itself after a pause or stop. A position of -1 shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    }; // private Runnable progressUpdater = new Runnable()

    // A single-point-of-definition method to create the 'listening to' text
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" and leaves out the empty parts. For example, title
        // "A", album "B" and year "2000" give "A (B, 2000)"; title "A" with only artist "C" gives
        // "A (C)". With no title, the uri is used alone. A remote item with a title also gets "
        // uri" appended.
        String nowPlayingText = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = itemTitle + " (";

                    if (hasAlbum) {
                        nowPlayingText += itemAlbum;

                        if (hasArtist) {
                            nowPlayingText += ", " + itemArtist;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + itemYear;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText += itemArtist;

                            if (hasYear) {
                                nowPlayingText += ", " + itemYear;
                            }
                        } else if (hasYear) {
                            nowPlayingText += itemYear;
                        }
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = itemTitle;
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Even a null item goes through the listening_to format, with an empty argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a sound. When it is granted, the sound is set
     * at once and the pending fields are cleared. When it is not, either a rationale dialog comes
     * first or the system request goes out with the command as its request code.
     * onRequestPermissionsResult then matches cases 1 to 3.
     */
    private void setAudioWithPermission(int setAudio, int position) {
        pendingRequestCode = setAudio; // Causes onRequestPermissionsResult to retry the operation
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which still equals setAudio here, so
                                // the result comes back under the same command number.
                                ActivityCompat.requestPermissions(Audio71320.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, setAudio);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification sound and alarm sound
            switch (setAudio) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, and its which argument tells BUTTON_POSITIVE from
     * BUTTON_NEGATIVE. The cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The view is looked up lazily because onStop and playTrack set trackTitleView to null;
     * statusText is stored even when the view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text; // kept so that a 'no track' title set earlier can be recognised

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle, so calls made before the controls exist do nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Also finds the seek bar if onStop has cleared the reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- LIFECYCLE OVERRIDES
//
////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. The controls stub is inflated before any button is looked up, saved
        // state is restored before the intent is read, and the playlist is then loaded, expanded
        // or built. Colours are applied last, once every control exists.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71320_activity_title);
        // The stub must be inflated first, or findViewById below would not find the play, pause
        // and other controls it contains.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of replacing
            // it.
            viewStub.setInflatedId(ViewStub.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // The recycler view is used without a null check here and in later methods, so the
        // audio_main layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoDialogWaiting = false;

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoDialogWaiting = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that a refresh started before rotation shows its progress again once the
            // new menu exists.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // The intent's track is honoured only on a fresh creation, so a rotation does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // No autoplay after recreation or when opened from the playback notification, where the
        // service is already on its own track.
        shouldAutoPlay = savedInstanceState == null && !startedFromNotification;

        // If the manager is idle, this activity decides how to get the playlist. If the manager is
        // busy, the playlist arrives later through PlaylistManagerReceiver.
        if (!Audio71320_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71320_track_types, R.array.Audio71320_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean allowCache = (!showingTrackInfo) && (!trackInfoDialogWaiting); // if either flag is true, track info might be refreshed, so do not reload the playlist from cache!
                // The maximum age passed to LOAD is 86400000 ms, that is 24 hours, when the cached
                // file may be used, and 0 otherwise.
                loadPlaylist(allowCache ? 86400000L : 0L);
            } else {
                // If the playlist is not expandable, we're good to go.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71320/playlist_496147_504518_71320";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio71320_track_files, R.array.Audio71320_track_titles, R.array.Audio71320_track_descriptions, R.array.Audio71320_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleModeSetting();
                tracksExpander.repeatMode = getRepeatModeSetting();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();

                refreshList();
            }
        } else {
            // Only a fresh creation recomputes expandability; after recreation, the restored
            // values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71320_track_types, R.array.Audio71320_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the progress indicator, or marks it pending until the menu
            // is created.
            if (Audio71320_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors take the active colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Binds the playback service unless it is already bound or binding, and registers the three
     * receivers that onStop removed. It then refreshes the controls; if the service is not
     * connected yet, they show no_track until onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is the value this activity sends with every start, bind and play
            // intent.
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * color -1 means no toolbar colour is available, and the bar keeps its background. The accent
     * colour goes to applyColors either way, where -1 again means the theme is used.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(accentColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position on every pause, so restoreListPosition in refreshList can return
     * to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key here is read back by onCreate. The scroll position is saved only while dialog
        // 2 is open, because its view exists only then.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * cache syncing, unbinds the service and unregisters every receiver. View references are
     * dropped so later calls look the views up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71320_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cleared so that the lazy lookups find the views again after the activity restarts.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * Cancels any metadata fetch and drops the service reference. stopBlinking leaves the time
     * view visible only if that view had been found.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        stopBlinking();

        super.onDestroy();
    }

    /**
     * Only an expandable playlist is re-checked. If the manager reports EXPANDED, the playlist is
     * expanded again and the method stops there. If it reports SAVED, the saved file is loaded
     * with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio71320_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * retainingConfig is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills the ad container again once the delayed ad load is allowed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- ACTIVITY OVERRIDES
//
////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the ids looked up in onCreate, including the
        // music_controls stub and the recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71320_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- DIALOGS
//
////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog creates each id once here, and onPrepareDialog runs before
        // every showing. Id 2 is the track info dialog and id 3 is the indeterminate "getting
        // track info" spinner. Any other id goes to the superclass.
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing showingTrackInfo on OK or cancel stops the scroll position
                        // being saved and lets onCreate use the cached playlist again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and clears the pending item.
                // removeDialog(3) then makes the next showDialog(3) build a new dialog. This
                // happens only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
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
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, each of the artist, album, year, stream and description sections is shown only
     * when its field is non-empty; a missing title falls back to track_has_no_title. For dialog 3,
     * preparing the dialog starts the metadata fetch, so every showing begins a new one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // For example, trackInfoArtist "" sets the artist heading, divider line and text
                // to GONE, so no empty labelled row is left.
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Restore the saved scroll position once the layout is done
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // before that, the scroll view would clamp the offset.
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
            }
        } else if (id == 3) {
            // The item is held in a final local variable, because the posted runnables below need
            // it after pendingTrackInfoItem may have been cleared.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried with StreamInfoTask unless its uri equals
                    // lastBadHtml, in which case empty metadata is shown at once.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio71320MetadataListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoCallback listener = new Audio71320TrackInfoLoadedCallback(this, item);

                // Asset tracks are read through a file descriptor. Network tracks go to
                // FileMetadataTask below.
                if (item.isAsset()) {
                    // Asset tracks are read through an AssetFileDescriptor opened at folder/uri.
                    // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                    // empty folder opens "a.mp3".
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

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

                // Every other non-live item is read by FileMetadataTask from its uri; both task
                // kinds report to the same Audio71320TrackInfoLoadedCallback.
                FileMetadataTask remoteTask = new FileMetadataTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the spinner is removed in a
            // posted runnable that runs after showDialog has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- OPTIONS MENU
//
////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action with its icon, or removed. The refresh item is
        // kept, and stored in refreshItem, only when needRefreshAction holds, and any pending
        // progress is started here.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * saved settings, even after changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the appropriate shuffle mode

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle_mode_on entry.
                MenuItem modeMenuItem = subMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        // Check the appropriate repeat mode

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // Starts at repeat_mode_off, which covers OFF and any value the switch does not
                // name.
                int resId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeMenuItem = subMenu.findItem(resId);

                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the actions handled here. Shuffle entries, and repeat entries while there
     * is no playlist, return false, so the superclass also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuUsed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before the playlist is re-expanded, so the list can
            // return to the same place when the new playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:

                String shareText = "";

                // If the audio service has a track, take the text from it

                if (audioService == null || (!audioService.hasTrack())) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentItem);
                    }
                } else {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }

                // If nothing produced text, the share names the app instead, so the intent never
                // carries an empty string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Shuffle changes return menuUsed false, so the superclass also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuUsed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuUsed = false;
                break;

            // With no playlist, the repeat entry is not handled here and goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    menuUsed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    menuUsed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    menuUsed = false;
                }
                break;

            default:
                menuUsed = false;
                break;
        }

        return menuUsed || super.onOptionsItemSelected(item);
    }

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- ON-CLICK-LISTENER IMPLEMENTATION
//
////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Routes on the clicked view's id. Play, pause and stop become service intents; previous
        // and next act either on the service or only on the local cursor; the two indicators cycle
        // the saved modes.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play gives the service this playlist and asks it to play the playlist's current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the playlist's cursor moves and the list is redrawn; no sound
                // starts.
                if (isPlayingPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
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
                // Same split as previous; the local move uses advance with MANUAL as its reason.
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                Playlist.ShuffleMode currentMode = getShuffleModeSetting();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for each step.
                Playlist.RepeatMode currentMode = getRepeatModeSetting();

                switch (currentMode) {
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
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- ON-ITEM-CLICK-LISTENER IMPLEMENTATION
//
////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- ON-CONTEXT-MENU-CREATE-LISTENER IMPLEMENTATION
//
////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry encodes the action as its group id and the row position as its item id, which
        // onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share. Invalid positions get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // The group id tells onContextItemSelected which action was chosen
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) { // do not allow ringtone setting on devices with no telephony support
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- ON-CONTEXT-ITEM-SELECTED IMPLEMENTATION
//
////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id set when the menu was built; an item id of -1, or an unknown
        // group, goes to the superclass.
        int position = item.getItemId(); // the item id holds the clicked position

        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Setting a sound first needs the system write-settings permission. Only after
                // that does setAudioWithPermission check storage access, so a sound may need two
                // round trips.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:

                    // Builds the same text as the now-playing line for the chosen row, with the
                    // app name as a fallback. An error toast is shown instead when there is no
                    // playlist or no item at that position.
                    if (shareEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;

                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                shareText = buildNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Show the track info of the selected track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;

                            showDialog(3); // getting track info
                        }
                    }
                    break;

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Downloads the track and plays it afterwards. Live streams and items that
                        // cannot be downloaded are skipped silently.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // after download, play
                            // Each PendingIntent gets a new request code from IdGenerator, so
                            // different downloads do not replace one another's play intents.
                            final int intentId = IdGenerator.next();

                            // Pending intent that plays the given track of the current playlist once the download is done

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71320_PlaylistManager.getActionPrefix());

                            if (title != null && (!title.isEmpty())) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                            }

                            // The play intent carries a second PendingIntent that loads the saved
                            // playlist file, alongside the playlist id and manager prefix.
                            Intent playlistLoadIntent = Audio71320_PlaylistManager.buildLoadIntent(this, "Audio71320_playlist.json");
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent afterDownloadIntent = PendingIntent.getService(this, intentId, playIntent, 0);

                            if (afterDownloadIntent != null) {
                                // Calls the cache service directly while it is bound. Otherwise it
                                // starts the service with a DOWNLOAD intent that carries the same
                                // uri and the after-download intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, afterDownloadIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", afterDownloadIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Background download with no autoplay, by direct call when the cache
                        // service is bound or by a DOWNLOAD intent when it is not.
                        if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) { // download in background
                            Intent downloadIntent;

                            if (audioCacheService == null) {
                                downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadSimple(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; without it, the entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15:

                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:

                    // Pause is sent only when the service holds this playlist and the position is
                    // valid. startIndex 0 and no autostart are set before the pause intent.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:

                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:

                    // Rewinding seeks the service to 0 when it plays this playlist. It also stores
                    // progress 0 in the cache when that service is bound, even when another
                    // playlist is playing. The rows are redrawn only if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean rewind = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }

                            rewind = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            rewind = true;
                        }

                        if (rewind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Deletes the cached copy, by direct call when bound or through a
                            // DELETE intent otherwise.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Reports every handled group as consumed.
        return true;
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml. For example, with lastBadHtml
     * "u1", the uri "u1" gives false and "u2" gives true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Before Android M there was no runtime check for writing system settings, so the answer there
     * is always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return canWrite;
    }

    /**
     * Stores the command and position, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult retries
     * from there. Cancel or back clears the pending command.
     */
    private void requestWriteSettings(int command, int position) {
        pendingRequestCode = command; // Causes onActivityResult to retry the operation
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in the uri must be this app's, or the settings screen
                        // opens for a different app.
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request code 50 is the write-settings screen. If the permission is now granted, the stored
     * command is retried through setAudioWithPermission, which may still ask for storage access;
     * otherwise the pending command is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex); // retry the original command in this case
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the storage requests from setAudioWithPermission, and a grant sets
     * the sound for the stored row. The pending fields are cleared after every result, including
     * denials and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1; // reset the request code, in case the result of this request was cancel/deny
        pendingTrackIndex = -1; // reset the position, in case the result of this request was cancel/deny
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when a ringtone is asked for. Each failure shows its own toast. Only when all pass
     * is SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasTelephony()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used in this activity to display names; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- MANAGING THE TOAST
//
////////////////////////////////////////////////////////////////////////////////////

    private void showToast(String message) {
        // Null or empty messages are ignored; the Toast is made with makeText once, so setText can
        // change it later.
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

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- PLAYBACK
//
////////////////////////////////////////////////////////////////////////////////////

    private void playTrack(int trackIndex) {
        // Moves the playlist cursor, then reads the item through the adapter. Playback is
        // requested only when the adapter has an item at that index and the service is connected.
        // The service then gets this playlist and a PLAY intent for the index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0; // the selected track starts at position 0
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Cleared so the next setTrackTitle looks up the view again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent also binds it, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long refreshAfterMs) {
        Intent loadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.action.LOAD", null, this, Audio71320_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71320_playlist.json");
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAfterMs);
        startService(loadIntent);
    }

    /**
     * Called with an item and its metadata. It clears the task state at once and posts the rest to
     * the handler. The posted runnable removes the spinner, fills the info fields, resets the
     * scroll and opens dialog 2, which onPrepareDialog then fills.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfoBody(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // track info dialog, filled in onPrepareDialog
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With metadata, the title becomes the item title, two line separators and the stream title,
     * and the stream section lists online status, listener counts and bitrate. For example, title
     * "T" and stream title "S" give "T", a blank line, then "S". Artist, album and year are always
     * blank, so those sections hide.
     */
    private void showTrackInfoBody(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;

        // The metadata is compared by reference with the object TrackMetadata.empty() returns; a
        // null metadata also takes the plain branch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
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

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- PLAYLIST MANAGER
//
////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Before sending EXPAND, it stores a playlist built with only the id, source, modes and
        // owner through setLoadedPlaylist. The resource array ids, file name and save-after flag
        // travel in the intent, and the refresh progress starts.
        Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71320_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71320/playlist_496147_504518_71320";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.ownerClassName = this.getClass().getName(); // so automatic loading knows which activity owns the playlist
        Audio71320_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71320_track_files);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71320_track_titles);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71320_track_descriptions);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71320_track_types);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71320_playlist.json");
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgress();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, then the saved
     * scroll position is restored. If the service is already connected, the autoplay rules from
     * playbackConnection run here too; otherwise onServiceConnected applies them later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71320));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without an autoplay request, the method returns here and shouldAutoPlay is not
                // touched.
                if (!shouldAutoPlay) // set in onCreate
                {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // For example, a stopped service plays row 0, while a service paused on this same
                // playlist stays paused. In both cases shouldAutoPlay is then cleared.
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(0);
                }
            }

            shouldAutoPlay = false;
        }
    }

    /**
     * A separate file from getPreferences in saveListPosition, which is private to this activity
     * class and holds only list position data.
     */
    private SharedPreferences getPrefs() {
        // Repeat and shuffle settings are kept under this fixed name.
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Updates the service, the playlist, the icon and the saved preference in that order; commit
     * writes synchronously. A toast appears only when text is given, so menu changes pass null and
     * show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws if the stored string is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return repeatMode;
    }

    /**
     * The saved value always wins. The playlist, service and OFF fallbacks are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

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

    /**
     * Shuffles the activity's playlist when SHUFFLE is chosen. The service's playlist gets the
     * same mode, and it is shuffled too unless hasSameOrder reports the same order as the
     * activity's playlist. It is always shuffled when the activity has no playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Shuffle is stored under the key "PLAYLIST_MODE", which getSavedShuffleMode must
                // read back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Defaults to SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return shuffleMode;
    }

    /**
     * Same priority as getRepeatModeSetting: the saved value first, and the fallbacks only without
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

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

    /**
     * SHUFFLE only changes the tint to the active colour and keeps whatever drawable is set; the
     * other cases reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, with the inactive tint for OFF and the active tint for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed over through the
     * static setLoadedPlaylist before the service starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71320.PlaylistManager.action.SAVE", null, this, Audio71320_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71320_playlist.json");
        Audio71320_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track where it can be found
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Only an old playlist that matches the new one is re-indexed; one that matches neither
        // leaves the service unchanged. The old index is kept if it still points at the service's
        // current item. Otherwise the current item is looked up in the new playlist, first by item
        // and then by uri. For example, old index -1 with the current item found at 5 sets index
        // 5. The playback state is copied, and the service takes the playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int currentIndex = oldPlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the service is connected and holds a playlist that matches this one; most UI
     * updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

//////////////////////////////////////////////////////////////////////////////////////////////
//
//---------------------SAVED LIST LOCATION
//
//////////////////////////////////////////////////////////////////////////////////////////////

    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is, together with the playlist's
        // playback state name and current index.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Scrolls back to the saved row, or row 0 when nothing has been saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);

        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * accentColor -1 resolves the primary colour of the toolbar theme. If the theme attribute is
     * missing, activeColor keeps its earlier value. The inactive colour is derived from the active
     * one when the theme exists and equals it otherwise. Shuffle and repeat start with the
     * inactive tint until their icon updaters run.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int themeConstant = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeConstant != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeConstant));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;

        int themeConstant = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeConstant != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeConstant), activeColor);
        }

        ImageView toolbarView = (ImageView) findViewById(R.id.play);

        if (toolbarView != null) {
            toolbarView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        toolbarView = (ImageView) findViewById(R.id.pause);

        if (toolbarView != null) {
            toolbarView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        toolbarView = (ImageView) findViewById(R.id.prev);

        if (toolbarView != null) {
            toolbarView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        toolbarView = (ImageView) findViewById(R.id.next);

        if (toolbarView != null) {
            toolbarView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        toolbarView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (toolbarView != null) {
            toolbarView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        toolbarView = (ImageView) findViewById(R.id.indicator_repeat);

        if (toolbarView != null) {
            toolbarView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- PLAYBACK UI AND PROGRESS INDICATOR
//
////////////////////////////////////////////////////////////////////////////////////

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playing is requested and the service holds this
        // playlist; otherwise play is shown. Exactly one of the two is visible whenever both views
        // exist.
        if (playing && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forces the time view visible, because the last blink tick may have left it hidden; nothing
     * happens before the view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view as a busy indicator. If the menu does not exist yet,
     * the request is stored and replayed by onCreateOptionsMenu, including after recreation.
     */
    private void startProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Also cancels any stored request, so a progress started before the menu existed is not shown
     * later.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A device whose telephony manager cannot be obtained counts as having telephony; only phone
     * type NONE counts as without it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Finds the seek bar again on every call. With no matching service, everything is reset and
     * the title shows no_track. Otherwise the maximum, position, times and title come from the
     * service's current track, and progressUpdater starts if it is playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || (!isPlayingPlaylist())) {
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
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's text replaces the title only when there is no title view yet,
                    // no title text, or the no_track text, so a blanked or error title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalMilliseconds = audioService.getDuration();
                    setTotalTime(totalMilliseconds != -1 ? TimeFormatter.format(totalMilliseconds) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh. Only user drags count: they seek the
                // service when it holds this playlist, and update the time text in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- HELPER CLASS
//
////////////////////////////////////////////////////////////////////////////////////

    // Brings the cache flags of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read. doInBackground reads these fields
         * from the worker thread, and onPostExecute reads them on the UI thread.
         */
        Audio71320 activity;

        /**
         * Walks every playlist row and makes its cache record agree with the files and the player.
         * With the service connected, it also handles queued auto-downloads, stale playing states
         * and the current track's state. It returns whether any record changed, and checks
         * isCancelled on each row.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean trackIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared with
                    // AudioItem.empty(), and trackIsPlaying false keeps the current-track branch
                    // from running.
                    AudioItem currentItem = trackIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // An item marked 'cached' loses the flag when its file is gone

                                if (cacheItem.downloaded) {
                                    // A file counts as cached only when caching is on, the record
                                    // has a file name and that file exists. Turning caching off
                                    // therefore clears the downloaded flag of every record on the
                                    // next run.
                                    boolean isCached = cacheEnabled && (activity.audioCacheService != null) && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!isCached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                // A downloaded item becomes cached if its file is there, otherwise its state is cleared
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && (activity.audioCacheService != null) && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (isCached) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                if (autoDownloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else {
                                    if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                        // For example, a row left marked PLAYING while the service
                                        // now plays another row or playlist is set to STOPPED.
                                        if (!trackIsPlaying || (!isCurrentTrack)) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current row's state is written from the service on every run
                            // while playing or paused, so these runs always report a change and
                            // redraw the list.
                            if (trackIsPlaying && isCurrentTrack) {
                                String streamUri = uri;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(streamUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(streamUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(streamUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no playing state or queued
                    // download is touched.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean isCached = cacheEnabled && (activity.audioCacheService != null) && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!isCached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && (activity.audioCacheService != null) && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (isCached) {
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
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return changed;
        }

        /**
         * The result is the Boolean from doInBackground. The rows are redrawn only when the task
         * was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    } // final class CacheSyncTask extends AsyncTask

////////////////////////////////////////////////////////////////////////////////////
//
//---------------- MISC STUFF
//
////////////////////////////////////////////////////////////////////////////////////

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
}

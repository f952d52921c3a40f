/*
 * Runs a playlist screen: it shows a list of audio tracks, drives a bound AudioService through
 * intents, and keeps a control panel (play and pause buttons, seek bar, time labels, title) in
 * step with that service. The playlist is built directly from resource arrays, or, when those
 * arrays need expanding, it is loaded or expanded by the Audio71291_PlaylistManager service, whose
 * replies come back as local broadcasts. onStart binds the audio service and registers the
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so UI updates from the
 * service only arrive while the screen is started. Shuffle and repeat choices are kept in shared
 * preferences and pushed to both the local playlist and the service's copy. The per-track context
 * menu leads to a track info dialog, setting a track as ringtone, notification or alarm sound
 * through a chain of permission checks, sharing, and cache download actions.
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
 * Serves as the click listener for the panel buttons and as the adapter's row-click and row
 * context-menu callback, so all user input on the list and the panel arrives through methods of
 * this class.
 */
public class Audio71291 extends AndromoActivity 
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Turns playback broadcasts from the audio service into panel updates. Every broadcast is
     * dropped unless the service is currently on this screen's playlist, so playback started from
     * another list never changes this panel.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // True only when the service is bound, a playlist exists and the two playlists match;
            // it is computed once per broadcast.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
    
            if (isPlayingThisPlaylist == false) {
                return;
            }
    
            // The state extra is turned into an enum with valueOf, so a missing or unrecognised
            // state name throws here instead of falling to the default branch.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = 
                    intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                final int playerType = 
                    intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button is shown ahead of playback, any blinking from a previous pause stops,
                    // and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi sets the bar's maximum and starts the once-a-second
                        // position polling, which the Preparing branch does not do.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // While paused, the current time label blinks until a Playing, Preparing
                        // or Stopped broadcast calls stopBlinking.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
    
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = 
                                (SeekBar)findViewById(
                                    R.id.seekbar
                                );
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared unless it already shows the no_track text, so the
                        // placeholder survives a stop while any real track title disappears.
                        if (statusText != null
                        &&  statusText.equals(
                            getString(
                                R.string.no_track
                            )
                        ) == false) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn for every state change so the row markers follow the new state;
                // recyclerView is set in onCreate and not null-checked here.
                RecyclerView.Adapter adapter = 
                    recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in the same units as the bar's maximum, which
                // updatePlaybackUi takes from the service's duration, and TimeFormatter turns it
                // into the label text.
                if (seekBar != null) {
                    int seekPosition = 
                        intent.getIntExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 
                            0
                        );

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(
                        TimeFormatter.format(
                            seekPosition
                        )
                    );
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track placeholder. A real text that
                // arrives while the service is stopped is blanked, unless the placeholder is
                // already showing. Example: stopped service, title "Track A", new text "Track B"
                // gives an empty title.
                String nowPlayingText = 
                    intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT"
                    );

                if (nowPlayingText == null
                ||  nowPlayingText.length() == 0) {
                    nowPlayingText = 
                        getString(R.string.no_track);
                } else if (audioService != null
                       &&  audioService.getState() == AudioService.PlaybackState.Stopped
                       &&  statusText != null
                       &&  statusText.equals(
                            getString(
                                R.string.no_track
                            )
                       ) == false
                ) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is; any other message replaces it,
                // and statusText records it.
                String errorMessage = 
                    intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE"
                    );

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles replies from the playlist manager service: a loaded or expanded playlist replaces
     * the shown one, a missing saved playlist triggers an expand, and errors only stop the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        
            if ("com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because the match is tested against
                // the old list. It is also true when the service has no playlist at all.
                boolean wasPlaying = 
                    (
                        audioService != null
                    &&  (
                                audioService.getPlaylist() == null
                            ||  audioService.getPlaylist().matches(
                                    playlist
                                )
                        )
                    );

                // The modes are read before the swap, so the saved preferences, or the old list's
                // modes when none are stored, carry over onto the loaded list.
                Playlist.RepeatMode repeatMode = 
                    getRepeatMode();
                Playlist.ShuffleMode playlistMode = 
                    getPlaylistMode();
                Playlist loadedPlaylist = 
                    Audio71291_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Linking runs before refreshAdapter, so the service already holds the loaded
                    // list when refreshAdapter's autoplay check compares it with this one.
                    linkPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(
                        getPlaylistMode()
                    );

                    updateRepeatIcon(
                        getRepeatMode()
                    );

                    // Only the loaded case saves here; the expanded case relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends to the manager.
                    savePlaylist();

                    if (wasPlaying) {
                        // When the service was idle or already on this list, it is pointed at the
                        // new playlist instance and starts from index 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this list gets the blinking time label, the same effect
                    // a Paused broadcast has.
                    if (audioService != null) {
                        if (    
                                isPlayingThisPlaylist()
                            &&  audioService.getState() == AudioService.PlaybackState.Paused
                            &&  blinkTimer    != null
                        ) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except nothing is saved and the refresh
                // animation is stopped even when no playlist came back.
                boolean wasPlaying = 
                    (
                        audioService != null
                    &&  (
                                audioService.getPlaylist() == null
                            ||  audioService.getPlaylist().matches(
                                    playlist
                                )
                        )
                    );

                Playlist.RepeatMode repeatMode = 
                    getRepeatMode();
                Playlist.ShuffleMode playlistMode = 
                    getPlaylistMode();
                Playlist loadedPlaylist = 
                    Audio71291_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    linkPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(
                        getPlaylistMode()
                    );

                    updateRepeatIcon(
                        getRepeatMode()
                    );

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so an unknown name throws. Only
                // ERROR_EXPANDING has an effect: it ends the refresh animation started by
                // expandPlaylist.
                String playlistStatusName = 
                    intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS"
                    );

                if (playlistStatusName != null) {
                    PlaylistStatus status = 
                        PlaylistStatus.valueOf(
                            playlistStatusName
                        );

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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    
    private static boolean debugEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker sharedState = 
        new AndromoActivity.ParentChecker();

    // GUI
    private ImageButton 
        playButton, 
        pauseButton;
    
    /**
     * The text views below are looked up on first use and cached by setCurrentTime, setTotalTime
     * and setTrackTitle.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Root of the inflated track info layout behind dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the description inside dialog 2. It is saved only while the dialog shows
     * and is reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by dialog 2. showTrackInfo fills them and they go through saved instance state,
     * so a recreated activity can show the dialog again without fetching anything.
     */
    String 
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;

    /**
     * Track whose details are being fetched while progress dialog 3 shows. It is parcelled into
     * saved state, so a recreated activity starts the lookup again when the dialog is prepared.
     */
    AudioItem pendingItem;

    /**
     * Running metadata task. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask infoLoader;

    /**
     * URI compared by isNewHtml: live-stream info is fetched only for a URI different from this
     * one. Being volatile, a write from another thread is seen here at once.
     */
    volatile String lastBadHtml;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with no_track, and it is saved and restored with instance state.
     */
    private String statusText;

    // Variables
    private AudioService audioService;
    
    /**
     * Set from the cache service binder in cacheConnection; the context-menu handlers fall back to
     * service intents whenever it is null.
     */
    private AudioCacheService cacheService;

    private boolean cacheServiceBound;

    /**
     * playlistExpandable says the resource arrays need the manager service to expand them.
     * autoPlayPending asks for track 0 on a fresh launch that did not come from a notification,
     * and is cleared once that has been decided.
     */
    private boolean 
        playlistExpandable,
        autoPlayPending;
    
    /**
     * Broadcasts go through the process-local manager, so the receivers here only see intents sent
     * inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist shown in the list. It can be replaced by the service's instance in
     * onServiceConnected, or by the manager's in the receiver.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheConnectionTask;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet resolved; onCreate fills it, and the share actions pass it to
     * AppInfo.getAppName.
     */
    int appNameResId = -1;

    /**
     * pendingPermissionRequest holds the sound mode (1 ringtone, 2 notification, 3 alarm) waiting
     * on a permission and pendingPermissionTrack its track index, both -1 when nothing waits.
     * autoPlayTrack is the launch intent's track, -1 for none.
     */
    private int
        themeColor,
        pendingPermissionRequest = -1,
        pendingPermissionTrack = -1,
        autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;

    /**
     * One toast is reused, so quick taps on shuffle or repeat replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Starting tints, replaced by applyThemeColors during onCreate and again when the toolbar
     * swatch arrives.
     */
    private int 
        playingColor      = -536870913,
        activeIconColor   = -536870913;

    /**
     * playerBound is true from onServiceConnected until the unbind in onStop.
     * serviceStartRequested blocks a second bindService while one is pending. The enabled flags
     * decide which context-menu entries appear. refreshAnimating remembers a refresh animation
     * requested before the menu item existed.
     */
    private boolean 
        playerBound = false,
        serviceStartRequested = false,
        
        ringtoneEnabled       = true,
        notificationEnabled   = true,
        alarmEnabled          = true,
        
        shareEnabled      = true,
        shareMenuEnabled  = true,
        
        refreshNeeded,
        retainingInstance,
        refreshAnimating;

    /**
     * True while dialog 2 is meant to be visible. OK or cancel clears it, and it is saved so a
     * recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and stays null when refresh is not
     * needed.
     */
    private MenuItem refreshItem;

    /**
     * Visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = 
        new Handler();

    private int lastDisplayRotation = -1;

    /**
     * Background pass over the playlist that brings each cached track's record in line with the
     * files on disk and with the service's playback state, returning true when any record changed.
     * It reads everything through its activity field, which has to be set before execute because
     * doInBackground uses it without a null check.
     */
    final class CacheSyncTask 
        extends AsyncTask<Void, Void, Boolean> {

        Audio71291 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {

            // Becomes true on any cache write, and onPostExecute redraws the list only then.
            boolean changed = false;

            // Nothing is reconciled without both a playlist and a bound cache service.
            if (activity.playlist != null
            &&  activity.cacheService != null) {
                boolean enabled = 
                    CacheSettings.isCacheEnabled();

                boolean autoDownload = 
                    CacheSettings.isAutoDownloadEnabled();
                
                // With the audio service bound, the pass also syncs the playing, streaming and
                // paused markers of the current track; without it only file presence is checked.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = 
                        activity.playlist.matches(
                            activity.audioService.getPlaylist() 
                        );
                    AudioItem currentTrack;
                    
                    if (isPlayingThisPlaylist) {
                        // When the service is on another list, an empty item is used, so isSameAs
                        // matches no track in this list and no row is treated as current.
                        currentTrack = 
                            activity.audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = 
                            AudioItem.empty();
                    }
                        
                    int 
                        tracks = 
                            activity.playlist.size(),
                        track = 0;
                
                    // The loop checks cancellation before each track, so the cancel issued in
                    // onStop ends it early.
                    while (track < tracks
                    &&  isCancelled() == false) {
                        AudioItem item = 
                            activity.playlist.getItem(track);
                
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = 
                                item.isSameAs(currentTrack);

                            // Only tracks the cache already knows about are touched.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = 
                                    activity.cacheService.getItem(
                                        uri
                                    );

                                boolean fileExists;

                                // A record marked downloaded keeps that mark only when caching is
                                // enabled and its file exists. Example: with caching turned off,
                                // enabled is false, so every downloaded mark in the list is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    fileExists =
                                        enabled 
                                    &&  activity.cacheService != null
                                    &&  cacheItem.fileName      != null
                                    &&  cacheItem.fileName.length() > 0
                                    &&  new File(
                                            activity.cacheService.getFilePath(
                                                cacheItem.fileName
                                            )
                                        ).exists();

                                    if (fileExists == false) {
                                        activity.cacheService.setDownloaded(
                                            uri, 
                                            false
                                        );
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists =
                                        enabled 
                                    &&  activity.cacheService != null
                                    &&  cacheItem.fileName      != null
                                    &&  cacheItem.fileName.length() > 0
                                    &&  new File(
                                            activity.cacheService.getFilePath(
                                                cacheItem.fileName
                                            )
                                        ).exists();

                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(
                                            uri, 
                                            true
                                        );
                                    }
                                    else {
                                        activity.cacheService.setStatus(
                                            uri, 
                                            CacheItem.CacheState.NONE
                                        );
                                    }
                                    changed = true;
                                }

                                // The status used below comes from the record fetched at the top
                                // of this iteration.
                                CacheItem.CacheState cacheStatus = 
                                    cacheItem.state;

                                // With auto-download on, a queued track starts downloading only if
                                // it is downloadable and not a live stream.
                                if (autoDownload
                                &&  cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                    &&  item.type.isLiveStream() == false) {
                                        activity.cacheService.downloadSimple(
                                            item.uri
                                        );
                                    }
                                }
                                else if (  (
                                            cacheStatus == CacheItem.CacheState.PLAYING
                                        ||  cacheStatus == CacheItem.CacheState.STREAMING
                                        )
                                    &&  (
                                            isPlayingThisPlaylist == false
                                        ||  isCurrentTrack        == false
                                        )
                                ) {
                                    activity.cacheService.setStatus(
                                        uri,
                                        CacheItem.CacheState.STOPPED
                                    );
                                    changed = true;
                                }
                            }

                            // The current track takes its status from the live service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. In any other state
                            // cacheToUse stays null and nothing is written, so the NONE default is
                            // never stored.
                            if (isPlayingThisPlaylist
                            &&  isCurrentTrack) {

                                AudioCacheService cacheToUse    = null;
                                CacheItem.CacheState newStatus  =
                                    CacheItem.CacheState.NONE;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheToUse = activity.cacheService;
                                        newStatus  = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheToUse = activity.cacheService;
                                        newStatus  = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheToUse = activity.cacheService;
                                    newStatus  = CacheItem.CacheState.PAUSED;
                                }

                                if (cacheToUse != null) {
                                    cacheToUse.setStatus(
                                        uri, 
                                        newStatus
                                    );
                                    changed = true;
                                }
                            }
                        }
                
                        ++track;
                    }
                }
                else {
                    // Without the audio service only the file checks run; no playback markers are
                    // changed.
                    int 
                        tracks = 
                            activity.playlist.size(),
                        track = 0;
                
                    while (track < tracks
                    &&  isCancelled() == false) {
                        AudioItem item = 
                            activity.playlist.getItem(track);
                
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = 
                                    activity.cacheService.getItem(
                                        uri
                                    );

                                boolean fileExists;

                                if (cacheItem.downloaded) {
                                    fileExists =
                                        enabled
                                    &&  activity.cacheService != null
                                    &&  cacheItem.fileName      != null
                                    &&  cacheItem.fileName.length() > 0
                                    &&  new File(
                                            activity.cacheService.getFilePath(
                                                cacheItem.fileName
                                            )
                                        ).exists();

                                    if (fileExists == false) {
                                        activity.cacheService.setDownloaded(
                                            uri, 
                                            false
                                        );
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists =
                                        enabled
                                    &&  activity.cacheService != null
                                    &&  cacheItem.fileName      != null
                                    &&  cacheItem.fileName.length() > 0
                                    &&  new File(
                                            activity.cacheService.getFilePath(
                                                cacheItem.fileName
                                            )
                                        ).exists();

                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(
                                            uri, 
                                            true
                                        );
                                    }
                                    else {
                                        activity.cacheService.setStatus(
                                            uri, 
                                            CacheItem.CacheState.NONE
                                        );
                                    }

                                    changed = true;
                                }
                            }
                        }
                
                        ++track;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the pass. It redraws the list only when the task was not
         * cancelled, something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (    
                    isCancelled() == false
                &&  changed
                &&  activity.recyclerView != null
            ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and time label once a second. It reschedules itself only while the
     * service reports playing, so polling ends by itself on pause or stop, and updatePlaybackUi
     * starts it again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label shows 0:00 and the -1 is
                    // handed to the bar unchanged.
                    if (position != -1) {
                        seekBar.setProgress(position);
                    
                        setCurrentTime(
                            TimeFormatter.format(
                                position
                            )
                        );
                    } else {
                        seekBar.setProgress(position);
                        
                        setCurrentTime("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    
    /**
     * Builds the title, followed by whichever of album, artist and year are non-empty,
     * in that order, inside parentheses. Example: title "T", album "A", year "C" gives "T
     * (A, C)". Without a title the URI alone is used, and a null item gives an empty name. The
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem 
        audioItem
    ) {
        // Besides what the note above says, a remote item also gets its URI appended after a
        // space. Example: title "T" with no album, artist or year and URI "u" gives "T u" inside
        // listening_to.
        String nowPlayingText = "";
        // Get album, artist and year, if present.
        if (audioItem != null
        &&  audioItem.title != null
        &&  audioItem.title.length() > 0) {
            String 
                author     = audioItem.album,
                performers = audioItem.artist,
                composers  = audioItem.year;
            
            // The three flags follow album, artist and year in that order, and each later one is
            // preceded by ", " only when something already sits inside the parentheses.
            boolean 
                hasAuthor     = (author     != null && author.length()     > 0),
                hasPerformers = (performers != null && performers.length() > 0),
                hasComposers  = (composers  != null && composers.length()  > 0);

            if (hasAuthor == false
            &&  hasPerformers == false
            &&  hasComposers == false
            ) {
                nowPlayingText = 
                    audioItem.title;
            }
            else {
                nowPlayingText = 
                    audioItem.title + " (";

                if (hasAuthor) {
                    nowPlayingText += author;
                    if (hasPerformers) {
                        nowPlayingText += ", ";
                        nowPlayingText += performers;
                    }

                    if (hasComposers) {
                        nowPlayingText += ", ";
                        nowPlayingText += composers;
                    }
                }
                else {
                    if (hasPerformers) {
                        nowPlayingText += performers;
                        if (hasComposers) {
                            nowPlayingText += ", ";
                            nowPlayingText += composers;
                        }
                    }
                    else {
                        if (hasComposers) {
                            nowPlayingText += composers;
                        }
                    }
                }

                nowPlayingText += ")";
            }

            if (audioItem.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }

                nowPlayingText += 
                    audioItem.uri;
            }
        }
        else if (audioItem != null
             &&  audioItem.uri != null
             &&  audioItem.uri.length() > 0
        ) {
            nowPlayingText = 
                audioItem.uri;
        }

        return getString(
            R.string.listening_to, 
            nowPlayingText
        );        
    }

    /**
     * On connect, takes the service from the binder, refreshes the panel, reconciles playlists
     * between the service and this screen, runs any pending autoplay and redraws the mode icons.
     */
    private ServiceConnection playerConnection = 
        new ServiceConnection() {
            
            @Override
            public final void onServiceConnected(
                ComponentName className, 
                IBinder binder
            ) {
                // The reference from the binder may be null, so the steps below check audioService
                // before using it.
                audioService = 
                    (AudioService) (
                        (ServiceBinder)binder
                    ).serviceRef.get();
                
                playerBound = true;
    
                // Runs first so the panel reflects whatever the service is already doing before
                // any playlist changes.
                updatePlaybackUi();

                if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

                // Hand our playlist to the service when it has none,
                //  or adopt the service's playlist when it is the same one.
                if (playlist != null
                &&  audioService != null) {
                    // A service list with no entries is treated like no list: ours is handed over,
                    // and autostart is turned off so handing it over does not start playback.
                    Playlist 
                        servicePlaylist = 
                            audioService.getPlaylist();

                    if (servicePlaylist == null
                    ||  servicePlaylist.size() == 0
                    ) {
                        audioService.setPlaylist(
                            playlist
                        );

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.matches(
                                servicePlaylist
                             )
                    ) {
                        // When both hold the same list, the service's instance is adopted, so the
                        // current index and playback state shown are the ones the service plays,
                        // and the adapter is pointed at it.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = 
                            (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(
                                servicePlaylist
                            );
                        }
                    }

                    // Autoplay waits until the service is bound, because playTrack needs it. An
                    // explicit track from the launching intent wins over the default of track 0.
                    // Both flags are cleared so it happens only once. As in refreshAdapter, this
                    // path plays only when the service is stopped, or paused on another list.
                    boolean playedFromNotification = 
                        playlist.matches(
                            audioService.getPlaylist()
                        );

                    // Example: service stopped gives playback; paused on this same list gives
                    // none, so coming back to a paused session does not restart it; paused on
                    // another list gives playback.
                    boolean mayPlay = 
                        audioService.isStopped()
                    || (
                                audioService.isPaused()
                            &&  playedFromNotification == false
                    );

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

                // Icons are redrawn from the stored modes once the service exists.
                updateShuffleIcon(
                    getPlaylistMode()
                );
                
                updateRepeatIcon(
                    getRepeatMode()
                );
            }
    
            @Override
            public final void onServiceDisconnected(
                ComponentName className
            ) {
                // playTrack checks this flag and binds again when it is false.
                playerBound = false;
            }
        };

        /**
         * Loads the shared cache index first, then calls mergeAndDelete with this activity's own
         * cache file, so the merge lands on the loaded data. The binder result is used without a
         * null check.
         */
        private ServiceConnection cacheConnection = 
                new ServiceConnection() {
                    
                    @Override
                    public final void onServiceConnected(
                        ComponentName className, 
                        IBinder binder
                    ) {
                        cacheService = 
                            (AudioCacheService) (
                                (ServiceBinder)binder
                            ).serviceRef.get();
                        
                        cacheServiceBound = true;

                        cacheService.load(
                            "audio_cache.dat"
                        );
                        
                        cacheService.mergeAndDelete(
                            "Audio71291_cache.dat"
                        );
                    }
            
                    @Override
                    public final void onServiceDisconnected(
                        ComponentName className
                    ) {
                        // Dropping the connection task lets a later connection attempt start from
                        // scratch.
                        cacheServiceBound = false;
                        cacheConnectionTask = null;
                    }
                };

    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinkTimer = 
        new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        (blinkVisible) ? 
                            View.VISIBLE : 
                            View.INVISIBLE
                    );
                    
                    // Each tick flips the flag after applying it, so the label alternates between
                    // shown and hidden.
                    blinkVisible = ! blinkVisible;
                }
            }
        });

    /**
     * Sets up the panel and list, restores saved state, decides on autoplay and obtains the
     * playlist, either synchronously from resources or by asking the manager service and waiting
     * for its broadcast.
     */
    @Override
    public void onCreate(
        Bundle savedInstanceState
    ) {
        super.onCreate(
            savedInstanceState
        );

        broadcastManager = 
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(
            R.string.Audio71291_activity_title
        );

        // The controls layout is inflated into the stub; setInflatedId(NO_ID) lets the inflated
        // root keep the id from its own layout, which onToolbarSwatchReady looks up later.
        ViewStub musicControlsStub = 
            (ViewStub)findViewById(
                    R.id.music_controls
            );

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(
                R.layout.music_controls
            );
        
            musicControlsStub.setInflatedId(
                    ViewStub.NO_ID
            );

            View inflatedSubTree = musicControlsStub.inflate();
            if (inflatedSubTree == null) {
                musicControlsStub.setVisibility(
                    View.GONE
                );
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them on every state change.
        if (playButton == null) {
            playButton =
                    (ImageButton)findViewById(
                            R.id.play
                    );
        }

        if (playButton != null) {
            playButton.setOnClickListener(
                this
            );
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton)findViewById(
                            R.id.pause
                    );
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(
                this
            );
        }

        ImageButton prevButton = 
            (ImageButton)findViewById(
                R.id.prev
            );

        if (prevButton != null) {
            prevButton.setOnClickListener(
                this
            );
        }

        ImageButton nextButton = 
            (ImageButton)findViewById(
                R.id.next
            );

        if (nextButton != null) {
            nextButton.setOnClickListener(
                this
            );
        }

        ImageButton shuffleButton = 
            (ImageButton)findViewById(
                R.id.indicator_shuffle
            );

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(
                this
            );
        }

        ImageButton repeatButton = 
            (ImageButton)findViewById(
                R.id.indicator_repeat
            );

        if (repeatButton != null) {
            repeatButton.setOnClickListener(
                this
            );
        }

        // The list is required: many later methods call recyclerView.getAdapter() without a null
        // check.
        recyclerView = 
            (RecyclerView)findViewById(
                R.id.recycler
            );

        recyclerView.setHasFixedSize(
            true
        );

        // use a linear layout manager
        layoutManager = 
            new LinearLayoutManager(
                this
            );

        recyclerView.setLayoutManager(
            layoutManager
        );

        // The app name resource is resolved once; the share actions need it for their fallback
        // text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when dialog 2 was open or a lookup was pending, and then the saved playlist is
        // requested with a max age of 0 instead of the usual one.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = 
                savedInstanceState.getBoolean(
                    "ShowingTrackInfo"
                );
            restoringTrackInfo = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState, including the
            // odd spellings.
            lastBadHtml = 
                savedInstanceState.getString(
                    "LastBad7Html"
                );
            pendingItem = 
                savedInstanceState.getParcelable(
                    "GettingTrackInfo"
                );
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = 
                savedInstanceState.getString(
                    "TrackInfoTitle"
                );
            trackInfoAlbum= 
                savedInstanceState.getString(
                    "TrackInfoAlbum"
                );
            trackInfoArtist= 
                savedInstanceState.getString(
                    "TrackInfoArtist"
                );
            trackInfoYear= 
                savedInstanceState.getString(
                    "TrackInfoYear"
                );
            trackInfoShoutcast= 
                savedInstanceState.getString(
                    "TrackInfoShoutcast"
                );
            trackInfoDescription= 
                savedInstanceState.getString(
                    "TrackInfoDescription"
                );
            trackInfoScrollY= 
                savedInstanceState.getInt(
                    "TrackInfoScrollY",
                    0
                );

            statusText = 
                savedInstanceState.getString(
                    "StatusText"
                );

            // Puts the saved title back in the panel right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh animation that was running comes back through this flag, and
            // onCreateOptionsMenu starts it once the menu item exists.
            refreshAnimating =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady"
                    );
            
            refreshNeeded =
                    savedInstanceState.getBoolean(
                            "NeedRefreshAction"
                    );

            playlistExpandable =
                savedInstanceState.getBoolean(
                    "PlaylistIsExpandable"
                );
        }

        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            // The requested track is read only on a fresh start, so a rotation does not play it
            // again.
            autoPlayTrack = 
                savedInstanceState != null ? -1 :
                intent.getIntExtra(
                    "AutoPlayTrack",
                    -1
                );

            fromNotification = 
                intent.getBooleanExtra(
                    "fromNotification",
                    false
                );
        }
        // Example: opened from the playback notification, the flag is false, so returning through
        // the notification never restarts the list from track 0.
        autoPlayPending = savedInstanceState == null
                       && fromNotification == false;

        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives later through PlaylistManagerReceiver. Expandability is only recomputed on a
        // fresh start, since saved state already holds it.
        if (Audio71291_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = 
                    Playlist.isExpandable(
                        this,
                        R.array.Audio71291_track_types,
                        R.array.Audio71291_track_files
                    );

                refreshNeeded = 
                    playlistExpandable;
            }

            if (Audio71291_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = 
                Playlist.isExpandable(
                    this,
                    R.array.Audio71291_track_types,
                    R.array.Audio71291_track_files
                );

            // An expandable list is loaded from the saved JSON through the manager; if none is
            // usable the NOT_LOADED broadcast leads to an expand.
            if (playlistExpandable) {
                refreshNeeded   = 
                    true;

                // A saved playlist up to 24 hours old is accepted,
                //  unless track info is being restored.
                loadPlaylist(
                    (
                            showingTrackInfo == false
                        &&  restoringTrackInfo == false
                    ) ?
                        86400000L :
                        0L
                );
            }
            else {
                // A list that needs no expanding is built at once from the four resource arrays
                // with the stored modes. refreshAdapter cannot autoplay yet because the service is
                // only bound in onStart, so autoplay happens in onServiceConnected.
                Playlist.PlaylistExpander expander = 
                    new Playlist.PlaylistExpander(
                        this
                    );

                // The same id is given to the expander in expandPlaylist.
                expander.id = "Audio71291/playlist_496147_504518_71291";

                Playlist.PlaylistExpander tracks = 
                    expander.fromResources(
                        this, 
                        R.array.Audio71291_track_files, 
                        R.array.Audio71291_track_titles,
                        R.array.Audio71291_track_descriptions,
                        R.array.Audio71291_track_types
                    );

                tracks.source = 
                    Playlist.PlaylistSource.AUTOMATIC;

                tracks.shuffleMode = 
                    getPlaylistMode();

                tracks.repeatMode = 
                    getRepeatMode();

                tracks.ownerClassName = 
                    getClass().getName();

                playlist = tracks.build();

                refreshAdapter();                
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(
            AudioManager.STREAM_MUSIC
        );
        
        AdHelper.loadAd(
            this, 
            (LinearLayout)findViewById(R.id.contentAdLayout)
        );

        Display currentDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null) {
            lastDisplayRotation = currentDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(
            -1
        );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
                R.string.Audio71291_activity_title
        );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog, 3 is the progress dialog shown while
     * details load. Android caches a managed dialog after the first build, so the per-show work
     * happens in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(
        int id
    ) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = 
                    LayoutInflater.from(
                        this
                    );
                
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView =
                    inflater.inflate(
                            R.layout.audio_track_info,
                            null
                    );
                
                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(
                            this
                    );
                
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(
                    trackInfoView
                ).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                            DialogInterface dialogInterface, 
                            int which
                        ) {
                            // Clearing the flag on OK and on cancel keeps saved state from
                            // reopening a dismissed dialog.
                            showingTrackInfo = false;
                        }
                    }
                ).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                            DialogInterface dialogInterface
                        ) {
                            showingTrackInfo = false;
                        }
                    }
                ).create();
                break;
            }
                
            case 3: {
                ProgressDialog progressDialog = 
                        new ProgressDialog(this);
                
                progressDialog.setMessage(
                    getString(
                    R.string.getting_track_info
                    )
                );
                
                progressDialog.setIndeterminate(
                    true
                );
                
                // Cancelling stops the lookup with interruption, drops the pending item so saved
                // state will not restart it, and removes the dialog so the next showDialog(3)
                // builds a fresh one. With no loader running, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                            DialogInterface dialogInterface
                        ) {
                            if (infoLoader != null) {
                                infoLoader.cancel(
                                    true
                                );

                                infoLoader = null;
                                pendingItem = null;

                                removeDialog(
                                    3
                                );
                            }
                        }
                    }
                );
                
                dialog =
                    progressDialog;
                break;
            }
                
            default:
                dialog = 
                    super.onCreateDialog(
                        id
                    );
                break;
        }

        return dialog;
    }
    
    /**
     * For dialog 2, fills the cached layout from the track info fields. For dialog 3, starts the
     * metadata lookup for pendingItem, or closes the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(
        int id, 
        Dialog dialog
    ) {
        super.onPrepareDialog(
            id, 
            dialog
        );  

        if (id == 2) {
            // Fills the layout only while the dialog is meant to be open.
            if (showingTrackInfo
            &&  trackInfoView != null) {
                TextView titleText = 
                    (TextView)trackInfoView.findViewById(
                        R.id.title_text
                    );

                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    titleText.setText(
                        (
                                trackInfoTitle != null 
                            &&  trackInfoTitle.length() > 0
                        ) ? 
                            trackInfoTitle :
                            getString(
                                R.string.track_has_no_title
                            )
                    );
                }
                

                View header = 
                    trackInfoView.findViewById(
                        R.id.artist_heading
                    );
                View line = 
                    trackInfoView.findViewById(
                        R.id.artist_line
                    );

                TextView artistText = 
                    (TextView)trackInfoView.findViewById(
                        R.id.artist_text
                    );

                // Each optional field has a heading, a divider line and a text: all three are
                // shown for a non-empty value and hidden with GONE otherwise, so empty fields take
                // no space.
                if (    
                        trackInfoArtist != null
                    &&  trackInfoArtist.length() > 0
                ) {
                    if (header != null) {
                        header.setVisibility(
                            View.VISIBLE
                        );
                    }

                    if (line != null) {
                        line.setVisibility(
                            View.VISIBLE
                        );
                    }

                    if (artistText != null) {
                        artistText.setText(
                            trackInfoArtist
                        );
                        artistText.setVisibility(
                            View.VISIBLE
                        );
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(
                            View.GONE
                        );
                    }

                    if (line != null) {
                        line.setVisibility(
                            View.GONE
                        );
                    }

                    if (artistText != null) {
                        artistText.setVisibility(
                            View.GONE
                        );
                    }
                }

                header =   
                    trackInfoView.findViewById(
                        R.id.album_heading
                    );
                line = 
                    trackInfoView.findViewById(
                        R.id.album_line
                    );

                TextView albumText = 
                    (TextView)trackInfoView.findViewById(
                        R.id.album_text
                    );

                if (        
                        trackInfoAlbum != null
                    &&  trackInfoAlbum.length() > 0
                ) {
                    if (header != null) {
                        header.setVisibility(
                            View.VISIBLE
                        );
                    }
                    if (line != null) {
                        line.setVisibility(
                            View.VISIBLE
                        );
                    }

                    if (albumText != null) {
                        albumText.setText(
                            trackInfoAlbum
                        );
                        albumText.setVisibility(
                            View.VISIBLE
                        );
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(
                            View.GONE
                        );
                    }
                    if (line != null) {
                        line.setVisibility(
                            View.GONE
                        );
                    }

                    if (albumText != null) {
                        albumText.setVisibility(
                            View.GONE
                        );
                    }
                }

                header =    
                    trackInfoView.findViewById(
                        R.id.year_heading
                    );
                line = 
                    trackInfoView.findViewById(
                        R.id.year_line
                    );

                TextView yearText = 
                    (TextView)trackInfoView.findViewById(
                        R.id.year_text
                    );

                if (        
                        trackInfoYear != null 
                    &&  trackInfoYear.length() > 0
                ) {
                    if (header != null) {
                        header.setVisibility(
                            View.VISIBLE
                        );
                    }
                    if (line != null) {
                        line.setVisibility(
                            View.VISIBLE
                        );
                    }

                    if (yearText != null) {
                        yearText.setText(
                            trackInfoYear
                        );
                        yearText.setVisibility(
                            View.VISIBLE
                        );
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(
                            View.GONE
                        );
                    }

                    if (line != null) {
                        line.setVisibility(
                            View.GONE
                        );
                    }

                    if (yearText != null) {
                        yearText.setVisibility(
                            View.GONE
                        );
                    }
                }

                header = 
                    trackInfoView.findViewById(
                        R.id.shoutcast_heading
                    );
                line = 
                    trackInfoView.findViewById(
                        R.id.shoutcast_line
                    );

                TextView shoutcastText = 
                    (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text
                    );

                if (

                        trackInfoShoutcast != null 
                    &&  trackInfoShoutcast.length() > 0
                ) {
                    if (header != null) {
                        header.setVisibility(
                            View.VISIBLE
                        );
                    }
                    if (line != null) {
                        line.setVisibility(
                            View.VISIBLE
                        );
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(
                            trackInfoShoutcast
                        );
                        shoutcastText.setVisibility(
                            View.VISIBLE
                        );
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(
                            View.GONE
                        );
                    }

                    if (line != null) {
                        line.setVisibility(
                            View.GONE
                        );
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(
                            View.GONE
                        );
                    }
                }

                header = 
                    trackInfoView.findViewById(
                        R.id.description_heading
                    );
                line = 
                    trackInfoView.findViewById(
                        R.id.description_line
                    );
                
                TextView descriptionText = 
                    (TextView)trackInfoView.findViewById(
                        R.id.description_text
                    );
                                
                if (        
                        trackInfoDescription != null 
                    &&  trackInfoDescription.length() > 0
                ) {
                    if (header != null) {
                        header.setVisibility(
                            View.VISIBLE
                        );
                    }
                    if (line != null) {
                        line.setVisibility(
                            View.VISIBLE
                        );
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(
                            trackInfoDescription
                        );
                        descriptionText.setVisibility(
                            View.VISIBLE
                        );

                        final ScrollView scrollView = 
                            (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview
                            );

                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; scrolling during prepare
                            // would be cut to the not yet measured height.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(
                                            0,
                                            trackInfoScrollY
                                        );
                                    }
                                }
                            );
                        }
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(
                            View.GONE
                        );
                    }
                    if (line != null) {
                        line.setVisibility(
                            View.GONE
                        );
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(
                            View.GONE
                        );
                    }
                }
            }
        }
        else if (id == 3) {
            // Copied into a final local so the runnables below keep the item after the field is
            // cleared.
            final AudioItem pendingItem = 
                this.pendingItem;

            if (pendingItem != null) {
                // Live stream info is fetched only when the URI differs from lastBadHtml;
                // otherwise the dialog opens at once with empty metadata. A null URI also counts
                // as not new.
                if (pendingItem.type.isLiveStream()) {
                    boolean getInfo = false;
                    if (isNewHtml(pendingItem.uri)) {
                        getInfo = true;
                    }

                    if (getInfo) {
                        this.pendingItem = pendingItem;

                        StreamInfoTask.TrackListener listener = new Audio71291MetadataListener(this, pendingItem);

                        StreamInfoTask streamTask = 
                            new StreamInfoTask(
                                listener
                            );

                        infoLoader = streamTask;

                        streamTask.execute(
                            pendingItem.uri
                        );
                    }
                    else {
                        showTrackInfo(
                            pendingItem, 
                            TrackMetadata.empty()
                        );
                    }
                }
                else {
                    this.pendingItem = pendingItem;

                    // Asset tracks are read through an asset file descriptor and other tracks by
                    // URI. An asset path gets the playlist folder in front: folder "audio" and URI
                    // "a.mp3" open "audio/a.mp3".
                    TrackInfoCallback listener = new Audio71291TrackInfoLoadedCallback(this, pendingItem);

                    if (pendingItem.isAsset()) {
                        AssetMetadataTask assetTask = 
                            new AssetMetadataTask(
                                listener
                            );

                        infoLoader = assetTask;

                        try {
                            String uri =
                                pendingItem.uri;

                            String folder = 
                                playlist != null ? playlist.folder : null;

                            if (folder != null
                            &&  "".equals(folder) == false) {
                                folder += '/';
                                uri = 
                                    folder 
                                    + uri;
                            }

                            assetTask.execute(
                                getAssets().openFd(
                                    uri
                                )
                            );        
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup is dropped and the
                            // dialog opens with empty metadata from a posted runnable instead of
                            // inside prepare.
                            e.printStackTrace();
                            infoLoader = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(
                                                        pendingItem, 
                                                        TrackMetadata.empty()
                                                );
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileTask = 
                                new FileMetadataTask(
                                        listener
                                );

                        infoLoader = fileTask;
                        fileTask.execute(
                                pendingItem.uri
                        );
                    }
                }
            } 
            else {
                // Without an item, for example after a restore that had nothing pending, the
                // progress dialog is removed on a later pass of the main loop rather than during
                // its own prepare.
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
    }

    /**
     * Takes the finished lookup, closes progress dialog 3 and opens dialog 2 with the details. The
     * loader and pending item are cleared first so saved state will not restart the lookup, and
     * the UI work is posted to the main thread.
     */
    void showTrackInfo(
        final AudioItem audioItem,
        final TrackMetadata metadata
    ) {
        infoLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(
                            3
                        );

                        // The empty metadata is recognised by reference: the instance returned by
                        // TrackMetadata.empty() counts as no metadata.
                        if (metadata != null
                        &&  metadata != TrackMetadata.empty()) {
                            String separator = 
                                System.getProperty("line.separator");

                            // Example: title "Radio" with stream title "Song" gives "Radio", a
                            // blank line, then "Song", using the platform's line separator.
                            if (metadata.getStreamTitle().length() > 0) {
                                trackInfoTitle = 
                                    audioItem.title 
                                    + separator
                                    + separator
                                    + metadata.getStreamTitle();
                            }
                            else {
                                trackInfoTitle = audioItem.title;
                            }

                            // Five lines: online or offline status (any non-zero online value
                            // counts as online), current and unique listeners, peak listeners,
                            // maximum listeners and bitrate.
                            trackInfoShoutcast = 
                                getString(

                                    (metadata.online != 0) ?

                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline
                                )
                                + separator
                                +   getString(
                                            R.string.metadata_current_listeners,
                                            metadata.currentListeners,
                                            metadata.uniqueListeners
                                    )
                                + separator
                                +   getString(
                                            R.string.metadata_peak_listeners, 
                                            metadata.peakListeners
                                    )
                                + separator
                                +   getString(
                                            R.string.metadata_max_listeners, 
                                            metadata.maxListeners
                                    )
                                + separator
                                +   getString(
                                            R.string.metadata_bitrate, 
                                            metadata.bitrate
                                    );
                        }
                        else {
                            trackInfoTitle         = audioItem.title;
                            trackInfoShoutcast     = "";
                        }

                        // Artist, album and year are blanked here; only the description comes from
                        // the item itself.
                        trackInfoArtist        = "";
                        trackInfoAlbum         = "";
                        trackInfoYear          = "";
                        trackInfoDescription   = audioItem.description;
                        trackInfoScrollY       = 0;
                        showingTrackInfo       = true;

                        showDialog(
                            2
                        );

                        isNewHtml(audioItem.uri);
                    }
                }
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds the audio service once per start, and registers the three local
     * receivers, then refreshes the panel.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        streamType = 
            PodcastPreferences.getPlayerType(
                this
            );
        
        // The pair of flags keeps a second bindService from going out while one is pending; onStop
        // resets both after unbinding.
        if (    
                playerBound == false
            &&  serviceStartRequested == false
        ) {
            serviceStartRequested = true;

            // The intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent serviceIntent = new Intent(
                    "com.pridetia.quranaudiolengkap30juz.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            serviceIntent.putExtra(
                    "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 
                    0
            );
            
            bindService(
                    serviceIntent, 
                    playerConnection, 
                    Context.BIND_AUTO_CREATE
            );
        }
        
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so every start registers it exactly once.
        if (audioServiceReceiver == null) {
        
            IntentFilter filter = 
                new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED"
            );
            
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED"
            );
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR"
            );

            filter.addCategory(
                    "android.intent.category.DEFAULT"
            );
            
            audioServiceReceiver = 
                    new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver, 
                    filter
                );
            }
        }

        if (ringtoneReceiver == null) {
            
            IntentFilter filter = 
                new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR"
            );
            
            filter.addCategory(
                    "android.intent.category.DEFAULT"
            );
            
            ringtoneReceiver = 
                    new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver, 
                    filter
                );
            }
        }

        if (playlistManagerReceiver == null) {
        
            IntentFilter filter = 
                    new IntentFilter(
                        "com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    );
            filter.addAction(
                        "com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(
                    "android.intent.category.DEFAULT"
            );
            
            playlistManagerReceiver = 
                    new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver, 
                    filter
                );
            }
        }

        // Runs even before the service connects; with no service the panel shows the stopped,
        // no-track state.
        updatePlaybackUi();
    }

    /**
     * Shows share as an action with its icon, or removes it when sharing is off. The refresh item
     * is kept and remembered only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start the refresh animation now if it was requested
            //  before the menu existed.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } 
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
            
        boolean result = super.onCreateOptionsMenu(
            menuInflater, 
            menu,
            false
        );

        return result;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
        &&  Audio71291_PlaylistManager.isSavingOrExpanding(this) == false
        ) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
            
        // Both flags are reset after the unbind so the next onStart binds again.
        if (playerBound) {
            unbindService(
                playerConnection
            );

            playerBound = false;

            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again when next needed; the seek bar is re-read by
        // updatePlaybackUi and the Stopped branch.
        trackTitleView      = null;
        seekBar             = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata lookup and drops the service reference before the activity goes away,
     * and leaves the time label visible.
     */
    @Override
    public void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }

        pendingItem = null;

        audioService = null;

        stopBlinking();

        super.onDestroy();
    }

    @Override
    public void onPause() {    
        super.onPause();

        // The list position is stored on every pause, and refreshAdapter scrolls back to it.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
        
    /**
     * Writes the keys that onCreate reads back. The description scroll offset is only stored while
     * dialog 2 is open; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle saveIntoHere) {
        super.onSaveInstanceState(saveIntoHere);
        
        if (pendingItem != null) {
            saveIntoHere.putParcelable(
                "GettingTrackInfo",
                pendingItem
            );
        }

        saveIntoHere.putString(
            "LastBad7Html",
            lastBadHtml
        );

        saveIntoHere.putBoolean(
            "ShowingTrackInfo",
            showingTrackInfo
        );

        if (showingTrackInfo
        &&  trackInfoView != null) {
            View scrollview = 
                trackInfoView.findViewById(
                    R.id.scrollview
                );
            if (scrollview != null) {
                trackInfoScrollY = 
                    scrollview.getScrollY();
                
                saveIntoHere.putInt(
                    "TrackInfoScrollY",
                    trackInfoScrollY
                );
            }
        }

        saveIntoHere.putString(
            "TrackInfoTitle",
            trackInfoTitle
        );

        saveIntoHere.putString(
            "TrackInfoAlbum",
            trackInfoAlbum
        );

        saveIntoHere.putString(
            "TrackInfoArtist",
            trackInfoArtist
        );

        saveIntoHere.putString(
            "TrackInfoYear",
            trackInfoYear
        );

        saveIntoHere.putString(
            "TrackInfoShoutcast",
            trackInfoShoutcast
        );

        saveIntoHere.putString(
            "TrackInfoDescription",
            trackInfoDescription
        );
        
        saveIntoHere.putBoolean(
            "StartProgressWhenActionReady",
            refreshAnimating
        );
        
        saveIntoHere.putBoolean(
            "NeedRefreshAction",
            refreshNeeded
        );

        saveIntoHere.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable
        );

        saveIntoHere.putString(
            "StatusText",
            statusText
        );
    }
    
    /**
     * Asks the manager service to load Audio71291_playlist.json, passing the age limit. The answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(
        long maxAgeMillis
    ) {
        Intent intent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.action.LOAD",
            null,
            this,
            Audio71291_PlaylistManager.class
        );

        intent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71291_playlist.json"
        );

        intent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis
        );

        startService(intent);
    }

    /**
     * The playlist object is handed to the manager through setCurrentPlaylist before the SAVE
     * intent starts the service, so the service saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.action.SAVE",
            null,
            this,
            Audio71291_PlaylistManager.class
        );

        intent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71291_playlist.json"
        );

        Audio71291_PlaylistManager.setCurrentPlaylist(
            playlist
        );

        startService(intent);
    }

    // Attaches a freshly loaded playlist to the audio service,
    //  keeping the service's current track selected in it.
    private void linkPlaylistToService(
        Playlist loadedPlaylist
    ) {
        if (audioService != null
        &&  loadedPlaylist != null) {
            Playlist serviceCurrentPlaylist = 
                audioService.getPlaylist();

            // A service with no list simply receives the loaded one below.
            if (serviceCurrentPlaylist != null) {
                Playlist.prepare();

                // When the service's list is neither equal to the shown one nor a match for the
                // loaded one, the method returns and leaves the service untouched.
                if (serviceCurrentPlaylist.isEqualTo(playlist) == false) {
                    if (serviceCurrentPlaylist.matches(loadedPlaylist) == false) {
                        return;
                    }

                    int currentTrack = 
                        serviceCurrentPlaylist.getCurrentIndex();

                    // Check that service's current track is
                    //  at the service's current index.
                    if (currentTrack == -1
                    ||  AudioItem.areSame(
                            serviceCurrentPlaylist.getItem(
                                currentTrack
                            ), 
                            audioService.getCurrentItem()
                        ) == false
                    ) {
                        // The service's index is trusted only if the item there is the item it
                        // plays. Otherwise the item is searched for in the loaded list, first as
                        // an item and then by URI. Example: service at index 4 but the item now
                        // sits at 7 gives 7.
                        AudioItem audioServiceCurrentTrack = 
                            audioService.getCurrentItem();

                        if (audioServiceCurrentTrack != null) {
                            currentTrack = 
                                loadedPlaylist.indexOf(
                                    audioServiceCurrentTrack
                                );

                            if (currentTrack == -1) {
                                currentTrack = 
                                    loadedPlaylist.indexOfUri(
                                        audioServiceCurrentTrack.uri
                                    );
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // If current track was found in playlist,
                    //  set it as current track.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        // An index of -1, or one outside the loaded list, leaves the loaded list's
                        // own current index in place.
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The loaded list takes over the service's playback state, so its rows show the
                // right state.
                loadedPlaylist.playbackState = 
                    audioService.getState();
            }

            audioService.setPlaylist(
                loadedPlaylist
            );

            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls back to the saved
     * position, then runs any pending autoplay once the service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Set up the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio71291
                )
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null
        &&  audioService != null
        ) {

            // An explicit track from the launch intent goes before the default of track 0, and
            // both requests are cleared so autoplay happens once.
            if (autoPlayTrack >= 0) {
                boolean playedFromNotification =
                    playlist.matches(
                        audioService.getPlaylist()
                    );

                // Plays only when the service is stopped, or paused on another list, the same rule
                // onServiceConnected applies.
                if (audioService.isStopped()
                || (
                            audioService.isPaused()
                        &&  playedFromNotification == false
                )) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayPending == false) {
                    return;
                }

                boolean playedFromNotification = 
                    playlist.matches(
                        audioService.getPlaylist()
                    );

                if (audioService.isStopped()
                || (
                            audioService.isPaused()
                        &&  playedFromNotification == false
                    )
                ) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preference file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return 
            getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.AudioActivity", 
                Context.MODE_PRIVATE
            );
    }

    /**
     * The stored value wins. loadSavedRepeatMode falls back to OFF whenever the preferences exist,
     * so the playlist and service fallbacks below only apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = 
            loadSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = 
                    Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = 
            loadSavedPlaylistMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = 
                    Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String oldValue = 
                prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
                );

            // valueOf throws if the stored name is not a RepeatMode constant.
            result = Playlist.RepeatMode.valueOf(oldValue);
        }

        return result;
    }

    private Playlist.ShuffleMode loadSavedPlaylistMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String oldValue = 
                prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
                );

            // valueOf throws if the stored name is not a ShuffleMode constant.
            result = Playlist.ShuffleMode.valueOf(oldValue);
        }

        return result;
    }

    /**
     * Uses the activity's own preference file, which is separate from getPrefs; with no saved
     * index the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(
            0
        );

        if (prefs != null) {
            int listIndex = 
                prefs.getInt(
                    "listIndex",
                    0
                );

            if (layoutManager != null) {
                layoutManager.scrollToPosition(
                    listIndex
                );
            }
        }
    }

    private void saveScrollPosition() {
        // Save list position
        int index;
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(
                0
            );

            if (prefs != null) {
                SharedPreferences.Editor editor =
                    prefs.edit();

                if (editor != null) {
                    editor.putInt(
                        "listIndex",
                        index
                    );

                    // The playback state and current index are stored next to the list position.
                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playbackState.name()
                        );

                        editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex()
                        );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles the options menu. Repeat items need a playlist and show no toast. Refresh saves the
     * scroll position and expands the playlist again. Share builds a "listening to" text. The
     * superclass is asked only when an item was not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(
        final MenuItem item
    ) {
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null
                    );

                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null
                    );

                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null
                    );

                    result = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                // The shuffle items leave result false, so the superclass also sees them.
                setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null
                );
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null
                );
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = 
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this, 
                            audioService.getClass()
                        );

                    startService(stopIntent);
                }
                result = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
                ).show();

                result = true;
                break;
            }

            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.share: {
                // The text comes from the service's now-playing text when it has a track,
                // otherwise from this list's current item, and falls back to the app name when
                // still empty.
                String nowPlaying = "";

                if (audioService != null
                &&  audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if (nowPlayingText != null
                    &&  nowPlayingText.length() > 0
                    &&  nowPlayingText.equals(
                                getString(
                                        R.string.no_track
                                )
                        ) == false
                    ) {
                        nowPlaying = 
                            getString(
                                R.string.listening_to,
                                nowPlayingText
                            );
                    }

                    AudioItem trackInfo = 
                        audioService.getCurrentItem();
                    if (trackInfo != null) {
                        // For a remote track the URI is appended after a space, as in
                        // buildNowPlayingText.
                        if (trackInfo.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += 
                                trackInfo.uri;
                        }
                    }
                }
                else if (playlist != null
                     &&  playlist.getCurrentIndex() != -1
                ) {
                    nowPlaying = 
                        buildNowPlayingText(
                            playlist.getCurrentItem()
                        );
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = 
                        getString(
                            R.string.listening_to,
                            AppInfo.getAppName(
                                this, 
                                appNameResId 
                            )
                        );
                }

                Intent shareIntent = new Intent(
                    Intent.ACTION_SEND
                );
                shareIntent.setType(
                    "text/plain"
                );

                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    nowPlaying
                );
        
                startActivity(
                    shareIntent
                );

                result = true;
                break;
            }

            default:
                break;
        }

        return 
            (result)
        || (
            super.onOptionsItemSelected(
                item
            )
        );
    }

    /**
     * Dispatches the panel buttons. Play hands this playlist to the service and plays its current
     * index. Pause and stop send actions. Previous and next go to the service only when it is on
     * this list, otherwise they move this list's cursor without playing.
     */
    @Override
    public void onClick(
        View v
    ) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(
                        playlist
                    );

                    audioService.startIndex = 0;
                    
                    Intent playIntent = 
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this, 
                            audioService.getClass()
                        );

                    // Without a playlist the index sent is 0.
                    playIntent.putExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                        (playlist != null) ? 
                            playlist.getCurrentIndex() : 
                            0
                    );

                    playIntent.putExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                        0
                    );

                    startService(
                        playIntent
                    );

                    getEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = 
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this, 
                            audioService.getClass()
                        );

                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = 
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this, 
                            audioService.getClass()
                        );

                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = 
                        new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this, 
                            audioService.getClass()
                        );

                    startService(previousIntent);
                }
                else if (playlist != null) {
                    // The local cursor moves and the rows redraw, but nothing plays until the user
                    // presses play.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist, 
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = 
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this, 
                            audioService.getClass()
                        );

                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist, 
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and announces the new one in a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                }
                else {
                    setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = 
                    getRepeatMode();
                 
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {

                    case OFF: {
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(
        final int index
    ) {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(
                index
        );

        getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Makes the given index current and asks the bound service to play it. The item is taken from
     * the adapter, so its rows must line up with the playlist. Without a bound service no play
     * intent is sent.
     */
    private void playTrack(
        int index
    ) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = 
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = 
                (adapter != null) ? 
                    (AudioItem)
                        adapter.getItem(index) : 
                    null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(
                        playlist
                );
                
                audioService.startIndex = 0;
                // Autostart is turned off so handing over the playlist does not start anything;
                // only the explicit play intent does.
                audioService.setAutoStart(false);
                
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this, 
                        audioService.getClass()
                );
                
                playIntent.putExtra(
                    "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                    index
                );

                startService(playIntent);

                // Forces the title view to be looked up again on the next title update.
                trackTitleView = null;

                // When the service is not bound, it is bound with the same play intent and the
                // panel refreshes through onServiceConnected; otherwise it refreshes now.
                if (playerBound == false) {
                    serviceStartRequested = true;

                    bindService(
                            playIntent, 
                            playerConnection, 
                            Context.BIND_AUTO_CREATE
                    );
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Gives the readable name of a ringtone type for the toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(
        int type
    ) {
        int resourceId = -1;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
                
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
                
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
        
            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " 
                        + type
                );
            }
        }

        return getString(
            resourceId
        );
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. It needs
     * mounted external storage and a valid, non-live item, and a ringtone also needs telephony.
     * Results come back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(
        int index,
        int type
    ) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (
                            isTelephonyAvailable()
                        ||  type != RingtoneManager.TYPE_RINGTONE
                    ) {
                        // Notification and alarm sounds are accepted without telephony; only the
                        // ringtone type needs a phone.
                        Intent ringtoneIntent = 
                            new Intent(
                                this,
                                SetRingtoneService.class
                            );

                        ringtoneIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM",
                            audioItem
                        );

                        ringtoneIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                        );

                        ringtoneIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE",
                            type
                        );

                        startService(
                            ringtoneIntent
                        );
                    }
                    else {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_ringtone_on_wifi
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        getString(
                            R.string.error_could_not_get_selected_item
                        ),
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(
                    this,
                    getString(
                        R.string.error_no_playlist
                    ),
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)
                ),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The item id holds the track index and the group id picks the action. A recognised group is
     * reported as handled even when its preconditions fail, so the superclass only sees unknown
     * groups.
     */
    @Override
    public boolean onContextItemSelected(
        MenuItem item
    ) {
        boolean processed = false;

        int index = 
            item.getItemId();
            
        if (index != -1) {
            int group = 
                item.getGroupId();
            
            if (group == 6) {
                if (playlist != null) {
                    AudioItem audioItem = 
                        playlist.getItem(index);

                    if (audioItem != null) {
                        // pendingItem has to be set before showDialog(3), because onPrepareDialog
                        // starts the lookup from it.
                        pendingItem = audioItem;
                        showDialog(
                            3
                        );
                    }
                }

                processed = true;
            }
                
            else if (group == 1) {
                if (ringtoneEnabled) {
                    // Write-settings access is checked first. Without it, the user is sent to the
                    // system screen and onActivityResult continues into requestRingtonePermission
                    // with the same mode and track.
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                            1,
                            index
                        );
                    }
                    else {
                        requestWriteSettingsPermission(
                            1,
                            index
                        );
                    }
                }
                processed = true;
            }
            
            else if (group == 2) {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                            2,
                            index
                        );
                    }
                    else {
                        requestWriteSettingsPermission(
                            2,
                            index
                        );
                    }
                }
                processed = true;
            }
            
            else if (group == 3) {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                            3,
                            index
                        );
                    }
                    else {
                        requestWriteSettingsPermission(
                            3,
                            index
                        );
                    }
                }
                processed = true;
            }
            
            else if (group == 4) {
                if (shareEnabled) {
                    Intent sharingIntent = null;

                    // Built-in share
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = 
                                buildNowPlayingText(
                                    audioItem
                                );

                            // Falls back to the app name when the built text is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = 
                                    getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(
                                            this, 
                                            appNameResId 
                                        )
                                    );
                            }

                            sharingIntent = new Intent(
                                Intent.ACTION_SEND
                            );
                            sharingIntent.setType(
                                "text/plain"
                            );

                            sharingIntent.putExtra(
                            Intent.EXTRA_TEXT,
                                nowPlaying );
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(
                            sharingIntent
                        );
                    }
                }
                
                processed = true;
            }
            
            else if (group == 11) {
                if (playlist != null) {
                    AudioItem audioItem = 
                        playlist.getItem(index);
                    // Downloads a track and plays it afterwards. The play intent for the service
                    // is wrapped in a PendingIntent and given to the cache download together with
                    // the track, playlist id, manager prefix, title and a PendingIntent that
                    // reloads the playlist.
                    if (        audioItem != null
                    &&  audioItem.isDownloadable() 
                    &&  audioItem.type.isLiveStream() == false
                    ) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system does not merge it with another PendingIntent built from an equal
                        // intent.
                        int id =
                            IdGenerator.next();

                        String uri = audioItem.uri,
                               title = audioItem.title;

                        Intent errorIntent =
                            new Intent(
                                "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );

                        errorIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                            index
                        );

                        errorIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                            0
                        );

                        if (playlist != null) {
                            errorIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                playlist.id
                            );
                        }

                        errorIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio71291_PlaylistManager.getActionPrefix()
                        );

                        if (title != null
                        &&  title.isEmpty() == false
                        ) {
                            errorIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.TITLE",
                                title
                            );
                        }

                        Intent loadPlaylistIntent = 
                            Audio71291_PlaylistManager.createLoadIntent(
                                this,
                                "Audio71291_playlist.json"
                            );

                        errorIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this, 
                                IdGenerator.next(), 
                                loadPlaylistIntent,
                                0
                            )
                        );

                        PendingIntent autoPlayIntent =
                            PendingIntent.getService(
                                this,
                                id,
                                errorIntent,
                                0
                            );

                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                    uri, 
                                    false, 
                                    true,
                                    autoPlayIntent
                                );
                            }
                            else {
                                // With the cache service unbound, the same download, autoplay flag
                                // and PendingIntent go out as a DOWNLOAD intent that starts the
                                // service.
                                Intent retryIntent = 
                                    new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                retryIntent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", 
                                        uri
                                );
                    
                                retryIntent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", 
                                        true
                                );

                                retryIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent
                                );

                                startService(
                                    retryIntent
                                );
                            }

                            getEventName();

                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }

                processed = true;
            }
            else if (group == 12) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (        audioItem != null
                    &&  audioItem.isDownloadable() 
                    &&  audioItem.type.isLiveStream() == false
                    ) {
                        // Plain download without playback, using the bound cache when available
                        // and a DOWNLOAD intent otherwise.
                        if (cacheService != null) {
                            cacheService.downloadSimple(audioItem.uri);
                        }
                        else {
                            Intent retryIntent = 
                                new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );

                            retryIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", 
                                    audioItem.uri
                            );
                
                            retryIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", 
                                    false
                            );

                            startService(
                                retryIntent
                            );
                        }
                    }
                }

                processed = true;
            }
            else if (group == 13) {
                // Cancel only goes through when the cache service is bound; otherwise nothing is
                // sent.
                if (        playlist != null
                && cacheService != null
                ) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (        audioItem != null
                    ) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                processed = true;
            }
            else if (group == 18) {
                if (
                        audioService != null
                    &&  playlist != null
                ) {
                    boolean updated = false;

                    // For the service's current track on this list, playback seeks to 0 and the
                    // stored progress resets. For any other track only the stored progress resets,
                    // and only with a bound cache. The rows redraw when either happened.
                    if (    
                        (
                            playlist.matches(audioService.getPlaylist())
                        &&  playlist.isCurrentIndex(index)
                        )
                    ) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(
                            0
                        );

                        if (cacheService != null) {
                            cacheService.setProgress2(
                                playlist.getUri(index),
                                0
                            );
                        }

                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(
                            playlist.getUri(index),
                            0
                        );

                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                processed = true;
            }
            else if (
                    group == 14
                ||  group == 15
            ) {
                // Both groups play the track, like a row tap.
                playTrack(index);

                getEventName();

                getActivityTitleForAnalytics();

                processed = true;
            }
            else if (group == 16) {
                // Pause and stop apply only when the track is the one the service is playing from
                // this list.
                if (
                        audioService != null
                    &&  playlist     != null
                    &&  playlist.matches(audioService.getPlaylist())
                    &&  playlist.isCurrentIndex(index)
                ) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = 
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );

                    startService(
                        pauseIntent
                    );
                }

                processed = true;
            }
            else if (group == 17) {
                if (
                        audioService != null
                    &&  playlist     != null
                    &&  playlist.matches(audioService.getPlaylist())
                    &&  playlist.isCurrentIndex(index)
                ) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(stopIntent);
                }

                processed = true;
            }
            else if (group == 19) {
                if (    
                        playlist != null
                ) {
                    // Deletes the cached file through the bound cache, or through a DELETE intent
                    // that starts the cache service.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(
                                audioItem.uri
                            );
                        }
                        else {
                            Intent retryIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            retryIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", 
                                    audioItem.uri
                            );

                            startService(
                                retryIntent
                            );
                        }
                    }
                }

                processed = true;
            }
        }
        
        return (
            processed 
        ) || (
            super.onContextItemSelected(
                item
            )
        );
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return 
            "Audio".toLowerCase() 
                + "_event";
    }

    /**
     * A background of -1 means no swatch: the panel keeps its color and only the icons and texts
     * are retinted from the toolbar text color.
     */
    @Override
    protected void onToolbarSwatchReady(
        int backgroundColor, 
        int textColor
    ) {
        if (backgroundColor != -1) {
            themeColor = backgroundColor;
            LinearLayout playbackPanel = 
                (LinearLayout)findViewById(
                    R.id.music_controls
                );
            if (playbackPanel != null) {
                playbackPanel.setBackgroundColor(
                    themeColor
                );
            }
        }

        applyThemeColors(
            textColor
        );
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and the no_track
     * comparisons always see the latest title.
     */
    private void setTrackTitle(
        String title
    ) {
        statusText = 
            title;

        if (trackTitleView == null) {
            trackTitleView = 
                (TextView)findViewById(
                    R.id.track_title
                );
        }
                
        if (trackTitleView != null) {
            trackTitleView.setText(
                title
            );
        }
    }

    private void setCurrentTime(
        String currentTime
    ) {
        if (currentTimeView == null) {
            currentTimeView = 
                (TextView)findViewById(
                    R.id.time_current
                );
        }
                
        if (currentTimeView != null) {        
            currentTimeView.setText(
                currentTime
            );
        }
    }

    private void setTotalTime(
        String totalTime
    ) {
        if (totalTimeView == null) {
            totalTimeView = 
                (TextView)findViewById(
                    R.id.time_total
                );
        }
        
        if (totalTimeView != null) {            
            totalTimeView.setText(
                totalTime
            );
        }
    }

    /**
     * Publishes an expander with this list's id and modes as the manager's current playlist, then
     * sends EXPAND with the four resource arrays and the file name, asking for a save afterwards.
     * The result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71291.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio71291_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = 
            new Playlist.PlaylistExpander(
                this
            );

        expander.id = 
            "Audio71291/playlist_496147_504518_71291";

        expander.source = 
            Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = 
            getPlaylistMode();

        expander.repeatMode = 
            getRepeatMode();

        expander.ownerClassName = 
            getClass().getName();

        // The template is handed over before startService, so the manager sees it when it handles
        // the intent.
        Audio71291_PlaylistManager.setCurrentPlaylist(
            expander.build()
        );

        expandPlaylistIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio71291_track_files
        );

        expandPlaylistIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio71291_track_titles
        );

        expandPlaylistIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio71291_track_descriptions
        );

        expandPlaylistIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio71291_track_types
        );


        expandPlaylistIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71291_playlist.json"
        );

        expandPlaylistIntent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(
            expandPlaylistIntent
        );

        startRefreshAnimation();
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(
        Menu menu
    ) {
        MenuItem item = 
            menu.findItem(
                R.id.shuffle_mode
            );

        if (item != null) {
            SubMenu submenu = 
                item.getSubMenu();

            if (submenu != null) {
                MenuItem selected = 
                    (
                        getPlaylistMode() 
                        == 
                        Playlist.ShuffleMode.SEQUENTIAL
                    ) ?
                        submenu.findItem(
                            R.id.shuffle_mode_off
                        ) :
                        submenu.findItem(
                            R.id.shuffle_mode_on
                        );
        
                if (selected != null) {
                    selected.setChecked(
                        true
                    );
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return 
            super.onPrepareOptionsMenu(
                menu
            );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(
                R.array.activity_000_classes
        );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedState.isReachable(
            this,
            "material"
        );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(
                R.layout.audio_main
        );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android M apps need no special grant to write system settings; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return
           (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                (
                    Settings.System.canWrite(this) 
                ) : 
                true;
    }

    /**
     * Remembers the mode and track, then asks the user to allow settings writes. OK opens the
     * system screen for this package with request code 50; cancel or dismissal forgets the
     * request.
     */
    private void requestWriteSettingsPermission(
        int mode,
        int index
    ) {
        pendingPermissionRequest = mode;
        pendingPermissionTrack   = index;

        // WRITE_SETTINGS permission.
        // Prompt the user for permission.

        String rationale = 
            getString(R.string.write_settings_permission_request);

        showConfirmDialog(
            rationale, 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                    DialogInterface dialogInterface, 
                    int i
                ) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent settingsIntent = 
                                new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS
                                );

                            settingsIntent.setData(
                                Uri.parse("package:com.pridetia.quranaudiolengkap30juz")
                            );

                            startActivityForResult(
                                settingsIntent,
                                50
                            );
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack   = -1;
                            break;
                        }
                            
                        default: {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack   = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                    DialogInterface dialogInterface
                ) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack   = -1;
                }
            }
        );
    }    

    /**
     * Remembers the mode and track and checks storage write permission. When granted, the sound is
     * set at once; otherwise the permission is requested, after a rationale when Android asks for
     * one, with the mode as request code.
     */
    private void requestRingtonePermission(
        int mode,
        int index
    ) {
        pendingPermissionRequest = mode;
        pendingPermissionTrack   = index;

        // WRITE_EXTERNAL_STORAGE permission.
        if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) 
                != 
                PackageManager.PERMISSION_GRANTED
        ) {
            // The rationale dialog asks before the system prompt; declining clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // Prompt the user for permission.

                String rationale = 
                    getString(R.string.file_save_permission_request);

                showConfirmDialog(
                    rationale, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            DialogInterface dialogInterface, 
                            int i
                        ) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE: {

                                    // The stored mode is used as request code, so
                                    // onRequestPermissionsResult knows which sound type to set.
                                    ActivityCompat.requestPermissions(
                                        Audio71291.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                            pendingPermissionRequest
                                    );
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack   = -1;
                                    break;
                                }
                                    
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack   = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(
                            DialogInterface dialogInterface
                        ) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack   = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed,
                //  we can request the permission.

                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    mode
                );
            }
        }
        else {
            // Request modes 1, 2 and 3 stand for ringtone, notification and alarm.
            switch (mode) {

                case 1: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack   = -1;
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. With the grant, the pending request
     * continues into the storage permission check; without it, the pending request is dropped. The
     * superclass is called in every case.
     */
    @Override
    public void onActivityResult(
        final int requestCode, 
        final int resultCode, 
        final Intent data
    ) {
        if (requestCode == 50) {
            if (canWriteSettings()) {

                // Both values must still be set; a request cleared in the meantime is not resumed.
                if (pendingPermissionRequest != -1 && 
                        pendingPermissionTrack != -1
                ) {
                    requestRingtonePermission(
                        pendingPermissionRequest,
                        pendingPermissionTrack
                    );
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack   = -1;
            }
        }

        super.onActivityResult(
            requestCode, 
            resultCode, 
            data
        );
    }

    /**
     * Request codes 1, 2 and 3 are the sound modes; a grant sets the remembered track as that
     * sound type. Example: code 2 granted with track 5 makes track 5 the notification sound. The
     * pending values are cleared afterwards whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions, 
        int[] grantResults
    ) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                &&  grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {

                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                &&  grantResults[0] ==
                                    PackageManager.PERMISSION_GRANTED
                ) {

                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                &&  grantResults[0] ==
                                    PackageManager.PERMISSION_GRANTED
                ) {

                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
                );
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack   = -1;
    }

    /**
     * Counts as available when no telephony manager exists at all; only a reported phone type of
     * NONE makes it false.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;

        TelephonyManager manager = 
            (TelephonyManager)getSystemService(
                TELEPHONY_SERVICE
            );

        if (manager != null) {
            int phoneType = manager.getPhoneType();

            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media does not.
     */
    private static boolean isExternalStorageMounted() {
        return 
            Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()
            )
        ;
    }

    /**
     * Builds a row's context menu. The group ids used here must match the groups handled in
     * onContextItemSelected, and the item id carries the row index there. Track info appears only
     * for a row with an item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(
        ContextMenu menu, 
        int menuIndex
    ) {
        if (    
                playlist != null
            &&  playlist.isValidIndex(menuIndex)
        ) {
            AudioItem 
                audioItem = 
                    playlist.getItem(
                        menuIndex
                    );

            if (audioItem != null) {
                menu.setHeaderTitle(
                    audioItem.title
                );

                menu.add(
                    6,
                    menuIndex,
                    0,
                    R.string.audio_context_menu_track_info
                );
            }
            else {
                menu.setHeaderTitle(
                    R.string.audio_context_menu_title
                );
            }

            if (    
                        ringtoneEnabled 
                    &&  isTelephonyAvailable()
            ) {
                menu.add(
                    1,
                    menuIndex,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            }
            
            if (notificationEnabled) {
                menu.add(
                    2,
                    menuIndex,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }
            
            if (alarmEnabled) {
                menu.add(
                    3,
                    menuIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }
            
            if (shareEnabled) {
                menu.add(
                    4,
                    menuIndex,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Without a menu item yet, the request is remembered in refreshAnimating and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }
    
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the panel in line with the service. The seek bar is looked up again on every call.
     * When the service is on this list, the bar, times, title and play button follow it; otherwise
     * the panel shows the stopped, no-track state and the rows redraw.
     */
    private void updatePlaybackUi() {

        seekBar =
            (SeekBar)findViewById(
                R.id.seekbar
            );

        if (seekBar == null) {
            return;
        }

        if (
                audioService != null
            &&  isPlayingThisPlaylist()
        ) {
            seekBar.setEnabled(true);
    
            if (audioService.hasTrack()) {

                // The bar's maximum is the track duration, so progress and the POSITION_CHANGED
                // values share units.
                seekBar.setMax(
                        audioService.getDuration()
                );

                // The title is taken from the service only when the view is not cached yet, no
                // title is stored, or the placeholder shows, so a title already set by a broadcast
                // stays.
                if (trackTitleView == null
                ||  statusText == null
                ||  statusText.equals(
                        getString(
                            R.string.no_track
                        )
                    ) 
                ) {
                    setTrackTitle(
                            audioService.getNowPlayingText()
                    );
                }

                int position = 
                        audioService.getCurrentPosition();
                
                String currentTime = "";
                if (position != -1) {
                    seekBar.setProgress(
                        position
                    );

                    currentTime = 
                        TimeFormatter.format(
                            position
                        );
                }
                else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTime(
                    currentTime
                );
                
                // A duration of -1 is shown as 0:00.
                int duration = audioService.getDuration();
                String totalTime = "";
                if (duration != -1) {
                    totalTime = 
                        TimeFormatter.format(
                            duration
                        );
                }
                else {
                    totalTime = "0:00";
                }

                setTotalTime(
                    totalTime
                );
                
                // Starts the once-a-second polling; positionUpdater keeps rescheduling itself
                // while playback lasts.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(
                            positionUpdater, 
                            1000
                    );
                }
            }
            else {
                seekBar.setProgress(0);
            }
        
            // A new listener replaces the previous one on every call. Only drags by the user seek,
            // and only while the service is on this list, but the label follows the drag either
            // way.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                        SeekBar bar, 
                        int progress,
                        boolean fromUser
                    ) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(
                                    TimeFormatter.format(
                                        progress
                                    )
                                );
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    
                    }
                }
            );

            updatePlayPauseButtons(
                audioService.isPlaying()
            );
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(
                getString(
                    R.string.no_track
                )
        );
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A service playing another screen's list, or no service or no playlist, gives false.
     */
    private boolean isPlayingThisPlaylist() {
        return 
            (
                    audioService != null
                &&  playlist != null
                &&  playlist.matches(
                        audioService.getPlaylist()
                    )
            )
        ;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(
            this, 
            (LinearLayout)findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * For an expandable list only: after a restart, an EXPANDED status expands again and a SAVED
     * status reloads the saved list with the usual age limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = 
                Audio71291_PlaylistManager.readStatus(
                    this
                );

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(
                    86400000L
                );
            }
        }
    }

    /**
     * The same listener handles both buttons; it tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                okListener
            )
            .setNegativeButton(android.R.string.cancel,
                okListener
            )
            .setOnCancelListener(
                cancelListener
            )
            .create()
            .show();
    }

    /**
     * Sequential shows the shuffle icon in the inactive color, shuffle tints the current icon in
     * the playing color.
     */
    private void updateShuffleIcon(
        Playlist.ShuffleMode mode
    ) {        
        ImageButton shuffleButton = 
            (ImageButton)findViewById(
                R.id.indicator_shuffle
            );

        if (shuffleButton != null) {
            int color;

            switch (mode) {

                case SEQUENTIAL: {

                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                        )
                    );

                    color =
                        activeIconColor;

                    break;
                }

                case SHUFFLE: {

                    color =
                        playingColor;

                    break;
                }

                default: {

                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp
                        )
                    );

                    shuffleButton.setColorFilter(
                        activeIconColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    return;
                }
            }

            shuffleButton.setColorFilter(
                color,
                PorterDuff.Mode.SRC_IN
            );
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * playing color, ALL_TRACKS the repeat icon in the playing color.
     */
    private void updateRepeatIcon(
        Playlist.RepeatMode mode
    ) {
                
        ImageView repeatButton = 
                (ImageView)findViewById(
                        R.id.indicator_repeat
                );

        if (repeatButton != null) {
            int color;

            switch (mode) {

                case OFF: {

                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );

                    color =
                        activeIconColor;

                    break;
                }

                case ONE_TRACK: {

                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp
                        )
                    );

                    color =
                        playingColor;

                    break;
                }

                case ALL_TRACKS: {

                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp
                        )
                    );

                    repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(
                            this, 
                            R.attr.colorPrimary
                        )
                    );

                    color =
                        playingColor;

                    break;
                }

                default: {

                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );

                    repeatButton.setColorFilter(
                            activeIconColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    return;
                }
            }

            repeatButton.setColorFilter(
                color,
                PorterDuff.Mode.SRC_IN
            );
        }
    }

    /**
     * Applies the mode to the service and this playlist, redraws the icon and stores the mode so
     * getRepeatMode returns it later. A null or empty message shows no toast.
     */
    private void setRepeatMode(
        Playlist.RepeatMode repeatMode,
        String toastMessage
    ) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences 
            prefs = 
                getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor 
                editor =
                    prefs.edit();

            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    repeatMode.name()
                );

                editor.commit();
            }
        }

        if (toastMessage != null
        &&  toastMessage.length() > 0) {
            showToast(
                toastMessage
            );
        }
    }

    /**
     * Applies the mode to this playlist and to the service's copy, shuffling where needed, redraws
     * the icon and stores the choice. A null or empty message shows no toast.
     */
    private void setPlaylistMode(
        Playlist.ShuffleMode playlistMode,
        String toastMessage
    ) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Switching to shuffle reshuffles this list right away.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = 
            (audioService != null) ? 
                    audioService.getPlaylist() : 
                    null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from this list.
                // Example: when the service holds this same instance, just shuffled above, it is
                // not shuffled a second time.
                if (    
                    (
                        playlist != null ? 
                            servicePlaylist.hasSameOrder(playlist) == false : 
                            
                            true
                    )
                ) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences 
            prefs = 
                getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor 
                editor =
                    prefs.edit();

            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE",
                    playlistMode.name()
                );

                editor.commit();
            }
        }

        if (toastMessage != null
        &&  toastMessage.length() > 0) {
            showToast(
                toastMessage
            );
        }
    }

    /**
     * The toast is created once with empty text and then only gets new text, so a newer message
     * replaces the one on screen.
     */
    private void showToast(
        String toastMessage
    ) {
        if (toast == null) {
            toast = 
                Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT
                );
        }

        if (toast != null) {
            toast.setText(
                toastMessage
            );
            
            toast.show();
        }
    }

    /**
     * Picks the highlight color and tints the panel with it. -1 takes the primary color of the
     * toolbar theme, and if there is no theme the previous playing color stays. The inactive icon
     * color is derived from the playing color when a toolbar theme exists, otherwise it equals the
     * playing color.
     */
    private void applyThemeColors(
        int primaryColor
    ) {
        if (primaryColor == -1) {
            int textThemeAttr =
                    ThemeUtils.resolveResourceId(
                            this,
                            R.attr.toolbar_theme
                    );

            if (textThemeAttr != 0) {

                primaryColor = 
                    ThemeUtils.getPrimaryColor(

                        ThemeUtils.getThemedContext(
                            this,
                            textThemeAttr
                        )
                    );

                playingColor =
                    primaryColor;
            }
        }
        else {
            playingColor =
                primaryColor;
        }
        activeIconColor =
            playingColor;
        
        int textThemeAttr =
                ThemeUtils.resolveResourceId(
                        this,
                        R.attr.toolbar_theme
                );

        if (textThemeAttr != 0) {
            activeIconColor =

                ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(
                        this,
                        textThemeAttr
                    ),
                    playingColor
                );
        }

        ImageView image =
            (ImageView)findViewById(
                R.id.play
            );

        if (image != null) {
            image.setColorFilter(

                playingColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        image =
            (ImageView)findViewById(
                R.id.pause
            );

        if (image != null) {
            image.setColorFilter(

                playingColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        TextView text =
            (TextView)findViewById(
                R.id.track_title
            );

        if (text != null) {
            text.setTextColor(
                playingColor
            );
        }

        text =
            (TextView)findViewById(
                R.id.time_current
            );

        if (text != null) {
            text.setTextColor(
                playingColor
            );
        }

        image =
            (ImageView)findViewById(
                R.id.prev
            );

        if (image != null) {
            image.setColorFilter(

                playingColor,
                PorterDuff.Mode.SRC_IN
            );
        }
        
        image =
            (ImageView)findViewById(
                R.id.next
            );

        if (image != null) {
            image.setColorFilter(

                playingColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // highlight them per mode.
        image =
            (ImageView)findViewById(
                R.id.indicator_shuffle
            );

        if (image != null) {
            image.setColorFilter(

                activeIconColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        image =
            (ImageView)findViewById(
                R.id.indicator_repeat
            );
        
        if (image != null) {
            image.setColorFilter(

                activeIconColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        text =
            (TextView)findViewById(
                R.id.time_total
            );

        if (text != null) {
            text.setTextColor(
                playingColor
            );
        }
    }

    /**
     * Playing counts only when the service is on this list, and exactly one of the two buttons is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(
        boolean playing
    ) {
        playing =
            (    
                        playing 
                    &&  isPlayingThisPlaylist()
            )
        ;

        if (playButton == null) {
            playButton = 
                    (ImageButton)findViewById(
                            R.id.play
                    );
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(
                        View.GONE
                );
            }
            else {
                playButton.setVisibility(
                        View.VISIBLE
                );
            }
        }
        if (pauseButton == null) {
            pauseButton = 
                    (ImageButton)findViewById(
                            R.id.pause
                    );
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(
                        View.VISIBLE
                );
            }
            else {
                pauseButton.setVisibility(
                        View.GONE
                );
            }
        }
    }

    /**
     * The label is made visible again so blinking never leaves it hidden. Nothing happens when the
     * label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null
        &&  currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(
                    View.VISIBLE
            );
        }
    }

    /**
     * A null id, or one equal to lastBadHtml, gives false.
     */
    private boolean isNewHtml(String id) {
        return id != null && !id.equals(lastBadHtml);
    }
}

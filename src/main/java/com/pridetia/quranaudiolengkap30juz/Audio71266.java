/*
 * An Android screen that lists a fixed set of audio tracks, plays them through the bound
 * AudioService and mirrors that service's state in a seek bar, time labels, a title and play/pause
 * buttons. The playlist comes either straight from four resource arrays or, when those need
 * expanding, from Audio71266_PlaylistManager, which is driven by intents and answers with local
 * broadcasts. Most decisions hinge on whether the service holds a playlist that matches the one
 * shown here; only then do controls act on the service, and otherwise they only move the local
 * selection. onCreate picks the playlist source, onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters. Track context menus can set a track as
 * ringtone, notification or alarm sound by going through the write-settings and storage permission
 * steps, and can share, cache or show a track.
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
import android.content.res.Resources;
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

import com.pridetia.quranaudiolengkap30juz.AudioService.PlaybackState;
import com.pridetia.quranaudiolengkap30juz.CacheItem.CacheState;
import com.pridetia.quranaudiolengkap30juz.Playlist.AdvanceReason;
import com.pridetia.quranaudiolengkap30juz.Playlist.RepeatMode;
import com.pridetia.quranaudiolengkap30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the item-click and context-menu
 * listener that refreshPlaylistView hands to PlaylistAdapter, so row taps and long presses come
 * back to onItemClick and onCreateItemContextMenu.
 */
public class Audio71266 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;

    private String currentTitle;
    /**
     * -1 means not yet resolved; onCreate fills it in from AppInfo, and the share actions use it
     * for the fallback text that names the app.
     */
    int appNameResId = -1;
    /**
     * Together with trackIndex, holds a pending "set as sound" request while permission dialogs
     * and system screens are open; -1 in either means nothing is pending, and each outcome path
     * resets both to -1.
     */
    private int requestCode = -1;
    private int trackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tints that applyColorTheme replaces from the toolbar theme or swatch; the
     * indicator update methods then use the active value for "on" and the inactive value for
     * "off".
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int swatchColor;
    /**
     * serviceBound is set once onServiceConnected runs, while serviceBindRequested is set as soon
     * as bindService is called, so onStart and playTrack do not bind a second time in the gap
     * between the two; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches: the first four decide which entries onCreateItemContextMenu adds and which
     * context actions onContextItemSelected honours, and shareMenuEnabled decides whether the
     * toolbar share item is kept and pinned.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean cacheBound;

    /**
     * Registered through LocalBroadcastManager in onStart and removed in onStop, so it only hears
     * the service's in-app broadcasts while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this doesn't match the playlist that's shown in the main interface,
            // ignore it.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                // Service is preparing, playing, paused or stopped.
                String playerType = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, since
                // Enum.valueOf throws for any other string.
                PlaybackState state = PlaybackState.valueOf(playerType);

                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track makes the current time blink; the Playing, Stopped and
                        // Preparing branches call resetBlink, which stops the timer and leaves the
                        // time visible.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // onStop drops the seekBar reference, so a Stopped broadcast that arrives
                        // before updatePlaybackUi has run again looks the view up once more before
                        // zeroing it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Blanks a real title when playback stops, but leaves the "no track"
                        // placeholder as it is, so the placeholder does not turn into an empty
                        // label.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // While a track is loading, the service's now-playing text is shown and the
                    // buttons are drawn as if playing (pause shown), with position and time reset
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                }

                // Re-draw the list view so select, play, pause, stop, etc. buttons
                // are shown correctly.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text falls back to the "no track" string; a non-empty text is
                // blanked while the service is stopped and a real title is showing, matching what
                // the Stopped branch does.
                String nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == PlaybackState.Stopped
                            && currentTitle != null
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; an ERROR broadcast without one
                // leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio71266_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old shown one: the service is made to follow the new
                // playlist only if it has none or was already playing this screen's playlist.
                boolean needSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Read before the swap, so the loaded playlist takes the user's current modes;
                // getRepeatMode and getShuffleMode check the saved preferences first.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();

                // The manager leaves its result in a static slot rather than in the broadcast, so
                // the playlist is fetched from there; a null slot leaves the screen unchanged.
                Playlist newPlaylist = Audio71266_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again with the modes applied; the expanded
                    // branch below does not need this because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    // syncServicePlaylist may have returned early for a service that plays another
                    // playlist, so this repeats the hand-off when the earlier check said the
                    // service should follow.
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // updatePlaybackUi does not start the blink itself, so a paused track on this
                    // playlist has its blinking restarted after the refresh.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays, which in turn ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that the playlist is not saved here and
                // the refresh animation started by expandPlaylist is stopped afterwards.
                boolean needSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio71266_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager's slot was empty, so the spinner never stays on after
                // an expansion finishes.
                stopRefreshAnimation();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only a failed expansion needs action here: it stops the spinner that
                    // expandPlaylist started; any other status is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Connects the playback service and reconciles its playlist with the shown one, then runs any
     * autoplay request that was waiting for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service through serviceRef; the result is checked for null
            // below before the playlist is reconciled.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Three cases: an empty service gets this screen's playlist; a service already holding
            // a matching playlist has its instance adopted here and in the adapter, so both share
            // one current index; a service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Whichever of this method and refreshPlaylistView sees the request first consumes
                // it, so a requested track is started only once. As there, it plays only when the
                // service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist);
                // An explicit track from the launching intent wins over the generic pending flag.
                // For example, AutoPlayTrack 4 with the service stopped calls playTrack(4); if the
                // service is paused on this same playlist nothing plays, but both requests are
                // still cleared.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // Refreshed here because getRepeatMode and getShuffleMode can fall back to the
            // service's modes once it is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Loads the shared cache index first and then merges this screen's own cache file into
            // it, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71266_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache session belongs to the connection, so it is dropped together with it.
            cacheSession = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    /**
     * A Handler built with no arguments uses the Looper of the thread that creates it, the main
     * thread for an activity field, so runnables posted by showTrackInfo and onPrepareDialog touch
     * views on that thread.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    private Playlist playlist;
    /**
     * Chosen in onCreate by Playlist.isExpandable over the track types and files; when true, the
     * playlist goes through the manager, is reloaded in onRestart and is saved in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * One-shot autoplay requests: autoPlayTrack holds an index from the launching intent (-1 for
     * none) and autoPlayPending asks for track 0. Whichever of onServiceConnected and
     * refreshPlaylistView first has both a playlist and a service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * refreshPending remembers a spinner start that came before the refresh menu item existed;
     * refreshNeeded decides whether that item is kept in the menu at all. Both survive recreation
     * through the saved state.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the time label between visible and invisible, so two ticks make
                // one on/off blink.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Declared volatile, so a value written on one thread is seen by reads on another; it is
     * restored from and written to the saved state.
     */
    volatile String lastFailedUrl;
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;
    private boolean blinkVisible = false;
    /**
     * Self-rescheduling progress tick: updatePlaybackUi posts it on the seek bar, and each run
     * posts itself again after 1000 ms only while the service is playing, so the chain ends on
     * pause or stop, when the service is gone, or when seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                // -1 means the service has no position, so the label shows "0:00" rather than a
                // formatted -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Checked after updating, so the final position of a track that just stopped is
                // still drawn once.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private View trackInfoView;
    /**
     * Content of the track info dialog, kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    private int displayRotation = -1;

    /**
     * Builds the share text for one item. Example: title "A", album "B", no artist, year "2001"
     * gives "A (B, 2001)", and a remote item adds a space and its uri. An item with no title gives
     * only its uri, and a null item gives an empty label. The result is always passed through the
     * listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = title;

                // The brackets are added only when at least one of album, artist or year is
                // present, and the present parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }

                    nowPlaying += ")";
                }

                // Remote items also carry their uri, so whoever receives the share gets a link to
                // the stream or file.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri is the only label, and an empty uri leaves the label
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * type is MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM (1, 2, 3); it doubles as the
     * permission request code so that onRequestPermissionsResult can tell which sound was asked
     * for. Both values are stored first because the dialog callbacks and the permission result
     * only get them back from these fields.
     */
    private void requestStorageForSound(int type, int track) {
        requestCode = type;
        trackIndex = track;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an explanation comes first: OK
            // asks for the permission with the stored code, while Cancel, any other button or
            // dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio71266.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        requestCode = -1;
                                        trackIndex = -1;
                                        break;

                                    default:
                                        requestCode = -1;
                                        trackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestCode = -1;
                                trackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the permission is asked for at once; the pending request
                // stays stored until the result comes in.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted: the menu group maps onto the RingtoneManager type, 1 to
            // ringtone, 2 to notification and 3 to alarm, and the pending request is cleared at
            // once.
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            requestCode = -1;
            trackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file; maxAge is in milliseconds, and the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.action.LOAD"
                , null
                , this
                , Audio71266_PlaylistManager.class);

        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"
                , "Audio71266_playlist.json");

        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS"
                , maxAge);

        startService(intent);
    }

    /**
     * Receives the metadata for the item whose info was asked for. It first clears the in-flight
     * markers, then posts the dialog work through the handler so that views and dialogs are
     * changed on the handler's thread.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        gettingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackMetadata finalMetadata = metadata;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String trackTitle = "";
                    String trackArtist = "";
                    String trackAlbum = "";
                    String trackYear = "";
                    String trackShoutcast = "";
                    String trackDescription = "";

                    // With stream metadata the title gets the stream title two line breaks below
                    // it, and a status block is built; without it only the item's title is shown.
                    // Artist, album and year stay empty on both paths, so onPrepareDialog hides
                    // those sections.
                    if (finalMetadata != null && finalMetadata != TrackMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackDescription = finalMetadata.getStreamTitle();
                        if (trackDescription.length() > 0) {
                            trackTitle = finalItem.title + lineBreak + lineBreak + trackDescription;
                        } else {
                            trackTitle = finalItem.title;
                        }

                        // Five lines: online or offline (any non-zero online counts as online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackShoutcast = getString(finalMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
                                + getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) + lineBreak
                                + getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + lineBreak
                                + getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + lineBreak
                                + getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                    } else {
                        trackTitle = finalItem.title;
                    }

                    // Stored in fields rather than passed on, because TRACK_INFO_DIALOG reads them
                    // in onPrepareDialog and they must survive a rotation while the dialog is
                    // open.
                    trackInfoTitle = trackTitle;
                    trackInfoArtist = trackArtist;
                    trackInfoAlbum = trackAlbum;
                    trackInfoYear = trackYear;
                    trackInfoShoutcast = trackShoutcast;
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewFailedUrl(finalItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the shown playlist, the indicator
     * and the preferences. An empty or null msg shows no toast, which the options menu uses for
     * silent changes.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which loadRepeatMode turns back into a RepeatMode with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE tints the indicator with the active colour; SEQUENTIAL and any other mode reset the
     * icon and use the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the shown playlist at once when turning shuffle on; turning it off only changes the
     * mode flag and does not restore the earlier order here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's copy is updated separately because it can be a different playlist or
        // instance; when its order already matches the shown one after the shuffle above, it is
        // not shuffled a second time, so both keep one order.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Only re-shuffle the service's playlist if it doesn't have the
                // same tracks as the shown playlist.
                if (playlist != null
                        ? !servicePlaylist.hasSameOrder(playlist)
                        : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE as the enum name; loadShuffleMode reads the same key.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * OFF uses the plain repeat icon in the inactive colour, ALL_TRACKS uses the same icon in the
     * active colour, and ONE_TRACK switches to the repeat-one icon in the active colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart through its which argument;
     * dismissing with Back goes to cancelListener instead, so callers must reset their state in
     * both.
     */
    private void showConfirmDialog(String message
            , DialogInterface.OnClickListener listener
            , DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing this screen's playlist; playback
        // of another playlist leaves play visible. Exactly one of the two buttons is visible after
        // each call.
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71266_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The possible parent screens come from the activity_000_classes string array rather than from
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True for a non-null url that differs from the last one that failed; onPrepareDialog uses it
     * to skip fetching stream metadata again for a url that already failed, and a null url gives
     * false.
     */
    private boolean isNewFailedUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast instance is created lazily and then reused, so later messages update that
            // toast instead of each creating a new one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Same pending-request fields as requestStorageForSound. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult matches; any other
     * answer or a dismissal clears the request.
     */
    private void requestWriteSettingsForSound(int type, int track) {
        requestCode = type;
        trackIndex = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                requestCode = -1;
                                trackIndex = -1;
                                break;

                            default:
                                requestCode = -1;
                                trackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        trackIndex = -1;
                    }
                });
    }

    private void applyColorTheme(int swatch) {
        // -1 means no swatch: the active colour is taken from the primary colour of the toolbar
        // theme, and is left unchanged if that theme attribute does not resolve.
        if (swatch == -1) {
            int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrResId));
            }
        } else {
            activeColor = swatch;
        }

        // The inactive colour starts equal to the active one and is replaced by a themed variant
        // when the toolbar theme resolves.
        inactiveColor = activeColor;

        int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrResId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone service when a ringtone is asked for. Each failure shows a toast and
     * stops; otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int track, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage
                    , getSoundTypeName(type))
                    , Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this
                            , getString(R.string.unable_to_set_live_stream, getSoundTypeName(type))
                            , Toast.LENGTH_LONG).show();
                } else {
                    // A device without telephony can still take notification and alarm sounds;
                    // only the ringtone type is refused.
                    if (!hasPhoneService()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this
                                , R.string.unable_to_set_ringtone_on_wifi
                                , Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look their view up lazily and do nothing while the layout has no such
     * view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the index as current on the shown playlist, hands that playlist to the service and
     * starts the play action with the index. Nothing plays when the adapter is missing, the index
     * has no item or the service is not connected yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached view makes updatePlaybackUi treat the title as unset and
                // fill it from the service's now-playing text.
                titleView = null;

                // The service was started by the intent above; if it is not bound yet, it is bound
                // with that same intent, and onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are valid; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view cannot be found, because the title checks and
        // onSaveInstanceState read currentTitle rather than the view.
        currentTitle = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager. A placeholder playlist with this
     * screen's id, modes and owner class is stored in the manager's static slot before the EXPAND
     * intent with the four resource-array ids is sent. The result arrives as PLAYLIST_EXPANDED or
     * as ERROR with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.action.EXPAND"
                , null
                , getApplicationContext()
                , Audio71266_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71266/playlist_496147_504518_71266";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio71266_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Audio71266_track_files);

        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Audio71266_track_titles);

        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Audio71266_track_descriptions);

        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Audio71266_track_types);

        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"
                , "Audio71266_playlist.json");

        // Tells the manager to save the expanded playlist itself, which is why the EXPANDED
        // receiver branch does not call savePlaylist.
        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                , true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as its click and context-menu
     * listener; later calls only swap the playlist, which keeps the RecyclerView's adapter
     * instance.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio71266));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first visible row recorded by saveListState, or to the top when nothing
        // was saved.
        restoreListScroll();

        // Autoplay runs here only when the service is stopped, or is paused on a different
        // playlist. A pause on this same playlist is left alone. In every case the request is
        // cleared, so it doesn't fire again on a later refresh.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Shared preferences file holding the repeat and shuffle modes; the scroll position and
     * playback state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: saved preference, shown playlist, service, then OFF. loadRepeatMode
     * returns null only when the preferences object is null; otherwise it yields the saved name or
     * OFF, so the later fallbacks apply only in that case.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The default name OFF is used when the key was never written; a stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Reads "listIndex" from the activity's private preferences, defaulting to the top row.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row for restoreListScroll, together with the playlist's state
     * and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row fully visible, for example an empty list or a row taller than
            // the screen) is saved as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True whenever the service holds a playlist that matches the shown one, whether it is
     * playing, paused or stopped; it says nothing about actual playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android 6.0 (M); earlier versions return true without
     * checking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as having phone service; only PHONE_TYPE_NONE
        // counts as a device without it.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Code 50 is the return from the write-settings screen. The result code is ignored and
     * canWriteSettings is checked again; if allowed and a request is pending, the storage step
     * follows, otherwise the pending request is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.requestCode != -1 && trackIndex != -1) {
                        // Proceed asking for the write external permission.
                        requestStorageForSound(this.requestCode, trackIndex);
                    }
                } else {
                    // Reset the variables so if the window is invoked again
                    // we start from scratch.
                    this.requestCode = -1;
                    trackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        // Play hands the shown playlist to the service and starts it at the playlist's current
        // index, or at 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist; otherwise
            // they only move the shown playlist's selection and redraw the rows, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between two states; any mode other than SEQUENTIAL counts as on and
            // is switched off.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF, with a toast for the new mode.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before any refreshPlaylistView, and the saved state
     * and autoplay flags are read before the playlist source is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71266_activity_title);

        // The transport controls live in a ViewStub; when the layout has no stub, the later
        // lookups find nothing and every listener setup is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler is required: the layout must contain it, or these calls
        // fail.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and kept for the share fallback text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean isShowingTrackInfo = false;
        // Restores dialog and animation state after recreation; keys match those written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = isShowingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A track-info fetch that was still running also counts as showing track info, so the
            // playlist load below uses a max age of 0.
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                isShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title also caches currentTitle, so updatePlaybackUi does not overwrite
            // a real title with the service text.
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The intent's AutoPlayTrack is honoured only on a fresh start; after a rotation
            // savedInstanceState is non-null, so a track that was already started is not started
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from the notification asks for track 0 to start, once
        // the service is known to be stopped or paused on another playlist.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent; the running one
        // will broadcast its result to the receiver registered in onStart. On a fresh start the
        // expandable flag is worked out again, and the spinner runs only while expanding.
        if (Audio71266_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this
                        , R.array.Audio71266_track_types
                        , R.array.Audio71266_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio71266_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this
                    , R.array.Audio71266_track_types
                    , R.array.Audio71266_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Max age 0 while the track info dialog is involved, otherwise 86400000 ms (24
                // hours).
                loadPlaylist(isShowingTrackInfo || showingTrackInfo ? 0 : 86400000);
            } else {
                // A playlist that needs no expansion is built directly from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71266/playlist_496147_504518_71266";
                expander = expander.fromResources(
                        this
                        , R.array.Audio71266_track_files
                        , R.array.Audio71266_track_titles
                        , R.array.Audio71266_track_descriptions
                        , R.array.Audio71266_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the display rotation at creation time.
        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with the theme colours; onToolbarSwatchReady may apply a swatch later.
        applyColorTheme(-1);
    }

    /**
     * Creates the two dialogs used through showDialog and onPrepareDialog; their content is filled
     * in onPrepareDialog, which also runs again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Indeterminate wait dialog; cancelling it cancels the running info task and forgets
            // the item, so a late result has no item left to report on.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position; OK or cancel clears
            // showingTrackInfo.
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action with the share icon;
        // when disabled it is removed from the menu.
        if (shareMenuEnabled) {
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

        // The refresh item exists only for playlists that need a refresh; a spinner asked for
        // before the menu was built is started now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each entry uses the row position as item id and the action as group id, which is how
     * onContextItemSelected decodes them. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service; notification, alarm and share depend
            // only on their flags.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels a running info task and drops the service reference before the base class tears the
     * activity down; resetBlink stops the blink timer.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        resetBlink();
        super.onDestroy();
    }

    /**
     * Handles the selections made in a track's context menu. The item id
     * is the index of the track in the playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A -1 id does not come from this screen's context entries, so it goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Each sound type first needs the write-settings permission, then storage; the
                // MENU_ constant is passed along as both the sound type and the request code.
                case MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(MENU_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsForSound(MENU_ALARM, trackIndex);
                        }
                    }

                    break;

                case MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(MENU_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsForSound(MENU_NOTIFICATION, trackIndex);
                        }
                    }

                    break;

                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(MENU_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsForSound(MENU_RINGTONE, trackIndex);
                        }
                    }

                    break;

                // Shares a label built from the long-pressed item, not from what is playing; a
                // missing playlist or item shows a toast and nothing is sent.
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Construct the "listening to %s" description.
                                String nowPlaying = buildTrackLabel(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Only records the item and opens the wait dialog; the fetch itself starts in
                // onPrepareDialog, which runs as the dialog is shown.
                case MENU_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Only remote, non-live items can be cached; once the download finishes, the
                // PendingIntent built here plays the track on this playlist.
                case MENU_CACHE_AND_PLAY_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null
                                && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one that differs only in extras, since PendingIntent
                            // matching ignores extras and flags 0 would return the existing one.
                            int playRequestId = IdGenerator.next();
                            String title = audioItem.title;

                            // Intent that starts playing the track once it is downloaded.
                            Intent playIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY"
                                    , null
                                    , this
                                    , AudioService.class);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio71266_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio71266_PlaylistManager.createLoadIntent(this, "Audio71266_playlist.json");
                            // The load intent gets its own request code from IdGenerator.next()
                            // for the same reason.
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // getService can return null; in that case the user gets an error
                            // toast and no download is started.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent carrying the autoplay flag
                                // and PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD"
                                            , null
                                            , getApplicationContext()
                                            , AudioCacheService.class);

                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download without autoplay, again limited to remote, non-live items, through the
                // bound service or a DOWNLOAD intent.
                case MENU_CACHE_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null
                                && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD"
                                        , null
                                        , getApplicationContext()
                                        , AudioCacheService.class);

                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadSimple(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Needs the bound cache service; without it the selection does nothing, yet it
                // still counts as handled.
                case MENU_UNCACHE_ITEM:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // reseeked decides whether the rows are redrawn; it stays false when neither the
                // service nor the cache could be reset.
                case MENU_RESEEK_ITEM:
                    boolean reseeked = false;

                    if (audioService != null && playlist != null) {
                        // The service is touched only when it holds this playlist and the track
                        // is its current one. Otherwise only the cache's stored position is reset,
                        // and only if the cache service is bound.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            reseeked = true;

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                reseeked = true;
                            }
                        }

                        if (reseeked) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Pause and stop act only on the track the service is playing from this playlist;
                // any other row is ignored.
                case MENU_PAUSE_ITEM:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_STOP_ITEM:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Both play variants start the track the same way through playTrack.
                case MENU_PLAY_SIMPLE_ITEM:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PLAY_LIVE_ITEM:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Removes the cached copy through the bound service or, when not bound, with a
                // DELETE intent.
                case MENU_DELETE_CACHE_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE"
                                        , null
                                        , getApplicationContext()
                                        , AudioCacheService.class);

                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.delete(audioItem.uri);
                            }
                        }
                    }

                    break;

                // Unknown groups go to the base class; every handled group returns true, even when
                // its checks made it do nothing.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * consumed stays false for unmatched items and for the two shuffle items, which are then also
     * passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat choices are ignored without a playlist; the shuffle choices below apply
                // even without one.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Shows only a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // Share text priority: the service's now-playing text plus the uri of a remote current
            // item; then the shown playlist's current item; then the app name.
            case R.id.share:
                String nowPlaying = "";

                // The "no track" placeholder is not shared as a title, though the uri of a remote
                // item is still added.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }

                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The service has no track. Use what is in the list.
                    nowPlaying = buildTrackLabel(playlist.getCurrentItem());
                }

                // If nothing is playing, just describe the app.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                consumed = true;
                break;

            // The menu stop is consumed even without a service, so it never reaches the base
            // class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            // Saves the scroll position first so the rebuilt list can return to it after the
            // expansion.
            case R.id.refresh:
                saveListState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so restoreListScroll works after a return, a refresh or
        // recreation.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Prepares the dialogs each time they are shown: the wait dialog starts the metadata fetch
     * that matches the item's kind, and the info dialog shows only the sections that have text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                // No item means the request was lost, for example cancelled; an error runnable is
                // posted instead of a fetch.
                AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams are queried with StreamInfoTask unless their url is the last
                    // one that failed, in which case the dialog opens with empty metadata at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewFailedUrl(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            StreamInfoTask.TrackListener streamInfo =
                                    new Audio71266MetadataTrackListener(this, audioItem);

                            StreamInfoTask task = new StreamInfoTask(streamInfo);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        // Files that are not streams get their tags read either from the app's
                        // assets or from the uri by a file task; both report to the same callback.
                        gettingTrackInfoItem = audioItem;
                        TrackInfoCallback trackInfoListener = new TrackInfoResultCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(trackInfoListener);
                            trackInfoTask = task;

                            try {
                                // Build the complete asset file name.
                                String assetFileName = audioItem.uri;

                                // The playlist folder prefixes the asset name: folder "audio" with
                                // uri "a.mp3" opens "audio/a.mp3"; an empty or null folder leaves
                                // the uri as it is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFileName = folder + "/" + assetFileName;
                                }

                                task.execute(getAssets().openFd(assetFileName));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task is dropped and a
                                // runnable is posted that shows the info dialog without tag data.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio71266ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(trackInfoListener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Posted rather than run at once, so the error handling happens after
                    // onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Audio71266TrackInfoErrorRunnable(this));
                    }
                }
                break;

            case TRACK_INFO_DIALOG:
                // Filled only while showingTrackInfo is set and the view exists, so a wait dialog
                // that was cancelled does not refresh stale content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title is shown as the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, status and description follow one pattern: heading,
                    // divider and text are visible only when the text is non-empty, and GONE
                    // otherwise, so empty sections take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textInfo != null) {
                            textInfo.setText(trackInfoArtist);
                            textInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textInfo != null) {
                            textInfo.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textInfo != null) {
                            textInfo.setText(trackInfoAlbum);
                            textInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textInfo != null) {
                            textInfo.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textInfo != null) {
                            textInfo.setText(trackInfoYear);
                            textInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textInfo != null) {
                            textInfo.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textInfo != null) {
                            textInfo.setText(trackInfoShoutcast);
                            textInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textInfo != null) {
                            textInfo.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textInfo != null) {
                            textInfo.setText(trackInfoDescription);
                            textInfo.setVisibility(View.VISIBLE);

                            // Restoring the scroll is posted so it runs after layout, when the
                            // description's height is known; the offset comes from the saved state
                            // or 0.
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
                        if (textInfo != null) {
                            textInfo.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                ShuffleMode playlistMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int mode = playlistMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem check = submenu.findItem(mode);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed, checks the "off" entry.
                int mode = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                }

                MenuItem check = submenu.findItem(mode);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the MENU_ constants that requestStorageForSound used; a grant applies
     * the sound to the stored track, while a denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            case MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a later request starts from scratch.
        this.requestCode = -1;
        trackIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's last
     * status: after an expansion it is expanded again, and after a save it is reloaded if the
     * saved copy is under 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio71266_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause sets the flag back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, so an open track info dialog, its scroll offset,
     * the title and the refresh state survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate uses 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", currentTitle);
    }

    /**
     * Binds to the service with the START action unless a bind is already done or under way,
     * registers each receiver once, and refreshes the playback UI with whatever service is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read on each start, so changes made elsewhere take
        // effect.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters each receiver and nulls its field, so the null checks let the next
        // onStart register it again without doing it twice.
        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, managerFilter);
            }
        }

        updatePlaybackUi();
    }

    // Synchronizes the cache state with the playlist off the main thread.
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Set by whoever creates the task; doInBackground and onPostExecute read all their state
         * through it.
         */
        Audio71266 activity;

        /**
         * Walks the shown playlist off the main thread and brings each cached item's state in line
         * with the files on disk and with what the service is playing. Returns true when any entry
         * changed, so onPostExecute knows to redraw.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updatedItem = false;

            // Synchronize the cache with the playlist info.
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is off, every "has file" check below is false, so all downloaded
                // entries are marked as not downloaded.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The service's current item counts only when it plays this playlist;
                    // otherwise an empty item from AudioItem.empty() is compared against.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                // An item marked downloaded whose file is missing is marked not
                                // downloaded; one in the DOWNLOADED state whose flag is unset is
                                // flagged when its file exists and reset to NONE when it does not.
                                if (item.downloaded) {
                                    boolean hasFile = cacheEnabled
                                            && activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(item.fileName)).exists();

                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updatedItem = true;
                                    }
                                } else {
                                    // Re-check downloaded items against the files on disk.
                                    if (item.state == CacheState.DOWNLOADED) {
                                        boolean hasFile = cacheEnabled
                                                && activity.cacheService != null
                                                && item.fileName != null
                                                && item.fileName.length() > 0
                                                && new File(activity.cacheService.getFilePath(item.fileName)).exists();

                                        if (hasFile) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheState.NONE);
                                        }

                                        updatedItem = true;
                                    }
                                }

                                // Start queued downloads, and mark items that are no
                                // longer the playing one as stopped.
                                CacheState state = item.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is remote and not live; items still marked PLAYING or
                                // STREAMING that are no longer the current one are set to STOPPED.
                                if (autoQueue
                                        && state == CacheState.QUEUED) {
                                    if (audioItem.isRemote()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(audioItem.uri);
                                    }
                                } else if (state == CacheState.PLAYING
                                        || state == CacheState.STREAMING) {
                                    if (!playing
                                            || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        updatedItem = true;
                                    }
                                }
                            }

                            // If this is the current playing item, update its status but
                            // don't take any other action for it.
                            if (playing && isCurrentItem) {
                                // The current item becomes STREAMING or PLAYING while playing,
                                // PAUSED while paused, and is left as it is in any other state.
                                boolean updateState = true;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                } else {
                                    updateState = false;
                                }

                                if (updateState) {
                                    updatedItem = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only check the downloaded items
                    // against the files on disk.
                    int count = activity.playlist.size();

                    // Same disk check as above, without touching the queued or playing states,
                    // since nothing is known about playback here.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                if (item.downloaded) {
                                    boolean hasFile = cacheEnabled
                                            && activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(item.fileName)).exists();

                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updatedItem = true;
                                    }
                                } else {
                                    if (item.state == CacheState.DOWNLOADED) {
                                        boolean hasFile = cacheEnabled
                                                && activity.cacheService != null
                                                && item.fileName != null
                                                && item.fileName.length() > 0
                                                && new File(activity.cacheService.getFilePath(item.fileName)).exists();

                                        if (hasFile) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheState.NONE);
                                        }

                                        updatedItem = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updatedItem;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updatedAny = (Boolean) result;
            // A cancelled task or a run with no changes leaves the list as it is; otherwise every
            // row is redrawn to show the new cache states.
            if (isCancelled() || !updatedAny) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Releases everything onStart acquired: saves an expandable playlist if the manager is not
     * already saving or expanding, cancels cache syncing, unbinds the service and unregisters all
     * three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71266_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound avoids the exception unbindService throws for a connection
        // that was never bound.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drops the cached views so the next lookups find them again, as the receivers and
        // updatePlaybackUi do.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called by the base class once the toolbar colours are known; a valid swatch colours the
     * controls bar, and the secondary swatch, or -1 for the theme colours, tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int secondarySwatch) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyColorTheme(secondarySwatch);
    }

    /**
     * The playlist to save goes through the manager's static slot, set before the SAVE intent is
     * sent; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71266.PlaylistManager.action.SAVE"
                , null
                , this
                , Audio71266_PlaylistManager.class);

        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"
                , "Audio71266_playlist.json");

        Audio71266_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded or expanded playlist to the audio service, keeping
    // the position of the track that is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null new playlist or no service leaves everything unchanged; a service without a
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playing a playlist that neither equals the shown one nor matches the
                // new one keeps playing it untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The current index is kept when the service's current index still points at
                    // the item it is playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by uri. For example, a playing item that
                    // moved from index 2 to index 5 is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so that rows show the right play/pause state
                // for the new instance.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The menu may not be built yet, for example during onCreate; then the request is remembered
     * in refreshPending and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        refreshPending = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears any remembered request as well, so a menu built later does not start a spinner for
     * work that has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Draws the controls from the service. When the service does not hold this playlist,
     * everything is reset to the "no track" state; otherwise duration, position, title and button
     * states come from the service and the progress tick starts if it is playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Looked up on every call because onStop clears the cached seek bar.
            boolean samePlaylist = audioService != null && isPlayingCurrentPlaylist();
            if (audioService == null || !samePlaylist) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Without a loaded track the bar is enabled but stays at 0, and the labels are not
                // changed.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing real is shown;
                    // playTrack clears titleView to force this step.
                    if (titleView == null
                            || currentTitle == null
                            || currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    currentPosition = audioService.getDuration();
                    if (currentPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater chain; it keeps going only while
                    // the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call; user drags seek the service only while
                // it holds this playlist, though the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Still show the current time position.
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

                // The buttons follow the service's actual playing flag once the service is known
                // to hold this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and makes
     * the time visible, so it is not left hidden in the middle of a blink.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Context-menu group ids that onContextItemSelected switches on; the first three also serve as
     * the sound type in requestStorageForSound and as permission request codes.
     */
    static final int MENU_RINGTONE = 1;
    static final int MENU_NOTIFICATION = 2;
    static final int MENU_ALARM = 3;
    static final int MENU_SHARE = 4;
    static final int MENU_INFO = 6;
    /**
     * Cache and playback control groups; onContextItemSelected handles them, though
     * onCreateItemContextMenu does not add them.
     */
    static final int MENU_CACHE_AND_PLAY_ITEM = 11;
    static final int MENU_CACHE_ITEM = 12;
    static final int MENU_UNCACHE_ITEM = 13;
    static final int MENU_PLAY_SIMPLE_ITEM = 14;
    static final int MENU_PLAY_LIVE_ITEM = 15;
    static final int MENU_PAUSE_ITEM = 16;
    static final int MENU_STOP_ITEM = 17;
    static final int MENU_RESEEK_ITEM = 18;
    static final int MENU_DELETE_CACHE_ITEM = 19;
}

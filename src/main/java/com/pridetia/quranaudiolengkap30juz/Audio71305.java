/*
 * Drives a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService and downloads through
 * AudioCacheService. User actions (transport buttons, list taps, context and options menus) either
 * send intents to the player service or move the local playlist's cursor and then notify the
 * adapter. The services report back through local broadcasts, which the inner receivers turn into
 * seek bar, time label, title and play/pause button updates. Audio71305_PlaylistManager loads,
 * expands and saves the playlist file, and passes the result through a static holder plus a
 * broadcast. Repeat and shuffle modes persist in shared preferences and are reapplied to whichever
 * playlist becomes current. Binding and receiver registration happen in onStart and are undone in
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
 * The activity is its own click listener and adapter callback target, so taps on transport
 * buttons, rows and row context menus all end up in this class.
 */
public class Audio71305 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered in onStop, so it only
     * updates the controls while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this screen's are dropped whole, so another
            // screen's playback never moves this seek bar or title.
            if (!isPlayingThisPlaylist()) return;
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state string that names no
                // PlaybackState constant, and NullPointerException when the extra is absent.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again before being
                        // reset to zero.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTrackTitleBlink();
                        // The title is blanked only when it shows something other than the
                        // no-track text, which keeps the no-track message in place after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the service's now-playing text is shown before audio
                        // starts, and the progress display is rewound to the start of the new
                        // track.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTrackTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused only stops the blink timer; unlike resetTrackTitleBlink it does
                        // not force the time label back to visible.
                        if (titleBlinker != null) titleBlinker.stop();
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the seek bar maximum, both time labels and the
                        // title from the service, and starts the one-second progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTrackTitleBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so the row indicators match the new
                // state; getAdapter is null until refreshPlaylistView has run.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which comes from
                    // the service's duration, and TimeFormatter renders it for the label.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a non-empty text while the service is
                // stopped becomes blank unless the title already reads no-track, matching the
                // Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered in onStart but takes no action here; only ERROR
                // reaches this branch, and a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver type for cache service broadcasts; its onReceive ignores everything it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles replies from Audio71305_PlaylistManager; the playlist itself comes from the
     * manager's static current-playlist holder, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked before the local playlist is replaced: with no service it is false, with
                // a service holding no playlist it is true, and otherwise it is true only if the
                // service's playlist matches the old local one.
                final boolean isPlaying = (audioService == null) ? false : (audioService.getPlaylist() == null) ? true : audioService.getPlaylist().matches(playlist);
                // Modes are read before the swap so the loaded playlist takes the user's current
                // repeat and shuffle modes instead of those stored in the file.
                Playlist.RepeatMode savedRepeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio71305_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Syncing runs before the view refresh so the service keeps its current track
                    // position within the freshly loaded playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    // Writes the playlist back to its file so the reapplied modes are stored with
                    // it.
                    savePlaylist();

                    // When the service was playing the old playlist, or had none, it is switched
                    // to the new instance with its start index reset.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the controls for the new playlist, which also clears any title
                    // blink.
                    refreshPlaybackUi();

                    // refreshPlaybackUi leaves the blink reset, so a paused service needs the
                    // blinker stopped again here.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.stop();
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load produced no playlist, so one is rebuilt from the resource arrays by
                // expansion.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except there is no save here because
                // expandPlaylist already asks the manager to save after expanding.
                final boolean isPlaying = (audioService == null) ? false : (audioService.getPlaylist() == null) ? true : audioService.getPlaylist().matches(playlist);
                Playlist.RepeatMode savedRepeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio71305_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation ends whether or not an expanded playlist was available.
                stopRefreshAnimation();
            } else if (!"com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh animation; other statuses are ignored,
                // and valueOf throws if the status string names no PlaylistStatus constant.
                String statusStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
     * branches take no action.
     */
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
     * Reconciles each playlist item's cache record with the files on disk and with the player's
     * current track, off the UI thread; it returns a Boolean telling whether any record changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity whose playlist, audioService and cacheService are read; doInBackground
         * dereferences it directly, so it must be non-null before execute.
         */
        Audio71305 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null) {
                // With playback caching off, every cachedFileExists test below is false, so each
                // downloaded item is marked as not downloaded.
                boolean allowPlaybackCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no row counts as the current track.
                    boolean validPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = validPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is tested on each pass, so the cancel(true) in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            // Items with no cache record are skipped for the file checks but can
                            // still get a playback status below.
                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A downloaded flag whose file is gone (or whose name is empty) is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = allowPlaybackCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state without the flag gets the
                                    // flag when its file exists and falls back to NONE when it
                                    // does not; either way the list is marked for redraw.
                                    boolean cachedFileExists = allowPlaybackCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cachedFileExists) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Queued items start downloading only with auto-download on, and
                                // only when the item is downloadable and not a live stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) activity.cacheService.downloadSimple(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track of this playlist is stale and
                                    // becomes STOPPED.
                                    if (!validPlaylist || !sameTrack) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (validPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; playback marks are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = allowPlaybackCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = allowPlaybackCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cachedFileExists) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the raw AsyncTask passes results as Object.
            return Boolean.valueOf(updated);
        }

        /*
         * Do nothing.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean.
            boolean updateItems = ((Boolean)result).booleanValue();
            // A cancelled task never redraws the list, even if it changed records before being
            // stopped.
            if (!isCancelled() && updateItems) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; compared against the no-track string to decide when the
     * title may be replaced, and kept in the saved instance state.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared only in onDestroy; serviceBound tells whether
     * the binding is still live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; several context menu actions fall back to sending intents
     * to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    // Dialog variables
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
     * after the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog; parcelled into the instance
     * state and cleared when the fetch ends or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch, cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml to decide whether a live stream's info is fetched again; volatile so a
     * write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager; it drives the refresh
     * action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not opened from the notification; cleared once auto-play has been
     * considered with a bound service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh animation should run; stays true while the menu item does not exist yet
     * so onCreateOptionsMenu can start it later.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; it is removed when false.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * This screen's playlist; when the service already plays a matching list, the service's
     * instance is adopted in its place.
     */
    private Playlist playlist;
    private CacheSession playbackSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource for the app name, used in fallback share text; -1 until onCreate looks it
     * up.
     */
    int fallbackTitleId = -1;
    // Variables used when setting the ringtone, notification sound, etc.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen rather than queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyTheme in onCreate replaces both colors before any icon is tinted
     * with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These flags gate which context menu entries are added and which selected entries are acted
     * on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called so a second bind is not requested before the connection
     * callback arrives; onStop resets it with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Each tick shows or hides the current-time label, giving a blinking time while started.
     */
    private BlinkTimer titleBlinker;
    /**
     * Visibility the next blink tick will apply.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; dialog changes from the metadata callbacks go through it.
     */
    private final Handler uiHandler;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start; -1 means none requested or
     * already used.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    /**
     * The constructor builds the callbacks that need the outer instance: the blink runnable, both
     * service connections and the progress poller.
     */
    public Audio71305() {
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.titleBlinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (Audio71305.this.currentTimeView != null) {
                    int visibility;
                    if (Audio71305.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    Audio71305.this.currentTimeView.setVisibility(visibility);
                    // The flag flips after it is applied, so successive ticks alternate visible
                    // and invisible.
                    Audio71305.this.blinkVisible = !Audio71305.this.blinkVisible;
                }
            }
        });
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder iBinder) {
                // The binder carries a reference to the service object; everything below checks
                // audioService for null before use.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                // Redraws the controls as soon as the service is known so they reflect any
                // playback already running.
                refreshPlaybackUi();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) titleBlinker.stop();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service receives this playlist without auto-start; a matching one
                    // is adopted instead, so both sides share one instance, order and current
                    // index.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                    // An explicit AutoPlayTrack from the intent wins over autoPlayOnStart. Both
                    // are cleared once used so that a later reconnect does not start playback
                    // again. As in refreshPlaylistView, running playback is not interrupted.
                    boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                    // Example: a stopped service may auto-play; one paused on a different playlist
                    // may too; one paused on this playlist or already playing is left alone.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canAutoPlay) playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
                // Icons are refreshed here because the mode fallbacks can now read from the
                // service.
                updateShuffleIcon(getCurrentShuffleMode());
                updateRepeatIcon(getCurrentRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }

        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder iBinder) {
                // Loads the shared cache index, then merges this screen's own cache file into it.
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                cacheService.load("audio_cache.dat");
                cacheService.mergeAndDelete("Audio71305_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // A cache session does not outlive the cache connection.
                playbackSession = null;
            }
        };
        // Polls the service once a second while it plays; it re-posts itself only while isPlaying
        // is true, so pausing or stopping ends the chain.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                int position;
                if (audioService != null && seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1 means none is known; the seek bar clamps it to its
                        // minimum and the label shows zero.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * Builds the share text for a track. Example: title "A", artist "B", year "2000" gives "A (B,
     * 2000)"; a remote item then gets a space and its URI appended; with no title the URI alone is
     * used; a null item yields an empty inner text.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String statusText = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showArtist || showAlbum || showYear) {
                    title = title + " (";
                    if (showArtist) {
                        title = title + artist;
                        if (showAlbum) {
                            title = title + ", " + album;
                        }
                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else if (showAlbum) {
                        title = title + album;
                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The title is non-empty on this path, so the separating space is always added
                // before the URI.
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + trackItem.uri;
                }
                statusText = title;
            } else {
                String track = trackItem.uri;
                if (track != null && track.length() > 0) {
                    statusText = trackItem.uri;
                }
            }
        }
        // The result always passes through the listening_to format, even when the inner text is
        // empty.
        return getString(R.string.listening_to, statusText);
    }

    /**
     * From API 23 on, changing system sounds needs the user to allow writing settings; earlier
     * versions count it as already granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Seeds the manager's static holder with an empty playlist carrying the current modes and
     * owner, then asks the manager service to expand the four resource arrays and save the result;
     * PLAYLIST_EXPANDED or ERROR later stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71305_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built from resources in onCreate.
        playlistExpander.id = "Audio71305/playlist_496147_504518_71305";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getCurrentShuffleMode();
        playlistExpander.repeatMode = getCurrentRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio71305_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71305_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71305_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71305_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71305_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71305_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Preferences win; the playlist, then the service, then OFF are used only when
     * getSavedRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Same order of sources as getCurrentRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * Holds REPEAT_MODE and PLAYLIST_MODE; the file name is fixed, not per screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // The stored name goes through valueOf, which throws if it no longer names a
            // RepeatMode constant.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Shuffle mode is stored under the PLAYLIST_MODE key; an unknown stored name makes
            // valueOf throw.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Needs storage permission before starting the set-as service. The request code doubles as the
     * pending action, so onRequestPermissionsResult can map a grant back to the ringtone type.
     * With permission already granted the service starts at once.
     */
    private void handleSetAsRequest(int action, int index) {
        pendingRequestCode = action;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so which tells them apart; only
                        // OK leaves the pending fields for the permission result.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71305.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The pending fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(Audio71305.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
            switch (action) {
                case 1:
                    startSetAsService(index, 1);
                    break;
                case 2:
                    startSetAsService(index, 2);
                    break;
                case 3:
                    startSetAsService(index, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports no phone radio; a missing
     * manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String externalStorageState = Environment.getExternalStorageState();
        // The literal is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(externalStorageState)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * True for any non-null URI other than lastBadHtml; a live stream's info is fetched only for
     * such a URI, otherwise it is shown with empty metadata.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Playlist.matches decides whether the service's playlist is this screen's; false while the
     * service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only up to maxAge
     * milliseconds old (86400000 is 24 hours, 0 used when track info was on screen); the reply
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.action.LOAD", null, Audio71305.this, Audio71305_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71305_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Moves the local cursor, then, if the adapter has a row at the index and a service exists,
     * hands the service this playlist and sends a play intent with the index. Without a live
     * binding it binds with that same intent and leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The index is validated through the adapter; without a service only the local cursor
        // moves.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // write the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Has two modes: with the service playing this playlist it syncs the seek bar, time labels and
     * title with the service; otherwise it disables the seek bar and shows zero times and the
     * no-track title.
     */
    private void refreshPlaybackUi() {
        int position, duration;
        String progressText;
        // Looked up on each call because onStop drops the cached seek bar; a layout without one
        // leaves everything untouched.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached, no
                // status text is set, or the status is the no-track string.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    progressText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    progressText = "0:00";
                }
                setCurrentTime(progressText);
                duration = audioService.getDuration();
                if (duration != -1) {
                    progressText = TimeFormatter.format(duration);
                } else {
                    progressText = "0:00";
                }
                setTotalTime(progressText);
                // Restarts the one-second poller only while playing.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call; only drags by the user seek, and
            // only while this playlist is the one playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTrackTitleBlink();
            // The list is redrawn so no row keeps a playing indicator.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, then handles auto-play once a service and playlist are both present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71305));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // An explicit track request is honoured under the same conditions as in
                // onServiceConnected and then consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With no auto-play pending there is nothing to clear, so it returns early.
                if (!autoPlayOnStart) return;
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Stops the blink and leaves the time label visible; it does nothing until both the timer and
     * the label exist.
     */
    private void resetTrackTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void restoreListPosition() {
        // Uses the activity's private preferences, separate from the mode preferences; a missing
        // index starts at the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Explains the need to write settings; OK opens the system write-settings page for this
     * package with request code 50, and onActivityResult resumes the pending action when access
     * was granted.
     */
    private void requestWriteSettingsFor(int action, int index) {
        pendingRequestCode = action;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The playlist travels through the manager's static holder; the intent names only the target
     * file.
     */
    private void savePlaylist() {
        Audio71305_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.action.SAVE", null, Audio71305.this, Audio71305_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71305_playlist.json");
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's playback state and current index; commit writes synchronously so the values are
     * on disk when onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Maps ringtone types 1, 2 and 4 to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSetAsTypeName(int type) {
        int resId;
        switch (type) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The label is looked up lazily and the call is ignored if the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and persists it;
     * the toast is shown only for a non-empty message, so menu calls pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Shuffling reorders the local playlist; the service's playlist is reshuffled only when
     * hasSameOrder says its order differs from the local one, so an order already matching it is
     * not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newShuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even if the view is missing, so later comparisons and the saved state
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * OK and Cancel share one click listener; back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(Audio71305.this);
        android.support.v7.app.AlertDialog dlg = dlgBuilder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        dlg.show();
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * May be called off the UI thread; it clears the fetch bookkeeping, then on the handler's
     * thread removes the progress dialog, fills the track-info fields and shows dialog 2, which
     * onPrepareDialog populates.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String nullToEmpty = "";
                    String lineSep = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by reference, standing for no metadata.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        if (trackMetadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSep + lineSep + trackMetadata.getStreamTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Builds the status block as separate lines: online or offline, current
                        // and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        nullToEmpty = nullToEmpty + getString((trackMetadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        nullToEmpty = nullToEmpty + lineSep + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                        nullToEmpty = nullToEmpty + lineSep + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
                        nullToEmpty = nullToEmpty + lineSep + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
                        nullToEmpty = nullToEmpty + lineSep + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = nullToEmpty;
                    // Blank artist, album and year make onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Guards in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and phone service for type 1 only; each failure shows its own long toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetAsService(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || type != 1) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the menu item does not exist yet, refreshAnimating stays true and onCreateOptionsMenu
     * starts the animation once it does.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshAnimating = (refreshMenuItem == null);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers in this class assign newPlaylist to playlist first, so this asks
                // whether the service already holds an equal list; a service playing a
                // non-matching list keeps it and the method returns.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the playing item;
                    // otherwise looks the item up in the new list by identity, then by URI.
                    // Example: the service plays X at index 3 but the new list holds X at 5, so
                    // the index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    // An index not found (-1) leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the new playlist reports it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Exactly one of the two buttons is visible when both exist; pause shows only when playing and
     * the service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * OFF uses the plain icon in the inactive color; ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE only recolors, keeping the drawable already set.
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings page; with access now
        // granted the pending set-as request continues, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleSetAsRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and plays its current index; prev and next drive
        // the service only when it plays this playlist, otherwise they move the local cursor and
        // redraw the list.
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio71305.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio71305.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio71305.this, audioService.getClass());
                    startService(intent);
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
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio71305.this, audioService.getClass());
                    startService(intent);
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
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between two modes, while repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF.
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71305_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The menu item id carries the track index and the group id the action, as set by
     * onCreateItemContextMenu, which adds groups 1, 2, 3, 4 and 6. Set-as actions check
     * write-settings access before storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An id of -1 carries no track, so the base class handles it.
        if (trackIndex == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSetAsRequest(1, trackIndex);
                    } else {
                        requestWriteSettingsFor(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSetAsRequest(2, trackIndex);
                    } else {
                        requestWriteSettingsFor(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSetAsRequest(3, trackIndex);
                    } else {
                        requestWriteSettingsFor(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Guards against empty share text by falling back to the app name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Set before showDialog so onPrepareDialog knows which item to fetch.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A distinct request code keeps this PendingIntent from being matched with
                        // an earlier one built from an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, Audio71305.this, AudioService.class);
                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71305_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent for reloading the playlist file travels with the play
                        // intent.
                        Intent loadIntent = Audio71305_PlaylistManager.createLoadIntent(this, "Audio71305_playlist.json");
                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (autoPlayIntent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // an intent carrying the URI and the auto-play PendingIntent starts
                            // the service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queue the track item to be downloaded for later playback.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Queues a download without auto-play, through the bound service or an
                            // intent.
                            cacheService.downloadSimple(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Cancelling works only through the bound cache service; there is no
                        // intent fallback.
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the row is the current item of the playlist the
                // service plays.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio71305.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio71305.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Resets the stored progress for the row to 0; when it is the service's
                    // current track it also seeks playback to the start.
                    boolean wasPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean updateView = false;
                    if (wasPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        updateView = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        updateView = true;
                    }
                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Removes the cached copy, through the bound service or an intent.
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when their guards skipped the action.
        return true;
    }

    /**
     * Inflates the controls and wires their clicks, sets up the list, restores saved state,
     * decides on auto-play, then loads or builds the playlist and applies the theme. Binding to
     * the player waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio71305.this);
        this.setToolbarTitle(R.string.Audio71305_activity_title);
        boolean hadTrackInfo = false;

        // Set up UI.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the root id from the inflated layout.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore instance state, if there is any.
        if (savedInstanceState != null) {
            // A saved item being fetched marks hadTrackInfo, which forces a fresh playlist load
            // below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem parcelableData = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = parcelableData;
            if (parcelableData != null) {
                hadTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service reports.
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppInfo.getAppNameResId(this);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 means no track was requested, or the activity is being recreated.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play on first launch, unless the activity was started from the notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification) ? true : false;

        // Load the playlist and start things up.
        if (!Audio71305_PlaylistManager.isLoadingOrExpanding(this)) {

            // Load the default playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71305_track_types, R.array.Audio71305_track_files);
            // An expandable playlist is loaded from its file; a max age of 0 is used when track
            // info was on screen, otherwise a file up to 24 hours old is accepted.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile((showingTrackInfo || hadTrackInfo) ? 0L : 86400000L);
            } else {
                // A plain playlist is built directly from the resource arrays with the current
                // modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio71305/playlist_496147_504518_71305";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio71305_track_files, R.array.Audio71305_track_titles, R.array.Audio71305_track_descriptions, R.array.Audio71305_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getCurrentShuffleMode();
                playlistExpander.repeatMode = getCurrentRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {

            // A playlist manager is already active.
            if (savedInstanceState == null) {
                // A busy manager means no load is started; on a fresh start the refresh action is
                // decided here, while a restored state already carries it.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71305_track_types, R.array.Audio71305_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio71305_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to derive colors from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder dlgBuilder;
        switch (id) {
            // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can
            // fill it, and both OK and cancel end showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = dlgBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Dialog 3 is the indeterminate progress dialog shown while fetching track info.
                dialog = this.getGetTrackInfoDialog();
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its own icon when enabled, and removed
        // from the menu otherwise.
        if (showShareAction) {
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
        // The refresh item stays only when needed; a pending animation starts now that the item
        // exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any pending info fetch so its callback does not outlive the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat entries need a playlist; shuffle entries report unhandled after applying, so the
        // base class also sees them. Share builds text from the service's now-playing text,
        // appending the URI for remote items, else from the playlist's current item, else the app
        // name.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio71305.this, audioService.getClass()));
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, track);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + trackItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the activity leaves the foreground.
        saveListPosition();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View layout;
        String titleText;
        // Empty sections are hidden with GONE so they take no space.
        int visibility = View.GONE;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills dialog 2 only while it is meant to be shown; each section is shown with its
            // text or hidden with its heading and divider line when empty.
            if (showingTrackInfo && trackInfoView != null) {

                // Set title text.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(titleText);
                }

                // Set artist text.
                layout = trackInfoView.findViewById(R.id.artist_heading);
                View layoutLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (layoutLine != null) layoutLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) layout.setVisibility(visibility);
                    if (layoutLine != null) layoutLine.setVisibility(visibility);
                    if (textView != null) textView.setVisibility(visibility);
                }

                // Set album text.
                layout = trackInfoView.findViewById(R.id.album_heading);
                layoutLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (layoutLine != null) layoutLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) layout.setVisibility(visibility);
                    if (layoutLine != null) layoutLine.setVisibility(visibility);
                    if (textView != null) textView.setVisibility(visibility);
                }

                // Set year text.
                layout = trackInfoView.findViewById(R.id.year_heading);
                layoutLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (layoutLine != null) layoutLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) layout.setVisibility(visibility);
                    if (layoutLine != null) layoutLine.setVisibility(visibility);
                    if (textView != null) textView.setVisibility(visibility);
                }

                // Set shoutcast text.
                layout = trackInfoView.findViewById(R.id.shoutcast_heading);
                layoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (layoutLine != null) layoutLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) layout.setVisibility(visibility);
                    if (layoutLine != null) layoutLine.setVisibility(visibility);
                    if (textView != null) textView.setVisibility(visibility);
                }

                // Set description text.
                layout = trackInfoView.findViewById(R.id.description_heading);
                layoutLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (layoutLine != null) layoutLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position after the text has been laid out.
                        ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old layout.
                            final ScrollView finalScrollView = scrollView;

                            finalScrollView.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Scroll to previous scroll position.
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (layout != null) layout.setVisibility(visibility);
                    if (layoutLine != null) layoutLine.setVisibility(visibility);
                    if (textView != null) textView.setVisibility(visibility);
                }
            }
        } else if (id == 3) {
            final AudioItem finalTrack = gettingTrackInfo;
            if (finalTrack != null) {
                // Dialog 3 starts the fetch: live streams through StreamInfoTask unless their URI
                // equals lastBadHtml, assets through an asset file descriptor, and other items
                // through FileMetadataTask.
                if (finalTrack.type.isLiveStream()) {
                    if (isNewHtml(finalTrack.uri)) {
                        gettingTrackInfo = finalTrack;
                        StreamInfoTask task = new StreamInfoTask(new Audio71305MetadataListener(this, finalTrack));
                        trackInfoTask = task;
                        task.execute(finalTrack.uri);
                    } else {
                        showTrackInfo(finalTrack, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = finalTrack;
                    TrackInfoCallback callback = new Audio71305TrackInfoLoadedCallback(this, finalTrack);
                    if (finalTrack.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = finalTrack.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(finalTrack, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(finalTrack.uri);
                    }
                }
            } else if (uiHandler != null) {
                // With no item to fetch, the progress dialog is simply removed.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4; a denied or empty result
        // starts nothing, and the pending fields are cleared in every case.
        switch (requestCode) {
            // Ringtone permission result.
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                startSetAsService(pendingTrackIndex, 1);
                break;

            // Notification permission result.
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                startSetAsService(pendingTrackIndex, 2);
                break;

            // Alarm permission result.
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.startSetAsService(this.pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, expand or reload it.
        if (this.playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio71305_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is retained across a configuration change; onPause resets it.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info state so a rotation can reopen the same dialog; the scroll offset
        // is captured only while the dialog is showing.
        super.onSaveInstanceState(outState);

        // Store state that needs to be retained across changes.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds to the player service once per start, registers the three broadcast receivers,
        // then draws the controls from whatever state is known.
        super.onStart();

        // Retrieve the default player type from the preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service and get the service instance.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action binds with the default player type.
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Set up the audio broadcast receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up the ringtone broadcast receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up the playlist manager broadcast receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71305.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Prepare the player UI.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: saves an expandable playlist, cancels the cache sync, unbinds the
        // player, unregisters the receivers, drops cached views and stops the refresh animation.
        super.onStop();

        // Save the playlist if it has not been saved yet.
        if (playlistExpandable) {
            // Saves an expandable playlist unless the manager is already saving or expanding it.
            if (!Audio71305_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache sync task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect the player service if it's bound.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unset broadcast receivers.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached references to UI views.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
        // -1 means no toolbar color was found, so the controls keep their background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)
                    this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(controlColor);
    }

    /**
     * With -1 the active color is the primary color of the toolbar theme; the inactive color is
     * derived from that theme, and equals the active color when no toolbar theme is set. Transport
     * buttons, title and times take the active color, the shuffle and repeat indicators the
     * inactive one.
     */
    private void applyTheme(int controlColor) {
        if (controlColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                controlColor = this.activeColor;
            }
        } else {
            this.activeColor = controlColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
                    this.activeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; others play that row.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Track info is offered only for a real item, and ringtone only
     * with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Cancelling the progress dialog stops the running fetch and removes dialog 3; with no task
     * running, cancel changes nothing here.
     */
    private Dialog getGetTrackInfoDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(this.getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    gettingTrackInfo = null;
                    Audio71305.this.removeDialog(3);
                }
            }
        });
        return dialog;
    }
}

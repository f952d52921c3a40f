/*
 * Runs a playlist screen that shows tracks built from resource arrays in a RecyclerView and
 * controls playback through a bound AudioService. User actions (buttons, list taps, options and
 * context menu items) become intents started on the service or on Audio71248_PlaylistManager.
 * Their results come back as local broadcasts, which the inner receivers turn into seek bar,
 * title, button and list updates. onStart binds the service and registers the receivers and onStop
 * undoes both, so audioService, the playlist and the cached views may be null whenever a callback
 * runs. Shuffle and repeat modes persist in shared preferences, and track info dialogs load
 * metadata through background tasks.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio71248 extends AndromoActivity
                    implements View.OnClickListener,
                    		PlaylistAdapter.ItemClickListener,
                    		PlaylistAdapter.ContextMenuListener {

    /**
     * Shows one row per playlist item. playTrackAt, the receivers and several context actions read
     * its adapter directly, so onCreate must set it before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical layout for the list, kept so saveListState can read the first fully visible row and
     * restoreListScroll can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once, and both
     * share actions use it for their fallback text.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. Several
     * handlers compare it to the no_track string to decide whether to replace the title, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Together with pendingItemIndex, records which sound action (1 ringtone, 2 notification, 3
     * alarm) and which row wait on a permission dialog or the system settings screen. -1 in either
     * field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private static boolean enabled = true;
    /**
     * A single Toast reused by showToast, so quick successive mode changes update one message
     * rather than creating a new one each time.
     */
    private Toast toast = null;
    private Playlist playlist;
    
    /**
     * True only for a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service tries
     * to start track 0 and clears the flag, so auto-play is attempted at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * When true the list comes from Audio71248_PlaylistManager: onStop saves it and onRestart
     * reloads or re-expands it. The flag is saved and restored across recreation.
     */
    private boolean playlistExpandable;  // Expandable playlist?

    /**
     * Created with the activity on the main thread, so the runnables posted from showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Cached control views, looked up lazily. onStop clears seekBar and trackTitleView, and
     * syncPlaybackState looks up the seek bar again on every call.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh action from the options menu. It stays null until onCreateOptionsMenu keeps it, and
     * it is null whenever needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the menu exists, so onCreateOptionsMenu can expand the
     * refresh action once it is created. It is saved across recreation, so an expansion still in
     * progress stays visible after rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

	/**
	 * Shared preference file that holds the shuffle and repeat modes. List scroll and player state
	 * go instead to the activity's own getPreferences file.
	 */
	private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";


    /**
     * Managed dialog ids for showDialog: the track info sheet and the indeterminate progress shown
     * while metadata loads.
     */
    private static final int DIALOG_PODCAST_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * The bundle keys below hold the track info dialog state, the refresh action state and the
     * title text. onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_TITLE = "TrackInfoTitle";
    private static final String TRACK_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_ARTIST = "TrackInfoArtist";
    private static final String TRACK_YEAR = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * True while the track info dialog is meant to be open. onPrepareDialog fills the dialog only
     * when this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved while the dialog shows and applied after the
     * dialog is filled. The trackInfo strings that follow are the section texts, and a null or
     * empty one hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress. showTrackInfo and
     * cancelling the progress dialog clear it, and it is saved across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Tint for play, pause, previous, next, the time and title texts, and an active shuffle or
     * repeat indicator. indicatorColor tints inactive indicators, and applyThemeColors replaces
     * both starting values.
     */
    private int activeColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares item uris against this value to choose between starting a stream metadata
     * fetch and showing empty metadata. It is saved and restored with the instance state.
     */
    volatile String lastFetchedHtml;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Blocks a second bindService from onStart while a bind is still pending. onStop resets it
     * together with serviceBound, so the next onStart binds again.
     */
    private boolean serviceStartRequested = false;
    /**
     * Service instance taken from the binder. It is null before the connection and after
     * onDestroy, so every handler checks it before use.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. The context menu's download, reset and delete actions fall back to
     * intents sent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingRequest;

    private AudioServiceReceiver audioReceiver;

    /**
     * Feature switches for the context menu. Each one gates both adding its entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected. shareMenuEnabled controls
     * the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Cache reconciliation task, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Shared helper that isParentReachable asks whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * File name sent with every load, save and expand request, so all three work on the same
     * stored playlist.
     */
    private static final String FILENAME = "Audio71248_playlist.json";

    /**
     * Visibility that titleBlinker applies next to the current time view. It flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to auto-play, taken from the AutoPlayTrack extra on a fresh launch; -1 means none. It
     * takes precedence over autoPlayOnStart and is cleared after the first attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Each run toggles the current time view. Because blinkVisible starts false, the first run
     * hides the view, the second shows it, and so on. stopTitleBlink stops the timer and forces
     * the view visible, so the time is not left hidden when playback resumes.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means the service has no position yet: the bar receives -1 and the
            // time text reads 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The updater reposts itself only while playing, so the one-second loop ends
                    // on its own at pause or stop. syncPlaybackState starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs off the UI thread and brings each playlist item's cache record in line with the files
     * on disk. When the service plays this playlist, it also matches the record to the playing
     * track's state. doInBackground reads the activity field directly, so that field must be set
     * before execute. The task returns a Boolean that tells onPostExecute whether to refresh the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71248 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache record is written. Starting an automatic download is not
            // counted as a change.
            boolean haveChange = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With the cache setting off, fileExists returns false for every record, so each
                // record flagged as downloaded is cleared.
                boolean verifyFiles = CacheSettings.isCacheEnabled();
                boolean automaticallyDownloadAudio = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds a different list, playing is AudioItem.empty() and
                    // match is false, so the step that mirrors the service state below never runs.
                    boolean match = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playing = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isPlaying = item.isSameAs(playing);
                        AudioCacheService cache = activity.cacheService;
                        // A record marked downloaded whose file is gone is flagged as not
                        // downloaded.
                        if (cache.contains(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!fileExists(cacheItem, verifyFiles)) {
                                    cache.setDownloaded(uri, false);
                                    haveChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean setDownloaded = fileExists(cacheItem, verifyFiles);
                                if (setDownloaded) {
                                    cache.setDownloaded(uri, true);
                                } else {
                                    cache.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                haveChange = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, queued items start downloading unless they
                            // are not downloadable or are live streams.
                            if (automaticallyDownloadAudio && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.downloadSimple(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!match || !isPlaying) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    haveChange = true;
                                }
                            }
                        }
                        // The playing item's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused. In any other service state
                        // the loop moves on without writing anything or counting a change.
                        if (match && isPlaying) {
                            AudioCacheService tempCache = activity.cacheService;
                            CacheItem.CacheState state;
                            AudioService service = activity.audioService;
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (service.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            tempCache.setStatus(uri, state);
                            haveChange = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run. The continue statements skip
                    // items that need no write, so haveChange is set only after a real update.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        AudioCacheService cache = activity.cacheService;
                        if (cache.contains(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (fileExists(cacheItem, verifyFiles)) {
                                    continue;
                                } else {
                                    cache.setDownloaded(uri, false);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean setDownloaded = fileExists(cacheItem, verifyFiles);
                                if (setDownloaded) {
                                    cache.setDownloaded(uri, true);
                                } else {
                                    cache.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            haveChange = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return haveChange;
        }

        /**
         * True only when verify is set, the cache service exists, the record has a non-empty file
         * name, and a file exists at the cache's path for that name. For example, verify false
         * returns false even when the file is there.
         */
        private boolean fileExists(CacheItem cacheItem, boolean verify) {
            AudioCacheService cache = activity.cacheService;
            return (verify
                && cache != null
                && cacheItem.fileName != null
                && cacheItem.fileName.length() > 0
                && new File(cache.getFilePath(cacheItem.fileName)).exists());
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean)result;
            if (!isCancelled()) {
                if (bool.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback broadcasts into UI updates. Every broadcast is ignored while the service
     * plays a different playlist or while the service or the playlist is missing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, because
                // Enum.valueOf throws for any other string and for null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the new track's text, switches to the pause button, and starts
                // the position display at zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets the bar and clears the title, unless the title already reads
                // no_track.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                // Playing re-reads the duration and position through syncPlaybackState, which also
                // restarts the once-a-second progress updater.
                case Playing:
                    syncPlaybackState();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // Paused shows the play button and makes the current time blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so each row shows its current status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and time text to the position the service reports. The extra
                // defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes no_track. A non-empty text that arrives while
                // the service is stopped blanks the title instead, unless the title already reads
                // no_track. For example, when stopped with title 'Track 2', the text 'Track 3'
                // gives an empty title.
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Shows the service's error message in the title line. A missing message leaves
                // the title as it is.
                String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Applies results from Audio71248_PlaylistManager. A loaded or expanded list replaces the
     * current one, a missing saved list triggers an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the list
                // shown until now. It is true when there is no service, when the service has no
                // playlist, or when its playlist matches.
                boolean origPlayingThisPlaylist = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                // The modes are read before the swap and then set on the loaded list, so the
                // user's saved shuffle and repeat take precedence over whatever the stored list
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71248_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager. The expand path relies
                    // on the SAVE_AFTER_EXPANDING extra instead.
                    savePlaylist();
                    if (origPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncPlaybackState();
                    // After the service state has been re-read, paused playback of this list
                    // resumes the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Replaces the list the same way as the loaded case, but without saving or the
				// blink check. The refresh progress is hidden whether or not a list arrived.
				boolean origPlayingThisPlaylist = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist loadedPlaylist = Audio71248_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null) {
	                playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (origPlayingThisPlaylist) {
					    audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the UI, by hiding the refresh progress.
                String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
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
     * Receives the bound AudioService, syncs the UI with it, reconciles the service's playlist
     * with the one shown, and performs any pending auto-play. A disconnection only clears
     * serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. The steps that follow check the
            // result for null.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // The UI is synced before the playlists are reconciled, so the seek bar, title and
            // buttons show whatever the service is already doing.
            syncPlaybackState();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            
            // If the service already holds the same list, use the service's copy.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // If the service's list is non-empty and matches this one, the service keeps its
                // own copy, with its current index and state, and the adapter switches to that
                // copy. A service with no list or an empty one receives this playlist. A non-empty
                // service list that does not match is left alone.
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter =  
                        	(PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                        	adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack index wins over autoPlayOnStart, which starts track 0.
                // Both flags are cleared so auto-play happens at most once per launch. It starts only
                // when the service is stopped, or paused on a different list.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example: with AutoPlayTrack 3 and the service stopped, track 3 plays. The same
                // launch while the service is paused on this list plays nothing, but both flags
                // are still cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            
            // The indicators are redrawn from the saved modes once the service is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        } 

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and loads its records: the shared cache file first, then this
     * screen's own cache file, which is merged in and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71248_" + "cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Any pending cache request is dropped along with the connection.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Builds share text for an item as listening_to around a title. When the item has a title, a
     * non-empty artist, album and year follow in parentheses, separated by commas, and a remote
     * item appends its uri. For example, title 'A', artist 'B' and year '2001' give 'A (B, 2001)'.
     * With no title the uri is used alone, and a null item gives listening_to around an empty
     * string.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist =
                    (artist != null && artist.length() > 0);
                boolean hasAlbum =
                    (album != null && album.length() > 0);
                boolean hasYear =
                    (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    name = name + " (";
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) name = name + ", " + album;
                        if (hasYear) name = name + ", " + year;
                    } else if (hasAlbum) {
                        name = name + album;
                        if (hasYear) name = name + ", " + year;
                    } else if (hasYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }
                if (item.isRemote()) {
                    if (name.length() > 0) name = name + " ";
                    name = name + item.uri;
                }
                title = name;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId = -1;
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Reports telephony unless the phone type is PHONE_TYPE_NONE. When no TelephonyManager is
     * available it assumes telephony is present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = 
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (tm != null && 
            tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * True only when the primary external storage state is MEDIA_MOUNTED. A read-only mount counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands one playlist item to SetRingtoneService as the given sound type. The checks run in
     * order: storage mounted, playlist present, index valid, not a live stream, and telephony when
     * setting a ringtone. Each failure shows a toast and returns. The item, the playlist folder
     * and the type travel as extras.
     */
    private void setRingtoneOfType(int itemIndex, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (!mounted) {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), 
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() &&
                    ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, 
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then asks the user to open the system write settings screen. The
     * positive button opens it with request code 50, which onActivityResult picks up to continue.
     * The other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequest,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own write settings page rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    // Just dismiss.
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

    /**
     * Write settings access is checked only from Android M onward. Earlier versions have no such
     * runtime check here, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks Audio71248_PlaylistManager to load the stored playlist from FILENAME. milliSecs goes
     * along as the MAX_AGE_MILLISECS extra, and callers pass either 86400000 (24 hours) or 0. The
     * result arrives through PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long milliSecs) {
    	Intent refreshIntent = 
    		new Intent("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.action.LOAD", null,
    			this, Audio71248_PlaylistManager.class);
		refreshIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", FILENAME);
		refreshIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecs);
		startService(refreshIntent);
	}

    /**
     * True only for a non-null value that differs from lastFetchedHtml; null always gives false.
     * For example, while lastFetchedHtml is null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            if (!html.equals(lastFetchedHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the track info fields from an item and optional stream metadata, then opens the info
     * dialog. The work is posted to handler, so it runs on the main thread whichever thread calls
     * this method. The task and pending item are cleared first, which marks the fetch as finished.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Metadata counts only when it is neither null nor the empty instance. A
                    // non-empty stream title is appended after two line separators, so the title
                    // reads the item title, a blank line, then the stream title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSpacer = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSpacer + lineSpacer + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Each statistic gets its own line: online or offline from a non-zero
                        // online flag, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcast =
                            getString(metadata.online != 0 ? 
                                R.string.metadata_status_online : 
                                R.string.metadata_status_offline) +
                            lineSpacer + getString(R.string.metadata_current_listeners, 
                                metadata.currentListeners, metadata.uniqueListeners) +
                            lineSpacer + getString(R.string.metadata_peak_listeners, 
                                metadata.peakListeners) +
                            lineSpacer + getString(R.string.metadata_max_listeners, 
                                metadata.maxListeners) +
                            lineSpacer + getString(R.string.metadata_bitrate, 
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so those sections stay hidden in this
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_PODCAST_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the shown list and to the service's list, redraws the indicator,
     * saves the mode, and shows the description if it is non-empty. SHUFFLE reshuffles the shown
     * list each time it is applied.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when there is no shown list or its order
				// differs from the shown list's order. A list already in the same order is not
				// shuffled a second time.
				boolean isDifferent = (playlist == null ||
					!serviceList.hasSameOrder(playlist));
				if (isDifferent) {
					serviceList.shuffle();
				}
			}
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE so getSavedShuffleMode restores it. commit writes
                // synchronously before returning.
                editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    // Position and duration fields
    private void setTrackTitleText(String text) {
        // statusText is updated even when the view cannot be found, so later comparisons against
        // no_track see the latest intended text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up on first use and then cached. If the view is missing, the call does
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText. The blink timer and stopTitleBlink rely on this cached
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

	/**
	 * Preferences stored in PREFS_NAME and private to the app.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is saved. getSharedPreferences does not return null, so in
	 * practice this returns the saved or default mode. A saved name that is not a constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String which = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(which);
        }
        return mode;
    }

    /**
     * Same as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String which = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(which);
        }
        return mode;
    }

	/**
	 * Prefers the saved mode, then the playlist's mode, then the service's mode, and finally OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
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
	 * Same order of precedence as getRepeatMode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Applies a repeat mode to the service and the shown list, redraws the indicator, saves the
	 * mode under REPEAT_MODE, and shows the description when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
		String description) {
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
                editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text, and after that only
     * its text is replaced.
     */
    private void showToast(String text) {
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

    /**
     * SHUFFLE tints the shuffle icon with activeColor and keeps its drawable. SEQUENTIAL and any
     * other value restore the shuffle drawable with the inactive indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                {
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Each repeat mode sets an icon and a tint: OFF shows the repeat icon in indicatorColor,
     * ONE_TRACK shows the repeat-one icon in activeColor, and ALL_TRACKS shows the repeat icon in
     * activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
				{
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(
                        this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
                break;
            default:
                {
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the current modes. Any shuffle mode
     * other than SEQUENTIAL checks the on item, and any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = (menuItem != null) ? menuItem.getSubMenu() : null;
        if (subMenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? 
                     R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            menuItem = subMenu.findItem(id);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        subMenu = (menuItem != null) ? menuItem.getSubMenu() : null;
        if (subMenu != null) {
            int id = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = getRepeatMode();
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
            menuItem = subMenu.findItem(id);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Has Audio71248_PlaylistManager rebuild the playlist from the resource arrays. A list built
     * by the expander is published through setCurrentPlaylist before the service starts. The
     * intent carries the array ids, FILENAME and a request to save afterwards. The refresh
     * progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent =
        	new Intent("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.action.EXPAND", null,
        		getApplicationContext(), Audio71248_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String playlistId = "Audio71248/playlist_496147_504518_71248";
        expander.id = playlistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio71248_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 
        	R.array.Audio71248_track_files);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
        	R.array.Audio71248_track_titles);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        	R.array.Audio71248_track_descriptions);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        	R.array.Audio71248_track_types);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", FILENAME);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Attaches a PlaylistAdapter the first time; later calls hand the current playlist to the
     * existing adapter. It then restores the saved scroll. When both a playlist and a service
     * exist, it applies the same one-time auto-play rule as onServiceConnected, so whichever of
     * the two arrives last starts the track.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(
	        	new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71248));
	    } else {
	    	PlaylistAdapter adapter =  
	    		(PlaylistAdapter) recyclerView.getAdapter();
	        if (adapter != null) {
	            adapter.setPlaylist(playlist);
	        }
	    }
	    restoreListScroll();
	    if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist serviceList = audioService.getPlaylist();
				boolean sameList = playlist.matches(serviceList);
				// Auto-play runs only when the service is stopped or paused on a different list,
				// so it never restarts this list's paused playback.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				Playlist serviceList = audioService.getPlaylist();
				boolean sameList = playlist.matches(serviceList);
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
				autoPlayOnStart = false;
			}
		}
    }

    // Applies a loaded playlist to the service, keeping the current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service holds a different instance of the same list, the track it has selected
        // is carried into the loaded list. The stored index is kept if it still points at the
        // playing item; otherwise the item is searched for by identity and then by uri. For
        // example, if the playing item was at index 5 and sits at index 7 in the loaded list,
        // index 7 becomes current.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the loaded one.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list equals the shown one, the index search is skipped and only
                // the playback state is copied. A service list that does not match the loaded one
                // makes the method return without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int selected = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item is no longer the service's current item,
                    // cannot be trusted, so the item is searched for instead.
                    if (selected == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(selected), audioService.getCurrentItem())) {
                        AudioItem old = audioService.getCurrentItem();
                        if (old != null) {
                            selected = loadedPlaylist.indexOf(old);
                            if (selected == -1) {
                                selected = loadedPlaylist.indexOfUri(old.uri);
                            }
                        } else {
                            selected = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(selected)) {
                        loadedPlaylist.setCurrentIndex(selected);
                    }
                }
                // The loaded list takes the service's playback state so its rows show it, and then
                // it replaces the service's list.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Screen title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71248_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets activeColor and indicatorColor and tints every control. An argument of -1 asks for the
     * toolbar theme's primary color; if the theme has no toolbar attribute, the current
     * activeColor stays. Opaque white is also -1 as an int, so passing it is treated as that
     * request.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                this.activeColor = color;
            }
        } else {
            this.activeColor = activeColor;
        }

        // Falls back to activeColor when the theme gives no toolbar attribute. Otherwise it is
        // derived from the toolbar theme and activeColor.
        indicatorColor = this.activeColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), this.activeColor);
        }

        // Play, pause, previous, next and the time and title texts take activeColor. The shuffle
        // and repeat indicators take indicatorColor until their update methods tint them again.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.activeColor);
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.next);
        if (button != null) button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.activeColor);
    }

    /**
     * Asks the shared navigation helper, with the string 'material', whether a parent screen can
     * be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false; // no custom window color
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onUserLeaveHint() {
    }

    /**
     * The intent carries only the file name. The list itself is published through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.action.SAVE", null,
                this, Audio71248_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", FILENAME);
        Audio71248_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * the activity's own preferences. If no row is fully visible (-1), 0 is saved. Nothing is
     * written when there is no layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
        	SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        	if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        editor.putString(PLAYER_STATE, playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Selects position in the shown list and starts it on the service. The item comes from the
     * adapter, so nothing plays when the adapter or service is missing or the row has no item,
     * though the selection still moves. The service first receives this playlist, then a play
     * intent with TRACK_INDEX. If not yet bound, the same intent is used to bind; otherwise the UI
     * syncs at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter =
        	(PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
        	item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Create intent to invoke start command on service.
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);

            startService(intent);
            // Clearing the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and the service's playlist matches
     * the shown one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while running and while the
     * service plays this list. For example, running true while the service plays another list
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean running) {
        boolean showPause = running && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the bar and the time text to zero without touching the maximum or the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the timer that blinks the current time while paused.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops the blink and leaves the time visible. Both steps run only when the time view is
     * cached.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the controls match the service. When the service plays this list, the bar is enabled,
     * sized to the duration, set to the position and given a seek listener. Otherwise the whole
     * control area resets to idle with the no_track title.
     */
    private void syncPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Set seek bar, etc. reflect current state
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());      
                    // The title is replaced only when no title is known yet or it reads no_track,
                    // so texts and errors from broadcasts are not overwritten.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // progressUpdater starts only while playing; from then on it keeps itself
                    // running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only during this list's playback. The time text
                // follows the thumb whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores saved dialog and menu state, decides on
        // auto-play, and then gets the playlist. An expandable list comes from the manager;
        // otherwise the list is built straight from the resource arrays.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71248_activity_title);

        // The music controls layout is inflated in place of the ViewStub, and the stub is hidden
        // if inflation returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The list is set up before the playlist is obtained, because refreshPlaylistAdapter
        // returns early without a RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when the saved state shows the info dialog open or a metadata fetch pending. In
        // that case the first load request uses a max age of 0.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastFetchedHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Auto-play extras apply only to a fresh launch, so a recreated activity leaves
            // current playback alone.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a launch from the notification, or any recreation, leaves auto-play off.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is not already loading, this starts the load or builds the list. If it is
        // loading, the list arrives later as a broadcast, and the refresh progress is shown when
        // an expansion is under way.
        if (!Audio71248_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71248_track_types,
                R.array.Audio71248_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes 86400000. With the info dialog open or a fetch
                // pending, it passes 0.
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A list that cannot be expanded is built directly from the four resource arrays
                // with the saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must match the id used in expandPlaylist, so both ways of building the list
                // describe the same playlist.
                expander.id = "Audio71248/playlist_496147_504518_71248";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                    R.array.Audio71248_track_files,
                    R.array.Audio71248_track_titles,
                    R.array.Audio71248_track_descriptions,
                    R.array.Audio71248_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the expandable flags came from the bundle; on a fresh launch they are
            // computed here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71248_track_types, R.array.Audio71248_track_files);
            }
            if (Audio71248_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme. onToolbarSwatchReady may tint the controls
        // again later.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu and either pins share to the action bar or removes it. It keeps
     * the refresh action only when needRefreshAction is set, and expands it if showRefreshItem was
     * called before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the track info dialog and the "getting track info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once each and then reused. onPrepareDialog refills them
        // before every showing, and removeDialog makes the next showDialog create them again.
        Dialog dialog = null;

        switch (id) {
        case DIALOG_PODCAST_INFO:
                trackInfoView =
                    LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // Closing by OK or by cancel stops onSaveInstanceState from saving the
                            // dialog's scroll and stops onPrepareDialog from refilling it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the running fetch, forgets the item, and
                        // removes the dialog so it is created again next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Starts the metadata fetch each time the progress dialog is shown, and fills the info dialog
     * from the stored fields before it shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream uses StreamInfoTask when isNewHtml reports its uri as new, and
                    // otherwise shows the dialog with empty metadata. Assets are read through an
                    // asset file descriptor and other items through their uri, each task getting a
                    // listener built for this item.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(
                                new Audio71248MetadataTrackListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        TrackInfoCallback listener = new TrackInfoFetchCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                String trackUri = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder 'audio' and uri 'a.mp3' open 'audio/a.mp3'; a null or
                                // empty folder opens the uri as it is.
                                if (assetPath != null && !"".equals(assetPath)) {
                                    trackUri = assetPath + "/" + trackUri;
                                }
                                task.execute(getAssets().openFd(trackUri));
                            } catch (IOException e) {
                                // An asset that cannot be opened still shows the info dialog, with
                                // empty metadata, after the task and the pending item are cleared.
                                e.printStackTrace();

                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted step, after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;

        case DIALOG_PODCAST_INFO:
            // The dialog is filled only while showingTrackInfo is set. The title falls back to
            // track_has_no_title. Artist, album, year, statistics and description each show their
            // heading, divider and text only when their string is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted, so it runs on a later pass of the main
                            // thread after the description text has been set.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write settings screen opened by
        // requestWriteSettingsPermission. If the permission is now held and a request is pending,
        // the flow continues with the storage permission step; otherwise the pending request is
        // dropped.
        boolean isSettingsRequest = (requestCode == 50);
        if (isSettingsRequest) {
            boolean changeSettings = canWriteSettings();
            if (changeSettings) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the repeat, refresh, shuffle, go-to-current, stop and share items. The shuffle
        // items leave success false, so like unknown items they also reach the base class.
        boolean success = false;
        switch (item.getItemId()) {
        case R.id.repeat_mode_all:
            // Repeat changes need a playlist; without one the item is passed to the base class.
            success = playlist != null;
            if (success) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.repeat_mode_off:
            success = playlist != null;
            if (success) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            success = playlist != null;
            if (success) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.refresh:
            // The scroll is saved first, so refreshPlaylistAdapter can return the expanded list to
            // the same row.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            success = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.goto_current_track:
			// Only shows the no_current_track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true; // don't pass to super
			break;
		case R.id.stop:
			if (audioService != null)  {
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
			success = true;
            break;
        case R.id.share:
            // Share text prefers the service's now-playing text (unless it reads no_track), plus a
            // remote item's uri. Next comes the shown list's current item through buildTrackTitle,
            // and last a generic message with the app name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && 
                    !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.isRemote()) {
                    if (shareText.length() > 0) shareText = shareText + " ";
                    shareText = shareText + playingItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    shareText = buildTrackTitle(current);
                }
            }
            if (shareText.length() == 0) {
                // Fallback, descriptive message, but not specific to
                // any particular item.
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent); 
            success = true;
            break;
        default:
            break;
        }
        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh action view to show progress. Before the menu exists it only sets
     * startProgressWhenReady, and onCreateOptionsMenu expands the view later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if one exists and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns 'audio_event'.
     */
    static private String getEventName() {
    	return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Routes the control buttons. Play and pause go straight to the service. Previous and next
        // go to the service only while it plays this list; otherwise they just move the selection
        // in the shown list.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the shown list to the service and starts at its current index, or at
                // 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Create intent to invoke start command on service.
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent); 
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Create intent to invoke command on service.
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Create intent to invoke command on service.
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // Create intent to invoke command on service.
                    startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Create intent to invoke command on service.
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
                        this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
                        this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                        this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                        this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, 
                        this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        // A backColor of -1 leaves the control bar background unchanged. foreColor goes to
        // applyThemeColors, where -1 again means the theme color.
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foreColor);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the info dialog state, the pending fetch item, the refresh menu flags and the
        // title. The dialog scroll is read from the live view and saved only while the dialog
        // shows.
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch runs, so onCreate treats its presence as a
        // fetch in progress.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastFetchedHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, 
            startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedConfig) {
        super.onRestoreInstanceState(savedConfig);
    }

    @Override
    public void onDestroy() {
        // Stops any metadata fetch and the blink, and drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        stopTitleBlink();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saves the list scroll and the playback position each time the screen leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainingConfig = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        // Reads the player type, binds the audio service once per start, registers the three local
        // receivers, and then syncs the controls. Each receiver is created only when its field is
        // null, and onStop unregisters and clears it, so each is registered at most once at a
        // time.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind audio service.
        if (!serviceBound && !serviceStartRequested) {
            // The flag is set before binding, so a later onStart does not bind again before the
            // connection arrives. BIND_AUTO_CREATE creates the service when it is not running.
            serviceStartRequested = true;

            Intent startIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE); 
        }
    	// Create receiver for audio service actions.
		if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71248.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        syncPlaybackState();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless a save is already running and cancels the cache task. It
        // unbinds and resets both binding flags so the next onStart binds again. It also
        // unregisters the receivers and drops the cached views that syncPlaybackState and
        // setTrackTitleText look up again.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio71248_PlaylistManager.isSaving(this)) {
            	savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
    public void onDelayedAdLoad() {
        // A delayed ad load fills the same ad container that onCreate filled.
        super.onDelayedAdLoad();
        LinearLayout adContainerView =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainerView);
    }
    
    @Override
    protected void onRestart() {
        // For an expandable list, acts on the manager's stored status. EXPANDED rebuilds the list
        // from the resource arrays, SAVED loads the stored list with an 86400000 (24 hour) max
        // age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71248_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    requestPlaylistLoad(86400000L);
                }
            }
        }
    }
    
    /**
     * Second step of a sound action, after write settings access. Without storage permission it
     * requests it, first showing an explanation dialog when the system suggests one, and uses the
     * action code as the permission request code. With permission it applies the sound type for
     * codes 1, 2 and 3 and clears the pending request.
     */
    private void applySoundWithPermission(int requestCode, int item) {
        pendingRequestCode = requestCode;
        pendingItemIndex = item;

        boolean haveFilePermission = (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!haveFilePermission) {
            boolean showPermissionHint = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showPermissionHint) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequest,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode was set at the top of this method, so the
                                // switch in onRequestPermissionsResult receives 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio71248.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Just dismiss.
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
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
            case 1:
                setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClicked, 
        DialogInterface.OnCancelListener cancelClicked) {
        // Both buttons share okClicked, which tells them apart by its which argument. Dismissing
        // with back goes to cancelClicked.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okClicked)
            .setNegativeButton(android.R.string.cancel, okClicked)
            .setOnCancelListener(cancelClicked)
            .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 apply the matching sound type when the first result is a grant, and
        // other codes go to the base class. The pending request is cleared in every case, whether
        // or not permission was granted.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the row position and the group id carries the action, as
        // onCreateItemContextMenu adds them. Group 6 opens track info, 1 to 3 set a sound, 4
        // shares, and 11 to 19 cover download, play, pause, stop, progress reset and delete. Other
        // groups go to the base class.
        int position = item.getItemId();
        if (position != AdapterView.INVALID_POSITION) {
            int type = item.getGroupId();
            if (type == 6) {
                // Track info.
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        // Storing the item before showDialog lets onPrepareDialog start the fetch
                        // for it.
                        pendingTrackInfoItem = info;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            boolean trackEvent = false;
            switch (type) {
            case 1:
                // Each sound type first needs write settings access and then storage permission.
                // Without write access, the settings request opens instead.
                if (ringtoneEnabled) {
                    boolean changeSettings = canWriteSettings();
                    if (changeSettings) {
                        applySoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    boolean changeSettings = canWriteSettings();
                    if (changeSettings) {
                        applySoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    boolean changeSettings = canWriteSettings();
                    if (changeSettings) {
                        applySoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares the row's text from buildTrackTitle as plain text and falls back to the
                // app name message if that text is empty. A missing playlist or item shows an
                // error toast instead.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildTrackTitle(audioItem);
                            if (message.length() == 0) {
                                // Fallback, descriptive message, but not specific to
                                // any particular item.
                                message = getString(R.string.listening_to, 
                                    AppInfo.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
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

            case 11:
                // Download then play. A PLAY intent for the service carries the row index, the
                // playlist id, the manager's action prefix, the title, and a pending intent that
                // reloads FILENAME; it is wrapped in a PendingIntent and handed to the download.
                // Each PendingIntent gets a fresh IdGenerator request code, so it does not match
                // an earlier one and take over its extras.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int pendingActionCode = IdGenerator.next();

                        // Intent delivered when the download completes, to start playing.
                        Playlist currentList = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", 
                            null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        
                        if (currentList != null) playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", 
                            currentList.id);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", 
                                Audio71248_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        Intent expandIntent = Audio71248_PlaylistManager.buildLoadIntent(this, FILENAME);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), expandIntent, 0));
                        PendingIntent pendingIntent = 
                            PendingIntent.getService(this, 
                                pendingActionCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent carries the uri, the auto-play flag and
                            // the pending intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent =
                                    new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Plain download with no auto-play, for downloadable items that are not live
                // streams.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadSimple(audioItem.uri);
                        } else {
                            Intent downloadIntent =
                                new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }  
                break;
            case 13:
                // Cancel download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }  
                break;
            case 14:
            case 15:
                // Both play actions start the row through playTrackAt.
                playTrackAt(position);
                trackEvent = true;
                break;

            case 16:
                // Pause playback.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
				}
				break;
            case 17:
                // Stop playback.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Reset progress.
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        listChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Deletes the row's cached audio, either directly or through a DELETE intent when
                // the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent deleteIntent =
                                new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
        // playing.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a valid row. Each entry's group is its action and its id
        // is the row position, which onContextItemSelected decodes. Track info needs a non-null
        // item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

}

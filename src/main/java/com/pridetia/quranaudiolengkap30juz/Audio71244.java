/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView above a bar of player
 * controls, and it hands the actual playback to a bound AudioService. onCreate builds the playlist
 * in one of two ways: it builds it directly from resource arrays, or it asks
 * Audio71244_PlaylistManager to load or expand it, and the result comes back as a local broadcast
 * to PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so UI updates arrive only between
 * those two calls. When the service connects, the activity's playlist is reconciled with the
 * service's and may start auto-play. After that, service broadcasts drive the seek bar, the title
 * and the play/pause buttons. Context-menu actions are routed by group id to playback, download,
 * delete, share, track info and ringtone setting, and ringtone setting keeps its request in fields
 * while permission dialogs run.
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
 * Serves as the click listener for the control bar and receives item clicks and context-menu
 * creation from PlaylistAdapter, so taps in the controls and in the list both end up in the
 * methods below.
 */
public class Audio71244 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Used together with BUILD_SUFFIX to form file names. With the empty suffix, PLAYLIST_FILENAME
     * becomes "Audio71244_playlist.json" and the old cache name merged in cacheConnection becomes
     * "Audio71244_cache.dat".
     */
    private static final String CLASS = "Audio71244";
    private static final String BUILD_SUFFIX = "";
    private static boolean defaultEnabled = true;
    /**
     * One static instance is shared by every instance of this activity. isParentReachable consults
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Builds the string by lowercasing "Audio" and appending "_event", so it always returns
     * "audio_event".
     */
    private static String getBroadcastPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart on the local broadcast manager and unregistered in onStop, so it only
     * updates the views while the activity is started. Actions that have no branch below fall
     * through and change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            // The literal-first equals checks below keep a null action from throwing; it simply
            // matches no branch.
            String action = intent.getAction();

            // Ignore all events if we're not the controlling activity
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // Audio service state changed
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or does not name a
                // PlaybackState constant, so the sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                switch (state)
                {
                    // Passing true to updatePlayPauseButtons shows pause while the track is still
                    // loading. The seek bar and the elapsed time restart at zero because the new
                    // track has no position yet.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a stop event that arrives before
                        // refreshPlaybackUi runs again has to look the view up here.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        // Clears the title only when it holds something other than the "no track"
                        // text. The idle message set by refreshPlaybackUi therefore survives a
                        // stop, but a finished track's title is blanked.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi reads the duration and position again and reposts the
                        // once-a-second progress updater, so playback that resumes after a pause
                        // starts ticking again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // The rows draw per-track state, so they are redrawn after every state change.
                // recyclerView is assigned in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshPlaybackUi sets from audioService.getDuration(), so the thumb lands
                    // proportionally.
                    int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the "no track" message. If the service is
                // stopped and the title currently shows something else, the new text is replaced
                // by an empty string, which matches what the Stopped state handler does.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }

            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                // An error without a message leaves the current title as it was.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Set only by audioConnection's callbacks and by onStop. Together with bindingRequested it
     * decides whether onStart and playTrack must call bindService.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called and cleared in onStop after unbinding. It stops onStart from
     * binding a second time while a connection is still pending.
     */
    private boolean bindingRequested = false;
    private boolean cacheServiceBound;
    int appNameResId = -1;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Holds the ringtone request type (1 ringtone, 2 notification, 3 alarm) while the permission
     * dialogs and the system settings screen are up. -1 means nothing is pending, and every exit
     * path resets it to -1 together with pendingItemIndex.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Both colors are replaced in onCreate by applyThemeColors(-1), and again whenever the toolbar
     * swatch arrives.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Receives the service instance and reconciles it with this screen's playlist. Each time it
     * connects, it may also perform the one pending auto-play requested by the launch intent or by
     * a fresh start.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceRef.get() may yield null, which is why every later use of audioService is
            // null-checked.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            audioServiceBound = true;

            // Set initial state of UI
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinkHelper != null)
                    {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                // Make sure the service handles the playlist properly
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist as is. Auto-start is
                // disabled so that handing over the list does not itself start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist) == true)
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play if requested, only when the service is stopped or paused on another
                // list, as in the list refresh
                boolean canAutoPlay = audioService.isStopped() == true || (audioService.isPaused() == true && playlist.matches(audioService.getPlaylist()) == false);
                if (autoPlayTrackIndex >= 0)
                {
                    if (canAutoPlay == true)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both requests are cleared even when playback was not started, so a later
                    // reconnect, such as after onStop and onStart, does not replay.
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart == true)
                {
                    if (canAutoPlay == true)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators are refreshed after the service connects because getRepeatMode and
            // getShuffleMode can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
        }

    };

    /**
     * Once connected, it loads the cache index from "audio_cache.dat" and then folds in the older
     * per-activity cache file, which mergeAndDelete removes afterwards.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Load the cache file
            cacheService.load("audio_cache.dat");

            // Merge any old cache file, then delete it
            final String OLD_CACHE_FILENAME = CLASS + BUILD_SUFFIX + "_cache.dat";
            cacheService.mergeAndDelete(OLD_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The listener is dropped together with the connection so that nothing keeps using a
            // service that is gone.
            cacheLoader = null;
        }

    };

    private CacheSession.Listener cacheLoader;

    @Override
    public void onItemClick(int itemIndex)
    {
        // Ignore positions that do not belong to a track
        if (itemIndex < 0)
        {
            return;
        }

        // Start playback and show the now playing UI
        playTrack(itemIndex);

        getBroadcastPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The views in this group are looked up lazily and cached. onStop sets trackTitleView and
     * seekBar to null so that they are looked up again after the activity restarts.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The track index that the launch intent asks to play. -1 means none. It is consumed by either
     * onServiceConnected or refreshPlaylistAdapter, whichever runs with both the service and the
     * playlist available.
     */
    private int autoPlayTrackIndex = -1;

    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the refresh progress should be shown before the options menu exists.
     * onCreateOptionsMenu checks it and shows the progress then. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist that the manager service must expand. It
     * decides whether the playlist is loaded, saved and refreshed through
     * Audio71244_PlaylistManager.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    private boolean autoPlayOnStart;

    /**
     * The fields in this group are the track-info dialog's contents and state. onSaveInstanceState
     * stores them so that a dialog that was open or loading can be restored after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. A non-null value means the progress dialog (id 3) is
     * active or about to start a fetch.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Compared against in isNewFailedUrl and saved in the instance state. volatile makes writes
     * visible across threads.
     */
    volatile String lastFailedUrl;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Mirrors the last text passed to setTrackTitle. Several checks compare it with the "no track"
     * string to decide whether the title may be overwritten.
     */
    private String statusText;
    private CacheSyncTask cacheSyncTask;

    /**
     * Each run flips the elapsed-time view's visibility. titleBlinkVisible starts false, so the
     * first run hides the view and sets the flag to true, and the second run shows it again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }

    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Reconciles every cached entry of the playlist, in the background, with the files on disk and
     * with what the player reports. The task returns a Boolean that tells onPostExecute whether
     * the rows must be redrawn. The activity field must be assigned before execute, because every
     * step dereferences it.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio71244 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns an autoboxed boolean on every path, so this cast and the
            // unboxing below never see another type.
            Boolean itemsNeedRefresh = (Boolean) result;

            // Checking isCancelled again here keeps a task cancelled in onStop from touching the
            // list after it has stopped.
            if (isCancelled() == false && itemsNeedRefresh == true && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean itemsNeedRefresh = false;

            // Without a playlist or a bound cache service there is nothing to compare, and the
            // task reports that no refresh is needed.
            if (activity.playlist == null || activity.cacheService == null)
            {
                return itemsNeedRefresh;
            }

            // The settings are read once, so one pass applies the same storage and download rules
            // to every track even if they change partway through.
            boolean cacheStorageReady = CacheSettings.isCacheEnabled();
            boolean downloadsAllowed = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                boolean playerServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service is on another list, the empty placeholder item stands in for
                // the player's item. That keeps the player-state checks below from applying the
                // service's current track to this list.
                final AudioItem audioItem = playerServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = activity.playlist.size();
                // The cancellation check in the loop condition ends a long playlist early when
                // onStop cancels the task.
                for (int i = 0; i < trackCount && isCancelled() == false; i++)
                {
                    AudioItem audioItemToSync = activity.playlist.getItem(i);
                    if (audioItemToSync != null)
                    {
                        final String itemToSyncKey = audioItemToSync.uri;
                        boolean itemToSyncIsPlayerItem = audioItemToSync.isSameAs(audioItem);

                        boolean inCache = activity.cacheService.contains(itemToSyncKey);
                        if (inCache == true)
                        {
                            final CacheItem cacheItem = activity.cacheService.getItem(itemToSyncKey);
                            // A downloaded entry stays protected only while caching is enabled and
                            // its file still exists. Otherwise the flag is cleared so that the row
                            // no longer claims a local copy.
                            if (cacheItem.downloaded == true)
                            {
                                // Protected in cache; must stay in cache only if it has a valid file
                                if ((cacheStorageReady && activity.cacheFileExists(cacheItem.fileName)) == false)
                                {
                                    // Lost file; unprotect it
                                    activity.cacheService.setDownloaded(itemToSyncKey, false);
                                    itemsNeedRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Have file but might not be in cache, so verify it.
                                if (cacheStorageReady && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setDownloaded(itemToSyncKey, true);
                                }
                                else
                                {
                                    // Do not have a file so we cannot add to cache
                                    activity.cacheService.setStatus(itemToSyncKey, CacheItem.CacheState.NONE);
                                }

                                itemsNeedRefresh = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start a simple download only when auto-download is
                            // allowed. Live streams and non-downloadable items stay queued.
                            if (downloadsAllowed == true && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItemToSync.isDownloadable() == true && audioItemToSync.type.isLiveStream() == false)
                                {
                                    activity.cacheService.downloadSimple(audioItemToSync.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // Cache says it is playing; verify with the player
                                if (playerServicePlaylist == false || itemToSyncIsPlayerItem == false)
                                {
                                    activity.cacheService.setStatus(itemToSyncKey, CacheItem.CacheState.STOPPED);
                                    itemsNeedRefresh = true;
                                }
                            }
                        }

                        if (playerServicePlaylist == true && itemToSyncIsPlayerItem == true)
                        {
                            // Player says this item is playing; make sure cache agrees
                            CacheItem.CacheState playerState;
                            // Maps the live player state onto the cache state: streaming or
                            // playing while it plays, and PAUSED while it is paused. Any other
                            // player state, such as stopped, leaves the cache entry untouched
                            // through continue.
                            if (activity.audioService.isPlaying() == true)
                            {
                                if (activity.audioService.isStreaming() == true)
                                {
                                    playerState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    playerState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (activity.audioService.isPaused() == false)
                                {
                                    continue;
                                }
                                playerState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(itemToSyncKey, playerState);
                            itemsNeedRefresh = true;
                        }
                    }
                }
            }

            else
            {
                // No audio service
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && isCancelled() == false; i++)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null)
                    {
                        final String itemKey = audioItem.uri;
                        boolean inCache = activity.cacheService.contains(itemKey);
                        if (inCache == true)
                        {
                            final CacheItem cacheItem = activity.cacheService.getItem(itemKey);
                            // A protected entry whose file still exists needs no change and is
                            // skipped without flagging a refresh. A protected entry whose file is
                            // gone loses its protection.
                            if (cacheItem.downloaded == true)
                            {
                                // Protected in cache
                                if (cacheStorageReady && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }

                                // File no longer exists in storage
                                activity.cacheService.setDownloaded(itemKey, false);
                            }
                            else
                            {
                                // Not protected in cache
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (cacheStorageReady && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setDownloaded(itemKey, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
                                }
                            }

                            itemsNeedRefresh = true;
                        }
                    }
                }
            }
            return itemsNeedRefresh;
        }

    }

    /**
     * Returns false when there is no cache service or the name is null or empty. Otherwise it
     * checks the file at the path the cache service builds for that name. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean cacheFileExists(String cacheFileName)
    {
        return cacheService != null && cacheFileName != null && cacheFileName.length() > 0
            && new File(cacheService.getFilePath(cacheFileName)).exists();
    }

    /**
     * Created while the activity's fields are initialised, so it posts to the main thread. Task
     * callbacks use it to show and remove the managed dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    private int toolbarColor;

    /**
     * Each entry's group id encodes the action and its item id encodes the track index, which is
     * how onContextItemSelected recovers the track. For example, "set as alarm" on track 5 is
     * added as group 3, item 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex) == true)
        {
            final AudioItem item = playlist.getItem(itemIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track-info entry is offered only when the item exists, because the info
                // dialog needs an AudioItem to fetch from.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony. Notification and alarm
            // sounds are offered anyway.
            if (ringtoneMenuEnabled == true && hasPhoneService() == true)
            {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled == true)
            {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled == true)
            {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled == true)
            {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Holds the saved modes under "REPEAT_MODE" and "PLAYLIST_MODE" (the shuffle mode). This file
     * is separate from the per-activity getPreferences file that stores the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    private static final String PLAYLIST_FILENAME = CLASS + BUILD_SUFFIX + "_playlist.json";

    /**
     * Exactly one of the two buttons ends up visible. Pause is shown only when transitional is
     * true and the service holds this list. For example, a Playing event for another screen's list
     * still shows play here.
     */
    private void updatePlayPauseButtons(boolean transitional)
    {
        boolean play = transitional && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (play == true)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (play == true)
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
     * Builds "title (album, artist, year)" and leaves out empty parts. For example, title "A", no
     * album, artist "B" and year "C" give "A (B, C)". Remote items also get their URI appended. An
     * untitled item falls back to its URI, or to an empty string, and the result is always wrapped
     * in the listening_to format.
     */
    private String getNowPlayingText(final AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                String albumTitle = audioItem.album;
                String artistName = audioItem.artist;
                String shoutcastSummary = audioItem.year;

                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasShoutcastSummary = shoutcastSummary != null && shoutcastSummary.length() > 0;

                if (hasAlbumTitle == true || hasArtistName == true || hasShoutcastSummary == true)
                {
                    nowPlaying += " (";
                    if (hasAlbumTitle == true)
                    {
                        nowPlaying += albumTitle;
                        if (hasArtistName == true)
                        {
                            nowPlaying += ", " + artistName;
                        }

                        if (hasShoutcastSummary == true)
                        {
                            nowPlaying += ", " + shoutcastSummary;
                        }

                    }
                    else if (hasArtistName == true)
                    {
                        nowPlaying += artistName;
                        if (hasShoutcastSummary == true)
                        {
                            nowPlaying += ", " + shoutcastSummary;
                        }
                    }
                    else if (hasShoutcastSummary == true)
                    {
                        nowPlaying += shoutcastSummary;
                    }
                    nowPlaying += ")";
                }

                if (audioItem.isRemote() == true)
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                nowPlaying = audioItem.uri;
                if (nowPlaying == null || nowPlaying.length() <= 0)
                {
                    nowPlaying = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean complete = true;

        // The item id carries the track index set in onCreateItemContextMenu. -1 marks an entry
        // that did not come from that menu.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {

            case 1: // Set ringtone
                // Ringtone, notification and alarm each need two permissions in turn.
                // Write-settings is checked first, through the system screen when it is missing,
                // and storage access second, both inside setRingtoneWithPermission.
                if (ringtoneMenuEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        setRingtoneWithPermission(1, itemIndex);
                    }
                    else
                    {
                        setRingtoneWithWriteSettings(1, itemIndex);
                    }
                }
                break;

            case 2: // Set notification sound
                if (notificationMenuEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        setRingtoneWithPermission(2, itemIndex);
                    }
                    else
                    {
                        setRingtoneWithWriteSettings(2, itemIndex);
                    }
                }
                break;

            case 3: // Set alarm sound
                if (alarmMenuEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        setRingtoneWithPermission(3, itemIndex);
                    }
                    else
                    {
                        setRingtoneWithWriteSettings(3, itemIndex);
                    }
                }
                break;

            case 4: // Share
                if (shareMenuEnabled == true)
                {
                    // The intent stays null unless the item resolves, so the chooser opens only
                    // when there is text to share.
                    Intent intent = null;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Get track info
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingTrackInfoItem to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Play and download
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false)
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one, and a second download would replace the first one's track
                        // index.
                        final int playCode = IdGenerator.next();

                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71244_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }

                        final String INTENT_EXTRA_LOAD_PLAYLIST = "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT";
                        // The cache service is handed a pending load of this screen's playlist
                        // file along with the play intent, so the service can load the list before
                        // playing the track once the download has finished.
                        Intent playlistLoadIntent = Audio71244_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra(INTENT_EXTRA_LOAD_PLAYLIST, PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent autoPlayOnDownload = PendingIntent.getService(this, playCode, playIntent, 0);
                        // The PLAY intent is wrapped so that the cache service fires it after the
                        // download. That is how "play and download" starts playback only once the
                        // file is local.
                        if (autoPlayOnDownload != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, autoPlayOnDownload);
                            }
                            else
                            {
                                // With no bound cache service, the same download request is sent
                                // as a started-service intent, carrying the URI, the AUTOPLAY flag
                                // and the pending play intent.
                                final String ACTION_DOWNLOAD = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD";

                                Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);

                                final String DOWNLOAD_BASE_EXTRA_NAME = "com.pridetia.quranaudiolengkap30juz.extra.";
                                intent.putExtra(DOWNLOAD_BASE_EXTRA_NAME + "FROM_URI", audioItem.uri);
                                final String AUTOPLAY_EXTRA_NAME = DOWNLOAD_BASE_EXTRA_NAME + "AUTOPLAY";
                                final String AUTOPLAY_INTENT_EXTRA_NAME = DOWNLOAD_BASE_EXTRA_NAME + "AUTOPLAY_INTENT";

                                intent.putExtra(AUTOPLAY_EXTRA_NAME, true);
                                intent.putExtra(AUTOPLAY_INTENT_EXTRA_NAME, autoPlayOnDownload);

                                startService(intent);

                            }

                            getBroadcastPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false)
                    {
                        // Download only: unlike group 11 there is no pending play intent, and the
                        // fallback intent sets AUTOPLAY to false.
                        if (cacheService != null)
                        {
                            cacheService.downloadSimple(audioItem.uri);
                        }
                        else
                        {
                            final String ACTION_DOWNLOAD = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD";

                            Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);

                            final String DOWNLOAD_BASE_EXTRA_NAME = "com.pridetia.quranaudiolengkap30juz.extra.";
                            intent.putExtra(DOWNLOAD_BASE_EXTRA_NAME + "FROM_URI", audioItem.uri);

                            final String AUTOPLAY_EXTRA_NAME = DOWNLOAD_BASE_EXTRA_NAME + "AUTOPLAY";
                            intent.putExtra(AUTOPLAY_EXTRA_NAME, false);

                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;

            case 14: // Play
            case 15: // Play new
                playTrack(itemIndex);

                getBroadcastPrefix();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                if (audioService != null)
                {
                    // Pause and stop act only when the service holds this list and the chosen row
                    // is its current track. Choosing them on any other row does nothing.
                    boolean playingThisPlaylist = playlist != null && playlist.matches(audioService.getPlaylist()) == true;
                    boolean playThisTrack = playingThisPlaylist && playlist.isCurrentIndex(itemIndex) == true;
                    if (playThisTrack == true)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Stop
            case 17:
                if (audioService != null)
                {
                    boolean playingThisPlaylist = playlist != null && playlist.matches(audioService.getPlaylist()) == true;
                    boolean playThisTrack = playingThisPlaylist && playlist.isCurrentIndex(itemIndex) == true;
                    if (playThisTrack == true)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // For the current track the player seeks to 0 and the cached progress is reset. For
            // another track only the cached progress is reset, which needs the cache service. The
            // rows are redrawn only if one of those happened.
            case 18: // Stop and reset position
                if (audioService != null && playlist != null)
                {
                    boolean restart = false;
                    if (playlist.matches(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemIndex) == true)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        }

                        restart = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        restart = true;
                    }

                    if (restart == true)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            final String ACTION_REMOVE = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE";

                            Intent intent = new Intent(ACTION_REMOVE, null, getApplicationContext(), AudioCacheService.class);

                            final String EXTRA = "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI";
                            intent.putExtra(EXTRA, audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            default:
                complete = super.onContextItemSelected(item);
        }

        return complete;
    }

    /**
     * A dominantColor of -1 means "use the toolbar theme's primary color" and leaves activeColor
     * as it was if the theme attribute is missing. Any other value, including a swatch color, is
     * used as it is. The inactive color is always derived from the active one when the toolbar
     * theme exists.
     */
    private void applyThemeColors(int dominantColor)
    {
        // Pick the icon color from the toolbar theme unless a color was supplied
        if (dominantColor == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            this.activeColor = dominantColor;
        }

        // The inactive color starts equal to the active one, so it is still defined when no
        // toolbar theme resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        // Apply the active color to the play button
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the active color to the pause button
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the active color to the track title
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        // Apply the active color to the track elapsed time
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        // Apply the active color to the prev button
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the active color to the next button
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the inactive color to the shuffle button
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the inactive color to the repeat button
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the active color to the track total time text
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Before API 23, write-settings access is granted at install, so the answer is true. From API
     * 23 on, the user grants it in system settings, and Settings.System.canWrite reports it.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Keeps the request in the pending fields while the explanation dialog and the system settings
     * screen are up. Request code 50 ties the return from that screen to onActivityResult.
     */
    private void setRingtoneWithWriteSettings(final int requestType, final int itemIndex)
    {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the pending request, so a later return through
                        // onActivityResult cannot act on it.
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }

        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings round trip is handled here. If the user granted access, the
        // saved request continues with the storage permission step. Otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings() == true)
            {
                if (pendingRequestType != -1 && pendingItemIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request, then checks storage permission. When the permission is already granted,
     * it maps type 1, 2 or 3 to the RingtoneManager type and sets the sound immediately. Otherwise
     * it asks for the permission, using requestType as the request code so that
     * onRequestPermissionsResult can tell the three kinds apart.
     */
    private void setRingtoneWithPermission(final int requestType, final int itemIndex)
    {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and the system prompt is requested only if the user confirms. The item index waits
            // in pendingItemIndex.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71244.this, new String[] {permission}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }

                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestType);
            }
        }
        else
        {
            int type = -1;
            switch (requestType)
            {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(itemIndex, type);
                    break;

                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(itemIndex, type);
                    break;

                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(itemIndex, type);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the ones set by setRingtoneWithPermission. A grant sets the sound
     * for the saved index, and a denial does nothing. The pending fields are cleared on every
     * path, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int itemIndex = -1;
        int type = -1;
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    itemIndex = pendingItemIndex;
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(itemIndex, type);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    itemIndex = pendingItemIndex;
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(itemIndex, type);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    itemIndex = pendingItemIndex;
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(itemIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Setting a sound depends on shared external storage, and setRingtone refuses when it is not
     * mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types used in this activity have names. Any other value
     * throws IllegalArgumentException.
     */
    private String getSetRingtoneTypeName(final int type)
    {
        int resId = 0;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony present when the type is ringtone. Only when all pass does SetRingtoneService
     * receive the item, the playlist's audio folder and the type.
     */
    private void setRingtone(final int itemIndex, final int type)
    {
        if (isExternalStorageMounted() == false)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

            if (item != null)
            {
                if (item.type.isLiveStream() == true)
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetRingtoneTypeName(type)), Toast.LENGTH_LONG)
                        .show();
                }
                else if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE hides the ringtone
     * entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null)
        {
            return true;
        }
        else
        {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated before the view lookup, so the stored text stays current even when
        // the view cannot be found.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void startTitleBlink()
    {
        // Ends the blinking of a pause (Preparing, Playing, Stopped): only once the current-time
        // view has been found, and that view is left visible.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the track as current, then asks the service to play it. Nothing is sent unless the
     * adapter yields an item and audioService is set. recyclerView must already exist, as it does
     * after onCreate.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (audioItem != null && audioService != null)
        {
            // The service is given this screen's list first, so the TRACK_INDEX extra below refers
            // to a position in this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            final String ITEM_INDEX_EXTRA = "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX";
            intent.putExtra(ITEM_INDEX_EXTRA, itemIndex);

            startService(intent);

            // Clearing the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;

            // If the service is not bound, it is bound with the play intent so that
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed right away.
            if (audioServiceBound != true)
            {
                bindingRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            // Play resumes from the playlist's current index, or index 0 when there is no
            // playlist. Nothing happens until the service has connected.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                final String ITEM_INDEX_EXTRA = "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX";
                int itemIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(ITEM_INDEX_EXTRA, itemIndex);

                final String PLAYER_TYPE_EXTRA = "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE";
                intent.putExtra(PLAYER_TYPE_EXTRA, 0);

                startService(intent);

                getBroadcastPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.prev)
        {
            // Prev and next go to the service when it holds this list. Otherwise only this
            // screen's current index moves and the rows are redrawn, with no playback started.
            if (isPlayingThisPlaylist() == true)
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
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

        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist() == true)
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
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

        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two modes. The toast confirms the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat)
            {
                case OFF:
                    // No Repeat (OFF) -> Repeat One
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Repeat One -> Repeat All
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Repeat All -> No Repeat (OFF)
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71244_activity_title);

        // The control bar is inflated from a stub. A failed inflation hides the stub so that no
        // empty space is left.
        ViewStub playerViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerViewStub != null)
        {
            playerViewStub.setLayoutResource(R.layout.music_controls);

            // Passing NO_ID keeps the ID of the inflated layout as is
            playerViewStub.setInflatedId(View.NO_ID);
            View playerLayout = playerViewStub.inflate();
            if (playerLayout == null)
            {
                playerViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, because later code, such as playTrack and the
        // receivers, uses recyclerView without a null check.
        recyclerView =  (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. The share actions use it for the fallback "listening to" text built from
        // the app name.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when track info was showing or being fetched before the restart
        boolean trackInfoRequested = false;
        if (savedInstanceState != null)
        {
            // Restores the dialog and status fields that onSaveInstanceState wrote under the same
            // keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
            // The AutoPlayTrack extra counts only on a fresh start. A recreated activity ignores
            // it so that a rotation does not restart playback.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1) : -1;

            final String FROM_NOTIFICATION_EXTRA = "fromNotification";
            autoPlay = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        // A fresh start plays track 0 once the service connects, unless the activity was opened
        // from a notification. A recreated activity never auto-starts.
        autoPlayOnStart = savedInstanceState == null && autoPlay == false;

        // If the manager service is busy loading or expanding, this screen waits for its broadcast
        // instead of starting another request.
        if (Audio71244_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71244_track_types, R.array.Audio71244_track_files);
            if (playlistExpandable == true)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms. A pending or visible track-info request
                // passes 0 instead.
                long refreshThresholdMs = showingTrackInfo || trackInfoRequested ? 0 : 24 * 60 * 60 * 1000; // 0 to retrieve track info now, 24 hrs otherwise
                loadPlaylist(refreshThresholdMs);
            }
            else
            {
                // A list that needs no expansion is built in place from the four resource arrays.
                // It carries the saved modes and this class name as its owner, and it is handed
                // straight to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71244/playlist_496147_504518_71244";
                expander = expander.fromResources(this, R.array.Audio71244_track_files, R.array.Audio71244_track_titles, R.array.Audio71244_track_descriptions, R.array.Audio71244_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The busy-manager path recomputes expandability only on a fresh start. After
            // recreation the saved flags stay. If an expansion is running, the refresh progress is
            // shown.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71244_track_types, R.array.Audio71244_track_files);
            }

            if (Audio71244_PlaylistManager.isExpanding(this))
            {
                showRefreshMenu();
            }
        }


        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colors. onToolbarSwatchReady may apply a derived color
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
            // Dialog 2 shows track info. Closing it with OK or back clears showingTrackInfo, so
            // the dialog is not brought back after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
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

                    }).create();
                break;

            // Dialog 3 is the indeterminate progress shown while metadata loads. Cancelling it
            // aborts the running task, clears the pending item and discards the managed dialog.
            // onPrepareDialog starts the fetch.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument. Back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onPermissionResult, final DialogInterface.OnCancelListener onPermissionCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onPermissionResult)
            .setNegativeButton(android.R.string.cancel, onPermissionResult)
            .setOnCancelListener(onPermissionCancel)
            .create()
            .show();
    }

    /**
     * Share is kept as an always-visible action unless disabled. Refresh stays only for expandable
     * lists, and a progress request made before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled == true)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true)
            {
                showRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Delayed ad loading
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onDestroy()
    {
        // The running metadata task is cancelled so that it cannot post dialogs to a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Stop the current-time blinking
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }

        // Setting audioService to null makes the null checks in callbacks that are still pending,
        // such as progressUpdater, skip their work.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean complete = false;

        int id = item.getItemId();

        if (id == R.id.share)
        {
            String nowPlayingText = "";
            // The service's now-playing text is preferred while it has a track, unless that text
            // is the "no track" message. Remote items also get their URI. Without a service track,
            // this screen's current item is described instead.
            if (audioService != null && audioService.hasTrack() == true)
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false)
                {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote() == true)
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }

            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
            }

            // When nothing is playing or selected, the shared text falls back to the app name in
            // the same "listening to" format.
            if (nowPlayingText.length() == 0)
            {
                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);

            complete = true;
        }

        else
        {
            switch (item.getItemId())
            {
                case R.id.refresh:
                    // The scroll position is saved before expansion replaces the adapter's
                    // playlist, so refreshPlaylistAdapter can scroll back afterwards.
                    saveScrollPosition();
                    expandPlaylist();

                    getBroadcastPrefix();
                    getActivityTitleForAnalytics();

                    complete = true;
                    break;

                case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    complete = true;
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    complete = true;
                    break;

                case R.id.repeat_mode_off:
                    // The repeat options require a playlist to count as handled. The shuffle
                    // options leave complete false even though they act, so the item also reaches
                    // the base class.
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        complete = true;
                    }
                    break;

                case R.id.repeat_mode_single:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        complete = true;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        complete = true;
                    }
                    break;

                case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;

                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;

                default:
                    break;
            }
        }

        if (complete == false)
        {
            complete = super.onOptionsItemSelected(item);
        }

        return complete;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and the current track are written on every pause, so
        // restoreScrollPosition has recent values.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show. Each section, whether artist, album, year, stats or
        // description, is shown only when its text is non-empty, and the title falls back to the
        // "no title" string.
        if (id == 2)
        {
            if (showingTrackInfo == true && trackInfoView != null)
            {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted because the description has not been laid out
                            // yet when the dialog is prepared. This restores the offset saved in
                            // onSaveInstanceState.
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
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // For a live stream, a URL equal to lastFailedUrl gets the empty metadata
                // immediately instead of another network fetch. Any other URL starts a
                // StreamInfoTask.
                if (item.type.isLiveStream() == true)
                {
                    if (isNewFailedUrl(item.uri) == false)
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                    else
                    {
                        pendingTrackInfoItem = item;

                        StreamInfoTask.TrackListener listener = new Audio71244TrackMetadataListener(this, item);

                        StreamInfoTask fetchTask = new StreamInfoTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] {item.uri});
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;

                    TrackInfoCallback listener = new Audio71244TrackInfoLoadListener(this, item);

                    // Tracks packaged as assets are read through a file descriptor
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String path = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && "".equals(audioFolder) == false)
                            {
                                path = audioFolder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] {fd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // removeDialog is posted rather than called directly, because this
                            // runs inside onPrepareDialog while dialog 3 is being shown.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }

                                });
                            }
                        }
                    }

                    else
                    {
                        // Items that are neither streams nor assets are read as local files by
                        // URI.
                        FileMetadataTask localTask = new FileMetadataTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[] {item.uri});
                    }
                }
            }

            // We didn't even have a track to get info on!
            else
            {
                // The progress dialog was shown with no item to fetch, so it is removed on the
                // next message-loop turn.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }

                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked radio entries in both submenus are synced with the current modes each time
        // the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int itemId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode repeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are reloaded on restart. A list the manager has already expanded
        // is expanded again, and a saved one is reloaded if it is at least 86,400,000 ms (24 h)
        // old.
        if (playlistExpandable == true)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio71244_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long refreshThresholdMs = 24 * 60 * 60 * 1000;
                loadPlaylist(refreshThresholdMs);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is in progress. onCreate treats its
        // presence as a request to show track info.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is captured only while the info dialog is showing.
        // Otherwise the value already in the field is kept and not saved.
        if (showingTrackInfo == true && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read each time the activity starts, so a change made elsewhere takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if neither bound nor already waiting. BIND_AUTO_CREATE creates the service if
        // it is not running, and onStop resets both flags after unbinding.
        if (audioServiceBound != true && bindingRequested == false)
        {
            bindingRequested = true;

            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);

            final String PLAYER_TYPE_EXTRA = "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE";
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls it, so every start registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set initial state of UI
        refreshPlaybackUi();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71244_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it, so a
        // running operation is not overwritten.
        if (playlistExpandable == true && Audio71244_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        // Cancelling the cache sync task stops its loop and keeps onPostExecute from redrawing a
        // stopped screen.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound == true)
        {
            // The binding is released here. bindingRequested is reset as well, so that onStart
            // binds again.
            unbindService(audioConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so that they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    private boolean titleBlinkVisible = false;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Both results are received but neither is acted upon
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    private String PREFS_FILE = "com.pridetia.quranaudiolengkap30juz.AudioActivity";

    /**
     * Asks the manager service to load the saved playlist file. maxAgeMs goes along as the max-age
     * extra, and onCreate sends 0 when track info was requested. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.action.LOAD", null, this, Audio71244_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    /**
     * Applies the manager service's results. Loaded and expanded lists replace this screen's
     * playlist and keep the user's repeat and shuffle modes. A list that could not be loaded is
     * expanded instead. An expansion error hides the refresh progress, and the saved notice
     * changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced. It is true when the service has no
                // list or holds one equivalent to the old list, and only then is the new list
                // handed to the service below.
                boolean autoPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist) == true);
                Playlist.RepeatMode repeatState = getRepeatMode();
                Playlist.ShuffleMode shuffleState = getShuffleMode();

                final Playlist newPlaylist = Audio71244_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatState;
                    playlist.shuffleMode = shuffleState;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is saved again through the manager, with the user's
                    // modes applied.
                    savePlaylist();

                    if (autoPlay == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Get the PlayerActivity UI start state
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Loading failed or found no usable file, so the list is rebuilt by expansion.
                // That also saves it, because expandPlaylist requests saving.
                expandPlaylist();
            }

            else if ("com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist) == true);
                Playlist.RepeatMode repeatState = getRepeatMode();
                Playlist.ShuffleMode shuffleState = getShuffleMode();

                Playlist newPlaylist = Audio71244_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatState;
                    playlist.shuffleMode = shuffleState;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // The refresh progress is hidden whether or not a playlist arrived.
                hideRefreshMenu();
            }
            else if (!"com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Gives the service newPlaylist while keeping its current track. If the service's list differs
     * and does not match newPlaylist, the service keeps its own list and nothing is handed over. A
     * service with no list receives newPlaylist directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Find the new playlist's equivalent of the service's current track
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.prepare();
                if (audioServicePlaylist.isEqualTo(playlist) == false)
                {
                    if (audioServicePlaylist.matches(newPlaylist) == false)
                    {
                        // Stick with whatever is in the current playlist
                        return;
                    }

                    int newIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Otherwise the playing item is looked up in newPlaylist, first as
                    // an item and then by URI. For example, a track at index 7 that moved to index
                    // 3 is found at 3.
                    if (newIndex == -1 || AudioItem.areSame(audioServicePlaylist.getItem(newIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // Copy the service playlist's current track
                    if (newPlaylist.isValidIndex(newIndex) == true)
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Update the playlist with any change in running state
                newPlaylist.playbackState = audioService.getState();
            }

            // Set the playlist in the service
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Seeds the manager with a playlist built from this screen's id, modes and owner class, then
     * asks it to expand the four resource arrays and save the result to PLAYLIST_FILENAME.
     * Progress is shown until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71244_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71244/playlist_496147_504518_71244";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio71244_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71244_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71244_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71244_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71244_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE request,
     * because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71244.PlaylistManager.action.SAVE", null, this, Audio71244_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio71244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An unset preference gives OFF, so this returns null only when prefs is null. valueOf throws
     * if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }

    /**
     * The saved preference wins. The playlist's mode, the service's mode and OFF are consulted, in
     * that order, only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The same precedence as getRepeatMode, with SEQUENTIAL as the last fallback and the
     * "PLAYLIST_MODE" key as the saved source.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved position. With the service bound, it applies the same auto-play rule as
     * onServiceConnected and clears the request.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, Audio71244.this, this, playlist, R.layout.audio_list_row_audio71244);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playerServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() == true || (audioService.isPaused() == true && playerServicePlaylist == false))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart == true)
            {
                boolean playerServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() == true || (audioService.isPaused() == true && playerServicePlaylist == false))
                {
                    playTrack(0);
                }
            }
            else
            {
                // When neither auto-play request is pending there is nothing to clear, so it
                // returns early.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int detailColor)
    {
        // -1 means the swatch gave no color. The control bar then keeps its background, and
        // applyThemeColors handles a -1 detail color by falling back to the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            // Theme our music controls
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(detailColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Uses the per-activity preferences written by saveScrollPosition. A missing "listIndex"
     * scrolls to the top.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // If no row is fully visible, -1 is stored as 0. The playlist's state and current
            // index are committed alongside the scroll position, synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            index = index != -1 ? index : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returning false leaves window coloring to the base activity's default handling.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Lists the class names that the base activity treats as possible parents of this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared ParentChecker whether a parent is reachable under the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon, ending in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive color. SHUFFLE keeps whatever icon
     * is set and only switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon and persists it under
     * "REPEAT_MODE". A null or empty text, as from the options menu, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Choosing SHUFFLE reorders this playlist. The service's playlist is reordered only when this
     * playlist is null or the two lists differ in order. The mode is persisted under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || servicePlaylist.hasSameOrder(playlist) == false))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is saved. valueOf throws on an unknown stored name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return result;
    }

    /**
     * One Toast instance is reused and its text updated, so quick mode changes update that one
     * toast instead of each creating a new one.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * With the menu built, the refresh action view is expanded to show progress. Without it, the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even when there is no menu item yet, so a later onCreateOptionsMenu does
     * not show a progress that is no longer wanted.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * True when the service holds a list that matches this one, whether that list is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop sets the cached reference to
        // null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Update title, current
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack() == true)
                {
                    // Set total
                    seekBar.setMax(audioService.getDuration());

                    // Set title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0:00 with the thumb at the
                    // start.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set total
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Launch or relaunch progress updater
                    if (audioService.isPlaying() == true)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser)
                    {
                        // Only drags by the user seek, and only while the service holds this list.
                        // Otherwise the elapsed time follows the thumb but playback is untouched.
                        if (changedByUser == true && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }

            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the bar and the elapsed time every 1000 ms while the service plays. For example, 3
     * seconds of playback give 3 updates. Once the service pauses or stops, the runnable stops
     * reposting itself.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() == true)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * With metadata, the title becomes the item title, two line separators and the stream title
     * when one exists, and the stats section lists online status, current and unique listeners,
     * peak, max and bitrate, one per line. Without metadata, only the title and description are
     * set.
     */
    private void setTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        String stats;
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + newline + newline + metadata.getStreamTitle() : item.title;

            stats = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                newline + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
                newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
                newline + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
                newline + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            stats = "";
        }

        trackInfoShoutcast = stats;
        // Artist, album and year are set to empty strings, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * All dialog work is posted to the main-thread handler, so this may be called from any thread.
     * The fields that mark the fetch as pending are cleared first, so that a restore after
     * recreation does not restart it.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    // The progress dialog is discarded before the info dialog opens, so both are
                    // never on screen together.
                    removeDialog(3);

                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewFailedUrl(item.uri);
                }

            });
        }
    }

    /**
     * True for any non-null URL that differs from lastFailedUrl. While lastFailedUrl is null,
     * every non-null URL counts as new, and a null URL never does.
     */
    private boolean isNewFailedUrl(String urlToCheck)
    {
        return urlToCheck != null && !urlToCheck.equals(lastFailedUrl);
    }



}

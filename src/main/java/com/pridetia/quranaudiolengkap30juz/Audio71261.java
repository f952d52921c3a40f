/*
 * Runs a playlist screen for audio tracks. It builds the playlist, or loads it through the
 * playlist manager service, shows it in a RecyclerView and controls playback through a bound
 * AudioService, with a cache service for downloads. User actions become intents started on the
 * audio, cache, ringtone and playlist manager services, and those services answer through local
 * broadcasts that the inner receivers turn into seek bar, time, title and button changes. Before a
 * control acts on the service, a matches check keeps the activity's list and the service's list in
 * step. onCreate sets up the views and starts the load, onStart binds and registers, and onStop
 * saves, unbinds and unregisters.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The activity implements the three listener interfaces itself, so the transport buttons, list row
 * taps and row context menus all call back into this one object and share its playlist and service
 * fields.
 */
public class Audio71261 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Turns audio service broadcasts into UI changes. Every action is ignored unless
     * isPlayingThisPlaylist holds, so playback of another screen's list never moves this screen's
     * seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                    intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant, because
                    // Enum.valueOf throws on null or on an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        // A new track is starting: its now-playing text is shown, the pause button
                        // appears and the position resets to 0:00 before any POSITION_CHANGED
                        // broadcast arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // seekBar may still be null here, because updateUi sets it and onStop
                            // clears it, so it is looked up again before the reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // Only a real title is blanked on stop. The no-track placeholder is
                            // left in place so the label does not go empty.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateUi reads the duration and position again and starts the progress
                        // updater, which then posts itself every 1000 ms while playback lasts.
                        case Playing:
                            updateUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // A blinking current time is the paused cue. The other three states call
                        // stopBlink, which leaves the label visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change, so each row is bound again
                    // against the current playlist.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position goes straight into the seek bar, whose max updateUi sets from
                    // getDuration, so both use the service's units.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                    // A non-empty title is shown, except that it is blanked when the service is
                    // stopped and the label already shows a real title. A null or empty title
                    // shows the no-track text.
                    if (title != null && title.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action) && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's record for each playlist track into line
     * with the files on disk, the cache settings and the audio service's current item.
     * doInBackground returns true when any record changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71261 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist musicList = activity.playlist;
            boolean isChanged = false;

            int i;
            String key;

            boolean sameAudio;
            // Without both a playlist and a bound cache service nothing is checked, and the pass
            // reports no change.
            if (musicList != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, activeAudio is AudioItem.empty(), so no
                    // track on this screen counts as the active one and every PLAYING or STREAMING
                    // record here gets stopped.
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem activeAudio = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    // isCancelled is checked on each track, so cancel(true) from onStop ends the
                    // loop between items instead of finishing the whole list.
                    for (i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            key = audio.uri;
                            sameAudio = audio.isSameAs(activeAudio);
                            if (activity.cacheService.contains(key)) {
                                CacheItem item = activity.cacheService.getItem(key);
                                // First step compares the records with the disk. A record marked
                                // downloaded loses the mark when caching is off or its file is
                                // gone. A record in the DOWNLOADED state without the mark gets the
                                // mark back if the file exists, or is reset to NONE if it does
                                // not.
                                if (item.downloaded) {
                                    if (!cacheEnabled || !activity.isCachedFile(item.fileName)) {
                                        activity.cacheService.setDownloaded(key, false);
                                        isChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(item.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Second step. With auto-download on, a QUEUED track starts
                                // downloading if it is downloadable and not a live stream. A
                                // record still shown as PLAYING or STREAMING is set to STOPPED
                                // once it is not the service's current item on this list.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(audio.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !sameAudio)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }

                            // Third step sets the active track's record from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. A
                            // stopped service leaves the record as it is.
                            if (sameList && sameAudio) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }

                                    isChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service only the disk check runs, and play states are
                    // left untouched.
                    int trackCount = activity.playlist.size();

                    for (i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            key = audio.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem item = activity.cacheService.getItem(key);
                                if (item.downloaded) {
                                    if (!cacheEnabled || !activity.isCachedFile(item.fileName)) {
                                        activity.cacheService.setDownloaded(key, false);
                                        isChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(item.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }

                // The result is boxed as a Boolean, which onPostExecute casts back.
                return isChanged;
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            return false;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass never touches the list, and the adapter is redrawn only when some
            // record actually changed.
            Boolean isChanged = (Boolean) result;
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Handles results from the playlist manager. A loaded or expanded playlist replaces this
     * screen's list. A list that could not be loaded triggers a fresh expansion. An expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before playlist is replaced, so it compares the service
                // with the old list. It is true when a service is bound and its playlist is null
                // or matches ours. Example: a service playing another screen's list gives false,
                // so the new list is not pushed to it.
                boolean sameList = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences before the swap, so the new list keeps the
                // user's current shuffle and repeat choices rather than whatever the loaded copy
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio71261_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist runs after playlist is replaced. When the service's list
                    // matches the new one, the service keeps its current track.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged list is saved back through the manager, so the next load returns
                    // it as it stands now.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateUi();
                    // updateUi does not start the pause blink, so it is restarted here when the
                    // service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is built again from the resource
                // arrays, with the refresh spinner running.
                startPlaylistExpand();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, minus the save. The spinner then stops
                // whether or not a list arrived.
                boolean sameList = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio71261_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING has an effect: it stops the spinner that startPlaylistExpand
                // started.
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus) {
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
     * Registered in onStart for the ringtone service's two result actions. Receiving either one
     * changes no state on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds the analytics event key: "Audio" lowercased with "_event" appended gives
     * "audio_event".
     */
    private static String getEventKey() {
        String activityType = "Audio";
        String valueLower = activityType.toLowerCase();
        String logEvent = "_event";
        return valueLower.concat(logEvent);
    }

    /**
     * Shared by every instance and created once in the static block. isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker;

    private CacheSession cacheSession;
    private CacheSyncTask cacheTask;
    /**
     * Null until audioConnection connects, and set back to null in onDestroy. Nearly every control
     * checks it before acting.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. When it is null, the download, delete and download-then-play actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    /**
     * The last text given to setTrackTitle. It is compared with the no-track string to tell
     * whether a real title is showing, and it is saved across recreation.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView trackTitleView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio71261.PlaylistManagerReceiver playlistReceiver;
    private boolean alarmMenuEnabled;
    private boolean notificationMenuEnabled;
    /**
     * True only on a fresh start that was not launched from a notification. Either the service
     * connection or refreshList uses it up, whichever can act first.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    private boolean shareActionEnabled;
    private boolean shareMenuEnabled;

    /**
     * Stays -1 until onCreate resolves it. It supplies the app name used in share text when no
     * track description exists.
     */
    int appNameResId;
    private boolean ringtoneMenuEnabled;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState and applied again
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * While a permission request is open, pendingRequestCode holds the save type (1 ringtone, 2
     * notification, 3 alarm) and pendingRequestType holds the track position. Both go back to -1
     * once the request ends.
     */
    private int pendingRequestCode;
    /**
     * The track whose info is being fetched. While it is set, preparing dialog 3 starts a metadata
     * fetch, and the item is saved across recreation so the fetch restarts.
     */
    AudioItem pendingItem;
    private int pendingRequestType;
    /**
     * The running metadata task. It is cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * The last stream uri used for metadata. A live stream is fetched again only when its uri
     * differs from this one. Being volatile, any write to it is visible to every thread.
     */
    volatile String lastMetadataUrl;
    private int displayRotation;

    /**
     * Tints for active and inactive controls, resolved in applyThemeColor. The constructor gives
     * both the same starting value.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * Chooses between building the list directly in onCreate and having the playlist manager load
     * or expand it. It is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * refreshSpinning asks for the refresh spinner once the menu item exists. refreshNeeded keeps
     * the refresh item in the options menu.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is open. The dialog's OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    private boolean blinkVisible;
    private PlayerType playerType;
    protected RecyclerView recyclerView;

    private Toast toast;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * serviceStarted marks that a bind has been asked for, so onStart does not bind a second time
     * before the connection arrives. onStop resets both flags when it unbinds.
     */
    private boolean serviceStarted;
    private boolean serviceBound;
    /**
     * The track index asked for by the launching intent, or -1. It is used once and then set back
     * to -1.
     */
    private int autoPlayTrack;
    /**
     * Created on the thread that builds the activity, so every runnable posted to it runs on that
     * thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    static {
        reachabilityChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * A value of -1 in pendingRequestCode, pendingRequestType, displayRotation, autoPlayTrack and
     * appNameResId means unset. appNameResId is resolved in onCreate.
     */
    public Audio71261() {
        super();
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.alarmMenuEnabled = true;
        this.pendingRequestType = -1;
        this.ringtoneMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.notificationMenuEnabled = true;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceStarted = false;
        this.serviceBound = false;
        this.blinkVisible = false;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * On connect, the activity adopts the service's playlist or gives the service its own, then
     * carries out any pending auto-play and refreshes the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceComponent, IBinder serviceBinder) {
            // The binder carries a reference to the service, so later calls go straight to the
            // service object.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updateUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                // A non-empty service list that matches ours replaces the activity's copy, so the
                // screen shows the service's current track and state. A null or empty service list
                // is given ours instead. A non-empty list belonging to another screen is left
                // alone.
                if (localPlaylist != null && localPlaylist.size() != 0) {
                    if (playlist.matches(localPlaylist)) {
                        playlist = localPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(localPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the default start at track
                // 0. Either request is used up here, so refreshList does not play it a second
                // time. As there, playback starts only when the service is stopped, or paused on
                // another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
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

            // The icons are refreshed even when no playlist exists yet; they then come from the
            // stored preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceComponent) {
            // Only the flag drops here. audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache index is read from the shared file and this screen's own cache file is
     * merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceComponent, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71261_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceComponent) {
            cacheBound = false;
            // The session is dropped along with the binding.
            cacheSession = null;
        }
    };

    /**
     * Builds share text as "listening to" plus a description. With a title, album and artist
     * follow in parentheses when present: title A, album B and artist C give "A (B, C)", and with
     * only artist C the result is "A (C)". A remote item appends a space and its uri. Without a
     * title the uri alone is used, or an empty description if there is none.
     */
    private String describeTrack(AudioItem audioItem) {
        String descr = "";
        int hasAlbum;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String shoutcast = null; // AudioItem keeps no stream info
                boolean hasArtist;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasShoutcast;
                if (shoutcast != null && shoutcast.length() > 0) {
                    hasShoutcast = true;
                } else {
                    hasShoutcast = false;
                }

                String title_album_artist_shoutcast;
                if (hasAlbum != 0 || hasArtist || hasShoutcast) {
                    title_album_artist_shoutcast = title + " (";
                    if (hasAlbum != 0) {
                        title_album_artist_shoutcast += album;
                        if (hasArtist) {
                            title_album_artist_shoutcast += ", " + artist;
                        }

                        if (hasShoutcast) {
                            title_album_artist_shoutcast = title_album_artist_shoutcast + ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        title_album_artist_shoutcast += artist;
                        if (hasShoutcast) {
                            title_album_artist_shoutcast = title_album_artist_shoutcast + ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        title_album_artist_shoutcast = title_album_artist_shoutcast + shoutcast;
                    }

                    title_album_artist_shoutcast = title_album_artist_shoutcast + ")";
                } else {
                    title_album_artist_shoutcast = title;
                }

                String location = title_album_artist_shoutcast;
                if (audioItem.isRemote()) {
                    if (title_album_artist_shoutcast.length() > 0) {
                        location = title_album_artist_shoutcast + " ";
                    }

                    location = location + audioItem.uri;
                }

                descr = location;
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    descr = audioItem.uri;
                } else {
                    descr = "";
                }
            }
        }

        // The description always passes through the listening_to format string, even when it is
        // empty.
        final String listeningTo = getString(R.string.listening_to, descr);
        return listeningTo;
    }

    /**
     * Runs a ringtone, notification or alarm save once storage write permission is held, or asks
     * for the permission first. saveType 1, 2 and 3 become ringtone types 1, 2 and 4 for
     * setAsRingtone. The same saveType serves as the permission request code, so
     * onRequestPermissionsResult can resume the matching save.
     */
    private void saveWithPermission(final int saveType, final int track) {
        // The pending pair is stored first, so a grant that arrives later still knows which save
        // and which track to run.
        pendingRequestCode = saveType;
        pendingRequestType = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user sees it first, and only OK goes on
            // to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Declining or dismissing clears the pending request, so a later grant sets
                            // nothing.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio71261.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            } else {
                // No rationale is needed, so the request goes straight out with the save type as
                // its code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        saveType);
            }
        } else {
            // The permission is already held, so the save runs now and the pending pair is
            // cleared.
            int codeToSet;
            switch (saveType) {
                case 1:
                    setAsRingtone(track, 1);
                    break;
                case 2:
                    codeToSet = 2;
                    setAsRingtone(track, codeToSet);
                    break;
                // An alarm save uses ringtone type 4, which matches getSoundTypeName.
                case 3:
                    codeToSet = 4;
                    setAsRingtone(track, codeToSet);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, accepting a
     * copy up to maxAgeMillis old. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to playlistReceiver. Callers pass 86400000 ms, which is 24
     * hours, or 0 from onCreate while track info is showing or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String action = "com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager" + ".action.LOAD";
        Class managerClass = Audio71261_PlaylistManager.class;
        Intent loadIntent = new Intent(action, null, this, managerClass);
        String filename = "Audio71261" + "_playlist.json";
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        String extraName = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
        loadIntent.putExtra(extraName, maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Fills the track info fields for dialog 2. With real metadata, the stream title sits a blank
     * line below the item title, and the stream block lists status, current and unique listeners,
     * peak, maximum and bitrate on separate lines. Without metadata only the title is used and the
     * stream block is empty. Artist, album and year are always cleared, so those rows stay hidden.
     */
    private void populateTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        String description;
        String streamInfo;
        // TrackMetadata.empty() is compared by reference, so only that exact object counts as
        // having no metadata.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (trackMetadata.getStreamTitle().length() > 0) {
                description = audioItem.title + separator + separator + trackMetadata.getStreamTitle();
            } else {
                description = audioItem.title;
            }
            this.trackInfoTitle = description;

            streamInfo = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + separator + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        } else {
            description = audioItem.title;
            this.trackInfoTitle = description;
            streamInfo = "";
        }

        this.trackInfoShoutcast = streamInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a metadata fetch. It clears the running task and the pending item, then, on the
     * handler's thread, closes the progress dialog and opens the info dialog with the data.
     * Clearing pendingItem first keeps onSaveInstanceState from saving a fetch that has already
     * finished.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        // removeDialog drops the managed progress dialog instead of merely hiding
                        // it, so it is not kept or restored.
                        removeDialog(3);
                        Audio71261.this.populateTrackInfo(item, meta);
                        // The info dialog opens scrolled to the top for each new track.
                        Audio71261.this.trackInfoScrollY = 0;
                        Audio71261.this.showingTrackInfo = true;
                        Audio71261.this.showDialog(2);
                        Audio71261.this.isNewMetadataUrl(item.uri);
                    }
                }
            );
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable with the inactive tint. SHUFFLE keeps the current
     * drawable and uses the active tint. Any other value gets the plain drawable and the inactive
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iconColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    iconColor = this.activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the icon,
     * stores the choice under PLAYLIST_MODE and shows the toast if one is given. The service's
     * list is shuffled only when hasSameOrder is false, so a list that already shares the freshly
     * shuffled order keeps it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            boolean sameList;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                sameList = false;
                if (this.playlist != null) {
                    sameList = audioPlaylist.hasSameOrder(this.playlist);
                }

                if (!sameList) {
                    audioPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right
                // afterwards.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint. ONE_TRACK switches to the
     * repeat-one drawable and ALL_TRACKS uses the plain one, and both end with the active tint
     * applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iconColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iconColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the icon, stores the
     * mode under REPEAT_MODE and shows the toast if one is given. The service gets the mode
     * through its own setter, not through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * Both buttons share onOk, so that listener must branch on which button was pressed. Back or a
     * touch outside goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
    }

    /**
     * The pause button shows only while playing on this playlist; otherwise the play button shows.
     * Example: with another screen's list playing, visible is false and this screen offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = false;
        if (isPlaying) {
            if (this.isPlayingThisPlaylist()) {
                visible = true;
            } else {
                visible = false;
            }
        } else {
            visible = false;
        }

        // The buttons are looked up lazily because they live in the layout inflated from the
        // controls stub.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // True if the cached file for this path exists on disk.
    private boolean isCachedFile(String path) {
        // A null or empty name counts as not cached. The cache service turns the name into the
        // full path that is checked.
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * True when url is non-null and differs from the last fetched stream url. A null url never
     * counts as new.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(this.lastMetadataUrl);
    }

    /**
     * Stores the save as pending and offers the system screen for modifying system settings. When
     * that screen returns with code 50, onActivityResult checks canWrite again and resumes through
     * saveWithPermission. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int saveType, final int track) {
        this.pendingRequestCode = saveType;
        this.pendingRequestType = track;
        this.showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package uri takes the user straight to this app's entry in that
                            // settings screen.
                            intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                            Audio71261.this.startActivityForResult(intent, 50);
                            return;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                    }
                    Audio71261.this.pendingRequestCode = -1;
                    Audio71261.this.pendingRequestType = -1;
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio71261.this.pendingRequestCode = -1;
                    Audio71261.this.pendingRequestType = -1;
                }
            });
    }

    // Toggles the current time label to make it blink while paused.
    Runnable blinkRunnable = new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each tick, so the label alternates between visible and
                // invisible on successive ticks.
                blinkVisible = !blinkVisible;
            }
        }
    };
    /**
     * BlinkTimer drives blinkRunnable. startBlink and stopBlink are the only calls that control it
     * here.
     */
    BlinkTimer blinkHelper = new BlinkTimer(this.blinkRunnable);
    /**
     * Moves the seek bar and the current time to the service's position, then posts itself again
     * after 1000 ms while the service is playing. Once playback stops, the chain ends. A position
     * of -1 shows as 0:00.
     */
    Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gives newPlaylist to the service while keeping the service's current track. If the service's
     * list differs from this.playlist and does not match newPlaylist, nothing changes. Otherwise
     * the current index comes from the service's list while it still points at the service's
     * current item; if not, the item is looked up in newPlaylist by item and then by uri. An
     * invalid index is not applied.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            int currentTrack;
            if (audioPlaylist != null) {
                AudioItem currentAudio;
                Playlist.prepare();
                if (!audioPlaylist.isEqualTo(this.playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service's list is at index 3 but that slot no longer holds the
                    // service's current item. The item is looked up in newPlaylist, found at 5 by
                    // uri, and 5 becomes current.
                    currentTrack = audioPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack),
                            this.audioService.getCurrentItem())) {
                        currentAudio = this.audioService.getCurrentItem();
                        if (currentAudio != null) {
                            currentTrack = newPlaylist.indexOf(currentAudio);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentAudio.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The service's state is copied in so the new list shows playing or paused
                // correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Only drags by the user seek, and only while the service plays this playlist. With a service
     * bound, the time label follows the drag either way.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    // The label updates even when no seek is sent, so dragging on another screen's
                    // list still shows the time picked.
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * One Toast is reused with its text replaced. Empty text shows
     * nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given: the active tint then comes from the toolbar theme's
     * primary colour, if that theme attribute resolves. The inactive tint starts equal to the
     * active one and is derived from it when the theme resolves. The transport buttons, title and
     * times get the active tint; shuffle and repeat get the inactive one.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks the request, then asks SetRingtoneService to save a track as ringtone (1),
     * notification (2) or alarm (4) sound. The checks run in order: external storage mounted,
     * playlist present, valid index holding an item, not a live stream. Each failure shows its own
     * toast and stops.
     */
    private void setAsRingtone(int track, int ringtoneType) {

        if (!isStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(track)) {
            audioItem = playlist.getItem(track);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A device without a phone radio cannot take a ringtone, but notification and alarm sounds
        // still go ahead.
        if (hasTelephony() || ringtoneType != 1) {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
            ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily; if it is missing, the call does nothing.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts track n on the service. It marks n as current, takes the item from the adapter and,
     * when both the item and a service exist, gives the service this playlist and starts a play
     * intent with TRACK_INDEX n. Without a service only the current index moves.
     */
    private void playTrack(int n) {
        Playlist playList = this.playlist;
        if (playList != null) {
            playList.setCurrentIndex(n);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(n);
        }

        if (audioItem != null) {
            AudioService service = this.audioService;
            if (service != null) {
                service.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                String playAction = this.audioService.getPlayAction();
                Intent playIntent = new Intent(playAction, null, this, this.audioService.getClass());
                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", n);
                this.startService(playIntent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                this.trackTitleView = null;
                // When not bound, the play intent is also used to bind, so the connection callback
                // refreshes the UI. When bound, updateUi runs now.
                if (!this.serviceBound) {
                    this.serviceStarted = true;
                    this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateUi();
                }
            }
        }

    }

    /**
     * The view is looked up lazily; if it is missing, the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Maps ringtone types to labels: 1 is ringtone, 2 notification sound and 4 alarm sound. Any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * statusText is set even when the view is missing, so later checks and the saved state still
     * see the text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            // Play gives this playlist to the service and starts at its current index, or at 0
            // without a playlist. Without a service it does nothing.
            if (id == R.id.play) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    String playAction = this.audioService.getPlayAction();
                    Intent playIntent = new Intent(playAction, null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    Playlist audio_playlist = this.playlist;
                    if (audio_playlist != null) {
                        trackIndex = audio_playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                            0);
                    this.startService(playIntent);
                    Audio71261.getEventKey();
                    this.getActivityTitleForAnalytics();
                } else {
                    return;
                }
            } else if (id == R.id.pause) {
                AudioService service = this.audioService;
                if (service != null) {
                    String pauseActionString = service.getPauseAction();
                    Intent pauseIntent = new Intent(pauseActionString, null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                } else {
                    return;
                }
            } else if (id == R.id.stop) {
                AudioService service = this.audioService;
                if (service != null) {
                    String stopActionString = service.getStopAction();
                    Intent stopServiceIntent = new Intent(stopActionString, null, this, this.audioService.getClass());
                    this.startService(stopServiceIntent);
                } else {
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go through the service.
                // Otherwise only the activity's current index moves and the list is redrawn, with
                // no playback.
                if (isPlayingThisPlaylist()) {
                    AudioService service = this.audioService;
                    String prevActionString = service.getPreviousAction();
                    Intent prevServiceActionIntent = new Intent(prevActionString, null, this, this.audioService.getClass());
                    this.startService(prevServiceActionIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    AudioService service = this.audioService;
                    String nextActionString = service.getNextAction();
                    Intent nextActionIntent = new Intent(nextActionString, null, this, this.audioService.getClass());
                    this.startService(nextActionIntent);
                } else if (this.playlist != null) {
                    // A next without playback advances with the MANUAL reason.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                // new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }

    }

    /**
     * Each context item carries the row position as its item id and the action as its group id; -1
     * as the id means no position, and such items go to the base class. Group 6 opens track info,
     * 1 to 3 save the track as a sound, 4 shares it, and 11 to 19 drive caching and playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        String descr;
        String shareTitle;
        AudioItem track;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent serviceIntent;
                switch (groupId) {
                    case 1:
                        if (this.ringtoneMenuEnabled) {

                            // Access to write system settings is needed before storage permission.
                            // Without it the system settings screen is offered first.
                            if (canWriteSettings()) {
                                this.saveWithPermission(1, position);
                            } else {
                                this.requestWriteSettingsPermission(1, position);
                            }
                        }
                        return true;
                    case 2:
                        if (this.notificationMenuEnabled) {

                            if (canWriteSettings()) {
                                this.saveWithPermission(2, position);
                            } else {
                                this.requestWriteSettingsPermission(2, position);
                            }
                        }
                        return true;
                    case 3:
                        if (this.alarmMenuEnabled) {

                            if (canWriteSettings()) {
                                this.saveWithPermission(3, position);
                            } else {
                                this.requestWriteSettingsPermission(3, position);
                            }
                        }
                        return true;
                    case 4:
                        if (this.shareMenuEnabled) {
                            shareIntent = null;
                            if (this.playlist != null) {
                                track = this.playlist.getItem(position);
                                if (track != null) {
                                    descr = this.describeTrack(track);
                                    // An empty description falls back to "listening to" with the
                                    // app name.
                                    if (descr.length() == 0) {
                                        shareTitle = AppInfo.getAppName(this, this.appNameResId);
                                        descr = this.getString(R.string.listening_to, shareTitle);
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", descr);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        return true;
                    case 11:
                        if (this.playlist != null) {
                            track = this.playlist.getItem(position);
                            if (track != null) {
                                if (track.isDownloadable()) {
                                    if (!track.type.isLiveStream()) {
                                        // Fresh request codes keep each PendingIntent separate,
                                        // since PendingIntents that differ only in their extras
                                        // would be matched to an existing one.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = track.title;
                                        String playActionString = "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY";
                                        Class audioServiceClass = AudioService.class;
                                        Intent playServiceIntent = new Intent(playActionString, null, this, audioServiceClass);
                                        playServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                                        playServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        String playlistManagerActionPrefix = Audio71261_PlaylistManager.getPrefix();
                                        playServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerActionPrefix);
                                        if (title != null && !title.isEmpty()) {
                                            playServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                                        }

                                        String playlistFilename = "Audio71261" + "_playlist.json";
                                        Intent loadIntent = Audio71261_PlaylistManager.createLoadIntent(this, playlistFilename);
                                        int loadRequestCode = IdGenerator.next();

                                        // Lets the audio service reload the playlist when it starts playback on its own.
                                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                                        playServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                        String audioItemURL = track.uri;

                                        // The play intent is wrapped so the cache service can
                                        // start playback once the download finishes. Without a
                                        // bound cache service, the same request goes out as an
                                        // intent with AUTOPLAY set.
                                        PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                                        if (resultIntent != null) {
                                            if (cacheService != null) {
                                                cacheService.download(audioItemURL, false, true, resultIntent);
                                            } else {
                                                String cacheActionDownload = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD";
                                                Context audioCacheContext = this.getApplicationContext();
                                                Class cacheServiceClass = AudioCacheService.class;
                                                Intent cacheDownloadIntent = new Intent(cacheActionDownload, null, audioCacheContext, cacheServiceClass);
                                                cacheDownloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItemURL);
                                                cacheDownloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                                cacheDownloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", resultIntent);
                                                startService(cacheDownloadIntent);
                                            }
                                            Audio71261.getEventKey();
                                            this.getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        return true;
                    case 12:
                        if (this.playlist != null) {
                            track = this.playlist.getItem(position);
                            if (track != null) {
                                if (track.isDownloadable()) {
                                    if (!track.type.isLiveStream()) {
                                        // Download without auto-play, through the bound cache
                                        // service or else by an intent with AUTOPLAY false.
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadSimple(track.uri);
                                        } else {
                                            String downloadAction = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD";
                                            Context ctx = this.getApplicationContext();
                                            Class<AudioCacheService> cls_type = AudioCacheService.class;
                                            serviceIntent = new Intent(downloadAction, null, ctx, cls_type);
                                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                            this.startService(serviceIntent);
                                        }
                                    }
                                }
                            }
                        }
                        return true;
                    case 13:
                        if (this.playlist != null) {
                            // Cancelling needs a bound cache service; without one nothing happens.
                            if (this.cacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    this.cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        // Both groups play the row's track, as a tap on the row does.
                        this.playTrack(position);
                        Audio71261.getEventKey();
                        this.getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        if (this.audioService != null) {
                            if (this.playlist != null) {
                                // Pause and stop act only when the service plays this list and the
                                // row is its current track.
                                boolean isPlayingAndhere = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

                                if (isPlayingAndhere) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoStart(false);
                                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(serviceIntent);
                                }
                            }
                        }
                        return true;
                    case 17:
                        if (this.audioService != null) {
                            if (this.playlist != null) {
                                boolean isPlayingAndhere = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                                if (isPlayingAndhere) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoStart(false);
                                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(serviceIntent);
                                }
                            }
                        }
                        return true;
                    case 18:
                        if (this.audioService != null) {
                            if (this.playlist != null) {
                                boolean isPlayingAndhere = false;
                                if (this.playlist.matches(this.audioService.getPlaylist())) {
                                    isPlayingAndhere = this.playlist.isCurrentIndex(position);
                                }

                                // Rewind: the current track seeks to 0 and its saved progress is
                                // cleared. For any other track only the saved progress is cleared,
                                // which needs the cache service.
                                boolean reset = false;
                                if (isPlayingAndhere) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoStart(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                                    }
                                    reset = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                                    reset = true;
                                }

                                if (reset) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        return true;
                    case 19:
                        if (this.playlist != null) {
                            track = this.playlist.getItem(position);
                            if (track != null) {
                                if (this.cacheService != null) {
                                    // Removes the cached copy, by intent when the cache service is
                                    // not bound.
                                    this.cacheService.delete(track.uri);
                                } else {
                                    String serviceAction = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE";
                                    Context context = this.getApplicationContext();
                                    Class class_type = AudioCacheService.class;
                                    shareIntent = new Intent(serviceAction, null, context, class_type);
                                    shareIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                                    startService(shareIntent);
                                }
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                // Track info keeps the item as pendingItem and shows dialog 3; its onPrepareDialog
                // starts the metadata fetch.
                if (this.playlist != null) {
                    track = this.playlist.getItem(position);
                    if (track != null) {
                        this.pendingItem = track;
                        this.showDialog(3);
                    }
                }

                return true;
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and refresh state, decides on
     * auto-play and starts getting the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio71261_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated view keep the id it has in its layout.
            controlsStub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, the controls area is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((android.view.View.OnClickListener) this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((android.view.View.OnClickListener) this);
        }
        ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener((android.view.View.OnClickListener) this);
        }
        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener((android.view.View.OnClickListener) this);
        }
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener((android.view.View.OnClickListener) this);
        }
        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener((android.view.View.OnClickListener) this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip a full relayout when only row contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending = false;
        // A saved state means recreation. Track info, any running fetch, the title and the refresh
        // flags come back under the keys written in onSaveInstanceState.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastMetadataUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = this.getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // The AutoPlayTrack extra counts only on a fresh start, so recreation does not replay
            // it.
            this.autoPlayTrack = bundle == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is pending only on a fresh start that did not come from a
        // notification.
        boolean autoPlayEnabled = false;
        if (bundle == null) {
            if (!fromNotification)
                autoPlayEnabled = true;
        }
        this.autoPlayPending = autoPlayEnabled;
        // If the manager is not already loading, an expandable list is loaded from its saved file
        // and keeps the refresh item. Any other list is built directly from the resource arrays
        // and shown at once.
        if (!Audio71261_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71261_track_types,
                    R.array.Audio71261_track_files);
            if (this.playlistExpandable) {
                // 86400000 ms is 24 hours. With track info showing or pending, the age limit is 0.
                long maxPlaylistAgeMillisecs = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                this.refreshNeeded = true;
                this.loadPlaylist(maxPlaylistAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String _id = "Audio71261/playlist_496147_504518_71261";
                expander.id = _id;
                expander = expander.fromResources(this, R.array.Audio71261_track_files, R.array.Audio71261_track_titles, R.array.Audio71261_track_descriptions, R.array.Audio71261_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                expander.repeatMode = repeatMode;
                String _callerClassName = this.getClass().getName();
                expander.ownerClassName = _callerClassName;
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, only the flags are set here; the list arrives later
            // through playlistReceiver.
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio71261_track_types, R.array.Audio71261_track_files);
                this.playlistExpandable = expandable;
                this.refreshNeeded = expandable;
            }
            if (Audio71261_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad loads into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // The tints start from the theme, and onToolbarSwatchReady may replace them later.
        this.applyThemeColor(-1);

    }

    /**
     * Dialog 3 is the indeterminate progress shown while metadata loads, and cancelling it cancels
     * the fetch. Dialog 2 shows track info; OK or cancel clears showingTrackInfo so
     * onSaveInstanceState records it as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a fetch runs; with none, the dialog simply
                        // closes.
                        if (Audio71261.this.currentTask != null) {
                            Audio71261.this.currentTask.cancel(true);
                            Audio71261.this.currentTask = null;
                            Audio71261.this.pendingItem = null;
                            Audio71261.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int n) {
                                Audio71261.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio71261.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share and refresh items are kept or removed by flags. A spinner that was asked for
     * before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch, clears the pending item and the blink, and drops the service
     * reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingItem = null;
        stopBlink();
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        Intent shareIntent;
        String titleString;
        String infoString;
        Intent serviceIntent;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first, so the list returns to the same row after
                // expansion.
                this.saveScroll();
                this.startPlaylistExpand();
                Audio71261.getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    String stopString = this.audioService.getStopAction();
                    serviceIntent = new Intent(stopString, null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                infoString = "";
                // Share text prefers the service's now-playing text unless it is the no-track
                // text, and adds the uri for a remote item. It then falls back to a description of
                // this list's current track, and finally to the app name.
                boolean hasTrack = this.audioService != null && this.audioService.hasTrack();
                if (hasTrack) {
                    titleString = this.audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0 && !titleString.equals(this.getString(R.string.no_track))) {
                        infoString = this.getString(R.string.listening_to, titleString);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (infoString.length() > 0) {
                            infoString = infoString + " ";
                        }

                        infoString = infoString + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    infoString = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (infoString.length() == 0) {
                    String appName = AppInfo.getAppName(this, this.appNameResId);
                    infoString = this.getString(R.string.listening_to, appName);
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", infoString);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeat, null);
                    handled = true;
                }

                break;
            }
            // The shuffle items leave handled false, so the base class also sees them after the
            // mode is set.
            case R.id.shuffle_mode_on: {
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            }
            default:
                break;
        }

        if (handled || super.onOptionsItemSelected(item)) {
            handled = true;
            return handled;
        }

        handled = false;
        return handled;
    }

    /**
     * Saves the list's scroll position and clears configChanging, which
     * onRetainCustomNonConfigurationInstance set.
     */
    @Override
    public void onPause() {

        super.onPause();
        this.saveScroll();
        this.configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. In dialog 2 each
     * optional row, with its heading, line and text, is shown only when its field is non-empty,
     * and an empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View artistRowHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistRowHeading != null) {
                    artistRowHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistRowHeading != null) {
                    artistRowHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumRowHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumRowHeading != null) {
                    albumRowHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumRowHeading != null) {
                    albumRowHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearRowHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLineHeading = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearRowHeading != null) {
                    yearRowHeading.setVisibility(View.VISIBLE);
                }
                if (yearLineHeading != null) {
                    yearLineHeading.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearRowHeading != null) {
                    yearRowHeading.setVisibility(View.GONE);
                }
                if (yearLineHeading != null) {
                    yearLineHeading.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastRowHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineHeading = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastRowHeading != null) {
                    shoutcastRowHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineHeading != null) {
                    shoutcastLineHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastRowHeading != null) {
                    shoutcastRowHeading.setVisibility(View.GONE);
                }
                if (shoutcastLineHeading != null) {
                    shoutcastLineHeading.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionRowHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineHeading = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionRowHeading != null) {
                    descriptionRowHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLineHeading != null) {
                    descriptionLineHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the text has been laid out, which
                    // brings back the saved offset.
                    ScrollView infoScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (infoScrollView != null) {
                        final ScrollView scrollView = infoScrollView;
                        infoScrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio71261.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionRowHeading != null) {
                    descriptionRowHeading.setVisibility(View.GONE);
                }
                if (descriptionLineHeading != null) {
                    descriptionLineHeading.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (id != 3) {
            return;
        }

        // For dialog 3, a live stream gets a StreamInfoTask only when its uri differs from the
        // last fetched one; otherwise empty metadata is shown at once. An asset is opened through
        // AssetManager, inside the playlist folder when one is set. Any other item is read as a
        // file.
        if (this.pendingItem != null) {
            final AudioItem actionItem = this.pendingItem;
            if (actionItem.type.isLiveStream()) {
                if (this.isNewMetadataUrl(actionItem.uri)) {
                    this.pendingItem = actionItem;
                    StreamInfoTask task = new StreamInfoTask(new Audio71261MetadataListener(this, actionItem));
                    this.currentTask = task;
                    task.execute(new String[]{actionItem.uri});
                } else {
                    this.showTrackInfo(actionItem, TrackMetadata.empty());
                }
                return;
            }

            this.pendingItem = actionItem;
            TrackInfoCallback listener = new Audio71261TrackInfoLoadedCallback(this, actionItem);

            if (actionItem.isAsset()) {
                AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                this.currentTask = metadataTask;
                try {
                    String filename = actionItem.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                    // folder leaves "a.mp3".
                    String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                    metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    this.currentTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio71261.this.removeDialog(3);
                            }
                        });
                    }
                }
                return;
            }
            FileMetadataTask metadataTask = new FileMetadataTask(listener);
            this.currentTask = metadataTask;
            metadataTask.execute(new String[]{actionItem.uri});
        } else if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio71261.this.removeDialog(3);
                }
            });
        }
    }

    /**
     * Each time the menu opens, this checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            MenuItem selectedMenuItem;
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int menuId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                selectedMenuItem = submenu.findItem(menuId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            MenuItem selectedMenuItem;
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                selectedMenuItem = submenu.findItem(repeatMenuId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        boolean superResult = super.onPrepareOptionsMenu(menu);
        return superResult;
    }

    /**
     * The request codes are the save types from saveWithPermission: 1 leads to ringtone type 1, 2
     * to 2 and 3 to 4. The pending pair is cleared whatever the result, and a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * For expandable lists, returning to the screen checks the manager's status. EXPANDED starts a
     * new expansion and returns; SAVED reloads a copy up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71261_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is measured again
     * only while the dialog is showing; otherwise the stored offset is left out.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // lastMetadataUrl is stored under the LastBad7Html key, which onCreate reads.
        bundle.putString("LastBad7Html", this.lastMetadataUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once per start, registers the audio, ringtone and playlist receivers
     * on the local broadcast manager, each only if not yet registered, and refreshes the UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The preferred player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            String action = "com.pridetia.quranaudiolengkap30juz" + ".audio.action.START";
            Intent serviceIntent = new Intent(action, null, this, AudioService.class);
            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz" + ".broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService" + ".RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio71261.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updateUi();
    }

    /**
     * Reverses onStart. It saves an expandable list unless the manager is already saving, cancels
     * the cache pass, unbinds, unregisters the receivers and drops the cached views so they are
     * looked up again on return.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio71261_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropped views are looked up again by the lazy setters and by updateUi.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls background unchanged. The text colour becomes the active
     * tint, where -1 means the theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int defaultTextColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controlsBar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(defaultTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds an empty playlist shell with this screen's id, source, modes and owner, makes it the
     * manager's current list, and asks the manager to expand it from the four resource arrays and
     * save it afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz" + ".Audio71261.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71261_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String _id = "Audio71261/playlist_496147_504518_71261";
        expander.id = _id;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        expander.repeatMode = repeatMode;
        String _callerClassName = this.getClass().getName();
        expander.ownerClassName = _callerClassName;
        Audio71261_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz" + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio71261_track_files);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz" + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71261_track_titles);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71261_track_descriptions);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71261_track_types);
        String _filename = "Audio71261" + "_playlist.json";
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz" + ".PlaylistManager.extra.FILENAME", _filename);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later swaps in the current playlist, then restores
     * the saved scroll. With a service bound, it carries out a pending auto-play: the intent's
     * track when set, else track 0. Playback starts only if the service is stopped, or paused on
     * another list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71261));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScroll();
        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingPlaylist = this.playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean playingPlaylist = this.playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    this.playTrack(0);
                }
            }

            // This runs after either branch, so a pending track-0 request is dropped once an
            // explicit track has been handled.
            autoPlayPending = false;
        }
    }

    /**
     * The repeat and shuffle choices live in this named file. The scroll state goes to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. The playlist's mode, then the service's, then OFF are used only when
     * loadRepeatMode returns null, and that happens only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The stored mode wins. The playlist's mode, then the service's, then SEQUENTIAL are used only
     * when loadShuffleMode returns null, and that happens only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Defaults to OFF when nothing is stored. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = this.getPrefs();
        Playlist.RepeatMode repeatMode = settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return shuffleMode;
    }

    /**
     * Scrolls to the row that saveScroll stored, or to 0 when nothing is stored.
     */
    private void restoreScroll() {
        SharedPreferences audioActivityState = this.getPreferences(Context.MODE_PRIVATE);
        if (audioActivityState != null) {
            int scrollPosition = audioActivityState.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * list's playback state and current index.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int lastScrollPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastScrollPos == -1) lastScrollPos = 0;
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastScrollPos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist matches this screen's. Most UI updates
     * and broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylistPlaying = false;
        if (this.audioService != null && this.playlist != null) {
            thisPlaylistPlaying = this.playlist.matches(this.audioService.getPlaylist());
        }

        return thisPlaylistPlaying;
    }

    /**
     * Below API level M the check is skipped and the result is true; from M on,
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
     * A missing TelephonyManager counts as telephony; otherwise any phone type except NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the mounted state counts, so read-only or removed storage returns false.
     */
    private static boolean isStorageMounted() {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            return false;
        }
        return true;
    }

    // Animates the refresh item now, or remembers to do so once the menu exists.
    private void startRefreshAnimation() {
        // Expanding the action view shows the spinner. Without the item, refreshSpinning makes
        // onCreateOptionsMenu start it later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    /**
     * Collapses the spinner if the menu item exists, and clears any spinner request still waiting
     * for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Brings the controls in line with the service. With a bound service on this playlist and a
     * track loaded, the seek bar is enabled and takes its max from the duration, along with the
     * position and times, the title when none is showing, and the progress updater while playing.
     * Otherwise everything resets: the bar is disabled, the times read 0:00, the title shows no
     * track, the blink stops and the list is redrawn.
     */
    private void updateUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                String current;
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when the view has not been found
                    // yet or the label shows nothing real.
                    if (this.trackTitleView == null || (this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        current = "0:00";
                    }
                    this.setCurrentTime(current);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(this.seekBarChangeListener);
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            String nonetrack = this.getString(R.string.no_track);
            this.setTrackTitle(nonetrack);
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed to the manager before the SAVE intent goes out, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        String action = "com.pridetia.quranaudiolengkap30juz.Audio71261.PlaylistManager.action.SAVE";
        Class cls = Audio71261_PlaylistManager.class;
        Intent serviceIntent = new Intent(action, null, this, cls);
        String filename = "Audio71261" + "_playlist.json";
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        Audio71261_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Starts the pause blink of the current time label.
     */
    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the blink and makes the label visible again, so a blink never leaves it hidden. It
     * does nothing until currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (blinkHelper != null) {
            if (this.currentTimeView != null) {
                blinkHelper.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions are ignored; a tap on any row plays that track.
     */
    @Override
    public final void onItemClick(int n) {
        if (n < 0) return;
        this.playTrack(n);
        Audio71261.getEventKey();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio71261_activity_title);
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
        // The parent activity class names come from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only code 50, from requestWriteSettingsPermission, is handled. With write access granted and
     * a save pending, the save resumes through saveWithPermission; without access the pending pair
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.saveWithPermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adds one item for each enabled action, with the row position as item id and group ids that
     * onContextItemSelected matches: 6 info, 1 ringtone (phones only), 2 notification, 3 alarm, 4
     * share. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(position)) return;
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Supplies the audio_main layout whose views onCreate and the control helpers look up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}

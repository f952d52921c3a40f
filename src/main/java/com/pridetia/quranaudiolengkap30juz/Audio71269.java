/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives the bound AudioService through play, pause, seek, shuffle and repeat controls. onCreate
 * either builds the playlist at once from resource arrays or asks Audio71269_PlaylistManager to
 * load or expand it. The result comes back as a local broadcast handled by
 * PlaylistManagerReceiver. onStart binds the player and registers the receivers, and onStop undoes
 * both. Player broadcasts then keep the seek bar, times, title and buttons current. Most UI
 * updates are gated by isPlayingThisPlaylist, so a service busy with another playlist leaves this
 * screen at its idle display. The track context menu sets sounds, shares, shows track info and
 * manages cached downloads.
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
 * The activity is its own click listener for the transport buttons. It is also the item-click and
 * context-menu listener that refreshList passes to PlaylistAdapter, so row taps arrive in
 * onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio71269 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the LocalBroadcastManager in onStart for the player's STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR actions, and
     * unregistered in onStop. It mirrors the service's state into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service is unbound or is playing a playlist that
            // does not match this one, so another screen's playback never moves this seek bar or
            // title.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state_name = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is absent.
                // The extra must therefore always carry a constant's exact name.
                switch (AudioService.PlaybackState.valueOf(state_name)) {
                    // Paused shows the play button and starts the blinker, which toggles the
                    // current-time text until stopBlinking runs on the next Playing, Preparing or
                    // Stopped state.
                    case Paused:
                        Audio71269.this.updatePlayPauseButtons(false);
                        if (Audio71269.this.blinker != null) {
                            Audio71269.this.blinker.start();
                        }
                        break;
                    // updatePlaybackUi reloads the seek bar maximum, the title and the times from
                    // the service, and it posts progressUpdater, which keeps moving the bar each
                    // second while playing.
                    case Playing:
                        Audio71269.this.updatePlaybackUi();
                        Audio71269.this.updatePlayPauseButtons(true);
                        Audio71269.this.stopBlinking();
                        break;
                    // While preparing, the pause button is already shown and the bar and time are
                    // reset to zero, so the previous track's position does not linger before the
                    // new one starts.
                    case Preparing:
                        if (Audio71269.this.playerService != null) {
                            Audio71269.this.setTrackTitle(Audio71269.this.playerService.getNowPlayingText());
                        }
                        Audio71269.this.updatePlayPauseButtons(true);
                        Audio71269.this.stopBlinking();
                        if (Audio71269.this.seekBar != null) {
                            Audio71269.this.seekBar.setProgress(0);
                        }
                        Audio71269.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so a broadcast can arrive with it null
                        // and it is looked up again before being reset.
                        if (Audio71269.this.seekBar == null) {
                            Audio71269.this.seekBar = (SeekBar) Audio71269.this.findViewById(R.id.seekbar);
                        }
                        if (Audio71269.this.seekBar != null) {
                            Audio71269.this.seekBar.setProgress(0);
                        }
                        Audio71269.this.setCurrentTimeText("0:00");
                        Audio71269.this.updatePlayPauseButtons(false);
                        Audio71269.this.stopBlinking();
                        // The title is blanked when stopping, except when it already holds the
                        // no_track placeholder, which is kept as it is.
                        if (Audio71269.this.statusText != null && !Audio71269.this.statusText.equals(Audio71269.this.getString(R.string.no_track))) {
                            Audio71269.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every row is redrawn after any state change, whatever the state was.
                RecyclerView.Adapter adapter = Audio71269.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar maximum, which
                // updatePlaybackUi sets from getDuration, so it can be put straight into
                // setProgress. A missing extra gives 0.
                if (Audio71269.this.seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    Audio71269.this.seekBar.setProgress(position);
                    Audio71269.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A real text that
                // arrives while the service is stopped is blanked, unless the title already shows
                // the placeholder, which is the same rule the Stopped state applies.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio71269.this.playerService != null && Audio71269.this.playerService.getState() == AudioService.PlaybackState.Stopped
                            && Audio71269.this.statusText != null
                            && !Audio71269.this.statusText.equals(Audio71269.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio71269.this.getString(R.string.no_track);
                }
                Audio71269.this.setTrackTitle(nowPlaying);
                return;
            }
            // Of the remaining actions only ERROR changes anything: its message, when present,
            // replaces the track title. TRACK_CHANGED passes through with no effect here.
            if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio71269.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the outcome broadcasts of Audio71269_PlaylistManager, the service started by
     * loadPlaylist, expandPlaylist and savePlaylist. LOADED and EXPANDED adopt the manager's
     * playlist. NOT_LOADED falls back to expanding from the resource arrays. EXPANDED and an
     * ERROR_EXPANDING status both collapse the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameList;
                // sameList is worked out before the playlist field is replaced. It is false when
                // no service is bound, or when the service holds a playlist that does not match
                // the old one. It is true when the service has no playlist or a matching one. For
                // example, a bound service with a null playlist gives true, so the new instance is
                // pushed to it below.
                if (Audio71269.this.playerService == null || (Audio71269.this.playerService.getPlaylist() != null && !Audio71269.this.playerService.getPlaylist().matches(Audio71269.this.playlist))) {
                    sameList = false;
                } else {
                    sameList = true;
                }
                // The modes are read before the swap because getRepeatMode and getShuffleMode can
                // fall back to this.playlist. The loaded playlist then takes the user's current
                // modes in place of whatever it was stored with.
                Playlist.RepeatMode repeatMode = Audio71269.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71269.this.getShuffleMode();
                // The manager passes the loaded playlist through its static current-playlist slot,
                // not through the intent, so a null here means no playlist is available and
                // nothing is changed.
                Playlist currentPlaylist = Audio71269_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio71269.this.playlist = currentPlaylist;
                    Audio71269.this.playlist.repeatMode = repeatMode;
                    Audio71269.this.playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService copies the service's current track index and
                    // playback state onto the new instance, so the highlighted row survives the
                    // reload.
                    Audio71269.this.attachPlaylistToService(Audio71269.this.playlist);
                    Audio71269.this.refreshList();
                    Audio71269.this.updateShuffleIcon(Audio71269.this.getShuffleMode());
                    Audio71269.this.updateRepeatIcon(Audio71269.this.getRepeatMode());
                    // savePlaylist also puts this.playlist back into the manager's static slot
                    // before starting the SAVE action.
                    Audio71269.this.savePlaylist();
                    // When the service was idle or on this playlist, it is pointed at the new
                    // instance, with startIndex reset to 0.
                    if (sameList) {
                        Audio71269.this.playerService.setPlaylist(Audio71269.this.playlist);
                        Audio71269.this.playerService.startIndex = 0;
                    }
                    Audio71269.this.updatePlaybackUi();
                    // The blinker is restarted when the service is paused on this playlist, so the
                    // blinking current time shows as it would after a Paused state broadcast.
                    if (Audio71269.this.playerService != null && Audio71269.this.isPlayingThisPlaylist() && Audio71269.this.playerService.getState() == AudioService.PlaybackState.Paused && Audio71269.this.blinker != null) {
                        Audio71269.this.blinker.start();
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reported no usable stored playlist, so it is rebuilt from the
                // resource arrays. expandPlaylist also shows the refresh spinner until EXPANDED or
                // an error arrives.
                Audio71269.this.expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED. There is no savePlaylist here because
                // expandPlaylist asks the manager to save after expanding, and no playback UI
                // update or blinker restart.
                boolean sameList;
                if (Audio71269.this.playerService == null || (Audio71269.this.playerService.getPlaylist() != null && !Audio71269.this.playerService.getPlaylist().matches(Audio71269.this.playlist))) {
                    sameList = false;
                } else {
                    sameList = true;
                }
                Playlist.RepeatMode repeatMode = Audio71269.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71269.this.getShuffleMode();
                Playlist currentPlaylist = Audio71269_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio71269.this.playlist = currentPlaylist;
                    Audio71269.this.playlist.repeatMode = repeatMode;
                    Audio71269.this.playlist.shuffleMode = shuffleMode;
                    Audio71269.this.attachPlaylistToService(Audio71269.this.playlist);
                    Audio71269.this.refreshList();
                    Audio71269.this.updateShuffleIcon(Audio71269.this.getShuffleMode());
                    Audio71269.this.updateRepeatIcon(Audio71269.this.getRepeatMode());
                    if (sameList) {
                        Audio71269.this.playerService.setPlaylist(Audio71269.this.playlist);
                        Audio71269.this.playerService.startIndex = 0;
                    }
                }
                // The spinner is collapsed even when the manager had no playlist to hand over, so
                // it never stays open after an expansion finishes.
                Audio71269.this.hideRefreshMenu();
            } else if (!"com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlist_status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (playlist_status != null) {
                    switch (PlaylistStatus.valueOf(playlist_status)) {
                        case ERROR_EXPANDING:
                            Audio71269.this.hideRefreshMenu();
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
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * player is doing, off the UI thread. It returns true when any record was changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, because
     * every step reads the playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71269 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;

            // With no playlist or no cache service, nothing is checked and false is returned, so
            // the list is not redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled, fileExists comes out false for every record, so all
                // downloaded flags are cleared and every DOWNLOADED state is reset to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    // Sync the player state to the cache
                    boolean playerReady = activity.playlist.matches(activity.playerService.getPlaylist());
                    AudioItem trackPlaying = playerReady ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel(true) ends a long pass
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            // The track uri is the key for every cache-service call.
                            String key = track.uri;
                            boolean isTrackPlaying = track.isSameAs(trackPlaying);

                            if (activity.cacheService.contains(key)) {
                                CacheItem cache = activity.cacheService.getItem(key);

                                // Check if downloaded file still exists
                                if (cache.downloaded) {
                                    boolean fileExists = cacheEnabled && activity.cacheService != null &&
                                            cache.fileName != null && cache.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cache.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        dirty = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.cacheService != null &&
                                            cache.fileName != null && cache.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cache.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                // Reset stale states
                                CacheItem.CacheState status = cache.state;
                                // A QUEUED record is restarted with downloadSimple only when
                                // auto-download is on and the track is downloadable and not a live
                                // stream. This branch does not set dirty.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(track.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record left on a track the player is
                                    // no longer on, or on any track when the player holds another
                                    // playlist, is reset to STOPPED.
                                    if (!playerReady || !isTrackPlaying) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The track the player is on is then stamped from the player itself.
                            // Example: a paused player gives PAUSED, and a streaming, playing one
                            // gives STREAMING. A stopped player leaves the record as it is.
                            if (playerReady && isTrackPlaying) {
                                if (activity.playerService.isPlaying()) {
                                    activity.cacheService.setStatus(key, activity.playerService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Player service not bound: only verify the downloaded files
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;

                            if (activity.cacheService.contains(key)) {
                                CacheItem cache = activity.cacheService.getItem(key);

                                // Check if downloaded file still exists
                                if (cache.downloaded) {
                                    boolean fileExists = cacheEnabled && activity.cacheService != null &&
                                            cache.fileName != null && cache.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cache.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        dirty = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.cacheService != null &&
                                            cache.fileName != null && cache.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cache.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed to the Boolean that onPostExecute casts back.
            return dirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast expects the Boolean returned by doInBackground. The list is redrawn only
            // when the task was not cancelled and something changed.
            if ((!isCancelled() && ((Boolean) result).booleanValue()) && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by all instances and queried by isParentReachable with the material theme name.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the toolbar's vibrant swatch in onToolbarSwatchReady and used as the controls bar
     * background.
     */
    private int accentColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no_track placeholder in several places and saved as StatusText across
     * recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Null means no service is available, and
     * every use checks for that first.
     */
    private AudioService playerService;
    private AudioServiceReceiver playerReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop. Any new task must have its activity field set before it
     * runs.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * The track-info dialog's scroll offset, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The next six strings hold the track-info dialog's contents. showTrackInfo fills them,
     * onPrepareDialog shows each non-empty one, and they are saved and restored so a recreated
     * activity can show the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Non-null means the progress dialog (id 3) is active,
     * and it is parcelled into instance state so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewBadHtml with a live stream's uri to decide whether stream info is fetched.
     * It is saved and restored as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio71269_PlaylistManager rather than being built
     * straight from resources. That also enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a first creation that was not opened from a notification. It is cleared after
     * the first chance to auto-play, in refreshList or onServiceConnected.
     */
    private boolean autoPlayOnStart;
    private boolean configChanging;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * open the spinner once refreshMenuItem is found. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is open. Both of the dialog's dismiss paths clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. After onServiceConnected or a playlist broadcast it may be
     * the very instance the service holds.
     */
    private Playlist playlist;
    private CacheSession.Listener cacheListener;
    /**
     * Looked up again by updatePlaybackUi on every call and nulled in onStop, so each use checks
     * for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the id has not been read yet. onCreate fills it once from AppInfo.
     */
    int appNameResId = -1;
    /**
     * The pending action code (1 ringtone, 2 notification, 3 alarm) and track index, kept while a
     * permission dialog or settings screen is open. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints only. applyThemeColors replaces both in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int normalTint = -536870913;
    private int activeTint = -536870913;
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop, so onStart does not bind a second time while a
     * bind is already in flight.
     */
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded at creation.
     */
    private int displayRotation = -1;
    /**
     * A track index from the AutoPlayTrack extra, honoured only on first creation. -1 means none.
     * It is consumed by refreshList or onServiceConnected, whichever finds both playlist and
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. Binding happens in onStart and playTrack, and unbinding in
     * onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is the package's ServiceBinder, whose serviceRef leads to the service
            // instance. The checks that follow allow for playerService still being null.
            Audio71269.this.playerService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio71269.this.serviceBound = true;
            Audio71269.this.updatePlaybackUi();
            if (Audio71269.this.playerService != null && Audio71269.this.isPlayingThisPlaylist() && Audio71269.this.playerService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio71269.this.blinker != null) {
                    Audio71269.this.blinker.start();
                }
            }
            // There are three cases. If the service has an empty playlist, it gets ours with
            // auto-start off. If it holds a matching playlist, ours is replaced by the service's
            // instance so both share one object, and the adapter is pointed at it. Otherwise the
            // service is busy with another playlist and is left alone.
            if (!(Audio71269.this.playlist == null || Audio71269.this.playerService == null)) {
                Playlist servicePlaylist = Audio71269.this.playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    AudioService service = Audio71269.this.playerService;
                    Playlist current = Audio71269.this.playlist;
                    service.setPlaylist(current);
                    Audio71269.this.playerService.startIndex = 0;
                    Audio71269.this.playerService.setAutoStart(false);
                } else if (Audio71269.this.playlist.matches(servicePlaylist)) {
                    Audio71269.this.playlist = servicePlaylist;
                    Audio71269.this.playerService.startIndex = 0;
                    Audio71269.this.playerService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio71269.this.trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack extra takes priority over autoplay-on-start. Both are
                // cleared so that a later rebind, after onStop resets serviceStarted, does not
                // start playback again. As in refreshList, playback starts only when the service is
                // stopped, or is paused on another playlist.
                boolean playing_this_playlist = Audio71269.this.playlist.matches(Audio71269.this.playerService.getPlaylist());
                // Example: a service paused on another playlist gives mayPlay true. One paused on
                // this playlist gives false, so its paused position is kept instead of restarting.
                boolean mayPlay = Audio71269.this.playerService.isStopped() || Audio71269.this.playerService.isPaused() && !playing_this_playlist;
                if (Audio71269.this.autoPlayTrack >= 0) {
                    if (mayPlay) {
                        Audio71269.this.playTrack(Audio71269.this.autoPlayTrack);
                    }
                    Audio71269.this.autoPlayTrack = -1;
                    Audio71269.this.autoPlayOnStart = false;
                } else if (Audio71269.this.autoPlayOnStart) {
                    if (mayPlay) {
                        Audio71269.this.playTrack(0);
                    }
                    Audio71269.this.autoPlayOnStart = false;
                }
            }
            // The icons are refreshed after the playlist may have been swapped, because both
            // getters can fall back to the playlist's own modes.
            Playlist.ShuffleMode shuffleMode = Audio71269.this.getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio71269.this.getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio71269.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. The loaded cache service is what CacheSyncTask and the
     * download context-menu actions use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            Audio71269.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio71269.this.cacheBound = true;
            // The shared cache file is loaded on every connection, before mergeAndDelete is given
            // this screen's own cache file name.
            Audio71269.this.cacheService.load("audio_cache.dat");
            Audio71269.this.cacheService.mergeAndDelete("Audio71269_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and listener are cleared. cacheService keeps its last value.
            Audio71269.this.cacheBound = false;
            Audio71269.this.cacheListener = null;
        }
    };
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles between VISIBLE and INVISIBLE. INVISIBLE keeps its layout
            // space, so the controls do not shift while blinking.
            if (Audio71269.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                // blinkVisible starts false, so the first tick hides the time. Each later tick
                // flips it, so the text alternates hidden and shown.
                if (Audio71269.this.blinkVisible) {
                    textView = Audio71269.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = Audio71269.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Audio71269.this.blinkVisible = !Audio71269.this.blinkVisible;
            }
        }
    });
    /**
     * Keeps the seek bar and current time moving while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio71269.this.playerService != null && Audio71269.this.seekBar != null) {
                int position = Audio71269.this.playerService.getCurrentPosition();
                // A position of -1 from the service shows 0:00 in the time text.
                if (position != -1) {
                    Audio71269.this.seekBar.setProgress(position);
                    Audio71269.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio71269.this.seekBar.setProgress(position);
                    Audio71269.this.setCurrentTimeText("0:00");
                }
                // The runnable reposts itself every 1000 ms only while the service reports
                // playing, so a pause or stop ends the chain until updatePlaybackUi posts it
                // again.
                if (Audio71269.this.playerService.isPlaying()) {
                    Audio71269.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Inflates audio_main, which holds the music_controls stub, the recycler and the ad layout
     * that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A vibrantColor of -1 means no swatch color, so the controls background is left unchanged.
     * lightColor goes to applyThemeColors, where -1 means the tint is taken from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightColor) {
        if (vibrantColor != -1) {
            this.accentColor = vibrantColor;
            LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);
            if (root != null) {
                root.setBackgroundColor(this.accentColor);
            }
        }
        applyThemeColors(lightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71269_activity_title);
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
     * The check is delegated to the static checker shared by every instance.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The order matters. The controls stub is inflated before any button lookup, and the recycler
     * is set up before the playlist is built, because refreshList needs trackList and
     * layoutManager. Saved state is read before the playlist source is chosen, because
     * showingTrackInfo and pendingItem change the maximum load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71269_activity_title);
        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout file. If inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once and cached. Every click goes to onClick, which switches
        // on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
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
        // trackList is used without a null check here and later, so the layout must contain the
        // recycler id.
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        // appNameResId holds the value from AppInfo.getAppNameResId. It is passed back to
        // AppInfo.getAppName for share text.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending = false;
        // Restores the track-info dialog fields, the spinner state and the title. trackInfoPending
        // records that a metadata fetch was under way, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extras are read only on first creation. After recreation, autoPlayTrack stays -1
            // and autoPlayOnStart is false, so a rotation never restarts playback.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, no second request is sent and its
        // broadcast is awaited. On first creation, expandability is still worked out so the
        // refresh action appears. The spinner opens only for an expansion in progress.
        if (Audio71269_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71269_track_types, R.array.Audio71269_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio71269_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71269_track_types, R.array.Audio71269_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 when the track-info dialog is showing or a fetch was
                // pending, and 86400000 ms, which is 24 hours, otherwise.
                loadPlaylist(this.showingTrackInfo || trackInfoPending ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays and
                // shown straight away. It uses the same id string as expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio71269/playlist_496147_504518_71269";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio71269_track_files, R.array.Audio71269_track_titles, R.array.Audio71269_track_descriptions, R.array.Audio71269_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        // The volume keys change media volume while this screen
        // is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is stored in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(-1);
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only for
     * expandable playlists. When a spinner was requested before the menu existed, progressPending
     * makes it open now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Managed dialogs are created here on the first showDialog call for an id and reused until
     * removeDialog. onPrepareDialog fills them in on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case 2:
                // The track-info view is inflated again with each new dialog, and onPrepareDialog
                // and onSaveInstanceState read their fields from this latest view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio71269.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio71269.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the metadata fetch and forgets the pending
                // item. removeDialog means the next showDialog(3) builds a fresh dialog whose
                // preparation starts a new fetch. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio71269.this.metadataTask != null) {
                            Audio71269.this.metadataTask.cancel(true);
                            Audio71269.this.metadataTask = null;
                            Audio71269.this.pendingItem = null;
                            Audio71269.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2 is the track-info dialog and id 3 is the progress dialog. For each field, the
        // heading, line and text are set to GONE when the value is empty and to VISIBLE
        // otherwise.
        if (id == 2) {
            // Each field is shown from the stored strings on every show. A missing title falls
            // back to the track_has_no_title text instead of being hidden.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle;
                    titleText.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out. Example: a saved offset of 300 is applied once the ScrollView has
                        // content tall enough to reach it.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio71269.this.trackInfoScrollY);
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
            // Preparing the progress dialog starts the fetch for pendingItem. With no item,
            // removal is posted rather than done here, so it runs after preparation has returned.
            final AudioItem item = this.pendingItem;
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio71269.this.removeDialog(3);
                        }
                    });
                }
            } else if (!item.type.isLiveStream()) {
                this.pendingItem = item;
                TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
                // Asset tracks are opened from the APK under the playlist folder. Example: folder
                // "audio" and uri "t1.mp3" open "audio/t1.mp3". A null or empty folder opens the
                // uri alone.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio71269.this.showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Tracks that are not assets have their uri passed to FileMetadataTask.
                    FileMetadataTask localTask = new FileMetadataTask(callback);
                    this.metadataTask = localTask;
                    localTask.execute(new String[]{item.uri});
                }
            } else if (isNewBadHtml(item.uri)) {
                this.pendingItem = item;
                StreamInfoTask.TrackListener streamCallback = new Audio71269TrackMetadataListener(this, item);
                StreamInfoTask fetchTask = new StreamInfoTask(streamCallback);
                this.metadataTask = fetchTask;
                fetchTask.execute(new String[]{item.uri});
            } else {
                showTrackInfo(item, TrackMetadata.empty());
            }
        }
    }

    /**
     * Ticks the radio item that matches the current modes. Example: ONE_TRACK checks
     * repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and OFF keeps the repeat_mode_off
     * default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        // The scroll position is saved before re-expanding, so restoreListPosition brings the list
        // back to the same row when the expanded playlist arrives.
        if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (this.playerService != null) {
                // Stop is sent as an intent to the running service's class, not as a direct call.
                Intent stop_intent = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
                startService(stop_intent);
            }
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.share) {
            // Share text priority: the service's now-playing text, followed by the uri when the
            // item is remote. Next comes the local current track through describeTrack. Last comes
            // the app name. Example: now-playing "Track A" on a remote item gives
            // listening_to("Track A"), a space, then its uri.
            String shareText = "";
            if (this.playerService != null && this.playerService.hasTrack()) {
                String playerText = this.playerService.getNowPlayingText();
                if (playerText != null && playerText.length() > 0 && !playerText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, playerText);
                }
                AudioItem currentItem = this.playerService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(this.playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_all) {
            // The repeat items count as handled only when a playlist exists. With no playlist they
            // are ignored here and passed to super.
            if (this.playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId != R.id.repeat_mode_single) {
            handled = false;
        } else {
            if (this.playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start, so a player-type change made elsewhere takes effect when
        // returning to this screen.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // A bind is requested only when none is active or pending. onStop resets both flags after
        // unbinding, so each start binds once.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent start_intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            start_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            // Context.BIND_AUTO_CREATE makes binding create the service if it is not
            // running.
            bindService(start_intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, matching onStop,
        // which unregisters it and nulls the field. Starting twice therefore cannot register a
        // receiver twice.
        if (this.playerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.playerReceiver = new AudioServiceReceiver();
            if (this.playerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playerReceiver, broadcastFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Until the service connects, this shows the idle state: no_track, zero times and a
        // disabled seek bar.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the activity. onPause clears the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause, so the next refreshList scrolls
        // back to it.
        saveListPosition();
        this.configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // two writes of the same file are not started at once.
        if (this.playlistExpandable && !Audio71269_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // The flags are reset only after an actual unbind, which lets onStart bind again on the
        // next start.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.playerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playerReceiver);
            this.playerReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next setTrackTitle and updatePlaybackUi look them up
        // again. hideRefreshMenu also clears progressPending.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshMenu();
    }

    @Override
    public void onDestroy() {
        // The metadata fetch is cancelled and the service reference is dropped before
        // super.onDestroy, so later callbacks find no task and no service.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.playerService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. If access is now granted, the pending sound action
        // resumes through setAsWithPermission. Otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestType == -1)) {
                    setAsWithPermission(this.pendingRequestCode, this.pendingRequestType);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a fetch is under way. After restore, a non-null item
        // makes onCreate force a fresh load and the progress dialog refetches.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog is open. Otherwise the key is absent
        // and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. EXPANDED triggers a new expansion,
        // and SAVED reloads the stored file with a maximum age of 24 hours. Other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71269_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id carries the track position, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when the device reports a phone type or has no
            // TelephonyManager.
            if (this.ringtoneEnabled && hasTelephony()) {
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent stop_intent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this screen's playlist to the service and asks it to play the
                // playlist's current index. With no playlist, index 0 is sent and the service's
                // playlist is set to null.
                if (this.playerService != null) {
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.startIndex = 0;
                    Intent play_intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    int track_index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    play_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", track_index);
                    play_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(play_intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.playerService != null) {
                    Intent pause_intent = new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass());
                    startService(pause_intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.playerService != null) {
                    stop_intent = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
                    startService(stop_intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // only the local current index moves and the rows are redrawn, so a later play
                // starts from there.
                if (isPlayingThisPlaylist()) {
                    stop_intent = new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass());
                    startService(stop_intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    stop_intent = new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass());
                    startService(stop_intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF,
                // each with a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int pos = item.getItemId();
        // Items with no position id go straight to super.
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The sound actions need WRITE_SETTINGS first. Once it is granted, setAsWithPermission
            // also checks storage permission. Without it, the settings screen is requested and the
            // action is kept pending.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                handled = true;
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                handled = true;
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                handled = true;
                break;
            case 4:
                if (this.shareEnabled) {
                    // Shares the chosen row, which may differ from what is playing, so
                    // describeTrack is used instead of the service's text.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(pos);
                        if (track != null) {
                            String shareText = describeTrack(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                handled = true;
                break;
            case 6:
                // Only the pending item is set here. showDialog(3) then runs onPrepareDialog,
                // which starts the metadata fetch.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(pos);
                    if (track != null) {
                        this.pendingItem = track;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(pos);
                    // Download-and-play applies only to downloadable tracks that are not live
                    // streams. The play intent carries the index, playlist id, manager prefix,
                    // optional title and a PendingIntent that reloads the saved playlist file.
                    if (!(track == null || !track.isDownloadable() || track.type.isLiveStream())) {
                        // Two fresh codes from IdGenerator.next() keep the play and load
                        // PendingIntents distinct. With flags 0, a PendingIntent matching an
                        // earlier one would be returned with its old extras.
                        int requestCode = IdGenerator.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71269_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        Intent load_intent = Audio71269_PlaylistManager.createLoadIntent(this, "Audio71269_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));
                        PendingIntent pending_play_intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending_play_intent != null) {
                            // The bound cache service downloads directly. Without it, a DOWNLOAD
                            // intent with the same uri and the play PendingIntent as autoplay is
                            // sent to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.download(track.uri, false, true, pending_play_intent);
                                getEventKey();
                                getActivityTitleForAnalytics();
                                handled = true;
                                break;
                            } else {
                                Intent download_intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                                download_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                download_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pending_play_intent);
                                startService(download_intent);
                                getEventKey();
                                getActivityTitleForAnalytics();
                                handled = true;
                                break;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                // Download without autoplay, with the same eligibility rules and the same bound or
                // intent fallback as the action above.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(pos);
                    if (!(track == null || !track.isDownloadable() || track.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadSimple(track.uri);
                            handled = true;
                            break;
                        } else {
                            Intent download_intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                            download_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(download_intent);
                            handled = true;
                            break;
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.getItem(pos);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.uri);
                    }
                }
                handled = true;
                break;
            // The two play actions do the same thing: play the chosen row.
            case 14:
                playTrack(pos);
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15:
                playTrack(pos);
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds. Otherwise the menu choice does nothing.
                if (this.playerService != null) {
                    if (this.playlist != null && this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                        this.playerService.startIndex = 0;
                        this.playerService.setAutoStart(false);
                        startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                    }
                }
                handled = true;
                break;
            case 17:
                if (this.playerService != null) {
                    if (this.playlist != null && this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                        this.playerService.startIndex = 0;
                        this.playerService.setAutoStart(false);
                        startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                    }
                }
                handled = true;
                break;
            case 18:
                // Restart from the beginning. For the current track, the player seeks to 0 and the
                // cached progress is reset. For any other row, only the cached progress is reset,
                // when the cache service is bound. The list is redrawn only when something was
                // reset.
                if (this.playerService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                        this.playerService.startIndex = 0;
                        this.playerService.setAutoStart(false);
                        this.playerService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case 19:
                // Deletes the track's cached file, either directly or through a DELETE intent when
                // the cache service is not bound.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(pos);
                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.delete(track.uri);
                            handled = true;
                            break;
                        } else {
                            Intent action_intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            action_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                            startService(action_intent);
                            handled = true;
                            break;
                        }
                    }
                }
                handled = true;
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (handled) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the action codes 1, 2 and 3 from setAsWithPermission. The first
        // argument to setAsSound is a track index, and the second is the sound type.
        switch (requestCode) {
            case 1:
                // A denied or empty result silently drops the action. The pending pair is cleared
                // afterwards in every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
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
     * Only the three RingtoneManager types are accepted. Any other value throws, and the callers
     * here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The manager loads the stored playlist file if it is no older than the given age. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent load_intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.action.LOAD", null, this, Audio71269_PlaylistManager.class);
        load_intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71269_playlist.json");
        load_intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(load_intent);
    }

    /**
     * The manager's current playlist is seeded with one built from an expander given only id,
     * source, modes and owner. The resource array ids travel in the intent, and the result returns
     * as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expand_intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71269_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71269/playlist_496147_504518_71269";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio71269_PlaylistManager.setCurrentPlaylist(expander.build());
        expand_intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71269_track_files);
        expand_intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71269_track_titles);
        expand_intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71269_track_descriptions);
        expand_intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71269_track_types);
        expand_intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71269_playlist.json");
        expand_intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand_intent);
        showRefreshMenu();
    }

    private void savePlaylist() {
        Intent save_intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71269.PlaylistManager.action.SAVE", null, this, Audio71269_PlaylistManager.class);
        save_intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71269_playlist.json");
        // The playlist is published through the manager's static slot before the service starts,
        // so the SAVE action can find it.
        Audio71269_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(save_intent);
    }

    // Hands the loaded playlist to the player service, keeping the track it is currently on.
    private void attachPlaylistToService(Playlist playlist) {
        if (this.playerService != null && playlist != null) {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already has a playlist, prepare is called before the
                // comparison.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A different, non-matching service playlist is left untouched, and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when its item is the one
                    // the service reports as current. Otherwise the current item is looked up in
                    // the new playlist, first by item and then by uri. Example: a reordered reload
                    // finds the playing track at a new index, and -1 leaves the index unchanged.
                    if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), this.playerService.getCurrentItem())) {
                        AudioItem current = this.playerService.getCurrentItem();
                        if (current != null) {
                            itemIndex = playlist.indexOf(current);
                            if (itemIndex == -1) {
                                itemIndex = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(itemIndex)) {
                        playlist.setCurrentIndex(itemIndex);
                    }
                }
                // The service's playback state is copied on so rows can show it.
                playlist.playbackState = this.playerService.getState();
            }
            this.playerService.setPlaylist(playlist);
            this.playerService.startIndex = 0;
        }
    }

    /**
     * The second argument is a track index, although it is stored in pendingRequestType. Without
     * storage permission the request code is the action code, so onRequestPermissionsResult can
     * pick the sound type. With permission, the action runs at once and the pending pair is
     * cleared.
     */
    private void setAsWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first. Only its positive
            // button goes on to the system request, and any other answer clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any button other than BUTTON_POSITIVE drops the
                            // pending action.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71269.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio71269.this.pendingRequestCode);
                                return;
                            default:
                                Audio71269.this.pendingRequestCode = -1;
                                Audio71269.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio71269.this.pendingRequestCode = -1;
                        Audio71269.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream. Ringtones also need telephony. Example: on a device with no phone, a notification or
     * alarm sound is still set, while a ringtone gives the Wi-Fi toast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        Intent ringtone_intent;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                ringtone_intent = new Intent(this, SetRingtoneService.class);
                ringtone_intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                ringtone_intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                ringtone_intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtone_intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the user to the system page for this package's write-settings access. The answer
     * returns through onActivityResult with code 50, and the pending pair is kept until then.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settings_intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settings_intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        Audio71269.this.startActivityForResult(settings_intent, 50);
                        return;
                    default:
                        Audio71269.this.pendingRequestCode = -1;
                        Audio71269.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio71269.this.pendingRequestCode = -1;
                Audio71269.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * The same listener serves OK and Cancel, and it tells them apart by the button constant. Back
     * or an outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners. Later calls
     * swap in the new playlist. Auto-play is attempted only once both playlist and service exist.
     * If the service binds later, onServiceConnected makes the same attempt.
     */
    private void refreshList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71269));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.playerService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playing_this_playlist = this.playlist.matches(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() || this.playerService.isPaused() && !playing_this_playlist) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    // Without a pending auto-play this returns early. autoPlayOnStart is already
                    // false then, so skipping the reset below changes nothing.
                    if (!this.autoPlayOnStart) {
                        return;
                    }
                    boolean playing_this_playlist = this.playlist.matches(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() || this.playerService.isPaused() && !playing_this_playlist) {
                        playTrack(0);
                    }
                }
                this.autoPlayOnStart = false;
            }
        }
    }

    /**
     * The local current index moves even when nothing is sent. The service gets the whole playlist
     * and an index, and it plays nothing when the adapter has no item at that position or no
     * service is bound.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.startIndex = 0;
            this.playerService.setAutoStart(false);
            Intent play_intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            play_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(play_intent);
            // Clearing titleView makes updatePlaybackUi reload the title from the service.
            this.titleView = null;
            // When the bind is not yet active, the play intent is also used to bind.
            // onServiceConnected then refreshes the UI, so updatePlaybackUi is skipped here.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(play_intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service is on this playlist. Exactly
        // one of the two buttons is visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A service that is missing or playing another playlist resets everything to the idle display.
     * Otherwise the bar is enabled and filled from the service. Example: a 180000 duration sets
     * the bar max to 180000 and the total time to TimeFormatter.format(180000).
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.playerService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.playerService.hasTrack()) {
                this.seekBar.setMax(this.playerService.getDuration());
                // The title is reloaded from the service only when the view was dropped, no title
                // was set, or the placeholder is showing, so an error message already in the title
                // is kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.playerService.getNowPlayingText());
                }
                int position = this.playerService.getCurrentPosition();
                String currentText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentText = "0:00";
                }
                setCurrentTimeText(currentText);
                int duration = this.playerService.getDuration();
                String totalText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(totalText);
                if (this.playerService.isPlaying()) {
                    // Each call while playing posts the progress updater one second ahead.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only user drags seek, and only while the
            // service plays this playlist, but the time text follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio71269.this.playerService != null) {
                        if (Audio71269.this.isPlayingThisPlaylist()) {
                            Audio71269.this.playerService.seekTo(progress);
                        }
                        Audio71269.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.playerService.isPlaying());
        }
    }

    /**
     * The view is looked up on first use and cached. A missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view lookup, so the text is saved with instance state
        // even when the title view is absent.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Nothing happens until the current-time view has been looked up. Stopping leaves the time
     * visible, whatever tick the blinker was on.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created lazily and reused, with its text replaced on each call. Empty
            // or null text shows nothing.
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
     * The mode goes to the service, the local playlist, the icon and the REPEAT_MODE preference.
     * commit writes synchronously, and getRepeatMode prefers this stored value.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.playerService != null) {
            this.playerService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.playerService != null) {
            servicePlaylist = this.playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when its order differs from the freshly
            // shuffled local one. When both are the same object, the order matches and it is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is saved as PLAYLIST_MODE, which readSavedShuffleMode reads back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void applyThemeColors(int toolbar_bg_color) {
        // -1 means no swatch color, so normalTint comes from the toolbar theme's primary color.
        // activeTint is derived from normalTint through getInactiveColor and used for the shuffle
        // and repeat icons.
        if (toolbar_bg_color == -1) {
            int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme_id != 0) {
                this.normalTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar_theme_id));
            }
        } else {
            this.normalTint = toolbar_bg_color;
        }
        this.activeTint = this.normalTint;
        int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0) {
            this.activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme_id), this.normalTint);
        }
        ImageView play_button = (ImageView) findViewById(R.id.play);
        if (play_button != null) {
            play_button.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause_button = (ImageView) findViewById(R.id.pause);
        if (pause_button != null) {
            pause_button.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title_view = (TextView) findViewById(R.id.track_title);
        if (track_title_view != null) {
            track_title_view.setTextColor(this.normalTint);
        }
        TextView current_time_view = (TextView) findViewById(R.id.time_current);
        if (current_time_view != null) {
            current_time_view.setTextColor(this.normalTint);
        }
        ImageView prev_button = (ImageView) findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next_button = (ImageView) findViewById(R.id.next);
        if (next_button != null) {
            next_button.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle_button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            shuffle_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat_button = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            repeat_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(this.normalTint);
        }
    }

    /**
     * The stored preference wins. Because the preference read supplies OFF as its default, the
     * playlist and service fallbacks apply only when no preferences object is returned. A stored
     * string that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode readSavedRepeatMode = readSavedRepeatMode();
        if (readSavedRepeatMode == null) {
            if (this.playlist != null) {
                readSavedRepeatMode = this.playlist.repeatMode;
            } else if (this.playerService != null) {
                readSavedRepeatMode = this.playerService.getRepeatMode();
            } else {
                readSavedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return readSavedRepeatMode;
    }

    /**
     * The same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode readSavedShuffleMode = readSavedShuffleMode();
        if (readSavedShuffleMode == null) {
            if (this.playlist != null) {
                readSavedShuffleMode = this.playlist.shuffleMode;
            } else if (this.playerService != null) {
                readSavedShuffleMode = this.playerService.getShuffleMode();
            } else {
                readSavedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return readSavedShuffleMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode savedValue;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedValue = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            savedValue = null;
        }
        return savedValue;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode savedValue;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            savedValue = null;
        }
        return savedValue;
    }

    private SharedPreferences getPrefs() {
        // The modes live in this fixed preferences file in private mode. The list position
        // uses the per-activity getPreferences file instead.
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * OFF uses activeTint on the plain icon, ONE_TRACK uses the repeat-one icon with normalTint,
     * and ALL_TRACKS uses the plain icon with normalTint. The default branch applies only to a
     * constant not listed here.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat_button = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.activeTint;
                    break;
                case ONE_TRACK:
                    repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.normalTint;
                    break;
                case ALL_TRACKS:
                    repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = this.normalTint;
                    break;
                default:
                    repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat_button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable with activeTint. SHUFFLE keeps whatever drawable is
     * showing and only applies normalTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.activeTint;
                    break;
                case SHUFFLE:
                    tint = this.normalTint;
                    break;
                default:
                    shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle_button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the row saved by saveListPosition from the per-activity preferences. With none saved,
     * the list scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            // The playlist's playback state and current index are also written with the row.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String getEventKey() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service is unbound or no playlist exists. Otherwise the answer depends on
        // Playlist.matches against the service's playlist.
        return this.playerService != null && this.playlist != null && this.playlist.matches(this.playerService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0, WRITE_SETTINGS is granted at install, so the check passes without
        // asking the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so a read-only or absent volume
        // fails the check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise progressPending is set
     * so onCreateOptionsMenu opens it later.
     */
    private void showRefreshMenu() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.progressPending = pending;
    }

    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Builds the share text. A titled track gets its non-empty artist, album and year in brackets,
     * joined by commas. Example: "T" with artist "A" and year "Y" gives "T (A, Y)". A remote item
     * adds a space and its uri. An untitled track uses its uri alone. The result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String text = item.title;
            if (text == null || text.length() <= 0) {
                String fname = item.uri;
                if (fname != null && fname.length() > 0) {
                    desc = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
                desc = text;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * May be called by the metadata task callbacks. The task fields are cleared at once, and the
     * dialog work is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio71269.this.removeDialog(3);
                    String shoutcastText = "";
                    // With no metadata, only the track title is used. Otherwise any non-empty
                    // stream title is added after a blank line, and the shoutcast block lists
                    // online status, current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio71269.this.trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String title = metadata.getStreamTitle();
                        if (title.length() > 0) {
                            Audio71269.this.trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        } else {
                            Audio71269.this.trackInfoTitle = item.title;
                        }
                        String status = "";
                        if (metadata.online != 0) {
                            status = status + Audio71269.this.getString(R.string.metadata_status_online) + newLine;
                        } else {
                            status = status + Audio71269.this.getString(R.string.metadata_status_offline) + newLine;
                        }
                        shoutcastText = ((((status + Audio71269.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))) + newLine) + Audio71269.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))) + newLine + Audio71269.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))) + newLine + Audio71269.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    Audio71269.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those three rows. The description comes from the playlist item.
                    Audio71269.this.trackInfoArtist = "";
                    Audio71269.this.trackInfoAlbum = "";
                    Audio71269.this.trackInfoYear = "";
                    Audio71269.this.trackInfoDescription = item.description;
                    Audio71269.this.trackInfoScrollY = 0;
                    Audio71269.this.showingTrackInfo = true;
                    Audio71269.this.showDialog(2);
                    Audio71269.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. A null uri gives false, and so does
     * a null lastBadHtml only when the uri is also null.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }
}

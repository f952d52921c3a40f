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
 * Handles clicks on its own control buttons through onClick, and serves as the adapter's listener
 * for row taps and row context menus, which are passed in as "this" when refreshList creates the
 * PlaylistAdapter.
 */
public class Audio71262 extends AndromoActivity
                                implements View.OnClickListener,
                                           PlaylistAdapter.ItemClickListener,
                                           PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver(){
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered through localBroadcastManager in onStart for the STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR actions.
     * LocalBroadcastManager delivers on the main thread, so the views can be touched here
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver(){
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped while the player holds another playlist or no player is
            // bound, so this screen's controls only mirror playback of its own list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws on any other text and on a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // A new track is loading: the title comes from the player,
                    // updatePlayPauseButtons(true) shows pause instead of play, resetTimeLabel
                    // starts the blinking time label, and the position is shown as zero until the
                    // first position update arrives.
                    case Preparing:
                        if (player != null) {
                            setTrackTitle(player.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // After a stop the seek bar and time go back to zero, the play button returns
                    // and the time label blinks. The title is blanked unless it already shows the
                    // no-track text, so that text survives a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeLabel();
                        // Set the appropriate status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi re-reads the duration and position and schedules
                    // progressUpdater. The blink is stopped and the label forced VISIBLE because a
                    // blink tick may have left it INVISIBLE.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The play button returns and the blinking stops; the label keeps whatever
                    // visibility it had at that moment.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Update the list item status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so the list icons follow the new
                // player state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // updatePlaybackUi takes from player.getDuration(); a missing extra reads as
                    // 0.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the text appropriately
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // A null or empty text falls back to the no-track string. Otherwise, while the
                // player is stopped and the title is not already the no-track string, the title is
                // blanked, which matches what the Stopped branch does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (player != null && player.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; an ERROR broadcast without a message
                // leaves the title unchanged.
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles results from Audio71262_PlaylistManager. LOADED and EXPANDED both swap in the
     * manager's current playlist while keeping the shuffle and repeat modes, NOT_LOADED starts an
     * expansion, and ERROR stops the spinner only for the ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver(){
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isMyTrack is evaluated before the playlist field is replaced, so it compares the
            // player's list with the list this screen showed until now. It is false when no player
            // is bound, and then the player is left untouched.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only push the new playlist if the player is using ours or none at all
                boolean isMyTrack = player != null && (player.getPlaylist() == null || player.getPlaylist().matches(playlist));

                // Save settings from the previous playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // getSavedShuffleMode and getSavedRepeatMode return a value whenever preferences
                // exist, so in practice the stored preferences, not the old list, are what carry
                // over to the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71262_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves the screen as it is; only the
                // fields saved above were read.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply settings from the previous playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field was assigned just before, so syncPlaylistWithService sees playlist
                    // and newPlaylist as the same object. It may copy the player's current index
                    // into the new list and pushes the list only when the player holds a matching
                    // list or none.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only the LOADED path saves here; the EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist puts on the manager intent.
                    savePlaylist();

                    // Push the new playlist to the player
                    if (isMyTrack) {
                        player.setPlaylist(playlist);
                        // As with each setPlaylist call in this class, startIndex is reset to 0
                        // right after the list is pushed.
                        player.startIndex = 0;
                    }

                    // Runs whether or not the list was pushed; if the player now holds another
                    // list, this shows the idle no-track state.
                    updatePlaybackUi();

                    // When the player is paused on this list, the blink left over from an earlier
                    // idle state is stopped so the paused position shows steadily.
                    if (player != null && isPlayingThisPlaylist() && player.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist was not loaded, then begin expanding it
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only push the new playlist if the player is using ours or none at all
                boolean isMyTrack = player != null && (player.getPlaylist() == null || player.getPlaylist().matches(playlist));

                // Save settings from the previous playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same swap as the LOADED branch, but without savePlaylist or updatePlaybackUi.
                // The spinner is stopped even when the manager has no playlist, so a failed
                // expansion does not leave it spinning.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71262_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply settings from the previous playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Push the new playlist to the player
                    if (isMyTrack) {
                        player.setPlaylist(playlist);
                        player.startIndex = 0;
                    }
                }

                // Stop the progress spinner
                stopRefreshSpinner();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status, if any
                String value = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                // The STATUS extra must be the name of a PlaylistStatus constant or absent;
                // valueOf throws on any other text. Statuses other than ERROR_EXPANDING are
                // ignored.
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver(){
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs syncCacheStates off the main thread and refreshes the list afterwards only when
     * some cache state was rewritten. It reads activity fields directly, so activity must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set by whoever creates the task, before execute; the background loop reads
         * player, playlist and cacheService through it while the activity keeps changing them on
         * the main thread.
         */
        Audio71262 activity;

        /**
         * Returns true when any cache entry's state was written, which tells onPostExecute to
         * redraw. The local file is only checked while cacheEnabled is true. Otherwise hasLocalFile
         * stays false, so pinned items are marked not downloaded and DOWNLOADED items drop back to
         * NONE.
         */
        private boolean syncCacheStates() {
            // Set only when a cache entry is rewritten; onPostExecute redraws the list only when
            // this is true.
            boolean changed = false;

            // Both settings are read once per run, so changing them during the loop takes effect
            // on the next run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // With a bound player the loop also writes the playing or paused state of the current
            // track; without one it only checks downloaded entries against files on disk.
            if (activity.player != null) {
                // The player is active
                boolean isPlayingMyPlaylist = activity.playlist.matches(activity.player.getPlaylist());
                // AudioItem.empty() is a placeholder used when the player holds another playlist,
                // so that playlist's track is not matched here.
                AudioItem currentItem = isPlayingMyPlaylist ? activity.player.getCurrentItem() : AudioItem.empty();

                // Both the size and the current item are read once before the loop; if the
                // playlist or player changes during the run, the loop still works from these
                // snapshots.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Quit if we've been cancelled
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    // When the player holds another list, currentItem is the empty placeholder, so
                    // isCurrentTrack is false for every row.
                    boolean isCurrentTrack = item.isSameAs(currentItem);
                    // Rows whose URI has no cache entry skip the cache checks and go straight to
                    // the playing-track update below.
                    if (activity.cacheService.contains(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            // Check for the local cache file
                            boolean hasLocalFile = false;
                            if (cacheEnabled) {
                                hasLocalFile = activity.isCachedFile(cacheItem.fileName);
                            }

                            if (!hasLocalFile) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        } else {
                            // An entry in DOWNLOADED state whose flag is clear is always
                            // rewritten: the flag is set when the file exists, otherwise the state
                            // becomes NONE. Either write sets changed, so the list redraws.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check for the local cache file
                                boolean hasLocalFile = false;
                                if (cacheEnabled) {
                                    hasLocalFile = activity.isCachedFile(cacheItem.fileName);
                                }

                                if (hasLocalFile) {
                                    // Be sure the status is set properly
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    // The item is no longer downloaded
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                        // Start mobile downloads if allowed
                        CacheItem.CacheState state = cacheItem.state;
                        // A QUEUED entry starts downloading at once when auto download is on, but
                        // never for a live stream or an item that is not downloadable. While this
                        // branch applies, the stale-state check below is skipped for that row.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadSimple(item.uri);
                            }
                        } else if (!isPlayingMyPlaylist || !isCurrentTrack) {
                            if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Runs for the current track even when it has no cache entry. A player that is
                    // neither playing nor paused leaves the stored state unchanged.
                    if (isPlayingMyPlaylist && isCurrentTrack) {
                        // Set the status of the playing track
                        if (activity.player.isPlaying()) {
                            // STREAMING or PLAYING follows player.isStreaming(), so a cached track
                            // and a streamed one show different states.
                            CacheItem.CacheState state = activity.player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            activity.cacheService.setStatus(url, state);
                            changed = true;
                        } else if (activity.player.isPaused()) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // The same checks as above, but without a player nothing is marked playing, paused
                // or stopped.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Quit if we've been cancelled
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    // Determine if it's cached
                    String url = item.uri;
                    if (activity.cacheService.contains(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            // Check for the local cache file
                            boolean hasLocalFile = false;
                            if (cacheEnabled) {
                                hasLocalFile = activity.isCachedFile(cacheItem.fileName);
                            }

                            // A download whose file still exists needs no write, so continue skips
                            // setting changed.
                            if (hasLocalFile) {
                                continue;
                            }
                            activity.cacheService.setDownloaded(url, false);
                        } else {
                            // Entries neither flagged downloaded nor in DOWNLOADED state are
                            // skipped, so QUEUED or PLAYING states stay as they are until a player
                            // is bound.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check for the local cache file
                                boolean hasLocalFile = false;
                                if (cacheEnabled) {
                                    hasLocalFile = activity.isCachedFile(cacheItem.fileName);
                                }

                                if (hasLocalFile) {
                                    // Be sure the status is set properly
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    // The item is no longer downloaded
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Only deal with items that we think are downloaded
                                continue;
                            }
                        }
                        // Reached only after one of the writes above, never for an intact download
                        // or a skipped state.
                        changed = true;
                    }
                }
            }
            return changed;
        }

        /**
         * Runs on a worker thread. The raw AsyncTask type makes the Boolean travel as an Object,
         * which onPostExecute casts back; the result is never null.
         */
        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean changed = false;

            // Sync the cache state to be sure we're displaying the appropriate icons
            if (activity.playlist != null && activity.cacheService != null) {
                // Only this branch can return true; without a playlist or a cache service the
                // result is false and nothing is redrawn.
                changed = syncCacheStates();

            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A task cancelled in the meantime, as onStop does with
         * cacheTask, does not touch the views.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Refresh the adapter if the state has changed
            boolean changed = (Boolean) result;
            // The adapter is redrawn only when some state was written and the view still exists.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Background color from the last toolbar swatch; set in onToolbarSwatchReady and applied to
     * the control bar there.
     */
    private int toolbarColor;
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo, and the share actions use it as
     * the fallback text.
     */
    int appNameResId = -1;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting on a selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    // Set true to show the Share action in the toolbar
    private boolean showShareAction = true;

    /**
     * One file name shared by load, save, expand and the reload intent built for
     * download-and-play, so every path reads and writes the same saved playlist.
     */
    private static final String PLAYLIST_FILE = "Audio71262_playlist.json";
    // True when the refresh action is shown
    private boolean refreshNeeded;
    // Used to restore the progress spinner once the refresh action is ready
    private boolean refreshSpinning;
    // Set to true if the playlist is expanded and saved by the playlist manager
    private boolean playlistExpandable;
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate. All three receivers are registered through it, so only broadcasts sent
     * inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    // Handles interaction with the service
    private Playlist playlist;
    /**
     * Set in playerConnection.onServiceConnected from the binder. It is null before the first bind
     * and after onDestroy; onStop unbinds without clearing it, so it can still point at the
     * service while serviceBound is false.
     */
    private AudioService player;
    /**
     * Together these two flags prevent a second bind: onStart binds only when both are false,
     * playTrack sets serviceStartRequested when it has to bind, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Mirrors the title text last set by setTrackTitle. Several places compare it with the
     * no-track string to decide whether the title may be overwritten, and it is saved in the
     * instance state.
     */
    private String statusText;
    /**
     * Filled by cacheConnection when the cache service connects. While it is null, the cache
     * actions in onContextItemSelected start AudioCacheService with an intent instead of calling
     * it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Audio71262.CacheSyncTask cacheTask;
    private CacheSession cacheBinding;

    // Pending ringtone request
    private int pendingType = -1;
    /**
     * A pending request is a menu code (1 ringtone, 2 notification, 3 alarm) plus a row index; -1
     * in both means none. They survive the permission and settings round trips that end in
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification. Consumed by refreshList
     * or playerConnection, whichever first finds both the playlist and the player.
     */
    private boolean autoPlayOnStart;
    /**
     * Row index from the AutoPlayTrack launch extra, read only on a fresh launch; -1 means none.
     * It takes precedence over autoPlayOnStart and is cleared once used.
     */
    private int autoPlayTrack = -1;

    // Display
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * State of the track info dialog: whether it is showing, the texts it displays, and its scroll
     * offset. onSaveInstanceState writes them all and onCreate restores them, so the dialog can be
     * rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The stream URL that isDifferentFromLast compares against; onPrepareDialog skips a new stream
     * fetch when the URL equals it. Saved and restored with the instance state.
     */
    volatile String lastHtml;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value tells onPrepareDialog(3) to start a task,
     * and after recreation it makes onCreate treat a restore as in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; cleared when it delivers, fails or is cancelled, which makes the
     * progress dialog's cancel listener a no-op afterwards.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Next visibility for the blinking time label; each blink tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * These views are looked up lazily and cached; onStop clears seekBar and trackTitleView so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Playback controls
    private ImageButton playButton;
    /**
     * Exactly one of play and pause is visible at a time; updatePlayPauseButtons switches them.
     */
    private ImageButton pauseButton;

    /**
     * Each tick flips currentTimeView between VISIBLE and INVISIBLE. resetTimeLabel starts the
     * blinking when nothing of this list plays, and the Playing and Paused broadcasts stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Make the time label blink
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                                                    View.VISIBLE :
                                                    View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Both colors start from this default and are replaced by applyThemeColors; iconColor colors
     * the inactive shuffle and repeat icons, textColor everything else.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * On connect the service instance is taken from the binder, its state is loaded from
     * audio_cache.dat, and then the per-screen file is passed to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // Load the service properties
            cacheService.load("audio_cache.dat");

            cacheService.mergeAndDelete("Audio71262_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flags are cleared; cacheService keeps pointing at the old instance.
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Polls the player once a second and re-posts itself only while the player is playing, so the
     * chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && seekBar != null) {
                int position = player.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A position of -1 means the player has none; ProgressBar clamps a negative
                    // progress to 0, and the label shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (player.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * When the player service connects, this takes the player from the binder, refreshes the
     * controls, reconciles the player's playlist with this screen's list and, once, handles any
     * pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // Get the player reference
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            player = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused track of this list shows a steady time label rather than a blinking one.
            if (player != null && isPlayingThisPlaylist() && player.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // Update the player if we have a playlist
            if (playlist != null && player != null) {
                // A missing or empty player list is replaced by this screen's list without auto
                // start. A matching list is adopted instead, so this screen and the service share
                // one instance, including its current index and order. A list from another screen
                // is left alone.
                Playlist playerPlaylist = player.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    // Force an update of the player
                    player.setPlaylist(playlist);
                    player.startIndex = 0;
                    player.setAutoStart(false);
                } else if (playlist.matches(playerPlaylist)) {
                    // Update the player playlist
                    playlist = playerPlaylist;
                    player.startIndex = 0;
                    player.setAutoStart(false);

                    // Refresh the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The adapter shows the player's instance from now on, so its current track
                    // marks follow the service.
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                // Do we want to start playing automatically?
                boolean isSameList = playlist.matches(player.getPlaylist());
                // Auto play starts only when the player is stopped, or paused on another list; a
                // paused session of this list is never interrupted. Both requests are cleared
                // whether or not playback started, so each is used once. Example: autoPlayTrack 4
                // with the player stopped plays row 4.
                boolean canAutoPlay = player.isStopped() || (player.isPaused() && !isSameList);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The icons are refreshed from getShuffleMode and getRepeatMode, which read the stored
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; player keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Builds the share text as "title (artist, album, year)", leaves empty parts out, and for
     * remote items adds the URI. Example: title A, artist B, no album, year 2000 gives "A (B,
     * 2000)". Without a title the URI alone is used, and with neither the name is empty. The
     * result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String s = title;
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";

                }

                // The URI is appended only for remote items that have a title; items without a
                // title already show their URI alone.
                if (item.isRemote()) {
                    // Append the URI
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
                trackName = s;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        // Even an empty track name passes through listening_to, so the string returned is the
        // format text and not the empty string.
        return getString(R.string.listening_to, trackName);
    }
    /**
     * Null or empty messages are ignored; otherwise the one shared Toast gets the new text and is
     * shown again.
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
     * -1 means no swatch color: the text color then comes from the toolbar theme's primary color,
     * and if no theme attribute resolves, textColor keeps its current value. iconColor is derived
     * afterwards from textColor, so it also follows a swatch color.
     */
    private void applyThemeColors(int swatchTextColor) {
        // Apply normal theme colors
        int newAccentColor = swatchTextColor;
        if (newAccentColor == -1) {
            // Try the Style
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                newAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                textColor = newAccentColor;
            }
        } else {
            textColor = newAccentColor;
        }

        // Without a toolbar theme, iconColor equals textColor, so the inactive icons look the same
        // as the active ones.
        iconColor = textColor;
        // Try to use the Style tint color
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The theme's inactive color is computed against textColor, so it follows the swatch text
        // color as well.
        if (styleId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), textColor);
        }

        ImageView icon;
        TextView label;

        // Play, pause, previous, next, the title and both time labels get textColor. The shuffle
        // and repeat indicators get iconColor, which updateShuffleIcon and updateRepeatIcon later
        // change per mode.
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(textColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(textColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Color the icons with their assigned tint color (or text color)
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(textColor);
        }
    }

    /**
     * Takes a RingtoneManager type constant, not one of the menu codes 1 to 3; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
        default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the row holds an
     * item, that it is not a live stream, and that a ringtone is requested only on a device with
     * phone service. Only then does it start SetRingtoneService; the receiver registered in
     * onStart listens for its RINGTONE_SET and ERROR actions.
     */
    private void setSoundForTrack(int position, int type) {
        // Storage is checked first, so a missing storage card is reported even when there is no
        // playlist.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused for every sound type. The phone service check that
                    // follows applies only to ringtones; notification and alarm sounds can be set
                    // without it.
                    if (item.type.isLiveStream()) {
                        // Live streams are not supported
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // If no phone service, we can't set the ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the RingtoneManager type all travel as
                        // intent extras.
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is the menu code 1, 2 or 3, mapped below to a RingtoneManager constant. The same code
     * serves as the permission request code, so onRequestPermissionsResult can map it back, with
     * pendingTrack giving the row.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingTrack = position;

        // Storage write permission is needed in addition to the write settings check that
        // onContextItemSelected makes first.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
            case 1: setSoundForTrack(position, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setSoundForTrack(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setSoundForTrack(position, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }
            // With permission already granted the request finishes at once, so the pending values
            // are cleared.
            pendingType = -1;
            pendingTrack = -1;
        } else {
            // When the user has declined before, a confirmation dialog explains why before asking
            // again; otherwise the system prompt is shown directly.
            String reason = getString(R.string.file_save_permission_request);

            // If the request for permission was denied, show a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the rationale then request the permission
                showConfirmDialog(reason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType equals the type argument here, so the request code is
                            // the same one used in the direct request below.
                            ActivityCompat.requestPermissions(Audio71262.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                            break;

                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult with requestCode equal to type.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
    }

    /**
     * Asks the user to allow changing system settings. On confirm it opens the system settings
     * screen for this app, and onActivityResult under request code 50 retries
     * setSoundWithPermission with the pending values; on decline or cancel they are cleared.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingTrack = position;

        // Ask the user to allow modifying the system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI makes the settings screen open for this app rather than a
                    // list of all apps.
                    intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingType = -1;
                    pendingTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * True only when external storage is mounted; read-only or removed storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The local version overrides the service version as it could be set but not applied yet
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        // Since getSavedShuffleMode returns the stored or default name whenever preferences exist,
        // the playlist and player values are used only when getPrefs yields null. Example: nothing
        // stored gives SEQUENTIAL even when the playlist is shuffled.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (player != null) {
                mode = player.getShuffleMode();
            } else {
                // Default to sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The local version overrides the service version as it could be set but not applied yet
        Playlist.RepeatMode mode = getSavedRepeatMode();
        // Same rule as getShuffleMode: with nothing stored the result is OFF, whatever the
        // playlist or player holds.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (player != null) {
                mode = player.getRepeatMode();
            } else {
                // Default to off
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Lowercases the type name and appends _event, which gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the track info dialog state, the pending info item, the spinner and refresh flags, the
     * expandable flag and the title, so onCreate can rebuild them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the view only while the dialog is showing; otherwise the
        // last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Whether the spinner should start once the refresh menu item exists; see
        // startRefreshSpinner.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Request codes 1, 2 and 3 are the menu codes used by setSoundWithPermission. An empty result
     * array is treated as a denial, and any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundForTrack(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundForTrack(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundForTrack(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            // Let the super class handle it
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared for every code, including ones the superclass handled, so
        // a denied request is not retried later.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. It also consumes a pending auto play, but only when the player is
     * already connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is built with this activity as its click and context menu listener and with
        // this screen's row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71262));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the location within the list
        restoreListScroll();

        // Do we want to auto play?
        if (playlist != null && player != null) {
            // An explicit track wins over autoPlayOnStart; in both cases play starts only when the
            // player is stopped, or paused on another list.
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.matches(player.getPlaylist());
                // A track is started only when the player is stopped, or paused on a different
                // list. A paused session on this same list is not interrupted.
                if (player.isStopped() || (player.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSameList = playlist.matches(player.getPlaylist());
                if (player.isStopped() || (player.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }
            // Cleared only when both the playlist and the player exist, so a call before binding
            // leaves the request for playerConnection to handle.
            autoPlayOnStart = false;
        }
    }

    /**
     * Marks the row as current in this screen's list, pushes the list to the player and sends the
     * play action with TRACK_INDEX. Nothing is sent when the adapter yields no item or no player
     * is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter rather than the playlist; when the adapter is missing or
        // yields null for the index, nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && player != null) {
            player.setPlaylist(playlist);
            player.startIndex = 0;
            player.setAutoStart(false);

            // The intent targets the player's own class and action, so the service decides how to
            // start the track at this index.
            Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);

            // Start the service
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi treat the title as unset and take
            // the player's now-playing text.
            trackTitleView = null;

            // Connect the seekBar
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                // The player can be non-null while unbound, for example after onStop, so the play
                // intent is reused to bind again; the request flag keeps onStart from binding a
                // second time.
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file. A saved file older than maxAgeMillis
     * (86400000 ms is 24 hours) is not accepted, per the MAX_AGE extra; the receiver handles the
     * LOADED and NOT_LOADED actions that follow.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Attempt to load the playlist from disk
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.action.LOAD",
                null, this, Audio71262_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a new playlist shell with the current modes, hands it to the manager, and asks the
     * manager to fill it from the four resource arrays and save it afterwards. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Start the playlist expanding
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71262_PlaylistManager.class);

        // The id must equal the one used in onCreate's non-expandable branch so both paths produce
        // a playlist for the same screen.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71262/playlist_496147_504518_71262";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is passed through the manager's static setCurrentPlaylist rather than the
        // intent; the receivers read it back with getCurrentPlaylist.
        Audio71262_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71262_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71262_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71262_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71262_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // With this flag the manager saves after expanding, which is why the EXPANDED branch of
        // the receiver does not call savePlaylist.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);

        // Display the progress spinner
        startRefreshSpinner();
    }

    /**
     * A preferences file shared under one fixed name, holding the shuffle and repeat modes; the
     * list scroll lives in the activity's own preferences from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default name makes this return SEQUENTIAL when nothing is stored; a stored name
            // that is not a ShuffleMode constant makes valueOf throw.
            String pref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(pref);
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String pref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(pref);
        }

        return mode;
    }

    private void restoreListScroll() {
        // Restore the last list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position was saved; the row index is not checked against
            // the list length.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll() {
        // Save the current position
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playback state and current track are stored alongside the scroll
                    // position, under the same preferences.
                    if (playlist != null) {
                        String value = playlist.playbackState.name();
                        editor.putString("playerState", value);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows position zero.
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

    /**
     * Uses matches rather than identity, so a different instance of the same playlist still counts
     * as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return player != null && playlist != null && playlist.matches(player.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for changing system settings, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
        // phone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before onCreateOptionsMenu has set refreshItem, the request is remembered in refreshSpinning
     * and replayed when the menu is created.
     */
    private void startRefreshSpinner() {
        // Display the progress spinner
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not start spinning.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no player, or a player on another list, the controls show the idle state: seek
            // bar disabled, both times 0:00, the no-track title and the blinking label.
            if (player == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (player.hasTrack()) {
                    // The maximum comes from the player's duration in the same unit as the
                    // positions that broadcasts and progressUpdater report.
                    seekBar.setMax(player.getDuration());

                    // Set the title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is overwritten only when the view is not cached or the title
                        // is unset or no-track, so an error message set by a broadcast is not
                        // replaced.
                        setTrackTitle(player.getNowPlayingText());
                    }

                    // -1 from the player means no position yet, and is shown as 0.
                    int position = player.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = player.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Keep the progress updated while playing
                    if (player.isPlaying()) {
                        // Starts one progressUpdater chain, which keeps posting itself while the
                        // player plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on every call. Only user drags seek, and only
                // while the player holds this list; the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Change the position of the current track
                        if (fromUser && player != null) {
                            if (isPlayingThisPlaylist()) {
                                player.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // updatePlayPauseButtons also checks isPlayingThisPlaylist, which is true in this
                // branch.
                updatePlayPauseButtons(player.isPlaying());
            }
        }
    }

    /**
     * Starts the blink timer and makes the label visible; nothing happens while the label has not
     * been looked up yet.
     */
    private void resetTimeLabel() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores this screen's list as the manager's current playlist and asks the manager to write it
     * to PLAYLIST_FILE; PLAYLIST_SAVED arrives at the receiver afterwards.
     */
    private void savePlaylist() {
        // Start the service
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.action.SAVE",
                null, this, Audio71262_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio71262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pushes newPlaylist to the player unless the player is busy with an unrelated list. When the
     * player holds a matching but different list, the player's current track is looked up in the
     * new list so playback position is kept.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (player != null && newPlaylist != null) {
            // Has the player reference the same playlist?
            Playlist playerPlaylist = player.getPlaylist();
            // A player without a list takes the new one as it is, without index or state copying.
            if (playerPlaylist != null) {
                Playlist.prepare();
                // Callers assign the field before calling, so this compares the player's list with
                // the new one. Whenever the player has a list and the method does not return
                // early, the new list also takes over the player's playback state below.
                if (!playerPlaylist.isEqualTo(playlist)) {
                    // The service playlist is different from our one
                    if (playerPlaylist.matches(newPlaylist)) {
                        // Try to match the current track
                        int index = playerPlaylist.getCurrentIndex();
                        // The player's index is trusted only when it points at the item the player
                        // is actually on. Otherwise the item is searched for in the new list,
                        // first by identity and then by URI. Example: the item moved from row 3 to
                        // row 5, so indexOf returns 5 and row 5 becomes current.
                        if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), player.getCurrentItem())) {
                            AudioItem item = player.getCurrentItem();
                            if (item != null) {
                                index = newPlaylist.indexOf(item);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // An index that was not found stays -1, fails isValidIndex, and leaves the
                        // new list's current index unchanged.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        // The player is playing something different, we cannot update
                        return;
                    }
                }
                // Save the current state
                newPlaylist.playbackState = player.getState();
            }

            // Push the new one to the service
            player.setPlaylist(newPlaylist);
            // Every push is followed by resetting startIndex to 0.
            player.startIndex = 0;
        }
    }
    /**
     * Applies the mode to this screen's list and to the player's list, shuffling on SHUFFLE, then
     * updates the icon, stores the mode in preferences and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle off only changes the mode; the current order of the list is kept.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the player
        Playlist playerPlaylist = null;
        if (player != null) {
            playerPlaylist = player.getPlaylist();
        }
        // The player's list gets the mode even when the player holds another screen's list.
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            // Only shuffle if the lists are different
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the player holds this very instance, it was already shuffled above and
                // hasSameOrder is true, so it is not shuffled a second time.
                if (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit is synchronous, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the player mode
        if (player != null) {
            // The player's mode is set through its method rather than by writing to its playlist.
            player.setRepeatMode(mode);
        }

        // Update our own playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The icon follows the mode passed in, even when no playlist or player exists yet.
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service builds for that name.
     */
    private boolean isCachedFile(String filename) {
        boolean result = false;

        if (cacheService != null && filename != null && filename.length() > 0) {
            File file = new File(cacheService.getFilePath(filename));
            result = file.exists();
        }
        return result;
    }

    /**
     * False for a null URL; true for any other URL not equal to lastHtml.
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Fills the dialog fields for one item. With real metadata the title gains the stream title
     * after a blank line and a five-line statistics block is built; artist, album and year are
     * always blanked, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // TrackMetadata.empty() is compared by reference, so it is treated like null.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title Radio and stream title Song give "Radio", two line separators, then
            // "Song". An empty stream title leaves only the item title.
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + separator + separator + metadata.getStreamTitle()
                    : item.title;
            // A non-zero online value shows the online status, zero the offline status; the lines
            // are joined with the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the fetched metadata. It clears the task and item first, so a later cancel of
     * the progress dialog finds no task and does nothing.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler on the main thread: the progress dialog is
            // removed before the info dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to data, are ignored.
        if (position < 0) {
            return;
        }

        // A tap always goes through playTrack, which also binds the service if it is not bound.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Show the current repeat mode
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF and unknown modes use the plain icon in iconColor; ONE_TRACK uses the repeat-one
            // icon and ALL_TRACKS the plain icon, both in textColor.
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Show the current shuffle mode
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            // SHUFFLE keeps the drawable already set and only switches to textColor.
            case SHUFFLE:
                view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps go to onCancel instead.
     */
    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener onClick,
                                          DialogInterface.OnCancelListener onCancel) {
        // The same listener handles both buttons
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when something is playing and it belongs to this list; in every other
        // case play shows.
        int state = isPlaying && isPlayingThisPlaylist() ? View.GONE : View.VISIBLE;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state == View.GONE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state == View.GONE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state still holds
        // the latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up once and reuses it; without the view only the lookup happens.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Supplies the layout that the base class uses.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and menu state, reads the auto
     * play request, and gets the playlist either synchronously from resources or through the
     * manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71262_activity_title);

        // Replace the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated into the stub, so the control lookups below find the
        // inflated views.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Playback controls
        if (playButton == null) {
            // The play and pause buttons are cached in fields, while the other buttons only need
            // their listeners attached.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance
        recyclerView.setHasFixedSize(true);
        // The list view must be in the layout; it is used without a null check.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore the state
        boolean showProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored info dialog or a pending info fetch counts as progress, which makes
            // loadPlaylist below ignore the saved file's age limit.
            showProgress = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showProgress = true;
            }

            // Track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown right away, before any player broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh and expandable flags come back as saved; the branch below may set them
            // again.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the play selection, if it was provided
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honored only on a fresh launch, so recreation after
            // rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification does not auto play, so the track the user comes back to
        // is not restarted.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is not busy, the list is either loaded through the manager, for
        // expandable sources, or built here from resources.
        if (!Audio71262_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71262_track_types, R.array.Audio71262_track_files);
            if (playlistExpandable) {
                // An expandable playlist shows the refresh action. The file is checked with a
                // 24-hour age limit, or 0 while a track info dialog or fetch is being restored.
                refreshNeeded = true;

                // Tell the service to check if the file is up to date
                loadPlaylist(!showingTrackInfo && !showProgress ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71262/playlist_496147_504518_71262";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio71262_track_files, R.array.Audio71262_track_titles, R.array.Audio71262_track_descriptions, R.array.Audio71262_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // The playlist is ready before the player binds, so playerConnection can push it
                // when the service connects.
                playlist = tracks.build();

                // Refresh our list and player
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is busy, the flags are computed here only on a fresh launch;
                // after recreation the saved values stay.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71262_track_types, R.array.Audio71262_track_files);
            }

            // Display the progress spinner
            if (Audio71262_PlaylistManager.isExpanding(this)) {
                // A restart during an expansion shows the spinner again; PLAYLIST_EXPANDED or
                // ERROR stops it.
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the last rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may give null, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Get the text theme
        applyThemeColors(-1);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon; otherwise it is removed from
        // the menu.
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

        // Show the refresh item
        if (refreshNeeded) {
            // The item must be kept, because startRefreshSpinner and stopRefreshSpinner expand and
            // collapse it.
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed, such as the one from
            // onCreate.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // Without the refresh action there is nothing to spin, and refreshItem is null.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu it was given.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchCardBackground, int swatchTextColor) {
        // Check swatches
        if (swatchCardBackground != -1) {
            // -1 means no swatch background; the control bar then keeps its layout background.
            toolbarColor = swatchCardBackground;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Passes -1 through when there is no swatch text color, which makes applyThemeColors fall
        // back to the theme.
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71262_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Each entry uses the row position as item id and the action code as group id;
     * onContextItemSelected reads both back. Menus are built only for valid rows of an existing
     * playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the flag and phone service; the other sound
                // entries need only their flags.
                if (ringtoneEnabled && hasPhoneService()) {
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is made with the material theme name against the shared parent checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start, so a preference change made while stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the player service
        if (!serviceBound && !serviceStartRequested) {
            // The flag is set before binding so that playTrack, running before the connection
            // arrives, does not bind a second time.
            serviceStartRequested = true;
            // The START action and player type 0 travel with the bind intent.
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection fires once it is
            // bound.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop clears the fields,
        // so registrations never pile up.
        if (playerReceiver == null) {
            // Set the intent filters
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            playerReceiver = new AudioServiceReceiver();
            // The receivers react only between onStart and onStop, so broadcasts sent while the
            // screen is stopped are missed, and updatePlaybackUi below catches up.
            if (playerReceiver != null) {
                localBroadcastManager.registerReceiver(playerReceiver, filter);
            }
        }

        // Listens for the results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            // Set the intent filters
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for every result action of the playlist manager, including PLAYLIST_NOT_LOADED,
        // which triggers an expansion.
        if (playlistReceiver == null) {
            // Set the intent filters
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the scroll position and current track across restarts and recreation.
        saveListScroll();
        // Cleared on every pause; set again only when the system asks to retain state for
        // recreation.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the playlist if needed, cancels the cache task, unbinds the player, unregisters all
     * receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file do not run
        // together.
        if (playlistExpandable && !Audio71262_PlaylistManager.isSaving(this)) {
            // Save the playlist
            savePlaylist();
        }

        // Cancelling also makes onPostExecute skip the list refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Unregister from broadcasts
        if (playerReceiver != null) {
            // Each receiver is unregistered and its field cleared, which lets onStart register a
            // fresh one.
            localBroadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after the restart.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh spinner
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled so it cannot show a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Dropping the player reference leaves the service itself running.
        player = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The menu item id is the row index and the group id the action code, as set by
     * onCreateItemContextMenu; an id of -1 goes to the superclass unchanged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Codes 1 to 3 set sounds, 4 shares, 6 opens track info, 11 downloads then plays, 12
        // downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts and
        // 19 removes from the cache.
        switch (groupId) {
        case 1:
            if (ringtoneEnabled) {
                // Changing system settings is allowed first; the storage permission check follows
                // in setSoundWithPermission. Without the settings permission, requestWriteSettings
                // asks and the request resumes in onActivityResult.
                if (canWriteSettings()) {
                    setSoundWithPermission(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, index);
                } else {
                    requestWriteSettings(3, index);
                }
            }
            break;

        case 4:
            // Share the track
            if (shareEnabled) {
                String body = "";
                Intent intent = null;
                if (playlist != null) {
                    // getItem receives the raw menu id; a null item shows an error toast instead
                    // of sharing.
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // buildTrackLabel wraps the label in listening_to, so the body here is
                        // never empty.
                        body = buildTrackLabel(item);
                        if (body.length() == 0) {
                            body = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }

                        // A plain-text send intent lets the user pick any app that accepts shared
                        // text.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, body);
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

        case 19:
            // Remove the audio file from the cache
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // With the cache service bound, the entry is deleted directly; otherwise a
                    // DELETE intent starts AudioCacheService to do it.
                    if (cacheService != null) {
                        cacheService.delete(item.uri);
                    } else {
                        // Start the service
                        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        // The URI identifies the cache entry to remove.
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;

        case 13:
            // Cancel the download
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // Cancelling needs the bound cache service; without it this code does nothing.
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;

        // Both codes play the row, exactly as a tap does.
        case 14:
        case 15:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Downloads the track and plays it when the download finishes. The play command travels as
        // a PendingIntent that the cache service fires later, together with a nested PendingIntent
        // that reloads this screen's playlist first.
        case 11:
            // Download the file, then play it
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                // Live streams and non-downloadable items are ignored without a message.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator, so
                    // PendingIntents for different tracks are not merged into one.
                    int requestCode = IdGenerator.next();
                    String title = item.title;

                    Playlist playlistCopy = playlist;
                    Intent playNow = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, Audio71262.this, AudioService.class);
                    playNow.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                    playNow.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    if (playlistCopy != null) {
                        playNow.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlistCopy.id);
                    }

                    // The playlist id and the manager's action prefix let the service find this
                    // screen's list when the download finishes.
                    playNow.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71262_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playNow.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                    }

                    // Reload the current playlist
                    Intent loadIntent = Audio71262_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    // The reload intent is built for PLAYLIST_FILE, the same file this screen
                    // saves to.
                    playNow.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playNow, 0);
                    if (autoplayIntent != null) {
                        if (cacheService != null) {
                            // The download is started with the autoplay PendingIntent attached;
                            // without a bound service the same request goes by intent.
                            cacheService.download(item.uri, false, true, autoplayIntent);
                        } else {
                            // Start the service
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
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
            // Download the file if necessary
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                // Same eligibility as download-and-play: downloadable and not a live stream.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (cacheService != null) {
                        // downloadSimple is the same call CacheSyncTask makes for queued items.
                        cacheService.downloadSimple(item.uri);
                    } else {
                        // Start the service
                        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case 18:
        {
            // Restart the file
            boolean handled = false;
            // Both a player and a playlist are required, and nothing happens otherwise.
            if (player != null && playlist != null) {
                // For the track playing on this list, the player seeks to 0 and the stored
                // progress is reset; for any other row only the stored progress is reset.
                if (playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    player.startIndex = 0;
                    player.setAutoStart(false);
                    player.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                    }
                    handled = true;
                } else {
                    // Only save in the cache
                    if (cacheService != null) {
                        // Without a bound cache service a non-current row cannot be reset, so
                        // handled stays false and the list is not redrawn.
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        handled = true;
                    }
                }

                // Redrawing lets the rows show the reset progress.
                if (handled) {
                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        case 16:
        {
            // Pause and stop act only when the player holds this playlist and the index is its
            // current track.
            if (player != null && playlist != null && playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(index)) {
                // Pause and stop need the player to hold this list with this row current; for any
                // other row the selection is ignored.
                player.startIndex = 0;
                player.setAutoStart(false);
                Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                startService(intent);
            }
            break;
        }
        case 17:
        {
            // Same condition as pause, but the stop action is sent.
            if (player != null && playlist != null && playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(index)) {
                player.startIndex = 0;
                player.setAutoStart(false);
                Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                startService(intent);
            }
            break;
        }

        case 6:
            // Get the track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // Setting the item before showDialog lets onPrepareDialog(3) start the right
                    // metadata task.
                    trackInfoItem = item;
                    // Dialog 3 is the progress dialog; the fetched data later opens dialog 2
                    // through showTrackInfo.
                    showDialog(3);
                }
            }
            break;

        default:
            // Let the super class handle it
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded after a restart; a playlist built from resources
        // keeps its list.
        if (playlistExpandable) {
            AdHelper.reset();

            // The manager's last status decides what to do: an expanded list is expanded again, a
            // saved one is loaded with the 24-hour age limit, and any other status does nothing.
            PlaylistStatus status = Audio71262_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Request code 50 comes back from the settings screen opened by requestWriteSettings; all
     * other codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case 50:
            // Did we get permission to modify the settings?
            if (canWriteSettings()) {
                // The retry needs both pending values, and setSoundWithPermission then checks the
                // storage permission.
                if (pendingType != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                // Clear the request
                pendingType = -1;
                pendingTrack = -1;
            }
            break;
        }

        // The superclass is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the options menu. The shuffle items never set handled, so after switching the mode
     * the superclass also gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Stop is sent to whatever list the player holds, not only this screen's.
        case R.id.stop:
            if (player != null) {
                Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                startService(intent);
            }
            handled = true;
            break;

        // Only shows a message; the list is not scrolled.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saving the scroll first lets restoreListScroll bring the user back to the same row after
        // the expanded list arrives.
        case R.id.refresh:
        {
            // Save the current position
            saveListScroll();

            // Regenerate the playlist
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        case R.id.share:
        {
            String body = "";
            // With a track loaded, the now-playing text is used unless it is empty or the no-track
            // string, and remote tracks add their URI.
            if (player != null && player.hasTrack()) {
                // Get the track title
                String title = player.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    body = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = player.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body = body + currentItem.uri;

                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a loaded track, the current row of this list is described instead.
                body = buildTrackLabel(playlist.getCurrentItem());
            }
            // An empty body falls back to a listening_to text with the app name.
            if (body.length() == 0) {
                body = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            // Fill out the Share intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(intent);
            handled = true;
            break;
        }

        // Repeat changes from the menu need a playlist; without one the item goes to the
        // superclass.
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play pushes this screen's list and sends its current index, or 0 without a playlist;
            // a missing player makes the button do nothing.
            if (view.getId() == R.id.play) {
                if (player != null) {
                    player.setPlaylist(playlist);
                    player.startIndex = 0;

                    Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                    // getCurrentIndex may be -1 when no row is current, and that value is sent as
                    // the TRACK_INDEX.
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                    // Start the service
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (player != null) {
                    Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (player != null) {
                    Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                // While the player holds this list the player moves to the previous track;
                // otherwise only the list's current row moves back and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(player.getPreviousAction(), null, this, player.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                // Next works the same way: the player advances its own list, or this list advances
                // with a MANUAL reason without starting playback.
                if (isPlayingThisPlaylist()) {
                    // Handled by the player
                    Intent intent = new Intent(player.getNextAction(), null, this, player.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Handled by the list
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Change the shuffle mode. Make sure all lists are updated even if the player is not active
                switch (getShuffleMode()) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;

                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (mode) {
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Dialog 2 shows the track info view. OK and cancel both clear showingTrackInfo,
                // so a later instance save does not reopen it.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // A progress dialog that can be cancelled
            case 3:
                // Dialog 3 is the indeterminate progress shown while metadata is fetched;
                // cancelling it cancels the running task.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // After showTrackInfo has cleared the task, cancelling does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills the view only while showingTrackInfo is set. Each section is shown with
                // its heading and divider only when its field is non-empty, and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView label;
                    View title;
                    View line;

                    label = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (label != null) {
                        // An empty title shows the track_has_no_title text instead.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        label.setText(text);
                    }

                    title = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    label = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // setTrackInfo always blanks artist, album and year, so these sections stay
                    // hidden unless restored state holds text for them.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoArtist);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    title = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    label = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoAlbum);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    title = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    label = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoYear);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    // The statistics block is shown only for streams that returned metadata.
                    title = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoShoutcast);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    title = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    label = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoDescription);
                            label.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, after layout, because
                            // scrolling before layout has no content height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scroll after the layout has been performed
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            // A progress dialog that can be cancelled
            case 3:
                // Starts the fetch for trackInfoItem: stream statistics for live streams, asset or
                // file metadata otherwise. A missing item just removes the progress dialog.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // Get the stats from the stream
                        String url = item.uri;
                        // When the URL equals lastHtml, no stream fetch is made and the dialog
                        // opens with empty metadata.
                        if (!isDifferentFromLast(url)) {
                            showTrackInfo(item, TrackMetadata.empty());
                        } else {
                            trackInfoItem = item;
                            // The listener passes the stream result back to this activity, which
                            // ends in showTrackInfo.
                            StreamInfoTask.TrackListener trackInfoCallback = new Audio71262MetadataListener(this, item);
                            // Start the asynchronous task
                            StreamInfoTask streamTask = new StreamInfoTask(trackInfoCallback);
                            trackInfoTask = streamTask;
                            // The stream URL is the task's only argument.
                            streamTask.execute(new String[] { url });
                        }
                    } else {
                        trackInfoItem = item;
                        // Generate whatever metadata we can
                        TrackInfoCallback infoCallback = new Audio71262TrackInfoLoadedCallback(this, item);
                        // Assets are opened from the app package, and other items are read by URI
                        // from a file.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths join the playlist folder and the item URI. Example:
                                // folder audio and uri a.mp3 give audio/a.mp3; an empty or null
                                // folder uses the URI alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                // openFd throws IOException for a missing asset, and compressed
                                // assets cannot be opened this way.
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the task and item are cleared and the progress dialog
                                // is removed in a post, so the dialog closes without the info
                                // dialog opening.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This does nothing if the dialog isn't visible
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(infoCallback);
                            trackInfoTask = fileTask;
                            // The file task receives the item URI as its path.
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    // Without an item, for example when the dialog is restored after recreation,
                    // the progress dialog is simply removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This does nothing if the dialog isn't visible
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }
}

/*
 * Drives an Android screen that lists an audio playlist in a RecyclerView and controls playback
 * through a bound AudioService, while an AudioCacheService handles downloads and cached files and
 * Audio71304_PlaylistManager loads, expands and saves the playlist as JSON. onCreate either builds
 * the playlist straight from resource arrays or asks the manager service for it;
 * PlaylistManagerReceiver then installs the result in currentPlaylist, syncs it into the audio
 * service and redraws the list. Playback changes come back as local broadcasts to
 * AudioServiceReceiver, which updates the seek bar, times, title and play/pause buttons. The audio
 * service is bound and the receivers are registered in onStart and released in onStop, so updates
 * only arrive while the screen is started. Ringtone, notification and alarm actions pass a
 * write-settings check and a storage permission request before SetRingtoneService is started.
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

public class Audio71304 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Resolved once in onCreate and passed to AppInfo.getAppName when a share message has no track
     * text, so the fallback share text names the app instead of a track.
     */
    int appNameResId = -1;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean defaultFlag = true;

    /**
     * Kept so saveListState and restoreListScroll can read and set the first visible row; both do
     * nothing while it is null.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Looked up again on every updatePlaybackUi call and set to null in onStop, so code that runs
     * between a stop and the next start must null-check it. Its maximum is the service's track
     * duration, and its progress is set in the same units that getCurrentPosition returns.
     */
    private SeekBar seekBar;

    /**
     * Only one of these two buttons is visible at a time: updatePlayButtons shows pause while this
     * playlist is playing in the service and play in every other case.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Every receiver in this class is registered and removed through this manager, so they only
     * hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background pass that reconciles each cache entry of the current playlist with the files on
     * disk and, when the audio service is present, with the live playback state. doInBackground
     * returns true if it wrote any status, and onPostExecute uses that to decide whether the list
     * needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Every step of doInBackground reads through this reference without a null check, so it
         * must be set before execute is called.
         */
        Audio71304 activity;

        @Override
        protected final Boolean doInBackground(Void... values) {
            // Becomes true as soon as any cache status or downloaded flag is written, even when
            // the write leaves the value as it already was.
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result is false and no redraw follows.
            if (activity.currentPlaylist == null || activity.cacheService == null) {
                return changed;
            }

            // We have a current playlist and the cache service isn't null

            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            // Read once before the loop from isAutoDownloadEnabled; when true, entries found in
            // the QUEUED state are handed back to the cache service for download.
            boolean wifiOnly = CacheSettings.isAutoDownloadEnabled();
            // Two passes: with the audio service the loop also corrects playback states against
            // the media player; without it only the downloaded flags are checked against the disk.
            if (activity.audioService != null) {
                // When the service holds a different playlist, currentItem is AudioItem.empty()
                // and the check below marks every PLAYING or STREAMING entry of this list as
                // STOPPED, because the condition only needs playlistIsPlaying to be false.
                boolean playlistIsPlaying = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int numItems = activity.currentPlaylist.size();
                for (int i = 0; i < numItems; i++) {
                    // Checked once per item so that cancel(true) from onStop ends the pass between
                    // items; entries already updated keep their new state.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.currentPlaylist.getItem(i);
                    // Rows the playlist cannot return are skipped rather than ending the pass.
                    if (item == null) {
                        continue;
                    }

                    // Cache entries are keyed by the item's URI, so two rows with the same URI
                    // share one entry and one status.
                    String key = item.uri;
                    boolean isCurrent = item.isSameAs(currentItem);

                    // Items with no cache entry skip the disk checks and only reach the
                    // playback-state block further down.
                    if (activity.cacheService.contains(key)) {
                        CacheItem cacheItem = activity.cacheService.getItem(key);
                        // An entry flagged as downloaded keeps the flag only if caching is enabled
                        // and its file name is non-empty and exists under the cache service's
                        // path. With caching disabled, fileExists is false for every entry, so
                        // each flagged entry is cleared and a redraw is requested.
                        if (cacheItem.downloaded) {
                            boolean fileExists = cacheEnabled && (activity.cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (!fileExists) {
                                // Mark as not downloaded if the local file cannot be found
                                activity.cacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Should have a cached file
                            boolean fileExists = cacheEnabled && (activity.cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            // The entry is in the DOWNLOADED state but lacks the flag: the flag is
                            // restored when the file is still found, otherwise the state drops to
                            // NONE. A redraw is requested in both outcomes.
                            if (fileExists) {
                                // File is still there, so set item as downloaded
                                activity.cacheService.setDownloaded(key, true);
                            } else {
                                // File not found, so set status to None
                                activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        // Read from the cacheItem fetched above, after the disk checks; it drives
                        // the queue restart and the clean-up of stale playing or streaming states.
                        CacheItem.CacheState status = cacheItem.state;
                        // Queued items are restarted with downloadSimple only when auto-download
                        // is on and the item is remote; live streams stay queued and are not
                        // downloaded.
                        if (wifiOnly && status == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote()) {
                                if (!item.type.isLiveStream()) {
                                    // Not a live stream, so restart the download
                                    activity.cacheService.downloadSimple(item.uri);
                                }
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            // Check if this track is still the current track
                            if (!playlistIsPlaying || !isCurrent) {
                                // Not the current playlist or track, so mark as stopped
                                activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // For the service's current track the media player is the authority: playing
                    // sets STREAMING or PLAYING depending on isStreaming, paused sets PAUSED, and
                    // any other state leaves the entry as the steps above left it. This also
                    // writes a status for a current track that had no cache entry yet.
                    if (playlistIsPlaying) {
                        if (isCurrent) {
                            // Get current status directly from media player
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Process all items in the current playlist without touching the media player
                int numItems = activity.currentPlaylist.size();
                // Same disk reconciliation as the first pass, item by item, but no playback state
                // is touched because there is no media player to ask.
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.currentPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String key = item.uri;

                    if (activity.cacheService.contains(key)) {
                        CacheItem cacheItem = activity.cacheService.getItem(key);
                        if (cacheItem.downloaded) {
                            boolean fileExists = cacheEnabled && (activity.cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (!fileExists) {
                                // Mark as not downloaded if the local file cannot be found
                                activity.cacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Should have a cached file
                            boolean fileExists = cacheEnabled && (activity.cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (fileExists) {
                                // File is still there, so set item as downloaded
                                activity.cacheService.setDownloaded(key, true);
                            } else {
                                // File not found, so set status to None
                                activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread. The whole adapter is redrawn only when the pass changed
            // something and was not cancelled, since the pass does not record which rows changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        /**
         * A cancelled AsyncTask skips onPostExecute, so cancelling simply drops the result and no
         * redraw happens.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Filled in by cacheServiceConnection once the cache service connects. Menu actions check it
     * for null and, when it is missing, start the cache service with an Intent instead.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so that no reconciliation keeps running while the screen is
     * stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Receiver for broadcast Intents from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Inflated in onCreateDialog for the track info dialog and read by onPrepareDialog and
     * onSaveInstanceState; null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog
     * shows and reapplied after the next prepare of that dialog.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog. An empty or null value hides that section's heading,
     * divider and text; all of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value after recreation makes onCreate treat
     * the screen as restoring track info, which sets the playlist's maximum age to 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by differsFromLastHtml against a live stream's URI: an equal value shows the info
     * dialog without fetching stream metadata. Saved and restored with the instance state; being
     * volatile, every read sees the latest write from any thread.
     */
    volatile String lastHtml;

    /**
     * Each blink tick applies this value and then flips it: false hides the elapsed time, true
     * shows it again.
     */
    private boolean blinkOn = false;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has found the time view, so a tick before then
            // does not flip the state either.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Set when bindService is called and cleared in onStop, so onStart does not request a second
     * binding while the first connection is still pending.
     */
    private boolean bindingRequested = false;

    /**
     * True while the track info dialog is, or should be, on screen. Set by showTrackInfo, cleared
     * by the dialog's OK button or cancel, and restored after recreation so onPrepareDialog
     * refills the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Decided by Playlist.isExpandable over the track type and file arrays. Expandable playlists
     * go through the playlist manager service and are saved in onStop; otherwise the playlist is
     * built straight from resources in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from the notification. The first place that
     * has both a playlist and a bound service tries to play track 0 and then clears it.
     */
    private boolean playFirstTrack;
    /**
     * Set true in onRetainCustomNonConfigurationInstance during a configuration change and back to
     * false in onPause.
     */
    private boolean configChanging;

    /**
     * The playlist on screen. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and onServiceConnected swaps in the service's own instance when the two match, so
     * index and state changes are then shared by both.
     */
    private Playlist currentPlaylist;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether an incoming title may overwrite it; it is saved and restored with the
     * instance state.
     */
    private String statusText;
    private TextView trackTitleView;

    private int toolbarColor;
    /**
     * Reloaded from PodcastPreferences at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so every message is shown through the
     * same Toast object.
     */
    private Toast toast = null;
    /**
     * Both tint colours start at a fixed value and are replaced by applyThemeColors in onCreate
     * and again when the toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Created with the activity on the UI thread, so Runnables posted from metadata callbacks and
     * dialog handling run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds "audio_event" from the lower-cased activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Remembers which set-as action (1 ringtone, 2 notification, 3 alarm) and which track are
     * waiting on a permission prompt; -1 means none. Both are cleared when the user declines or
     * cancels, or when the action completes.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Obtained through the binder in onServiceConnected and set to null in onDestroy; it is null
     * before the first connection.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the reference it holds can yield null, which is
            // why each use below checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls at once, before the playlist sync below, so they reflect
            // whatever the service is playing at connect time.
            updatePlaybackUi();
            // If this playlist is the service's and it is paused, the elapsed time starts blinking
            // just as it would after a Paused broadcast.
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            // Reconciles playlists: a non-empty matching service playlist is adopted so both sides
            // share one object; an empty or missing one is replaced by ours. A non-empty service
            // playlist that does not match is left in the service, and ours is installed only
            // later, when a track is played.
            if (currentPlaylist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist != null && currentServicePlaylist.size() != 0) {
                    if (currentPlaylist.matches(currentServicePlaylist)) {
                        currentPlaylist = currentServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentServicePlaylist);
                    }
                } else {
                    // Audio service playlist is null or empty
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit AutoPlayTrack from the launching Intent wins over playFirstTrack.
                // Both are cleared so that a later reconnect does not start playback again. This
                // only runs once a playlist exists; otherwise refreshPlaylistView handles it when
                // the playlist arrives. As there, a track plays only when the service is stopped,
                // or paused on a different playlist.
                boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    if (canAutoPlay) playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Indicators are redrawn after binding because resolveShuffleMode and
            // resolveRepeatMode can fall back to the service's modes when no stored value is
            // available.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; audioService and bindingRequested keep their
            // values until onDestroy and onStop reset them.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache index is loaded first, then mergeAndDelete is called with this
            // screen's own cache file name, in that order.
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71304_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The session belongs to the connected cache service, so it is dropped together with
            // the connection.
            cacheSession = null;
        }
    };

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so the loop
            // ends by itself on pause or stop and updatePlaybackUi starts it again. A position of
            // -1 is passed to the seek bar unchanged while the time text reads 0:00.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receiver for broadcast Intents from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's playlist are dropped here, so these controls never
            // show a track this list does not hold.
            if (!isCurrentPlaylistPlaying()) {
                // The current playlist is not the service playlist, so ignore any broadcasts
                return;
            }

            // Maps the state name to the enum; a missing or unknown name makes valueOf throw, so
            // the service has to send a valid constant name in this extra.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and the new title and resets the time to
                    // 0:00 before the first position broadcast arrives.
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been nulled by onStop, so it is looked up again.
                        // The title is blanked unless it already reads no_track, which keeps that
                        // text when nothing was loaded.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs the full refresh, which also sets the duration and restarts the
                    // once-a-second progress updates.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and blinks the elapsed time until playback
                    // resumes or stops.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Every STATE_CHANGED broadcast that gets this far, including unhandled states,
                // redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

                return;
            }

            // The seek position uses the seek bar's units; a missing extra reads as 0. The
            // broadcast is ignored while the seek bar has not been looked up.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String userText = TimeFormatter.format(position);
                    setCurrentTime(userText);
                }
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, incoming text is
                // blanked unless the title already shows no_track; for example a title "T" with a
                // stopped service turns into an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null) setTrackTitle(errorMessage);
                return;
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * The receivers are created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Track index from the launching Intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. The first of onServiceConnected and refreshPlaylistView that has both a playlist
     * and a service tries it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Feature switches, all initialised to true: they gate the context menu entries and their
     * handlers, and shareAsAction pins the share item to the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers any receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71304_activity_title);

        // The music controls are inflated into the stub; with NO_ID as the inflated id, the new
        // view keeps the id from its own layout. The stub is hidden if inflation returns null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control routes its clicks to onClick; a layout without one of them simply leaves
        // that control unwired.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, since it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A appNameResId of -1 means the theme has not been resolved yet.
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        // Restoring counts not only when the dialog was visible but also when a fetch was in
        // progress at save time.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            // A pending refresh spinner is carried over so onCreateOptionsMenu can start it once
            // the menu exists.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only when there is no saved state, so recreation after rotation does not
            // trigger autoplay again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher sets it true; a launch from the notification
        // or any recreation sets it false.
        playFirstTrack = savedInstanceState == null && !fromNotification;

        // Three starts: if the manager is not loading, an expandable playlist is requested from it
        // and a plain one is built here; if it is already loading, the screen waits for its
        // broadcast and shows the spinner while it expands.
        if (!Audio71304_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71304_track_types, R.array.Audio71304_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed to the manager as the maximum age of the saved
                // playlist.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    // Track info is being restored, so load the saved playlist regardless of age
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are assembled synchronously from the file, title,
                // description and type arrays, tagged with this class name and the stored modes,
                // and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio71304/playlist_496147_504518_71304";
                Playlist.PlaylistExpander resourceExpander = playlistExpander
                        .fromResources(this, R.array.Audio71304_track_files, R.array.Audio71304_track_titles,
                                R.array.Audio71304_track_descriptions, R.array.Audio71304_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = resolveShuffleMode();
                resourceExpander.repeatMode = resolveRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes whether
            // the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71304_track_types, R.array.Audio71304_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio71304_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume controls management
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The accent comes from the argument, or from the toolbar theme's primary colour when it is
     * -1; if the theme attribute cannot be resolved the accent keeps its previous value. The
     * inactive colour is derived from the accent, or equals it when no theme is found. Playback
     * buttons, title and times get the accent, while the shuffle and repeat indicators get the
     * inactive colour until their update methods recolour active modes.
     */
    private void applyThemeColors(int themeLiteColor) {
        if (themeLiteColor == -1) {
            int themeContextId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeContextId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeContextId));
            }
        } else {
            accentColor = themeLiteColor;
        }

        int themeContextId;
        inactiveColor = accentColor;

        themeContextId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeContextId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeContextId), accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantRgb, int toolbarRgb) {
        // A vibrant value of -1 means no swatch, and the controls background is left unchanged;
        // toolbarRgb goes to applyThemeColors, where -1 again falls back to the theme.
        if (vibrantRgb != -1) {
            toolbarColor = vibrantRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarRgb);
    }

    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for an item. Album, artist and year follow the title in parentheses,
     * comma-separated, in that order: title "T", artist "R" and year "Y" give "T (R, Y)". Remote
     * items add a space and the URI. Without a title the URI alone is used, and with neither the
     * format receives an empty string. The result always passes through the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (!haveArtist) {
                        if (haveYear) {
                            text += year;
                        }
                    } else {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    title = text + ")";
                }
                if (item.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                // The track has no title so use the URI as a last resort
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71304_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label used for analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request code for the system write-settings screen, separate from the set-as codes 1 to 3,
     * which serve as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Entry point for setting a track as a sound. The action and track are stored first so the
     * permission callbacks can finish the job. Without storage permission it either shows a
     * rationale whose OK button requests permission with the pending code, or requests directly,
     * and onRequestPermissionsResult continues. With permission it starts SetRingtoneService right
     * away and clears the pending values.
     */
    private void setAs(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the app needs this permission before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons of showConfirmDialog, so the button is
                        // told apart by which; anything other than OK forgets the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio71304.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Menu codes map to ringtone types: 1 stays 1, 2 stays 2, and the alarm code 3 becomes
        // type 4, matching ringtoneTypeName.
        int ringtoneType;
        switch (requestCode) {
            case 1: {
                startSetAsService(trackIndex, 1);
                break;
            }
            case 2: {
                ringtoneType = 2;
                startSetAsService(trackIndex, ringtoneType);
                break;
            }
            case 3: {
                ringtoneType = 4;
                startSetAsService(trackIndex, ringtoneType);
                break;
            }
            default:
                break;
        }

        // Reached only when permission was already granted; the prompt paths return above and
        // leave the pending values for the callbacks.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track position and group ids the action, as added by
        // onCreateItemContextMenu; an id of -1 is not a track.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        int group = item.getGroupId();

        // Track info: the item is stored and the progress dialog is shown, and preparing that
        // dialog starts the metadata fetch.
        if (group == 6) {
            if (currentPlaylist != null) {
                AudioItem elementItem = currentPlaylist.getItem(index);
                if (elementItem != null) {
                    trackInfoItem = elementItem;
                    showDialog(3);
                }
            }
            return true;
        }

        PendingIntent pendingIntent;
        Intent serviceIntent;

        switch (group) {
            case 1: {
                // Ringtone
                if (ringtoneEnabled) {
                    // On Android M and later writing system settings needs a separate grant;
                    // without it the user is sent to the settings screen and onActivityResult
                    // resumes setAs with the stored action.
                    if (canWriteSettings()) {
                        setAs(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAs(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAs(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    // Sharing needs a playlist and a row it can return; otherwise a toast explains
                    // why and no share Intent is sent. An empty message falls back to listening to
                    // the app name.
                    Intent shareIntent = null;
                    int messageResid;
                    if (currentPlaylist != null) {
                        AudioItem shareItem = currentPlaylist.getItem(index);
                        if (shareItem != null) {
                            String shareMessage = buildListeningText(shareItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                        } else {
                            messageResid = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageResid, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageResid = R.string.error_no_playlist;
                        Toast.makeText(this, messageResid, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            }
            case 11: {
                // Download
                if (currentPlaylist != null) {
                    AudioItem downloadItem = currentPlaylist.getItem(index);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being matched to an
                        // earlier one, since PendingIntents whose Intents differ only in extras
                        // are treated as the same.
                        int requestCode = IdGenerator.next();

                        Playlist playlist = currentPlaylist;
                        String title = downloadItem.title;

                        // Intent handed to the cache service as its autoplay action: it asks
                        // AudioService to play this track index, names the playlist id, the
                        // manager prefix and the title, and carries a PendingIntent for reloading
                        // the playlist JSON through the manager.
                        Intent autoPlayIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        autoPlayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71304_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio71304_PlaylistManager.createLoadIntent(this,
                                "Audio71304_playlist.json");
                        autoPlayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD Intent carrying the
                            // URI, the autoplay flag and the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        downloadItem.uri);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // PendingIntent could not be created
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Cache
                if (currentPlaylist != null) {
                    AudioItem cacheItem = currentPlaylist.getItem(index);
                    if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                        // Caching without autoplay: the AUTOPLAY extra is false and no autoplay
                        // Intent is attached. Live streams and local items are not cached.
                        if (cacheService == null) {
                            // Start the cache service first
                            serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    cacheItem.uri);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
                                    false);

                            startService(serviceIntent);
                        } else {
                            cacheService.downloadSimple(cacheItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (currentPlaylist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; without it the request is ignored.
                    AudioItem cancelItem = currentPlaylist.getItem(index);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both play actions start the chosen row.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index)) {
                    // Pause acts only when the chosen row is the service's current track on this
                    // playlist; auto-start is turned off before the command is sent. Stop below
                    // follows the same rule.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case 18: {
                // Reset
                if (audioService != null && currentPlaylist != null) {
                    // Reset: for the service's current track the player seeks to 0 and the stored
                    // progress is zeroed; for any other row only the stored progress is zeroed,
                    // which needs the bound cache service. The list is redrawn only when something
                    // was reset.
                    boolean changed = false;
                    if (currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // Put playback position back to start
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(currentPlaylist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // Delete cached item
                if (currentPlaylist != null) {
                    AudioItem deleteItem = currentPlaylist.getItem(index);
                    if (deleteItem != null) {
                        // Deleting goes through the bound cache service, or starts it with a
                        // DELETE Intent for the URI when it is not bound.
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.delete(deleteItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                // Groups not handled here go to the superclass; handled groups return true even
                // when their preconditions failed and nothing was done.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its icon when shareAsAction is set,
        // otherwise removed. The refresh item exists only when a refresh action is needed; keeping
        // its reference lets startRefreshProgress expand it, and a spinner requested earlier
        // starts now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        if (shareAsAction) {
            shareItem = menu.findItem(R.id.share);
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
            if (refreshPending) startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio state follows the resolved modes each time the menu opens: shuffle maps SEQUENTIAL
        // to off and any other mode to on; repeat maps ONE_TRACK to single, ALL_TRACKS to all, and
        // anything else to off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        Intent serviceIntent;
        String shareMessage;
        Intent shareIntent;
        switch (id) {
            case R.id.goto_current_track: {
                // This action always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so the reloaded list can return to
                // the same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices need a playlist; without one the item is left unhandled.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Share text prefers the service: its now-playing text unless that is empty or
                // no_track, then the URI of a remote item. Example: text "T" for remote URI "u"
                // gives listening_to("T") followed by " u". Without a service track the playlist's
                // current row is described with buildListeningText, and an empty result falls back
                // to listening to the app name.
                shareMessage = "";
                AudioItem shareItem;
                if (audioService != null && audioService.hasTrack()) {
                    String shareText = audioService.getNowPlayingText();
                    if (shareText != null && shareText.length() > 0 && !shareText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, shareText);
                    }
                    shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += shareItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareItem = currentPlaylist.getCurrentItem();
                    shareMessage = buildListeningText(shareItem);
                }
                String shareText = shareMessage;
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }

        // Items not marked handled also reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track details in the inflated view; OK and cancel both clear
            // showingTrackInfo so it does not reappear after recreation.
            case 2:
                // Track information dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running fetch
            // and removes the dialog, so the next showDialog(3) builds and prepares a fresh one.
            case 3: {
                // Progress dialog while getting track information
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Track information dialog
                String text;
                // Sections are filled only while showingTrackInfo is set and the view exists. Each
                // of artist, album, year, server and description shows its heading, line and text
                // only when its value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView artistView;
                    TextView albumView;
                    TextView yearView;
                    TextView shoutcastView;
                    TextView descriptionView;

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(text);
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHr = trackInfoView.findViewById(R.id.artist_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                        if (artistHr != null) artistHr.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                        if (artistHr != null) artistHr.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumHr = trackInfoView.findViewById(R.id.album_line);
                    albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                        if (albumHr != null) albumHr.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                        if (albumHr != null) albumHr.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearHr = trackInfoView.findViewById(R.id.year_line);
                    yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                        if (yearHr != null) yearHr.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                        if (yearHr != null) yearHr.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHr = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastHr != null) shoutcastHr.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastHr != null) shoutcastHr.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHr = trackInfoView.findViewById(R.id.description_line);
                    descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionHr != null) descriptionHr.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the text has been laid out,
                                // restoring the offset saved before recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                        if (descriptionHr != null) descriptionHr.setVisibility(View.GONE);
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Preparing dialog 3 starts the fetch. Live streams fetch stream info only when
                // the URI differs from lastHtml and otherwise show empty metadata at once; other
                // items read tags from an asset, or from a file or web URL. Results come back
                // through the listener objects given to each task.
                final AudioItem elementItem = trackInfoItem;
                if (elementItem != null) {
                    if (elementItem.type.isLiveStream()) {
                        if (differsFromLastHtml(elementItem.uri)) {
                            trackInfoItem = elementItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio71304MetadataListener(this, elementItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{elementItem.uri});
                        } else {
                            showTrackInfo(elementItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = elementItem;
                        TrackInfoCallback resultListener = new Audio71304TrackInfoLoadedCallback(this, elementItem);
                        if (elementItem.isAsset()) {
                            // Local asset
                            AssetMetadataTask assetTask = new AssetMetadataTask(resultListener);
                            trackInfoTask = assetTask;
                            try {
                                String assetFilePath = elementItem.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                String fullAssetPath;
                                // Assets are opened relative to the playlist folder when one is
                                // set: folder "audio" and URI "01.mp3" give "audio/01.mp3".
                                // Only IOException is caught.
                                if (folder != null && !"".equals(folder)) {
                                    fullAssetPath = folder + "/" + assetFilePath;
                                } else {
                                    fullAssetPath = assetFilePath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetPath)});
                            } catch (IOException e) {
                                // On failure the fetch is forgotten and dialog removal is posted,
                                // so it runs after this prepare returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Web URL or file system file
                            FileMetadataTask fileTask = new FileMetadataTask(resultListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{elementItem.uri});
                        }
                    }
                } else {
                    // Nothing to fetch: the progress dialog is removed through the handler after
                    // this prepare returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Asks the manager service for the saved JSON playlist no older than maxAgeMillis;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that can follow.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.action.LOAD", null,
                this, Audio71304_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71304_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The SAVE Intent carries only the file name, so the playlist itself is handed to the manager
     * through setLoadedPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.action.SAVE", null,
                this, Audio71304_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71304_playlist.json");
        Audio71304_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    // Brings the playlist of the audio service in line with the newly loaded playlist
    private void syncServicePlaylist(Playlist playlist) {
        // If the service's playlist is neither equal to the given one nor a match for it, the
        // method returns and nothing changes. A match that is not equal has its current track
        // located in the given playlist; an equal one skips that step. Either way the playback
        // state is copied over and the given playlist is installed. A service with no playlist
        // simply receives the given one.
        if (audioService != null && playlist != null) {
            Playlist mediaPlayerPlaylist = audioService.getPlaylist();
            if (mediaPlayerPlaylist != null) {
                Playlist.prepare();
                if (!mediaPlayerPlaylist.isEqualTo(currentPlaylist)) {
                    if (!mediaPlayerPlaylist.matches(playlist)) {
                        return;
                    }
                    int trackIndex = mediaPlayerPlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if its item is the
                    // service's current item; otherwise that item is searched in the new playlist,
                    // falling back to its URI. Example: index 3 pointing at a track other than the
                    // one playing lets the search decide.
                    if (trackIndex == -1
                            || !AudioItem.areSame(mediaPlayerPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = playlist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                // Fall back to comparing by URI
                                trackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // watchingLoadedPlaylist is computed before currentPlaylist is replaced, so it
            // compares the service with the playlist shown until now; when true, the service is
            // switched to the new one below.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean watchingLoadedPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio71304.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71304.this.resolveShuffleMode();
                Playlist loadedPlaylist = Audio71304_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Update the activity to show the new playlist
                    currentPlaylist = loadedPlaylist;
                    // Use the configured modes rather than the ones stored with the playlist
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The sync comes before refreshPlaylistView so the autoplay check there
                    // compares against the service's updated playlist.
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    Playlist.ShuffleMode newShuffleMode = Audio71304.this.resolveShuffleMode();
                    updateShuffleIndicator(newShuffleMode);
                    Playlist.RepeatMode newRepeatMode = Audio71304.this.resolveRepeatMode();
                    updateRepeatIndicator(newRepeatMode);
                    // A freshly loaded playlist is written back at once, now with the configured
                    // modes.
                    savePlaylist();
                    if (watchingLoadedPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // Resumes blinking if the service was already paused on this playlist before
                    // the load.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is rebuilt from resources.
                expandPlaylist();
                return;
            }
            // Same install path as a load, without saving here because the expand request asked
            // the manager to save afterwards; the spinner stops whether or not a playlist arrived.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean watchingLoadedPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio71304.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71304.this.resolveShuffleMode();
                Playlist loadedPlaylist = Audio71304_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Update the activity to show the new playlist
                    currentPlaylist = loadedPlaylist;
                    // Use the configured modes rather than the ones stored with the playlist
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    Playlist.ShuffleMode newShuffleMode = Audio71304.this.resolveShuffleMode();
                    updateShuffleIndicator(newShuffleMode);
                    Playlist.RepeatMode newRepeatMode = Audio71304.this.resolveRepeatMode();
                    updateRepeatIndicator(newRepeatMode);
                    if (watchingLoadedPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error has a visible effect, stopping the spinner; a status
                // that is not a PlaylistStatus constant makes valueOf throw.
                String statusText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Seeds the manager with a playlist carrying this list's id, source, modes and owner, then
     * starts EXPAND with the resource array ids and the JSON file name and asks for a save
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71304_PlaylistManager.class);

        // Playlist is stored in the manager before the Intent is started
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.id = "Audio71304/playlist_496147_504518_71304";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = Audio71304.this.resolveShuffleMode();
        playlistExpander.repeatMode = Audio71304.this.resolveRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio71304_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71304_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71304_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71304_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71304_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71304_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, passing this activity for all three of its context and
     * listener arguments, and later only swaps its playlist. After restoring the scroll a pending
     * autoplay runs: the AutoPlayTrack index first, otherwise track 0 when playFirstTrack is set,
     * each only if the service is stopped or paused on another playlist. Without a service nothing
     * is consumed, leaving it for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            currentPlaylist, R.layout.audio_list_row_audio71304));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListScroll();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstTrack) return;
                boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * Holds the PLAYLIST_MODE and REPEAT_MODE keys written by the shuffle and repeat setters.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to SEQUENTIAL when nothing is stored; a stored string that is not a ShuffleMode
     * name makes valueOf throw. Returns null only when no preferences object is available.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String def = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", def));
        }
        return shuffleMode;
    }

    /**
     * Falls back to OFF when nothing is stored; returns null only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String def = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", def));
        }
        return repeatMode;
    }

    /**
     * Stored preference first; when none is available, the shown playlist's mode, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Scrolls to the row saved by saveListState in this activity's own preferences, or to the top
     * when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {

        if (layoutManager == null) return;

        // -1 means no row is fully visible, for example while the list is empty, and is stored as
        // 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;

        editor.putInt("listIndex", listIndex);

        if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playbackState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are stored before the method returns.
        editor.commit();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved; onCreate reads it back to decide whether track info
        // is being restored.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll offset is read from the live view only while it is showing; otherwise
        // nothing is written and onCreate restores 0.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks a configuration change in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The running metadata task is cancelled and forgotten before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart an expandable list follows the manager's last status: EXPANDED triggers
        // a new expansion, SAVED reloads a saved playlist up to 24 hours old, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio71304_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback index are stored each time the screen leaves the
        // foreground.
        saveListState();

        configChanging = false;
    }

    private boolean refreshPending;
    private MenuItem refreshItem;
    private boolean needRefreshAction;

    /**
     * onCreate can ask for the spinner before the options menu exists; then refreshPending is set
     * and onCreateOptionsMenu starts it once it has captured the refresh item.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // Start the progress once the menu item is available
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view when there is one and always clears the pending flag.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * True whenever the service holds a matching playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * When the service is missing or holds another playlist, the controls reset to idle: seek bar
     * disabled at 0, both times 0:00, title no_track, play button shown and rows redrawn.
     * Otherwise the bar is enabled, sized to the track duration and filled with position and
     * duration, where -1 reads as 0:00; the title comes from the service only if no title is set
     * or it still reads no_track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    // Start seek bar updates
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call. Dragging seeks the player only
                // while this playlist is the service's, but the elapsed time follows the finger
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String userString = TimeFormatter.format(progress);
                            setCurrentTime(userString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the player's playing state, not merely whether a track is
                // loaded.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resid;
        switch (type) {
            case 1:
                resid = R.string.ringtone;
                break;
            case 2:
                resid = R.string.notification_sound;
                break;
            case 4:
                resid = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resid);
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before Android M there is no separate grant, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        else return true;
    }

    /**
     * Explains the need to write settings and, on OK, opens the system screen for this package;
     * the answer comes back to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION. Cancel or
     * dismissal forgets the pending action.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device reporting
     * PHONE_TYPE_NONE is treated as unable to take calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, then not a
     * live stream and, for ringtone type 1, telephony present. Only then is SetRingtoneService
     * started with the item, the playlist folder and the type; each failed check shows its own
     * toast.
     */
    private void startSetAsService(int menuPosition, int type) {
        if (hasExternalStorage()) {
            if (currentPlaylist != null) {
                AudioItem elementItem = null;
                if (currentPlaylist.isValidIndex(menuPosition)) {
                    elementItem = currentPlaylist.getItem(menuPosition);
                }
                if (elementItem != null) {
                    if (elementItem.type.isLiveStream()) {
                        // A live stream cannot be set as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", elementItem);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if the grant was given and an action is pending, setAs
        // runs it again, which may now ask for storage permission; otherwise the pending action is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        int replacementCode;
        // Permission codes are the set-as menu codes and map to types as in setAs, so 3 becomes
        // alarm type 4. A denied or empty result starts nothing, and the pending values are
        // cleared for every code.
        switch (code) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    replacementCode = 1;
                    startSetAsService(pendingTrackIndex, replacementCode);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    replacementCode = 2;
                    startSetAsService(pendingTrackIndex, replacementCode);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    replacementCode = 4;
                    startSetAsService(pendingTrackIndex, replacementCode);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter;
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start: the START Intent creates the service if needed, and
        // bindingRequested blocks a second request until onStop.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Receiver for track changes or any other notification from the service
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter
                    .addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        // Receiver for playlist manager messages
        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("com.pridetia.quranaudiolengkap30juz.Audio71304.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        // The controls show the idle state until the service connects and onServiceConnected
        // refreshes them.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio71304_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views cached by the setters are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopBlink();

        stopRefreshProgress();

    }

    /**
     * Shuffling happens on both sides: the shown playlist is shuffled, and the service's playlist
     * only if its order then differs from ours, so a service playlist already in our order is left
     * as it is. The choice is persisted under PLAYLIST_MODE, and a non-empty toastString is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastString) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
        }
        if (servicePlaylist != null && newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
            servicePlaylist.shuffle();
        }
        updateShuffleIndicator(newShuffleMode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String modeName = newShuffleMode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Applies the mode to the service and the shown playlist, redraws the indicator, persists the
     * choice under REPEAT_MODE and shows a non-empty toastString.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode((newRepeatMode));
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String modeName = newRepeatMode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * OK and Cancel share one click listener, told apart by the which argument; a dismissal by
     * back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the current icon and
     * tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorId;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    colorId = accentColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * accent, and ALL_TRACKS the repeat icon ending in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int colorId;
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(colorPrimary);
                    colorId = accentColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // A playing state counts only for this screen's playlist: true while the service plays
        // another list still shows the play button.
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String nowPlayingText) {
        // statusText is updated even when the title view is missing, so later comparisons see the
        // latest text.
        statusText = nowPlayingText;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    private void setCurrentTime(String userString) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(userString);
        }
    }

    private void setTotalTime(String userString) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(userString);
        }
    }

    /**
     * Marks the row current, installs the playlist in the service and sends PLAY with the row
     * index; nothing is sent without an adapter item or a service. trackTitleView is cleared so
     * the title view is looked up again. If the service is not bound yet it is bound with the same
     * Intent, and onServiceConnected refreshes the controls instead.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) currentPlaylist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Send a message to the service to start playing the track
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            trackTitleView = null;

            if (!serviceBound) {
                // Service is not yet bound so do it now
                bindingRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, which name no row, are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stopping also makes the elapsed time visible again, which needs the time view to have
        // been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        Intent serviceIntent;
        // Play resends this playlist and its current row, or row 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // With this playlist in the service, previous and next go to the player; otherwise
            // only the playlist's current row moves and the list is redrawn.
            if (isCurrentPlaylistPlaying()) {
                serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle from its resolved value and announces the new state.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Entries use the row position as item id and the action as group: 6 track info, 1
        // ringtone (only with telephony), 2 notification, 3 alarm and 4 share, which
        // onContextItemSelected decodes. Invalid positions get no entries.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem contextItem = currentPlaylist.getItem(position);
            if (contextItem != null) {
                contextMenu.setHeaderTitle(contextItem.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Clears the running task and item, then on the UI thread removes the progress dialog, fills
     * the track info fields from the item and metadata and shows dialog 2.
     */
    void showTrackInfo(final AudioItem elementItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String simpleTitle;
                    Audio71304.this.removeDialog(3);
                    // Metadata is compared by identity with TrackMetadata.empty(); real stream
                    // metadata adds the stream title after a blank line and builds the server
                    // section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String endl = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            simpleTitle =
                                    elementItem.title + endl + endl + metadata.getStreamTitle();
                        } else {
                            simpleTitle = elementItem.title;
                        }

                        String statusLine;
                        // A non-zero status reads as online. The section lists, one per line, the
                        // status, current and unique listeners, peak listeners, the maximum and
                        // the bitrate.
                        if (metadata.online != 0) {
                            statusLine =
                                    getString(R.string.metadata_status_online);
                        } else {
                            statusLine =
                                    getString(R.string.metadata_status_offline);
                        }

                        String currentListenersString =
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners);
                        String serverSectionString =
                                statusLine + endl + currentListenersString;

                        String peakListenersString =
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners);
                        serverSectionString += endl + peakListenersString;

                        String serverMaxListenersString =
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners);
                        serverSectionString += endl + serverMaxListenersString;

                        String bitrateString =
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                        serverSectionString += endl + bitrateString;

                        trackInfoTitle = simpleTitle;
                        trackInfoShoutcast = serverSectionString;
                    } else {
                        trackInfoTitle = elementItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Tag fields stay empty here, so the dialog hides the artist, album and year
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = elementItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio71304.this.showDialog(2);

                    differsFromLastHtml(elementItem.uri);
                }
            });
        }
    }

    private boolean differsFromLastHtml(String newHtml) {
        // A null URI counts as unchanged. Example: lastHtml "a" with URI "b" gives true, so a
        // stream fetch starts; URI "a" gives false.
        return newHtml != null && !newHtml.equals(lastHtml);
    }

    private CacheSession cacheSessionPlaceholderUnused;
}

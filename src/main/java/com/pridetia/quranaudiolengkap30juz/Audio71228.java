/*
 * Runs one audio playlist screen: a track list, a player bar with play, pause, previous, next,
 * shuffle and repeat controls, and context actions per track. It binds to AudioService for
 * playback and to AudioCacheService for download records, and gets its playlist either built at
 * once from resource arrays or loaded and expanded by the Audio71228_PlaylistManager service,
 * whose outcome comes back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver
 * turns playback broadcasts into control updates, but only while the service holds this activity's
 * playlist. Shuffle and repeat modes are kept in shared preferences and pushed both to the
 * activity's playlist and to the service's copy. onCreate builds views and starts the playlist;
 * onStart binds and registers receivers; onStop saves, unbinds and unregisters, so every receiver
 * and binding lives only between those two calls.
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
 * The activity is its own click listener for the player bar buttons and its own row and
 * context-menu listener for the PlaylistAdapter it creates in refreshPlaylistView, so all user
 * input funnels into onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected
 * below.
 */
public class Audio71228 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    
    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on disk and with what the audio service is doing now, returning a Boolean that says
     * whether any record was written. The activity field must be assigned before execute, because
     * doInBackground reads it with no null check. onPostExecute redraws the list only when
     * something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity; the task reads its playlist, both services and its RecyclerView, and
         * keeps no other state of its own.
         */
        Audio71228 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            // Set true by every status or flag write below, so the list is redrawn only when at
            // least one record moved; a pass that writes nothing returns false.
            boolean hasChanged = false;
            // Both a playlist and a bound cache service are needed; without them no record is
            // touched and the pass returns false.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so every track in this run is judged
                // against the same values even if the user changes them meanwhile.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean enableDownloads = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound the pass also mirrors playback state into the
                // records; the else branch further down only checks files.
                if (activity.audioService != null) {
                    // isPlaying here means the service holds this same playlist, not that sound is
                    // coming out; the actual play or pause state is asked separately at the end of
                    // each track.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service holds another list, the current item is taken from
                    // AudioItem.empty(), so the isSameAs comparison below is made against that
                    // item rather than against a track of a foreign list.
                    if (isPlaying)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    int i = 0;

                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the pass between tracks instead of finishing the whole list.
                    while (i < count && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        // A null item is skipped, but the index still advances at the bottom of
                        // the loop, so the pass always terminates after count steps.
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            // Only tracks the cache service already has a record for are
                            // reconciled here; the playback status block further down still writes
                            // for the current track even when it had no record.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record flagged downloaded is kept only if caching is enabled
                                // and the file exists. With caching disabled canUseLocalFile stays
                                // false, so the flag is cleared even when the file is still on
                                // disk.
                                if (cacheItem.downloaded) {
                                    boolean canUseLocalFile = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        // A null or empty file name counts as a missing file, so
                                        // the record is treated as not downloaded.
                                        if (fileName != null && fileName.length() > 0)
                                            canUseLocalFile = (new File(activity.cacheService.getFilePath(fileName))).exists();
                                    }
                                    if (!canUseLocalFile) {
                                        activity.cacheService.setDownloaded(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canUseLocalFile = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0)
                                            canUseLocalFile = (new File(activity.cacheService.getFilePath(fileName))).exists();
                                    }
                                    if (canUseLocalFile)
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    hasChanged = true;
                                }
                                // The status comes from the cacheItem fetched at the top of this
                                // track, so the decision below is based on that record object, not
                                // on a fresh lookup after the writes above.
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED track starts downloading only when auto-download is on,
                                // and only when it is remote and not a live stream, since a live
                                // stream has no finite file to save.
                                if (enableDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        activity.cacheService.downloadSimple(audioItem.uri);
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // For the service's current track the record mirrors live state:
                            // STREAMING or PLAYING while sound plays, chosen by isStreaming, or
                            // PAUSED when paused. A stopped service writes nothing here.
                            if (isPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    hasChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // No audio service bound: only the file checks run, and play-related statuses
                    // are left as they are because there is nothing to compare them with.
                    int count = activity.playlist.size();
                    int i = 0;

                    while (i < count && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean canUseLocalFile = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0)
                                            canUseLocalFile = (new File(activity.cacheService.getFilePath(fileName))).exists();
                                    }
                                    if (!canUseLocalFile) {
                                        activity.cacheService.setDownloaded(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canUseLocalFile = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0)
                                            canUseLocalFile = (new File(activity.cacheService.getFilePath(fileName))).exists();
                                    }
                                    if (canUseLocalFile)
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    hasChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.cacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return hasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast holds because doInBackground only ever returns the boxed hasChanged flag.
            Boolean changed = (Boolean) result;
            // No redraw after cancellation, when nothing changed, or before the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop, so it only hears results while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }

        public SetRingtoneReceiver() {
            super();
        }
    }
    
    /**
     * Applies the outcome of the playlist manager service: a loaded or expanded playlist replaces
     * the activity's list and is synced to the audio service, a missing one triggers expansion,
     * and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlaying = false;
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying starts true whenever the service is bound, and stays true when the
                // service holds no playlist yet. Example: bound service with a null playlist keeps
                // wasPlaying true, so the new list is handed over below.
                wasPlaying = audioService != null;
                if (audioService != null && audioService.getPlaylist() != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With a playlist in the service, the new list is handed over only if the
                    // service's list is this one, so playback of another screen's playlist is not
                    // replaced.
                    wasPlaying = servicePlaylist.matches(playlist);
                }
                // Modes are read before the playlist field is replaced, so any fallback inside
                // getRepeatMode and getPlaylistMode still sees the old list; the saved preference
                // wins when present.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager keeps its result in static state rather than in the broadcast
                // intent, so it is read from there.
                Playlist pickedPlaylist = Audio71228_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and UI untouched.
                if (pickedPlaylist != null) {
                    playlist = pickedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service sync runs after the field assignment, because
                    // syncServicePlaylist compares the service's list with the playlist field.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes back the modes just applied to the loaded
                    // list.
                    savePlaylist();
                    // The service is given the new object itself, so later index and state changes
                    // are shared between the screen and the service.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // If the service was left paused on this playlist, the time display resumes
                    // blinking as it does on a fresh connection.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources; expansion later
                // answers with EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, except nothing is saved here because expandPlaylist
                // already asks the manager to save after expanding, and the playback controls are
                // not refreshed.
                wasPlaying = audioService != null;
                if (wasPlaying && audioService.getPlaylist() != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    wasPlaying = servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newlyExpandedPlaylist = Audio71228_PlaylistManager.getCurrentPlaylist();
                if (newlyExpandedPlaylist != null) {
                    playlist = newlyExpandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh indicator is collapsed even when no expanded playlist was available,
                // so the spinner never stays up after this broadcast.
                hideRefreshAction();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name.
                String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    // Only an expansion failure has a visible effect: it stops the refresh
                    // indicator started by expandPlaylist.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
            super();
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

        public AudioCacheServiceReceiver() {
            super();
        }
    }

    /**
     * Reflects AudioService broadcasts in the player bar and list. Registered in onStart and
     * unregistered in onStop, and reads the activity's fields directly.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another list never changes these controls.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(intentAction)) {
                String audioState = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");

                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is null or not a PlaybackState constant, so
                // the service must always send a valid name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(audioState);
                switch (playbackState) {
                    // Preparing shows the service's title, shows the pause button before sound
                    // starts, stops any blinking and resets the position to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // Playing rereads duration, position and title from the service and restarts
                    // the once-a-second progress updates.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    // Paused shows play and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    case Stopped: {
                        // onStop nulls seekBar, so it is looked up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track message,
                        // keeping that message when nothing was ever loaded.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Rows are redrawn because they show per-track play state; recyclerView is assumed
                // to exist since onCreate sets it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position is in milliseconds, the same unit refreshPlaybackUi gives setMax
                // through getDuration, so it is used both as progress and, formatted, as the time
                // text.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message. Non-empty text is blanked while the
                // service is stopped and the title is not already the no-track message. Example:
                // service stopped, title "Track 3", new text "Track 4" shows "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(intentAction))
                ;
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(intentAction)) {
                // Errors are shown in the title slot; a missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }

        public AudioServiceReceiver() {
            super();
        }
    }
    
    // ************************************************************************************
    // INSTANCE VARIABLES START
    // ************************************************************************************
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep
     * them from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so no reconciliation pass outlives the started state.
     */
    private Audio71228.CacheSyncTask cacheTask;
    /**
     * Set when expansion starts before the options menu exists; onCreateOptionsMenu then expands
     * the refresh item once it is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One toast is reused so a new message replaces the shown one instead of queueing behind it.
     */
    private android.widget.Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors start equal and are replaced by applyThemeColors from onCreate and again once
     * the toolbar colors are known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text put in the title slot, kept even when the view is missing; compared with the
     * no-track message and saved across recreation.
     */
    private String statusText;
    /**
     * Set on connection and cleared only in onDestroy, not on disconnection.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Marks a bind already in flight, so onStart does not bind a second time before
     * onServiceConnected arrives.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession cacheServiceState;
    /**
     * Visibility to apply on the next blink tick; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Inflated once by onCreateDialog for the track info dialog and filled on each show by
     * onPrepareDialog.
     */
    private View infoDialogView;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created on the thread that constructs the activity, so runnables posted from background task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent, -1 for none; consumed once by whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Scroll offset of the info dialog, saved and restored so rotation keeps the reading position.
     */
    int infoScrollY;
    /**
     * These strings are the content of the track info dialog; empty ones hide their sections, and
     * all are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null across recreation means the progress dialog was
     * pending and should be shown again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, cancelled when its progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last value compared by isNewBadHtml; volatile so a write from another thread is seen by the
     * UI thread. Saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service and must be loaded, expanded and
     * saved; false when built straight from resources.
     */
    private boolean playlistExpandable;    
    // *****************************************
    
    private boolean autoPlayOnStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * True while the track info dialog is on screen; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter; may be the very object the service holds when
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    /**
     * Looked up afresh in refreshPlaybackUi and nulled in onStop, so it is only valid while
     * started.
     */
    private SeekBar seekBar;
    /**
     * The view fields from here are found lazily by their setters, so those setters work even when
     * called before a field is set.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reread from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * Ringtone request code, 1 to 3, and track index parked while a permission or settings screen
     * is open; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    // ************************************************************************************
    // INSTANCE VARIABLES END
    // ************************************************************************************


    // Connection to AudioService.
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and get may yield null, which the
            // checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // The bound flag is set before the UI refresh so later binds are skipped.
            serviceBound = true;
            // Refreshes at once so the controls reflect playback that was already running before
            // this activity bound.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            // Only with both a playlist and a service can the two lists be reconciled and autoplay
            // decided.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this list without auto-start, so binding alone never
                // starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                }
                // Read as isStopped() || (isPaused() && !matches). Example: paused on this same
                // playlist gives false, so autoplay does not restart over the paused track; paused
                // on another screen's list gives true.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(servicePlaylist);
                // An explicit track from the launch intent wins over autoplay-on-start. Both flags
                // are cleared even when canAutoPlay is false, so autoplay is attempted at most
                // once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // Indicators are redrawn after connecting because the mode getters can fall back to
            // the service's modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Unlike the player connection, the cache reference is used at once with no null
            // check.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The main cache file is loaded before the activity's own file is merged in and
            // deleted, so the merge works on the loaded records.
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71228_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Cache session state is dropped with the connection.
            cacheServiceState = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing blinks until the time view has been found by setCurrentTimeText.
            if (currentTimeView != null) {
                int visibility;
                if (blinkOn) {
                    // INVISIBLE keeps the view's space,
                    // so the controls do not shift while it blinks.
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                // Flipping after applying alternates visible and invisible on each tick of the
                // blink timer.
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Position -1 means the service has no position; the text then shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int positionMs = audioService.getCurrentPosition();
                    if (positionMs != -1) {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText(TimeFormatter.format(positionMs));
                    } else {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText("0:00");
                    }
                    // The next update is posted only while playing, so the chain ends by itself
                    // after pause or stop; refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Last step before setting a ringtone, notification or alarm sound: obtains write access to
     * external storage, then calls startSetRingtoneService. The request and track are parked in
     * the pending fields so the dialog and onRequestPermissionsResult can resume the same request.
     */
    private void requestStoragePermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog explains first. OK
            // requests the permission with the parked code; Cancel or dismissing clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio71228.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // Direct request; the answer arrives in onRequestPermissionsResult with this
                // request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the request code maps to a ringtone type as getRingtoneTypeName
            // reads it, 1 to ringtone (1), 2 to notification sound (2), 3 to alarm sound (4).
            // Example: the alarm menu item gives code 3 and type 4.
            switch (requestCode) {
                case 1: startSetRingtoneService(index, 1); break;
                case 2: startSetRingtoneService(index, 2); break;
                case 3: startSetRingtoneService(index, 4); break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age. The
     * outcome is expected as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts that
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent playlistIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.action.LOAD", null, this, Audio71228_PlaylistManager.class);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71228_playlist.json");
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }


    /**
     * Formats "title (artist, album, year)" with only the present parts, appends the URI for
     * remote items, and wraps it in the listening_to string. Example: title "Al-Fatihah", artist
     * "Reciter", no album, year "2001", local item gives "Al-Fatihah (Reciter, 2001)". With no
     * title, the URI alone is used; a null item formats "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear)
                                title = title + ", " + year;
                        } else if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                text = title;
                // A remote item's address is appended after a space so a shared message points to
                // the stream.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            } else {
                text = item.uri;
                if (text == null || text.length() <= 0)
                    text = "";
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // The shuffle control is looked up each call because it may not exist in every layout.
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            // A null mode makes this switch throw. SHUFFLE keeps the current drawable and tints it
            // active; SEQUENTIAL resets the icon and tints it inactive; any other constant does
            // the same and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

   

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, tints the
     * indicator, stores the mode under PLAYLIST_MODE, and shows message only when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SHUFFLE reorders the activity's list at once; switching back to SEQUENTIAL
        // only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports an order different
                // from the activity's list, or when the activity has no list. When both fields are
                // one object adopted in onServiceConnected, the shuffle above has already
                // reordered it.
                boolean reshuffle;
                if (playlist != null)
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                else
                    reshuffle = true;
                if (reshuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getPlaylistMode already reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names this screen may return to, read from a resource array for the parent check
        // of the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The saved preference comes first. Because loadSavedRepeatMode reads with an OFF default, it
     * returns non-null whenever preferences exist, so the playlist, service and OFF fallbacks only
     * apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = loadSavedRepeatMode();
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    private void restoreScrollPosition() {
        // getPreferences is the activity's own preference file, separate from the named file in
        // getPrefs; a missing key scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            LinearLayoutManager linearlayoutmanager = layoutManager;
            if (linearlayoutmanager != null) {
                linearlayoutmanager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the list position plus the playlist's playback state and current index; runs in
     * onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example one tall row that overflows the
            // screen, so the top is saved instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                android.content.SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and holds a playlist matching this one; most UI
        // updates are gated on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldToggle = playing;

        // The pause button shows only when asked and the service holds this playlist. Otherwise
        // play shows. Exactly one of the two is visible.
        boolean showPause = shouldToggle && isPlayingCurrentPlaylist();
        // Lazy lookup, so the buttons work before and after onStop clears other view fields.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

   


    /**
     * Mode preferences (PLAYLIST_MODE and REPEAT_MODE) live in this named file, not in the
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private void setTrackTitleText(String text) {
        // The text is stored even when the view is missing, so later no-track checks compare
        // against what the title should show.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            // A null mode throws here. OFF shows the plain repeat icon in the inactive tint,
            // ONE_TRACK the repeat-one icon in the active tint, ALL_TRACKS the plain icon in the
            // active tint; any other constant returns early with the inactive tint.
            switch (repeatMode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, tints the indicator, stores it under
     * REPEAT_MODE, and shows message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is updated first so a track ending right now already follows the new mode;
        // the playlist field then matches it for the mode getters.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getRepeatMode: because the saved value defaults to SEQUENTIAL, the
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shufflemode = loadSavedPlaylistMode();
        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    private boolean isNewBadHtml(String badHtml) {
        // True for a non-null value different from lastBadHtml; it only compares and never updates
        // the field. Example: lastBadHtml null and a stream URI passed gives true.
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    // Hands a loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Static preparation step run before the playlist comparisons.
                Playlist.prepare();
                // Compares against the playlist field, which both callers assign to newPlaylist
                // just before, so this asks whether the service already holds the same list object
                // or content.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing an unrelated list, so it is left untouched and keeps
                    // playing.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when its item is the service's current
                    // item; otherwise the current item is searched in the new list, first by item
                    // and then by URI. Example: service index 4 no longer holds the current track,
                    // so the track is found again at, say, index 6.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }
                // The new list takes the service's state so the rows show play or pause correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Clears the pending fetch fields, then on the UI thread closes the progress dialog and fills
     * the info fields before showing the info dialog, whose onPrepareDialog puts them into views.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so the next info request
                    // builds a fresh one.
                    removeDialog(3);
                    // Compared by reference with TrackMetadata.empty(), so only real stream
                    // metadata fills the stream sections.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String sepLine = System.getProperty("line.separator");
                        // A stream title is appended under the item title after a blank line.
                        // Example: item "Live" with stream title "Juz 1" gives "Live", two line
                        // separators, then "Juz 1".
                        if (trackMetadata.getStreamTitle().length() > 0)
                            trackInfoTitle = audioItem.title + sepLine + sepLine + trackMetadata.getStreamTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // A non-zero online field reads as online, zero as offline; listener
                        // counts and bitrate follow, one per line.
                        String shoutcast = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sepLine;
                        shoutcast = shoutcast + getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)) + sepLine;
                        shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)) + sepLine;
                        shoutcast = shoutcast + getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)) + sepLine;
                        String shoutcastText = shoutcast + getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        String title = audioItem.title;
                        trackInfoShoutcast = "";
                        trackInfoTitle = title;
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog opens scrolled to the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }

            });
        }
    }



    /**
     * From Android 6.0 writing system settings needs the user's grant; older versions allow it
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * First step before the storage permission when system settings may not be written: asks to
     * open the system screen for this package with request code 50, which onActivityResult
     * resumes. Declining or dismissing clears the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, 50);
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
     * False only when a TelephonyManager exists and reports no phone radio; a missing manager
     * counts as telephony present, so the ringtone menu stays available.
     */
    private boolean hasTelephony() {
        boolean flag = true;
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        	flag = false;
        }
        return flag;
    }

   

    /**
     * Builds the lowercase event name, "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row and, if the service is already bound, carries out a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71228));
        }else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Same autoplay rules as onServiceConnected; whichever runs first with both a playlist and
        // a service consumes the pending request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !samePlaylist), so a paused
                // track of this same list is never restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing pending; autoPlayOnStart is already false on this path.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist with
     * the fixed id, current modes and owner class is built and stored in the manager's static slot
     * before the service starts, and the intent carries the resource array ids plus a
     * save-after-expanding flag. The refresh spinner runs until EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71228_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71228/playlist_496147_504518_71228";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio71228_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71228_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71228_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71228_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71228_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71228_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    



    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by which; back or an outside tap
        // goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showToast(String text) {
        // Empty text is never shown.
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

    private void stopBlinking() {
        // The time is forced visible, since stopping between ticks could leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Storage is usable only in the MEDIA_MOUNTED state; read-only and absent states fail.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the three types used by this screen have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(ringtoneType).toString());
        }
        return getString(resId);
    }

    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // The checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony present for a phone ringtone. Each failure shows a long toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // A live stream has no finite file to save as a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The service gets the item, the playlist folder and the type; its result
                        // is broadcast as RINGTONE_SET or ERROR.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Color -1 means none was given: the active color comes from the toolbar theme's primary color
     * when that theme attribute resolves. The inactive color is derived from the active one
     * through the same theme, or equals it when there is no theme. Play, pause, previous, next and
     * the texts get the active color; the shuffle and repeat indicators get the inactive one until
     * their update methods retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        ImageView imageview;
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }


        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }


        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null) {
            imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }


        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }
    }


    /**
     * Marks the track current in the playlist, hands the whole list to the service and sends a
     * play intent with the index. The row item comes from the adapter, so an index the adapter
     * cannot resolve plays nothing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-start is turned off so the explicit play intent alone decides what starts.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is looked up again by the next setTrackTitleText.
            trackTitleView = null;
            // audioService can be set while serviceBound is false after a disconnection; binding
            // again with the play intent restores the connection, whose callback refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the field; a layout without a seek bar
        // skips all control updates.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The controls show live data only while the service holds this playlist; otherwise the
        // else branch resets them to the idle no-track state.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int durationMs = audioService.getDuration();
                // Progress and max share the millisecond unit used by the position broadcasts.
                seekBar.setMax(durationMs);
                // The service's title replaces the shown text only when nothing meaningful is
                // shown yet, so an error message set by a broadcast survives a refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitleText(nowPlayingText);
                }
                int positionMs = audioService.getCurrentPosition();
                if (positionMs != -1) {
                    seekBar.setProgress(positionMs);
                    String positionString = TimeFormatter.format(positionMs);
                    setCurrentTimeText(positionString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                durationMs = audioService.getDuration();
                String durationString;
                // A duration of -1 means unknown and shows 0:00.
                if (durationMs != -1) {
                    durationString = TimeFormatter.format(durationMs);
                } else {
                    durationString = "0:00";
                }
                setTotalTimeText(durationString);
                // Starts the progress chain, which keeps going on its own while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // Only drags by the user seek; programmatic setProgress calls arrive with
                    // fromUser false and do not feed back into the service.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            // Seeking is sent only while the service holds this list; the time
                            // text follows the thumb either way.
                            audioService.seekTo(progress);
                        }
                        String position = TimeFormatter.format(progress);
                        setCurrentTimeText(position);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {
                    // unused
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {
                    // unused
                }
            });
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        } else {
            boolean playing = false;
            seekBar.setEnabled(playing);
            seekBar.setProgress(0);
            updatePlayPauseButtons(playing);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so none keeps a playing indicator.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager's static slot, then asks the service to write it to the
     * same file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.action.SAVE", null, this, Audio71228_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71228_playlist.json");
        Audio71228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

   
    private void hideRefreshAction() {
        // Collapsing the action view stops the spinner; startProgressWhenReady is cleared so the
        // menu does not restart it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void showRefreshAction() {
        boolean flag = true;
        // Before the menu exists the request is remembered and onCreateOptionsMenu expands the
        // item when it finds it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            flag = false;
        }
        startProgressWhenReady = flag;
    }

 

    // ************************************************************************************
    // Callbacks from PlaylistAdapter
    // ************************************************************************************
    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as the -1 a RecyclerView reports for a row without a position, is
        // ignored.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int trackIndex) {
        // Group id selects the action and item id carries the track index; onContextItemSelected
        // decodes both. Invalid indexes get no menu entries.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextmenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists.
                contextmenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextmenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextmenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextmenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextmenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ************************************************************************************
    // Callbacks from AndromoActivity
    // ************************************************************************************
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71228_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with a fixed style name.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color was found, so the control bar keeps its layout color; the
        // foreground color is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // ************************************************************************************
    // View.OnClickListener overrides
    // ************************************************************************************
    @Override
    public void onClick(View v) {
        // A null view is ignored; each branch matches one control id.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play always hands the current list to the service and plays its current index, or 0
            // without a list; without a service nothing happens.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playTrack;
                if (playlist != null) {
                    playTrack = playlist.getCurrentIndex();
                } else {
                    playTrack = 0;
                }
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playTrack);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this list, previous goes to the service; otherwise only the
            // local cursor moves and the rows redraw, without playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            // Same split for next: service command when playing this list, otherwise a MANUAL
            // advance of the local cursor.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // Toggles between the two modes; any mode other than SEQUENTIAL becomes SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String shuffleActivatedMsg = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(shuffleMode, shuffleActivatedMsg);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String shuffleDeactivatedMsg = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(shuffleMode, shuffleDeactivatedMsg);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String repeatSingleMsg = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, repeatSingleMsg);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String repeatAllMsg = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, repeatAllMsg);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    String repeatOffMsg = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, repeatOffMsg);
                    break;
                default:
                    break;
            }
        }
    }

    // ************************************************************************************
    // Context menu
    // ************************************************************************************
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 carries no track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is parked and the progress dialog is shown; onPrepareDialog for
        // that dialog starts the fetch. Invalid items are consumed silently.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // The ringtone, notification and alarm entries share one chain: write-settings grant
            // first when needed, then the storage permission, then the ringtone service.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            // Sharing builds the same text as the now-playing line for the chosen track; the app
            // name is the fallback when that text is empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String body = buildNowPlayingText(audioItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and then play: a remote, non-live item is downloaded, and a PendingIntent
            // for the play command is handed along to start playback afterwards.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, since PendingIntents with equal intents and request codes are
                        // shared.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71228_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        // The play command also carries a PendingIntent that reloads the playlist
                        // file, under its own request code.
                        Intent loadIntent = Audio71228_PlaylistManager.createLoadIntent(this, "Audio71228_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Bound cache service is called directly; otherwise the same request
                            // goes as a service intent to the cache service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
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
            // Download only, with no autoplay; live streams and local items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning: the current track seeks to zero, and the saved progress
            // is reset to zero; for another track only the saved progress is reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a service intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item consumed, even when its checks skipped the action.
        return true;
    }

    // ************************************************************************************
    // ActivityCompat.OnRequestPermissionsResultCallback overrides
    // ************************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermissionAndSet; others belong to the base class.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // An empty result means the request was
                // interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same code to type mapping as requestStoragePermissionAndSet, using the
                    // parked track index.
                    switch (requestCode) {
                        case 1: startSetRingtoneService(pendingTrackIndex, 1); break;
                        case 2: startSetRingtoneService(pendingTrackIndex, 2); break;
                        case 3: startSetRingtoneService(pendingTrackIndex, 4); break;
                        default: break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later result cannot replay it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // ************************************************************************************
    // AndromoActivity overrides
    // ************************************************************************************
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves list position and playback index whenever the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // ************************************************************************************
    // Activity overrides
    // ************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71228_activity_title);
        // The control bar is a ViewStub filled with the music controls layout; NO_ID lets the
        // inflated view keep the layout's own id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Every control gets this activity as click listener; a control missing from the layout is
        // skipped.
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
        // The layout must contain the list view; it is used without a null check here and in later
        // handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value already set is kept.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean showingInfo = false;
        // Restores the info dialog, title and refresh state after recreation.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parked item means the info fetch was running, so the info state counts as showing.
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch track is taken only on a fresh start, so rotation does not replay it.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay on start applies only to a fresh launch that did not come from the playback
        // notification.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the list is built from resources at once.
        if (!Audio71228_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71228_track_types, R.array.Audio71228_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliseconds;
                // The saved file may be up to one day old (86,400,000 ms); while the info dialog
                // is being restored, age 0 is passed instead.
                if (!showingTrackInfo && !showingInfo)
                    maxAgeMilliseconds = 86400000L;
                else
                    maxAgeMilliseconds = 0L;

                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio71228/playlist_496147_504518_71228";
                builder = builder.fromResources(this, R.array.Audio71228_track_files, R.array.Audio71228_track_titles, R.array.Audio71228_track_descriptions, R.array.Audio71228_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // Built synchronously, so the list shows at once without any broadcast.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Manager already busy: the flags are recomputed only on a fresh start, since
            // recreation restored them; a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71228_track_types, R.array.Audio71228_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio71228_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is still saving or expanding, so a save does not
        // overlap those jobs.
        if (playlistExpandable) {
            boolean bFlag = Audio71228_PlaylistManager.isSavingOrExpanding(this);
            if (!bFlag)
                savePlaylist();
        }

        // Cancelling the cache pass interrupts it between tracks and skips its list refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding here balances the bind in onStart; both flags reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Receivers are removed so no broadcast reaches the stopped UI; nulling them lets onStart
        // register new ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped and looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: with the grant the pending request continues to
        // the storage step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog copies the saved fields into its views each time it is shown.
        if (id == 2) {
            // Each section's heading, line and text are hidden (View.GONE) when its value is
            // empty.
            if (showingTrackInfo && infoDialogView != null) {
                TextView title = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (title != null) {
                    String titleText = "";
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    title.setText(titleText);
                }
                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView txtArtist = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (txtArtist != null) {
                        txtArtist.setText(trackInfoArtist);
                        txtArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (txtArtist != null) {
                        txtArtist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView txtAlbum = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (txtAlbum != null) {
                        txtAlbum.setText(trackInfoAlbum);
                        txtAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (txtAlbum != null) {
                        txtAlbum.setVisibility(View.GONE);
                    }
                }
                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView txtYear = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (txtYear != null) {
                        txtYear.setText(trackInfoYear);
                        txtYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (txtYear != null) {
                        txtYear.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView txtShoutcast = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (txtShoutcast != null) {
                        txtShoutcast.setText(trackInfoShoutcast);
                        txtShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (txtShoutcast != null) {
                        txtShoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView txtDescription = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (txtDescription != null) {
                        txtDescription.setText(trackInfoDescription);
                        txtDescription.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the new text has
                        // been laid out, so scrollTo has room to move.
                        final ScrollView scroll = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, infoScrollY);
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
                    if (txtDescription != null) {
                        txtDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // For a live stream, isNewBadHtml decides: a new URI starts a stream info task, a
                // repeated one shows the dialog at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    boolean firstTime = isNewBadHtml(audioItem.uri);
                    if (firstTime) {
                        trackInfoItem = audioItem;
                        Audio71228DownloadListener listener = new Audio71228DownloadListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        String[] params = new String[]{audioItem.uri};
                        streamInfoTask.execute(params);
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    Audio71228TrackInfoListener listener = new Audio71228TrackInfoListener(this, audioItem);
                    // Asset tracks are opened from the assets, prefixed by the playlist folder
                    // when one is set. Example: folder "audio" and URI "001.mp3" open
                    // "audio/001.mp3".
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio71228ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other tracks are read by URI.
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio71228UnableToGetInfoRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Info dialog: created once and reused; OK and cancel both clear showingTrackInfo so
            // it is not restored after rotation.
            case 2:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // Indeterminate progress shown during the fetch; cancelling it stops the task and
            // drops the dialog.
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar; otherwise the item is removed from the menu.
        if (shareActionEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; an expansion started before the
        // menu existed now expands it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();
        // This entry only shows the no-current-track toast.
        if (itemId == R.id.goto_current_track) {
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            consumed = true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved before expanding, so the rebuilt list reopens at the same
            // row.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat entries act only with a playlist; otherwise the base class gets the item.
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                consumed = true;
            } else {
                consumed = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                consumed = true;
            } else {
                consumed = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                consumed = true;
            } else {
                consumed = false;
            }
        } else if (itemId == R.id.share) {
            String body = "";
            // The share text prefers the service's now-playing title, skipping the no-track
            // message, plus the URI of a remote item; then the local current item; then the app
            // name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    String noTrackStr = getString(R.string.no_track);
                    boolean isNoTrack = title.equals(noTrackStr);
                    if (!isNoTrack) {
                        body = getString(R.string.listening_to, title);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (body.length() > 0) {
                        body = body + " ";
                    }
                    body = body + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                body = buildNowPlayingText(audioItem);
            }
            if (body.length() == 0) {
                String appName = AppInfo.getAppName(this, appNameResId);
                body = getString(R.string.listening_to, appName);
            }
            String type = "text/plain";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            String extraKey = Intent.EXTRA_TEXT;
            intent.putExtra(extraKey, body);
            startActivity(intent);
            consumed = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle entries apply the mode but leave the item unconsumed, so the base class
            // handler also runs.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
            consumed = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            consumed = false;
        } else if (itemId == R.id.stop) {
            // Stop is consumed even without a service.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items in the shuffle and repeat submenus are checked to match the stored modes
        // each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int treeId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    treeId = R.id.shuffle_mode_off;
                }else {
                    treeId = R.id.shuffle_mode_on;
                }
                MenuItem treeItem = shuffleSubMenu.findItem(treeId);
                if (treeItem != null) {
                    treeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Any mode other than ALL_TRACKS or ONE_TRACK checks the off item.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItemChecked = repeatSubMenu.findItem(itemId);
                if (repeatItemChecked != null) {
                    repeatItemChecked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart: a status of EXPANDED expands again,
        // SAVED reloads a file at most one day old, and other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio71228_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long durationMs = 86400000L;
                loadPlaylist(durationMs);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The parked item is saved only while a fetch runs; its presence makes onCreate treat the
        // info as showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && infoDialogView != null) {
            View contentView = infoDialogView.findViewById(R.id.scrollview);
            if (contentView != null) {
                infoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        // Keys match the reads in onCreate.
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
    public void onStart() {
        super.onStart();
        // The player type is reread each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start; BIND_AUTO_CREATE creates the service if needed, and
        // onServiceConnected carries on.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            String startServiceOnState = "com.pridetia.quranaudiolengkap30juz.audio.action.START";
            Intent startServiceIntent = new Intent(startServiceOnState, null, this, AudioService.class);
            startServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback receiver for state, title, position, track and error broadcasts; the null check
        // prevents a second registration.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter;
            String audioServiceStateChanged = "com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED";
            audioServiceIntentFilter = new IntentFilter(audioServiceStateChanged);
            audioServiceStateChanged = "com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED";
            audioServiceIntentFilter.addAction(audioServiceStateChanged);

            String audioServicePositionChanged = "com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED";
            audioServiceIntentFilter.addAction(audioServicePositionChanged);
            audioServicePositionChanged = "com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED";
            audioServiceIntentFilter.addAction(audioServicePositionChanged);
            audioServicePositionChanged = "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR";
            audioServiceIntentFilter.addAction(audioServicePositionChanged);
            String audioServiceDefaultCategory = "android.intent.category.DEFAULT";

            audioServiceIntentFilter.addCategory(audioServiceDefaultCategory);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);

            }
        }
        // Ringtone result receiver for RINGTONE_SET and ERROR.
        if (ringtoneReceiver == null) {
            String setRingtoneServiceRingtoneSet = "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET";
            IntentFilter setRingtoneServiceIntentFilter = new IntentFilter(setRingtoneServiceRingtoneSet);
            String setRingtoneServiceError = "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR";

            setRingtoneServiceIntentFilter.addAction(setRingtoneServiceError);
            String setRingtoneServiceDefaultCategory = "android.intent.category.DEFAULT";
            setRingtoneServiceIntentFilter.addCategory(setRingtoneServiceDefaultCategory);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneServiceIntentFilter);
            }
        }
        // Playlist manager receiver for loaded, not loaded, saved, expanded and error broadcasts.
        if (playlistReceiver == null) {
            String playlistManagerPlaylistLoaded = "com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter playlistManagerIntentFilter = new IntentFilter(playlistManagerPlaylistLoaded);
            String playlistManagerPlaylistNotLoaded = "com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            playlistManagerIntentFilter.addAction(playlistManagerPlaylistNotLoaded);
            String playlistManagerPlaylistSaved = "com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.broadcast.PLAYLIST_SAVED";
            playlistManagerIntentFilter.addAction(playlistManagerPlaylistSaved);
            String playlistManagerPlaylistExpanded = "com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            playlistManagerIntentFilter.addAction(playlistManagerPlaylistExpanded);
            String playlistManagerError = "com.pridetia.quranaudiolengkap30juz.Audio71228.PlaylistManager.broadcast.ERROR";
            playlistManagerIntentFilter.addAction(playlistManagerError);
            String playlistManagerDefaultCategory = "android.intent.category.DEFAULT";
            playlistManagerIntentFilter.addCategory(playlistManagerDefaultCategory);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistManagerIntentFilter);
            }
        }
        // The controls are redrawn now; they show the idle state until the service connects.
        refreshPlaybackUi();
    }
}

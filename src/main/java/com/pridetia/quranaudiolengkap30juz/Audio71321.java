/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and lets the user share a track, read its metadata in a dialog, set it as a ringtone,
 * notification or alarm sound, and manage its cached download. Playback runs in a bound
 * AudioService; the activity sends it commands as intents and redraws itself from the local
 * broadcasts it sends back about state, position, title and errors. The playlist is either built
 * at once from resource arrays or loaded and expanded by the Audio71321_PlaylistManager service,
 * which reports back by broadcast; each result is merged with the service's copy so the playing
 * track and its state carry over. Shuffle and repeat modes are stored in shared preferences and
 * written into both the local and the service playlist. onStart binds the service and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters them, so the two must stay
 * paired.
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

import com.pridetia.quranaudiolengkap30juz.Playlist.AdvanceReason;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistExpander;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistSource;
import com.pridetia.quranaudiolengkap30juz.Playlist.RepeatMode;
import com.pridetia.quranaudiolengkap30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the row-click and context-menu listener
 * for PlaylistAdapter, so every interaction is handled here against the shared fields below.
 */
public class Audio71321 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Id given to the playlist built from the track resource arrays, both in onCreate and in
     * expandPlaylist.
     */
    private static final String ORIGINAL_PLAYLIST_NAME = "Audio71321/playlist_496147_504518_71321";
    /**
     * File name handed to the playlist manager on every load, save and expand request, and to the
     * load intent attached to download-and-play, so all of them address the same stored list.
     */
    private static final String CUSTOM_PLAYLIST_NAME = "Audio71321_playlist.json";
    /**
     * Cache file the cache service loads when it connects; the backup file below is merged into it
     * and removed.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String AUDIO_CACHE_BACKUP = "Audio71321_cache.dat";

    /**
     * Preference keys under which the shuffle and repeat enum names are stored;
     * readSavedShuffleMode and readSavedRepeatMode parse them back with valueOf.
     */
    private static final String SHUFFLE_TAG = "PLAYLIST_MODE";
    private static final String REPEAT_TAG = "REPEAT_MODE";

    // Request code used when asking the user to allow modifying system settings
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Background pass that brings the cache service's records for each playlist item in line with
     * the files on disk and with what the audio service is playing; it returns true when any
     * record changed, and onPostExecute then redraws the list. It reads every field through owner
     * without a null check, so owner must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio71321 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no playlist or no cache service there is nothing to reconcile, and false means
            // the list is not redrawn.
            if (owner.playlist == null || owner.audioCacheService == null) {
                return false;
            }

            AudioItem currentTrack = null;
            boolean currentlyPlaying = false;
            boolean changed = false;
            // Both settings are read once per run, so a change made while the pass is running is
            // seen only on the next run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoCache = CacheSettings.isAutoDownloadEnabled();

            // With a bound audio service the pass also marks the row being played; without one it
            // only fixes the downloaded flags.
            if (owner.audioService != null) {
                // True when the service holds this same playlist, whether or not audio is
                // sounding; only then is the service's current item compared with each row.
                currentlyPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                if (currentlyPlaying) {
                    currentTrack = owner.audioService.getCurrentItem();
                } else {
                    currentTrack = AudioItem.empty();
                }

                int n = owner.playlist.size();
                // Cancelling stops the loop at the next item, leaving the remaining records as
                // they were.
                for (int i = 0; i < n && ! isCancelled(); i++) {
                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String streamUrl = audioItem.uri;
                    boolean currentItem = audioItem.isSameAs(currentTrack);

                    // Items with no cache record are skipped, apart from the playing-row step
                    // after this block.
                    if (owner.audioCacheService.contains(streamUrl)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(streamUrl);
                        // A record marked downloaded loses the flag when caching is off, it has no
                        // file name, or its file no longer exists; for example, a deleted file
                        // turns downloaded true into false and sets changed.
                        if (cacheItem.downloaded) {
                            if (! cacheEnabled || owner.audioCacheService == null
                                    || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                    || ! new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                owner.audioCacheService.setDownloaded(streamUrl, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && owner.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                owner.audioCacheService.setDownloaded(streamUrl, true);
                            } else {
                                owner.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items start downloading only while auto-download is on, and only
                        // if they are downloadable and not live streams.
                        if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                owner.audioCacheService.downloadSimple(audioItem.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING)
                                && ! (currentlyPlaying && currentItem)) {
                            owner.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current row is marked STREAMING or PLAYING from the service's state, or
                    // PAUSED; a stopped service leaves its status unchanged here.
                    if (currentlyPlaying && currentItem) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the downloaded-flag checks run, because there is
                // no current item to mark.
                int n = owner.playlist.size();
                for (int i = 0; i < n && ! isCancelled(); i++) {
                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String streamUrl = audioItem.uri;
                    if (owner.audioCacheService.contains(streamUrl)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(streamUrl);
                        if (cacheItem.downloaded) {
                            if (! cacheEnabled || owner.audioCacheService == null
                                    || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                    || ! new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                owner.audioCacheService.setDownloaded(streamUrl, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && owner.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                owner.audioCacheService.setDownloaded(streamUrl, true);
                            } else {
                                owner.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (! isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            return;
        }

        @Override
        protected void onCancelled() {
            return;
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates; every broadcast is ignored unless this
     * activity's playlist is the one loaded in the service, so playback of another list never
     * drives this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The state travels as an enum constant name; a missing extra makes valueOf throw
                // NullPointerException and an unknown name IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Stopped: {
                        // seekBar is cleared in onStop, so it is looked up again before being
                        // reset to the start.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // After a stop the title is blanked, except when it already shows the "no
                        // track" text, which is kept.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    } case Preparing: {
                        // While preparing, the now-playing text is shown and the pause button
                        // appears at once, with the position reset to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    } case Playing: {
                        // refreshPlaybackUi re-reads duration and position and restarts the
                        // once-a-second progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    } case Paused: {
                        // Paused shows the play button and makes the elapsed time blink until
                        // stopTimeBlink is called by a later state.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }

                // Every state change redraws the list so the rows' playing and paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and elapsed time follow the position reported by the service;
                // without a seek bar the broadcast is ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the "no track" text; a non-empty one is blanked instead
                // while the service is stopped and the screen shows something other than "no
                // track".
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            return;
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
     * Receives the playlist manager's results and installs the resulting playlist here and, where
     * allowed, in the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service is given the new list only when
                // it has none or holds the same list as the old one, so a different list that is
                // playing stays in the service.
                boolean pushToService = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))) {
                    pushToService = true;
                }

                // The modes are read before the new list replaces the old one and then forced onto
                // it, so a loaded file cannot override the user's current shuffle and repeat
                // choice.
                RepeatMode repeatMode = getCurrentRepeatMode();
                ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist loadedPlaylist = Audio71321_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyLoadedPlaylist copies the service's current track and playback state
                    // into the new list before it is shown.
                    applyLoadedPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    // The freshly loaded list is written back through the manager at once.
                    savePlaylist();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // If the service was left paused on this list, the elapsed time resumes
                    // blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no stored list, one is built and expanded from the
                // resource arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded list, but without savePlaylist or
                // refreshPlaybackUi; the refresh spinner is stopped even when the manager has no
                // playlist to hand over.
                boolean pushToService = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))) {
                    pushToService = true;
                }

                RepeatMode repeatMode = getCurrentRepeatMode();
                ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist expandedPlaylist = Audio71321_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status is sent as an enum name; only ERROR_EXPANDING has a reaction,
                    // which stops the refresh spinner, and other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Set in onServiceConnected and null until then and after onDestroy; most methods test it
     * before sending commands.
     */
    private AudioService audioService = null;
    private boolean serviceBound = false;
    /**
     * Prevents a second bindService while one is pending; onStart and playTrack set it, and onStop
     * clears it together with serviceBound so the next onStart binds again.
     */
    private boolean serviceBindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection once the cache service connects; until then cache actions fall back
     * to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService = null;
    private boolean cacheServiceBound = false;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private int toolbarColor;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private Playlist playlist;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Mirror of the text last put in the title view, kept even when the view is missing; it is
     * saved in the instance state and compared with the "no track" text to decide whether a new
     * title may overwrite it.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it with the application name resource, used as the
     * fallback text for sharing.
     */
    int defaultTitleRes = -1;

    /**
     * Tint for the controls and for active shuffle and repeat indicators; applyThemeColors
     * replaces it.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onStop saves the list and whether onRestart loads or expands it again.
     */
    private boolean playlistExpandable;
    /**
     * Pending ringtone-type request: the context-menu id that also serves as the permission
     * request code, and the playlist row; -1 in both means nothing pending, and every outcome
     * resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;


    /**
     * Builds the share text for an item: the title plus any of album, artist and year in
     * parentheses, separated by commas, then the URI for remote items; with no title only the URI
     * is used. For example, title "Intro" with only artist "Reader" gives "Intro (Reader)". The
     * result is always wrapped in the listening_to string, so a null item still yields that string
     * with an empty name.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackName = name + " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                } else {
                    trackName = name;
                }
                // Remote items also carry their URI so the recipient gets a playable link,
                // separated from the name by one space.
                if (item.isRemote()) {
                    trackName = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Second step of setting a sound: ensures the storage write permission, then calls
     * setAsRingtone. itemType doubles as the permission request code so onRequestPermissionsResult
     * can tell the three sound types apart and use the stored row index.
     */
    private void requestRingtonePermission(int itemType, int trackIndex) {
        permissionRequestCode = itemType;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user confirms; declining
            // or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio71321.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    } default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        itemType);
            }
        } else {
            // Permission already granted: the sound is set at once and the pending request
            // cleared, since no callback will follow.
            switch (itemType) {
                case CONTEXT_MENU_RINGTONE_ITEM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND_ITEM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND_ITEM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Auto-play requests from the launch intent: a specific track index, or the first track when
     * pending; consumed by refreshList or onServiceConnected, whichever first runs with both a
     * playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Null until the options menu exists; startProgressWhenReady records a spinner request made
     * before then, and needRefreshAction decides whether the refresh item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;
    /**
     * Each tick toggles the elapsed-time view between visible and invisible; it runs while
     * playback is paused, and stopTimeBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager to load the stored list file, passing the maximum age with it; the
     * outcome arrives asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.action.LOAD",
                null, this, Audio71321_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", CUSTOM_PLAYLIST_NAME);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog shows in the track-info dialog. Album, artist and year
     * are always blanked, so those sections stay hidden; with metadata the stream title is added
     * below the item title after two line separators, and the listener and bitrate figures form
     * one line each.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata metaData) {
        String newline = System.getProperty("line.separator");

        // The no-metadata marker is matched by identity with TrackMetadata.empty().
        boolean hasMetaData = metaData != null && metaData != TrackMetadata.empty();
        if (!hasMetaData) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            trackInfoTitle = metaData.getStreamTitle().length() > 0
                    ? item.title + newline + newline + metaData.getStreamTitle() : item.title;
            trackInfoShoutcast = "" + getString(metaData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate));
        }

        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Text of the track-info dialog; saved in onSaveInstanceState and restored in onCreate so an
     * open dialog shows the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog shows, and the task doing the
     * fetch; the progress dialog's cancel, showTrackInfo and onDestroy clear them.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask metadataTask;
    /**
     * volatile so a write from another thread is seen by the main thread; it is saved and restored
     * with the instance state.
     */
    volatile String lastFailedUrl;

    /**
     * True only for a non-null URL different from lastFailedUrl; with lastFailedUrl null, any
     * non-null URL counts as new.
     */
    private boolean isNewFailure(String urlAttempted) {
        return urlAttempted != null && ! urlAttempted.equals(lastFailedUrl);
    }

    /**
     * Entry point for the metadata callbacks. The dialog work is posted to the main-thread
     * handler, so this may be called from a background thread; the task references are cleared
     * first so a later cancel finds nothing to stop.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metaData) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is rebuilt on
                    // the next request instead of being reused.
                    removeDialog(PENDING_TRACK_INFO_DIALOG);
                    applyTrackInfo(item, metaData);
                    // A new dialog opens scrolled to the top; only a restored dialog keeps its
                    // saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the theme color; SEQUENTIAL and any other
     * value reset the shuffle icon with the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                } case SHUFFLE: {
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, then to the indicator and the
     * stored preference, then optionally toasts. Turning shuffle on reshuffles the local list at
     * once.
     */
    private void setShuffleMode(ShuffleMode newMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                // The service's list gets its own shuffle unless hasSameOrder reports it already
                // has the local list's order, as when both are the same instance, so it is not
                // shuffled twice.
                if (playlist == null || ! svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                // Only the enum name is stored and parsed back by valueOf; commit writes
                // synchronously.
                ed.putString(SHUFFLE_TAG, newMode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the theme color;
     * OFF and any other value show the repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                } case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                } case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field; the
     * indicator and preference follow, and a null or empty toast is skipped.
     */
    private void setRepeatMode(RepeatMode newMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(REPEAT_TAG, newMode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the button constant it receives;
     * dismissing with back or outside the dialog reaches cancelListener instead.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button is shown only while playing and only when this activity's playlist is the
     * one in the service; otherwise the play button is shown, so exactly one of the two is visible
     * when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * First step of setting a sound when the app may not change system settings: after
     * confirmation it opens the system screen, and onActivityResult continues with
     * requestRingtonePermission using the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            } default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Installs newList in the service, keeping the service's current track and playback state.
     * When the service holds a different instance of the same list, its current item is located in
     * newList, first by the service's own index, then by item equality, then by URI; for example,
     * an item that moved from row 3 to row 5 is found by indexOf and row 5 becomes current. A
     * service holding a different list is left alone.
     */
    private void applyLoadedPlaylist(Playlist newList) {
        if (audioService == null || newList == null) {
            return;
        }

        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null) {
            Playlist.prepare();
            // The index remapping below runs only when the service holds another instance than
            // newList but the same playlist.
            if (svcPlaylist != newList) {
                if (! svcPlaylist.matches(newList)) {
                    return;
                }

                int trackIndex = svcPlaylist.getCurrentIndex();
                // The service's index is trusted only when it still points at the item the service
                // reports as current; otherwise the item is searched for.
                if (trackIndex == -1 || ! AudioItem.areSame(svcPlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null) {
                        trackIndex = newList.indexOf(curItem);
                        if (trackIndex == -1) {
                            trackIndex = newList.indexOfUri(curItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                // An index of -1 or out of range leaves newList's own current index unchanged.
                if (newList.isValidIndex(trackIndex)) {
                    newList.setCurrentIndex(trackIndex);
                }
            }
            // The playback state is copied so the rows show whether the kept track plays or is
            // paused.
            newList.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    }

    private Toast toast = null;
    /**
     * One Toast is reused, so a new message replaces the text of the same toast instead of
     * creating another; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * A value of -1 means resolve the color from the toolbar theme; any other value is used
     * directly. The call from onCreate passes 0xffffffff, which as a Java int equals -1, so it
     * takes the theme branch. The inactive indicator color is derived from the theme color when a
     * toolbar style exists.
     */
    private void applyThemeColors(int customThemeColor) {
        if (customThemeColor == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
                        toolbarStyle));
            }
        } else {
            themeColor = customThemeColor;
        }

        indicatorColor = themeColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyle), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the row is valid, the item is
     * not a live stream, and, for ringtones, that the device has telephony; each failure shows a
     * toast and stops. Only then is the item, its folder and the sound type handed to
     * SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (! isExternalStorageMounted()) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            String errorMessage = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays a row through the service: marks it current locally, hands the whole playlist to the
     * service and sends a PLAY intent with the index. The index is moved even when nothing plays
     * because the adapter has no item or the service is not bound.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        AudioItem playingItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            playingItem = (AudioItem) adapter.getItem(which);
        }
        if (playingItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        // startService is used as well as the binding, so playback can outlast the activity's
        // unbind in onStop.
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", which);
        startService(startIntent);

        // Forces setTrackTitle to look up the title view again.
        trackTitleView = null;
        // If not bound yet, the same intent also binds; onServiceConnected then refreshes the UI.
        // Otherwise the UI is refreshed now.
        if (! serviceBound) {
            serviceBindRequested = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Gives "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return (PLAYER_TYPE).toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeRes = R.string.ringtone;
                break;
            } case RingtoneManager.TYPE_NOTIFICATION: {
                typeRes = R.string.notification_sound;
                break;
            } case RingtoneManager.TYPE_ALARM: {
                typeRes = R.string.alarm_sound;
                break;
            } default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(typeRes);
    }

    private static final String PLAYER_TYPE = "Audio";
    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons see the new title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts a rebuild of the list from the resource arrays by the playlist manager. The list
     * built from the expander, with id, modes and owner class, is registered as the manager's
     * current playlist before the intent is sent, and the resource ids travel in the intent. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71321_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = ORIGINAL_PLAYLIST_NAME;
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio71321_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71321_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71321_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71321_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71321_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", CUSTOM_PLAYLIST_NAME);
        // Asks the manager to save the expanded list to the same file, so PLAYLIST_EXPANDED does
        // not save it again.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use, and restores the saved scroll
     * position. It then serves a pending auto-play request: the explicit track index first,
     * otherwise the first track, and only when the service is stopped or paused on another list.
     * Without a playlist or service the request stays pending for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio71321);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            playlistAdapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }

        boolean playThis = false;
        // For example, when the service is playing another list it is neither stopped nor paused,
        // so nothing starts, yet both requests are still cleared.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && ! samePlaylist)) {
                playThis = true;
            }
            if (playThis) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && ! samePlaylist)) {
                playThis = true;
            }
            if (playThis) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins whenever preferences exist; since a missing key yields the OFF
     * default, the playlist and service fallbacks only apply when getSharedPreferences returns
     * null.
     */
    private RepeatMode getCurrentRepeatMode() {
        RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }

        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        } else {
            repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Works like getCurrentRepeatMode with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private ShuffleMode getCurrentShuffleMode() {
        ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        }

        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private static final String DEFAULT_REPEAT_MODE = RepeatMode.OFF.name();
    private RepeatMode readSavedRepeatMode() {
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            String name = pref.getString(REPEAT_TAG, DEFAULT_REPEAT_MODE);
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            return RepeatMode.valueOf(name);
        }

        return null;
    }

    private static final String DEFAULT_SHUFFLE_MODE = ShuffleMode.SEQUENTIAL.name();
    private ShuffleMode readSavedShuffleMode() {
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            String name = pref.getString(SHUFFLE_TAG, DEFAULT_SHUFFLE_MODE);
            return ShuffleMode.valueOf(name);
        }

        return null;
    }

    /**
     * getPreferences uses this activity's own preference file, separate from getAppPreferences;
     * without a saved index the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is (NO_POSITION), together with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putInt(PREF_LIST_INDEX, position);
                if (playlist != null) {
                    ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    protected static final String PREF_LIST_INDEX = "listIndex";
    protected static final String PREF_PLAYER_STATE = "playerState";
    protected static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Means the service holds this same playlist, as decided by matches, not that audio is
     * sounding.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) no special permission is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Defaults to true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE
     * makes it false, which removes the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * If the menu does not exist yet, the request is remembered and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. With no service, or with
     * the service on another list, everything returns to an idle "0:00" and "no track" state.
     * Otherwise the bar's maximum is the track duration, a position or duration of -1 shows as
     * "0:00", and the once-a-second updater starts while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || ! isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            int trackDuration = audioService.getDuration();
            seekBar.setMax(trackDuration);
            // An existing title is kept, so text set by broadcasts is not overwritten; the
            // now-playing text is filled in only when there is no title or it shows "no track".
            if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getCurrentPosition();
            String timeText = "0:00";
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                timeText = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(timeText);

            int totalDuration = audioService.getDuration();
            timeText = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";
            setTotalTimeText(timeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act; the service is sought only when it plays this list, while
                // the elapsed time follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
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

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Moves the seek bar and elapsed time each second and reposts itself only while the service is
     * playing, so it ends when playback pauses or stops, when seekBar is cleared in onStop, or
     * when the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The playlist must be registered with the manager before the SAVE intent starts, since the
     * intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.action.SAVE",
                null, this, Audio71321_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", CUSTOM_PLAYLIST_NAME);
        Audio71321_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Leaves the elapsed time visible, since the timer may stop while the view is hidden
     * mid-blink.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    final private static int TRACK_INFO_DIALOG = 2;
    final private static int PENDING_TRACK_INFO_DIALOG = 3;

    /**
     * Keys for the values kept across recreation in onSaveInstanceState and read back in onCreate.
     */
    final private static String PREF_STATUS_TEXT = "StatusText";
    final private static String PREF_LAST_FAILED_URL = "LastBad7Html";
    final private static String PREF_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    final private static String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    final private static String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final private static String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final private static String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    final private static String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final private static String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final private static String PREF_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    final private static String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    final private static String PREF_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    final private static String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
    final private static String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Negative indexes, such as a row without an adapter position, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Used as context-menu group ids, with the row index carried as the item id; the three
     * sound-type ids also serve as permission request codes.
     */
    final private static int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM = 0x0B;
    final private static int CONTEXT_MENU_DOWNLOAD_ITEM = 0x0C;
    final private static int CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM = 0x0D;
    final private static int CONTEXT_MENU_PAUSE_SERVICE_ITEM = 0x10;
    final private static int CONTEXT_MENU_STOP_SERVICE_ITEM = 0x11;
    final private static int CONTEXT_MENU_RESTART_TRACK_ITEM = 0x12;
    final private static int CONTEXT_MENU_DELETE_CACHE_ITEM = 0x13;
    final private static int CONTEXT_MENU_RINGTONE_ITEM = 0x01;
    final private static int CONTEXT_MENU_NOTIFICATION_SOUND_ITEM = 0x02;
    final private static int CONTEXT_MENU_ALARM_SOUND_ITEM = 0x03;
    final private static int CONTEXT_MENU_SHARE_ITEM = 0x04;
    final private static int CONTEXT_MENU_TRACK_INFO_ITEM = 0x06;
    final private static int CONTEXT_MENU_PLAY_NOW = 0x0E;
    final private static int CONTEXT_MENU_PLAY_NEXT = 0x0F;

    /**
     * Each entry's group id names the action and its item id holds the row index, which is how
     * onContextItemSelected knows both. An invalid row gives an empty menu, and the ringtone entry
     * appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int which) {
        if (playlist == null || ! playlist.isValidIndex(which)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(which);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO_ITEM, which, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE_ITEM, which,
                    0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ITEM, which, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND_ITEM, which, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE_ITEM, which,
                    0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71321_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return PLAYER_TYPE;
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
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen: if permission is now granted and a request is
     * pending, the flow continues with the storage permission; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 &&
                            permissionTrackIndex != -1) {
                        requestRingtonePermission(permissionRequestCode,
                                permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player controls. Play hands the service the whole playlist and starts at the list's current
     * index, or 0 without a list. Previous and next go to the service when it plays this list;
     * otherwise they only move the local selection and redraw it.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with a toast.
            ShuffleMode shuffleMode = getCurrentShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getCurrentRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                } case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                } case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Carries out a context-menu action on the row whose index is the item id; an id of -1 goes to
     * the superclass. Unknown groups also go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_TRACK_INFO_ITEM) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // The progress dialog's preparation starts the metadata fetch for this item.
                    pendingTrackInfoItem = audioItem;
                    showDialog(PENDING_TRACK_INFO_DIALOG);
                }
            }
        } else {
            switch (groupId) {
                case CONTEXT_MENU_RINGTONE_ITEM: {
                    if (ringtoneEnabled) {
                        // Setting a sound is a two-step flow: the write-settings permission first
                        // if missing, then the storage permission, then the actual change.
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_RINGTONE_ITEM, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_ITEM, itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND_ITEM: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_SOUND_ITEM, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND_ITEM, itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND_ITEM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_ALARM_SOUND_ITEM, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND_ITEM, itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE_ITEM: {
                    if (shareEnabled) {
                        Intent intent = null;
                        int errorMessageRes = 0;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackName = describeTrack(audioItem);
                                // Share falls back to the application name when the track
                                // description is empty.
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultTitleRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                errorMessageRes = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessageRes = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        } else if (errorMessageRes != 0) {
                            Toast.makeText(this, errorMessageRes,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                } case CONTEXT_MENU_RESTART_TRACK_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        // Restarting the current track of this list seeks to 0 and clears its
                        // cached progress; for any other row only the cached progress is cleared,
                        // and only if the cache service is bound.
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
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
                } case CONTEXT_MENU_STOP_SERVICE_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        // Stop and pause act only on the row that is current in the service's copy
                        // of this list; other rows are ignored.
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                } case CONTEXT_MENU_PAUSE_SERVICE_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                } case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                ! audioItem.type.isLiveStream()) {
                            // Each pending intent gets a fresh request code from IdGenerator, so
                            // the system does not hand back an earlier PendingIntent with the same
                            // code and intent in place of this one.
                            int requestCode = IdGenerator.next();
                            Playlist currentList = playlist;
                            String itemTitle = audioItem.title;

                            Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio71321_PlaylistManager.getPrefix());
                            if (itemTitle != null && ! itemTitle.isEmpty()) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", itemTitle);
                            }
                            // The load intent travels with the play intent so the service can
                            // reload the stored playlist when the download finishes.
                            Intent loadIntent = Audio71321_PlaylistManager.createLoadIntent(this,
                                    CUSTOM_PLAYLIST_NAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service downloads directly; without it, a
                                // DOWNLOAD intent with autoplay and the play intent starts
                                // AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                } case CONTEXT_MENU_DOWNLOAD_ITEM: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadSimple(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                } case CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM: {
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                } case CONTEXT_MENU_DELETE_CACHE_ITEM: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                } case CONTEXT_MENU_PLAY_NEXT:
                case CONTEXT_MENU_PLAY_NOW: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                } default: {
                    return super.onContextItemSelected(item);
                }
            }
        }

        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, restores the instance state,
     * reads auto-play requests from the launch intent, and obtains the playlist. Expandable
     * playlists go through the playlist manager, whose broadcasts install the list later; other
     * playlists are built from the resource arrays right away. The theme colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71321_activity_title);
        boolean gettingInfo = false;

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // When the stub yields no view it is hidden instead.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(PREF_LAST_FAILED_URL);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(PREF_PENDING_TRACK_INFO_ITEM);
            gettingInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(PREF_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
        }

        boolean resuming = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play requests apply only to a fresh start, never to a restored instance, and
            // the first-track request is skipped when launched with the fromNotification extra.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(PREF_AUTOPLAY_TRACK, -1) : -1;
            resuming = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && ! resuming;

        // While the manager is still loading, the list arrives through its broadcasts; only the
        // refresh flags are set and the spinner restarted if it is expanding.
        if (! Audio71321_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71321_track_types,
                    R.array.Audio71321_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; the maximum age drops to 0 when the track-info dialog
                // was showing or being fetched before recreation.
                long maxAgeMilliseconds = 86400000L;
                if (showingTrackInfo || gettingInfo) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = ORIGINAL_PLAYLIST_NAME;
                expander = expander.fromResources(this,
                        R.array.Audio71321_track_files,
                        R.array.Audio71321_track_titles,
                        R.array.Audio71321_track_descriptions,
                        R.array.Audio71321_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getCurrentShuffleMode();
                expander.repeatMode = getCurrentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71321_track_types,
                        R.array.Audio71321_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio71321_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff equals -1, so applyThemeColors resolves the color from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    /**
     * Managed dialogs: the info dialog gets its content in onPrepareDialog on every showDialog,
     * and the progress dialog starts the metadata fetch there. Closing the info dialog clears
     * showingTrackInfo so it is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            } case PENDING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait stops the fetch and removes the dialog, so a later
                        // request builds and prepares a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PENDING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            } default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when sharing is
        // hidden.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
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

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Stops the metadata fetch and the blinking and drops the service reference; unbinding and
     * receivers are handled in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        stopTimeBlink();

        super.onDestroy();
    }

    /**
     * Options menu actions; items left with processed false fall through to the superclass,
     * including the shuffle items and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                processed = true;
                break;
            } case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            } case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            } case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            } case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            } case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            } case R.id.share: {
                String trackName = "";
                // Sharing prefers the service's now-playing text, adding the URI for remote items,
                // then the local current item's description, then the application name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackName = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultTitleRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                processed = true;
                break;
            } case R.id.refresh: {
                // The scroll position is saved first so the rebuilt list can return to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            } case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback details each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configRetained = false;
    }

    /**
     * Runs on every showDialog. For the info dialog each section is shown only when its text is
     * non-empty. For the progress dialog it starts the fetch that matches the item: stream info
     * for live streams, asset metadata for assets, file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (! showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it happens after layout, when the saved offset
                        // can be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            } case PENDING_TRACK_INFO_DIALOG: {
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem == null) {
                    // Removal is posted so it happens after showDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PENDING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                } else if (pendingItem.type.isLiveStream()) {
                    // A live stream whose URL equals the last failed one is shown without metadata
                    // at once, skipping a new request.
                    if (! isNewFailure(pendingItem.uri)) {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                        break;
                    }
                    pendingTrackInfoItem = pendingItem;
                    StreamInfoTask.TrackListener listener = new Audio71321MetadataListener(this, pendingItem);

                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    metadataTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{pendingItem.uri});
                } else {
                    pendingTrackInfoItem = pendingItem;
                    TrackInfoCallback assetMetadataListener = new Audio71321TrackInfoLoadedCallback(this, pendingItem);

                    if (pendingItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(assetMetadataListener);
                        metadataTask = assetMetadataTask;
                        try {
                            String assetName = pendingItem.uri;
                            // Assets sit under the playlist folder when one is set; for example,
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && ! "".equals(playlistFolder)) {
                                assetName = playlistFolder + "/" + assetName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PENDING_TRACK_INFO_DIALOG);
                                        Toast.makeText(Audio71321.this, R.string.error_local_metadata, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(assetMetadataListener);
                        metadataTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{pendingItem.uri});
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
     * the current choice every time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (shuffleMenuItem != null) {
            subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                MenuItem subMenuItem;
                itemId = getCurrentShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                MenuItem subMenuItem;
                RepeatMode repeatMode = getCurrentRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    } case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    } case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemId = R.id.repeat_mode_off;
                    }
                }
                subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound-type menu id set in requestRingtonePermission; a grant sets
     * that sound for the stored row. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_ITEM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND_ITEM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND_ITEM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Returning from the background re-runs the manager step its status calls for: EXPANDED
     * expands again, SAVED reloads the file with a 24-hour maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71321_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 86400000L;
                loadPlaylist(maxAgeMilliSecs);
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
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the info dialog shows;
     * otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(PREF_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        savedInstanceState.putString(PREF_LAST_FAILED_URL, lastFailedUrl);
        savedInstanceState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(PREF_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(PREF_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(PREF_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once per start, registers the three local receivers once each, then
     * draws the idle or current playback state; onServiceConnected redraws when the binding
     * completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this app; each
                // receiver is unregistered in onStop.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71321.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds, and unregisters all receivers. The cached views are dropped so they are looked up
     * again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio71321_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 leaves the control bar background unchanged; an accent of -1 makes
     * applyThemeColors resolve the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager localBroadcastManager;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Created on the thread that builds the activity, the main thread, so its posts run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private static final String PREF_AUTOPLAY_TRACK = "AutoPlayTrack";
    private int displayRotation = -1;
    /**
     * On connection the activity and the service settle on a single playlist: an empty service
     * receives the local list, and a matching one replaces the local list with the service's
     * instance so both share index and state. Pending auto-play is then served, and the indicators
     * redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // As in refreshList, auto-play starts only when the service is stopped, or paused
                // on another list. The explicit track index is used before the first-track
                // fallback, and both flags are cleared afterwards.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && ! samePlaylist);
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

            ShuffleMode shuffleMode = getCurrentShuffleMode();
            updateShuffleIndicator(shuffleMode);
            RepeatMode repeatMode = getCurrentRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service loads the main cache file and merges in the backup file,
     * which it then deletes.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.load(AUDIO_CACHE_FILE);
            audioCacheService.mergeAndDelete(AUDIO_CACHE_BACKUP);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private CacheSession cacheSession;
}

/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService, with
 * play/pause, previous/next, seek, shuffle and repeat controls. The playlist is either built at
 * once from resource arrays or loaded and expanded in the background by
 * Audio71293_PlaylistManager. The manager's broadcasts reach PlaylistManagerReceiver, which
 * replaces the playlist, merges the service's current track into it and pushes it to the adapter.
 * AudioService broadcasts update the seek bar, time labels, title and play/pause buttons, but only
 * while the service is playing this screen's playlist. Shuffle and repeat modes are kept in shared
 * preferences and applied to both the local and the service playlist. Services are bound and
 * receivers registered in onStart and released in onStop, so any UI update that needs the service
 * must cope with audioService or the views being null.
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
 * Acts as click listener for the control buttons (onClick), for taps on playlist rows
 * (onItemClick) and for long-press row menus (onCreateItemContextMenu), so the adapter is created
 * with this activity passed three times.
 */
public class Audio71293 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean staticEnabled = true;
    /**
     * One static checker shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached for the "material" theme.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the recycler view; it is replaced when the playlist manager delivers a
     * list, or by the service's own list object when the two match on connect.
     */
    private Playlist playlist;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; cleared once
     * the auto-play decision has been made, either in refreshPlaylistView or in
     * onServiceConnected.
     */
    private boolean autoPlayOnStart;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved in the instance state.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * True when refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu then calls showRefreshAction, which clears it once the menu item is
     * present.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh item stays in the options menu; it follows playlistExpandable
     * and is kept across restarts in the instance state.
     */
    private boolean needRefresh;
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) is shown; the dialog's OK and cancel handlers clear
     * it, and onCreate uses it to request a fresh playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the
     * dialog's scroll view and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    int appNameResId = 0xFFFFFFFF;
    /**
     * The six trackInfo strings hold the text for the track info dialog; onPrepareDialog hides a
     * section whose string is null or empty and shows a placeholder title when trackInfoTitle is
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for the progress dialog (id 3); it is parcelled in the
     * instance state, so a restart during a fetch makes onCreate load the playlist with maximum
     * age 0.
     */
    AudioItem trackInfoItem;
    /**
     * Background metadata task in flight; onDestroy and the progress dialog's cancel handler
     * cancel it, and showTrackInfo clears the reference when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream's uri: a stream whose uri equals this value skips
     * the stream info request and shows empty metadata. It is volatile so a value written on
     * another thread is visible here.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it controls saving in onStop, reloading in onRestart and whether the refresh action is
     * offered.
     */
    private boolean playlistExpandable;
    /**
     * Pending ringtone action (1 ringtone, 2 notification sound, 3 alarm) and the track it applies
     * to, carried across the system settings screen and the runtime permission prompt; -1 in both
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, which sets new text on this one Toast instead of creating a new one per
     * message.
     */
    private Toast toast = null;
    /**
     * Starting tint for controls and indicators; applyThemeColors replaces both values from the
     * toolbar theme or from the swatch colour.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBinding marks a bind
     * request already sent, so onStart does not bind a second time while the first is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Feature switches checked both when building the row context menu and again when one of its
     * items is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * Reference obtained through cacheConnection; when it is null, download, delete and
     * download-and-play actions fall back to intents that start AudioCacheService directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private CacheSession pendingCache;
    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Alternates on each tick: with blinkVisible false the label is hidden and the
                // flag flips to true, so the next tick shows it again.
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick after pausing hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted work runs on that thread's looper;
     * showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing; once playback
        // pauses or stops the chain ends, and updateControls starts it again.
        @Override
        public void run() {
            // Update the progress counter and seekbar during playback.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the label falls
                    // back to 0:00 instead of formatting it.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * by the first auto-play check and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns "audio_event": "Audio" lower-cased to "audio", followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Preferences file that stores PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, which holds the list scroll position and saved playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }
    /**
     * The stored preference wins; since loadShuffleMode yields SEQUENTIAL when the key is absent,
     * the playlist, service and final fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * Same lookup order as getShuffleMode: stored preference, then the playlist, then the service,
     * then OFF; with preferences available an absent key already gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for a track. Title "A" with artist "B" and year "2000" gives "A (B,
     * 2000)"; title only gives "A"; a remote item adds a space and its uri; with no title the uri
     * alone is used. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title has no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    text += title + " (";

                    if (haveArtist) {
                        text += artist;

                        if (haveAlbum) {
                            text += ", " + album;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text += title;
                }

                // Remote tracks also get their uri so the shared text points at the stream or
                // file.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so the caller
     * shows empty metadata instead of starting a stream request.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Receives AudioService broadcasts registered in onStart; it updates the controls, title and
     * row list only while the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Returns at once when the service plays another playlist or is not bound, so playback
         * started from another screen does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // valueOf needs the exact enum name: a missing extra throws NullPointerException
                // and an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                switch (state) {
                    // A new track is about to start: the title comes from the service, the pause
                    // button is shown ahead of time, blinking stops and the position is reset to
                    // zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateControls reloads duration and position and restarts the
                        // once-per-second progress loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // The progress loop stops by itself because isPlaying is now false;
                        // blinking the current time takes its place.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so it is looked up again before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only if it is not already showing the no_track
                        // text, so that text stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rows are redrawn so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Jumps the seek bar and the label to the position the service reports, for
                    // example after a seek.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string; non-empty text is blanked while the
                // service is Stopped, unless the title already shows no_track.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playingText = "";
                        }
                    }
                }

                setTrackTitle(playingText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Receives the playlist manager's results for loading, expanding, saving and errors; each
     * delivered playlist is taken from the manager's static holder rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service counts as playing our list if
                // it has no playlist or its playlist matches the one being replaced.
                boolean serviceIsPlayingOurPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Modes are read before the replacement so that, when preferences are unavailable,
                // the fallback comes from the previous list rather than from the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio71293_PlaylistManager.getLoadedPlaylist();

                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and playback state into the new list and
                    // hands the list to the service.
                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager.
                    savePlaylist();

                    if (serviceIsPlayingOurPlaylist) {
                        // Update the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Reloads seek bar, times and title now that the list may be the one the
                    // service is playing.
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list (for example older than the maximum age) so the list is
                // rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as PLAYLIST_LOADED, without savePlaylist or
                // updateControls; expandPlaylist already asks the manager to save after expanding.
                boolean serviceIsPlayingOurPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio71293_PlaylistManager.getLoadedPlaylist();

                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsPlayingOurPlaylist) {
                        // Update the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion is finished, so the refresh progress is collapsed.
                hideRefreshAction();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for an unknown name; only ERROR_EXPANDING has a handler, and
                    // it ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with current playback for
     * each playlist item, off the main thread. owner must be assigned before execute, since
     * doInBackground dereferences it directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71293 owner;

        /**
         * Returns Boolean true when any cache record was changed, which onPostExecute uses to
         * decide whether to redraw rows; it does nothing without a playlist and a cache service.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changedAny = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean enableDownloadCache = CacheSettings.isCacheEnabled();
                boolean enableStreamCache = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When the service plays another list, the current item is replaced by
                    // AudioItem.empty(), and the status updates below also require
                    // matchesPlaylist.
                    boolean matchesPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = (matchesPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int count = owner.playlist.size();

                    // isCancelled is checked per item so cancelling from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String from = item.uri;
                            boolean matchesService = item.isSameAs(currentItem);

                            if (owner.audioCacheService.contains(from)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(from);

                                // A record marked downloaded is unmarked when its file no longer
                                // exists, its file name is empty, or enableDownloadCache is false.
                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = (enableDownloadCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());

                                    if (!isDownloaded) {
                                        owner.audioCacheService.setDownloaded(from, false);
                                        changedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = (enableDownloadCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());

                                    if (isDownloaded) {
                                        owner.audioCacheService.setDownloaded(from, true);
                                    } else {
                                        owner.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }

                                    changedAny = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued remote items that are not live streams start downloading
                                // when enableStreamCache is true.
                                if (enableStreamCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadSimple(item.uri);
                                        // Don't broadcast this event. The UI will just flicker as it is updated twice.
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!matchesPlaylist || !matchesService) {
                                        owner.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                        changedAny = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; changedAny becomes true on every pass that
                            // reaches this, so rows are redrawn.
                            if (matchesPlaylist && matchesService) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                                    }

                                    changedAny = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                                    changedAny = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playing states are
                    // left as they are.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String from = item.uri;

                            if (owner.audioCacheService.contains(from)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(from);

                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = (enableDownloadCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());

                                    if (!isDownloaded) {
                                        owner.audioCacheService.setDownloaded(from, false);
                                        changedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = (enableDownloadCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName))).exists());

                                    if (isDownloaded) {
                                        owner.audioCacheService.setDownloaded(from, true);
                                    } else {
                                        owner.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }

                                    changedAny = true;
                                }
                            }
                        }
                    }
                }
            }

            return changedAny;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changedAny = (Boolean)result;

            if (!isCancelled() && changedAny) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71293_activity_title);
    }

    /**
     * A missing key gives the SEQUENTIAL name; a stored name that no longer exists in the enum
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION, for
     * example an empty list), plus the playlist's playback state and current index; commit writes
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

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
     * True only when the service is bound, a playlist exists and the service's playlist matches
     * it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager service = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending action and asks the user first; OK opens the system write-settings screen
     * with request code 50, which onActivityResult continues. Any other outcome clears the pending
     * action.
     */
    private void requestSettingsPermission(final int filetype, final int itemIndex) {
        permissionRequestCode = filetype;
        permissionItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    }

                    default: {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * Second permission step: with storage permission already granted it runs the ringtone action
     * at once and clears the pending state; otherwise it asks, using filetype (1 to 3) as the
     * request code so onRequestPermissionsResult can map the answer back.
     */
    private void requestWritePermission(final int filetype, final int itemIndex) {
        permissionRequestCode = filetype;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the confirm dialog comes first and
            // the real request is made from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio71293.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, filetype);
            }
        } else {
            // 1 means ringtone, 2 notification sound and 3 alarm, matching the context menu group
            // ids.
            switch (filetype) {
                case 1: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, track not a live
     * stream, and phone service for the ringtone type only; each failure shows its own toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only
                        // TYPE_RINGTONE needs phone service.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(id);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; SEQUENTIAL and any
     * other value reset the drawable and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, updates the
     * indicator and stores PLAYLIST_MODE. A toast appears only for a non-empty message; the
     * options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService service = audioService;
        Playlist audioServicePlaylist = (service != null ? service.getPlaylist() : null);

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist the service list is shuffled; otherwise it is shuffled
                // only when its order differs from the local list.
                if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour; ALL_TRACKS the same icon in the
     * primary colour; ONE_TRACK the repeat-one icon in the primary colour; any other value falls
     * back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, then redraws the indicator
     * and stores REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Views are looked up lazily because onStop and playTrack clear some of the cached references;
     * a missing view leaves the call without effect.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons still
     * see the intended text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The playlist reaches the manager through its static setLoadedPlaylist, not through the
     * intent; the intent carries only the save action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.action.SAVE", null, this, Audio71293_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71293_playlist.json");
        Audio71293_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved list, which is accepted only if younger than
     * maxAgeMillisecs; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.action.LOAD", null, this, Audio71293_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71293_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from an expander carrying only id, source, modes and
     * owner class, then passes the four resource array ids so the manager can expand and save it.
     * Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71293_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio71293/playlist_496147_504518_71293";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio71293_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71293_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71293_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71293_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71293_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71293_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. Auto-play runs only when the service is bound; otherwise the flags stay set
     * and onServiceConnected applies the same rule.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71293));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsPlayingOurPlaylist = playlist.matches(audioService.getPlaylist());

                // Auto-play happens only when the service is stopped, or paused on a different
                // playlist, so a paused track of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when the service was busy and nothing was
                // played.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean serviceIsPlayingOurPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingOurPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play request is pending, so autoPlayOnStart is left as it is.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Brings the service's current track and state into a newly loaded list. If the service's list
     * already equals playlist, only the state is copied; if it matches neither, nothing is handed
     * over. With no service list the loaded list goes straight to the service.
     */
    private void mergeWithServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }

                    // Carry the service's current track over to the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the current item is searched in the loaded list by
                    // identity, then by uri. Example: index 4 holding a different track leads to
                    // indexOf, then indexOfUri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = loaded.indexOf(current);

                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list's current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // Copies the service's Playing, Paused or Stopped state so saved state and rows
                // match the service.
                loaded.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives fetched metadata and shows the track info dialog. The work is posted to the
     * handler; it closes the progress dialog (id 3), fills the trackInfo fields and opens dialog
     * 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo = "";

                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by reference, so a separate empty instance
                    // would still take the metadata branch.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // A non-empty stream title is placed under the track title, separated by a
                        // blank line.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines separated by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        shoutcastInfo =
                                getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller asks for it and the
     * service is playing this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean playing = (showPauseButton && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Create an empty toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the local current index, takes the item from the adapter and, if both it and the
     * service exist, gives the service this playlist with auto start off and sends a play request
     * for trackIndex. Without an adapter or a bound service nothing is played.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // Binding with the play intent makes onServiceConnected refresh the controls; an
            // existing binding refreshes them right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Looks the seek bar up again on each call. When the service plays this list it loads
     * duration, position, times and title and installs the seek listener; otherwise it disables
     * the bar and resets everything to the no_track look.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only if the view was never cached, no text was set, or
                    // it still shows the no_track text, so an error or custom message is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || (statusText != null && statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 means unknown and is shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Updating progress bar every seconds while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call; seeking acts only for user drags
                // and only on the service's track while it plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    // When the progress value has changed
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // Only take action if the change was initiated by the user and not programmatically
                            if (audioService != null) {
                                // Seek to the specified position
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                } // else user is seeking in a file that's not currently playing
                                // The label still follows the drag when the service plays another
                                // list, though no seek is sent.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Show a pause button if the track is playing
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs the current time view to exist; it is set visible again so a pause that ended
     * mid-blink does not leave the label hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 0xFFFFFFFF (int -1) means no colour was given: the primary colour is then read from the
     * toolbar theme, or kept as before if there is no theme. The secondary colour is the theme's
     * inactive variant of the primary, or the primary itself without a theme.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == 0xFFFFFFFF) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = defaultColor;
            }
        } else {
            primaryColor = defaultColor;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Transport buttons, title and time labels take the primary colour; the two mode
        // indicators take the secondary one until updateShuffleIndicator or updateRepeatIndicator
        // recolours them.
        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Holds the link to AudioService; on connect it syncs controls and playlists and runs any
     * pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;

            // The service comes from a reference inside the binder; later code checks audioService
            // for null before most uses.
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;

            // Perform UI initialization based on audioService state
            updateControls();

            // A track paused on this playlist resumes the blinking current time.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // An empty or missing service list is given ours with auto start off, so binding
                // alone does not start playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    boolean sameList = playlist.matches(serviceList);

                    if (sameList) {
                        // When the lists match, the screen adopts the service's own list object,
                        // so its current index and state show in the rows.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Pending auto-play runs here with the same stopped or paused test used in
                // refreshPlaylistView.
                boolean serviceIsPlayingOurPlaylist = playlist.matches(audioService.getPlaylist());
                boolean mayAutoPlay = (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingOurPlaylist));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // The explicit track request is consumed together with the start-up flag, so
                    // track 0 is not auto-played after it.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Indicators are redrawn from the stored modes because the service may have supplied
            // another playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Holds the link to AudioCacheService; on connect it calls load on the shared cache file and
     * then mergeAndDelete on this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;

            audioCacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71293_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Any pending cache session is dropped along with the connection.
            pendingCache = null;
        }
    };

    /**
     * Request code 50 is the return from the write-settings screen: if the permission is now
     * granted the pending ringtone action moves on to the storage permission step; otherwise it is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resume menu command
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    requestWritePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from requestWritePermission; a grant runs the pending ringtone
     * action for the stored track. An empty result array (an interrupted request) does nothing,
     * and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    //******************** Activity Lifecycle ********************//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: super.onCreate sets the content view before the stub, buttons and
        // recycler are looked up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71293_activity_title);

        // The music controls are inflated from a stub; NO_ID lets the inflated root keep the id
        // from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton epButton = (ImageButton)findViewById(R.id.prev);
        if (epButton != null) {
            epButton.setOnClickListener(this);
        }

        ImageButton npButton = (ImageButton)findViewById(R.id.next);
        if (npButton != null) {
            npButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler must exist in the layout, since this line and several later methods
        // dereference recyclerView directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // 0xFFFFFFFF marks appNameResId as unset. It is replaced once here and later passed to
        // AppInfo.getAppName.
        if (appNameResId == 0xFFFFFFFF) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean cacheTrackInfo = false;

        // After a restart the track info and status fields come back before the playlist load
        // below, whose maximum age depends on them.
        if (savedInstanceState != null) {
            // Activity was restarted
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                cacheTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean appStartedFromNotification = false;

        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so a rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            appStartedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null && !appStartedFromNotification);

        // While the manager is idle an expandable list is loaded in the background and a fixed
        // list is built here at once. While it is busy, its result will arrive through the
        // receiver, so only the flags are set up and the progress is shown if expanding.
        if (!Audio71293_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71293_track_types, R.array.Audio71293_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Maximum age 0 when track info is showing or being fetched, otherwise 86400000
                // ms, which is 24 hours.
                loadPlaylist((showingTrackInfo || cacheTrackInfo ? 0 : 86400000));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71293/playlist_496147_504518_71293";
                expander = expander.fromResources(this, R.array.Audio71293_track_files, R.array.Audio71293_track_titles, R.array.Audio71293_track_descriptions, R.array.Audio71293_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71293_track_types, R.array.Audio71293_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio71293_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing 0xFFFFFFFF makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(0xFFFFFFFF);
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, layout);
    }

    /**
     * Saves track info state, flags and status text; the scroll offset is read live from the
     * dialog's scroll view when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View headerView = trackInfoView.findViewById(R.id.scrollview);

            if (headerView != null) {
                trackInfoScrollY = headerView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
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
     * Saves the scroll position and playback state each time the screen loses the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Cancels any metadata task and drops the service reference before stopping the blink timer,
     * so late callbacks find nothing to update.
     */
    @Override
    public void onDestroy() {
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return to an expandable screen the ad state is reset and the manager's status decides the
     * refresh: EXPANDED expands again, SAVED loads the saved list with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71293_PlaylistManager.queryStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Binds AudioService unless already bound or binding, then registers the three local receivers
     * once each; the null checks keep repeated onStart calls from registering twice.
     * updateControls runs before the bind completes and so may show the idle look.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71293.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Releases what onStart set up: saves an expandable list unless the manager is already saving
     * or expanding, cancels cache work, unbinds, unregisters the receivers and hides the refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71293_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // These cached views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private int toolbarColor;

    /**
     * A colour of 0xFFFFFFFF means no toolbar swatch, so the panel background is left as is; the
     * controls are then tinted from bodyTextColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;

            LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);

            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows share as a toolbar action when enabled and keeps refresh only when needRefresh is set;
     * a refresh progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu entries that match the current modes: shuffle on or off, and repeat
     * single, all or off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem subItem = subMenu.findItem(mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : (mode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off));

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries return false from this switch so the base class also handles them; repeat
     * entries do nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // Prefers the service's now-playing text, adding the uri for a remote item; without a
            // service track it describes the playlist's current item; an empty result falls back
            // to the app name.
            case R.id.share: {
                String status = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        status = describeTrack(currentItem);
                    }
                }

                status = (status.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : status);
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);

                startActivity(intent);
                break;
            }

            // Saves the scroll position first, then rebuilds the list from resources.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default: {
                handled = false;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding empty sections; dialog 3 starts the
     * metadata fetch for trackInfoItem each time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    title.setText (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView metadataText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataText != null) {
                        metadataText.setText(trackInfoShoutcast);
                        metadataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams go to StreamInfoTask only when their uri differs from lastBadHtml;
                // otherwise empty metadata is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio71293MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Audio71293TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String from = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Assets are opened under the playlist folder: folder "audio" with uri
                            // "a.mp3" opens "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                from = folder + "/" + from;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(from)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item there is nothing to fetch, so the progress dialog is removed on a
                // later turn of the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; dialog 3 is an indeterminate progress dialog whose cancel stops the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog makes the next showDialog(3) build a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is kept
     * in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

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

    /**
     * The menu item id is the track index; -1 goes to the base class. Ringtone actions check
     * write-settings first and then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }

                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }

                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }

                break;
            }

            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String status = describeTrack(audioItem);
                            status = (status.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : status);

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            int stringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int stringId = R.string.error_no_playlist;
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            // Builds a PendingIntent that plays the track after download, carrying the playlist
            // id, manager prefix, title and a second PendingIntent that reloads the saved list.
            // Fresh request codes from IdGenerator keep these PendingIntents apart; remote,
            // non-live tracks only.
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;

                        // Pending intent that starts playback of the track
                        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                        if (currentList != null) {
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentList.id);
                        }

                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71293_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }

                        Intent listRequestIntent = Audio71293_PlaylistManager.createLoadIntent(this, "Audio71293_playlist.json");

                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), listRequestIntent, 0));

                        PendingIntent onDownload = PendingIntent.getService(this, requestCode, intent, 0);

                        if (onDownload != null) {
                            // A bound cache service gets the callback directly; otherwise a
                            // DOWNLOAD intent starts the service with the callback attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, onDownload);
                            } else {
                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", onDownload);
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
            }

            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Unbound case starts the service with AUTOPLAY false, so the download
                        // happens without playback.
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(audioItem.uri);
                        } else {
                            // Cache service not bound; start it with a download request
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 14:
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Acts only on the row that is the service's current track on this playlist; group 16
            // pauses and 17 stops.
            case 16:
            case 17:
            {
                // Pause or stop the current track
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(groupId == 16 ? audioService.getPauseAction() : audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            }

            case 18:
            {
                // Reset the saved position of the track
                boolean cacheCleared = false;

                // For the playing track the service seeks to 0 as well; otherwise only the cache
                // service's stored progress is reset. Rows are redrawn when something was reset.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }

                        cacheCleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        cacheCleared = true;
                    }

                    if (cacheCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent notificationIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(notificationIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent notificationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(notificationIntent);
                }
            } else if (viewId == R.id.next) {
                // Next and previous go through the service while it plays this list; otherwise
                // they only move the local current index and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    Intent notificationIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(notificationIntent);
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
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent notificationIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(notificationIntent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
}

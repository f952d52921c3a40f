/*
 * Shows an audio track list with transport, shuffle and repeat controls, while AudioService, bound
 * in onStart, does the playing and is driven by start-service intents built from its own action
 * strings. The list is built from resource arrays in onCreate or, when they call for expansion,
 * loaded or expanded by Audio71322_PlaylistManager, which replies by local broadcast.
 * onServiceConnected and transferPlaylistState keep the shared list's current index and player
 * state in step with the service. One-shot auto-play requests are consumed once a list and the
 * service are both present. Row menus set device sounds behind permission prompts, share tracks
 * and show fetched metadata.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the control buttons and receives row taps and row
 * context-menu creation from PlaylistAdapter, so all three entry points funnel into the same
 * playTrack and onContextItemSelected paths below.
 */
public class Audio71322 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    // Reference to the Andromo Helper object
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

    // Swatches and colors
    private int swatchColor;

    // Preferences
    private static final String PREFERENCES_ID = "com.pridetia.quranaudiolengkap30juz.AudioActivity";

    // Saved state keys
    private static final String PROGRESS_REQUESTED = "StartProgressWhenActionReady";
    /**
     * Keys for the instance-state Bundle; each must match between onSaveInstanceState and the
     * reads in onCreate, or the value silently falls back to false or null after recreation.
     */
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * These three keys live in the activity's own getPreferences file written by saveListState;
     * only CURRENT_LIST_POSITION is read back, by restoreListScroll.
     */
    private static final String CURRENT_LIST_POSITION = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String STATUS_TEXT = "StatusText";

    // The streaming service
    private AudioService audioService;
    /**
     * serviceBound turns true only inside onServiceConnected; serviceStartRequested is set as soon
     * as a bind is issued, so onStart and playTrack do not bind a second time while a connection
     * is still pending. Both are reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Runs on every (re)connection, including after each onStart, so the code below must be safe
     * to repeat: it syncs the controls, adopts or seeds the service playlist, and consumes any
     * pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if get() yields null, audioService
            // stays null and the null checks below skip the playlist work while the controls are
            // still reset by updateSeekBar.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Done first so the seek bar, times, title and play/pause buttons reflect whatever the
            // service is already doing before any playlist swap.
            updateSeekBar();

            // A service left paused on this same list gets the blinking time view back, since a
            // fresh activity starts with the timer idle.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Our app uses a blinking time view to signal a playback pause
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist lastPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given ours without starting
                // playback; startIndex 0 and autoStart false keep the service from jumping to a
                // track on its own.
                if (lastPlaylist == null || lastPlaylist.size() == 0) {
                    // They connected to an empty service. Load it with our current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(lastPlaylist)) {
                    // Use the service playlist. It has the current position info we want.
                    playlist = lastPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Refresh the list with the correct playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(lastPlaylist);
                    }
                }

                // An explicit track from the launching intent wins over plain auto-play. Both
                // flags are cleared so a later reconnect does not start playback again. As in
                // refreshList, a service paused on this same playlist, or playing, is left alone.
                boolean playlistChange = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistChange);
                // Example: launched with AutoPlayTrack 3 and a stopped service, track 3 plays and
                // both flags are cleared, so the refreshList that follows the playlist load does
                // not start playback again.
                if (autoPlayTrack >= 0) {
                    // We were called with instructions to play a particular track
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Update the shuffle and repeat UI if needed
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // code that checks audioService for null can still reach a disconnected service
            // object.
            serviceBound = false;
        }
    };

    // The cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    /**
     * Connection for the download cache service; once connected, the cache menu actions and
     * CacheSyncTask talk to audioCacheService directly instead of sending start-service intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is loaded before this activity's own cache file is passed to
            // mergeAndDelete; the order is kept on every connection.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71322_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping the pending session here keeps a stale CacheSession from outliving the
            // connection it belonged to.
            cacheBound = false;
            pendingCacheConnection = null;
        }
    };

    // The broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
     * null field therefore means "not registered", which is what stops onStart from registering
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Controls
    private SeekBar seekBar;
    /**
     * View references are looked up lazily by the setters below; onStop nulls trackTitleView and
     * seekBar so they are found again against the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // RecyclerView support
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track list
    private Playlist playlist;
    /**
     * True when the resource arrays call for expansion; then the list comes through the playlist
     * manager, is saved in onStop, and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;

    // The user's stream type preference
    private PlayerType streamType = PlayerType.STREAM;

    // Track information dialog
    private View trackInfoView;
    /**
     * The track-info fields are filled by setTrackInfo, rendered by onPrepareDialog and carried
     * across recreation by onSaveInstanceState and onCreate. pendingTrackItem is non-null only
     * while the wait dialog is fetching metadata, and metadataTask holds that fetch so it can be
     * cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    /**
     * Compared against live-stream URIs by isNewBadHtml; a stream whose URI equals it skips the
     * network query and shows empty metadata. Declared volatile so writes from another thread are
     * seen here.
     */
    volatile String lastBadHtml;

    private CacheSyncTask cacheSyncTask;

    // Blinks the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Use this to update the seek bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position to report; the bar is still
                // given that value and the text is reset to 0:00 rather than formatted.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(getTimeTextForSeek(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Check if the player is still playing, and if so, schedule another update
                if (audioService.isPlaying()) {
                    // Schedule an update for the next second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Flags for our blinking time view
    private boolean blinkVisible = false;

    // UI handler
    private final Handler uiHandler = new Handler();

    // Color filter for active and inactive controls
    private int inactiveColor = -536870913;
    private int activeColor = -536870913;

    // Latest status message
    private String statusText;

    // Toast
    private Toast toast = null;

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int WAIT_DIALOG = 3;

    // Used to determine display rotation
    private int displayRotation = -1;

    // Set this to the track you want to auto-play once the service is bound
    private int autoPlayTrack = -1;

    // Set this to true to auto-play on start
    private boolean autoPlayOnStart;

    // Context menu flags
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    // Flag to tell first run from a restart
    private boolean retainedInstance;

    // Helper variables for write permission request
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Style id of the application
    int appNameResId = -1;

    // Menu handling
    private MenuItem refreshMenuItem;
    private boolean progressRequested;
    private boolean needRefreshAction;

    // Playlist resources
    private static final int FILES_RES_ID = R.array.Audio71322_track_files;
    private static final int TITLES_RES_ID = R.array.Audio71322_track_titles;
    private static final int DESCRIPTIONS_RES_ID = R.array.Audio71322_track_descriptions;
    private static final int TRACK_TYPES_RES_ID = R.array.Audio71322_track_types;
    private static final String PLAYLIST_ID = "Audio71322/playlist_496147_504518_71322";

    // Support for an external cache service
    private CacheSession pendingCacheConnection;

    // This is a hint to use on what player type we need to start
    private static final String EXTRA_PLAYER_TYPE = "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX";

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71322_activity_title);
    }

    /**
     * Worked value: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

// Recycler listener handling

    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventAction();
        getActivityTitleForAnalytics();
    }

// Context menu listener handling

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Get the selected track and set the menu header
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(TRACK_INFO_CATEGORY, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices whose TelephonyManager reports a phone
            // type; notification and alarm sounds need no telephony.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(RINGTONE_CATEGORY, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(NOTIFICATION_CATEGORY, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(ALARM_CATEGORY, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(SHARE_CATEGORY, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids decoded by onContextItemSelected: ringtone 1, notification 2, alarm 3, share 4,
     * track info 6, with the cache and player categories 11 to 19 declared further down. They must
     * stay distinct because the switch dispatches on them.
     */
    private static final int RINGTONE_CATEGORY = 1;
    private static final int NOTIFICATION_CATEGORY = RINGTONE_CATEGORY + 1;
    private static final int ALARM_CATEGORY = RINGTONE_CATEGORY + 2;
    private static final int SHARE_CATEGORY = RINGTONE_CATEGORY + 3;
    private static final int TRACK_INFO_CATEGORY = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected( item );
        }

        int requestCode;

        switch (item.getGroupId()) {
            case RINGTONE_CATEGORY:
                if (ringtoneMenuEnabled) {
                    // Setting a sound takes two permissions: on Android M and later the app first
                    // needs system write-settings access, asked for through the settings screen;
                    // setSoundWithPermission then handles storage permission and the actual
                    // change.
                    if (canWriteSettings()) {
                        requestCode = RINGTONE_REQUEST_CODE;
                        setSoundWithPermission(requestCode, trackIndex);
                    }
                    else {
                        requestCode = RINGTONE_REQUEST_CODE;
                        requestWriteSettingsPermission(requestCode, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_CATEGORY:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestCode = NOTIFICATION_REQUEST_CODE;
                        setSoundWithPermission(requestCode, trackIndex);
                    }
                    else {
                        requestCode = NOTIFICATION_REQUEST_CODE;
                        requestWriteSettingsPermission(requestCode, trackIndex);
                    }
                }
                break;
            case ALARM_CATEGORY:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestCode = ALARM_REQUEST_CODE;
                        setSoundWithPermission(requestCode, trackIndex);
                    }
                    else {
                        requestCode = ALARM_REQUEST_CODE;
                        requestWriteSettingsPermission(requestCode, trackIndex);
                    }
                }
                break;
            case SHARE_CATEGORY:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    // The share text comes from buildTrackDescription; if it comes back empty, the
                    // app name is shared instead. A missing list or item yields a toast and no
                    // share intent.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Build the share message
                            String shareMessage = buildTrackDescription(selectedItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case TRACK_INFO_CATEGORY: {
                if (playlist != null) {
                    // Get the selected track
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Save selected item and popup while we get the info
                        pendingTrackItem = selectedItem;
                        showDialog(WAIT_DIALOG);
                    }
                }
                break;
            }

            // Queues a download that starts playback when finished. Live streams and
            // non-downloadable items are ignored because there is no finished file to cache.
            case CACHE_OFFLINE_CATEGORY: {
                if (playlist != null) {
                    // Get the selected track (must be a downloadable, non-live item)
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents with equal intents and the same request code would
                        // otherwise resolve to one shared token and overwrite each other's extras.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // Intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71322_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio71322_PlaylistManager.createLoadIntent(this, "Audio71322_playlist.json");
                        // The play intent carries a nested PendingIntent for loading this
                        // activity's saved playlist file, so AudioService can rebuild the list
                        // when the download finishes after the activity is gone.
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent intent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (intent != null) {
                            // A bound cache service is called directly; otherwise the download
                            // request with its auto-play PendingIntent is handed to the cache
                            // service through a start-service intent on the application context.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, intent);
                            }
                            else {
                                // Start the cache service
                                Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", intent);
                                startService(serviceIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case CACHE_QUEUE_CATEGORY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain queueing without auto-play; the unbound fallback passes
                            // AUTOPLAY false and no play intent.
                            audioCacheService.downloadSimple(selectedItem.uri);
                        }
                        else {
                            // Start the cache service to queue the download
                            Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            case CACHE_STOP_CATEGORY: {
                // Cancelling needs the bound cache service; there is no start-service fallback
                // here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Cancel the download
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            // Playing from cache and playing online both go through playTrack, which leaves the
            // choice of source to the service.
            case CACHE_PLAY_OFFLINE_CATEGORY:
            case CACHE_PLAY_ONLINE_CATEGORY: {
                playTrack(trackIndex);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            }

            case PAUSE_CATEGORY: {
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the service holds this list and the chosen row is
                    // its current track; other rows do nothing.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case STOP_CATEGORY: {
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Resetting the current track seeks to 0 and clears its stored progress; for another
            // track only the stored progress is cleared, which needs the bound cache service. The
            // list is redrawn whenever something was reset.
            case LOCAL_RESET_CATEGORY: {
                if (audioService != null && playlist != null) {
                    boolean reloadCurrentTrack = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Restart playback from beginning of current track
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        reloadCurrentTrack = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        reloadCurrentTrack = true;
                    }
                    if (reloadCurrentTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file for the track, starting the cache service with a delete
            // action when it is not bound.
            case CACHE_DELETE_CATEGORY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        }
                        else {
                            // Start the cache service to delete any file in the cache
                            Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager so we can receive AudioService broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio71322_activity_title);

        // Inflate the selected controls layout into the layout view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of giving it the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // We don't want it if there was a problem
                stub.setVisibility(View.GONE);
            }
        }

        // Get the play button and set up its listener
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get the pause button and set up its listener
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get the prev button and set up its listener
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Get the next button and set up its listener
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Get the shuffle indicator and set up its listener
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Get the repeat indicator and set up its listener
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve list performance since we know the recyclerView is a fixed size
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get our style and save it for later use
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when a metadata fetch was pending at save time, so the saved playlist is loaded
        // regardless of age and the item can be found again.
        boolean alwaysLoadTracks = false;

        // Get our current stored state (if any)
        if (savedInstanceState != null) {
            // Restore track info dialog flag
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // See if we're still waiting to get metadata
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                alwaysLoadTracks = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRequested = savedInstanceState.getBoolean(PROGRESS_REQUESTED);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            // Get the playlist expandable flag so we know if we have to save the list
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for, or the activity is recreated. Any other value is
            // played once the list and service are both ready.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Fresh launch from the launcher gives true; a launch from the notification or any
        // recreation gives false, so rotating never restarts playback.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is loading or expanding, its result will come in through
        // PlaylistManagerReceiver, so no second request is made here.
        if (!Audio71322_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);

            if (playlistExpandable) {
                // Show the refresh option
                needRefreshAction = true;

                // Load the saved playlist, ignoring its age while track info is being shown or fetched
                loadPlaylist(showingTrackInfo || alwaysLoadTracks ? 0 : TimeUnit.HOURS.toMillis(24));
            }
            else {
                // Build a playlist from statically-defined data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // Refresh the list using the static data
                refreshList();
            }
        }
        else {
            // Only get this if not being recreated (such as rotation)
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation the restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            if (Audio71322_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the content ad view if needed
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current device display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means "read the primary colour of the toolbar theme"; any other value is used
     * as is. If no theme is found, activeColor keeps its previous value. Transport buttons and
     * texts take the active colour, while the shuffle and repeat indicators start inactive until
     * their update methods recolour them.
     */
    private void applyThemeColors(int color) {
        // Get active color from toolbar theme
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        // Default inactive color is same as active color
        inactiveColor = activeColor;

        // Create inactive color from toolbar theme override
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        // Play / pause buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Previous and next buttons
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Make sure we're not on a different playlist from the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // While the service holds this list it moves tracks itself; otherwise only the
                // local current index moves and the list is redrawn, with nothing played.
                if (isPlayingThisPlaylist()) {
                    // Let the audio service handle this
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Move back in the playlist in this activity
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Let the audio service handle this
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Advance the playlist in this activity
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE rules out
     * ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * player state and current index. commit writes synchronously so the values are on disk before
     * the activity goes further.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Save our current position in the list
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(CURRENT_LIST_POSITION, scrollPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Missing data scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int scrollPosition = preferences.getInt(CURRENT_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * A named preferences file shared by name, separate from the activity-private file used by
     * saveListState, holds the shuffle and repeat choices.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
    }

    /**
     * With a stored default of OFF this returns null only when the preferences object is null, so
     * the fallbacks in getRepeatMode run only then. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Resolution order: saved preference, then the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get the last shuffle mode, if any
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            // Return the mode from our playlist if we have one
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            // Otherwise get the shuffle mode from our service
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            // Otherwise use the default mode
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: saved preference, local playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get the last repeat mode, if any
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            // Return the mode from our playlist if we have one
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            // Otherwise get the repeat mode from our service
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            // Otherwise use the default mode
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The local list is reshuffled on every switch to SHUFFLE. The service's list takes the mode
     * too and is reshuffled only when there is no local list or hasSameOrder reports a different
     * order, so a list shared with the service is not shuffled twice. The choice is persisted
     * under PLAYLIST_MODE, which loadShufflePref reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the service playlist too
        Playlist servicePlaylist = getActivePlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Remember the mode
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service, the local list and the indicator, and is persisted under
     * REPEAT_MODE for loadRepeatPref.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Remember the mode
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * One Toast is reused so a new message replaces the one showing instead of queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse a single toast so messages replace each other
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
     * True when the service holds a list matching ours, whether or not it is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when playing and the service holds this list; otherwise the play
     * button shows. Exactly one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean set = isPlaying && isPlayingThisPlaylist();

        // Get the play button if it's not cached
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Hide the play button if playing
            if (set) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Get the pause button if it's not cached
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Show the pause button if playing
            if (set) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active colour; SEQUENTIAL and any other
     * value reset the drawable and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Set color filter on indicator
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
     * drawable and differ only in colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // Set color filter on indicator
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist getActivePlaylist() {
        return (audioService != null) ? audioService.getPlaylist() : null;
    }

    // Interface to AudioService

    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Update the controls
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title if we don't have one
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String displayText = audioService.getNowPlayingText();
                        setTrackTitle(displayText);
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // Set the seek bar to the start
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00 rather than a formatted
                    // negative time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Start the seekbar, which schedules the next update in 1000 milliseconds
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Set a listener to change the progress text when progress changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only jump to position on user request
                        if (fromUser && audioService != null) {
                            // Only set service position if we're playing the active playlist
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(getTimeTextForSeek(progress));
                        }
                    }
                });

                // Update the buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Not connected or on another list: the bar is disabled, times and title reset,
                // blinking stopped, and rows redrawn so none shows as active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Reset the buttons
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Make sure we stop the blinking
                stopBlinking();

                // Make sure all items are not active
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to a display name; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    private String getTimeTextForSeek(int progress) {
        return TimeFormatter.format(progress);
    }

    /**
     * The time view is looked up on first use and cached; it is not cleared in onStop.
     */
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

    /**
     * Does nothing while the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            // Always set the affected view to be visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, because onSaveInstanceState saves
     * it and onCreate restores the title from it.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The local current index is set first, then the item is fetched from the adapter; without an
     * adapter or a connected service nothing is sent. The play intent doubles as the bind intent
     * when the activity is not yet bound, and trackTitleView is nulled so the title is looked up
     * again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (currentTrack != null && audioService != null) {
            // Make sure we're not on a different playlist from the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * The playlist goes through the manager's static slot instead of an intent extra, so
     * setCurrentPlaylist must be called before the save intent is started.
     */
    private void savePlaylist() {
        // Put the playlist up in the static data store (to avoid its being shared in an intent extra)
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.action.SAVE", null, this, Audio71322_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71322_playlist.json");
        Audio71322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Load the saved playlist for our activity
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.action.LOAD", null, this, Audio71322_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71322_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * The adapter is created once and later only given the new playlist, so row state and
     * listeners survive reloads. After restoring scroll, a pending auto-play request is consumed
     * when both list and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create the adapter to bind the playlist to the list
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71322);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Provide the playlist to the adapter
                adapter.setPlaylist(playlist);
            }
        }

        // Restore current list scroll, if any
        restoreListScroll();

        // Handle start playing upon start
        if (playlist != null && audioService != null) {
            boolean playlistChange = false;

            // Same rule as onServiceConnected: play only if the service is stopped, or paused on
            // another list. autoPlayOnStart is cleared at the end of this block too, so an
            // explicit track request also cancels plain auto-play.
            if (autoPlayTrack >= 0) {
                playlistChange = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistChange)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                playlistChange = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistChange)) {
                    playTrack(0);
                }
            }
            else {
                // With no pending request there is nothing to clear.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    // Helpers

    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackHeading = item.title;
            if (trackHeading != null && trackHeading.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Include track title and any other info we have
                if (hasArtist || hasAlbum || hasYear) {
                    trackHeading += " (";
                    if (hasArtist) {
                        trackHeading += artist;
                        if (hasAlbum) {
                            trackHeading += ", " + album;
                        }
                        if (hasYear) {
                            trackHeading += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackHeading += album;
                        if (hasYear) {
                            trackHeading += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackHeading += year;
                    }
                    trackHeading += ")";
                }

                if (item.isRemote()) {
                    description = (trackHeading.length() > 0 ? trackHeading + " " : trackHeading) + item.uri;
                }
                else {
                    description = trackHeading;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

// Permissions

    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = RINGTONE_REQUEST_CODE + 1;
    private static final int ALARM_REQUEST_CODE = RINGTONE_REQUEST_CODE + 2;

    /**
     * Group ids for the cache and player context-menu actions; they sit above the sound and share
     * categories so the switch cases never collide.
     */
    private static final int CACHE_OFFLINE_CATEGORY = 11;
    private static final int CACHE_QUEUE_CATEGORY = 12;
    private static final int CACHE_STOP_CATEGORY = 13;
    private static final int CACHE_PLAY_OFFLINE_CATEGORY = 14;
    private static final int CACHE_PLAY_ONLINE_CATEGORY = 15;
    private static final int PAUSE_CATEGORY = 16;
    private static final int STOP_CATEGORY = 17;
    private static final int LOCAL_RESET_CATEGORY = 18;
    private static final int CACHE_DELETE_CATEGORY = 19;

    /**
     * Result code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Step one of the sound chain: the request is saved, and on OK the system screen for managing
     * this app's write-settings access opens; its result comes back to onActivityResult, which
     * resumes the chain. Refusal or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Save the request info
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Ask them if they want to allow it
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Step two: without storage permission, the system request is made either right away or after
     * a rationale dialog; the answer arrives in onRequestPermissionsResult. With permission
     * already held, the sound is set immediately and the pending request cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Save the request info
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // See if we have permission to write the sound file
        if (ContextCompat.checkSelfPermission(Audio71322.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio71322.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Notify the user and request permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio71322.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Forget the request info
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Request permission immediately
                ActivityCompat.requestPermissions(Audio71322.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (permissionRequestCode) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The item is checked in this order: storage mounted, list present, valid index, not a live
     * stream, and for ringtones a phone-capable device. Only then are the item, its folder and the
     * sound type handed to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    // A live stream cannot be used as a sound
                    if (selectedItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Send the service intent
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle requested permission(s)
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See what kind of result we have
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

// Refresh action

    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        }
        else {
            // Show it once the menu has been created
            progressRequested = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // See what was selected
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.refresh: {
                // Save our current position so we can go back to it after refresh
                saveListState();

                // Update the playlist
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // While the service has a track, its now-playing text and a remote URI are shared;
            // otherwise the list's current item is described; with neither, the app name is
            // shared.
            case R.id.share: {

                // See if we're playing
                AudioItem currentTrack = null;
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Get the title of the currently playing track
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, nowPlaying);
                    }

                    // Add the track URI if it can be shared
                    currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the current list item, even though it is not playing
                    currentTrack = playlist.getCurrentItem();
                    trackDescription = buildTrackDescription(currentTrack);
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // Share what's playing
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

// Activity lifecycle

    @Override
    public void onStart() {
        super.onStart();

        // Get the current audio streaming player type
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            // Bind to the music player service if we're not already connected
            serviceStartRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the receiver notification processing
        if (audioServiceReceiver == null) {
            // Create the filter
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver with the filter
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up the SetRingtoneService notification processing
        if (setRingtoneReceiver == null) {
            // Create the filter
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver with the filter
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up the PlaylistManager service notification processing
        if (playlistManagerReceiver == null) {
            // Create the filter
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver with the filter
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set up the controls with the current service state
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71322_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist that's currently loaded since we don't have it in a file
            savePlaylist();
        }

        // Cancel any cache update task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Stop receiving notifications
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Close the broadcast receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop receiving playlist manager notifications
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    public void onDestroy() {
        // Get rid of any pending track info task
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        // Dereference the audio service
        audioService = null;

        stopBlinking();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the essential information needed to re-initialize
        super.onSaveInstanceState(savedInstanceState);

        // Save the current metadata state
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Manage the refresh button
        savedInstanceState.putBoolean(PROGRESS_REQUESTED, progressRequested);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        // Determine if the playlist needs to be saved
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        // Save the current status text
        savedInstanceState.putString(STATUS_TEXT, statusText);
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

        // Save our current position in the list so we can return to it later
        saveListState();

        // Forget any recreation we were trying to avoid
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            // Check if playlist has already been expanded or still needs to be (expansion might be in progress)
            PlaylistStatus status = Audio71322_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Get it again (activity knows no playlist is loaded)
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load it again (activity knows no playlist is loaded)
                loadPlaylist(TimeUnit.HOURS.toMillis(24));
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            // Always show the share action
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Initialize the list refresh item
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                // Show the refresh item
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the correct shuffle mode option
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheck = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    itemToCheck = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        // Set the correct repeat mode option
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck;

                // Get the active repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Create the content ad view if needed
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // See which dialog we have
        Dialog dialog = null;

        switch (id) {
            case WAIT_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The dialog is removed only when a fetch is running; otherwise it
                                // is left for onPrepareDialog or showTrackInfo to remove.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(WAIT_DIALOG);
                                }
                            }
                        }
                );
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {

            // The info view is filled only while showingTrackInfo is set, which showTrackInfo does
            // just before showing the dialog.
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView == null) {
                return;
            }

            // Set the Title text
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows the no-title string rather than a blank line.
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Associated views
            View heading, line;

            // Artist
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling earlier would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Restore the saved scroll position
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == WAIT_DIALOG) {
            final AudioItem selectedItem = pendingTrackItem;
            if (selectedItem != null) {
                // Live streams query the stream server unless the URI equals lastBadHtml, in which
                // case empty metadata is shown at once.
                if (selectedItem.type.isLiveStream()) {
                    // Only query the stream if its URL has not been found bad before
                    if (isNewBadHtml(selectedItem.uri)) {
                        pendingTrackItem = selectedItem;
                        StreamInfoTask.TrackListener listener = new Audio71322MetadataListener(this, selectedItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    }
                    else {
                        showTrackInfo(selectedItem, TrackMetadata.empty());
                    }
                }
                else {
                    // Get the track metadata
                    pendingTrackItem = selectedItem;
                    TrackInfoCallback listener = new Audio71322TrackInfoLoadedCallback(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;
                        try {
                            String fileName = selectedItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses "a.mp3" alone.
                            String filepath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                        }
                        catch (IOException e) {
                            // Unable to read asset
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(selectedItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Anything neither live nor an asset is read by FileMetadataTask from its
                        // URI.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    }
                }
            }
            else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(WAIT_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Called when a metadata fetch ends. The task and pending item are cleared at once so a new
     * request can start, and the UI work is posted to uiHandler, which was created on the main
     * thread. showingTrackInfo is set before showDialog because onPrepareDialog skips filling the
     * view while it is false.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Reset the metadata task and selected item for the next request
        metadataTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {

            // Have screen update and display dialog on main thread
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Dismiss the wait dialog
                    removeDialog(WAIT_DIALOG);

                    setTrackInfo(item, metadata);

                    // Reset the scroll state
                    trackInfoScrollY = 0;

                    // Display the track info
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The shared empty metadata is recognised by reference. With real metadata the title gets two
     * line breaks and the stream title appended when that is non-empty, and five status lines are
     * built. Artist, album and year are blanked, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + newLine + newLine + metadata.getStreamTitle() : item.title;

            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
            // Just show the track title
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
     * A null URL counts as not new, so no stream query is made for it.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The manager is seeded through its static slot with an empty playlist carrying this screen's
     * id, source, modes and owner, then asked to expand from the resource arrays and save the
     * result to the playlist file. The result arrives as PLAYLIST_EXPANDED and the refresh spinner
     * shows until then.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to build the playlist
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71322_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio71322_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71322_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Manage the refresh button state
        showRefreshMenu();
    }

// Audio Player Control Implementation

    @Override
    protected void onToolbarSwatchReady(int colorKey, int swatchColor) {
        if (colorKey != -1) {
            // Save the swatch for later use
            this.swatchColor = colorKey;

            // Update the background
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(swatchColor);
    }

// Broadcast event handlers

    // Listen for broadcasts from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure this is for our active Audio Service player
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                // Get the latest state
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");

                // valueOf throws when the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the time view while paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        // Display the track title
                        if (audioService != null) {
                            String displayText = audioService.getNowPlayingText();
                            setTrackTitle(displayText);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Initialize the seek position and time text
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been nulled by onStop, so it is looked up again before
                    // resetting. The title is blanked unless it already shows the no-track text.
                    case Stopped:
                        // Make sure local references are set
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Set the seekbar position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Initialize the seek position and time text
                        setCurrentTimeText("0:00");

                        // Set the play button
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the status text unless it already shows the no-track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String displayText = "";
                            setTrackTitle(displayText);
                        }
                        break;

                    default:
                        break;
                }

                // Update the list to show the active and inactive items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the position in the UI
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(getTimeTextForSeek(position));
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the status text
                String nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    // We're not playing
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Process the error
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

                // Update the status text
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound has been set
            }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Handles the manager's replies: loaded or expanded lists replace the local one, a missing
     * saved list triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service's list
                // with the old local one; true also when the service has no list.
                boolean matchingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The current modes are read before the swap so the preference-backed values are
                // applied to the incoming list rather than whatever it was saved with.
                Playlist.RepeatMode initialRepeatMode = getRepeatMode();
                Playlist.ShuffleMode initialShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71322_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;
                    transferPlaylistState(playlist);

                    // Display the playlist
                    refreshList();

                    // Update the shuffle and repeat UI if needed
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The current playlist file is a valid playlist, so save it in case it changed
                    savePlaylist();

                    // Just in case the service doesn't call us back, make sure the service object knows its active playlist
                    if (matchingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Handle pause mode too
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Our app uses a blinking time view to signal a playback pause
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so build it
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED without the save, since the expand request
                // already asked the manager to save after expanding.
                boolean matchingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode initialRepeatMode = getRepeatMode();
                Playlist.ShuffleMode initialShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71322_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;
                    transferPlaylistState(playlist);

                    // Display the playlist
                    refreshList();

                    // Update the shuffle and repeat UI if needed
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Just in case the service doesn't call us back, make sure the service object knows its active playlist
                    if (matchingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the progress indicator
                hideRefreshMenu();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71322.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Process the error
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status is not a PlaylistStatus name; only
                    // ERROR_EXPANDING needs action, hiding the spinner that expandPlaylist showed.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // Preserve the service's current track and player state in the new playlist
    private void transferPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The position is carried over only when the service holds another instance than
                // newPlaylist.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the corresponding track, if any, in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the item
                    // the service reports as current.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Transfer player state for the new list
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background reconciliation of cache entries against the files on disk and the service's
     * playback. Every loop checks isCancelled so onStop can stop it between tracks; the Boolean
     * result tells onPostExecute whether rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71322 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            AudioItem selectedItem;
            String url;
            int trackCount;
            CacheItem audioCacheItem;
            CacheItem.CacheState state;
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean caching = CacheSettings.isCacheEnabled();
                boolean downloading = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean serviceActive = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service is on another list, its item is replaced by
                    // AudioItem.empty(); the later tests also check serviceActive, so activeTrack
                    // only counts for the service's own list.
                    AudioItem serviceItem = serviceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        selectedItem = activity.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            url = selectedItem.uri;
                            boolean activeTrack = selectedItem.isSameAs(serviceItem);

                            if (activity.audioCacheService.contains(url)) {
                                // Sync the cache item state to the cache file state
                                audioCacheItem = activity.audioCacheService.getItem(url);
                                // An entry marked downloaded whose file is missing, unnamed, or
                                // unchecked because caching is off is marked not downloaded. With
                                // caching disabled, every downloaded entry is reset.
                                if (audioCacheItem.downloaded) {
                                    boolean fileExists = caching && activity.audioCacheService != null && audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(audioCacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        // Mark it as not downloaded
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    state = audioCacheItem.state;

                                    // An entry in the DOWNLOADED state without the downloaded flag
                                    // is settled one way or the other by whether its file exists.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = caching && activity.audioCacheService != null && audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(audioCacheItem.fileName)).exists();
                                        if (fileExists) {
                                            // Set the state to downloaded
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            // Set the state to not downloaded
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                state = audioCacheItem.state;
                                // Queued entries are downloaded only when auto-download is
                                // enabled, and never for live streams or non-downloadable items.
                                if (downloading && state == CacheItem.CacheState.QUEUED) {
                                    // Try to download the file
                                    if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(selectedItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on any entry other than the
                                    // service's current track is reset to STOPPED.
                                    if (!serviceActive || !activeTrack) {
                                        // Reset to stopped if not the current service item
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Fix up the currently playing track
                            if (serviceActive && activeTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file-state checks run; playing and queued marks
                    // are left as they are.
                    trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        selectedItem = activity.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            url = selectedItem.uri;

                            if (activity.audioCacheService.contains(url)) {
                                // Sync the cache item state to the cache file state
                                audioCacheItem = activity.audioCacheService.getItem(url);
                                if (audioCacheItem.downloaded) {
                                    boolean fileExists = caching && activity.audioCacheService != null && audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(audioCacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        // Mark it as not downloaded
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    state = audioCacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = caching && activity.audioCacheService != null && audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(audioCacheItem.fileName)).exists();
                                        if (fileExists) {
                                            // Set the state to downloaded
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            // Set the state to not downloaded
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

}

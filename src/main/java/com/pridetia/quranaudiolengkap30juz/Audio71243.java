/*
 * Shows a playlist of audio tracks and controls a bound AudioService by sending it start intents,
 * keeping the seek bar, title, buttons and mode indicators in step with the service's local
 * broadcasts. onCreate either builds the playlist at once from resource arrays or, when
 * Playlist.isExpandable says so, asks Audio71243_PlaylistManager to load or expand it. That result
 * comes back through PlaylistManagerReceiver and reaches the service through syncLoadedPlaylist.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them, so audioService can be null on almost any path and is checked nearly everywhere. Shuffle
 * and repeat choices live in a private preferences file, and context menu items carry an action
 * group and a track index that onContextItemSelected routes to track info, sharing, sound setting
 * and cache actions.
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
import android.text.format.DateUtils;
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
import com.pridetia.quranaudiolengkap30juz.Playlist.RepeatMode;
import com.pridetia.quranaudiolengkap30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and it is also the row-click
 * and context-menu listener handed to PlaylistAdapter in refreshPlaylistAdapter. Taps on rows
 * therefore arrive in onItemClick, and each row's menu is built in onCreateItemContextMenu.
 */
public class Audio71243 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Names the private preferences file that holds only the shuffle and repeat modes. The list
     * scroll position, playback state and current track go to getPreferences instead, which is a
     * separate per-activity file.
     */
    private static final String SHARED_PREF_NAME = "com.pridetia.quranaudiolengkap30juz.AudioActivity";
    /**
     * Compile-time switches copied into the instance fields below. onCreateItemContextMenu and
     * onContextItemSelected read those copies to decide which sound and share entries appear and
     * act, and onCreateOptionsMenu reads the share-button copy.
     */
    private static final boolean SET_AS_RINGTONE_ENABLED = true,
            SET_AS_NOTIFICATION_SOUND_ENABLED = true,
            SET_AS_ALARM_SOUND_ENABLED = true,
            SHARE_ENABLED = true,
            SHOW_SHARE_BUTTON = true;
    private static boolean ENABLE_CACHING = true;
    /**
     * Every load, expand and save request sent to Audio71243_PlaylistManager carries this file
     * name, and so does the pending load intent built for the download-and-play menu action.
     */
    private final String PLAYLIST_FILENAME = "Audio71243_playlist.json";
    /**
     * Once the cache service connects, this file is passed to mergeAndDelete right after the
     * shared cache file is loaded.
     */
    private final String CACHED_FILENAME = "Audio71243_cache.dat";
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the resource id has not been looked up yet. onCreate fills it once from AppInfo,
     * and both share paths use it to put the app name into the fallback "listening to" text.
     */
    int appNameResId = -1;
    /**
     * Records which sound type and which track a permission flow is for, across the write-settings
     * screen and the runtime permission dialog. -1 in either field means nothing is pending. Every
     * way out of the flow (granted, refused, cancelled or finished) resets both fields to -1.
     */
    private int pendingRequestCode = -1,
            pendingTrackIndex = -1;
    /**
     * Lower-cases the type word and appends the suffix, so the result is always "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71243_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Holds STREAM until onStart replaces it with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean ringtoneEnabled = SET_AS_RINGTONE_ENABLED,
            notificationEnabled = SET_AS_NOTIFICATION_SOUND_ENABLED,
            alarmEnabled = SET_AS_ALARM_SOUND_ENABLED,
            shareEnabled = SHARE_ENABLED,
            shareMenuVisible = SHOW_SHARE_BUTTON;
    /**
     * The list this screen shows. onServiceConnected can replace it with the service's own
     * instance when the two match, and the manager receiver can replace it with a freshly loaded
     * list. It stays null until a build or load finishes, so user actions check it first.
     */
    private Playlist playlist;
    /**
     * Created with the thread of the activity's construction, which is the main thread. Track info
     * results are posted through it so the dialogs are touched on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * cacheServiceBound follows cacheConnection. playlistExpandable decides whether the list comes
     * from the manager and is saved on stop. autoPlayPending asks for track 0 once both the list
     * and the service are ready. retainingConfig is true from
     * onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean cacheServiceBound,
            playlistExpandable,
            autoPlayPending,
            retainingConfig;
    /**
     * Track index taken from the launching intent on a fresh start; -1 means none. It takes
     * precedence over autoPlayPending. It is consumed by whichever of onServiceConnected and
     * refreshPlaylistAdapter first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * True only while a service reference exists and its playlist matches this one according to
     * Playlist.matches. The receivers, buttons and seek bar use it, so playback of another
     * screen's list does not drive this screen's controls.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // updatePlaybackUi runs right after the reference is stored, so the seek bar, times
            // and buttons show the service's state before the playlist is reconciled below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // A service that is paused on this list makes the elapsed-time text blink. This is
                // the same cue that the Paused broadcast starts.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service gets this activity's list. startIndex 0 with auto start off
                    // keeps the service from starting anything by itself.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // When the service already holds an equivalent list, its instance replaces
                        // this one, so this screen and the service share one current index and
                        // order. The adapter is then pointed at that shared instance.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Auto-play starts a track only when the service is stopped, or paused on a
                    // different list. A service that is playing, or paused on this list, is left
                    // alone. Example: the service is paused on this list and autoPlayTrack is 3,
                    // so playSong is false, nothing plays, and autoPlayTrack still goes back to
                    // -1.
                    boolean playSong = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    // A specific track from the launching intent beats the generic first-track
                    // request. Both requests are cleared here whether or not a track was played,
                    // so refreshPlaylistAdapter cannot fire them a second time.
                    if (autoPlayTrack >= 0) {
                        if (playSong) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (playSong) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            // Redraws the shuffle and repeat indicators from the stored preferences now that the
            // service is known. The fallbacks inside getShuffleMode and getRepeatMode can read it.
            ShuffleMode shuffleModePref = getShuffleMode();
            updateShuffleIndicator(shuffleModePref);
            RepeatMode repeatModePref = getRepeatMode();
            updateRepeatIndicator(repeatModePref);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference holder, and the service is taken from it with get().
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache data file is loaded first, and this screen's CACHED_FILENAME is
            // then handed to mergeAndDelete.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHED_FILENAME);
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Losing the cache service also drops the active loader session.
            activeLoader = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receivers registered in onStart go through this local manager, so it has to exist
        // before onStart runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71243_activity_title);
        // The controls are a ViewStub in the layout. Inflating it swaps in
        // R.layout.music_controls, and NO_ID lets the inflated root keep the id it has in that
        // layout instead of taking one from the stub.
        View musicControlsView = findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            ViewStub musicControlsStub = (ViewStub) musicControlsView;
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedMusicControls = musicControlsStub.inflate();
            if (inflatedMusicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields so updatePlayPauseButtons can swap their
        // visibility without another lookup. A view of any other type leaves the field null, and
        // that button then stays inert.
        if (playButton == null) {
            View view = findViewById(R.id.play);
            playButton = view instanceof ImageButton ? (ImageButton) view : null;
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            View view = findViewById(R.id.pause);
            pauseButton = view instanceof ImageButton ? (ImageButton) view : null;
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        View prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        View nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        View repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change its own size, so item updates do
        // not force a layout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean autoPlay = false;
        // Restores the track info dialog's contents and the refresh flags under the same keys
        // onSaveInstanceState writes. A saved GettingTrackInfo item means a metadata fetch was cut
        // off. It sets autoPlay, which only makes the playlist load below use a maximum age of 0
        // instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                autoPlay = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh start, so recreating the activity after
            // rotation does not play the track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            }
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Auto-play of the first track is wanted only on a fresh start that is not flagged as
        // coming from the notification. A recreated activity or a notification tap leaves playback
        // as it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager is idle, an expandable list is requested from the saved file (usually
        // at most a day old, or with age 0 when track info is involved), while a plain list is
        // built at once from four resource arrays. When the manager is already busy, only the
        // flags are set, and its broadcast will deliver the list later.
        if (!Audio71243_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71243_track_types, R.array.Audio71243_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMilliseconds = (showingTrackInfo || autoPlay ? 0 : DateUtils.DAY_IN_MILLIS);
                loadPlaylistIfStale(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Uses the same id string as expandPlaylist, so both routes tag the playlist
                // identically.
                builder.id = "Audio71243/playlist_496147_504518_71243";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio71243_track_files,
                        R.array.Audio71243_track_titles,
                        R.array.Audio71243_track_descriptions,
                        R.array.Audio71243_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // Records this class as the owner, as expandPlaylist does for its seed list.
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // refreshNeeded is recomputed only on a fresh start; after recreation the saved
                // value stands.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71243_track_types, R.array.Audio71243_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in progress gets its refresh animation back, or the request is
            // remembered until the menu exists.
            if (Audio71243_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no accent was given, so the tints come from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME with the given maximum age. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.action.LOAD",
                null, this, Audio71243_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Places a seed playlist (id, source, modes and owner, built without the resource arrays) in
     * the manager's static current-playlist slot before starting the service. The intent carries
     * the four array ids and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED.
     * The intent is bound to the application context.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71243_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio71243/playlist_496147_504518_71243";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The slot is filled before startService, so the manager finds the seed when it handles
        // the intent.
        Audio71243_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71243_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71243_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71243_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71243_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * OK and Cancel share one listener that switches on the button id. Back or an outside tap goes
     * to cancelListener instead, so callers clear their pending state in both places.
     */
    private void showPermissionDialog(final String requestMessage,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(requestMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The storage step of the sound-setting flow, reached once writing system settings is allowed.
     * It records the request first. If write-storage permission is already held, the sound is
     * applied at once. If a rationale is due, the dialog comes first. Otherwise permission is
     * requested directly, and onRequestPermissionsResult finishes with the recorded track.
     */
    private void ensureStoragePermission(final int requestCode,
                                         int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The field is read here, not the parameter, because this runs
                                // later from the dialog; the field still holds the code stored on
                                // entry.
                                ActivityCompat.requestPermissions(Audio71243.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        } else {
            // Permission is already held. Codes 1 to 3 map to the RingtoneManager types, any other
            // code does nothing, and the pending pair is cleared either way.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M the write-settings permission comes with installation, so the answer is
     * true. From M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True for a non-null location that differs from lastBadHtml. onPrepareDialog uses it to
     * choose between starting a stream metadata fetch and showing the item with empty metadata.
     */
    private boolean isDifferentFromLastBad(String trackLocation) {
        return (trackLocation != null && ! trackLocation.equals(lastBadHtml));
    }

    /**
     * False when there is no cache service or the name is null or empty. Otherwise it asks the
     * cache service for the full path and checks that the file exists. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Called from the metadata callbacks. The task fields are cleared at once, and the dialog work
     * is posted to handler, so it runs on the main thread whatever thread the callback used.
     * Without metadata the dialog shows just the item's title. With metadata, the stream title
     * follows after a blank line, and a status block fills the stream section. Artist, album and
     * year are blanked so onPrepareDialog hides their rows.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds a fresh one.
                    removeDialog(DIALOG_TRACK_INFO_GETTING);
                    String mLabel = "";
                    // The == test against TrackMetadata.empty() compares identity. It catches the
                    // value onPrepareDialog passes for a stream whose location equals lastBadHtml.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String mDesc;
                        String mTitle = item.title;
                        if (metadata.getStreamTitle().length() > 0) {
                            mTitle = mTitle + newLine
                                + newLine + metadata.getStreamTitle();
                        }
                        trackInfoTitle = mTitle;
                        // online is an int flag, so any non-zero value selects the online text.
                        // The status block has five lines: status, current and unique listeners,
                        // peak, maximum and bitrate.
                        mDesc = (metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)
                        )
                                + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                        mLabel = mDesc;
                    }
                    trackInfoShoutcast = mLabel;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_RESULT);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this list and to the service's list, then stores it under
     * PREF_PLAYLIST_MODE and shows the toast text if it is non-empty. The service list is shuffled
     * only when hasSameOrder says it does not already match this list, so one instance shuffled
     * above is not shuffled a second time.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            boolean shufflePlaylist = (playlist == null || !serviceList.hasSameOrder(playlist));
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && shufflePlaylist) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        if ((toast != null && toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The service, the playlist and the stored preference all receive the new repeat mode. The
     * service is told through its setter, while the playlist's field is set directly.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null && toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are used only when
     * loadRepeatModePref returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private RepeatMode loadRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // OFF is the default for a missing key. RepeatMode.valueOf throws
            // IllegalArgumentException for a stored name that is not a constant.
            String name = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the stored preference first, then the playlist, then the
     * service, and finally SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode yesNo = loadShuffleModePref();
        if (yesNo == null) {
            if (playlist != null) {
                yesNo = playlist.shuffleMode;
            } else if (audioService != null) {
                yesNo = audioService.getShuffleMode();
            } else {
                yesNo = ShuffleMode.SEQUENTIAL;
            }
        }
        return yesNo;
    }

    private ShuffleMode loadShuffleModePref() {
        ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // SEQUENTIAL is the default for a missing key. ShuffleMode.valueOf throws for a stored
            // name that is not a constant.
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            playlistMode = ShuffleMode.valueOf(modeName);
        }
        return playlistMode;
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL, and any mode not listed, draws the shuffle icon in the inactive tint. SHUFFLE
     * keeps whatever drawable is set and only switches it to the active tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(offTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(onTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(offTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint. Any other value looks like
     * OFF.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(offTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(onTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(onTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(offTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start, so a preference changed elsewhere applies
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindService is requested once per start. serviceBindRequested stops a second request
        // while the first connection is still pending, and onStop clears both flags so the next
        // start binds again.
        if (! serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null. Registrations therefore pair one to one
        // with start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(BROADCAST_PLAYBACK_STATE_CHANGED);
            audioFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(BROADCAST_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Draws whatever state is available now. If the bind has not completed yet,
        // onServiceConnected draws again when it does.
        updatePlaybackUi();
    }

    /**
     * The seek bar is enabled with live values only when the service is playing this list. With a
     * track loaded, the maximum is the duration, and the position and both times come from the
     * service, with -1 shown as 0:00. A one-second progressUpdater loop starts while playing. In
     * every other case the controls are reset to 0:00, the no-track title, no blink, and redrawn
     * rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status is set, or the status is the no-track text. A title set earlier by a
                    // broadcast is therefore kept.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    String title;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        title = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        title = "0:00";
                    }
                    setCurrentTimeText(title);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the loop to that view. progressUpdater
                        // posts itself again each second for as long as the service reports
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls this code makes, so only the
                        // user's drags seek. The time text follows the thumb even when the service
                        // is playing another list, but the service seeks only for this one.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String title = TimeFormatter.format(progress);
                            setCurrentTimeText(title);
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
                String zeroTime = "0:00";
                setCurrentTimeText(zeroTime);
                setTotalTimeText(zeroTime);
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write
     * PLAYLIST_FILENAME. The PLAYLIST_SAVED reply needs no handling in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.action.SAVE",
                null, this, Audio71243_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio71243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only expandable lists are written to the file, and never while the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio71243_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also clears serviceBindRequested, so the next onStart binds again.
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
        // Cached views are dropped so the next setTrackTitle or updatePlaybackUi looks them up
        // again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // An unfinished metadata task is cancelled and its item forgotten before the activity goes
        // away, and the blink timer is stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        stopTitleBlink();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable list is refreshed according to the
        // manager's last recorded status. EXPANDED starts a new expansion, SAVED loads the file if
        // it is older than a day, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71243_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The track info scroll offset is taken from the dialog
     * only while it shows. Otherwise the key is left out, and onCreate then restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are stored on every pause, so restoreListScroll
        // can bring them back even if the process is killed.
        saveListState();
        retainingConfig = false;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarBackgroundColor, int accentColor) {
        // -1 means no swatch color, so the controls' background changes only for a real color.
        // applyThemeColors runs either way with the accent, which may itself be -1.
        if (actionBarBackgroundColor != -1) {
            toolbarSwatchColor = actionBarBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Starting tints used until applyThemeColors runs at the end of onCreate.
     */
    private int offTintColor = -536870913,
            onTintColor = -536870913;
    private boolean blinkVisible = false;
    private boolean serviceBound = false,
                    serviceBindRequested = false;
    private AudioService audioService;

    private int toolbarSwatchColor;

    /**
     * The active tint comes from the accent when one is given, otherwise from the primary color of
     * the toolbar theme. The inactive tint is derived from it by ThemeUtils.getInactiveColor, and
     * stays equal to the active tint if that theme attribute does not resolve. The transport
     * buttons and texts take the active tint. The two indicators start inactive until their update
     * methods re-tint them for the current mode.
     */
    private void applyThemeColors(int accentColor) {
        int actionTheme;
        if (accentColor == -1) {
            actionTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (actionTheme != 0) {
                onTintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, actionTheme));
            }
        } else {
            onTintColor = accentColor;
        }
        offTintColor = onTintColor;
        actionTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (actionTheme != 0) {
            offTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, actionTheme), onTintColor);
        }
        View view = findViewById(R.id.play);
        ImageView playImageView = (view instanceof ImageView ? (ImageView) view : null);
        if (playImageView != null) {
            playImageView.setColorFilter(onTintColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        ImageView pauseImageView = (view instanceof ImageView ? (ImageView) view : null);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(onTintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        TextView trackTitle = (view instanceof TextView ? (TextView) view : null);
        if (trackTitle != null) {
            trackTitle.setTextColor(onTintColor);
        }

        view = findViewById(R.id.time_current);
        TextView currentTime = (view instanceof TextView ? (TextView) view : null);
        if (currentTime != null) {
            currentTime.setTextColor(onTintColor);
        }

        view = findViewById(R.id.prev);
        ImageView prevImageView = (view instanceof ImageView ? (ImageView) view : null);
        if (prevImageView != null) {
            prevImageView.setColorFilter(onTintColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        ImageView nextImageView = (view instanceof ImageView ? (ImageView) view : null);
        if (nextImageView != null) {
            nextImageView.setColorFilter(onTintColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        ImageView shuffleIndicatorView = (view instanceof ImageView ? (ImageView) view : null);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(offTintColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        ImageView repeatIndicatorView = (view instanceof ImageView ? (ImageView) view : null);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(offTintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        TextView totalTime = (view instanceof TextView ? (TextView) view : null);
        if (totalTime != null) {
            totalTime.setTextColor(onTintColor);
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    @Override
    protected void setContentView() {
        // Called by the superclass to supply this screen's layout, which holds the recycler, the
        // controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }
    protected LinearLayoutManager layoutManager;
    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, and 0 is stored in that case. The playlist's state name
            // and current index go into the same per-activity preferences.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean refreshNeeded;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when the list can be refreshed. A refresh that began before
        // the menu existed left startProgressWhenReady set, and its animation starts now.
        if (refreshNeeded) {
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the current modes each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu shuffleSubMenu = shuffleParent.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem = null;
                ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu repeatSubMenu = repeatParent.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatItem = null;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String title;
        Intent shareIntent;
        switch (item.getItemId()) {
            // The shuffle entries leave handled false, so the superclass still sees these items
            // after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act only when a playlist exists; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            // The share text prefers the service's now-playing text, followed by the stream
            // address for a remote item. Without a service track it uses the list's current item
            // as formatted by formatTrackTitle. If both give nothing, it uses the app name in the
            // listening-to string.
            case R.id.share:
                handled = true;
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem playItem = audioService.getCurrentItem();
                    if (playItem != null) {
                        if (playItem.isRemote()) {
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }
                            trackTitle += playItem.uri;
                        }
                    }

                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackTitle = formatTrackTitle(currentItem);
                }
                if (trackTitle.length() == 0) {
                    title = AppInfo.getAppName(this, appNameResId);
                    trackTitle = getString(R.string.listening_to, title);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before expanding, so the rebuilt list can be
                // scrolled back by restoreListScroll.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast; it does not scroll the list.
                title = getString(R.string.no_current_track);
                Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * Expanding the refresh item's action view is the animation. When the menu does not exist yet,
     * the request is stored in startProgressWhenReady, and onCreateOptionsMenu honours it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a pending start request cannot fire later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private static final int DIALOG_TRACK_INFO_GETTING = 3,
        DIALOG_TRACK_INFO_RESULT = 2;

    /**
     * These are managed dialogs: showDialog builds each one once and reuses it, and removeDialog
     * discards it. The result dialog inflates trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads the scroll offset from. Closing it by OK or cancel clears
     * showingTrackInfo, so it is not rebuilt after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_RESULT:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_TRACK_INFO_GETTING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running metadata task and forgets the
                // item, so showTrackInfo is not reached from it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GETTING);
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

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * For the result dialog, each optional section (artist, album, year, stream status and
     * description) shows its heading, divider and text only when its string is non-empty;
     * otherwise all three views are GONE. For the progress dialog, the fetch for
     * pendingTrackInfoItem starts here, each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem trackInfoItem;
        TextView detailView;
        switch (id) {
            default:
                break;
            case DIALOG_TRACK_INFO_RESULT:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty or null title falls back to the no-title string.
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        detailView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            } if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            } if (detailView != null) {
                                detailView.setText(trackInfoArtist);
                                detailView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            } if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            } if (detailView != null) {
                                detailView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        detailView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            } if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            } if (detailView != null) {
                                detailView.setText(trackInfoAlbum);
                                detailView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            } if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            } if (detailView != null) {
                                detailView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        detailView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            } if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            } if (detailView != null) {
                                detailView.setText(trackInfoYear);
                                detailView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            } if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            } if (detailView != null) {
                                detailView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        detailView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            } if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            } if (detailView != null) {
                                detailView.setText(trackInfoShoutcast);
                                detailView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            } if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            } if (detailView != null) {
                                detailView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        detailView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            } if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            } if (detailView != null) {
                                detailView.setText(trackInfoDescription);
                                detailView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after layout, when the text's
                                // height is known. A scroll made before layout would be clamped to
                                // the top.
                                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    final ScrollView scroller = scrollView;
                                    scroller.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                scroller.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                    );
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            } if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            } if (detailView != null) {
                                detailView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_GETTING:
                trackInfoItem = pendingTrackInfoItem;
                if (trackInfoItem != null) {
                    // A live stream is asked for stream metadata unless its location equals
                    // lastBadHtml. In that case the item is shown at once with empty metadata.
                    if (trackInfoItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(trackInfoItem.uri)) {
                            pendingTrackInfoItem = trackInfoItem;
                            StreamInfoTask.TrackListener listener = new Audio71243MetadataListener(this, trackInfoItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackInfoItem.uri});
                        } else {
                            showTrackInfo(trackInfoItem, TrackMetadata.empty());
                        }
                    } else {
                        AssetMetadataTask assetTask;
                        FileMetadataTask fileTask;
                        pendingTrackInfoItem = trackInfoItem;
                        // The same callback object serves both the asset and the file task, and it
                        // carries the item so the callback can show it.
                        TrackInfoCallback listener = new Audio71243TrackInfoLoadedCallback(this, trackInfoItem);
                        if (trackInfoItem.isAsset()) {
                            assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                AssetFileDescriptor assetFileDescriptor;
                                String itemLocation = trackInfoItem.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "audio" and uri "t.mp3" open "audio/t.mp3",
                                // while a null or empty folder opens "t.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && ! "".equals(assetFolder)) {
                                    itemLocation = assetFolder + "/" + itemLocation;
                                }
                                assetFileDescriptor = getAssets().openFd(itemLocation);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio71243ShowTrackInfoRunnable(this, trackInfoItem));
                                }
                            }
                        } else {
                            fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Nothing was pending, so Audio71243TrackInfoErrorRunnable is posted.
                    handler.post(new Audio71243TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and asks it to play the list's current
            // index, or 0 when there is no list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (viewId == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (viewId == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        RecyclerView.Adapter adapter;
                        // When the service is playing this list, prev and next go to the service.
                        // Otherwise only this list's cursor moves and the rows redraw, without
                        // starting playback.
                        if (viewId == R.id.prev) {
                            String name;
                            if (isPlayingThisPlaylist()) {
                                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    name = getString(R.string.error_no_playlist);
                                    Toast.makeText(this, name, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (viewId == R.id.next) {
                                String name;
                                if (isPlayingThisPlaylist()) {
                                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.advance(AdvanceReason.MANUAL);
                                        adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        name = getString(R.string.error_no_playlist);
                                        Toast.makeText(this, name, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE,
                                // and the toast says which one is now active.
                                if (viewId == R.id.indicator_shuffle) {
                                    ShuffleMode shuffleMode = getShuffleMode();
                                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                                        shuffleMode = ShuffleMode.SHUFFLE;
                                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        shuffleMode = ShuffleMode.SEQUENTIAL;
                                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (viewId == R.id.indicator_repeat) {
                                        String toast;
                                        RepeatMode repeatMode = getRepeatMode();
                                        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
                                        // back to OFF; each step stores the mode and shows a
                                        // toast.
                                        switch (repeatMode) {
                                            case ALL_TRACKS:
                                                repeatMode = RepeatMode.OFF;
                                                toast = getString(R.string.repeat_is_off);
                                                setRepeatMode(repeatMode, toast);
                                                return;
                                            case ONE_TRACK:
                                                repeatMode = RepeatMode.ALL_TRACKS;
                                                toast = getString(R.string.repeating_all_songs);
                                                setRepeatMode(repeatMode, toast);
                                                return;
                                            case OFF:
                                                repeatMode = RepeatMode.ONE_TRACK;
                                                toast = getString(R.string.repeating_current_song);
                                                setRepeatMode(repeatMode, toast);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * volatile because the metadata path can read it from other threads.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. While it is non-null it is saved across recreation,
     * and onCreate then restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    private AudioCacheService audioCacheService;
    private CacheSession activeLoader;
    boolean showingTrackInfo;
    private CacheSyncTask cacheSyncTask;

    TrackInfoTask trackInfoTask;

    private View trackInfoView;
    /**
     * Repeats the position part of updatePlaybackUi without reading the duration again. A -1
     * position is passed to setProgress unchanged, and SeekBar clamps it to 0, while the text
     * shows 0:00. It re-posts itself only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String currentPosition = TimeFormatter.format(progress);
                        setCurrentTimeText(currentPosition);
                    } else {
                        seekBar.setProgress(progress);
                        String zeroTime = "0:00";
                        setCurrentTimeText(zeroTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The view is looked up once and cached. A missing or non-text view silently skips the update.
     */
    private void setCurrentTimeText(String timestamp) {
        if (currentTimeView == null) {
            View textView = findViewById(R.id.time_current);
            currentTimeView = (textView instanceof TextView ? (TextView) textView : null);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timestamp);
        }
    }

    private void setTotalTimeText(String timestamp) {
        if (totalTimeView == null) {
            View textView = findViewById(R.id.time_total);
            totalTimeView = (textView instanceof TextView ? (TextView) textView : null);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timestamp);
        }
    }

    private String statusText;
    /**
     * statusText is updated even when no title view exists, so the last title survives into
     * onSaveInstanceState and into the no-track comparisons.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            View textView = findViewById(R.id.track_title);
            trackTitleView = (textView instanceof TextView ? (TextView) textView : null);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Action and extra names shared with AudioService's broadcasts and intents. The PREF_ keys are
     * split: the modes are kept in SHARED_PREF_NAME, and the list index, player state and current
     * track in getPreferences.
     */
    private static final String
            BROADCAST_PLAYBACK_STATE_CHANGED = "com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = "com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = "com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR",
            EXTRA_PLAYER_TYPE = "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
            EXTRA_STATE = "com.pridetia.quranaudiolengkap30juz.extra.STATE",
            EXTRA_SEEK_POSITION = "com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION",
            EXTRA_NOW_PLAYING_TEXT = "com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT",
            EXTRA_ERROR_MESSAGE = "com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE",
            PREF_REPEAT_MODE = "REPEAT_MODE",
            PREF_PLAYLIST_MODE = "PLAYLIST_MODE",
            PREF_LIST_INDEX = "listIndex",
            PREF_PLAYER_STATE = "playerState",
            PREF_CURRENT_TRACK = "currentTrack",
            EXTRA_TRACK_INDEX = "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
            EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack",
            EXTRA_FROM_NOTIFICATION = "fromNotification";

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Each tick flips the elapsed-time text between visible and invisible. stopTitleBlink halts
     * the timer and forces the text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    private ImageButton playButton,
            pauseButton;
    /**
     * playing is ANDed with isPlayingThisPlaylist, so while another list is playing this screen
     * offers Play. Exactly one of the two buttons is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing &= isPlayingThisPlaylist();
        if (playButton == null) {
            View view = findViewById(R.id.play);
            playButton = (view instanceof ImageButton
                    ? (ImageButton) view
                    : null);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            View view = findViewById(R.id.pause);
            pauseButton = (view instanceof ImageButton)
                    ? (ImageButton) view
                    : null;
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
     * With a title, album, artist and year are appended in brackets, separated by commas, skipping
     * the empty ones. For example, title "T", album "A", no artist and year "Y" gives "T (A, Y)",
     * followed by a space and the uri for a remote item. Without a title the uri is used. The
     * result is always wrapped in the listening-to string.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean includeAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean includeArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean includeYear = (trackYear != null && trackYear.length() > 0);
                if (includeAlbum || includeArtist || includeYear) {
                    trackTitle += " (";
                    if (includeAlbum) {
                        trackTitle += trackAlbum;
                        if (includeArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (includeYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (includeArtist) {
                        trackTitle += trackArtist;
                        if (includeYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (includeYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
                title = trackTitle;
            } else {
                String trackLocation = audioItem.uri;
                if (trackLocation != null && trackLocation.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        String msg = getString(R.string.listening_to, title);
        return msg;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All audio broadcasts should match the current playlist
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (BROADCAST_PLAYBACK_STATE_CHANGED.equals(action)) {
                String stateExtra = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // A missing or unknown state name makes valueOf throw here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String time = "0:00";
                        setCurrentTimeText(time);
                        break;
                    // On stop the seek bar is looked up again if onStop cleared it. The title
                    // becomes empty unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            View view = findViewById(R.id.seekbar);
                            seekBar = (SeekBar) view;
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        time = "0:00";
                        setCurrentTimeText(time);
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null
                            && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }
                // The rows are redrawn after every state change, so the row indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty text becomes the no-track string. While the service is stopped, new
                // text is blanked unless the title already shows no-track.
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null
                    || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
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
     * LOADED and EXPANDED both adopt the manager's list, apply the stored modes, reconcile it with
     * the service and refresh the adapter and indicators. LOADED also saves the list and redraws
     * playback. NOT_LOADED falls back to expansion. An ERROR whose status is ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced below. The service is
                // handed the new list only if it had none or was on the old one.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        updateServicePlaylist = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71243_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        updateServicePlaylist = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71243_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71243.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Keeps the current track of the service when the loaded playlist replaces it, then hands the list to the service
    private void syncLoadedPlaylist(Playlist loadedPlaylist) {
        // Both callers pass the playlist field itself, so the comparison against playlist below is
        // a comparison with loadedPlaylist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a list that matches the loaded one but is not equal to
                // it, the loaded list's index is moved to the service's track. That is the
                // service's own index if it still points at the service's current item, otherwise
                // the item found by identity and then by uri. An unfound index leaves it as is. A
                // service list matching neither returns early, and the service keeps its list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 4, but that entry is not the service's
                    // current item, and the current item is found by uri at 7, so the loaded list
                    // moves to 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied, so saveListState stores what the service
                // is really doing.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter once and only retargets it afterwards, then restores the scroll. It
     * applies the same auto-play rule as onServiceConnected: play only when the service is stopped
     * or paused on another list, and clear the request either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio71243));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListScroll();
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean playSong = false;
                        boolean equal = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            playSong = true;
                        } else if (audioService.isPaused()) {
                            if (! equal) {
                                playSong = true;
                            }
                        }
                        if (playSong) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        boolean playSong = false;
                        boolean equal = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            playSong = true;
                        } else if (audioService.isPaused()) {
                            if (! equal) {
                                playSong = true;
                            }
                        }
                        if (playSong) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored row index, or 0 when none was saved.
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Moves this list's cursor first. The adapter's item at the same index acts as a check, so an
     * index the adapter cannot resolve plays nothing. The service gets the list and a PLAY intent
     * with the index. Without a binding, that same intent also binds, and the connection callback
     * redraws. Otherwise the UI redraws now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                startService(intent);
                // Dropped so the next title write looks the view up again.
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void stopTitleBlink() {
        if (progressBlinker != null) {
            // The timer is stopped only when the time view exists, and that view is then forced
            // visible.
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        String name = "";
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return name;
    }

    /**
     * The device is treated as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * telephony service also counts as a phone.
     */
    private boolean hasCellularRadio() {
        boolean isPhone = true;
        String phoneService = Context.TELEPHONY_SERVICE;
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(phoneService);
        if (telephonyService != null) {
            int type = telephonyService.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and ringtones need a phone radio. Each failed check shows a
     * toast. Only then does SetRingtoneService start, with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        boolean runService = false;
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        runService = false;
                        String typeName = getSoundTypeName(soundType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (soundType == RingtoneManager.TYPE_RINGTONE) {
                        if (! hasCellularRadio()) {
                            runService = false;
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        } else {
                            runService = true;
                        }
                    } else {
                        runService = true;
                    }
                } else {
                    runService = false;
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                runService = false;
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
            if (runService) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
        } else {
            runService = false;
            String typeName = getSoundTypeName(soundType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int viewIndex) {
        // Negative indexes, such as RecyclerView's no-position -1, are ignored.
        if (viewIndex >= 0) {
            playTrack(viewIndex);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewIndex) {
        if (playlist == null
                || !playlist.isValidIndex(viewIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(viewIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, viewIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasCellularRadio()) {
                menu.add(1, viewIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, viewIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, viewIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, viewIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The first step when writing system settings is not allowed. After the user agrees, it opens
     * the system page for this package, and onActivityResult picks up the flow under
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                 final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(action);
                        Uri packageUri = Uri.parse("package:com.pridetia.quranaudiolengkap30juz");
                        intent.setData(packageUri);
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 have the same values as the context menu groups for ringtone, notification and
     * alarm. 50 is kept apart for the write-settings page.
     */
    private static final int RINGTONE_REQUEST_CODE = 1,
            NOTIFICATION_REQUEST_CODE = 2,
            ALARM_REQUEST_CODE = 3,
            WRITE_SETTINGS_REQUEST_CODE = 50;
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 was not created with a track index, so it goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int menuId = item.getGroupId();
        Intent intent;
        switch (menuId) {
            // Sound entries first check write-settings permission, then storage permission, and
            // only then set the sound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(RINGTONE_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(NOTIFICATION_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ALARM_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    String title = "";
                    String msg;
                    intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            title = formatTrackTitle(currentItem);
                        } else {
                            msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            break;
                        }
                    } else {
                        msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (title.length() == 0) {
                        msg = AppInfo.getAppName(this, appNameResId);
                        title = getString(R.string.listening_to, msg);
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, title);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info only stores the item and shows the progress dialog; onPrepareDialog
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_GETTING);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (trackItem.isDownloadable()) {
                            if (! trackItem.type.isLiveStream()) {
                                final Playlist saveList = playlist;
                                final String saveTitle = trackItem.title;
                                // This local variable shadows the field of the same name, so the
                                // permission state is untouched. A fresh request code keeps the
                                // play PendingIntent from replacing another one, because extras
                                // alone do not make PendingIntents distinct.
                                int pendingRequestCode = IdGenerator.next();
                                Intent playlistIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                        null,this, AudioService.class);
                                playlistIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                                playlistIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                                if (saveList != null) {
                                    playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", saveList.id);
                                }
                                playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio71243_PlaylistManager.getActionPrefix());
                                if (saveTitle != null && ! saveTitle.isEmpty()) {
                                    playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", saveTitle);
                                }
                                Intent loadIntent = Audio71243_PlaylistManager.newLoadIntent(this,
                                        PLAYLIST_FILENAME);
                                int id = IdGenerator.next();
                                // The reload intent for PLAYLIST_FILENAME travels inside the play
                                // intent as its own PendingIntent.
                                PendingIntent loadPending = PendingIntent.getService(this, id,
                                        loadIntent, 0);
                                playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", loadPending);
                                PendingIntent playPending = PendingIntent.getService(this, pendingRequestCode,
                                        playlistIntent, 0);
                                if (playPending != null) {
                                    // With a bound cache service the download call is direct.
                                    // Otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true
                                    // and the play PendingIntent.
                                    if (audioCacheService != null) {
                                        String playUri = trackItem.uri;
                                        audioCacheService.download(playUri,
                                                false,
                                                true, playPending);
                                    } else {
                                        Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", trackItem.uri);
                                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playPending);
                                        startService(cacheIntent);
                                    }
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                } else {
                                    String msg = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Download without playing, through the bound service or, if not bound, a DOWNLOAD
            // intent with AUTOPLAY false. Live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isDownloadable()) {
                            if (! currentItem.type.isLiveStream()) {
                                final String trackAudioFile = currentItem.uri;
                                if (audioCacheService != null) {
                                    audioCacheService.downloadSimple(trackAudioFile);
                                } else {
                                    intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", trackAudioFile);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only when this row is the current track of a service list that
                // matches this one.
                boolean playing = false;
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist)) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                playing = true;
                            }
                        } // Look for currently playing track
                    }
                }
                if (playing) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop follows the same rule as pause, acting only on the current track of a
                // matching service list.
                playing = false;
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist)) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                playing = true;
                            }
                        } // Look for currently playing track
                    }
                }
                if (playing) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Rewind seeks the service to 0 when the row is playing, and in every case sets
                // the cache's stored progress for that uri to 0 if a cache service is bound. The
                // rows redraw when anything changed.
                playing = false;
                boolean cacheItemChanged = false;
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist)) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                playing = true;
                            }
                        } // Look for currently playing track
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String playlistFile = playlist.getUri(trackIndex);
                                audioCacheService.setProgress2(playlistFile, 0);
                            }
                            cacheItemChanged = true;
                        } else if (audioCacheService != null) {
                            String playlistFile = playlist.getUri(trackIndex);
                            audioCacheService.setProgress2(playlistFile, 0);
                            cacheItemChanged = true;
                        }
                        if (cacheItemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the track's cached copy, directly through the service or through a DELETE
            // intent when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(currentItem.uri);
                        } else {
                            intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // True for every listed group, including ones whose action was disabled or found nothing
        // to do.
        return true;
    }

    /**
     * One Toast instance is reused, so quick successive messages replace its text instead of
     * queueing separate toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Walks the playlist in the background and brings cache entries in line with files on disk and
     * with the service's playback. It returns true when any entry changed, and onPostExecute then
     * redraws the rows unless the task was cancelled. activity has to be assigned before execute,
     * because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71243 activity;
        @Override
        protected Object doInBackground(Object[] parms) {
            boolean changed = false;
            if (activity.playlist == null
                    || activity.audioCacheService == null) {
                return changed;
            }
            AudioCacheService service = activity.audioCacheService;
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();
            String uri;
            boolean playingThisPlaylist = false;
            if (activity.audioService != null) {
                playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem playbackItem;
                boolean currentItem = false;
                // When the service is on another list, an empty item stands in as the playback
                // item, so no row counts as current.
                playbackItem = (playingThisPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty());
                int trackCount = activity.playlist.size();
                int i;
                for (i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;
                    currentItem = (playingThisPlaylist && item.isSameAs(playbackItem));
                    if (service.contains(uri)) {
                        CacheItem cacheItem = service.getItem(uri);
                        // An entry marked downloaded whose file is missing, or which is checked
                        // while caching is off, loses the flag. An entry in state DOWNLOADED
                        // without the flag gets the flag if its file exists, and is reset to NONE
                        // otherwise.
                        if (cacheItem.downloaded) {
                            boolean fileExists = false;
                            if (cachingEnabled) {
                                fileExists = activity.isCachedFilePresent(cacheItem.fileName);
                            }
                            if (! fileExists) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;
                            if (cachingEnabled) {
                                fileExists = activity.isCachedFilePresent(cacheItem.fileName);
                            }
                            if (fileExists) {
                                activity.audioCacheService.setDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState currentState = cacheItem.state;
                        // With auto-download on, queued downloadable non-stream entries start
                        // downloading. Entries left PLAYING or STREAMING that are not the
                        // service's current item become STOPPED.
                        if (downloadingEnabled && currentState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable()) {
                                if (! item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadSimple(item.uri);
                                }
                            }
                        } else if ((currentState == CacheItem.CacheState.PLAYING
                                    || currentState == CacheItem.CacheState.STREAMING)
                                   && (! playingThisPlaylist
                                       || ! currentItem)) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    if (! playingThisPlaylist) {
                        continue;
                    }
                    // The current item's state follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused, and unchanged otherwise.
                    if (currentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Without a service, only the file and downloaded-flag check runs for each entry.
                int trackCount = activity.playlist.size();
                int i;
                for (i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;
                    if (service.contains(uri)) {
                        CacheItem cacheItem = service.getItem(uri);
                        if (cacheItem.downloaded) {
                            boolean fileExists = false;
                            if (cachingEnabled) {
                                fileExists = activity.isCachedFilePresent(cacheItem.fileName);
                            }
                            if (! fileExists) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;
                            if (cachingEnabled) {
                                fileExists = activity.isCachedFilePresent(cacheItem.fileName);
                            }
                            if (fileExists) {
                                activity.audioCacheService.setDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected void onPostExecute(Object objResult) {
            // doInBackground always returns a Boolean, so this cast holds.
            boolean result = (Boolean) objResult;
            if (! isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }

}

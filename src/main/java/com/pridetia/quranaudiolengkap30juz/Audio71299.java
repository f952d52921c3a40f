/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and forwards play, pause, seek, shuffle and repeat requests to a bound
 * AudioService, mostly by starting that service with action intents. State comes back through
 * LocalBroadcastManager receivers that are registered in onStart and removed in onStop. They
 * update the seek bar, time labels, title and list, and they swap in playlists that
 * Audio71299_PlaylistManager loads or expands. The activity and the service can end up sharing one
 * Playlist object, with its current index, shuffle mode and repeat mode, and the two modes are
 * also kept in SharedPreferences. The per-row context menu offers track info, sharing, and setting
 * a track as ringtone, notification or alarm sound; those last three pass through permission
 * checks first.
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

public class Audio71299 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * loading dialog shows while a track's metadata is fetched, and showTrackInfo then removes it
     * and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the permission request codes 1 to 3 that handleStoragePermission passes, so the two
     * result paths cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each menu entry carries the playlist position as its item id, so onContextItemSelected reads
     * the group to choose the action and the item id to choose the track.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_AUDIO_STREAM_TO_MEMORY = 11;
    private static final int MENU_GROUP_AUDIO_CACHE = 12;
    private static final int MENU_GROUP_AUDIO_UNCACHE = 13;
    private static final int MENU_GROUP_AUDIO_PLAY = 14;
    private static final int MENU_GROUP_AUDIO_PLAY_ALT = 15;
    private static final int MENU_GROUP_AUDIO_PAUSE = 16;
    private static final int MENU_GROUP_AUDIO_STOP = 17;
    private static final int MENU_GROUP_AUDIO_RESTART = 18;
    private static final int MENU_GROUP_AUDIO_REMOVE_FROM_CACHE = 19;

    /**
     * Keys inside the getPrefs file. The values are enum names written with name(), so
     * readSavedRepeatMode and readSavedShuffleMode can parse them back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Starting value for the four context-menu flags below; while they are true,
     * onCreateItemContextMenu adds the ringtone, notification, alarm and share entries.
     */
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a new title may replace it, and it is saved under StatusText so a recreated activity shows
     * the same title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding finishes asynchronously after
     * onStart, so every control that uses it checks it for null first.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in onContextItemSelected start AudioCacheService with
     * DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so no background reconciliation outlives the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. applyTrackInfo fills them, onPrepareDialog reads them,
     * and they go through the saved-instance bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending. onSaveInstanceState
     * stores it so that onCreate can tell that a loading dialog was open and use a zero playlist
     * age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background metadata task for the loading dialog. It is cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * When a live stream's uri equals this value, onPrepareDialog shows empty metadata instead of
     * starting a StreamInfoTask. It is saved under the LastBad7Html key.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track arrays need expansion by the playlist manager. It selects asynchronous
     * loading in onCreate and controls reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. refreshPlaylistAdapter or
     * onServiceConnected consumes it once, whichever finds both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been resolved yet; onCreate looks it up once.
     */
    int appNameResId = -1;
    /**
     * A ringtone request in progress: type 1, 2 or 3 and the track position. Both are -1 when
     * nothing is pending. They carry the request across the rationale dialog, the system settings
     * screen and the permission callback.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active and inactive controls. Both start as white with alpha 0xdf until
     * applyToolbarTheme replaces them.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean shareActionVisible = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean timeLabelVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread whichever thread posts them.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track position from the AutoPlayTrack launch extra; -1 means none. It is cleared after its
     * first use.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the two playlists, consumes any pending
     * autoplay request and refreshes the controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service, and the checks on audioService below
            // guard against that reference yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs after audioService is set so the seek bar, times and title come from the
            // service.
            refreshPlaybackState();

            // A service paused on this playlist gets the blinking time label at once, without
            // waiting for a state broadcast.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // If the service already holds a non-empty playlist that matches ours, its object
            // replaces ours and the adapter, so the screen and the service share one instance with
            // its index and state. If the service's playlist is null or empty, ours is handed
            // over. A non-matching playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track index passed in the launch intent wins over autoPlayOnStart. Both are
                // cleared once used, so a later rebind does not restart playback. As in
                // refreshPlaylistAdapter, a track plays only when the service is stopped, or paused
                // on a different playlist.
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlaying;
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

            // The indicators read the modes from preferences first, so they show the stored choice
            // whichever playlist was kept.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it loads the shared cache file and then passes
     * the file named for this screen to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71299_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache session belongs to the connection, so it is dropped together with it.
            cacheSession = null;
        }
    };

    // Makes the current time label blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so successive ticks alternate
            // between visible and invisible. resetTimeLabel stops the timer and forces the label
            // back to visible.
            if (currentTimeView != null) {
                if (timeLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Polls the service about once a second. It reposts itself only while isPlaying() holds, so it
     * stops on its own after a pause or stop, and refreshPlaybackState restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int duration;

            if (audioService != null) {
                // onStop sets seekBar to null, so a pending run after the screen stops does
                // nothing and does not repost.
                if (seekBar != null) {
                    duration = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar gets the value as it is and
                    // the label shows 0:00.
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Worked example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". With isRemote(),
     * a space and the uri follow. Without a title, the uri alone is used. The result always goes
     * through the listening_to format, even when empty.
     */
    private String buildTrackDescription(AudioItem item) {
        String eventDescription = "";

        // Only the title's length is tested, so any non-empty title, even one made of spaces,
        // takes the detailed branch.
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean includeArtist = artist != null && artist.length() > 0;
            boolean includeAlbum = album != null && album.length() > 0;
            boolean includeYear = year != null && year.length() > 0;
            eventDescription = item.title;

            if (includeArtist || includeAlbum || includeYear) {
                eventDescription = eventDescription + " (";

                if (includeArtist) {
                    eventDescription = eventDescription + artist;

                    if (includeAlbum) {
                        eventDescription = eventDescription + ", " + album;
                    }

                    if (includeYear) {
                        eventDescription = eventDescription + ", " + year;
                    }
                } else if (includeAlbum) {
                    eventDescription = eventDescription + album;

                    if (includeYear) {
                        eventDescription = eventDescription + ", " + year;
                    }
                } else if (includeYear) {
                    eventDescription = eventDescription + year;
                }

                eventDescription = eventDescription + ")";
            }

            // The uri is appended only for remote items. An item with a title that is not remote
            // never exposes its uri here.
            if (item.isRemote()) {
                if (eventDescription.length() > 0) {
                    eventDescription = eventDescription + " ";
                }

                eventDescription = eventDescription + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            eventDescription = item.uri;
        }

        return getString(R.string.listening_to, eventDescription);
    }

    // requestType: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void handleStoragePermission(int requestType, int trackIndex) {
        // Stored before any early return so that the rationale dialog, onRequestPermissionsResult
        // or onActivityResult can finish the request later.
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;

        // Three outcomes. Granted acts now. If a rationale is due, a dialog explains it and its OK
        // button asks the system. Otherwise the system is asked directly. requestType doubles as
        // the permission request code, which onRequestPermissionsResult switches on.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Audio71299.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel, or any button other than OK, drops the pending request
                                // so a later result cannot act on it.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType
            );
            return;
        }

        // Maps request types 1, 2 and 3 to the RingtoneManager constants. Any other value does
        // nothing, and the pending fields are still cleared.
        switch (requestType) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after acting so that a later onActivityResult cannot repeat the request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file; the result comes back to
     * PlaylistManagerReceiver as a LOADED or NOT_LOADED broadcast. maxAgeMilliseconds is passed
     * through: onCreate sends 0 while a track-info dialog is being restored and 86400000
     * otherwise.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent playlistIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.action.LOAD", null, this, Audio71299_PlaylistManager.class);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71299_playlist.json");
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * Fills the fields that onPrepareDialog shows. Artist, album and year are always reset to
     * empty, so their rows are hidden. Only the title, the listener block and the description can
     * appear.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        String infoShoutcast;

        // The != test compares references, so only null or the very object that empty() returns
        // takes the plain branch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");

            // Example: title "T" with stream title "S" becomes "T", two line breaks, then "S". An
            // empty stream title leaves just "T".
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineBreak + lineBreak + metadata.getStreamTitle()
                    : item.title;

            int onlineStatus = metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;

            // One line each for status, current and unique listeners, peak, max and bitrate,
            // joined with the platform line separator and formatted through string resources.
            infoShoutcast = getString(onlineStatus) + lineBreak
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners)) + lineBreak
                    + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners)) + lineBreak
                    + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners)) + lineBreak
                    + getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            infoShoutcast = "";
        }

        trackInfoShoutcast = infoShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog swap to the handler so the UI work
     * runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The loading dialog is removed, not just dismissed, so the next track-info
                    // request builds it again and onPrepareDialog starts a fresh fetch.
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    applyTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * One shuffle icon serves both modes. SHUFFLE keeps the current drawable with the active tint,
     * and SEQUENTIAL resets the drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's. When shuffling, the service
     * copy is shuffled only if hasSameOrder reports an order different from the freshly shuffled
     * local one. The mode is saved with commit, which writes synchronously, and an optional toast
     * confirms it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both with the active tint applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, refreshes the indicator and
     * saves the enum name. Each step skips a null target, so the preference is saved even before
     * the service binds.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument. The
     * cancel listener covers dismissing without a button, so the pending request is cleared on
     * every path that does not continue.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this screen's playlist. Otherwise play
        // shows, even while the service plays another playlist. One of the two is always visible.
        boolean playVisible = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a cache service and a non-empty path whose location from getFilePath exists
     * on disk.
     */
    private boolean isCached(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A null url never counts as new. While lastFailedUrl is null, any non-null url is new.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Shown when the app may not write system settings. OK opens the system screen for this
     * package. On return, onActivityResult checks again and, if allowed, continues with
     * handleStoragePermission using the pending type and track.
     */
    private void handleSettingsPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    // Hands the loaded playlist to the service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the playlist field before calling, so isEqualTo
        // below compares the service's playlist with the new one itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Equal playlists skip the index search and only copy the playback state. A
                // service playlist that does not match the new one makes the method return,
                // leaving the service untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only when the item at that index
                    // is the one the service is playing. Otherwise the item is searched in the new
                    // list, first as an item and then by uri. Example: the service plays X, and X
                    // sits at position 4 in the new list, so 4 becomes the new current index.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // -1 or any other invalid index leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Reached even when the service held no playlist, so a freshly loaded playlist always
            // reaches a bound service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused, so each new message replaces the previous text instead of
     * stacking new toasts. Empty or null messages are ignored.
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
     * -1 means no text color is given; the active color then comes from the toolbar theme, or
     * stays unchanged if the theme attribute is missing. -1 is also the int value of opaque white,
     * so a white textColor takes this branch too. The inactive color comes from getInactiveColor
     * when a toolbar theme exists and otherwise equals the active color.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeIconColor = textColor;
            }
        } else {
            activeIconColor = textColor;
        }

        inactiveIconColor = activeIconColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(activeIconColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(activeIconColor);
        }

        view = (ImageView) findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateIndicators retints them once the
        // modes are known.
        view = (ImageView) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * telephony for ringtones. Each failure shows a long toast and stops. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and its outcome arrives
     * as a broadcast for SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current index first, so the playlist handed to the service already points at the
     * track; the intent also carries the index. Nothing is sent unless the adapter has an item at
     * that position and a service is known. Without a bound connection, the same intent is used to
     * bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackState replace the title with the
            // service's now-playing text even if a title is already shown.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackState();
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

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase().concat("_event");
    }

    /**
     * Callers in this class pass only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the title checks elsewhere still see
     * the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands the manager a skeleton playlist carrying id, modes and owner through the static
     * setCurrentPlaylist, plus the four resource array ids. The intent asks the manager to save
     * after expanding, and its PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops the spinner
     * started here. The intent uses the application context.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71299_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio71299/playlist_496147_504518_71299";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio71299_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71299_track_files);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71299_track_titles);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71299_track_descriptions);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71299_track_types);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71299_playlist.json");
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshSpinner();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later calls swap in the new playlist on the same
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71299));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter holds the playlist, so the saved first row index refers to rows
        // that exist.
        restoreListPosition();

        // With no playlist or no service yet, both autoplay fields are kept for onServiceConnected
        // to consume.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isPlaying). A paused service already on this playlist is not restarted.
                // autoPlayTrack is cleared even when nothing was played.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }

                boolean isPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }

            // Cleared on every branch that reaches here, so autoplay happens at most once even
            // though this method and onServiceConnected both check it.
            autoPlayOnStart = false;
        }
    }

    /**
     * A fixed file name rather than one tied to this class; restoreListPosition and
     * saveListPosition use the per-activity getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. readSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode value = readSavedRepeatMode();

        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }

        return value;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL. The
     * later steps apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode value = readSavedShuffleMode();

        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return value;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example when one row is taller than the list,
            // and it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playback state name and current track are stored beside the list
                        // index in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The bar is looked up if onStop cleared it; the label is reset even if the bar is missing.
     */
    private void resetSeekBarAndTime() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service's playlist matches ours, whatever the playback state. Callers add
     * isPlaying() or getState() where the state matters.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API level 23 (M) this always returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a PHONE_TYPE_NONE device reports
     * false, and that hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; read-only and other states count as
        // not mounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without a menu item yet, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean isPending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            isPending = false;
        } else {
            isPending = true;
        }

        startProgressWhenReady = isPending;
    }

    /**
     * Clears the pending flag too, so a menu built later does not start a spinner for work that
     * has ended.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The bar is looked up on every call because onStop clears it. With the service on our
     * playlist, the bar, times and title follow the service and progress polling restarts while
     * playing. Otherwise the controls reset to the no-track state.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no text was set, or it
                    // still shows no_track, so a title such as an error message set by a broadcast
                    // is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String s;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }

                    setCurrentTimeText(s);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed on each refresh. Only changes made by the user seek,
                // and only while the service holds our playlist; the label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeLabel();
            // The list is redrawn so rows that showed a playing or paused track return to their
            // idle look.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The static setCurrentPlaylist hands the current playlist over before the SAVE intent is
     * started.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.action.SAVE", null, this, Audio71299_PlaylistManager.class);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71299_playlist.json");
        Audio71299_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until the time view has been looked up.
     */
    private void resetTimeLabel() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu. The track-info entry needs a non-null item,
        // and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71299_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings round trip is handled here; resultCode is not used because
     * canWriteSettings is checked again. When allowed, the request continues to the storage
     * permission step, and when refused it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still hold a request; any dialog that cleared them ends the
                // flow here.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Play hands the local playlist to the service and asks it to start at the current index,
        // or at 0 without a playlist. Without a bound service the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds our playlist, previous and next go to the service. Otherwise
            // only the local index moves and the list is redrawn to mark the new track.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes using the stored mode, not the one the button
            // shows.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the new
            // mode.
            Playlist.RepeatMode mode = getRepeatMode();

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

    /**
     * The item id is the playlist position set in onCreateItemContextMenu; -1 and unknown groups
     * go to the superclass. Every group handled here returns true, even when its checks fail and
     * nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Stores the item and shows the loading dialog; onPrepareDialog then starts the fetch for
        // pendingTrackInfoItem.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_LOADING_TRACK_INFO);
                }
            }

            return true;
        }

        boolean logEvent = false;
        AudioItem audioItem;

        switch (groupId) {
            // Each of the three sound types asks for write-settings access first when it is
            // missing, and goes straight to the storage permission step otherwise.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        handleSettingsPermission(1, position);
                    }
                }

                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        handleSettingsPermission(2, position);
                    }
                }

                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        handleSettingsPermission(3, position);
                    }
                }

                break;
            // Shares plain text built from the track. The fallback names the app when the
            // description is empty.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String eventDescription = buildTrackDescription(audioItem);

                            if (eventDescription.length() == 0) {
                                eventDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, eventDescription);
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
            // Starts a download that plays the track when it finishes. The PendingIntent wraps a
            // PLAY intent for this position and playlist, plus a pending manager load intent.
            // Separate IdGenerator request codes keep each PendingIntent distinct, since
            // PendingIntent matching ignores extras.
            case MENU_GROUP_AUDIO_STREAM_TO_MEMORY:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        String itemTitle = audioItem.title;

                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71299_PlaylistManager.getPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", itemTitle);
                        }

                        Intent plmanIntent = Audio71299_PlaylistManager.newLoadIntent(this, "Audio71299_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plmanIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (autoplayIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent carries the same uri and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Queues a download without autoplay, directly or through a DOWNLOAD intent.
            case MENU_GROUP_AUDIO_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }

                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case MENU_GROUP_AUDIO_UNCACHE:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case MENU_GROUP_AUDIO_PLAY:
            case MENU_GROUP_AUDIO_PLAY_ALT:
                playTrack(position);
                logEvent = true;
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            case MENU_GROUP_AUDIO_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            case MENU_GROUP_AUDIO_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            // For the track the service holds, playback seeks to 0 and its stored progress resets.
            // For any other track only the stored progress resets, which needs the cache service.
            // The list redraws only when something changed.
            case MENU_GROUP_AUDIO_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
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
            // Deletes the cached copy directly or through a DELETE intent.
            case MENU_GROUP_AUDIO_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers the receivers with it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71299_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // These locals shadow the fields; they record what the bundle restored and feed the
        // playlist age choice below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
            // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity
            // after rotation does not play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification, or any recreation, does not autoplay.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // The manager is not loading: expandable playlists are loaded asynchronously and need
        // the refresh action, while others are built right away from the resource arrays.
        // 86400000 ms is 24 hours. While a track-info dialog is being restored, the age limit
        // is 0 instead.
        if (!Audio71299_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71299_track_types, R.array.Audio71299_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxPlaylistAge = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxPlaylistAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio71299/playlist_496147_504518_71299";
                builder = builder.fromResources(this, R.array.Audio71299_track_files, R.array.Audio71299_track_titles, R.array.Audio71299_track_descriptions, R.array.Audio71299_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is loading. Expandability is recomputed only on a fresh start, since a
            // restore brings the flag back from the bundle. The spinner shows while the manager
            // still has work pending.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71299_track_types, R.array.Audio71299_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio71299_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The rotation is recorded at creation.
            lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme; onToolbarSwatchReady applies the
        // swatch colors later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position. OK and cancel both clear
            // showingTrackInfo so the dialog is not restored after recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Indeterminate progress dialog. Cancelling it stops the running task and drops the
            // pending item, so a late result does not open the info dialog.
            case DIALOG_LOADING_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to show as an action with its icon; otherwise it is removed.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need expansion. A spinner requested
        // earlier starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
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
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so the refreshed list can scroll back
            // to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.share: {
                String eventDescription = "";

                // With a track in the service, its now-playing text is shared, and the uri is
                // added for remote items. Otherwise the current playlist item is described. If
                // both give nothing, the text names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        eventDescription = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (eventDescription.length() > 0) {
                            eventDescription = eventDescription + " ";
                        }

                        eventDescription = eventDescription + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    eventDescription = buildTrackDescription(playlist.getCurrentItem());
                }

                if (eventDescription.length() == 0) {
                    eventDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, eventDescription);
                startActivity(share);
                handled = true;
                break;
            }
            // The shuffle entries set the mode but report unhandled, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position for the next restoreListPosition even if
        // the process is killed in the background.
        saveListPosition();
        configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time the dialog is shown. Each section's heading, divider and text become
        // visible together when the text is non-empty and are hidden together otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (view != null) {
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View div = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                div = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                div = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }

                div = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                div = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // Chooses the fetch by item kind. Live streams use a StreamInfoTask unless the uri
            // equals lastFailedUrl, which shows empty metadata. Assets are opened through the
            // asset manager, and other items use a FileMetadataTask on the uri.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewFailedUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio71299MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoCallback metaTaskListener = new Audio71299TrackInfoLoadedCallback(this, item);

                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metaTaskListener);
                    trackInfoTask = assetTask;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                        // folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                FileMetadataTask task = new FileMetadataTask(metaTaskListener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // Without an item there is nothing to fetch. Removal is posted so it runs after the
            // current show call finishes.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // Checks the submenu entry for the stored shuffle mode so the menu agrees with the
                // indicator.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check the off entry.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request codes are the types 1, 2 and 3 from handleStoragePermission. An empty
        // grantResults array, as when the request is interrupted, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every path, including codes handled by the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status expands again,
        // SAVED reloads the saved file with the 24-hour limit, and any other status leaves the
        // playlist alone.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71299_PlaylistManager.readStatus(this);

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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch is stored so onCreate can tell that a loading dialog was open.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is shown; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while one is still pending; onStop resets both flags
        // after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is registered only if absent, and onStop unregisters and nulls it, so each
        // start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection completes the service is null, so this shows the no-track state
        // until onServiceConnected refreshes it.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio71299_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping the cached views makes later calls look them up again, and the null seekBar
        // stops progressUpdater from reposting.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch gave no background color, which leaves the control bar unchanged.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);

            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Receives the playlist manager's results and installs new playlists in the screen and the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int trackIndex = 1;

            if ("com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // trackIndex works only as a flag and is computed before playlist is replaced. It
                // stays 1 when a service exists and has either no playlist or one matching the old
                // local one; only then is the new playlist handed to the service below. A null
                // service always gives 0, so the later audioService calls never run on null.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    trackIndex = 0;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71299_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved file's modes are replaced by the current stored ones, so a reload
                    // never changes the user's shuffle or repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    // The merged playlist is saved again right after loading.
                    savePlaylist();

                    if (trackIndex != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackState();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

                return;
            }

            // No saved playlist could be loaded, so it is built by expansion from the resource
            // arrays.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same steps as LOADED except for the save, which the manager already did, and the
            // playback refresh; the spinner stops even when no playlist came back.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    trackIndex = 0;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71299_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();

                    if (trackIndex != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            if (!"com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71299.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status string that is not a
                // PlaylistStatus name. Only ERROR_EXPANDING affects the screen, by stopping the
                // spinner.
                String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service holds this screen's
     * playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button at once and resets the time, before the
                    // service reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeLabel();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already reads no_track, and resets the
                    // bar and time.
                    case Stopped:
                        resetSeekBarAndTime();
                        updatePlayPauseButtons(false);
                        resetTimeLabel();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing refreshes everything from the service, which also restarts progress
                    // polling.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        resetTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

                return;
            }

            // An empty text becomes no_track. A non-empty text that arrives while the service is
            // stopped and a title is shown blanks the title instead.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
                return;
            }

            // TRACK_CHANGED needs no work here; an error message, when present, replaces the
            // title.
            if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        Audio71299 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // One flag says whether caching is enabled and the other whether automatic
                // download is; they decide whether files on disk count and whether queued items
                // start.
                boolean dataAvailable = CacheSettings.isCacheEnabled();
                boolean serverAvailable = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() serves as a placeholder that the playlist items are
                    // compared against when the service plays another playlist.
                    AudioItem selectedAudio = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String mediaUri = item.uri;
                        boolean itemIsPlaying = item.isSameAs(selectedAudio);

                        if (activity.audioCacheService.contains(mediaUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);

                            // Reconciles the downloaded flag with the disk. A flagged item whose
                            // file is missing, or for which caching is off, loses the flag. An
                            // item in state DOWNLOADED without the flag gains it if the file
                            // exists and otherwise falls back to NONE.
                            if (cacheItem.downloaded) {
                                if (!(dataAvailable && activity.isCached(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(mediaUri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (dataAvailable && activity.isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(mediaUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // Queued items start downloading when automatic download is on;
                            // PLAYING or STREAMING marks left on items the service is not playing
                            // become STOPPED.
                            if (serverAvailable && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadSimple(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!currentPlaylistPlaying || !itemIsPlaying)) {
                                activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The item the service is playing takes its state from the service. If the
                        // service is neither playing nor paused, the item is left as it is.
                        if (currentPlaylistPlaying && itemIsPlaying) {
                            CacheItem.CacheState status;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }

                                status = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setStatus(mediaUri, status);
                            updated = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; play states are
                    // left untouched.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String mediaUri = item.uri;

                        if (activity.audioCacheService.contains(mediaUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);

                            if (cacheItem.downloaded) {
                                if (dataAvailable && activity.isCached(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setDownloaded(mediaUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (dataAvailable && activity.isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(mediaUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                }
                            }

                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background work. The list is redrawn only when an item
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean updated = (Boolean) object;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

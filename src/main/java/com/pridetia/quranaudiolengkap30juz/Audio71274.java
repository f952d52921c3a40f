/*
 * Shows a playlist of audio tracks and drives a bound AudioService that plays them. Playback state
 * reaches the play and pause buttons, the seek bar, the time labels and the title line through
 * local broadcasts. When the resource arrays mark the playlist as expandable, the playlist comes
 * from Audio71274_PlaylistManager through load, expand and save requests, and the results arrive
 * in PlaylistManagerReceiver. Otherwise the playlist is built directly from the arrays in
 * onCreate. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters, so every service call in between must allow audioService to be null. Shuffle and
 * repeat modes are stored in shared preferences and copied to both the activity's playlist and the
 * service's playlist. Per-track context menus lead to track info dialogs, setting a track as a
 * system sound after a settings and storage permission chain, sharing, and cache download actions.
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
 * The adapter calls back through the two PlaylistAdapter interfaces: a row tap arrives at
 * onItemClick and a long press at onCreateItemContextMenu. The transport buttons share the single
 * View.OnClickListener implementation, which tells them apart by view id.
 */
public class Audio71274 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog id for the track info dialog, used with showDialog, onCreateDialog and
     * onPrepareDialog. The indeterminate "getting track info" progress dialog uses the literal id
     * 3 in the same three places.
     */
    private static final int MSG_SHOW_TRACK_INFO = 2;

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * onContextItemSelected switches on these group ids, while each menu item's own item id
     * carries the playlist position the menu was built for. The group therefore picks the action
     * and the item id picks the track.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_SET = 11;
    private static final int MENU_GROUP_DOWNLOAD_UNSET = 12;
    private static final int MENU_GROUP_DOWNLOAD_DELETE = 13;
    private static final int MENU_GROUP_PLAY_STREAM = 14;
    private static final int MENU_GROUP_PLAY_DOWNLOAD = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_DOWNLOAD_RESET = 18;
    private static final int MENU_GROUP_DOWNLOAD_DROP = 19;

    private static boolean enabled = true;

    /**
     * Shared by all instances. isParentReachable asks it whether the parent activity can be
     * reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour taken from the toolbar swatch and applied to the music controls pane in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * instance state, and compared with the no_track string to decide whether service updates may
     * overwrite the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Because it can be null
     * at any point outside a live binding, every use is guarded.
     */
    private AudioService audioService;
    /**
     * A non-null receiver means it is registered with localBroadcastManager. onStart registers one
     * only when the field is null, and onStop unregisters it and sets the field back to null; the
     * other two receivers follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop so a background cache sync does not
     * outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it,
     * onPrepareDialog restores it with a posted scrollTo, and it is reset to 0 whenever
     * showTrackInfo fills the dialog with a new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. A null or empty value hides the heading, divider and
     * text of its section. They are saved in instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is showing. It is saved as a
     * parcelable, and a non-null value after recreation makes onCreate treat the info dialog as
     * open.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once results are shown.
     */
    TrackInfoTask metadataTask;
    /**
     * URI that hasNewBadHtml compares against. A live stream whose URI equals it skips the stream
     * query and opens the info dialog with empty metadata. It is preserved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist. It makes onStop save the
     * playlist and onRestart reload or re-expand it, and it is kept in saved state because
     * onCreate skips the check while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * First-launch request to start track 0. It is consumed by whichever of refreshPlaylistAdapter
     * or onServiceConnected first has both a playlist and a service, so autoplay happens at most
     * once.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null before the menu exists or when the menu removed it.
     * showRefreshMenu falls back to startProgressWhenReady when it is null.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was requested before the menu existed. onCreateOptionsMenu replays
     * it, and it is saved in instance state so progress reappears after a rotation during
     * expansion.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be replaced by the service's own instance in
     * onServiceConnected when the two match, or by the manager's result in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheSession.Listener cacheStateListener;

    // Buttons and views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once, and
     * the share actions use it for the fallback message.
     */
    int appNameResId = -1;

    // Ringtone permission request stuff
    private int permissionType = -1;
    private int permissionTrack = -1;

    // Current player type
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for displaying mode change messages
    private Toast toast = null;

    // Icon colors
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    // Track whether our audio service is bound or not
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    // What do ringtones get set for?
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Handles showing the current time blinking
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity. Task callbacks use it to run dialog
     * changes there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch. It
     * takes precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService. On connection it syncs the controls, reconciles the service's
     * playlist with this activity's playlist, and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binderBridge) {
            audioService = (AudioService) ((ServiceBinder) binderBridge).serviceRef.get();
            serviceBound = true;

            // Refreshes first so the seek bar, times and title show whatever the service is
            // already doing before any playlist handoff.
            refreshPlayerControls();
            isLoggingOn();

            // A service paused on this activity's playlist makes the current time label blink, the
            // same as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Gives a service without tracks this playlist, with startIndex reset to 0. No
                // playback starts here.
                if (serviceList == null || serviceList.size() == 0) {
                    // Service has playlist that is either empty or null. Assign ours to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheTrackingOn());
                } else if (playlist.matches(serviceList)) {
                    // Services has playlist that looks like the one we want to start. Just reset the queue.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheTrackingOn());
                    isCacheTrackingOn();

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                isCacheTrackingOn();

                // If there was an autoplay track set, start it, as in refreshPlaylistAdapter only
                // when the service is stopped, or paused on another playlist
                boolean matches = playlist.matches(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !matches;
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both autoplay markers are cleared whether or not playback started, so a
                    // later reconnect never replays them.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode can fall back on the service's modes, so the icons
            // are updated once the service is known.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy or a
            // new connection replaces it.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connection it loads the shared cache state file
     * audio_cache.dat and then passes this activity's own file Audio71274_cache.dat to
     * mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binderBridge) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binderBridge).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71274_cache.dat");
            isCacheTrackingOn();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The listener belonged to the lost service, so it is dropped along with the binding.
            cacheStateListener = null;
            isCacheTrackingOn();
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible. The tick interval
     * lives in BlinkTimer, and stopTimeBlink forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and current time label once a second. It
     * reschedules itself through seekBar.postDelayed only while the service reports isPlaying, so
     * it stops after a pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isLoggingOn();
                }
            }
        }
    };

    /**
     * This flag and the three below return constants, so calls to them have no effect. Cache
     * tracking being off means setAutoStart always receives false.
     */
    private static boolean isProgressTrackingOn() {
        return true;
    }

    private static boolean isLoggingOn() {
        return false;
    }

    private static boolean isTitleTrackingOn() {
        return true;
    }

    private static boolean isCacheTrackingOn() {
        return false;
    }

    /**
     * Builds a share line for a track. The title is followed by its non-empty details in
     * parentheses, in the order artist, album, year. For example, title "Track", artist "A" and
     * year "2001" give "Track (A, 2001)", and album "B" alone gives "Track (B)". Remote items have
     * their URI appended after a space. An item with no title falls back to its URI, and a null
     * item gives empty text. The result is always the listening_to string formatted with that
     * text.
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
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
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
     * Records the request so the dialog and permission callbacks can resume it. Without storage
     * write permission it either shows the rationale dialog or asks straight away, using type as
     * the request code so that onRequestPermissionsResult maps codes 1 to 3 back to a sound type.
     * With permission already granted it sets the sound now. A type outside 1 to 3 does nothing
     * except clear the pending state.
     */
    private void requestRingtonePermission(int type, int track) {
        this.permissionType = type;
        this.permissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored permissionType, which equals type at
                                        // this point, so onRequestPermissionsResult can map the
                                        // result back to the right sound.
                                        ActivityCompat.requestPermissions(Audio71274.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
                                        break;
                                    default:
                                        permissionType = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setSoundFromItem(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromItem(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionType = -1;
        this.permissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load Audio71274_playlist.json, with maxAgeMillis passed
     * as the MAX_AGE_MILLISECS extra. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.action.LOAD", null,
                this, Audio71274_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71274_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for an item. Any metadata other than the empty instance, compared by
     * reference, adds the stream title after a blank line and a five-line listener block: status,
     * current and unique listeners, peak, maximum and bitrate. For example, title "Track" and
     * stream title "Live" give "Track", a blank line, then "Live". Artist, album and year are
     * always blanked here, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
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
     * Clears the fetch state at once, then does the dialog work on the handler's thread. There it
     * removes progress dialog 3, so it cannot be restored on recreation, fills the fields, resets
     * the scroll offset, and opens the info dialog. Fetch callbacks and the asset error path use
     * it to finish a track info request.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MSG_SHOW_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable and uses the inactive colour. SHUFFLE keeps
     * the current drawable and uses the active colour. Any other value is reset to the plain
     * drawable with the inactive colour and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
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
     * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, and then to the
     * service's playlist. If both are the same object, the first shuffle already gives them the
     * same order, so hasSameOrder stops a second shuffle. The mode is stored under PLAYLIST_MODE
     * by enum name, which loadShuffleMode reads back with valueOf. A null or empty message shows
     * no toast, which is how the menu paths stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getModePreferences();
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
     * OFF uses the plain repeat drawable with the inactive colour. ONE_TRACK switches to the
     * repeat-one drawable and ALL_TRACKS to the plain one, both with the active colour. Any other
     * value is reset to the inactive look and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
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
     * The mode goes to the service first and then to the activity's playlist, so both agree
     * whichever one is playing. It is stored under REPEAT_MODE by enum name for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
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
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing by back or an outside touch goes to cancelListener instead, so callers reset
     * pending state in both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service is playing this
     * activity's playlist; otherwise the play button is shown. Exactly one of the two is visible.
     * The buttons are looked up on first use because onCreate may run before the controls stub is
     * inflated.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty file name. Otherwise it checks that
     * the file exists at the path the cache service reports. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml, so while lastBadHtml is null every
     * live stream counts as new and gets queried.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * On API 23 and above, WRITE_SETTINGS is granted in system settings rather than through a
     * runtime prompt. The OK button opens this package's settings screen with request code 50, and
     * onActivityResult continues from there. Any other outcome clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.permissionType = type;
        this.permissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. If the
     * service's list differs from the activity's list and does not match the loaded one, the
     * method returns without a handoff. Otherwise the service's current index is used when it
     * still points at the service's current item; if not, the item is looked up in the loaded list
     * first as an item and then by URI. For example, a playing item that moved from index 4 to
     * index 6 becomes current index 6. The loaded list then copies the service's playback state.
     */
    private void syncServicePlaylist(Playlist loaded) {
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
                    // An index of -1 or one past the end of the loaded list is ignored, and the
                    // loaded list keeps its own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getState();
            }
            // Reached also when the service has no playlist, so a loaded list is always given to a
            // connected service unless the early return above applies.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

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
     * Color -1 means the active colour is derived from the toolbar theme's primary colour. If that
     * theme does not resolve, the previous active colour is kept. The inactive colour is derived
     * from the theme with the active colour as its base, or equals the active colour when the
     * theme does not resolve. Transport controls and time labels get the active colour; the
     * shuffle and repeat indicators get the inactive one until updateModeIcons recolours them for
     * active modes.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeIconColor = color;
            }
        } else {
            this.activeIconColor = color;
        }
        inactiveIconColor = this.activeIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, an existing playlist, a valid index with an
     * item, not a live stream, and telephony for the ringtone type. Each failed check shows a
     * toast and stops. On success SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type, and its replies arrive at SetRingtoneReceiver.
     */
    private void setSoundFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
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
     * The local current index is set first so the list highlights the row even if nothing plays.
     * Playback needs both an adapter item at index and a service. The service then receives this
     * playlist with auto-start off, followed by a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // A null trackTitleView makes refreshPlayerControls re-read the view and replace the
            // title with the service's now-playing text.
            trackTitleView = null;
            // Without a binding, the play intent is also used to bind. The resulting
            // onServiceConnected refreshes the controls, so the refresh below runs only when
            // already bound.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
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
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the latest text still reaches
     * saved state and the no_track comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes an empty expander-built playlist, with the same id as the one onCreate builds, as
     * the manager's current playlist. It then sends the four resource array ids and the file name,
     * with SAVE_AFTER_EXPANDING so the manager stores the result. Refresh progress stays shown
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71274_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71274/playlist_496147_504518_71274";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio71274_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71274_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71274_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71274_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71274_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71274_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Autoplay follows the same rule as onServiceConnected. If the
     * playlist or the service is still missing, the autoplay markers stay set for
     * onServiceConnected to use.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71274));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListState();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed preferences file name, so the stored shuffle and repeat modes survive the activity
     * instance and are read on every mode lookup.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode supplies OFF as its default, so the stored preference decides whenever the
     * preferences object exists. The playlist, service and OFF fallbacks apply only when it is
     * null. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode: the stored mode wins, and SEQUENTIAL is the default when nothing
     * is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0 so a first run
     * starts at the top, and scrolls the list there.
     */
    private void restoreListState() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, as listIndex for
     * restoreListState. It also writes the playlist's playback state name and current index under
     * playerState and currentTrack.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Looks up the seek bar again if onStop cleared it, then zeroes both the bar and the current
     * time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gates almost every service-driven UI change. It is false without a service or playlist, or
     * while the service holds a playlist that does not match this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings writes need no special grant before API 23, so the settings step is skipped there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Reports telephony as present when the manager is missing. PHONE_TYPE_NONE marks a device
     * without a phone radio, where the ringtone entry is hidden and ringtone requests are refused.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it leaves
     * startProgressWhenReady set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshMenu() {
        boolean deferred;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        } else {
            // The menu isn't ready yet; show the progress once it is
            deferred = true;
        }
        startProgressWhenReady = deferred;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not show progress again.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. With the service
     * playing this playlist, the bar is enabled with the track duration as its maximum, position
     * and times are shown, the one-second updater is scheduled if playing, and the seek listener
     * is installed. Otherwise every control is reset to the no-track state and the list is
     * repainted.
     */
    private void refreshPlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title is unknown or
                    // still shows no_track, so an error message or restored text is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist. Programmatic
                        // setProgress calls from the updater also reach this listener but are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so that slot is set before the
     * SAVE request is sent. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.action.SAVE", null,
                this, Audio71274_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71274_playlist.json");
        Audio71274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Requires the time view. Forcing it visible after stopping means a stop during the invisible
     * half of a blink does not leave the label hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives AudioService's local broadcasts. Every action is ignored while the service is not
     * playing this activity's playlist, so another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Only update on this if the current list is the one playing
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names an unknown state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked on stop, unless it shows no_track, which is kept as
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause is shown from Preparing onward, and the position is zeroed until
                        // the Playing broadcast brings real values.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        isProgressTrackingOn();
                        // The refresh picks up the new track's duration and restarts the
                        // one-second updater, which stops itself once the service is no longer
                        // playing.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change repaints the list so row indicators follow the service state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    isLoggingOn();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTitleTrackingOn();

                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text is replaced
                // by an empty title unless the title already shows no_track. For example, stopped
                // with title "Track" gives "", while stopped with no_track gives the incoming
                // text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // The service's error text takes over the title line. A missing message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheTrackingOn();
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
     * Receives the playlist manager's local broadcasts. It swaps in loaded or expanded playlists,
     * keeps the stored shuffle and repeat modes, and drives the refresh progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is false when there is no service
                // or the service holds a different playlist, and true when the service has none.
                // Being false whenever audioService is null is what keeps the handoff below from
                // using a null service.
                boolean currentPlaylistMatchesLoaded = true;

                // The playlist has been loaded. Set it into the adapter.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    currentPlaylistMatchesLoaded = false;
                }

                // Reading the modes before the swap means the stored preferences override whatever
                // modes the loaded file carried.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71274_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Writes the loaded list back to the file, now with the current modes and
                    // synced track index.
                    savePlaylist();

                    // If the currently playing playlist matches the one we loaded, restart it using this one
                    if (currentPlaylistMatchesLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isProgressTrackingOn();
                    refreshPlayerControls();
                    isLoggingOn();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheTrackingOn();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean currentPlaylistMatchesLoaded = true;

                // The playlist has been expanded. Set it into the adapter.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    currentPlaylistMatchesLoaded = false;
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71274_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // If the currently playing playlist matches the one we loaded, restart it using this one
                    if (currentPlaylistMatchesLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheTrackingOn();
                }

                // Hidden even when the manager returned no playlist, so the progress indicator
                // never stays stuck after an expansion.
                hideRefreshMenu();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the
                    // UI here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71274_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present and a request is pending, the chain continues with the storage
     * permission and then the sound; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    final int savedRequestCode = permissionType;
                    final int trackIndex = permissionTrack;

                    // With settings permission granted, continue with the file permission and the sound itself
                    if (permissionType != -1 && permissionTrack != -1) {
                        requestRingtonePermission(savedRequestCode, trackIndex);
                    }
                } else {
                    permissionType = -1;
                    permissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist. It relies on the existing binding and does nothing while
            // audioService is null.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Start playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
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
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves back and the list is repainted;
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes with a confirming toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the controls stub is inflated before any control lookup, the recycler
        // is set up before any playlist fills its adapter, and saved state is read before deciding
        // how to load the playlist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71274_activity_title);

        // Find our music controls and set up the stuff
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving the stub's id to the
            // inflated view.
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();
            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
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
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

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

        // Activate the playlist recycler and scroller
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Load saved state
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // An interrupted info fetch counts as an open dialog, so the playlist load below
                // uses a maximum age of 0.
                wasShowingTrackInfo = true;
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromAudioViewer = false;

        // Check if we're starting from a notification
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on a fresh launch, so recreating the activity after a
            // rotation does not replay the autoplay request.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromAudioViewer = intent.getBooleanExtra("fromNotification", false);
        }

        // We auto-play the first track, only on first launch.
        autoPlayPending = (savedInstanceState == null && !fromAudioViewer);

        // While the manager is still loading or expanding, a second request is not started; its
        // broadcast will deliver the playlist.
        if (!Audio71274_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check to see if this is a playlist that can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71274_track_types, R.array.Audio71274_track_files);
            if (playlistExpandable) {
                // Load the saved playlist
                needRefresh = true;
                // The maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when the
                // track info dialog was open.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 24 * 60 * 60 * 1000l : 0l);
            } else {
                // Load the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71274/playlist_496147_504518_71274";
                // A non-expandable playlist is built directly from the four resource arrays. The
                // adapter is filled right away, and autoplay waits for the service if it is not
                // yet connected.
                expander = expander.fromResources(this, R.array.Audio71274_track_files, R.array.Audio71274_track_titles, R.array.Audio71274_track_descriptions, R.array.Audio71274_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }

        } else {
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes the expandable flags; after recreation the saved
                // values from the bundle are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71274_track_types, R.array.Audio71274_track_files);
            }

            if (Audio71274_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Make sure we can control the volume using the buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Remember the current display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means icon colours come from the toolbar theme until onToolbarSwatchReady supplies
        // the title text colour.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown. OK and cancel both clear showingTrackInfo so the dialog is not
            // restored later.
            case MSG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case 3: {
                // Cancelling the indeterminate progress dialog cancels the fetch with
                // interruption, clears the pending item, and removes the dialog so the next
                // request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add shuffle modes
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // Remove the auto-refresh menu if we aren't dealing with expandable playlists
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so it cannot call back into a destroyed activity. The
        // service reference and the blink are released as well.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        stopTimeBlink();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The share text comes from the service's now-playing text when it has a track, with
            // the URI appended for remote items. Otherwise it comes from the playlist's current
            // item through buildNowPlayingText. If both give empty text, the app name is used.
            case R.id.share: {
                String message = null;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    } else {
                        message = "";
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = buildNowPlayingText(item2);
                } else {
                    message = "";
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding so that refreshPlaylistAdapter
                // restores it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The repeat entries count as handled only when a playlist exists; otherwise the item
            // falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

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

            // The shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save track list context
        saveListState();

        // Paired with onRetainCustomNonConfigurationInstance, which sets the flag back to true.
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens, so they follow changes made through the buttons.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem mi = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int offId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        offId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        offId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        offId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = subMenu.findItem(offId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case MSG_SHOW_TRACK_INFO:
                // Runs every time dialog 2 is shown, including after recreation. For each section
                // the heading, divider and text are shown together only when the field is
                // non-empty. A missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        titleText.setText(title);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted because the description text has to be laid
                                // out before the saved offset can be applied.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                break;

            case 3:
                // Starts the fetch that matches the item. Live streams use StreamInfoTask unless
                // their URI equals lastBadHtml, in which case the info dialog opens with empty
                // metadata. Assets are opened by file descriptor, and any other item goes to
                // FileMetadataTask by URI.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // Only query the stream if it didn't give us a bad document before
                        if (hasNewBadHtml(pendingItem.uri)) {
                            final AudioItem requestedItem = pendingItem;
                            pendingItem = requestedItem;
                            StreamInfoTask task = new StreamInfoTask(new Audio71274DownloadListener(this, requestedItem));

                            metadataTask = task;
                            task.execute(pendingItem.uri);
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        final AudioItem requestedItem = pendingItem;
                        pendingItem = requestedItem;
                        TrackInfoCallback task = new Audio71274TrackInfoListener(this, requestedItem);
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask amt = new AssetMetadataTask(task);
                            metadataTask = amt;
                            try {
                                String fn = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed to the asset name. For example,
                                // folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
                                // empty folder leaves the URI as it is.
                                if (folder != null && !"".equals(folder)) {
                                    fn = folder + "/" + fn;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fn);
                                amt.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(requestedItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task2 = new FileMetadataTask(task);
                            metadataTask = task2;
                            task2.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after recreation lost the fetch, the
                    // progress dialog is removed. The removal is posted to the handler so it runs
                    // after this prepare call returns.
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

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtonePermission and map to ringtone,
        // notification and alarm. The sound is set only when the first result is a grant.
        switch (requestCode) {
            case 1:
                // We are getting permission to write so we can do a ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(this.permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // We are getting permission to write so we can do a notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(this.permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // We are getting permission to write so we can do an alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(this.permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Regardless of whether or not we were granted permission, reset our permission-req state
        this.permissionType = -1;
        this.permissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity returns to the foreground, the manager's last status decides the next
        // step: EXPANDED re-expands the playlist and SAVED reloads it with the one-day maximum
        // age. Any other status leaves the playlist unchanged.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71274_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000l);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is running. Its presence is what makes
        // onCreate treat the info dialog as open.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // This is for preserving the track info values even when we cancel a pendingItem
        // so that we can re-establish them when orientation changes.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Preserve the state of the refresh icon
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Preserve the last status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when we are becoming visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Identify the current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Ask for AudioService to tell us about changes in state
            IntentFilter statusIntentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        // Ask for SetRingtoneService to tell us about ringtone saving
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71274.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // If the service is not connected yet, this shows the stopped state until
        // onServiceConnected refreshes again.
        refreshPlayerControls();
    }

    /**
     * Called when we are stopped. Saves an expandable playlist, unbinds from the audio service
     * and releases the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist
        if (playlistExpandable && !Audio71274_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service and release receivers
        if (serviceBound) {
            // serviceStarted is cleared too, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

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

        // The cached views are dropped so the next refresh looks them up again, and refresh
        // progress is hidden because the receiver that would hide it is now unregistered.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleBarTextColor) {
        // -1 means no swatch was found, so the controls pane keeps its background. The title text
        // colour is still applied, with -1 there meaning the theme-derived colour.
        if (rgb != -1) {
            // Set play pane colors based on swatch
            swatchColor = rgb;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(titleBarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row with no position,
        // are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry's item id is the row position so onContextItemSelected can find the track
        // again. An invalid position adds no entries. Track info is offered only for an existing
        // item, and the ringtone entry only on a device with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set the title for this particular item in our set
                menu.setHeaderTitle(item.title);

                // Add menu item to get Track Info
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularService()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An item id of -1 does not name a track, so such items go straight to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean handled = true;
        int requestCode = 0;
        Intent actionIntent = null;
        switch (menuItem.getGroupId()) {
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Codes 1, 2 and 3 become permissionType and the storage permission request
                    // code. When settings writes are not allowed yet, the write-settings screen
                    // comes first and onActivityResult continues the chain.
                    requestCode = 1;
                    if (canWriteSettings()) {
                        requestRingtonePermission(requestCode, index);
                    } else {
                        requestWriteSettingsPermission(requestCode, index);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    requestCode = 2;
                    if (canWriteSettings()) {
                        requestRingtonePermission(requestCode, index);
                    } else {
                        requestWriteSettingsPermission(requestCode, index);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    requestCode = 3;
                    if (canWriteSettings()) {
                        requestRingtonePermission(requestCode, index);
                    } else {
                        requestWriteSettingsPermission(requestCode, index);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        // getItem is given the stored position. A null item or a missing playlist
                        // shows an error toast and nothing is shared.
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String messageText = buildNowPlayingText(item);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                // Fetch the track information
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Only the item is recorded here. onPrepareDialog for dialog 3 starts the
                        // actual fetch, so the same path also resumes a fetch after recreation.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            case MENU_GROUP_PLAY_STREAM:
            case MENU_GROUP_PLAY_DOWNLOAD:
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_DOWNLOAD_DELETE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_SET:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Builds a PendingIntent that later asks AudioService to play this index
                        // of this playlist. It carries the playlist id, the manager's action
                        // prefix, the title, and a nested PendingIntent that reloads the saved
                        // playlist. Distinct request codes from IdGenerator keep these
                        // PendingIntents from matching earlier ones that differ only in extras,
                        // which with flags 0 would return the earlier intent and its old extras.
                        int uniqueNumber = IdGenerator.next();

                        // Play the track once the download is done
                        final Playlist current = playlist;
                        final String title = item.title;

                        Intent actionIntent1 = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        actionIntent1.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                        actionIntent1.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            actionIntent1.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", current.id);
                        }
                        actionIntent1.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71274_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            actionIntent1.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio71274_PlaylistManager.createLoadIntent(this, "Audio71274_playlist.json");
                        actionIntent1.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                uniqueNumber,
                                actionIntent1,
                                0);
                        if (autoPlayIntent != null) {
                            // The bound cache service is used directly when it is available.
                            // Otherwise a DOWNLOAD intent with the same URI and autoplay intent
                            // starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_UNSET:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Downloads without autoplay, for remote items that are not live streams.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_DROP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // When the track is the current one in the service's active queue, the player
                    // is rewound to 0 as well as the stored cache progress. Otherwise only the
                    // cache progress is reset, which needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // The track belongs to the active queue, so rewind the player too
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }

                    // We need to repaint the adapter
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // queue the service is playing; any other row is ignored.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }

        return handled;
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71274 activity;

        @Override
        protected Object doInBackground(Object[] objs) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once, so a change made while the loop runs takes effect
                // on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean offlineEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean match = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no track here counts as the playing one.
                    AudioItem current = (match ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean currentPlaying = item.isSameAs(current);

                            if (activity.audioCacheService.contains(path)) {
                                CacheItem cached = activity.audioCacheService.getItem(path);
                                if (cached.downloaded) {
                                    // For a pinned track, make sure we have actually downloaded it
                                    if (!cacheEnabled || !activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // For a non-pinned item, we do NOT want it to say downloaded unless
                                    // offline access is on, and the file actually is there.
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.isCachedFileAvailable(cached.fileName)) {
                                            activity.audioCacheService.setDownloaded(path, true);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cached.state;
                                // With offline access on, a QUEUED remote non-live track is queued
                                // for download again. A PLAYING or STREAMING entry that is not the
                                // active track is set to STOPPED.
                                if (offlineEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Queue the download again
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // If the track is showing as playing or streaming, but it isn't active (that is,
                                    // it isn't the active show in the active list), then we need to clear the state.
                                    if (!match || !currentPlaying) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. Stopped playback leaves its state as set
                            // above.
                            if (match && currentPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only make sure the offline status of each track
                    // reflects what is in fact there now.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.contains(path)) {
                                CacheItem cached = activity.audioCacheService.getItem(path);
                                if (cached.downloaded) {
                                    // For a pinned track, make sure we have actually downloaded it
                                    if (!cacheEnabled || !activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // For a non-pinned item, we do NOT want it to say downloaded unless
                                    // offline access is on, and the file actually is there.
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.isCachedFileAvailable(cached.fileName)) {
                                            activity.audioCacheService.setDownloaded(path, true);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return (Boolean) changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is repainted only for a finished, uncancelled run that changed something and
         * while the activity still has its list view.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                // We need to repaint the adapter
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
